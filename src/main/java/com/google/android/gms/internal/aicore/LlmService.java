package com.google.android.gms.internal.aicore;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.ai.edge.aicore.Content;
import com.google.ai.edge.aicore.GenerationConfig;
import com.google.ai.edge.aicore.GenerativeAIException;
import com.google.ai.edge.aicore.Part;
import com.google.ai.edge.aicore.TextPart;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the AICore system service: binds to it when created and hands it requests. It owns the
 * connection's PendingTaskQueue and flushes it when the connection goes away (the service dies or
 * the client closes), so every pending request fails with the disconnect error.
 */
public final class LlmService {
    // Settings the config leaves null: greedy sampling, one sample, replies up to 256 tokens.
    private static final float DEFAULT_TEMPERATURE = 0f;
    private static final int DEFAULT_TOP_K = 1;
    private static final int DEFAULT_MAX_OUTPUT_TOKENS = 256;

    final AiCoreServiceConnection connection;
    private final PendingTaskQueue taskQueue = new PendingTaskQueue();

    public LlmService(Context context) {
        this.connection = AiCoreServiceConnection.bind(context, this::onDisconnected);
    }

    /**
     * Each text part of the prompt becomes one message in the prompt's role. The request is built on
     * the config's worker executor, then handed to the service through the connection's queue.
     */
    public ListenableFuture<String> generateText(Content prompt, GenerationConfig config) {
        ListenableFuture<LlmRequest> request = Futures.submit(() -> {
            List<LlmMessage> messages = new ArrayList<>();
            for (Part part : prompt.getParts()) {
                if (part instanceof TextPart) {
                    messages.add(new LlmMessageImpl(prompt.getRole(), ((TextPart) part).getText(), null, null, null, 0));
                }
            }
            LlmRequestOptions options = new LlmRequestBuilder()
                    .setMessages(messages)
                    .setTemperature(config.getTemperature() != null ? config.getTemperature() : DEFAULT_TEMPERATURE)
                    .setTopK(config.getTopK() != null ? config.getTopK() : DEFAULT_TOP_K)
                    .setStopTokens(ImmutableList.of())
                    .setTargetReplyLengthMin(0)
                    .setTargetReplyLengthMax(config.getMaxOutputTokens() != null ? config.getMaxOutputTokens() : DEFAULT_MAX_OUTPUT_TOKENS)
                    .setNumSamples(config.getCandidateCount() != null ? config.getCandidateCount() : 1)
                    .setApplySafetyFilter(true)
                    .setPreferredImageWidth(0)
                    .setPreferredImageHeight(0)
                    .build();
            return new LlmRequest(options, taskQueue);
        }, config.getWorkerExecutor());
        return Futures.transformAsync(request, new ProcessRequestFunction(this, new RequestOptions(), new ModelOptions()),
                MoreExecutors.directExecutor());
    }

    /** Settles the completer with the answer's text; returns the completer's tag. */
    Object processRequest(LlmRequest request, RequestOptions requestOptions, ModelOptions modelOptions,
                          CallbackToFutureAdapter.Completer completer) {
        if (connection == null) {
            completer.setException(AiCoreException.create(GenerativeAIException.ErrorCode.BINDING_FAILURE, "Failed to bind to the AICore service", null));
        } else {
            connection.process(request.getOptions(), completer);
        }
        return "LlmService.processRequest";
    }

    public void close() {
        onDisconnected();
    }

    private void onDisconnected() {
        taskQueue.flush();
    }
}
