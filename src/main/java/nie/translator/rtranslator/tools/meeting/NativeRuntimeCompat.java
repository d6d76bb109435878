/*
 * Wraps the native chdir, setenv, getenv and getcwd calls for the current process through JNI
 * methods bound in the library loaded at class initialization. Each wrapper logs a failure as a
 * warning and returns false or null instead of throwing, so callers can go on when the native side
 * is unavailable.
 */
package nie.translator.rtranslator.tools.meeting;

import android.util.Log;

import java.io.File;

public final class NativeRuntimeCompat {

    private static final String TAG = "NativeRuntimeCompat";

    private NativeRuntimeCompat() {
    }

    public static boolean forceWorkingDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        try {
            // The native call returns 0 on success; any other value is logged as an errno together
            // with the target path.
            int result = nativeChdir(dir.getAbsolutePath());
            if (result == 0) {
                Log.i(TAG, "Changed process working directory to " + dir.getAbsolutePath());
                return true;
            }
            Log.w(TAG, "Failed to change process working directory, errno=" + result + ", target=" + dir.getAbsolutePath());
        } catch (Throwable throwable) {
            Log.w(TAG, "native chdir call failed", throwable);
        }
        return false;
    }

    public static void setEnv(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        try {
            // The override flag is always true, so an existing variable is replaced. A null name
            // or value makes no call at all.
            int result = nativeSetEnv(name, value, true);
            if (result != 0) {
                Log.w(TAG, "Failed to set env " + name + " errno=" + result);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "native setenv failed for " + name, throwable);
        }
    }

    public static String getEnv(String name) {
        if (name == null) {
            return null;
        }
        try {
            return nativeGetEnv(name);
        } catch (Throwable throwable) {
            Log.w(TAG, "native getenv failed for " + name, throwable);
            return null;
        }
    }

    public static String getWorkingDirectory() {
        try {
            return nativeGetCwd();
        } catch (Throwable throwable) {
            Log.w(TAG, "native getcwd failed", throwable);
            return null;
        }
    }

    private static native int nativeChdir(String path);

    private static native int nativeSetEnv(String name, String value, boolean override);

    private static native String nativeGetEnv(String name);

    private static native String nativeGetCwd();

    static {
        // A failed load is only logged, so the class still initializes; later native calls then
        // throw, and each wrapper catches that and returns false or null.
        try {
            System.loadLibrary("sentencepiece");
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to load sentencepiece JNI", throwable);
        }
    }
}
