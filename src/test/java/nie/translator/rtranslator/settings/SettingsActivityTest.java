/*
 * Tests the settings screen: opening it from the launcher's menu, choosing the Piper quality, and
 * each entry that starts another screen. It also runs the update check against the local HTTPS
 * server for an up-to-date app, a newer APK that is downloaded, hash-checked and handed to the
 * installer, a wrong hash and an unreachable server. The preference fragment is looked up in
 * android.R.id.content after each start. Background work is awaited by moving the main looper on
 * between short sleeps.
 */
package nie.translator.rtranslator.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.time.Duration;

import nie.translator.rtranslator.FileProviderRoots;
import nie.translator.rtranslator.LocalHttpsServer;
import nie.translator.rtranslator.R;
import nie.translator.rtranslator.voice_translation.VoiceTranslationActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private LocalHttpsServer server;
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        // The update APK reaches the installer through a FileProvider content Uri, so cached roots
        // from an earlier test are cleared first.
        FileProviderRoots.forget();
        server = new LocalHttpsServer();
        // Each test starts on a plain intent; the launcher test starts again with the intent the
        // menu produced.
        start(new Intent());
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private Preference preference(String key) {
        return fragment.findPreference(key);
    }

    /** Runs the main looper while the background thread works, until the condition holds (30 s at most). */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // 100 ms of looper time per 20 ms sleep lets the background thread's posts run; a
            // timeout falls through to the asserts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theLauncherOpensTheSettingsWhereTheTtsQualityIsChosen() {
        VoiceTranslationActivity launcher = Robolectric.buildActivity(VoiceTranslationActivity.class).setup().get();
        // Clicking the settings menu item must start SettingsActivity, read back as the next
        // started intent.
        shadowOf(launcher).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        start(settings);
        preference("piper_quality").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The first item of the quality list is medium, stored under piper_quality in the default
        // preferences.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("medium", activity.getSharedPreferences("default", 0).getString("piper_quality", null));
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // Preference keys paired with the activity each must start; the travel phrase screen is
        // named by a string.
        String[][] entries = {{"models", LanguageManagementActivity.class.getName()},
                {"voices", PiperLanguageManagementActivity.class.getName()},
                {"travel_phrases", "nie.translator.rtranslator.settings.TravelPhraseCacheActivity"}};
        for (String[] entry : entries) {
            preference(entry[0]).performClick();
            assertEquals(entry[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Serves update.json with the given version code and hash, and the APK under its path. The
     * server routes by path alone, so the updates.example URL reaches the same server.
     */
    private void serveUpdate(int versionCode, String sha256) {
        server.files.put("/download/app/update.json", ("{\"versionCode\":" + versionCode + ",\"versionName\":\"2.2\","
                + "\"apkUrl\":\"https://updates.example/app-release.apk\",\"apkSha256\":\"" + sha256 + "\"}").getBytes());
        server.files.put("/app-release.apk", "apk bytes".getBytes());
    }

    private static String sha256(String text) throws Exception {
        // Builds the lower-case hex of the SHA-256 of the text's bytes, two digits per byte and 64
        // characters in all, the form the tests serve as apkSha256.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void anUpToDateAppGetsNoUpdate() throws Exception {
        // Version code 26 must count as not newer; the message names the installed version, which
        // the test expects to be 2.1.6.
        serveUpdate(26, "");
        preference("check_updates").performClick();
        String expected = activity.getString(R.string.update_no_update, "2.1.6");
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        serveUpdate(27, sha256("apk bytes"));
        // Install permission is withheld first, so accepting the offer must show the permission
        // dialog instead of installing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        preference("check_updates").performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog permission = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_install_permission_required),
                ((TextView) permission.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // With permission granted, the same offer dialog's button is pressed again, and this time
        // the APK is fetched, checked and opened.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // A one-slot array lets the lambda keep the intent it took, since getNextStartedActivity
        // removes that intent from the queue.
        await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The APK is opened as a content Uri with the package archive MIME type.
        assertEquals("content", install[0].getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }

    @Test
    public void aWrongHashOrAnUnreachableServerEndsInItsMessage() throws Exception {
        // The served hash belongs to other bytes, so the downloaded APK fails the check and the
        // download-failed toast names the invalid APK.
        serveUpdate(27, sha256("other bytes"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        preference("check_updates").performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String invalid = activity.getString(R.string.update_download_failed, activity.getString(R.string.update_apk_invalid));
        await(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());

        // With the server shut down, the next check cannot connect, and its toast begins with the
        // check-failed text.
        server.close();
        preference("check_updates").performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Update check failed"));
        // Formatting update_check_failed with an empty argument gives the fixed prefix the toast
        // is compared against.
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.update_check_failed, "")));
    }
}
