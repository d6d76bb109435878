package nie.translator.rtranslator.voice_translation.neural_networks;

/**
 * What the app's neural network parts share.
 */
public class NeuralNetworkApi {
    /**
     * Told once when a network is ready to use, or why it is not.
     */
    public interface InitListener {
        void onInitializationFinished();

        void onError(int[] errorsReasons, long errorsNumber);
    }
}
