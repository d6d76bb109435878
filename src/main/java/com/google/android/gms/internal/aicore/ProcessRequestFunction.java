/*
 * Async step that casts its input to an LlmRequest, hands the service a completer to fulfil, and
 * wraps the resulting future in the request's task queue, so flushing that queue fails it with the
 * disconnected IPC error.
 */
package com.google.android.gms.internal.aicore;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

final class ProcessRequestFunction implements AsyncFunction {
    private final LlmService service;
    private final RequestOptions requestOptions;
    private final ModelOptions modelOptions;

    ProcessRequestFunction(LlmService service, RequestOptions requestOptions, ModelOptions modelOptions) {
        this.service = service;
        this.requestOptions = requestOptions;
        this.modelOptions = modelOptions;
    }

    @Override
    public final ListenableFuture apply(Object input) {
        LlmRequest llmRequest = (LlmRequest) input;

        // The service completes or fails this future through the completer, possibly on another
        // thread.
        ListenableFuture futureMaybeRunningAsync = CallbackToFutureAdapter.getFuture(completer ->
                this.service.processRequest(llmRequest, this.requestOptions, this.modelOptions, completer));
        
        return llmRequest.getTaskQueue().propagate(futureMaybeRunningAsync, DisconnectedErrorSupplier.INSTANCE);
    }
}
