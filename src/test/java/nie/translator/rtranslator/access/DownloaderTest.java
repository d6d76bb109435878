/*
 * Drives the Downloader against the local HTTPS server. It covers resuming a partial file with a
 * byte range, starting a download straight after cancelling one, treating a stale running record
 * as failed, and restarting from zero when the server rejects the range. Each test starts a fresh
 * server and closes it afterwards. Tests poll the downloader's running name to learn when its
 * background thread has ended.
 */
package nie.translator.rtranslator.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nie.translator.rtranslator.LocalHttpsServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * The .example host resolves to the local server in tests, and the server routes by path, so
     * each file is put under this path plus its name.
     */
    private static final String BASE = "https://downloads.example/download/model_server_bundle/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Downloader downloader = new Downloader(context);
    private LocalHttpsServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpsServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Bytes run 0, 1, 2 … and wrap at 256, so a resumed piece placed at the wrong offset changes
     * the content and fails the array check.
     */
    private byte[] body(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /** Writes the first bytes of a download, as an interrupted earlier run would have left them. */
    private File partial(String name, byte[] bytes) throws Exception {
        File file = new File(context.getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Waits until the download has ended and its state is finished (the running name is cleared). */
    private void awaitEnd() throws InterruptedException {
        // Gives up after 30 s without failing; the asserts that follow then report the unfinished
        // download.
        long deadline = System.currentTimeMillis() + 30_000;
        while (downloader.getRunningDownloadName() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    public void resumesAPartialFileWithARangeRequest() throws Exception {
        byte[] full = body(1000);
        server.files.put("/download/model_server_bundle/extra/blob.bin", full);
        // The first 300 of the 1000 bytes already lie on disk under the same relative name the
        // download will use.
        File file = partial("extra/blob.bin", Arrays.copyOf(full, 300));

        downloader.downloadModel(BASE + "extra/blob.bin", "extra/blob.bin");
        awaitEnd();

        assertArrayEquals(full, Files.readAllBytes(file.toPath()));
        // The status reads -1 once the download has finished and none is running.
        assertEquals(-1, downloader.getRunningDownloadStatus());
        assertEquals("extra/blob.bin", context.getSharedPreferences("default", 0).getString("lastDownloadSuccess", null));
        // The first recorded request is skipped. The second, the file's GET, must ask for
        // everything from byte 300, the length already on disk.
        server.server.takeRequest();
        RecordedRequest download = server.server.takeRequest();
        assertEquals("bytes=300-", download.getHeader("Range"));
    }

    /** Starts a slow download, cancels it while its thread is in a read, then starts next. */
    private void cancelMidReadThenStart(String cancelled, String next) throws Exception {
        File file = new File(context.getExternalFilesDir(null), cancelled);
        downloader.downloadModel(BASE + cancelled, cancelled);
        long deadline = System.currentTimeMillis() + 10_000;
        // A non-empty file shows the slow body has begun arriving, so the cancel below lands while
        // the thread is reading.
        while (file.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        downloader.cancelRunningDownload();
        downloader.downloadModel(BASE + next, next);
        awaitEnd();
    }

    @Test
    public void aDownloadStartedRightAfterACancelFinishesAlone() throws Exception {
        byte[] full = body(1000);
        for (String name : Arrays.asList("slow.bin", "other.bin")) {
            server.files.put("/download/model_server_bundle/extra/" + name, full);
        }
        // With slow on, 1000 bytes go out as ten 100-byte pieces 200 ms apart, about two seconds,
        // which leaves time to cancel mid-read.
        server.slow = true;
        // Restarting the very file just cancelled must still end with all of it written and
        // recorded as the last success.
        cancelMidReadThenStart("extra/slow.bin", "extra/slow.bin");
        File slow = new File(context.getExternalFilesDir(null), "extra/slow.bin");
        assertArrayEquals(full, Files.readAllBytes(slow.toPath()));
        assertEquals("extra/slow.bin", context.getSharedPreferences("default", 0).getString("lastDownloadSuccess", null));

        slow.delete();
        // Second round: after slow.bin is cancelled, a different file is started and must come out
        // whole.
        cancelMidReadThenStart("extra/slow.bin", "extra/other.bin");
        assertArrayEquals(full, Files.readAllBytes(new File(context.getExternalFilesDir(null), "extra/other.bin").toPath()));

        // A download still recorded as running when no thread runs it (the app was killed) has failed.
        context.getSharedPreferences("default", 0).edit().putLong("currentDownloadId", Downloader.DOWNLOAD_ID_DIRECT)
                .putString("direct_file_name", "extra/other.bin").putInt("direct_status", Downloader.STATUS_RUNNING).commit();
        // The status must be worked out as failed from these stored values, not read back as the
        // running value that was written.
        assertEquals(Downloader.STATUS_FAILED, downloader.getRunningDownloadStatus());
    }

    @Test
    public void anUnsatisfiableRangeRestartsFromZero() throws Exception {
        // Index 4 of the download tables, fetched through downloadModelSingle with its listed URL
        // rather than the BASE-plus-name form.
        String name = DownloadFragment.DOWNLOAD_NAMES[4];
        byte[] full = body(200);
        server.files.put("/download/model_server_bundle/" + name, full);
        // There are 500 bytes on disk against a 200-byte file, so the range request starts past
        // the end and the server answers 416.
        File file = partial(name, body(500));

        downloader.downloadModelSingle(DownloadFragment.DOWNLOAD_URLS[4], name);
        awaitEnd();

        assertArrayEquals(full, Files.readAllBytes(file.toPath()));
        assertEquals(-1, downloader.getRunningDownloadStatus());
        // After the skipped first request, the second asks from byte 500 and is refused. The third
        // carries no Range header: it is a fresh download from zero that leaves exactly the 200
        // served bytes.
        server.server.takeRequest();
        assertEquals("bytes=500-", server.server.takeRequest().getHeader("Range"));
        assertNull(server.server.takeRequest().getHeader("Range"));
    }
}
