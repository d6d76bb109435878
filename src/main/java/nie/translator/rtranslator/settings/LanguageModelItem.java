/*
 * Describes one downloadable model group: a fixed id, a display name and a list of files, plus
 * mutable install and progress state. The activity updates that state and the adapter reads it to
 * draw a row.
 */
package nie.translator.rtranslator.settings;

import java.util.ArrayList;
import java.util.List;

public class LanguageModelItem {
    /**
     * Each file pairs a relative storage path with its download URL and an expected size in bytes.
     */
    public static class ModelFile {
        private final String fileName;
        private final String downloadUrl;
        private final long expectedBytes;

        public ModelFile(String fileName, String downloadUrl, long expectedBytes) {
            this.fileName = fileName;
            this.downloadUrl = downloadUrl;
            this.expectedBytes = expectedBytes;
        }

        public String getFileName() {
            return fileName;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public long getExpectedBytes() {
            return expectedBytes;
        }
    }

    private final String id;
    private final String modelName;
    private final ArrayList<ModelFile> files;
    private boolean isDownloaded;
    private long downloadedBytes;
    private long totalBytes;
    private boolean isDownloading;

    public LanguageModelItem(String id, String modelName, List<ModelFile> files) {
        this.id = id;
        this.modelName = modelName;
        // The file list is copied, so later changes to the caller's list do not affect this item.
        this.files = new ArrayList<>(files);
        this.isDownloaded = false;
        this.downloadedBytes = 0;
        this.totalBytes = 0;
        this.isDownloading = false;
    }

    public String getId() {
        return id;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * The stored list itself is returned, so changes made through it change this item.
     */
    public List<ModelFile> getFiles() {
        return files;
    }

    /**
     * Exact, case-sensitive match on the relative path, checked in file order. It decides whether
     * a running download belongs to this group.
     */
    public boolean containsFileName(String fileName) {
        for (ModelFile modelFile : files) {
            if (modelFile.getFileName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }
}
