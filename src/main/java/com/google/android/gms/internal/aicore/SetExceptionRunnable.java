/*
 * Fails a completer with an error taken from the supplier at run time, so the exception is built
 * only when the task actually runs, such as during a PendingTaskQueue flush.
 */
package com.google.android.gms.internal.aicore;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.base.Supplier;

final class SetExceptionRunnable implements Runnable {
    private final CallbackToFutureAdapter.Completer completer;
    private final Supplier supplier;

    @Override
    public final void run() {
        Throwable error = (Throwable) this.supplier.get();
        this.completer.setException(error);
    }

    SetExceptionRunnable(CallbackToFutureAdapter.Completer completer, Supplier supplier) {
        this.completer = completer;
        this.supplier = supplier;
    }
}
