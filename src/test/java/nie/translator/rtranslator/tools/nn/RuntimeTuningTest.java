/*
 * Checks the thread counts RuntimeTuning recommends for its Ort, OCR and Piper work. The counts
 * come from the total RAM that ActivityManager reports, are capped by the processor count, and
 * drop to one on a low-RAM device. setRamMb changes the shadowed memory info between assertions,
 * so each group of checks sees a different tier.
 */
package nie.translator.rtranslator.tools.nn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTuningTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setRamMb(long megabytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Megabytes are converted to bytes; 4096 MB becomes 4,294,967,296 bytes.
        info.totalMem = megabytes * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void recommendsThreadsByRamTierCappedByCores() {
        int cores = Runtime.getRuntime().availableProcessors();
        setRamMb(4096);
        // At 4 GB all three recommendations are a single thread.
        assertEquals(1, RuntimeTuning.recommendedOrtThreads(context));
        assertEquals(1, RuntimeTuning.recommendedOcrThreads(context));
        assertEquals(1, RuntimeTuning.recommendedPiperThreads(context));

        setRamMb(16384);
        // At 16 GB, Ort is capped at 4 and OCR at 3, each by the core count. Piper's expected 2
        // does not go through the core cap.
        assertEquals(Math.min(cores, 4), RuntimeTuning.recommendedOrtThreads(context));
        assertEquals(Math.min(cores, 3), RuntimeTuning.recommendedOcrThreads(context));
        assertEquals(2, RuntimeTuning.recommendedPiperThreads(context));

        // The low-RAM flag overrides the 16 GB tier; the OCR count is not rechecked here.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertEquals(1, RuntimeTuning.recommendedOrtThreads(context));
        assertEquals(1, RuntimeTuning.recommendedPiperThreads(context));
    }
}
