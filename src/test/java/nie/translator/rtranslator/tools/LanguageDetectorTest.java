/*
 * Checks language detection on text, the mapping of detected codes onto the app's locales and
 * voice codes, and which weak guesses still get a locale. Detection answers through a callback on
 * the main thread, so the helper idles the looper until the answer arrives. Each answer pairs the
 * matched locale's code with the raw detected code.
 */
package nie.translator.rtranslator.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageDetectorTest {
    /** The locale's code (or null) and the detected code, once the main thread has the answer. */
    private static String[] detect(String text) throws InterruptedException {
        // A one-slot holder so the lambda can store its answer; it stays null until the callback
        // fires.
        String[][] answer = new String[1][];
        LanguageDetector.detect(text, (locale, code) ->
                answer[0] = new String[]{locale == null ? null : locale.getCode(), code});
        // Polls for about 30 s at most; a missing answer comes back as null and fails the array
        // comparison.
        for (int i = 0; answer[0] == null && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void detectsTheSentencesLanguage() throws Exception {
        assertArrayEquals(new String[]{"en", "en"}, detect("The weather is lovely today and we are going to the beach."));
        assertArrayEquals(new String[]{"fr", "fr"}, detect("Bonjour, je voudrais réserver une chambre pour deux nuits."));
        assertArrayEquals(new String[]{"zh", "zh"}, detect("我想预订一个房间，住两个晚上。"));
    }

    @Test
    public void emptyTextAnswersBeforeDetectReturns() {
        String[][] answer = new String[1][];
        LanguageDetector.detect("  ", (locale, code) -> answer[0] = new String[]{locale == null ? null : locale.getCode(), code});
        // Blank text gets its answer synchronously, with neither a locale nor a code, so no looper
        // idling is needed here.
        assertArrayEquals(new String[]{null, null}, answer[0]);
    }

    @Test
    public void weakOrTiedShortGuessesGetNoLocaleButHanTextPasses() throws Exception {
        // Estonian under the confidence floor.
        assertArrayEquals(new String[]{null, "et"}, detect("sale"));
        // Dutch confident enough, but Breton close behind in five letters.
        assertArrayEquals(new String[]{null, "nl"}, detect("hotel"));
        // Chinese under the floor still passes with a Han character in the text.
        assertArrayEquals(new String[]{"zh", "zh"}, detect("OK 好"));
    }

    @Test
    public void mapsOnlyThePrimarySubtag() {
        // Only the primary subtag counts: "zh-Hant" maps to Chinese, and "so" maps to no supported
        // locale.
        assertEquals("zh", LanguageDetector.toTranslatorLocale("zh-Hant").getCode());
        assertNull(LanguageDetector.toTranslatorLocale("so"));
        // Any Portuguese tag maps to the Brazilian voice code, "ja" has no voice code, and "en_US"
        // maps back to English.
        assertEquals("pt_BR", LanguageDetector.toPiperLangCode("pt-PT"));
        assertNull(LanguageDetector.toPiperLangCode("ja"));
        assertEquals("en", LanguageDetector.piperToTranslatorLocale("en_US").getCode());
    }
}
