package nie.translator.rtranslator;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Locale;

import nie.translator.rtranslator.tools.CustomLocale;
import nie.translator.rtranslator.tools.PiperTTS;
import nie.translator.rtranslator.voice_translation.neural_networks.NeuralNetworkApi;
import nie.translator.rtranslator.voice_translation.neural_networks.translation.Translator;
import nie.translator.rtranslator.voice_translation.neural_networks.voice.Recognizer;

/**
 * The application object, shared by the app's screens.
 */
public class Global extends Application {
    // The speech recognizer that the AI chat transcribes recordings with, and the text translator.
    private Recognizer speechRecognizer;
    private Translator translator;

    /**
     * Called before the chat model loads: frees the app's other models, so that their memory goes
     * to it.
     */
    public synchronized void prepareForAiChatModelLoad() {
        speechRecognizer = null;
        translator = null;
    }

    public synchronized Recognizer getSpeechRecognizer() {
        return speechRecognizer;
    }

    public void initializeSpeechRecognizer(NeuralNetworkApi.InitListener initListener) {
        synchronized (this) {
            if (speechRecognizer == null) {
                speechRecognizer = new Recognizer();
            }
        }
        initListener.onInitializationFinished();
    }

    /**
     * The user's language: the code kept under "language" in the "default" preferences, else the
     * device's language. The preference is read each time, whatever recycleResult asks.
     */
    public void getLanguage(boolean recycleResult, GetLocaleListener responseListener) {
        deliver(savedLanguage("language", Locale.getDefault().getLanguage()), responseListener);
    }

    public synchronized Translator getTranslator() {
        return translator;
    }

    public void initializeTranslator(NeuralNetworkApi.InitListener initListener) {
        synchronized (this) {
            if (translator == null) {
                translator = new Translator();
            }
        }
        new Handler(Looper.getMainLooper()).post(initListener::onInitializationFinished);
    }

    /**
     * The saved code under "firstTextLanguage" in the "default" preferences, else the first of the
     * translator's languages.
     */
    public void getFirstTextLanguage(boolean recycleResult, GetLocaleListener responseListener) {
        getTextLanguage("firstTextLanguage", 0, responseListener);
    }

    /**
     * The saved code under "secondTextLanguage", else the second of the translator's languages.
     */
    public void getSecondTextLanguage(boolean recycleResult, GetLocaleListener responseListener) {
        getTextLanguage("secondTextLanguage", 1, responseListener);
    }

    private void getTextLanguage(String key, int defaultIndex, GetLocaleListener responseListener) {
        CustomLocale language = savedLanguage(key, getResources().getStringArray(R.array.translator_languages)[defaultIndex]);
        new Handler(Looper.getMainLooper()).post(() -> deliver(language, responseListener));
    }

    private CustomLocale savedLanguage(String key, String defaultCode) {
        return CustomLocale.getInstance(getSharedPreferences("default", MODE_PRIVATE).getString(key, defaultCode));
    }

    private static void deliver(CustomLocale language, GetLocaleListener responseListener) {
        if (language != null) {
            responseListener.onSuccess(language);
        } else {
            responseListener.onFailure(new int[0], 0);
        }
    }

    public void getTranslatorLanguages(boolean recycleResult, GetLocalesListListener responseListener) {
        ArrayList<CustomLocale> languages = new ArrayList<>();
        for (String code : getResources().getStringArray(R.array.translator_languages)) {
            languages.add(new CustomLocale(code));
        }
        new Handler(Looper.getMainLooper()).post(() -> responseListener.onSuccess(languages));
    }

    public interface GetLocalesListListener {
        void onSuccess(ArrayList<CustomLocale> result);

        void onFailure(int[] reasons, long value);
    }

    public interface GetLocaleListener {
        void onSuccess(CustomLocale result);

        void onFailure(int[] reasons, long value);
    }

    /**
     * Drops the loaded voice, so that the next speech loads the voice and quality chosen now.
     * Holds the engine's lock, so no load runs at the same time.
     */
    public void resetTTSLanguages() {
        PiperTTS tts = PiperTTS.getInstance();
        synchronized (tts) {
            tts.shutdown();
        }
    }
}
