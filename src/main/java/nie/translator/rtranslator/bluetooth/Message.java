package nie.translator.rtranslator.bluetooth;

/**
 * A conversation message: the recognised speech to translate and the text that answers it.
 */
public class Message {
    private final String text;
    private final String textToTranslate;

    public Message(String text, String textToTranslate) {
        this.text = text;
        this.textToTranslate = textToTranslate;
    }

    public String getText() {
        return text;
    }

    public String getTextToTranslate() {
        return textToTranslate;
    }
}
