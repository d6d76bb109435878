package com.google.android.gms.internal.aicore;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * DEFAULT_CALLBACK_EXECUTOR is the default callback executor: callbacks run on the thread that
 * settles the request, so a caller that blocks on the result cannot wait on itself.
 */
public final class AiCoreExecutors {
    public static final Executor DEFAULT_CALLBACK_EXECUTOR = MoreExecutors.directExecutor();

    private AiCoreExecutors() {}
}
