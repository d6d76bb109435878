package com.google.android.gms.internal.aicore;

/**
 * The exception the AICore service reports. zze() is the kind of failure (1 download, 2 inference,
 * 3 preparation, 4 connection, 0 unknown) and zzf() the error code.
 */
public class zzav extends Exception {
    private final int kind;
    private final int code;

    zzav(String message, Throwable cause, int kind, int code) {
        super(message, cause);
        this.kind = kind;
        this.code = code;
    }

    public final int zze() {
        return this.kind;
    }

    public final int zzf() {
        return this.code;
    }
}
