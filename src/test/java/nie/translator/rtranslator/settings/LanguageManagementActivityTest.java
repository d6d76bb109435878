/*
 * Exercises the model management screen. It covers the five group rows and their status,
 * downloading the OCR group file by file from the local HTTPS server and deleting it, a 404 that
 * ends a group's queue, and the group that refuses downloads. The screen polls the downloader on
 * the main looper. Tests therefore sleep on the test thread while moving the looper clock on, and
 * read the status back from the row views.
 */
package nie.translator.rtranslator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import nie.translator.rtranslator.LocalHttpsServer;
import nie.translator.rtranslator.R;
import nie.translator.rtranslator.access.DownloadFragment;
import nie.translator.rtranslator.access.Downloader;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagementActivityTest {
    /**
     * Adapter positions of the group rows used below; row 2 is the speech group and row 4 the
     * meeting analysis group.
     */
    private static final int OCR = 0, TRANSLATION = 1, LITERT_LM = 3;
    private LocalHttpsServer server;
    private LanguageManagementActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpsServer();
        activity = Robolectric.buildActivity(LanguageManagementActivity.class).setup().get();
        // Lets the work posted during activity setup run before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Measuring and laying out the list at 1000 × 4000 makes RecyclerView bind a view holder for
     * every row, which findViewHolderForAdapterPosition needs; a row that was never laid out gives
     * null there.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.languagesRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.downloadStatusText)).getText().toString();
    }

    /** Lets the screen poll the downloader until the row shows the status, for up to 40 s. */
    private void awaitStatus(int position, int statusId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 40_000;
        while (!status(position).equals(activity.getString(statusId)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            // Each round sleeps 50 ms of real time for the download thread and advances the looper
            // 500 ms so the screen's poll runs. The final assert reports a timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(activity.getString(statusId), status(position));
    }

    @Test
    public void listsTheFiveGroupsWithTheirStatus() {
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            names[i] = ((TextView) row(i).findViewById(R.id.languagePairName)).getText().toString();
            assertEquals(activity.getString(R.string.model_status_not_downloaded), status(i));
        }
        assertEquals(Arrays.asList(activity.getString(R.string.model_group_ocr_download),
                activity.getString(R.string.model_group_translation_download),
                activity.getString(R.string.model_group_speech_download),
                activity.getString(R.string.model_group_litert_lm_download),
                activity.getString(R.string.model_group_meeting_analysis_download)), Arrays.asList(names));
    }

    @Test
    public void downloadsAGroupFileByFileThenDeletesIt() throws Exception {
        File root = activity.getExternalFilesDir(null);
        // Only names under ocr/ are served, each body naming its index, so each file's content can
        // be matched to its name.
        for (int i = 0; i < DownloadFragment.DOWNLOAD_NAMES.length; i++) {
            if (DownloadFragment.DOWNLOAD_NAMES[i].startsWith("ocr/")) {
                server.files.put("/download/model_server_bundle/" + DownloadFragment.DOWNLOAD_NAMES[i],
                        ("model " + i).getBytes());
            }
        }
        // The click starts the queue and shows a toast naming the group.
        row(OCR).findViewById(R.id.downloadButton).performClick();
        assertEquals(activity.getString(R.string.model_download_started, activity.getString(R.string.model_group_ocr_download)),
                ShadowToast.getTextOfLatestToast());
        awaitStatus(OCR, R.string.model_status_downloaded);
        // Files 0 and 1 are OCR files, written under the app's external files directory by their
        // relative names.
        assertEquals("model 0", new String(Files.readAllBytes(new File(root, DownloadFragment.DOWNLOAD_NAMES[0]).toPath())));
        assertEquals("model 1", new String(Files.readAllBytes(new File(root, DownloadFragment.DOWNLOAD_NAMES[1]).toPath())));

        row(OCR).findViewById(R.id.deleteButton).performClick();
        assertEquals(activity.getString(R.string.model_deleted, activity.getString(R.string.model_group_ocr_download)),
                ShadowToast.getTextOfLatestToast());
        // Deleting removes the whole ocr directory and the row goes back to not downloaded; a
        // second delete finds nothing and toasts model_not_found.
        assertFalse(new File(root, "ocr").exists());
        assertEquals(activity.getString(R.string.model_status_not_downloaded), status(OCR));
        row(OCR).findViewById(R.id.deleteButton).performClick();
        assertEquals(activity.getString(R.string.model_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedDownloadEndsTheQueue() throws Exception {
        // No translation files are served, so the server answers 404 to the first one.
        row(TRANSLATION).findViewById(R.id.downloadButton).performClick();
        Downloader downloader = new Downloader(activity);
        long deadline = System.currentTimeMillis() + 40_000;
        // A second Downloader on the same context sees the status of the download the screen
        // started, so the test polls it without going through the screen.
        while (downloader.getRunningDownloadStatus() != Downloader.STATUS_FAILED && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The failure reason is the server's HTTP status.
        assertEquals(Integer.valueOf(404), downloader.getRunningDownloadFailureReason());
        // Advancing the looper 1.5 s lets the screen poll and show the failed group as not
        // downloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(activity.getString(R.string.model_status_not_downloaded), status(TRANSLATION));
        // Exactly four requests reach the server, so after the refusal the queue goes on to no
        // further files.
        assertEquals(4, server.server.getRequestCount());

        // A failure mid-file leaves a partial file, which doesn't count as downloaded.
        File root = activity.getExternalFilesDir(null);
        // The names at indices 2 to 4 get four bytes each, and a poll 1.5 s later must leave the
        // status unchanged.
        for (int i = 2; i <= 4; i++) {
            Files.write(new File(root, DownloadFragment.DOWNLOAD_NAMES[i]).toPath(), "part".getBytes());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(activity.getString(R.string.model_status_not_downloaded), status(TRANSLATION));
    }

    @Test
    public void theLiteRtLmGroupRefusesDownloads() {
        // The LiteRT-LM row only toasts that manual install is needed, and sends no request to the
        // server.
        row(LITERT_LM).findViewById(R.id.downloadButton).performClick();
        assertEquals(activity.getString(R.string.model_litert_manual_install_only), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.server.getRequestCount());
    }
}
