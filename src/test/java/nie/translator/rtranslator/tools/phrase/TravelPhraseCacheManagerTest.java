/*
 * Exercises TravelPhraseCacheManager's file-backed phrase store. It holds 147 built-in phrases in
 * seven categories, plus custom phrases, per-language translations, a saved phrase and
 * category-tab order, and cached audio. A distribution package zip written from the store restores
 * it after its files are deleted. Parallel threads write translations and packages to check that
 * concurrent callers lose nothing. Results are read back through getAllPhrases and getTranslation,
 * so each check covers both the writing side and the reading side.
 */
package nie.translator.rtranslator.tools.phrase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nie.translator.rtranslator.settings.TravelPhraseCacheAdapter;

@RunWith(RobolectricTestRunner.class)
public class TravelPhraseCacheManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Ids are listed in the order getAllPhrases returns them, which follows the saved phrase
     * order.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (TravelPhraseCacheManager.PhraseEntry entry : TravelPhraseCacheManager.getAllPhrases(context)) {
            ids.add(entry.id);
        }
        return ids;
    }

    @Test
    public void keepsPhrasesTranslationsAndOrderInItsFiles() throws Exception {
        List<String> ids = ids();
        assertEquals(147, ids.size());
        HashMap<String, Integer> perCategory = new HashMap<>();
        for (TravelPhraseCacheManager.PhraseEntry entry : TravelPhraseCacheManager.getAllPhrases(context)) {
            // Categories are counted through the adapter's resolveCategory, not a field of the
            // entry.
            perCategory.merge(TravelPhraseCacheAdapter.resolveCategory(entry), 1, Integer::sum);
        }
        assertEquals(7, perCategory.size());

        // Whitespace-only text is rejected with null and adds no phrase.
        assertNull(TravelPhraseCacheManager.addCustomPhrase(context, "  ", "en"));
        TravelPhraseCacheManager.PhraseEntry custom = TravelPhraseCacheManager.addCustomPhrase(context, " Two coffees ", "en");
        // Surrounding spaces are trimmed from the stored source text.
        assertEquals("Two coffees", custom.sourceText);
        // Built-in phrases cannot be deleted, so the call returns false.
        assertFalse(TravelPhraseCacheManager.deletePhrase(context, "builtin_3"));

        // Each of four threads writes ten different ids: 0–9, 10–19, 20–29 and 30–39. All 40 must
        // be readable afterwards, so no concurrent write may drop another's.
        Thread[] writers = new Thread[4];
        for (int t = 0; t < writers.length; t++) {
            int from = t * 10;
            writers[t] = new Thread(() -> {
                for (int i = from; i < from + 10; i++) {
                    TravelPhraseCacheManager.upsertTranslation(context, "builtin_" + i, "de", "de " + i);
                }
            });
            writers[t].start();
        }
        for (Thread writer : writers) {
            writer.join();
        }
        for (int i = 0; i < 40; i++) {
            assertEquals("de " + i, TravelPhraseCacheManager.getTranslation(context, "builtin_" + i, "de"));
        }

        // The saved order names the custom phrase, builtin_5 and an unknown id. The named known
        // ids come first in that order, the unknown one is dropped, and the rest follow from
        // builtin_0. The total is 147 + 1 = 148.
        TravelPhraseCacheManager.persistPhraseOrder(context, Arrays.asList(custom.id, "builtin_5", "gone"));
        ids = ids();
        assertEquals(Arrays.asList(custom.id, "builtin_5", "builtin_0", "builtin_1"), ids.subList(0, 4));
        assertEquals(148, ids.size());
        assertTrue(TravelPhraseCacheManager.deletePhrase(context, custom.id));
        assertEquals(147, ids().size());
        // builtin_5's translation survives both the reorder and the deletion.
        assertEquals("de 5", TravelPhraseCacheManager.getTranslation(context, "builtin_5", "de"));
    }

    @Test
    public void categoryTabOrderAlwaysHoldsEveryDefaultOnce() {
        ArrayList<String> defaults = TravelPhraseCacheAdapter.defaultCategoryTabOrder();
        // With nothing saved, the resolved tab order equals the defaults.
        assertEquals(defaults, TravelPhraseCacheManager.resolvePhraseCategoryTabOrder(context, defaults));

        // The saved list repeats "dining" and names an unknown "removed". The result keeps the
        // first "dining", drops the unknown tab, and still holds every default exactly once.
        TravelPhraseCacheManager.persistPhraseCategoryTabOrder(context, Arrays.asList("dining", "removed", "all", "dining"));
        ArrayList<String> order = TravelPhraseCacheManager.resolvePhraseCategoryTabOrder(context, defaults);
        assertEquals(Arrays.asList("dining", "all", "travel", "photography", "accommodation", "emergency",
                "shopping", "general", "user_custom", "auto"), order);
    }

    @Test
    public void writtenPackageImportsBack() throws Exception {
        File bundle = new File(context.getCacheDir(), "bundle.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            // The zip holds only one audio entry, for builtin_2 in German.
            zip.putNextEntry(new ZipEntry("audio/de/builtin_2.wav"));
            zip.write(new byte[]{1, 2, 3});
        }
        // The import reports false for this bundle, yet the audio entry is still cached; the later
        // delete() returning true shows the file exists.
        assertFalse(TravelPhraseCacheManager.importDownloadedBundleZip(context, bundle));
        File audio = TravelPhraseCacheManager.getCachedAudioFile(context, "builtin_2", "de");
        assertNotNull(audio);

        TravelPhraseCacheManager.PhraseEntry custom = TravelPhraseCacheManager.addCustomPhrase(context, "Two coffees", "en");
        TravelPhraseCacheManager.upsertTranslation(context, custom.id, "de", "Zwei Kaffee");
        TravelPhraseCacheManager.upsertTranslation(context, "builtin_2", "de", "Einen Tisch für zwei, bitte.");
        // Three threads write the package at once, and the later import must still read a complete
        // package.
        Thread[] writers = new Thread[3];
        for (int t = 0; t < writers.length; t++) {
            writers[t] = new Thread(() -> TravelPhraseCacheManager.writeDistributionPackage(context));
            writers[t].start();
        }
        for (Thread writer : writers) {
            writer.join();
        }

        File directory = TravelPhraseCacheManager.getPhraseCacheDirectory(context);
        // phrases.json and the audio file are deleted so that the import must restore both;
        // delete() returning true shows they existed.
        assertTrue(new File(directory, "phrases.json").delete());
        assertTrue(audio.delete());
        // Without phrases.json, the saved translation is gone.
        assertNull(TravelPhraseCacheManager.getTranslation(context, "builtin_2", "de"));

        assertTrue(TravelPhraseCacheManager.importDownloadedBundleZip(context,
                new File(TravelPhraseCacheManager.getDistributionPackagePath(context))));
        assertEquals("Zwei Kaffee", TravelPhraseCacheManager.getTranslation(context, custom.id, "de"));
        assertEquals("Einen Tisch für zwei, bitte.", TravelPhraseCacheManager.getTranslation(context, "builtin_2", "de"));
        // The custom phrase comes back at index 147, after the 147 built-ins, still marked custom.
        assertTrue(TravelPhraseCacheManager.getAllPhrases(context).get(147).custom);
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(
                TravelPhraseCacheManager.getCachedAudioFile(context, "builtin_2", "de").toPath())));
    }
}
