/*
 * Builds a settings screen that lists five model groups (OCR, translation, speech-to-text,
 * LiteRT-LM and meeting analysis), downloads a group's files one at a time through a Downloader,
 * and deletes them from internal and external app storage. onCreate builds the items and the
 * adapter. While the screen is resumed, a main-thread runnable polls the Downloader every 500 ms.
 * Each poll copies byte progress into the matching item and, once nothing is running, starts the
 * next missing file of the queued group. queuedGroupId links clicks and polling: onDownloadClick
 * sets it, and a failure, a pause, a deletion or a complete group clears it.
 */
package nie.translator.rtranslator.settings;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nie.translator.rtranslator.R;
import nie.translator.rtranslator.access.DownloadFragment;
import nie.translator.rtranslator.access.Downloader;
import nie.translator.rtranslator.tools.llm.LiteRtLmModelRegistry;

public class LanguageManagementActivity extends AppCompatActivity implements LanguageManagementAdapter.OnItemClickListener {
    private static final String GROUP_OCR = "ocr";
    private static final String GROUP_TRANSLATION = "translation";
    private static final String GROUP_SPEECH_TO_TEXT = "speech_to_text";
    private static final String GROUP_LITERT_LM = "litert_lm";
    private static final String GROUP_MEETING_ANALYSIS = "meeting_analysis";
    /**
     * The meeting group uses the same relative file name as the second LiteRT-LM entry, so
     * containsFileName matches both items and a running download of that file marks both as
     * downloading.
     */
    private static final String MEETING_MODEL_URL =
            "https://models.example/download/model_server_bundle/llm/gemma-4-E4B-it.litertlm";
    private static final long MEETING_MODEL_EXPECTED_BYTES = 3_654_467_584L;

    private RecyclerView recyclerView;
    private LanguageManagementAdapter adapter;
    private List<LanguageModelItem> modelItems;
    private Downloader downloader;
    // Group whose remaining files are downloaded one after another
    private String queuedGroupId = null;

    private SharedPreferences sharedPreferences;

    private Handler handler;
    private Runnable progressUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_management);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        downloader = new Downloader(this);

        sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);

        recyclerView = findViewById(R.id.languagesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        initModelItems();
        adapter = new LanguageManagementAdapter(this, modelItems, this);
        recyclerView.setAdapter(adapter);

        // The handler is bound to the main looper so that every poll, and the adapter updates it
        // triggers, runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // The runnable reposts itself after each run, so polling continues until onPause removes
        // it.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                updateDownloadProgress();
                handler.postDelayed(this, 500);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh comes first so that installs or deletions made while the screen was paused
        // show at once, before the first poll.
        refreshModelStatus();
        handler.post(progressUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This stops polling, so a queued group moves to its next file only while the screen is
        // resumed or when a download button is clicked.
        handler.removeCallbacks(progressUpdater);
    }

    private void initModelItems() {
        modelItems = new ArrayList<>();

        List<LanguageModelItem.ModelFile> ocrFiles = new ArrayList<>();
        List<LanguageModelItem.ModelFile> translationFiles = new ArrayList<>();
        List<LanguageModelItem.ModelFile> speechFiles = new ArrayList<>();
        List<LanguageModelItem.ModelFile> litertLmFiles = new ArrayList<>();
        List<LanguageModelItem.ModelFile> meetingFiles = new ArrayList<>();
        // DOWNLOAD_NAMES, DOWNLOAD_URLS and DOWNLOAD_SIZES are read as parallel arrays, so index i
        // must be valid in all three.
        for (int i = 0; i < DownloadFragment.DOWNLOAD_NAMES.length; i++) {
            String fileName = DownloadFragment.DOWNLOAD_NAMES[i];
            String url = DownloadFragment.DOWNLOAD_URLS[i];
            // The listed size is multiplied by 1000 to get the expected byte count, e.g. 1500
            // becomes 1,500,000.
            long bytes = DownloadFragment.DOWNLOAD_SIZES[i] * 1000L;
            LanguageModelItem.ModelFile modelFile = new LanguageModelItem.ModelFile(fileName, url, bytes);

            // Files are routed by path prefix: "ocr/" goes to OCR, "m2m100/" goes to translation,
            // and every other name goes to speech-to-text.
            if (fileName.startsWith("ocr/")) {
                ocrFiles.add(modelFile);
            } else if (fileName.startsWith("m2m100/")) {
                translationFiles.add(modelFile);
            } else {
                speechFiles.add(modelFile);
            }
        }

        modelItems.add(new LanguageModelItem(
                GROUP_OCR,
                getString(R.string.model_group_ocr_download),
                ocrFiles));
        modelItems.add(new LanguageModelItem(
                GROUP_TRANSLATION,
                getString(R.string.model_group_translation_download),
                translationFiles));
        modelItems.add(new LanguageModelItem(
                GROUP_SPEECH_TO_TEXT,
                getString(R.string.model_group_speech_download),
                speechFiles));
        // These entries are used only for containsFileName matching and for deletion, because
        // onDownloadClick refuses to download this group.
        litertLmFiles.add(new LanguageModelItem.ModelFile(
                "llm/gemma-4-E2B-it.litertlm",
                "https://models.example/download/model_server_bundle/llm/gemma-4-E2B-it.litertlm",
                2_560_950_272L));
        litertLmFiles.add(new LanguageModelItem.ModelFile(
                "llm/gemma-4-E4B-it.litertlm",
                "https://models.example/download/model_server_bundle/llm/gemma-4-E4B-it.litertlm",
                3_654_467_584L));
        modelItems.add(new LanguageModelItem(
                GROUP_LITERT_LM,
                getString(R.string.model_group_litert_lm_download),
                litertLmFiles));
        meetingFiles.add(new LanguageModelItem.ModelFile(
                "llm/gemma-4-E4B-it.litertlm",
                MEETING_MODEL_URL,
                MEETING_MODEL_EXPECTED_BYTES));
        modelItems.add(new LanguageModelItem(
                GROUP_MEETING_ANALYSIS,
                getString(R.string.model_group_meeting_analysis_download),
                meetingFiles));
    }

    /**
     * Rebuilds the installed and downloading flags of every item from disk and the Downloader,
     * then redraws the whole list.
     */
    private void refreshModelStatus() {
        String runningFileName = downloader.getRunningDownloadName();
        int runningStatus = downloader.getRunningDownloadStatus();

        for (LanguageModelItem item : modelItems) {
            boolean installed = isModelInstalled(item);
            item.setDownloaded(installed);

            // A download counts only while it is RUNNING or PENDING and only for the item that
            // lists the running file name.
            boolean downloading = runningFileName != null
                    && item.containsFileName(runningFileName)
                    && (runningStatus == DownloadManager.STATUS_RUNNING
                    || runningStatus == DownloadManager.STATUS_PENDING);
            item.setDownloading(downloading);

            // Clears byte counts left over from a finished or stopped download. The next download
            // then shows an indeterminate bar until real progress arrives.
            if (!downloading) {
                item.setDownloadedBytes(0);
                item.setTotalBytes(0);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The LiteRT-LM group counts as installed when the registry resolves any installed model.
     * Every other group needs all its files, so a group with no files counts as installed.
     */
    private boolean isModelInstalled(LanguageModelItem item) {
        if (GROUP_LITERT_LM.equals(item.getId())) {
            return LiteRtLmModelRegistry.resolveInstalledModelFile(this) != null;
        }
        for (LanguageModelItem.ModelFile file : item.getFiles()) {
            if (!isModelFileInstalled(file.getFileName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Poll step with three outcomes. A failed or paused download clears the queue. With no active
     * download, the queue advances. Otherwise byte progress is copied into the running group.
     */
    private void updateDownloadProgress() {
        String runningFileName = downloader.getRunningDownloadName();
        int status = downloader.getRunningDownloadStatus();

        // A failed or paused download drops the queued group
        if (status == DownloadManager.STATUS_FAILED
                || status == DownloadManager.STATUS_PAUSED) {
            queuedGroupId = null;
            refreshModelStatus();
            return;
        }

        // This also covers a file that has just finished: the status is then neither RUNNING nor
        // PENDING, so the queue starts the group's next missing file.
        if (runningFileName == null || (status != DownloadManager.STATUS_RUNNING
                && status != DownloadManager.STATUS_PENDING)) {
            continueQueuedDownloadsIfNeeded();
            refreshModelStatus();
            return;
        }

        // The array is read as [downloaded, total]. Any other shape, or null, sets both counts to
        // zero, which the adapter shows as indeterminate.
        long[] progress = downloader.getDownloadBytes(Downloader.DOWNLOAD_ID_DIRECT);
        for (int i = 0; i < modelItems.size(); i++) {
            LanguageModelItem item = modelItems.get(i);
            boolean isRunningGroup = item.containsFileName(runningFileName);
            // Other items are set to not downloading, but only the running group is redrawn here.
            // The other rows change on the next full refresh.
            item.setDownloading(isRunningGroup);

            if (isRunningGroup) {
                if (progress != null && progress.length == 2) {
                    // Negative counts are clamped to zero. An unknown total of 0 or less becomes
                    // 0, which the adapter shows as an indeterminate bar.
                    item.setDownloadedBytes(Math.max(0, progress[0]));
                    item.setTotalBytes(progress[1] > 0 ? progress[1] : 0);
                } else {
                    item.setDownloadedBytes(0);
                    item.setTotalBytes(0);
                }
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Starts the first missing file of the queued group. The queue is cleared when the group no
     * longer exists or has nothing left to fetch.
     */
    private void continueQueuedDownloadsIfNeeded() {
        if (queuedGroupId == null) {
            return;
        }

        LanguageModelItem item = findItemById(queuedGroupId);
        if (item == null) {
            queuedGroupId = null;
            return;
        }

        LanguageModelItem.ModelFile nextFile = findFirstMissingFile(item);
        if (nextFile == null) {
            queuedGroupId = null;
            return;
        }

        // No toast here, so only the file started by a click announces the download.
        startSingleFileDownload(nextFile, item, false);
    }

    @Nullable
    private LanguageModelItem findItemById(String id) {
        for (LanguageModelItem item : modelItems) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Nullable
    private LanguageModelItem.ModelFile findFirstMissingFile(LanguageModelItem item) {
        for (LanguageModelItem.ModelFile file : item.getFiles()) {
            if (!isModelFileInstalled(file.getFileName())) {
                return file;
            }
        }
        return null;
    }

    /**
     * Every per-file install check in this class goes through DownloadFragment, so groups and the
     * download queue agree on what is present.
     */
    private boolean isModelFileInstalled(String fileName) {
        return DownloadFragment.isModelInstalled(this, fileName);
    }

    private void startSingleFileDownload(LanguageModelItem.ModelFile file,
                                         LanguageModelItem item,
                                         boolean needStartToast) {
        // The file name is written to the "default" preferences before the download starts.
        sharedPreferences.edit().putString("manual_model_download_name", file.getFileName()).apply();
        downloader.downloadModelSingle(file.getDownloadUrl(), file.getFileName());
        if (needStartToast) {
            Toast.makeText(this,
                    getString(R.string.model_download_started, item.getModelName()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDownloadClick(LanguageModelItem item) {
        // The LiteRT-LM group cannot be downloaded from here; it only shows a manual-install
        // message.
        if (GROUP_LITERT_LM.equals(item.getId())) {
            Toast.makeText(this, R.string.model_litert_manual_install_only, Toast.LENGTH_LONG).show();
            return;
        }
        String runningFileName = downloader.getRunningDownloadName();
        int runningStatus = downloader.getRunningDownloadStatus();
        boolean hasRunningDownload = runningStatus == DownloadManager.STATUS_RUNNING
                || runningStatus == DownloadManager.STATUS_PENDING;

        // Only one download runs at a time. A click is refused while a file of another group is
        // active.
        if (hasRunningDownload && runningFileName != null && !item.containsFileName(runningFileName)) {
            Toast.makeText(this, R.string.model_download_running, Toast.LENGTH_SHORT).show();
            return;
        }

        queuedGroupId = item.getId();
        // When this group's own file is already running, setting the queue is enough: the poll
        // loop picks up the remaining files once it ends.
        if (hasRunningDownload) {
            return;
        }

        LanguageModelItem.ModelFile nextFile = findFirstMissingFile(item);
        // Nothing is missing, so the queue is cleared and the flags are refreshed to show the
        // group as installed.
        if (nextFile == null) {
            queuedGroupId = null;
            refreshModelStatus();
            return;
        }

        startSingleFileDownload(nextFile, item, true);
        refreshModelStatus();
    }

    @Override
    public void onDeleteClick(LanguageModelItem item) {
        String runningFileName = downloader.getRunningDownloadName();
        // A running download of one of this group's files is cancelled first so that it cannot
        // recreate a deleted file.
        if (runningFileName != null && item.containsFileName(runningFileName)) {
            downloader.cancelRunningDownload();
        }

        if (item.getId().equals(queuedGroupId)) {
            queuedGroupId = null;
        }

        boolean deleted = false;
        // For LiteRT-LM, every path known to the registry is also removed, not only the two listed
        // files.
        if (GROUP_LITERT_LM.equals(item.getId())) {
            for (String relativePath : LiteRtLmModelRegistry.getAllKnownRelativePaths()) {
                File internalFile = new File(getFilesDir(), relativePath);
                File externalFilesDir = getExternalFilesDir(null);
                File externalFile = externalFilesDir == null
                        ? null
                        : new File(externalFilesDir, relativePath);
                if (internalFile.exists()) {
                    deleted |= internalFile.delete();
                    deleteEmptyParents(internalFile.getParentFile(), getFilesDir());
                }
                if (externalFile != null && externalFile.exists()) {
                    deleted |= externalFile.delete();
                    deleteEmptyParents(externalFile.getParentFile(), externalFilesDir);
                }
            }
        }
        // Each file is removed from both the internal and the external files directory. deleted
        // becomes true if any single delete succeeds.
        for (LanguageModelItem.ModelFile file : item.getFiles()) {
            File internalFile = new File(getFilesDir(), file.getFileName());
            File externalFilesDir = getExternalFilesDir(null);
            File externalFile = externalFilesDir == null
                    ? null
                    : new File(externalFilesDir, file.getFileName());
            if (internalFile.exists()) {
                deleted |= internalFile.delete();
                deleteEmptyParents(internalFile.getParentFile(), getFilesDir());
            }
            if (externalFile != null && externalFile.exists()) {
                deleted |= externalFile.delete();
                deleteEmptyParents(externalFile.getParentFile(), externalFilesDir);
            }
        }

        // The list is refreshed only after a successful deletion. Otherwise a "not found" toast is
        // the only feedback.
        if (deleted) {
            Toast.makeText(this,
                    getString(R.string.model_deleted, item.getModelName()),
                    Toast.LENGTH_SHORT).show();
            refreshModelStatus();
        } else {
            Toast.makeText(this, R.string.model_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks upward from directory, deleting each empty folder, and stops at stopDirectory without
     * deleting it. For example, after files/llm/x.litertlm is removed, an empty llm folder is
     * deleted and the walk ends at files.
     */
    private void deleteEmptyParents(@Nullable File directory, @Nullable File stopDirectory) {
        File current = directory;
        while (current != null && stopDirectory != null && !current.equals(stopDirectory)) {
            File[] children = current.listFiles();
            // The walk also stops at the first folder that is not empty, cannot be listed, or
            // fails to delete.
            if (children != null && children.length == 0 && current.delete()) {
                current = current.getParentFile();
                continue;
            }
            break;
        }
    }
}
