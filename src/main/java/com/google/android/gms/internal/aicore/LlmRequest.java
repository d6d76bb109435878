package com.google.android.gms.internal.aicore;

/** A built request on its way to the service, with the task queue of the connection it uses. */
final class LlmRequest {
    private final LlmRequestOptions options;
    private final PendingTaskQueue taskQueue;

    LlmRequest(LlmRequestOptions options, PendingTaskQueue taskQueue) {
        this.options = options;
        this.taskQueue = taskQueue;
    }

    LlmRequestOptions getOptions() {
        return this.options;
    }

    PendingTaskQueue getTaskQueue() {
        return this.taskQueue;
    }
}
