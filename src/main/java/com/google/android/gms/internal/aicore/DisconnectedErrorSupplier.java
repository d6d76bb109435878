/*
 * Stateless singleton supplier that builds a fresh IPC_ERROR AiCoreException on every get, so each
 * failed future receives its own exception instance.
 */
package com.google.android.gms.internal.aicore;

import com.google.ai.edge.aicore.GenerativeAIException;
import com.google.common.base.Supplier;

final class DisconnectedErrorSupplier implements Supplier {
    static final DisconnectedErrorSupplier INSTANCE = new DisconnectedErrorSupplier();

    @Override
    public final Object get() {
        return AiCoreException.create(GenerativeAIException.ErrorCode.IPC_ERROR, "AICore service disconnected", null);
    }

    private DisconnectedErrorSupplier() {}
}
