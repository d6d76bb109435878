package com.google.android.gms.internal.aicore;

import com.google.common.base.Supplier;

/**
 * Each call builds a new code 6 disconnect exception for one pending request.
 */
final class DisconnectedErrorSupplier implements Supplier {
    static final DisconnectedErrorSupplier INSTANCE = new DisconnectedErrorSupplier();

    @Override
    public final Object get() {
        int serviceStatus = LlmService.serviceStatus;
        return AiCoreException.create(6, "AICore service disconnected", null);
    }

    private DisconnectedErrorSupplier() {}
}
