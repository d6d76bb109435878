/*
 * Chooses the text a message bubble shows for a GuiMessage and the original text, if any, shown
 * beside it. The display text prefers the Message's getText and falls back to getTextToTranslate.
 * The original text is the getTextToTranslate value only when it adds something to the display.
 * Before a message is final, a placeholder stands in when no text is available yet.
 */
package nie.translator.rtranslator.tools.gui.messages;

import android.content.Context;

import nie.translator.rtranslator.R;
import nie.translator.rtranslator.bluetooth.Message;

public final class MessageDisplayHelper {

    public static final String TRANSCRIBING_PLACEHOLDER = "....";

    private MessageDisplayHelper() {
    }

    public static String getTranscribingPlaceholder(Context context) {
        return context.getString(R.string.message_transcribing);
    }

    public static boolean isTranscribingPlaceholder(String text) {
        // Matches only the literal four dots after trimming, so " .... " counts; text must not be
        // null.
        return TRANSCRIBING_PLACEHOLDER.equals(text.trim());
    }

    public static boolean isTranscribingPlaceholder(Context context, String text) {
        // Checks the localized resource string first, then the literal four dots; either match
        // counts.
        return getTranscribingPlaceholder(context).equals(text.trim()) || isTranscribingPlaceholder(text);
    }

    public static String resolveDisplayText(Context context, GuiMessage guiMessage) {
        Message message = guiMessage.getMessage();
        if (message == null) {
            return getTranscribingPlaceholder(context);
        }

        String modelText = safeTrim(message.getText());
        String asrText = safeTrim(message.getTextToTranslate());

        // While not final, a model text that is only a placeholder is skipped in favour of the
        // recognized text, and the placeholder appears only when both are empty.
        if (!guiMessage.isFinal()) {
            if (!modelText.isEmpty() && !isTranscribingPlaceholder(context, modelText)) {
                return modelText;
            }
            if (!asrText.isEmpty()) {
                return asrText;
            }
            return getTranscribingPlaceholder(context);
        }

        if (!modelText.isEmpty()) {
            return modelText;
        }
        return asrText;
    }

    public static String resolveOriginalText(Context context, GuiMessage guiMessage) {
        Message message = guiMessage.getMessage();
        if (message == null) {
            return "";
        }

        String asrText = safeTrim(message.getTextToTranslate());
        String modelText = safeTrim(message.getText());

        if (!guiMessage.isFinal()) {
            // Compares with resolveDisplayText so text is not repeated while in progress, e.g.
            // when the model text is empty and the display already falls back to this same text.
            if (!asrText.isEmpty()
                    && !isTranscribingPlaceholder(context, asrText)
                    && !asrText.equals(resolveDisplayText(context, guiMessage))) {
                return asrText;
            }
            return "";
        }

        // Once final, only a direct comparison with the model text decides; e.g. model "Hola" and
        // source "Hello" returns "Hello".
        if (!asrText.isEmpty() && !asrText.equals(modelText)) {
            return asrText;
        }
        return "";
    }

    private static String safeTrim(String text) {
        return text == null ? "" : text.trim();
    }
}
