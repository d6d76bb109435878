/*
 * Locates an installed LiteRT-LM model file on disk for a chosen Gemma4Variant and holds the
 * download names and sizes for the two variants. Each lookup tries the app's external files
 * directory before internal storage. Within a root, resolveInRoot runs three passes: the variant's
 * own candidate paths, then the combined known-path list filtered by file name, then a scan of the
 * llm folder. A file counts only if it exists, is a regular file and is non-empty; null means
 * nothing matched in either root.
 */
package nie.translator.rtranslator.tools.llm;

import android.content.Context;

import java.io.File;

public final class LiteRtLmModelRegistry {

    private LiteRtLmModelRegistry() {
    }

    /**
     * Model size choice: the preference value is the lower-case stored form and the label is the
     * text shown to the user.
     */
    public enum Gemma4Variant {
        E2B("e2b", "2B"),
        E4B("e4b", "4B");

        private final String preferenceValue;
        private final String displayLabel;

        Gemma4Variant(String preferenceValue, String displayLabel) {
            this.preferenceValue = preferenceValue;
            this.displayLabel = displayLabel;
        }

        public String getPreferenceValue() {
            return preferenceValue;
        }

        public String getDisplayLabel() {
            return displayLabel;
        }

        /**
         * For example E4B gives "E4B", matching the upper-case marker in names such as
         * gemma-4-E4B-it.
         */
        public String getModelSuffixUpper() {
            return preferenceValue.toUpperCase();
        }

        /**
         * Trims and lower-cases first, so " 4B " and "E4B" both map to E4B; null, empty or any
         * other text falls back to E2B.
         */
        public static Gemma4Variant fromPreferenceValue(String value) {
            if (value == null) {
                return E2B;
            }
            String v = value.trim().toLowerCase();
            if ("e4b".equals(v) || "4b".equals(v)) {
                return E4B;
            }
            return E2B;
        }
    }

    public static final String MEDIA_MODEL_DOWNLOAD_URL = "https://models.example/download/model_server_bundle/llm/gemma-4-E4B-it.litertlm";
    public static final long MEDIA_MODEL_EXPECTED_BYTES = 3654467584L;
    public static final String MEDIA_MODEL_FILE_NAME = "llm/gemma-4-E4B-it.litertlm";

    public static final String MODEL_DOWNLOAD_URL = "https://models.example/download/model_server_bundle/llm/gemma-4-E2B-it.litertlm";
    public static final long MODEL_EXPECTED_BYTES = 2560950272L;

    public static final String MODEL_FILE_NAME = "llm/gemma-4-E2B-it.litertlm";
    public static final String QUALCOMM_MODEL_FILE_NAME = "llm/gemma-4-E2B-it_qualcomm_qcs8275.litertlm";
    public static final String QUALCOMM_MODEL_FILE_NAME_E4B = "llm/gemma-4-E4B-it_qualcomm_qcs8275.litertlm";

    // Known relative file names of Gemma 4 E2B models.
    private static final String[] MODEL_RELATIVE_CANDIDATES_E2B = new String[]{
            "llm/gemma-4-E2B-it.litertlm",
            "llm/gemma-4-E2B-it.litertlm",
            "llm/Gemma4.litertlm",
            "llm/gemma4.litertlm",
            "llm/gemma-4.litertlm",
            "llm/gemma-4-E2B-it_qualcomm_qcs8275.litertlm",
            "llm/gemma-4-E2B-it_qualcomm_qcs8275.litertlm",
            "llm/gemma-4-e2b-it-int4.litertlm",
            "llm/gemma-4-e2b-it.litertlm",
            "llm/gemma4-e2b-it-int4.litertlm",
            "llm/gemma4-e2b-it.litertlm",
            "llm/gemma-4-E2B-it-text.litertlm",
            "llm/gemma-4-e2b-it-text.litertlm",
            "llm/gemma4-e2b-it-text.litertlm",
            "llm/gemma-4-E2B-it-int4-mixed.litertlm",
            "llm/gemma-4-e2b-it-int8.litertlm"
    };

    private static final String[] MODEL_RELATIVE_CANDIDATES_E4B = new String[]{
            "llm/gemma-4-E4B-it.litertlm",
            "llm/gemma-4-E4B-it.litertlm",
            "llm/gemma-4-E4B-it_qualcomm_qcs8275.litertlm",
            "llm/gemma-4-E4B-it_qualcomm_qcs8275.litertlm",
            "llm/gemma-4-e4b-it-int4.litertlm",
            "llm/gemma-4-e4b-it.litertlm",
            "llm/gemma4-e4b-it-int4.litertlm",
            "llm/gemma4-e4b-it.litertlm",
            "llm/gemma-4-E4B-it-text.litertlm",
            "llm/gemma-4-e4b-it-text.litertlm",
            "llm/gemma4-e4b-it-text.litertlm"
    };

    /**
     * Must stay below both arrays: static fields initialize in text order, so moving it up would
     * pass nulls to combineCandidates. E2B entries come first, which sets the order of the second
     * search pass.
     */
    private static final String[] MODEL_RELATIVE_CANDIDATES = combineCandidates(MODEL_RELATIVE_CANDIDATES_E2B, MODEL_RELATIVE_CANDIDATES_E4B);

    public static String[] getAllKnownRelativePaths() {
        // Returns a copy, so callers can change the array without affecting lookups.
        return MODEL_RELATIVE_CANDIDATES.clone();
    }

    /**
     * Tries, in order, E2B then E4B through the text lookup, then the same pair through the media
     * lookup, and returns the first hit or null.
     */
    public static File resolveInstalledModelFile(Context context) {
        File textE2B = resolveInstalledTextModelFile(context, Gemma4Variant.E2B);
        if (textE2B != null) {
            return textE2B;
        }
        File textE4B = resolveInstalledTextModelFile(context, Gemma4Variant.E4B);
        if (textE4B != null) {
            return textE4B;
        }
        File media = resolveInstalledMediaModelFile(context, Gemma4Variant.E2B);
        if (media != null) {
            return media;
        }
        return resolveInstalledMediaModelFile(context, Gemma4Variant.E4B);
    }

    public static File resolveInstalledTextModelFile(Context context) {
        return resolveInstalledTextModelFile(context, Gemma4Variant.E2B);
    }

    public static File resolveInstalledTextModelFile(Context context, Gemma4Variant preferredVariant) {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case only
        // internal storage is searched.
        File externalRoot = context.getExternalFilesDir(null);
        if (externalRoot != null) {
            File candidate = resolveInRoot(externalRoot, preferredVariant, getVariantCandidates(preferredVariant));
            if (candidate != null) {
                return candidate;
            }
        }
        File internalRoot = context.getFilesDir();
        return resolveInRoot(internalRoot, preferredVariant, getVariantCandidates(preferredVariant));
    }

    public static File resolveInstalledMediaModelFile(Context context) {
        return resolveInstalledMediaModelFile(context, Gemma4Variant.E2B);
    }

    public static File resolveInstalledMediaModelFile(Context context, Gemma4Variant preferredVariant) {
        File externalRoot = context.getExternalFilesDir(null);
        if (externalRoot != null) {
            File candidate = resolveInRoot(externalRoot, preferredVariant, getVariantCandidates(preferredVariant));
            if (candidate != null) {
                return candidate;
            }
        }
        File internalRoot = context.getFilesDir();
        return resolveInRoot(internalRoot, preferredVariant, getVariantCandidates(preferredVariant));
    }

    private static File resolveInRoot(File root, Gemma4Variant preferredVariant, String... relativePaths) {
        // Pass one: the variant's own paths in listed order, accepted without any name check.
        for (String rel : relativePaths) {
            File candidate = new File(root, rel);
            if (isUsableModelFile(candidate)) {
                return candidate;
            }
        }
        // Pass two: every known path, E2B first, kept only if its file name fits the preferred
        // variant. With E2B preferred and only llm/gemma-4-E4B-it.litertlm present, that file is
        // usable but rejected, so there is no fallback to the other variant.
        for (String rel : MODEL_RELATIVE_CANDIDATES) {
            File candidate = new File(root, rel);
            if (!isUsableModelFile(candidate)) {
                continue;
            }
            if (isGemma4VariantFileName(candidate.getName(), preferredVariant)) {
                return candidate;
            }
        }
        // Pass three catches files with other names in the llm folder, e.g.
        // llm/gemma4-e4b-custom.litertlm for E4B; listFiles gives no set order, so with several
        // matches the pick is unspecified.
        File llmDir = new File(root, "llm");
        if (llmDir.exists() && llmDir.isDirectory()) {
            File[] files = llmDir.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory.
            if (files != null) {
                for (File file : files) {
                    if (isUsableModelFile(file) && isGemma4VariantFileName(file.getName(), preferredVariant)) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    private static String[] getVariantCandidates(Gemma4Variant preferredVariant) {
        return preferredVariant == Gemma4Variant.E4B ? MODEL_RELATIVE_CANDIDATES_E4B : MODEL_RELATIVE_CANDIDATES_E2B;
    }

    private static boolean isGemma4VariantFileName(String fileName, Gemma4Variant variant) {
        if (fileName == null) {
            return false;
        }
        String lower = fileName.toLowerCase();
        // Name checks ignore case and need both a gemma-4 or gemma4 marker and the .litertlm
        // extension.
        boolean isGemma4 = lower.contains("gemma-4") || lower.contains("gemma4");
        if (!isGemma4 || !lower.endsWith(".litertlm")) {
            return false;
        }
        if (variant == Gemma4Variant.E4B) {
            // Plain substring test, so any qualifying name containing e4b passes for E4B.
            return lower.contains("e4b");
        }
        // E2B preference also accepts generic filenames without variant marker.
        return lower.contains("e2b") || isGenericGemma4FileName(lower);
    }

    private static boolean isGenericGemma4FileName(String lowerCaseFileName) {
        // Compares the whole lower-cased name, so Gemma4.litertlm matches but
        // gemma4-custom.litertlm does not.
        return "gemma4.litertlm".equals(lowerCaseFileName)
                || "gemma-4.litertlm".equals(lowerCaseFileName);
    }

    private static String[] combineCandidates(String[] a, String[] b) {
        // Result holds all of a followed by all of b, each in its original order.
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static boolean isUsableModelFile(File file) {
        // Zero-length files are rejected, so an empty file at a known path is passed over and the
        // search continues.
        return file != null && file.exists() && file.isFile() && file.length() > 0L;
    }
}
