package com.google.android.gms.internal.aicore;

/**
 * The exception the AICore service reports. getFailureKind() is the kind of failure (1 download,
 * 2 inference, 3 preparation, 4 connection, 0 unknown) and getErrorCode() the error code.
 */
public class AiCoreServiceException extends Exception {
    private final int kind;
    private final int code;

    AiCoreServiceException(String message, Throwable cause, int kind, int code) {
        super(message, cause);
        this.kind = kind;
        this.code = code;
    }

    public final int getFailureKind() {
        return this.kind;
    }

    public final int getErrorCode() {
        return this.code;
    }
}
