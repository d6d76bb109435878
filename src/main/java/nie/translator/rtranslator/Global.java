package nie.translator.rtranslator;

import android.app.Application;

import nie.translator.rtranslator.tools.PiperTTS;

/**
 * The application object, shared by the app's screens.
 */
public class Global extends Application {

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
