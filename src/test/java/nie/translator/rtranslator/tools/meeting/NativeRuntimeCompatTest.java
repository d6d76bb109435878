/*
 * Checks that NativeRuntimeCompat changes the process working directory and sets environment
 * variables that its own getters read back. The original directory is restored in finally, because
 * the working directory is process-wide and would otherwise carry into later tests.
 */
package nie.translator.rtranslator.tools.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeRuntimeCompatTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void changesTheProcessDirectoryAndEnvironment() throws Exception {
        String original = NativeRuntimeCompat.getWorkingDirectory();
        File dir = folder.newFolder("work");
        try {
            assertTrue(NativeRuntimeCompat.forceWorkingDirectory(dir));
            // The comparison uses the canonical path, so links in the temporary folder's path do
            // not cause a mismatch.
            assertEquals(dir.getCanonicalPath(), NativeRuntimeCompat.getWorkingDirectory());
        } finally {
            NativeRuntimeCompat.forceWorkingDirectory(new File(original));
        }
        // A directory that does not exist is rejected with false; this runs after the original has
        // been restored.
        assertEquals(false, NativeRuntimeCompat.forceWorkingDirectory(new File(dir, "missing")));

        NativeRuntimeCompat.setEnv("RUNTIME_COMPAT_TEST", "value 1");
        // The value is read back through the class's own getter.
        assertEquals("value 1", NativeRuntimeCompat.getEnv("RUNTIME_COMPAT_TEST"));
    }
}
