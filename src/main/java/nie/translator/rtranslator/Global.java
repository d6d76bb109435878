package nie.translator.rtranslator;

import android.app.Application;

import java.util.Locale;

import nie.translator.rtranslator.tools.CustomLocale;
import nie.translator.rtranslator.tools.PiperTTS;
import nie.translator.rtranslator.voice_translation.neural_networks.NeuralNetworkApi;
import nie.translator.rtranslator.voice_translation.neural_networks.voice.Recognizer;

/**
 * The application object, shared by the app's screens.
 */
public class Global extends Application {
    // AI chat: the speech recognizer it transcribes recordings with, and the user's language.
    private Recognizer speechRecognizer;

    /**
     * Called before the chat model loads: frees the app's other models, so that their memory goes
     * to it.
     */
    public synchronized void prepareForAiChatModelLoad() {
        speechRecognizer = null;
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
        String code = getSharedPreferences("default", MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
        CustomLocale language = CustomLocale.getInstance(code);
        if (language != null) {
            responseListener.onSuccess(language);
        } else {
            responseListener.onFailure(new int[0], 0);
        }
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
