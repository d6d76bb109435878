/*
 * Cancels the wrapped future when run, passing false so a task that is already running is not
 * interrupted.
 */
package com.google.android.gms.internal.aicore;

import com.google.common.util.concurrent.ListenableFuture;

final class CancelFutureRunnable implements Runnable {
    private final ListenableFuture future;

    @Override
    public final void run() {
        this.future.cancel(false);
    }

    CancelFutureRunnable(ListenableFuture future) {
        this.future = future;
    }
}
