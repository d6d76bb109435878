package com.google.android.gms.internal.aicore;

/**
 * A failed AICore request. Its kind follows from the code: 501 (no room for the model) download;
 * 8, 13, 16 and 17 (model not available, suspended or unsupported) preparation; 6, 14 and 601 to
 * 605 connection; 0 unknown; any other code inference.
 */
public final class AiCoreException extends AiCoreServiceException {
    private AiCoreException(int code, String message, Throwable cause) {
        super(message, cause, kindOf(code), code);
    }

    static AiCoreException create(int code, String message, Throwable cause) {
        return createWithCause(code, message, cause);
    }

    static AiCoreException createWithCause(int code, String message, Throwable cause) {
        return new AiCoreException(code, message, cause);
    }

    private static int kindOf(int code) {
        switch (code) {
            case 0:
                return 0;
            case 501:
                return 1;
            case 8:
            case 13:
            case 16:
            case 17:
                return 3;
            case 6:
            case 14:
                return 4;
            default:
                return code >= 601 && code <= 605 ? 4 : 2;
        }
    }
}
