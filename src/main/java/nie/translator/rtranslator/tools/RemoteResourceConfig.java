/*
 * Holds the remote endpoints the app downloads from, each built by concatenation from one base so
 * changing it moves them all; the class cannot be instantiated.
 */
package nie.translator.rtranslator.tools;

public final class RemoteResourceConfig {

    /**
     * Every URL below except the APK download goes through DOWNLOAD_BASE_URL, whose trailing slash
     * lets callers append relative paths.
     */
    public static final String BASE_URL = "https://downloads.example";
    public static final String DOWNLOAD_BASE_URL = BASE_URL + "/download/";
    public static final String MODEL_BASE_URL = DOWNLOAD_BASE_URL + "model_server_bundle/";
    public static final String PIPER_BASE_URL = DOWNLOAD_BASE_URL + "piper_server_bundle/piper/";
    public static final String TRAVEL_PHRASE_BUNDLE_URL = DOWNLOAD_BASE_URL + "travel_phrase_cache/bundle.zip";
    public static final String APK_UPDATE_MANIFEST_URL = DOWNLOAD_BASE_URL + "app/update.json";
    public static final String APK_DOWNLOAD_URL = BASE_URL + "/app-release.apk";

    private RemoteResourceConfig() {
    }
}
