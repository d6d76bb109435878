/*
 * Ties request futures to a shared failure signal: propagate wraps a dependency and queues an
 * error task, and flush fails every still-open wrapper. The queue stays flushed, so later
 * propagate calls fail at once; each completer keeps whichever outcome arrives first.
 */
package com.google.android.gms.internal.aicore;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.base.Supplier;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;

public final class PendingTaskQueue {
    private final List pending = new ArrayList();
    private boolean flushed;
    private final Object lock = new Object();

    final ListenableFuture propagate(ListenableFuture dependency, Supplier errorSupplier) {
        return CallbackToFutureAdapter.getFuture(completer -> {
            CancelFutureRunnable cancelTask = new CancelFutureRunnable(dependency);
            // Cancelling the returned future cancels the dependency too, on the cancelling thread.
            completer.addCancellationListener(cancelTask, MoreExecutors.directExecutor());

            Runnable setExceptionTask = new SetExceptionRunnable(completer, errorSupplier);
            synchronized (lock) {
                if (flushed) {
                    setExceptionTask.run();
                } else {
                    pending.add(setExceptionTask);
                }
            }
            Futures.addCallback(dependency, new CompleterFutureCallback(PendingTaskQueue.this, completer, setExceptionTask), MoreExecutors.directExecutor());
            // The returned string is the debug tag the adapter shows in the future's toString.
            return "FailureSignal.propagate";
        });
    }

    final void flush() {
        List copy;
        synchronized (lock) {
            flushed = true;
            // Snapshot and clear under the lock, then run tasks outside it, so completer listeners
            // never run while the lock is held.
            copy = ImmutableList.copyOf(pending);
            pending.clear();
        }
        for (int i = 0, size = copy.size(); i < size; i++) {
            ((Runnable) copy.get(i)).run();
        }
    }

    final void remove(Runnable task) {
        synchronized (lock) {
            // After a flush the list is empty, so removal may find nothing; otherwise the task
            // must still be present or Verify throws.
            Verify.verify(pending.remove(task) || flushed);
        }
    }
}
