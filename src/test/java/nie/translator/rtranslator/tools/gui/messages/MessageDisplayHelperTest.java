/*
 * Checks which text a chat bubble shows and which recognised text appears under it, both while
 * transcribing and once the message is final. Each helper wraps a text and a textToTranslate in a
 * message with a final flag. The transcribing placeholder is read from resources so the expected
 * strings follow the app's own text.
 */
package nie.translator.rtranslator.tools.gui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nie.translator.rtranslator.R;
import nie.translator.rtranslator.bluetooth.Message;

@RunWith(RobolectricTestRunner.class)
public class MessageDisplayHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String placeholder = context.getString(R.string.message_transcribing);

    private String display(String text, String textToTranslate, boolean isFinal) {
        // Builds the display text from a message whose first argument is the model text and whose
        // second is the recognised text.
        return MessageDisplayHelper.resolveDisplayText(context, new GuiMessage(new Message(text, textToTranslate), isFinal));
    }

    private String original(String text, String textToTranslate, boolean isFinal) {
        return MessageDisplayHelper.resolveOriginalText(context, new GuiMessage(new Message(text, textToTranslate), isFinal));
    }

    @Test
    public void showsTheModelTextAndTheRecognisedTextUnderIt() {
        // The model text is trimmed when shown, and the recognised text sits under it whether or
        // not the message is final.
        assertEquals("Hello", display(" Hello ", "Ciao", false));
        assertEquals("Ciao", original(" Hello ", "Ciao", false));
        assertEquals("Hello", display("Hello", "Ciao", true));
        assertEquals("Ciao", original("Hello", "Ciao", true));
    }

    @Test
    public void whileTranscribingFallsBackToRecognisedTextThenThePlaceholder() {
        // A run of dots or the placeholder itself counts as not yet transcribed, so the recognised
        // text is shown instead.
        assertEquals("Ciao", display(" .... ", "Ciao", false));
        assertEquals("Ciao", display(placeholder, "Ciao", false));
        assertEquals("", original(null, "Ciao", false));
        // When both texts are empty, or the message is null, the placeholder is shown during
        // transcription.
        assertEquals(placeholder, display(null, " ", false));
        assertEquals(placeholder, MessageDisplayHelper.resolveDisplayText(context, new GuiMessage(null, false)));
        assertTrue(MessageDisplayHelper.isTranscribingPlaceholder(" .... "));
    }

    @Test
    public void finalMessageNeverShowsThePlaceholderNorTheSameTextTwice() {
        // A final message shows the recognised text when there is no model text, or "" when both
        // are empty. It omits the text under the bubble when that text matches the model text once
        // trimmed.
        assertEquals("Ciao", display("", "Ciao", true));
        assertEquals("", display(null, null, true));
        assertEquals("", original("Ciao", " Ciao", true));
    }
}
