/*
 * Builds a fixed, in-memory catalog of text-to-speech voices and answers which of them are present
 * on the device. Each VoiceEntry derives its remote download URLs and its relative local file
 * names from language code, voice name and quality when it is constructed, so both layouts share
 * the same "<lang>/<lang>-<voice>-<quality>" shape. A voice counts as installed only by probing
 * the file system: several app storage roots are tried, and the first one holding a non-empty
 * model becomes the base for all of that voice's other paths. The static queries scan the catalog
 * in insertion order, so earlier entries win, and every installed-state query repeats the disk
 * probing with no caching.
 */
package nie.translator.rtranslator.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Piper TTS 语音目录。
 */
public class PiperVoiceCatalog {

    /**
     * Remote root shared by every entry; a voice's model, config, tokens and lexicon URLs all hang
     * off "<this><langCode>/".
     */
    private static final String PIPER_BASE_URL =
            RemoteResourceConfig.PIPER_BASE_URL;
    /**
     * Leading segment of every relative local path, so each voice resolves to
     * "<base>/piper/<langCode>/...".
     */
    private static final String LOCAL_PIPER_DIR = "piper";

    // 模型质量标签
    public static final String QUALITY_MEDIUM = "medium";
    public static final String QUALITY_X_LOW = "x_low";
    public static final String QUALITY_LOW = "low";
    /**
     * Family tags are only stored in modelFamily; the booleans passed alongside them are what
     * change which files a voice needs.
     */
    public static final String FAMILY_PIPER = "piper";
    public static final String FAMILY_MIMIC3 = "mimic3";
    public static final String FAMILY_MMS = "mms";
    public static final String FAMILY_MELO = "melo";

    /**
     * Immutable description of one downloadable voice; all URL and file-name fields are fixed at
     * construction and only the base directory is resolved later, per call.
     */
    public static class VoiceEntry {
        public final String langCode;
        public final String langDisplayName;
        public final String voice;
        public final String quality;
        public final String modelFamily;
        public final String modelUrl;
        public final String configUrl;
        public final String tokensUrl;
        public final String lexiconUrl;
        public final String modelFileName;
        public final String configFileName;
        public final String lexiconFileName;
        public final long approxSizeKb;
        public final boolean isDefault;
        public final boolean requiresLexicon;
        public final boolean requiresEspeakData;
        public final boolean requiresSampleRateMetadata;

        /**
         * Short form for standard voices: family piper, with a .onnx.json config, no lexicon,
         * espeak data required and sample-rate metadata checked.
         */
        public VoiceEntry(String langCode, String langDisplayName, String voice,
                          String quality, String hfPath, long approxSizeKb,
                          boolean isDefault) {
            this(langCode, langDisplayName, voice, quality, hfPath, approxSizeKb,
                    isDefault, FAMILY_PIPER, true, false, true, true);
        }

        /**
         * Eleven-argument form used by catalog entries that need no lexicon; it forwards with
         * requiresLexicon set to false.
         */
        public VoiceEntry(String langCode, String langDisplayName, String voice,
                          String quality, String hfPath, long approxSizeKb,
                          boolean isDefault, String modelFamily,
                          boolean hasConfigFile, boolean requiresEspeakData,
                          boolean requiresSampleRateMetadata) {
            this(langCode, langDisplayName, voice, quality, hfPath, approxSizeKb,
                    isDefault, modelFamily, hasConfigFile, false, requiresEspeakData,
                    requiresSampleRateMetadata);
        }

        /**
         * hasConfigFile is not stored directly; it decides whether configUrl and configFileName
         * are built or left null, which is what hasConfigFile() later reads.
         */
        public VoiceEntry(String langCode, String langDisplayName, String voice,
                          String quality, String hfPath, long approxSizeKb,
                          boolean isDefault, String modelFamily,
                          boolean hasConfigFile, boolean requiresLexicon,
                          boolean requiresEspeakData,
                          boolean requiresSampleRateMetadata) {
            this.langCode = langCode;
            this.langDisplayName = langDisplayName;
            this.voice = voice;
            this.quality = quality;
            this.modelFamily = modelFamily;
            // For ("en_US", "lessac", "medium") this gives "en_US-lessac-medium", so the model URL
            // ends in "en_US/en_US-lessac-medium.onnx".
            String modelBaseName = langCode + "-" + voice + "-" + quality;
            this.modelUrl = PIPER_BASE_URL + langCode + "/" + modelBaseName + ".onnx";
            this.configUrl = hasConfigFile
                    ? PIPER_BASE_URL + langCode + "/" + modelBaseName + ".onnx.json"
                    : null;
            // Tokens are per language rather than per voice, and this URL is built for every entry
            // whatever its family.
            this.tokensUrl = PIPER_BASE_URL + langCode + "/tokens.txt";
            this.lexiconUrl = requiresLexicon
                    ? PIPER_BASE_URL + langCode + "/lexicon.txt"
                    : null;
            // Example: "piper/en_US/en_US-lessac-medium.onnx", which is resolved against whichever
            // base directory resolveBaseDir picks.
            this.modelFileName = LOCAL_PIPER_DIR + "/" + langCode + "/" + modelBaseName + ".onnx";
            this.configFileName = hasConfigFile
                    ? LOCAL_PIPER_DIR + "/" + langCode + "/" + modelBaseName + ".onnx.json"
                    : null;
            this.lexiconFileName = requiresLexicon
                    ? LOCAL_PIPER_DIR + "/" + langCode + "/lexicon.txt"
                    : null;
            this.approxSizeKb = approxSizeKb;
            this.isDefault = isDefault;
            this.requiresLexicon = requiresLexicon;
            this.requiresEspeakData = requiresEspeakData;
            this.requiresSampleRateMetadata = requiresSampleRateMetadata;
        }

        /**
         * Gives e.g. "English (美国) - lessac"; quality is left out, so two qualities of one voice
         * would show the same name.
         */
        public String getDisplayName() {
            return langDisplayName + " - " + voice;
        }

        /**
         * A zero-length model file is treated as absent, so a file created but never filled does
         * not count as a voice.
         */
        private boolean hasVoiceAtBase(File base) {
            if (base == null) return false;
            File modelFile = new File(base, modelFileName);
            return modelFile.exists() && modelFile.length() > 0;
        }

        /**
         * Up to six roots, internal storage first: each of filesDir and the external files dir is
         * tried bare, then with "piper", then with "piper_server_bundle" appended. A root whose
         * directory is unavailable contributes nothing. Because modelFileName already starts with
         * "piper/", the "piper" root is probed as ".../piper/piper/<lang>/...".
         */
        private List<File> buildCandidateBaseDirs(Context context) {
            List<File> out = new ArrayList<>();
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                out.add(filesDir);
                out.add(new File(filesDir, "piper"));
                out.add(new File(filesDir, "piper_server_bundle"));
            }
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                out.add(externalFilesDir);
                out.add(new File(externalFilesDir, "piper"));
                out.add(new File(externalFilesDir, "piper_server_bundle"));
            }
            return out;
        }

        /**
         * The espeak data lives at "piper/espeak-ng-data", shared by all languages, so it may sit
         * under a different root than the model; the model's base is tried first.
         */
        private File resolveEspeakDir(Context context, File preferredBase) {
            if (preferredBase != null) {
                File preferred = new File(preferredBase, getLocalEspeakDataDirName());
                if (preferred.exists()) {
                    return preferred;
                }
            }
            for (File base : buildCandidateBaseDirs(context)) {
                File espeak = new File(base, getLocalEspeakDataDirName());
                if (espeak.exists()) {
                    return espeak;
                }
            }
            // When nothing exists yet, the internal-storage path is returned anyway, so callers
            // get a definite location and must check existence themselves.
            return new File(context.getFilesDir(), getLocalEspeakDataDirName());
        }

        /**
         * Recomputed on every call with file-system checks; the chosen base can change once a
         * model is downloaded into a different root.
         */
        private File resolveBaseDir(Context context) {
            for (File base : buildCandidateBaseDirs(context)) {
                if (hasVoiceAtBase(base)) {
                    return base;
                }
            }
            // With no model found, internal storage is the default, which makes the getLocal*Path
            // methods point at where a fresh download would go.
            return context.getFilesDir();
        }

        /**
         * 检查模型文件及其所需的资源文件是否已就绪。
         */
        public boolean isInstalled(Context context) {
            // A null context yields false before any path is built, so catalog queries given null
            // report nothing installed.
            if (context == null) {
                return false;
            }

            // Tokens and lexicon are expected next to the model under the same base; only espeak
            // data is searched across roots again.
            File baseDir = resolveBaseDir(context);
            File modelFile = new File(baseDir, modelFileName);
            File tokensFile = new File(baseDir, getLocalTokensFileName());
            File lexiconFile = requiresLexicon && lexiconFileName != null
                    ? new File(baseDir, lexiconFileName)
                    : null;
            // The paths and existence flags are logged before any check, so the debug log shows
            // the full state even when the first check fails.
            File espeakDir = resolveEspeakDir(context, baseDir);

            android.util.Log.d("PiperVoice", "isInstalled[" + langCode + "] base=" + baseDir.getAbsolutePath());
            android.util.Log.d("PiperVoice", "  onnx=" + modelFile.getAbsolutePath()
                    + " exists=" + modelFile.exists() + " len=" + modelFile.length());
            android.util.Log.d("PiperVoice", "  tokens=" + tokensFile.getAbsolutePath() + " exists=" + tokensFile.exists());
            if (lexiconFile != null) {
                android.util.Log.d("PiperVoice", "  lexicon=" + lexiconFile.getAbsolutePath()
                        + " exists=" + lexiconFile.exists());
            }
            android.util.Log.d("PiperVoice", "  espeak=" + espeakDir.getAbsolutePath() + " exists=" + espeakDir.exists());

            // Checks run in this order and stop at the first failure: model present and non-empty,
            // tokens present, lexicon if required, espeak directory if required.
            if (!modelFile.exists() || modelFile.length() == 0) { android.util.Log.d("PiperVoice", "  FAIL: onnx missing/empty"); return false; }
            if (!tokensFile.exists()) { android.util.Log.d("PiperVoice", "  FAIL: tokens missing"); return false; }
            if (requiresLexicon && (lexiconFile == null || !lexiconFile.exists())) {
                android.util.Log.d("PiperVoice", "  FAIL: lexicon missing");
                return false;
            }
            if (requiresEspeakData && !espeakDir.exists()) { android.util.Log.d("PiperVoice", "  FAIL: espeak dir missing"); return false; }
            // Only when metadata is required does the result depend on PiperTTS.isModelCompatible,
            // which opens the model at its resolved path; otherwise passing the file checks is
            // enough.
            if (requiresSampleRateMetadata) {
                boolean compatible = nie.translator.rtranslator.tools.PiperTTS.isModelCompatible(modelFile.getAbsolutePath());
                android.util.Log.d("PiperVoice", "  isModelCompatible=" + compatible);
                return compatible;
            }
            return true;
        }

        /**
         * Each of these path getters resolves the base afresh, so a model path and a tokens path
         * fetched separately always share the base found at that moment.
         */
        public String getLocalModelPath(Context context) {
            return new File(resolveBaseDir(context), modelFileName).getAbsolutePath();
        }

        public String getLocalConfigPath(Context context) {
            return configFileName == null ? null : new File(resolveBaseDir(context), configFileName).getAbsolutePath();
        }

        public String getLocalTokensPath(Context context) {
            return new File(resolveBaseDir(context), getLocalTokensFileName()).getAbsolutePath();
        }

        public String getLocalLexiconPath(Context context) {
            return lexiconFileName == null ? null : new File(resolveBaseDir(context), lexiconFileName).getAbsolutePath();
        }

        /**
         * The espeak directory under the model's base wins; otherwise the wider search runs, which
         * may fall back to internal storage even if that path does not exist.
         */
        public String getLocalEspeakDataDirPath(Context context) {
            File baseDir = resolveBaseDir(context);
            File local = new File(baseDir, getLocalEspeakDataDirName());
            if (local.exists()) {
                return local.getAbsolutePath();
            }
            return resolveEspeakDir(context, baseDir).getAbsolutePath();
        }

        /**
         * Same "piper/<langCode>/tokens.txt" layout that isInstalled checks, regardless of family.
         */
        private String getLocalTokensFileName() {
            return LOCAL_PIPER_DIR + "/" + langCode + "/tokens.txt";
        }

        /**
         * Same string as the model's base name, e.g. "en_US-lessac-medium"; findByKey matches on
         * it, so keys must stay distinct across the catalog.
         */
        public String getKey() {
            return langCode + "-" + voice + "-" + quality;
        }

        private String getLocalEspeakDataDirName() {
            return LOCAL_PIPER_DIR + "/espeak-ng-data";
        }

        /**
         * True only for entries built with hasConfigFile set, since the URL and the file name are
         * nulled together.
         */
        public boolean hasConfigFile() {
            return configUrl != null && configFileName != null;
        }

        public boolean hasLexiconFile() {
            return lexiconUrl != null && lexiconFileName != null;
        }

        public boolean requiresEspeakData() {
            return requiresEspeakData;
        }

        public boolean requiresLexicon() {
            return requiresLexicon;
        }

        public boolean requiresSampleRateMetadata() {
            return requiresSampleRateMetadata;
        }
    }

    /**
     * Filled once by the static block below; its order is the order of every query result and
     * decides ties in getBestAvailableVoice.
     */
    private static final List<VoiceEntry> ALL_VOICES = new ArrayList<>();

    static {
        // Entries using the seven-argument form take the standard piper settings; the only
        // isDefault entries are en_US and zh_CN.
        ALL_VOICES.add(new VoiceEntry("en_US", "English (美国)", "lessac", QUALITY_MEDIUM, "en/en_US/lessac/medium", 62000, true));
        ALL_VOICES.add(new VoiceEntry("en_GB", "English (英国)", "alan", QUALITY_MEDIUM, "en/en_GB/alan/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("zh_CN", "中文 (简体，中国)", "huayan", QUALITY_MEDIUM, "zh/zh_CN/huayan/medium", 75000, true));
        ALL_VOICES.add(new VoiceEntry("fr_FR", "Français (法国)", "siwis", QUALITY_MEDIUM, "fr/fr_FR/siwis/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("de_DE", "Deutsch (德国)", "thorsten", QUALITY_MEDIUM, "de/de_DE/thorsten/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("es_ES", "Español (西班牙)", "davefx", QUALITY_MEDIUM, "es/es_ES/davefx/medium", 64000, false));
        ALL_VOICES.add(new VoiceEntry("es_MX", "Español (墨西哥)", "ald", QUALITY_MEDIUM, "es/es_MX/ald/medium", 63000, false));
        // Korean voice: family mimic3, no config file, no lexicon, espeak data and sample-rate
        // metadata required.
        ALL_VOICES.add(new VoiceEntry("ko_KR", "한국어 (韩国)", "kss", QUALITY_LOW, "sherpa/vits-mimic3-ko_KO-kss_low", 61321, false, FAMILY_MIMIC3, false, true, true));
        // Thai voice: family mms, no config file, no lexicon and no espeak data, but the
        // sample-rate metadata check still applies.
        ALL_VOICES.add(new VoiceEntry("th_TH", "ไทย (泰国)", "mms", QUALITY_MEDIUM, "sherpa/vits-mms-tha", 111369, false, FAMILY_MMS, false, false, true));
        ALL_VOICES.add(new VoiceEntry("bn_BD", "বাংলা (孟加拉)", "multi", QUALITY_LOW, "sherpa/vits-mimic3-bn-multi_low", 74574, false, FAMILY_MIMIC3, false, true, true));
        // Japanese uses the twelve-argument form: family melo, no config file, lexicon required,
        // no espeak data, metadata checked.
        ALL_VOICES.add(new VoiceEntry("ja_JP", "日本語 (日本)", "melo", QUALITY_MEDIUM, "community/sampleuser/vits-melo-tts-ja", 166611, false, FAMILY_MELO, false, true, false, true));
        ALL_VOICES.add(new VoiceEntry("pt_BR", "Português (巴西)", "faber", QUALITY_MEDIUM, "pt/pt_BR/faber/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("ru_RU", "Русский (俄罗斯)", "irina", QUALITY_MEDIUM, "ru/ru_RU/irina/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("it_IT", "Italiano (意大利)", "riccardo", QUALITY_X_LOW, "it/it_IT/riccardo/x_low", 17000, false));
        ALL_VOICES.add(new VoiceEntry("nl_BE", "Nederlands (比利时)", "nathalie", QUALITY_X_LOW, "nl/nl_BE/nathalie/x_low", 17000, false));
        ALL_VOICES.add(new VoiceEntry("pl_PL", "Polski (波兰)", "darkman", QUALITY_MEDIUM, "pl/pl_PL/darkman/medium", 63000, false));

        ALL_VOICES.add(new VoiceEntry("ar_JO", "العربية (约旦)", "kareem", QUALITY_MEDIUM, "ar/ar_JO/kareem/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("vi_VN", "Tiếng Việt (越南)", "25hours_single", QUALITY_LOW, "vi/vi_VN/25hours_single/low", 28000, false));
        ALL_VOICES.add(new VoiceEntry("uk_UA", "Українська (乌克兰)", "lada", QUALITY_X_LOW, "uk/uk_UA/lada/x_low", 17000, false));
        ALL_VOICES.add(new VoiceEntry("tr_TR", "Türkçe (土耳其)", "dfki", QUALITY_MEDIUM, "tr/tr_TR/dfki/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("hi_IN", "हिन्दी (印度)", "pratham", QUALITY_MEDIUM, "hi/hi_IN/pratham/medium", 62027, false));
        ALL_VOICES.add(new VoiceEntry("fa_IR", "فارسی (伊朗)", "amir", QUALITY_MEDIUM, "fa/fa_IR/amir/medium", 62042, false));
        ALL_VOICES.add(new VoiceEntry("id_ID", "Bahasa Indonesia (印度尼西亚)", "news_tts", QUALITY_MEDIUM, "id/id_ID/news_tts/medium", 61475, false));
        ALL_VOICES.add(new VoiceEntry("te_IN", "తెలుగు (印度)", "maya", QUALITY_MEDIUM, "te/te_IN/maya/medium", 61475, false));
        ALL_VOICES.add(new VoiceEntry("ca_ES", "Català (西班牙)", "upc_ona", QUALITY_MEDIUM, "ca/ca_ES/upc_ona/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("cs_CZ", "Čeština (捷克)", "jirka", QUALITY_MEDIUM, "cs/cs_CZ/jirka/medium", 64000, false));
        ALL_VOICES.add(new VoiceEntry("hu_HU", "Magyar (匈牙利)", "anna", QUALITY_MEDIUM, "hu/hu_HU/anna/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("no_NO", "Norsk (挪威)", "talesyntese", QUALITY_MEDIUM, "no/no_NO/talesyntese/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("sv_SE", "Svenska (瑞典)", "nst", QUALITY_MEDIUM, "sv/sv_SE/nst/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("da_DK", "Dansk (丹麦)", "talesyntese", QUALITY_MEDIUM, "da/da_DK/talesyntese/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("fi_FI", "Suomi (芬兰)", "harri", QUALITY_MEDIUM, "fi/fi_FI/harri/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("el_GR", "Ελληνικά (希腊)", "rapunzelina", QUALITY_LOW, "el/el_GR/rapunzelina/low", 29000, false));
        ALL_VOICES.add(new VoiceEntry("ro_RO", "Română (罗马尼亚)", "mihai", QUALITY_MEDIUM, "ro/ro_RO/mihai/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("ne_NP", "नेपाली (尼泊尔)", "google", QUALITY_MEDIUM, "ne/ne_NP/google/medium", 63000, false));

        ALL_VOICES.add(new VoiceEntry("nl_NL", "Nederlands (荷兰)", "mls", QUALITY_MEDIUM, "nl/nl_NL/mls/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("pt_PT", "Português (葡萄牙)", "tugão", QUALITY_MEDIUM, "pt/pt_PT/tugão/medium", 61720, false));
        ALL_VOICES.add(new VoiceEntry("cy_GB", "Cymraeg (威尔士)", "gwryw_gogleddol", QUALITY_MEDIUM, "cy/cy_GB/gwryw_gogleddol/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("is_IS", "Íslenska (冰岛)", "salka", QUALITY_MEDIUM, "is/is_IS/salka/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("sk_SK", "Slovenčina (斯洛伐克)", "lili", QUALITY_MEDIUM, "sk/sk_SK/lili/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("bg_BG", "Български (保加利亚)", "dimitar", QUALITY_MEDIUM, "bg/bg_BG/dimitar/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("lb_LU", "Lëtzebuergesch (卢森堡)", "marylux", QUALITY_MEDIUM, "lb/lb_LU/marylux/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("ka_GE", "ქართული (格鲁吉亚)", "natia", QUALITY_MEDIUM, "ka/ka_GE/natia/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("kk_KZ", "Қазақша (哈萨克斯坦)", "iseke", QUALITY_X_LOW, "kk/kk_KZ/iseke/x_low", 17000, false));
        ALL_VOICES.add(new VoiceEntry("lv_LV", "Latviešu (拉脱维亚)", "aivars", QUALITY_MEDIUM, "lv/lv_LV/aivars/medium", 62023, false));
        ALL_VOICES.add(new VoiceEntry("ml_IN", "മലയാളം (印度)", "meera", QUALITY_MEDIUM, "ml/ml_IN/meera/medium", 61475, false));
        ALL_VOICES.add(new VoiceEntry("sl_SI", "Slovenščina (斯洛文尼亚)", "artur", QUALITY_MEDIUM, "sl/sl_SI/artur/medium", 61719, false));
        ALL_VOICES.add(new VoiceEntry("sr_RS", "Српски (塞尔维亚)", "serbski_institut", QUALITY_MEDIUM, "sr/sr_RS/serbski_institut/medium", 63000, false));
        ALL_VOICES.add(new VoiceEntry("sw_CD", "Kiswahili (刚果)", "lanfrica", QUALITY_MEDIUM, "sw/sw_CD/lanfrica/medium", 63000, false));
    }

    /** 返回默认下载的基础语言列表 */
    public static List<VoiceEntry> getDefaultVoices() {
        // Filters by the isDefault flag alone, without checking what is installed.
        List<VoiceEntry> result = new ArrayList<>();
        for (VoiceEntry v : ALL_VOICES) {
            if (v.isDefault) result.add(v);
        }
        return result;
    }

    /** 返回指定语言的所有音色 */
    public static List<VoiceEntry> getVoicesForLanguage(String langCode) {
        // Exact match on the full code, so "es" finds nothing while "es_ES" and "es_MX" are
        // separate languages.
        List<VoiceEntry> result = new ArrayList<>();
        for (VoiceEntry v : ALL_VOICES) {
            if (v.langCode.equals(langCode)) {
                result.add(v);
            }
        }
        return result;
    }

    /** 返回指定语言当前可用的最佳音色（优先 preferredQuality，否则任意） */
    public static VoiceEntry getBestAvailableVoice(Context context, String langCode, String preferredQuality) {
        // First pass wants the requested quality and an installed model; each candidate costs
        // file-system probes.
        for (VoiceEntry v : ALL_VOICES) {
            if (v.langCode.equals(langCode) && v.quality.equals(preferredQuality)
                    && v.isInstalled(context)) {
                return v;
            }
        }
        // fallback: any installed variant
        for (VoiceEntry v : ALL_VOICES) {
            // Second pass accepts any installed quality; null comes back when the language has no
            // installed voice at all.
            if (v.langCode.equals(langCode) && v.isInstalled(context)) {
                return v;
            }
        }
        return null;
    }

    /** 返回所有已安装的语言代码集合（去重） */
    public static List<String> getInstalledLanguageCodes(Context context) {
        List<String> result = new ArrayList<>();
        for (VoiceEntry v : ALL_VOICES) {
            if (v.isInstalled(context)) {
                // Collapses region variants: en_US and en_GB both give "en", nl_BE and nl_NL both
                // give "nl". Codes shorter than two characters would throw here.
                String shortCode = v.langCode.substring(0, 2);
                if (!result.contains(shortCode)) {
                    result.add(shortCode);
                }
            }
        }
        return result;
    }

    /** 返回所有已安装的完整音色列表 */
    public static List<VoiceEntry> getInstalledVoices(Context context) {
        List<VoiceEntry> result = new ArrayList<>();
        for (VoiceEntry v : ALL_VOICES) {
            if (v.isInstalled(context)) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * Linear scan comparing getKey(); an unknown or null key returns null.
     */
    public static VoiceEntry findByKey(String key) {
        for (VoiceEntry v : ALL_VOICES) {
            if (v.getKey().equals(key)) return v;
        }
        return null;
    }

    /** 返回所有可用音色（已安装+未安装） */
    public static List<VoiceEntry> getAllVoices() {
        // The catalog list itself is returned, so any change a caller makes to it alters what
        // every later query sees.
        return ALL_VOICES;
    }
}
