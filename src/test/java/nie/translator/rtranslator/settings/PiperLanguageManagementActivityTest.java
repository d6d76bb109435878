/*
 * Tests the Piper voice screen: its list of catalogue voices with installed and selected marks, a
 * download started by an intent extra, choosing a voice, and deleting it. Rows are built straight
 * from the list adapter, and dialogs are driven through Robolectric shadows. Background work is
 * awaited by sleeping while moving the main looper on. The PiperTTS singleton is shut down after
 * each test, so an engine started in one test does not carry into the next.
 */
package nie.translator.rtranslator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import nie.translator.rtranslator.LocalHttpsServer;
import nie.translator.rtranslator.tools.PiperTTS;
import nie.translator.rtranslator.tools.PiperTTSTest;
import nie.translator.rtranslator.tools.PiperVoiceCatalog;

@RunWith(RobolectricTestRunner.class)
public class PiperLanguageManagementActivityTest {
    /**
     * Positions in the catalogue list: en_US first, then en_GB, whose voice key follows.
     */
    private static final int EN_US = 0, EN_GB = 1;
    private static final String EN_GB_KEY = "en_GB-alan-medium";
    private PiperLanguageManagementActivity activity;

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(PiperLanguageManagementActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getView with no recycled view builds a fresh row from the adapter, so the list needs no
     * layout and the row shows the adapter's current data.
     */
    private View row(int position) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Lets the screen's worker post to the main looper until the condition holds, for up to 30 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        // Each round gives the worker 20 ms of real sleep, then 200 ms of looper time so its posts
        // run; a timeout falls through to the asserts.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Clicking a row opens a dialog of options; the tests below use item 0 to select the voice and
     * item 1 to start a delete.
     */
    private void chooseOption(int position, int option) {
        row(position).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        PiperTTS.getInstance().shutdown();
    }

    @Test
    public void listsTheCatalogWithInstalledAndSelectedVoices() throws Exception {
        // Installs the en_GB voice on disk through a helper in PiperTTSTest, and stores it as the
        // English choice before the screen opens.
        PiperTTSTest.install(RuntimeEnvironment.getApplication(), EN_GB_KEY);
        RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit().putString("piper_voice_en", EN_GB_KEY).commit();
        start(new Intent());
        ListView list = activity.findViewById(android.R.id.list);
        // One row per catalogue voice.
        assertEquals(PiperVoiceCatalog.getAllVoices().size(), list.getAdapter().getCount());
        // en_US is marked as the default and not installed; en_GB is marked as the current
        // selection and installed, with a tick. Sizes are shown in MB.
        assertEquals("English (美国) [默认]", text(EN_US, android.R.id.text1));
        assertEquals("未安装 约 60 MB | 点击管理", text(EN_US, android.R.id.text2));
        assertEquals("English (英国) [当前选择]", text(EN_GB, android.R.id.text1));
        assertEquals("✓ 已安装 约 61 MB | 点击管理", text(EN_GB, android.R.id.text2));
        assertEquals("Piper TTS 语音管理", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void downloadsSelectsAndDeletesAVoice() throws Exception {
        // The server closes at the end of this block, before selecting and deleting, which need no
        // network.
        try (LocalHttpsServer server = new LocalHttpsServer()) {
            String base = "/download/piper_server_bundle/piper/";
            // Three voice files under en_GB plus five shared espeak-ng data files, eight in all.
            server.files.put(base + "en_GB/en_GB-alan-medium.onnx", "onnx sample_rate 22050".getBytes());
            server.files.put(base + "en_GB/en_GB-alan-medium.onnx.json", "{}".getBytes());
            server.files.put(base + "en_GB/tokens.txt", "a 1\n".getBytes());
            for (String name : new String[]{"phondata", "phonindex", "phontab", "intonations", "en_dict"}) {
                server.files.put(base + "espeak-ng-data/" + name, name.getBytes());
            }
            // The extra makes the screen download that voice by itself as soon as it opens.
            start(new Intent().putExtra(PiperLanguageManagementActivity.EXTRA_AUTO_DOWNLOAD_VOICE_KEY, EN_GB_KEY));
            await(() -> "下载完成: English (英国) - alan".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("下载完成: English (英国) - alan", ShadowToast.getTextOfLatestToast());
            assertTrue(text(EN_GB, android.R.id.text2).startsWith("✓ 已安装"));
            File files = activity.getFilesDir();
            assertEquals("en_dict", new String(Files.readAllBytes(new File(files, "piper/espeak-ng-data/en_dict").toPath())));
            // One request per served file: three voice files plus five espeak-ng files.
            assertEquals(8, server.server.getRequestCount());
        }

        // The engine is started for en_GB so the test can check that choosing a voice stops it.
        assertTrue(PiperTTS.getInstance().init(activity, "en_GB"));
        chooseOption(EN_GB, 0);
        SharedPreferences prefs = activity.getSharedPreferences("default", 0);
        // Choosing stores the key under both the language code and the full locale, and leaves the
        // engine inactive.
        assertEquals(EN_GB_KEY, prefs.getString("piper_voice_en", null));
        assertEquals(EN_GB_KEY, prefs.getString("piper_voice_en_GB", null));
        assertFalse(PiperTTS.getInstance().isActive());
        assertEquals("English (英国) [当前选择]", text(EN_GB, android.R.id.text1));

        chooseOption(EN_GB, 1);
        // The delete asks for confirmation, given here through the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "已删除: English (英国) - alan".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(EN_GB, android.R.id.text2).startsWith("未安装"));
        // Deleting removes the voice's directory under piper in the files directory, and the row
        // reads not installed again.
        assertFalse(new File(activity.getFilesDir(), "piper/en_GB").exists());
        assertEquals("已删除: English (英国) - alan", ShadowToast.getTextOfLatestToast());
    }
}
