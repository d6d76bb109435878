/*
 * Bridges a finished dependency future into a CallbackToFutureAdapter completer, turning every
 * failure into an AiCoreException, and then drops its pending error task from the PendingTaskQueue
 * that created it.
 */
package com.google.android.gms.internal.aicore;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.ai.edge.aicore.GenerativeAIException;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

final class CompleterFutureCallback implements FutureCallback {
    final Runnable task;
    final CallbackToFutureAdapter.Completer completer;
    final PendingTaskQueue queue;

    CompleterFutureCallback(PendingTaskQueue queue, CallbackToFutureAdapter.Completer completer, Runnable task) {
        this.completer = completer;
        this.task = task;
        this.queue = queue;
    }

    @Override
    public final void onFailure(Throwable error) {
        // AiCoreException passes through unchanged; a cancellation becomes CANCELLED and anything
        // else UNKNOWN, each keeping the original error as its cause.
        if (error instanceof AiCoreException) {
            this.completer.setException(error);
        } else if (error instanceof CancellationException) {
            this.completer.setException(AiCoreException.createWithCause(GenerativeAIException.ErrorCode.CANCELLED, "Operation was cancelled.", error));
        } else {
            this.completer.setException(AiCoreException.createWithCause(GenerativeAIException.ErrorCode.UNKNOWN, "AiCore request could not be completed.", error));
        }
        // Removal comes after completion; if the queue was flushed in between, the remove check
        // still passes because flushed is already set.
        this.queue.remove(this.task);
    }

    @Override
    public final void onSuccess(Object result) {
        this.completer.set(result);
        this.queue.remove(this.task);
    }
}
