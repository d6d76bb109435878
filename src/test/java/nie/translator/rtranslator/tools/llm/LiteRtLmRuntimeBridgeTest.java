/*
 * Checks how LiteRtLmRuntimeBridge decides whether a model in the app's llm/ folder is usable, and
 * what its conversation path returns. place() empties llm/ and writes one file, so each step of
 * the first test sees only the newest file. After each placement the bridge is asked again, and
 * getLastError() gives the reason for a refusal. The checks cover the file extension, a LITERTLM
 * header in the content, a Gemma 4 E2B/E4B name that matches the preferred variant, and encoder
 * markers in the content for media input. The second test streams a prompt through
 * completeTextViaConversation and compares the pieces with the reply.
 */
package nie.translator.rtranslator.tools.llm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nie.translator.rtranslator.Global;

@RunWith(RobolectricTestRunner.class)
public class LiteRtLmRuntimeBridgeTest {
    /**
     * The Robolectric application is the app's Global, which the bridge takes both in its
     * constructor and in its readiness checks.
     */
    private final Global global = (Global) RuntimeEnvironment.getApplication();
    private final File llm = new File(global.getFilesDir(), "llm");

    /** Leaves the one model file in llm/. */
    private void place(String name, String content) throws Exception {
        // The folder is created first because listFiles() returns null for a missing directory,
        // and the loop below would then throw.
        llm.mkdirs();
        // Every earlier file is deleted so that a later assertion cannot pass on a model left over
        // from an earlier step.
        for (File old : llm.listFiles()) {
            old.delete();
        }
        Files.write(new File(llm, name).toPath(), content.getBytes());
    }

    /**
     * Both the boolean and the exact message are checked, and the message is read right after the
     * call that set it.
     */
    private void assertNotReadyForText(LiteRtLmRuntimeBridge bridge, String error) {
        assertFalse(bridge.isReadyForText(global));
        assertEquals(error, bridge.getLastError());
    }

    @Test
    public void modelFilesMustBeGemma4LiteRtLmOfTheChosenVariantWithTheirEncoders() throws Exception {
        LiteRtLmRuntimeBridge bridge = new LiteRtLmRuntimeBridge(global);
        // The header is correct but the extension is .task, so the extension is judged apart from
        // the content.
        place("gemma-4-E2B-it.task", "LITERTLM");
        assertNotReadyForText(bridge, "Current LiteRT Android path expects .litertlm container");
        // The name is right but the content is wrong, so the header is read from the file's bytes
        // rather than its name.
        place("gemma-4-E2B-it.litertlm", "GGUF model");
        assertNotReadyForText(bridge, "LiteRT-LM file header mismatch (not LITERTLM container): gemma-4-E2B-it.litertlm");
        // The header is valid but the name is not a Gemma 4 E2B/E4B model.
        place("llama-3.litertlm", "LITERTLM");
        assertNotReadyForText(bridge, "LiteRT-LM chat requires Gemma 4 E2B/E4B .litertlm model");
        // An E4B file alone is refused while the bridge prefers E2B, which is its preference until
        // setPreferredModelVariant is called.
        place("gemma-4-E4B-it.litertlm", "LITERTLM");
        assertNotReadyForText(bridge, "Selected Gemma 4 E2B model is not installed");
        bridge.setPreferredModelVariant(LiteRtLmModelRegistry.Gemma4Variant.E4B);
        assertTrue(bridge.isReadyForText(global));
        // The content has no vision encoder marker, so asking for image input fails even though
        // text works.
        assertFalse(bridge.isReadyForMedia(global, true, false));

        // This name has no E2B/E4B part and fails the text check, yet with E2B preferred it passes
        // the media check below.
        place("gemma4.litertlm", "LITERTLM tf_lite_vision_encoder");
        assertNotReadyForText(bridge, "LiteRT-LM chat requires Gemma 4 E2B/E4B .litertlm model");
        bridge.setPreferredModelVariant(LiteRtLmModelRegistry.Gemma4Variant.E2B);
        assertTrue(bridge.isReadyForMedia(global, true, false));
        // The second flag also asks for audio, and that needs the audio encoder marker added in
        // the next placement.
        assertFalse(bridge.isReadyForMedia(global, true, true));
        place("gemma4.litertlm", "LITERTLM tf_lite_vision_encoder tf_lite_audio_encoder");
        assertTrue(bridge.isReadyForMedia(global, true, true));
    }

    @Test
    public void aStreamedConversationKeepsEveryPieceUpToTheLengthCap() throws Exception {
        place("gemma-4-E2B-it.litertlm", "LITERTLM");
        List<String> partials = new ArrayList<>();
        // The callback records every partial and never cancels, so the whole reply streams
        // through.
        GemmaAiChatHelper.StreamCallback collect = new GemmaAiChatHelper.StreamCallback() {
            public void onPartialText(String partialText) { partials.add(partialText); }
            public boolean shouldCancel() { return false; }
        };
        String reply = new LiteRtLmRuntimeBridge(global).completeTextViaConversation("User: the cat and the dog\nAssistant:", collect);
        assertEquals("You wrote 5 words: **the cat and the dog**", reply);
        // The last partial equals the returned reply, so the stream ends with the complete answer.
        assertEquals(reply, partials.get(partials.size() - 1));

        // A reply past the length cap is stopped there, and what came so far is the answer.
        String longReply = new LiteRtLmRuntimeBridge(global).completeTextViaConversation("x".repeat(40).concat(" ").repeat(100), collect);
        // The prompt is 100 words of 40 x's each, 4,100 characters, so the echoed reply runs past
        // 3,000 characters; only that length and the opening are checked.
        assertTrue(longReply.length() > 3000 && longReply.startsWith("You wrote 100 words"));
    }
}
