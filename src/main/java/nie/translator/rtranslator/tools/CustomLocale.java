package nie.translator.rtranslator.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A language by its code, such as "en", "zh" or "pt-BR".
 */
public class CustomLocale implements Serializable {
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
    private final String code;

    public CustomLocale(String code) {
        this.code = code;
    }

    /**
     * Returns null when the code names no known language.
     */
    public static CustomLocale getInstance(String code) {
        if (code == null || !LANGUAGES.contains(Locale.forLanguageTag(code.replace('_', '-')).getLanguage())) {
            return null;
        }
        return new CustomLocale(code);
    }

    /**
     * Position of the first locale in the list with the same language, or -1.
     */
    public static int search(ArrayList<CustomLocale> locales, CustomLocale locale) {
        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).equalsLanguage(locale)) {
                return i;
            }
        }
        return -1;
    }

    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    public boolean equalsLanguage(CustomLocale other) {
        return other != null && getLocale().getLanguage().equals(other.getLocale().getLanguage());
    }

    /**
     * The language's name in the device's language, such as "English" or "Portuguese (Brazil)".
     */
    public String getDisplayNameWithoutTTS() {
        String name = getLocale().getDisplayName();
        return name.isEmpty() ? code : name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
    }

    @Override
    public String toString() {
        return code;
    }
}
