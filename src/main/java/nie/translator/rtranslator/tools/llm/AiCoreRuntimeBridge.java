/*
 * Sends one text prompt to the on-device AICore generative model and returns the cleaned reply, or
 * an empty string on any failure. completeText builds a fresh model per call, waits on the future
 * up to the timeout, passes the whole result once to the optional callback, and closes the model
 * in a finally block. lastError and a cooldown deadline are shared across calls. A binding failure
 * sets the deadline, and both public entry points return early while it lies in the future.
 */
package nie.translator.rtranslator.tools.llm;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.ai.edge.aicore.Content;
import com.google.ai.edge.aicore.GenerateContentResponse;
import com.google.ai.edge.aicore.GenerationConfig;
import com.google.ai.edge.aicore.GenerativeModel;
import com.google.ai.edge.aicore.java.GenerativeModelFutures;

import java.util.concurrent.TimeUnit;

import nie.translator.rtranslator.Global;

public class AiCoreRuntimeBridge {
    private static final String TAG = "AiCoreBridge";
    private static final int REQUEST_TIMEOUT_SECONDS = 120;
    /**
     * Cooldown length after a binding failure: 15 × 60 × 1000 = 900,000 ms.
     */
    private static final long BINDING_FAILURE_BACKOFF_MS = 15 * 60 * 1000L;
    private static final int MAX_OUTPUT_CHARS = 3200;
    private final Global global;

    private volatile String lastError;
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting through sleep and ignores
     * wall-clock changes; 0 means no cooldown.
     */
    private volatile long disabledUntilElapsedRealtimeMs = 0L;

    public AiCoreRuntimeBridge(Global global) {
        this.global = global;
    }

    /**
     * Availability is judged only by whether a GenerationConfig can be built with the app context;
     * no model is loaded and no request is run.
     */
    public boolean isRuntimeAvailable() {
        if (isTemporarilyDisabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            lastError = "AICore requires Android 12+";
            return false;
        }
        try {
            GenerationConfig.Builder builder = new GenerationConfig.Builder();
            builder.setContext(global);
            return builder.build() != null;
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    public String completeText(String prompt, GemmaAiChatHelper.StreamCallback callback) {
        // Cleared first so a message from an earlier call is not reported for this one; the
        // cooldown path sets it again inside isTemporarilyDisabled.
        lastError = null;
        if (isTemporarilyDisabled()) {
            return "";
        }
        if (callback != null && callback.shouldCancel()) {
            return "";
        }

        GenerativeModel model = null;
        try {
            GenerationConfig.Builder configBuilder = new GenerationConfig.Builder();
            configBuilder.setContext(global);
            configBuilder.setTemperature(0.35f);
            configBuilder.setTopK(40);
            configBuilder.setCandidateCount(1);
            configBuilder.setMaxOutputTokens(1024);
            model = new GenerativeModel(configBuilder.build());

            GenerativeModelFutures futures = GenerativeModelFutures.from(model);
            Content.Builder contentBuilder = new Content.Builder();
            contentBuilder.setRole(Content.Role.USER);
            contentBuilder.addText(prompt);
            Content content = contentBuilder.build();

            // Blocks the calling thread for up to 120 seconds; a timeout, interruption or
            // execution failure lands in the catch block and yields an empty string.
            GenerateContentResponse response = futures.generateContent(content).get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            String out = response != null ? response.getText() : null;
            out = sanitizeOutput(out);
            if (callback != null && !TextUtils.isEmpty(out) && !callback.shouldCancel()) {
                // Non-streaming call: deliver the whole result as one chunk.
                callback.onPartialText(out);
            }
            return out;
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            // Binding failures start the cooldown and replace lastError with a fixed message;
            // other failures keep the exception class and message.
            if (isBindingFailure(t)) {
                disabledUntilElapsedRealtimeMs = SystemClock.elapsedRealtime() + BINDING_FAILURE_BACKOFF_MS;
                lastError = "AICore binding failure, temporarily disabled for 15 minutes";
                Log.w(TAG, "AICore bind failed (601). Backing off for 15 minutes.");
            } else {
                Log.w(TAG, "AICore text generation failed: " + lastError, t);
            }
            return "";
        } finally {
            if (model != null) {
                try {
                    model.close();
                } catch (Throwable ignore) {
                    // Best effort close.
                }
            }
        }
    }

    private boolean isTemporarilyDisabled() {
        long now = SystemClock.elapsedRealtime();
        // Remaining seconds round down and never show below 1: with 90,500 ms left the text says
        // 90s, with 400 ms left it says 1s.
        if (now < disabledUntilElapsedRealtimeMs) {
            lastError = "AICore temporarily disabled (cooldown "
                    + Math.max(1L, (disabledUntilElapsedRealtimeMs - now) / 1000L) + "s)";
            return true;
        }
        return false;
    }

    private boolean isBindingFailure(Throwable throwable) {
        // Walks the whole cause chain, because the matching text may sit on a wrapped exception
        // such as the cause of the ExecutionException thrown by get.
        Throwable cursor = throwable;
        while (cursor != null) {
            String msg = cursor.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase();
                if (lower.contains("binding_failure")
                        || lower.contains("failed to bind")
                        || lower.contains("error code 601")) {
                    return true;
                }
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private String sanitizeOutput(String raw) {
        if (raw == null) {
            return "";
        }
        String out = raw.trim();
        // Strips code fences and the listed turn and end markers anywhere in the text, then trims
        // again because removal can leave whitespace at the edges.
        out = out.replace("```", "");
        out = out.replace("<eos>", "");
        out = out.replace("<|turn>", "");
        out = out.replace("<turn|>", "");
        out = out.trim();
        // Example: a 5,000-character reply is cut to its first 3,200 characters, and the trim may
        // shorten it further.
        if (out.length() > MAX_OUTPUT_CHARS) {
            out = out.substring(0, MAX_OUTPUT_CHARS).trim();
        }
        return out;
    }

    public String getLastError() {
        return lastError;
    }
}
