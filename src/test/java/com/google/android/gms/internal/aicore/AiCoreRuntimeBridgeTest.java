/*
 * Tests the AICore runtime bridge against the AICore service connection class in this package. A
 * normal completion returns an answer built from the prompt and streams it to the callback. A
 * refused binding disables the bridge for a cooldown, which ends once the main looper's clock is
 * moved on.
 */
package com.google.android.gms.internal.aicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nie.translator.rtranslator.Global;
import nie.translator.rtranslator.tools.llm.AiCoreRuntimeBridge;
import nie.translator.rtranslator.tools.llm.GemmaAiChatHelper;

@RunWith(RobolectricTestRunner.class)
public class AiCoreRuntimeBridgeTest {
    /**
     * Built on the Robolectric application, which the bridge's constructor takes as Global.
     */
    private final AiCoreRuntimeBridge bridge = new AiCoreRuntimeBridge((Global) RuntimeEnvironment.getApplication());

    @Test
    public void completeTextAnswersFromThePrompt() {
        List<String> partials = new ArrayList<>();
        String answer = bridge.completeText("Translate good morning", new GemmaAiChatHelper.StreamCallback() {
            @Override
            public void onPartialText(String partialText) {
                partials.add(partialText);
            }

            @Override
            public boolean shouldCancel() {
                return false;
            }
        });
        // The expected answer quotes the prompt and counts its three words. The callback must get
        // that same answer as its only partial text, and a good run leaves no last error and
        // reports the runtime available.
        assertEquals("You wrote \"Translate good morning\" (word count 3)", answer);
        assertEquals(List.of(answer), partials);
        assertNull(bridge.getLastError());
        assertTrue(bridge.isRuntimeAvailable());
    }

    @Test
    public void refusedBindingStartsTheCooldown() {
        // Static flag on the connection class that makes the next binding attempt fail; the third
        // call below shows later bindings go through again.
        AiCoreServiceConnection.refuseNextBinding = true;
        assertEquals("", bridge.completeText("hi", null));
        // The first call fails at binding and starts the 15-minute cooldown. The second call is
        // turned away by the cooldown itself, whose message gives the same span as 900 s (15 ×
        // 60).
        assertEquals("AICore binding failure, temporarily disabled for 15 minutes", bridge.getLastError());
        assertEquals("", bridge.completeText("hi", null));
        assertEquals("AICore temporarily disabled (cooldown 900s)", bridge.getLastError());
        assertFalse(bridge.isRuntimeAvailable());

        // Moving the main looper's clock 15 minutes on ends the cooldown, so the next call binds
        // and answers again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals("You wrote \"hi\" (word count 1)", bridge.completeText("hi", null));
    }
}
