package nie.translator.rtranslator.access;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Finishes the state of a download once its file has arrived.
 */
public class DownloadReceiver {

    /**
     * Called on the download thread: records the file as the last successful download and clears
     * the running download, so that the next queued file can start.
     */
    public static void onDirectDownloadCompleted(Context context, String fileName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("default", Context.MODE_PRIVATE).edit();
        editor.putString("lastDownloadSuccess", fileName);
        editor.putLong("currentDownloadId", -1);
        editor.remove("manual_model_download_name");
        editor.apply();
    }
}
