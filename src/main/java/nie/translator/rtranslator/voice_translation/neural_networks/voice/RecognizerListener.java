/*
 * The two callbacks a speech recognizer reports through: one for each recognized text, one for
 * each error.
 */
package nie.translator.rtranslator.voice_translation.neural_networks.voice;

/**
 * Receives the speech recognizer's results.
 */
public interface RecognizerListener {
    void onSpeechRecognizedResult(String text, String languageCode, double confidenceScore, boolean isFinal);

    void onError(int[] reasons, long value);
}
