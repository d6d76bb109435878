package com.google.android.gms.internal.aicore;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * zza is the default callback executor: callbacks run on the thread that settles the request, so
 * a caller that blocks on the result cannot wait on itself.
 */
public final class zzat {
    public static final Executor zza = MoreExecutors.directExecutor();

    private zzat() {}
}
