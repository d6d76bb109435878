package nie.translator.rtranslator.voice_translation.neural_networks.translation;

import android.os.Handler;
import android.os.Looper;

import nie.translator.rtranslator.tools.CustomLocale;

/**
 * Stand-in for the on-device neural translator, which cannot run here without its model weights.
 * Each call gets exactly one answer on the main thread: a final result made from the text and the
 * target language (the text marked with the target's code, e.g. "[de] Hello."), or a failure for
 * an empty text.
 */
public class Translator {
    public interface TranslateListener {
        void onTranslatedText(String text, String translatedText, long resultID, boolean isFinal, CustomLocale languageOfText);

        void onFailure(int[] reasons, long value);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long nextResultId = 0;

    public synchronized void translate(String text, CustomLocale languageInput, CustomLocale languageOutput,
                                       int beamSize, boolean saveResults, TranslateListener responseListener) {
        long resultId = nextResultId++;
        mainHandler.post(() -> {
            if (text == null || text.trim().isEmpty()) {
                responseListener.onFailure(new int[0], 0);
            } else {
                responseListener.onTranslatedText(text, "[" + languageOutput.getCode() + "] " + text,
                        resultId, true, languageInput);
            }
        });
    }
}
