package nie.translator.rtranslator.voice_translation.neural_networks.voice;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's speech recognizer: no served package recognizes speech without model
 * weights. It recognizes no words; each recognize answers the listeners with one final result
 * that describes the 16 kHz samples it was given (their length and peak level), or an empty text
 * for silence.
 */
public class Recognizer {
    private static final int SAMPLE_RATE = 16000;
    private final List<RecognizerListener> callbacks = new CopyOnWriteArrayList<>();

    public void addCallback(RecognizerListener callback) {
        callbacks.add(callback);
    }

    public void removeCallback(RecognizerListener callback) {
        callbacks.remove(callback);
    }

    public void recognize(float[] samples, int beamSize, String languageCode) {
        float peak = 0;
        for (float sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        String text = peak == 0 ? "" : String.format(Locale.US, "%.1f seconds of sound, peak level %d%%",
                samples.length / (float) SAMPLE_RATE, Math.round(peak * 100));
        for (RecognizerListener callback : callbacks) {
            callback.onSpeechRecognizedResult(text, languageCode, 1.0, true);
        }
    }
}
