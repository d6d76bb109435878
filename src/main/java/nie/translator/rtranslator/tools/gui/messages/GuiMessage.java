package nie.translator.rtranslator.tools.gui.messages;

import nie.translator.rtranslator.bluetooth.Message;

/**
 * A message as the conversation screen shows it: final, or still being transcribed.
 */
public class GuiMessage {
    private final Message message;
    private final boolean isFinal;

    public GuiMessage(Message message, boolean isFinal) {
        this.message = message;
        this.isFinal = isFinal;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isFinal() {
        return isFinal;
    }
}
