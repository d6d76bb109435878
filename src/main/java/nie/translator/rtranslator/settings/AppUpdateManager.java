/*
 * Checks a remote JSON description for a newer app build, offers it in a dialog, downloads the APK
 * to app-specific external storage, checks its SHA-256 when one is given, and hands the file to
 * the system package installer. checkForUpdates starts the chain: a background thread fetches and
 * parses the JSON into an UpdateInfo, and the UI thread then decides whether to show the offer
 * dialog. The dialog's download button calls downloadAndInstall, which checks install permission
 * and then runs downloadApk and isSha256Valid on a second background thread before returning to
 * the UI thread to launch the installer. Toasts, dialogs and progress updates from the worker
 * threads are posted back through runOnUiThread. The shared OkHttpClient and the single fixed APK
 * file are the only state reused across calls.
 */
package nie.translator.rtranslator.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nie.translator.rtranslator.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 应用内升级检查器。
 *
 * <p>服务器只需要提供一个 JSON 描述文件。应用本機只保留最新 APK。</p>
 */
public class AppUpdateManager {

    /**
     * Must match a FileProvider authority declared for the app, or FileProvider.getUriForFile
     * throws when installing.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.gallery.RTranslator.2.0.provider";
    /**
     * A fixed file name means each new download overwrites the previous APK rather than adding
     * another file.
     */
    private static final String UPDATE_APK_NAME = "easygo-update.apk";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final Activity activity;
    private final OkHttpClient httpClient;

    public AppUpdateManager(@NonNull Activity activity) {
        this.activity = activity;
        // One client serves both the small JSON request and the large APK download, so the long
        // read timeout is set for slow downloads.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * The first Toast is shown on the caller's thread, so this must be called from the UI thread;
     * only the network request runs on the worker thread.
     */
    public void checkForUpdates() {
        Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                UpdateInfo updateInfo = fetchUpdateInfo();
                activity.runOnUiThread(() -> handleUpdateInfo(updateInfo));
            } catch (Exception error) {
                // Network errors, non-success HTTP codes and malformed JSON all end here and are
                // reported with the exception message.
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        activity.getString(R.string.update_check_failed, error.getMessage()), Toast.LENGTH_LONG).show());
            }
        }, "app-update-check").start();
    }

    @NonNull
    private UpdateInfo fetchUpdateInfo() throws Exception {
        Request request = new Request.Builder()
                .url("https://updates.example/download/app/update.json")
                .header("Accept", "application/json")
                .build();
        // try-with-resources closes the response and releases the connection; body.string() has
        // already read the whole body by then.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            JSONObject json = new JSONObject(body.string());
            UpdateInfo updateInfo = new UpdateInfo();
            // Missing fields fall back to defaults: versionCode 0 means "no update", apkSizeBytes
            // -1 gives no fallback size for progress, and an empty apkSha256 skips the hash check.
            updateInfo.versionCode = json.optInt("versionCode", 0);
            updateInfo.versionName = json.optString("versionName", "");
            // When apkUrl is absent, a fixed default APK address is used instead.
            updateInfo.apkUrl = json.optString("apkUrl", "https://updates.example/app-release.apk");
            updateInfo.apkSha256 = json.optString("apkSha256", "");
            updateInfo.apkSizeBytes = json.optLong("apkSizeBytes", -1L);
            updateInfo.releaseNotes = json.optString("releaseNotes", "");
            updateInfo.force = json.optBoolean("force", false);
            return updateInfo;
        }
    }

    private void handleUpdateInfo(@NonNull UpdateInfo updateInfo) {
        // Version codes up to and including 26 count as not newer: 26 shows the "no update" toast,
        // while 27 opens the dialog. The same 26 and "2.1.6" are passed into the message as the
        // installed version.
        if (updateInfo.versionCode <= 26) {
            Toast.makeText(activity, activity.getString(R.string.update_no_update, "2.1.6"),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String message = activity.getString(R.string.update_available_message,
                updateInfo.versionName,
                updateInfo.versionCode,
                "2.1.6",
                26);
        // Release notes are trimmed and appended after a blank line only when they contain
        // non-whitespace text.
        if (updateInfo.releaseNotes != null && !updateInfo.releaseNotes.trim().isEmpty()) {
            message += "\n\n" + updateInfo.releaseNotes.trim();
        }

        // A forced update makes the dialog non-cancelable and leaves out the Cancel button, so
        // only the download button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_available_title)
                .setMessage(message)
                .setCancelable(!updateInfo.force)
                .setPositiveButton(R.string.update_download_install, (dialog, which) -> downloadAndInstall(updateInfo));
        if (!updateInfo.force) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        }
        builder.show();
    }

    private void downloadAndInstall(@NonNull UpdateInfo updateInfo) {
        // On Android O and later without install permission, the user is sent to settings and no
        // download starts. The button must be pressed again after permission is granted.
        if (!canInstallPackages()) {
            showInstallPermissionDialog();
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.update_downloading);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog stays indeterminate until downloadApk learns a total size.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(() -> {
            try {
                File apkFile = downloadApk(updateInfo, progressDialog);
                // The hash is checked only after the file is fully written. On a mismatch, the
                // catch block dismisses the dialog and shows the failure toast.
                if (!isSha256Valid(apkFile, updateInfo.apkSha256)) {
                    throw new IllegalStateException(activity.getString(R.string.update_apk_invalid));
                }
                activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    installApk(apkFile);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(activity,
                            activity.getString(R.string.update_download_failed, error.getMessage()), Toast.LENGTH_LONG).show();
                });
            }
        }, "app-update-download").start();
    }

    @NonNull
    private File downloadApk(@NonNull UpdateInfo updateInfo, @NonNull ProgressDialog progressDialog) throws Exception {
        Request request = new Request.Builder()
                .url(updateInfo.apkUrl)
                // 请求不压缩的响应，使 Content-Length 对应实际下载的字节数。
                .header("Accept-Encoding", "identity")
                .build();

        // Files go to the app-specific external directory under "updates", which is created on
        // first use.
        File outputDirectory = new File(activity.getExternalFilesDir(null), "updates");
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            throw new IllegalStateException("Cannot create updates directory");
        }
        // 每次下载都覆盖同一个文件，只保留最新 APK，避免更新包无限占用手机空间。
        File apkFile = new File(outputDirectory, UPDATE_APK_NAME);

        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IllegalStateException("HTTP " + response.code());
            }

            // contentLength is -1 when the server sends no length. In that case apkSizeBytes from
            // the JSON is used, and if both are non-positive the progress stays indeterminate.
            long totalBytes = body.contentLength();
            if (totalBytes <= 0L) {
                totalBytes = updateInfo.apkSizeBytes;
            }
            // The lambdas below need an effectively final copy of the chosen total.
            final long knownTotalBytes = totalBytes;
            activity.runOnUiThread(() -> {
                if (knownTotalBytes > 0) {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                }
            });

            try (InputStream inputStream = body.byteStream();
                 FileOutputStream outputStream = new FileOutputStream(apkFile, false)) {
                byte[] buffer = new byte[512 * 1024];
                long downloadedBytes = 0L;
                int read;
                long lastProgressUpdateAt = 0L;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    downloadedBytes += read;
                    // 进度更新会切回主线程，因此每 300ms 最多更新一次。
                    long now = System.currentTimeMillis();
                    if (knownTotalBytes > 0 && now - lastProgressUpdateAt > 300) {
                        // Integer percentage, capped at 100 in case more bytes arrive than
                        // declared. For example, 3145728 of 12582912 bytes gives 314572800 /
                        // 12582912 = 25.
                        final int progress = (int) Math.min(100L, downloadedBytes * 100L / knownTotalBytes);
                        activity.runOnUiThread(() -> progressDialog.setProgress(progress));
                        lastProgressUpdateAt = now;
                    }
                }
                outputStream.flush();
            }
        }
        return apkFile;
    }

    private boolean canInstallPackages() {
        // Before Android O there is no per-app install permission, so installing is treated as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void showInstallPermissionDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_install_permission_required)
                .setMessage(R.string.update_install_permission_message)
                .setPositiveButton(R.string.update_open_settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    // The "package:" URI opens the unknown-sources setting for this app rather
                    // than the general list.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void installApk(@NonNull File apkFile) {
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // The installer needs read access to the content URI. NEW_TASK starts it in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private boolean isSha256Valid(@NonNull File file, @Nullable String expectedSha256) throws Exception {
        // A missing or blank expected hash means any downloaded file is accepted.
        if (expectedSha256 == null || expectedSha256.trim().isEmpty()) {
            return true;
        }
        String actualSha256 = calculateSha256(file);
        // The comparison trims and ignores case, so an uppercase hex digest from the server
        // matches the lowercase output of calculateSha256.
        return actualSha256.equalsIgnoreCase(expectedSha256.trim());
    }

    @NonNull
    private String calculateSha256(@NonNull File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[512 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] digestBytes = digest.digest();
        StringBuilder hex = new StringBuilder(digestBytes.length * 2);
        for (byte digestByte : digestBytes) {
            // Each byte becomes two lowercase hex digits, with negative bytes printed as unsigned,
            // so -1 gives "ff". The 32-byte digest yields 64 characters.
            hex.append(String.format(Locale.US, "%02x", digestByte));
        }
        return hex.toString();
    }

    /**
     * Filled once in fetchUpdateInfo and then only read on the UI and download threads. The outer
     * class reads the private fields directly.
     */
    private static class UpdateInfo {
        private int versionCode;
        private String versionName;
        private String apkUrl;
        private String apkSha256;
        private long apkSizeBytes;
        private String releaseNotes;
        private boolean force;
    }
}
