package nie.translator.rtranslator.access;

import android.content.Context;

import java.io.File;

import nie.translator.rtranslator.tools.RemoteResourceConfig;

/**
 * The model files that the app downloads, as parallel arrays of relative names, URLs and sizes.
 */
public class DownloadFragment {
    public static final String[] DOWNLOAD_NAMES = {
            "ocr/text_detection.onnx",
            "ocr/text_recognition.onnx",
            "m2m100/encoder.onnx",
            "m2m100/decoder.onnx",
            "m2m100/sentencepiece.model",
            "speech_encoder.onnx",
            "speech_decoder.onnx"
    };
    public static final String[] DOWNLOAD_URLS = new String[DOWNLOAD_NAMES.length];
    /**
     * Sizes in thousands of bytes.
     */
    public static final int[] DOWNLOAD_SIZES = {4_750, 10_800, 434_000, 485_000, 2_420, 88_000, 104_000};

    static {
        for (int i = 0; i < DOWNLOAD_NAMES.length; i++) {
            DOWNLOAD_URLS[i] = RemoteResourceConfig.MODEL_BASE_URL + DOWNLOAD_NAMES[i];
        }
    }

    /**
     * A model file counts as installed when a non-empty file of that name is in the app's
     * external or internal files directory, and it isn't the file of a download that is running,
     * paused or failed (that one may be partial).
     */
    public static boolean isModelInstalled(Context context, String relativeFileName) {
        if (relativeFileName.equals(new Downloader(context).getRunningDownloadName())) {
            return false;
        }
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null && new File(externalFilesDir, relativeFileName).length() > 0) {
            return true;
        }
        return new File(context.getFilesDir(), relativeFileName).length() > 0;
    }
}
