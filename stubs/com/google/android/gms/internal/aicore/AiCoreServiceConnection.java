package com.google.android.gms.internal.aicore;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the connection to the device's AICore system service, which this machine lacks. It
 * binds, and answers each request at once with text computed from the request's last user message
 * (at most targetReplyLengthMax of its words, and its word count). It refuses a binding, holds a
 * request unanswered or goes away only when a test's own call tells it to.
 */
final class AiCoreServiceConnection {
    static volatile boolean refuseNextBinding;
    static volatile boolean holdNextRequest;
    private final Runnable onDisconnected;

    private AiCoreServiceConnection(Runnable onDisconnected) {
        this.onDisconnected = onDisconnected;
    }

    /** Null when the binding is refused. */
    static AiCoreServiceConnection bind(Context context, Runnable onDisconnected) {
        if (refuseNextBinding) {
            refuseNextBinding = false;
            return null;
        }
        return new AiCoreServiceConnection(onDisconnected);
    }

    void process(LlmRequestOptions request, CallbackToFutureAdapter.Completer completer) {
        if (holdNextRequest) {
            holdNextRequest = false;
            return;
        }
        String text = "";
        List messages = request.getMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            LlmMessage message = (LlmMessage) messages.get(i);
            if (message.getRole() == 0) {
                text = message.getMessage().trim();
                break;
            }
        }
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        int kept = Math.min(words.length, request.getTargetReplyLengthMax());
        completer.set("You wrote \"" + String.join(" ", Arrays.copyOf(words, kept)) + "\" (word count " + words.length + ")");
    }

    /** The service goes away, as when its process dies. */
    void disconnect() {
        onDisconnected.run();
    }
}
