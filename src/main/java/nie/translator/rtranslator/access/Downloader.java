package nie.translator.rtranslator.access;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Small downloader wrapper for the model download UI.
 *
 * <p>Translation models are downloaded directly by the app.</p>
 */
public class Downloader {

    private static final String DOWNLOAD_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int RANGE_PROBE_TIMEOUT_MS = 4000;
    private static final int DIRECT_MAX_RETRIES = 4;
    private static final long DIRECT_RETRY_BASE_DELAY_MS = 2000L;
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;
    private static final String PREF_DIRECT_ACTIVE = "direct_active";
    private static final String PREF_DIRECT_FILE_NAME = "direct_file_name";
    private static final String PREF_DIRECT_DOWNLOADED_BYTES = "direct_downloaded_bytes";
    private static final String PREF_DIRECT_TOTAL_BYTES = "direct_total_bytes";
    private static final String PREF_DIRECT_STATUS = "direct_status";
    private static final String PREF_DIRECT_FAILURE_REASON = "direct_failure_reason";
    /**
     * Marker id stored under currentDownloadId while a direct download is tracked.
     */
    public static final long DOWNLOAD_ID_DIRECT = -5L;
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;
    public static final int ERROR_TOO_MANY_REDIRECTS = 1005;
    public static final int ERROR_INSUFFICIENT_SPACE = 1006;
    public static final int ERROR_DEVICE_NOT_FOUND = 1007;
    public static final int ERROR_CANNOT_RESUME = 1008;
    public static final int ERROR_FILE_ALREADY_EXISTS = 1009;
    public static final int ERROR_UNKNOWN = 1000;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;
    private final Context context;
    /**
     * One client shared by all download threads.
     */
    private static final OkHttpClient DIRECT_CLIENT = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build();
    /**
     * Keyed by file name; at most one live task per file.
     */
    private static final Map<String, DirectDownloadTask> DIRECT_TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> RANGE_SUPPORT_CACHE = new ConcurrentHashMap<>();

    public Downloader(Context context) {
        this.context = context;
    }

    /**
     * Starts a model download.
     *
     * @param url model URL.
     * @param fileName target file name in external files.
     * @return marker download id.
     */
    public long downloadModel(String url, String fileName) {
        // The start is one step with a task's progress write and with a cancelled thread's check
        // and mark.
        synchronized (DIRECT_TASKS) {
            return startDirectDownload(url, fileName);
        }
    }

    /**
     * Starts a model download (alias for {@link #downloadModel(String, String)}).
     *
     * @param url model URL.
     * @param fileName target file name in external files.
     * @return marker download id.
     */
    public long downloadModelSingle(String url, String fileName) {
        return downloadModel(url, fileName);
    }

    /**
     * Returns the status of the currently running download, or {@code -1} if there is none.
     *
     * @return download status constant or {@code -1}.
     */
    public int getRunningDownloadStatus() {
        SharedPreferences preferences = getSharedPreferences();
        long id = preferences.getLong("currentDownloadId", -1);
        if (id == DOWNLOAD_ID_DIRECT) {
            // Missing status defaults to running. A running download whose task is gone, as after
            // the process was killed, reports failed, so that it can be started again.
            int status = preferences.getInt(PREF_DIRECT_STATUS, STATUS_RUNNING);
            String fileName = preferences.getString(PREF_DIRECT_FILE_NAME, null);
            if (status == STATUS_RUNNING && (fileName == null || !DIRECT_TASKS.containsKey(fileName))) {
                return STATUS_FAILED;
            }
            return status;
        }
        // Id -3 and any non-negative id are reported as failed; -1 and other negative ids report
        // no download.
        if (id == -3) return STATUS_FAILED;
        if (id >= 0) return STATUS_FAILED;
        return -1;
    }

    /**
     * Resolves a download id to the index inside the static download lists, or {@code -1}.
     *
     * @param id download id.
     * @return index in {@link DownloadFragment#DOWNLOAD_NAMES}, or {@code -1}.
     */
    public int findDownloadUrlIndex(long id) {
        if (id != DOWNLOAD_ID_DIRECT) {
            return -1;
        }
        SharedPreferences preferences = getSharedPreferences();
        String fileName = preferences.getString(PREF_DIRECT_FILE_NAME, null);
        if (fileName == null) {
            return -1;
        }
        return findDownloadNameIndex(fileName);
    }

    /**
     * Returns the failure reason of the current download, or {@code null} if the reason is not exposed.
     *
     * @return failure reason or {@code null}.
     */
    public Integer getRunningDownloadFailureReason() {
        SharedPreferences preferences = getSharedPreferences();
        long id = preferences.getLong("currentDownloadId", -1);
        if (id == DOWNLOAD_ID_DIRECT || id == -3) {
            // Integer.MIN_VALUE marks an absent reason so that any stored value, including 0, is
            // returned.
            int reason = preferences.getInt(PREF_DIRECT_FAILURE_REASON, Integer.MIN_VALUE);
            return reason == Integer.MIN_VALUE ? null : reason;
        }
        return null;
    }

    /**
     * Returns the downloaded byte count and total byte count for the given download id.
     *
     * @param id download id.
     * @return {@code long[]{downloaded, total}} or {@code null} if unavailable.
     */
    public long[] getDownloadBytes(long id) {
        if (id != DOWNLOAD_ID_DIRECT) {
            return null;
        }
        SharedPreferences preferences = getSharedPreferences();
        long downloaded = preferences.getLong(PREF_DIRECT_DOWNLOADED_BYTES, 0L);
        long total = preferences.getLong(PREF_DIRECT_TOTAL_BYTES, -1L);
        // A total of zero or less means the size is unknown.
        if (total <= 0) return null;
        return new long[]{downloaded, total};
    }

    /**
     * Computes a global progress [0, maxProgress] based on the static list of model sizes and
     * the name of the last completed download.
     *
     * @param maxProgress value to map full progress to (e.g. 100).
     * @return current progress in [0, maxProgress].
     */
    public int getDownloadProgress(int maxProgress) {

        // Calculate the current value for the progress bar based on the completed downloads and the bytes of the ongoing downloads
        // Names of the file to download
        String[] downloadNames = DownloadFragment.DOWNLOAD_NAMES;
        // Sizes of the files to download
        int[] downloadSizes = DownloadFragment.DOWNLOAD_SIZES;

        // Calculate the total number of bytes of model files
        long totalSizeToDownload = 0;
        for (int i = 0; i < downloadSizes.length; i++) {
            totalSizeToDownload += downloadSizes[i];
        }

        // Calculate the current progress based on the successful download name stored in shared preferences
        SharedPreferences preferences = getSharedPreferences();
        String lastSuccessName = preferences.getString("lastDownloadSuccess", "");
        int indexMaxCompleted = -1;
        if (lastSuccessName != null && !lastSuccessName.isEmpty()) {
            for (int i = 0; i < downloadNames.length; i++) {
                if (downloadNames[i].equals(lastSuccessName)) {
                    indexMaxCompleted = i;
                    break;
                }
            }
        }

        // Sum the bytes of the completed downloads
        long completedBytes = 0;
        if (indexMaxCompleted != -1) {
            // Assumes downloads finish in list order, so every entry up to the last successful
            // name counts as complete.
            for (int i = 0; i <= indexMaxCompleted; i++) {
                completedBytes += downloadSizes[i];
            }
        }
        // Both operands are in thousand-byte units. A sum of zero sizes would make this division
        // throw ArithmeticException.
        long absoluteSum = completedBytes * maxProgress / totalSizeToDownload;

        // Now, add also the current progress of the downloads in progress
        long currentDownloadProgress = 0;
        long currentId = preferences.getLong("currentDownloadId", -1);

        // If there's no download in progress, then it returns the sum of the completed downloads
        if (currentId == DOWNLOAD_ID_DIRECT) {
            long total = preferences.getLong(PREF_DIRECT_TOTAL_BYTES, -1);
            long downloaded = preferences.getLong(PREF_DIRECT_DOWNLOADED_BYTES, 0);
            if (total > 0) {
                // Download sizes are counted in thousands of bytes (see getExpectedDownloadBytes),
                // so the byte count is divided by 1000 to match totalSizeToDownload before
                // scaling.
                currentDownloadProgress = downloaded / 1000 * maxProgress / totalSizeToDownload;
            }
        }

        return (int) (absoluteSum + currentDownloadProgress);
    }

    /**
     * Returns the file name of the currently running download, or {@code null} if there is none.
     *
     * @return current download name or {@code null}.
     */
    public String getRunningDownloadName() {
        SharedPreferences preferences = getSharedPreferences();
        long currentId = preferences.getLong("currentDownloadId", -1);
        if (currentId != DOWNLOAD_ID_DIRECT) {
            return null;
        }
        return preferences.getString(PREF_DIRECT_FILE_NAME, null);
    }

    /**
     * Finds the index inside the file name array.
     *
     * @param name file name to find.
     * @return index or {@code -1}.
     */
    public int findDownloadNameIndex(String name) {
        String[] downloadNames = DownloadFragment.DOWNLOAD_NAMES;
        for (int i = 0; i < downloadNames.length; i++) {
            if (downloadNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the currently active download marker.
     *
     * @return {@code true} when a download marker was cleared.
     */
    public boolean cancelRunningDownload() {
        SharedPreferences preferences = getSharedPreferences();
        long id = preferences.getLong("currentDownloadId", -1);
        if (id == DOWNLOAD_ID_DIRECT) {
            String fileName = preferences.getString(PREF_DIRECT_FILE_NAME, null);
            if (fileName != null) {
                DirectDownloadTask task = DIRECT_TASKS.get(fileName);
                if (task != null) {
                    task.cancelled = true;
                }
            }
            // State is marked cancelled even when no task exists in this process, as after a
            // restart, since DIRECT_TASKS is static and starts empty.
            markDirectCancelled();
            return true;
        }
        if (id == -1) {
            return false;
        }

        // Any other non-negative or negative id is cleared without further action.
        preferences.edit().putLong("currentDownloadId", -1).apply();
        return true;
    }

    private long startDirectDownload(String url, String fileName) {
        DirectDownloadTask existingTask = DIRECT_TASKS.get(fileName);
        // A live task for the same file is reused. A cancelled one is replaced, and its thread
        // keeps its own task reference and still sees the flag.
        if (existingTask != null && !existingTask.cancelled) {
            return DOWNLOAD_ID_DIRECT;
        }

        DirectDownloadTask task = new DirectDownloadTask();
        // A cancelled task's thread may still be in a blocking read; the new thread waits for it
        // to end before it touches the file.
        task.previous = existingTask;
        DIRECT_TASKS.put(fileName, task);

        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DIRECT_ACTIVE, true);
        editor.putString(PREF_DIRECT_FILE_NAME, fileName);
        editor.putLong(PREF_DIRECT_DOWNLOADED_BYTES, 0L);
        editor.putLong(PREF_DIRECT_TOTAL_BYTES, -1L);
        editor.putInt(PREF_DIRECT_STATUS, STATUS_RUNNING);
        editor.remove(PREF_DIRECT_FAILURE_REASON);
        editor.putLong("currentDownloadId", DOWNLOAD_ID_DIRECT);
        editor.apply();

        // Slashes are replaced so a nested file name yields a flat thread name.
        task.thread = new Thread(
                () -> runDirectDownload(url, fileName, task),
                "direct-download-" + fileName.replace('/', '_')
        );
        task.thread.start();
        return DOWNLOAD_ID_DIRECT;
    }

    /**
     * Runs on its own thread for up to DIRECT_MAX_RETRIES attempts. Each attempt re-reads the file
     * length, so bytes written by a failed attempt become the next resume offset.
     */
    private void runDirectDownload(String url, String fileName, DirectDownloadTask task) {
        DirectDownloadTask previous = task.previous;
        task.previous = null;
        if (previous != null) {
            try {
                previous.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        File destination = getExternalDownloadFile(fileName);
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            markDirectFailure(ERROR_FILE_ERROR);
            DIRECT_TASKS.remove(fileName, task);
            return;
        }

        int failureReason = ERROR_UNKNOWN;
        boolean completed = false;
        for (int attempt = 0; attempt < DIRECT_MAX_RETRIES && !task.cancelled; attempt++) {
            try {
                long downloaded = destination.exists() ? destination.length() : 0L;
                // The range probe runs only when the partial file is a resume candidate.
                if (!shouldAttemptResume(fileName, downloaded) || !canResumeFromUrl(url)) {
                    if (downloaded > 0L && !destination.delete()) {
                        failureReason = ERROR_FILE_ERROR;
                        throw new IOException("Cannot reset old file");
                    }
                    downloaded = 0L;
                }

                Request.Builder request = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", DOWNLOAD_USER_AGENT)
                        .addHeader("Accept-Encoding", "identity");
                if (downloaded > 0L) {
                    request.addHeader("Range", "bytes=" + downloaded + "-");
                }

                try (Response response = DIRECT_CLIENT.newCall(request.build()).execute()) {
                    int code = response.code();
                    if (code < 200 || code >= 300) {
                        // 416 means the resume offset is at or past the end. If the file already
                        // holds at least the expected size it is treated as finished; otherwise
                        // the partial file is discarded.
                        if (code == HTTP_RANGE_NOT_SATISFIABLE) {
                            long expectedBytes = getExpectedDownloadBytes(fileName);
                            if (expectedBytes > 0L && destination.exists() && destination.length() >= expectedBytes) {
                                writeDirectProgress(task, fileName, destination.length(), expectedBytes, STATUS_SUCCESSFUL, null);
                                completed = true;
                                break;
                            }
                            if (destination.exists()) {
                                destination.delete();
                            }
                            failureReason = ERROR_CANNOT_RESUME;
                            throw new IOException("Range not satisfiable");
                        }
                        // 4xx and 5xx codes are reported as the failure reason itself, and any
                        // other non-2xx code maps to ERROR_UNHANDLED_HTTP_CODE.
                        failureReason = code >= 400 && code < 600 ? code : ERROR_UNHANDLED_HTTP_CODE;
                        throw new IOException("HTTP " + code);
                    }

                    // A server may ignore Range and answer 200 with the whole body. Only a 206 to
                    // a ranged request is appended; anything else is written from byte zero.
                    boolean append = downloaded > 0L && code == HttpURLConnection.HTTP_PARTIAL;
                    if (!append && destination.exists() && downloaded > 0L && !destination.delete()) {
                        failureReason = ERROR_FILE_ERROR;
                        throw new IOException("Cannot overwrite file");
                    }
                    if (!append) {
                        downloaded = 0L;
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        failureReason = ERROR_HTTP_DATA_ERROR;
                        throw new IOException("Empty body");
                    }

                    // A total of -1 means the size is unknown, and the completeness check below is
                    // skipped.
                    long totalBytes = getDirectTotalBytes(response, downloaded, body.contentLength());
                    writeDirectProgress(task, fileName, downloaded, totalBytes, STATUS_RUNNING, null);

                    try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(destination, append)) {
                        byte[] buffer = new byte[512 * 1024];
                        long lastProgressWriteMs = 0L;
                        int read;
                        // Cancellation is checked only between reads, so a blocked read finishes
                        // before the flag is seen.
                        while (!task.cancelled && (read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                            downloaded += read;
                            long now = System.currentTimeMillis();
                            // Preferences are written at most every 500 ms. Starting from 0 makes
                            // the first chunk write immediately.
                            if (now - lastProgressWriteMs >= 500L) {
                                writeDirectProgress(task, fileName, downloaded, totalBytes, STATUS_RUNNING, null);
                                lastProgressWriteMs = now;
                            }
                        }
                        output.flush();
                        // A task that a restart has replaced, or whose file is no longer the
                        // tracked one, leaves the state to the newer download.
                        if (task.cancelled) {
                            synchronized (DIRECT_TASKS) {
                                if (DIRECT_TASKS.remove(fileName, task) && isTrackedFile(fileName)) {
                                    markDirectCancelled();
                                }
                            }
                            return;
                        }
                        if (totalBytes > 0L && downloaded < totalBytes) {
                            failureReason = ERROR_HTTP_DATA_ERROR;
                            throw new IOException("Incomplete download");
                        }
                        writeDirectProgress(task, fileName, downloaded, totalBytes, STATUS_SUCCESSFUL, null);
                        completed = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures are reported to the user as full-storage errors when an exception
                // message in the cause chain matches. Otherwise the last reason set in any attempt
                // is kept, since failureReason is not reset between attempts.
                if (isInsufficientSpaceException(e)) {
                    failureReason = ERROR_INSUFFICIENT_SPACE;
                }
                if (attempt + 1 >= DIRECT_MAX_RETRIES) {
                    break;
                }
                try {
                    // Backoff doubles per attempt: 2 s after the first failure, then 4 s, then 8
                    // s. The fourth attempt breaks out above without sleeping, and the cap at a
                    // shift of 3 limits a wait to 16 s if the retry count is raised.
                    Thread.sleep(DIRECT_RETRY_BASE_DELAY_MS * (1L << Math.min(attempt, 3)));
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // The task is removed before the final state is written, so a new start for this file is
        // accepted from here on. A task that a restart has replaced, or whose file is no longer
        // the tracked one, leaves the state to the newer download.
        // The check and the mark hold the lock that a start holds, so neither falls between a
        // new start's put and its state write.
        synchronized (DIRECT_TASKS) {
            boolean current = DIRECT_TASKS.remove(fileName, task);
            if (task.cancelled) {
                if (current && isTrackedFile(fileName)) {
                    markDirectCancelled();
                }
                return;
            }
        }
        if (completed) {
            DownloadReceiver.onDirectDownloadCompleted(context, fileName);
        } else {
            markDirectFailure(failureReason);
        }
    }

    private long getDirectTotalBytes(Response response, long downloaded, long contentLength) {
        long totalBytes = -1L;
        String contentRange = response.header("Content-Range");
        if (contentRange != null) {
            // The total follows the last slash, e.g. "bytes 100-199/1000" gives 1000. A "*" total
            // fails to parse and falls back to the content length.
            int slashIndex = contentRange.lastIndexOf('/');
            if (slashIndex >= 0 && slashIndex + 1 < contentRange.length()) {
                try {
                    totalBytes = Long.parseLong(contentRange.substring(slashIndex + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (totalBytes <= 0L && contentLength > 0L) {
            // Content-Length covers only the remaining bytes of a ranged response, so the bytes
            // already on disk are added back.
            totalBytes = downloaded + contentLength;
        }
        return totalBytes;
    }

    private void writeDirectProgress(DirectDownloadTask task, String fileName, long downloaded, long total, int status, Integer failureReason) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The active flag is true only while the status is running.
        editor.putBoolean(PREF_DIRECT_ACTIVE, status == STATUS_RUNNING);
        editor.putString(PREF_DIRECT_FILE_NAME, fileName);
        editor.putLong(PREF_DIRECT_DOWNLOADED_BYTES, Math.max(0L, downloaded));
        editor.putLong(PREF_DIRECT_TOTAL_BYTES, total);
        editor.putInt(PREF_DIRECT_STATUS, status);
        // A null reason leaves any earlier stored reason in place.
        if (failureReason != null) {
            editor.putInt(PREF_DIRECT_FAILURE_REASON, failureReason);
        }
        // A cancelled task writes nothing, so its file can't become the tracked one again over a
        // download started after it.
        synchronized (DIRECT_TASKS) {
            if (!task.cancelled) {
                editor.apply();
            }
        }
    }

    private void markDirectFailure(int reason) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DIRECT_ACTIVE, false);
        editor.putInt(PREF_DIRECT_STATUS, STATUS_FAILED);
        editor.putInt(PREF_DIRECT_FAILURE_REASON, reason);
        // The id stays at the direct marker so getRunningDownloadStatus reports the stored
        // STATUS_FAILED.
        editor.putLong("currentDownloadId", DOWNLOAD_ID_DIRECT);
        editor.remove("manual_model_download_name");
        editor.apply();
    }

    private boolean isTrackedFile(String fileName) {
        return fileName.equals(getSharedPreferences().getString(PREF_DIRECT_FILE_NAME, null));
    }

    private void markDirectCancelled() {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DIRECT_ACTIVE, false);
        editor.putInt(PREF_DIRECT_STATUS, STATUS_PAUSED);
        // Clearing the id makes getRunningDownloadStatus return -1, although the stored status
        // reads STATUS_PAUSED.
        editor.putLong("currentDownloadId", -1);
        editor.remove("manual_model_download_name");
        editor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    private File getExternalDownloadFile(String fileName) {
        return new File(context.getExternalFilesDir(null), fileName);
    }

    private boolean shouldAttemptResume(String fileName, long downloadedBytes) {
        if (downloadedBytes <= 0) {
            return false;
        }
        long expectedBytes = getExpectedDownloadBytes(fileName);
        if (expectedBytes <= 0) {
            return true;
        }
        // Resume only when the partial file is short of the expected size by more than max(2 MB,
        // 1%). For 500,000,000 expected bytes the margin is 5,000,000, so resume below
        // 495,000,000. For files under 2 MB the limit is negative, so they always restart. A file
        // at or near full size is not resumed, and the caller deletes it and starts over.
        return downloadedBytes < expectedBytes - Math.max(2_000_000L, expectedBytes / 100);
    }

    private long getExpectedDownloadBytes(String fileName) {
        String[] downloadNames = DownloadFragment.DOWNLOAD_NAMES;
        int[] downloadSizes = DownloadFragment.DOWNLOAD_SIZES;
        for (int i = 0; i < downloadNames.length; i++) {
            if (downloadNames[i].equals(fileName)) {
                // Sizes are stored in thousands of bytes, e.g. 500,000 becomes 500,000,000 bytes.
                return downloadSizes[i] * 1000L;
            }
        }
        return -1L;
    }

    private boolean canResumeFromUrl(String url) {
        // Results are cached per URL for the process lifetime. A failed probe is cached as false,
        // so that URL always restarts from zero.
        Boolean cached = RANGE_SUPPORT_CACHE.get(url);
        if (cached != null) {
            return cached;
        }
        boolean supported = detectRangeSupport(url);
        RANGE_SUPPORT_CACHE.put(url, supported);
        return supported;
    }

    private boolean detectRangeSupport(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(RANGE_PROBE_TIMEOUT_MS);
            connection.setReadTimeout(RANGE_PROBE_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // Requests a single byte. A 206 or 416 shows the server understands Range; otherwise
            // the Accept-Ranges header decides.
            connection.setRequestProperty("Range", "bytes=0-0");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_PARTIAL || status == HTTP_RANGE_NOT_SATISFIABLE) {
                return true;
            }
            String acceptRanges = connection.getHeaderField("Accept-Ranges");
            return acceptRanges != null && acceptRanges.toLowerCase().contains("bytes");
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isInsufficientSpaceException(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            String message = current.getMessage();
            if (message != null) {
                String lowerMessage = message.toLowerCase();
                if (lowerMessage.contains("enospc") || lowerMessage.contains("no space left on device")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * One task per file name, shared between the starting thread and the download thread. Volatile
     * so a cancel from another thread is seen by the read loop.
     */
    private static class DirectDownloadTask {
        volatile boolean cancelled = false;
        Thread thread;
        /** The cancelled task this one replaced, whose thread must end first. */
        DirectDownloadTask previous;
    }

}
