/*
 * Maps the device's total RAM, the system low-RAM flag and the CPU core count to thread counts for
 * three workloads. Each recommend method reads RAM through getTotalRamMb and isLowRamDevice and
 * picks a tier; the ORT and OCR ones then cap it by available processors. No state is kept between
 * calls.
 */
package nie.translator.rtranslator.tools.nn;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Picks thread counts for ONNX Runtime, OCR and Piper from the device's RAM and CPU cores.
 */
public final class RuntimeTuning {
    private RuntimeTuning() {
    }

    public static long getTotalRamMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            // Without the service, 4096 MB is assumed, which puts ORT and OCR in their
            // single-thread tier.
            return 4096;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Converts bytes to whole megabytes, floored at 1024.
        return Math.max(1024L, info.totalMem / (1024L * 1024L));
    }

    public static boolean isLowRamDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    public static int recommendedOrtThreads(Context context) {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        long ramMb = getTotalRamMb(context);
        int fromRam;
        // For example, 10240 MB gives 3, and on a two-core device the result is min(2, 3) = 2.
        if (isLowRamDevice(context) || ramMb <= 4096) {
            fromRam = 1;
        } else if (ramMb <= 8192) {
            fromRam = 2;
        } else if (ramMb <= 12288) {
            fromRam = 3;
        } else {
            fromRam = 4;
        }
        return Math.max(1, Math.min(cores, fromRam));
    }

    public static int recommendedOcrThreads(Context context) {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        long ramMb = getTotalRamMb(context);
        int fromRam;
        if (isLowRamDevice(context) || ramMb <= 4096) {
            fromRam = 1;
        } else if (ramMb <= 8192) {
            fromRam = 2;
        } else {
            fromRam = 3;
        }
        return Math.max(1, Math.min(cores, fromRam));
    }

    public static int recommendedPiperThreads(Context context) {
        // Ignores core count and gives 1 thread up to 6144 MB or on low-RAM devices, otherwise 2.
        return isLowRamDevice(context) || getTotalRamMb(context) <= 6144 ? 1 : 2;
    }
}
