/*
 * Drives the travel phrase cache screen end to end under Robolectric, as a user would. It covers
 * the language pair, tabs and ordering, generating translations, custom phrases, playback and
 * downloading a bundle. Each test writes the saved pair to shared preferences, opens the activity,
 * then taps views or dialog buttons and idles the main looper so posted work runs before it
 * asserts. A local HTTPS server is created before each test and closed after it, for the download
 * test. Translations are expected in the form "[code] source text", except where a downloaded
 * bundle supplies its own.
 */
package nie.translator.rtranslator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nie.translator.rtranslator.LocalHttpsServer;
import nie.translator.rtranslator.R;
import nie.translator.rtranslator.tools.AndroidTtsFallback;
import nie.translator.rtranslator.tools.phrase.TravelPhraseCacheManager;

@RunWith(RobolectricTestRunner.class)
public class TravelPhraseCacheActivityTest {
    /**
     * Opened fresh before each test and closed after it; only the download test puts files on it.
     */
    private LocalHttpsServer server;
    private TravelPhraseCacheActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpsServer();
        // Every test starts from the English to German pair; commit writes it synchronously, so
        // the activity reads it on its first open.
        prefs().edit().putString("firstTextLanguage", "en").putString("secondTextLanguage", "de").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static SharedPreferences prefs() {
        // The activity is expected to read its language pair and bundle URL from this same
        // "default" file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("default", 0);
    }

    private void open() {
        // setup runs create, start, resume and visible in turn. Calling open again replaces the
        // field, and that is how tests check state that survives a reopen.
        activity = Robolectric.buildActivity(TravelPhraseCacheActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for up to 20 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 20 s wall-clock limit bounds the wait for background threads. The final assert turns
        // a timeout into a test failure rather than a silent pass.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Sleeping gives worker threads real time. Advancing the looper clock by 300 ms then
            // runs their posted results and any delayed callbacks.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Robolectric runs no layout pass of its own, and RecyclerView only creates view holders
        // for children it has laid out. Without this, findViewHolderForAdapterPosition would
        // return null. At 3000 px tall the list binds well beyond the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 3000);
        return list;
    }

    private RecyclerView phrases() {
        return laidOut(activity.findViewById(R.id.phraseRecyclerView));
    }

    private View row(int position) {
        // Relies on laidOut having bound the row. A position past the bound rows yields null and a
        // NullPointerException.
        return phrases().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void selectTab(int titleId) {
        RecyclerView tabs = laidOut(activity.findViewById(R.id.phraseCategoryTabs));
        // Tabs are matched by their visible title, so the search still works after the tab order
        // changes.
        for (int i = 0; i < tabs.getAdapter().getItemCount(); i++) {
            TextView tab = (TextView) tabs.findViewHolderForAdapterPosition(i).itemView;
            if (tab.getText().toString().equals(activity.getString(titleId))) {
                tab.performClick();
                return;
            }
        }
        // Fails the test when no tab carries the title, instead of silently clicking nothing.
        throw new AssertionError("no tab " + activity.getString(titleId));
    }

    private static AlertDialog dialog() {
        // Whatever dialog the last click opened; callers must click first and idle, or this
        // returns an older dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText input(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        // Takes the first EditText in depth-first order, which assumes each dialog shows a single
        // input.
        return found.get(0);
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Builds an in-memory bundle: phrases.json first, then one optional audio entry. Pass null to
     * leave the audio out.
     */
    static byte[] zip(String phrasesJson, String audioPath) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("phrases.json"));
            zip.write(phrasesJson.getBytes("UTF-8"));
            if (audioPath != null) {
                zip.putNextEntry(new ZipEntry(audioPath));
                // Eight bytes beginning with the RIFF marker, so the audio entry is not empty.
                zip.write(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0});
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void opensOnTheSavedPairPicksAndSwapsLanguages() {
        open();
        assertEquals("English", text(activity.getWindow().getDecorView(), R.id.firstLanguageName));
        assertEquals("German", text(activity.getWindow().getDecorView(), R.id.secondLanguageName));

        activity.findViewById(R.id.secondLanguageSelector).performClick();
        idle();
        // Clicks list position 3, which the asserts that follow expect to be French.
        dialog().getListView().performItemClick(null, 3, 3);
        confirm();
        assertEquals("French", text(activity.getWindow().getDecorView(), R.id.secondLanguageName));
        assertEquals("fr", prefs().getString("secondTextLanguage", null));
        assertEquals("[fr] Where is the train station?", text(row(0), R.id.phrasePreviewText));

        // Swapping the pair must be saved, because the reopen below has to show French first and
        // English second.
        activity.findViewById(R.id.invertLanguages).performClick();
        idle();
        open();
        assertEquals("French", text(activity.getWindow().getDecorView(), R.id.firstLanguageName));
        assertEquals("English", text(activity.getWindow().getDecorView(), R.id.secondLanguageName));
        // With French now the source, the first phrase shows its French form as the source and the
        // English text as the preview.
        assertEquals("[fr] Where is the train station?", text(row(0), R.id.phraseSourceText));
        assertEquals("Where is the train station?", text(row(0), R.id.phrasePreviewText));
    }

    @Test
    public void browsesByTabAndKeepsTabAndPhraseOrder() throws Exception {
        open();
        selectTab(R.string.phrase_cache_category_dining);
        // The dining tab holds 19 phrases, led by the table request.
        assertEquals(19, phrases().getAdapter().getItemCount());
        assertEquals("A table for two, please.", text(row(0), R.id.phraseSourceText));

        selectTab(R.string.phrase_cache_category_all);
        // Reads the ItemTouchHelper's private callback by reflection so a drag can run without
        // touch events.
        ItemTouchHelper helper = (ItemTouchHelper) phrases().getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView list = phrases();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Moves the first phrase to position 2. clearView then ends the drag the way lifting a
        // finger would, and the reopen below checks that the new order persisted.
        assertTrue(drag.onMove(list, first, list.findViewHolderForAdapterPosition(2)));
        drag.clearView(list, first);

        shadowOf(activity).clickMenuItem(R.id.phrase_cache_menu_reorder_tabs);
        idle();
        RecyclerView order = laidOut(dialog().findViewById(R.id.categoryOrderRecyclerView));
        // Moving the first tab, "All", down one place swaps it with "Travel".
        order.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.categoryOrderMoveDown).performClick();
        confirm();

        open();
        RecyclerView tabs = laidOut(activity.findViewById(R.id.phraseCategoryTabs));
        // Ten tabs survive the reopen in the reordered sequence. The phrase rows show the dragged
        // order: "How much does this cost?" now first and the station question at position 2.
        assertEquals(10, tabs.getAdapter().getItemCount());
        assertEquals("Travel", ((TextView) tabs.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("All", ((TextView) tabs.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        assertEquals("How much does this cost?", text(row(0), R.id.phraseSourceText));
        assertEquals("Where is the train station?", text(row(2), R.id.phraseSourceText));
    }

    @Test
    public void translatesEveryPhraseAndWritesThePackage() throws Exception {
        // With French as the source, opening the screen is expected to translate the whole list
        // into German and write a package file.
        prefs().edit().putString("firstTextLanguage", "fr").commit();
        open();
        assertEquals("[fr] Where is the train station?", text(row(0), R.id.phraseSourceText));
        assertEquals("[de] Where is the train station?", text(row(0), R.id.phrasePreviewText));
        for (TravelPhraseCacheManager.PhraseEntry entry : TravelPhraseCacheManager.getAllPhrases(activity)) {
            // Every phrase, built-in or not, must carry a German translation.
            assertEquals("[de] " + entry.sourceText, entry.translations.get("de"));
        }
        String path = TravelPhraseCacheManager.getDistributionPackagePath(activity);
        assertEquals(activity.getString(R.string.phrase_cache_generation_finished_with_path, path),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.phraseGenerationProgress).getVisibility());
        // The package file is written off the main thread, so the test waits until it has content.
        await(() -> new File(path).length() > 0);
    }

    @Test
    public void addsTranslatesAndDeletesACustomPhrase() {
        open();
        activity.findViewById(R.id.addPhraseButton).performClick();
        // Confirming with the input still empty must be rejected with the invalid-phrase toast.
        confirm();
        assertEquals(activity.getString(R.string.phrase_cache_add_invalid), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.addPhraseButton).performClick();
        input(dialog()).setText("Where is the ski lift?");
        confirm();
        selectTab(R.string.phrase_cache_category_user_custom);
        assertEquals(1, phrases().getAdapter().getItemCount());
        assertEquals("Where is the ski lift?", text(row(0), R.id.phraseSourceText));
        // The custom phrase lands in the user tab and is translated as soon as it is added.
        assertEquals("[de] Where is the ski lift?", text(row(0), R.id.phrasePreviewText));

        row(0).findViewById(R.id.phraseDeleteButton).performClick();
        idle();
        // Deleting asks for confirmation; the delete button click alone removes nothing.
        confirm();
        assertEquals(activity.getString(R.string.phrase_cache_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, phrases().getAdapter().getItemCount());
        // After the delete, the full list is back to 147 phrases, so the custom phrase is gone
        // everywhere, not just hidden in its tab.
        assertEquals(147, TravelPhraseCacheManager.getAllPhrases(activity).size());
    }

    @Test
    public void speaksCachedAudioElseTheTranslation() throws Exception {
        File bundle = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.zip");
        // Imports a bundle with no phrases and only a German audio file for builtin_0, so row 0
        // has cached audio and row 1 has none.
        java.nio.file.Files.write(bundle.toPath(), zip("[]", "audio/de/builtin_0.wav"));
        assertTrue(TravelPhraseCacheManager.importDownloadedBundleZip(RuntimeEnvironment.getApplication(), bundle));
        File audio = TravelPhraseCacheManager.getCachedAudioFile(RuntimeEnvironment.getApplication(), "builtin_0", "de");
        // Registers a 1000 ms duration for the file; Robolectric's media player needs media info
        // for a data source before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open();

        row(0).findViewById(R.id.phraseSpeakButton).performClick();
        // Cached audio must be played through MediaPlayer, not spoken.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // Resets the shared fallback so that the next speak must go through a TextToSpeech engine.
        AndroidTtsFallback.getInstance().shutdown();
        row(1).findViewById(R.id.phraseSpeakButton).performClick();
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric never reports engine start by itself, so the test signals success by hand
        // before the queued text can be spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> "[de] How much does this cost?".equals(tts.getLastSpokenText()));
    }

    @Test
    public void downloadsTheBundleFromTheTypedUrl() throws Exception {
        server.files.put("/bundles/trip.zip", zip("[{\"id\":\"builtin_0\",\"sourceText\":\"Where is the train station?\","
                + "\"translations\":{\"de\":\"Wo ist der Bahnhof?\"}},{\"id\":\"auto_1\",\"sourceText\":\"Good morning\","
                + "\"sourceLanguage\":\"en\",\"autoGenerated\":true,\"translations\":{\"de\":\"Guten Morgen\"}}]", null));
        open();
        activity.findViewById(R.id.downloadPhraseCacheButton).performClick();
        // The dialog is prefilled with a default bundle address.
        assertEquals("https://phrases.example/download/travel_phrase_cache/bundle.zip", input(dialog()).getText().toString());
        input(dialog()).setText("ftp://phrases.example/bundles/trip.zip");
        confirm();
        // An ftp scheme is refused before any download starts.
        assertEquals(activity.getString(R.string.phrase_cache_download_bundle_invalid_url), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.downloadPhraseCacheButton).performClick();
        input(dialog()).setText("https://phrases.example/bundles/trip.zip");
        confirm();
        String success = activity.getString(R.string.phrase_cache_download_bundle_success);
        await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Wo ist der Bahnhof?", text(row(0), R.id.phrasePreviewText));
        // After a successful import, the downloaded bundle.zip must not be left in the phrase
        // cache directory.
        assertFalse(new File(TravelPhraseCacheManager.getPhraseCacheDirectory(activity), "bundle.zip").exists());
        selectTab(R.string.phrase_cache_category_auto);
        assertEquals("Guten Morgen", text(row(0), R.id.phrasePreviewText));
        assertNotNull(prefs().getString("travelPhraseCacheBundleUrl", null));
    }
}
