package nie.translator.rtranslator.tools;

import android.text.TextUtils;
import android.util.Log;

import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Identifies the language of a piece of text using Google ML Kit Language
 * Identification, and maps the result to translator locales and Piper voice
 * codes.
 */
public class LanguageDetector {

    private static final String TAG = "LanguageDetector";

    /**
     * Minimum confidence score for a detected language to be accepted.
     * Below this threshold the detection is treated as inconclusive, unless
     * the text's script strongly matches the detected language.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.35F;

    /**
     * In short utterances (e.g. "hai"), raw confidence scores are often too
     * flat and top candidates can be close. If top1-top2 gap is smaller than
     * this threshold, ambiguous short text is treated as inconclusive.
     */
    private static final float CONFIDENCE_GAP_THRESHOLD = 0.08F;

    /**
     * ML Kit language tag (primary subtag, lowercase) -> translator language
     * code (e.g. "zh", "en", "fr").
     */
    private static final Map<String, String> ML_KIT_TO_TRANSLATOR = new HashMap<>();

    /**
     * ML Kit language tag (primary subtag, lowercase) -> Piper voice code
     * (<lang>_<REGION>, e.g. "en_US", "fr_FR").
     */
    private static final Map<String, String> ML_KIT_TO_PIPER = new HashMap<>();

    static {
        // ML Kit -> translator language mapping.
        ML_KIT_TO_TRANSLATOR.put("en", "en");
        // Every entry maps a code to itself, so this table mainly acts as the allow-list of
        // languages the translator accepts.
        ML_KIT_TO_TRANSLATOR.put("zh", "zh");
        ML_KIT_TO_TRANSLATOR.put("fr", "fr");
        ML_KIT_TO_TRANSLATOR.put("de", "de");
        ML_KIT_TO_TRANSLATOR.put("es", "es");
        ML_KIT_TO_TRANSLATOR.put("pt", "pt");
        ML_KIT_TO_TRANSLATOR.put("ru", "ru");
        ML_KIT_TO_TRANSLATOR.put("it", "it");
        ML_KIT_TO_TRANSLATOR.put("nl", "nl");
        ML_KIT_TO_TRANSLATOR.put("pl", "pl");
        ML_KIT_TO_TRANSLATOR.put("ar", "ar");
        ML_KIT_TO_TRANSLATOR.put("vi", "vi");
        ML_KIT_TO_TRANSLATOR.put("uk", "uk");
        ML_KIT_TO_TRANSLATOR.put("tr", "tr");
        ML_KIT_TO_TRANSLATOR.put("cs", "cs");
        ML_KIT_TO_TRANSLATOR.put("hu", "hu");
        ML_KIT_TO_TRANSLATOR.put("no", "no");
        ML_KIT_TO_TRANSLATOR.put("sv", "sv");
        ML_KIT_TO_TRANSLATOR.put("da", "da");
        ML_KIT_TO_TRANSLATOR.put("fi", "fi");
        ML_KIT_TO_TRANSLATOR.put("el", "el");
        ML_KIT_TO_TRANSLATOR.put("ro", "ro");
        ML_KIT_TO_TRANSLATOR.put("bg", "bg");
        ML_KIT_TO_TRANSLATOR.put("sk", "sk");
        ML_KIT_TO_TRANSLATOR.put("hr", "hr");
        ML_KIT_TO_TRANSLATOR.put("sr", "sr"); // Serbian
        ML_KIT_TO_TRANSLATOR.put("ca", "ca"); // Catalan
        ML_KIT_TO_TRANSLATOR.put("lt", "lt"); // Lithuanian
        ML_KIT_TO_TRANSLATOR.put("lv", "lv"); // Latvian
        ML_KIT_TO_TRANSLATOR.put("et", "et"); // Estonian
        ML_KIT_TO_TRANSLATOR.put("sl", "sl"); // Slovenian
        ML_KIT_TO_TRANSLATOR.put("sq", "sq"); // Albanian
        ML_KIT_TO_TRANSLATOR.put("mk", "mk"); // Macedonian
        ML_KIT_TO_TRANSLATOR.put("ms", "ms"); // Malay
        ML_KIT_TO_TRANSLATOR.put("id", "id"); // Indonesian
        ML_KIT_TO_TRANSLATOR.put("th", "th");
        ML_KIT_TO_TRANSLATOR.put("ja", "ja");
        ML_KIT_TO_TRANSLATOR.put("ko", "ko");
        ML_KIT_TO_TRANSLATOR.put("hi", "hi");
        ML_KIT_TO_TRANSLATOR.put("bn", "bn");
        ML_KIT_TO_TRANSLATOR.put("ur", "ur");
        ML_KIT_TO_TRANSLATOR.put("fa", "fa");
        ML_KIT_TO_TRANSLATOR.put("he", "he");
        ML_KIT_TO_TRANSLATOR.put("sw", "sw"); // Swahili
        ML_KIT_TO_TRANSLATOR.put("ne", "ne"); // Nepali
        ML_KIT_TO_TRANSLATOR.put("si", "si"); // Sinhala
        ML_KIT_TO_TRANSLATOR.put("my", "my"); // Burmese
        ML_KIT_TO_TRANSLATOR.put("km", "km"); // Khmer
        ML_KIT_TO_TRANSLATOR.put("ka", "ka"); // Georgian
        ML_KIT_TO_TRANSLATOR.put("az", "az"); // Azerbaijani
        ML_KIT_TO_TRANSLATOR.put("kk", "kk"); // Kazakh
        ML_KIT_TO_TRANSLATOR.put("uz", "uz"); // Uzbek
        ML_KIT_TO_TRANSLATOR.put("hy", "hy"); // Armenian
        ML_KIT_TO_TRANSLATOR.put("be", "be"); // Belarusian
        ML_KIT_TO_TRANSLATOR.put("gl", "gl"); // Galician
        ML_KIT_TO_TRANSLATOR.put("cy", "cy"); // Welsh
        ML_KIT_TO_TRANSLATOR.put("eu", "eu"); // Basque
        ML_KIT_TO_TRANSLATOR.put("is", "is"); // Icelandic
        ML_KIT_TO_TRANSLATOR.put("lb", "lb"); // Luxembourgish
        ML_KIT_TO_TRANSLATOR.put("af", "af"); // Afrikaans
        ML_KIT_TO_TRANSLATOR.put("tl", "tl"); // Tagalog (Filipino)
        ML_KIT_TO_TRANSLATOR.put("jv", "jv"); // Javanese
        ML_KIT_TO_TRANSLATOR.put("su", "su"); // Sundanese
        ML_KIT_TO_TRANSLATOR.put("mn", "mn"); // Mongolian
        ML_KIT_TO_TRANSLATOR.put("la", "la"); // Latin

        // ML Kit -> Piper voice mapping.
        ML_KIT_TO_PIPER.put("en", "en_US");
        // Covers only a subset of the translator languages. Each language has one fixed region,
        // whatever region ML Kit reports.
        ML_KIT_TO_PIPER.put("zh", "zh_CN");
        ML_KIT_TO_PIPER.put("fr", "fr_FR");
        ML_KIT_TO_PIPER.put("de", "de_DE");
        ML_KIT_TO_PIPER.put("es", "es_ES");
        ML_KIT_TO_PIPER.put("pt", "pt_BR");
        ML_KIT_TO_PIPER.put("ru", "ru_RU");
        ML_KIT_TO_PIPER.put("it", "it_IT");
        ML_KIT_TO_PIPER.put("nl", "nl_NL");
        ML_KIT_TO_PIPER.put("pl", "pl_PL");
        ML_KIT_TO_PIPER.put("ar", "ar_JO");
        ML_KIT_TO_PIPER.put("vi", "vi_VN");
        ML_KIT_TO_PIPER.put("uk", "uk_UA");
        ML_KIT_TO_PIPER.put("tr", "tr_TR");
        ML_KIT_TO_PIPER.put("cs", "cs_CZ");
        ML_KIT_TO_PIPER.put("hu", "hu_HU");
        ML_KIT_TO_PIPER.put("no", "no_NO");
        ML_KIT_TO_PIPER.put("sv", "sv_SE");
        ML_KIT_TO_PIPER.put("da", "da_DK");
        ML_KIT_TO_PIPER.put("fi", "fi_FI");
        ML_KIT_TO_PIPER.put("el", "el_GR");
        ML_KIT_TO_PIPER.put("ro", "ro_RO");
        ML_KIT_TO_PIPER.put("bg", "bg_BG");
        ML_KIT_TO_PIPER.put("sk", "sk_SK");
        ML_KIT_TO_PIPER.put("ca", "ca_ES");
        ML_KIT_TO_PIPER.put("sr", "sr_RS");
        ML_KIT_TO_PIPER.put("sw", "sw_CD");
        ML_KIT_TO_PIPER.put("ne", "ne_NP");
        ML_KIT_TO_PIPER.put("ka", "ka_GE");
        ML_KIT_TO_PIPER.put("kk", "kk_KZ");
        ML_KIT_TO_PIPER.put("cy", "cy_GB");
        ML_KIT_TO_PIPER.put("is", "is_IS");
        ML_KIT_TO_PIPER.put("lb", "lb_LU");
    }

    public interface Callback {
        /**
         * @param translatorLocale mapped translator locale, or null if the
         *                         detection was inconclusive or no mapping
         *                         exists for the detected code
         * @param detectedCode     raw ML Kit language code of the top
         *                         candidate, e.g. "en", "zh"; null if the
         *                         text was empty, the code was undetermined,
         *                         or identification failed
         */
        void onResult(CustomLocale translatorLocale, String detectedCode);
    }

    /**
     * Identifies the most likely language of the given text asynchronously.
     * The callback is invoked exactly once: with the detected locale on
     * success, with (null, code) when the detection is inconclusive, or with
     * (null, null) on failure or when nothing was determined.
     */
    public static void detect(String text, Callback callback) {
        // Null text throws here, so callers must pass a non-null string. Whitespace-only input
        // also counts as empty. In that case the callback runs synchronously, before detect
        // returns, rather than from an ML Kit listener.
        if (TextUtils.isEmpty(text.trim())) {
            Log.d(TAG, "detect: empty text, skipping");
            callback.onResult(null, null);
            return;
        }

        // A new client is built for every call and must be closed in both listeners. The 0.01
        // threshold lets weak candidates through, so the CONFIDENCE_THRESHOLD and gap checks below
        // do the real filtering and can still see a runner-up.
        LanguageIdentifier identifier = LanguageIdentification.getClient(
                new LanguageIdentificationOptions.Builder()
                        .setConfidenceThreshold(0.01f)
                        .build());

        identifier.identifyPossibleLanguages(text)
                .addOnSuccessListener(candidates -> {
                    // Closed before any branch returns, so every outcome on the success path
                    // releases the client.
                    identifier.close();
                    if (candidates == null || candidates.isEmpty()) {
                        Log.d(TAG, "detect: no candidate languages");
                        callback.onResult(null, null);
                        return;
                    }
                    // Index 0 is treated as the top candidate and index 1 as the runner-up. The
                    // gap check depends on that order.
                    IdentifiedLanguage topCandidate = candidates.get(0);
                    if (topCandidate == null) {
                        callback.onResult(null, null);
                        return;
                    }
                    String detectedCode = topCandidate.getLanguageTag();
                    float confidence = topCandidate.getConfidence();
                    // "und" is the ML Kit tag for an undetermined language and is reported as
                    // (null, null), not as a detected code.
                    if ("und".equals(detectedCode) || TextUtils.isEmpty(detectedCode)) {
                        Log.d(TAG, "detect: undetermined or empty code");
                        callback.onResult(null, null);
                        return;
                    }
                    // A low score still passes for Chinese when the text contains at least one Han
                    // character; no other language has a script bypass. The code is passed back so
                    // callers can see what was guessed even though no locale was chosen.
                    if (confidence < CONFIDENCE_THRESHOLD && !isScriptStrongMatch(detectedCode, text)) {
                        Log.d(TAG, "detect: confidence too low for code=" + detectedCode
                                + " confidence=" + confidence);
                        callback.onResult(null, detectedCode);
                        return;
                    }
                    // For very short utterances, reject near-tied top candidates.
                    if (candidates.size() > 1) {
                        IdentifiedLanguage second = candidates.get(1);
                        if (second != null) {
                            float secondConfidence = second.getConfidence();
                            float gap = confidence - secondConfidence;
                            // Both conditions must hold. With top 0.40 and second 0.35 the gap is
                            // 0.05, below 0.08, so "hai" (3 characters) is rejected. The same
                            // scores on text with 24 or more non-whitespace characters are
                            // accepted.
                            if (gap < CONFIDENCE_GAP_THRESHOLD && isShortText(text)) {
                                Log.d(TAG, "detect: ambiguous candidates"
                                        + " top=" + detectedCode + " c1=" + confidence
                                        + " c2=" + second.getLanguageTag() + "(" + secondConfidence + ")"
                                        + ", skip auto-switch");
                                callback.onResult(null, detectedCode);
                                return;
                            }
                        }
                    }
                    Log.d(TAG, "detect: accepted code=" + detectedCode + " confidence=" + confidence);
                    // An accepted code with no entry in ML_KIT_TO_TRANSLATOR still gives (null,
                    // code), the same shape as an inconclusive result.
                    CustomLocale translatorLocale = toTranslatorLocale(detectedCode);
                    if (translatorLocale == null) {
                        Log.d(TAG, "detect: no translator mapping for code=" + detectedCode);
                    }
                    callback.onResult(translatorLocale, detectedCode);
                })
                .addOnFailureListener(e -> {
                    // Wrapped so that an exception from close cannot stop the callback from being
                    // invoked.
                    try {
                        identifier.close();
                    } catch (Exception ignored) {
                    }
                    Log.w(TAG, "detect: ML Kit failed", e);
                    callback.onResult(null, null);
                });
    }

    /**
     * Converts a raw ML Kit language tag (e.g. "en", "pt-BR", "zh-Hans")
     * to the corresponding translator language code (e.g. "en", "zh", "fr").
     * ML Kit can return region/script-qualified BCP-47 tags, so only the
     * primary subtag (before any '-') is used for the lookup.
     *
     * @return the mapped CustomLocale, or null if the code has no mapping
     *         or isn't recognized at all
     */
    public static CustomLocale toTranslatorLocale(String mlKitCode) {
        // Only the primary subtag is looked up, so "zh-Hans" and "zh-Hant" both map to "zh". A
        // null tag throws.
        String primaryCode = mlKitCode.split("-")[0].toLowerCase();
        String translatorCode = ML_KIT_TO_TRANSLATOR.get(primaryCode);
        if (translatorCode == null) {
            return null;
        }
        return CustomLocale.getInstance(translatorCode);
    }

    /**
     * Converts an ML Kit language tag to the corresponding Piper voice code
     * (e.g. "pt-BR" -> "pt_BR", "en" -> "en_US"). Returns null if no voice
     * is mapped for that language.
     */
    public static String toPiperLangCode(String mlKitCode) {
        // The region in the tag is dropped before the lookup. "pt-PT" therefore also yields
        // "pt_BR", and a language missing from ML_KIT_TO_PIPER yields null.
        String primaryCode = mlKitCode.split("-")[0].toLowerCase();
        return ML_KIT_TO_PIPER.get(primaryCode);
    }

    /**
     * Converts a Piper voice code (e.g. "en_US") back to the corresponding
     * ML Kit language tag (lowercase, primary subtag only, e.g. "en", "fr",
     * "zh"), so it can be fed into toTranslatorLocale().
     */
    public static String piperToMlKitCode(String piperCode) {
        // "en_US" gives "en". A code without '_' is returned whole, only lowercased.
        String primarySubtag = piperCode.split("_")[0];
        return primarySubtag.toLowerCase();
    }

    /**
     * Convenience wrapper around toTranslatorLocale() that accepts a Piper
     * voice code directly (e.g. "en_US", "zh_CN") -> CustomLocale (e.g.
     * "en", "zh"), reusing the single ML_KIT_TO_TRANSLATOR mapping.
     *
     * @return the mapped CustomLocale, or null if no mapping exists
     */
    public static CustomLocale piperToTranslatorLocale(String piperCode) {
        return toTranslatorLocale(piperToMlKitCode(piperCode));
    }

    /**
     * Counts non-whitespace chars only, so "h a i" counts as 3. Fewer than 24 makes the text
     * short.
     */
    private static boolean isShortText(String text) {
        int meaningfulChars = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch)) {
                meaningfulChars++;
            }
        }
        // "hai" and similar one-word inputs are short; reject if top1-top2 is tight.
        return meaningfulChars < 24;
    }

    /**
     * The tag is normalized the same way as in toTranslatorLocale, so "zh-Hant" also qualifies.
     */
    private static boolean isScriptStrongMatch(String detectedCode, String text) {
        // Allow text containing Han characters to bypass the low confidence
        // threshold when Chinese is detected. Example: "你好世界".
        String primaryCode = detectedCode.split("-")[0].toLowerCase();
        if (!"zh".equals(primaryCode)) {
            return false;
        }
        return containsHanScript(text);
    }

    private static boolean containsHanScript(String text) {
        // A single Han character anywhere in the text is enough, even when mixed with Latin text.
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            if (script == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }
}
