package nie.translator.rtranslator.voice_translation.neural_networks;

/**
 * What the app's on-device models share: how they report that they are ready to use.
 */
public abstract class NeuralNetworkApi {
    public interface InitListener {
        void onInitializationFinished();

        void onError(int[] reasons, long value);
    }
}
