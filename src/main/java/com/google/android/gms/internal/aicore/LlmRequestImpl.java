package com.google.android.gms.internal.aicore;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Keeps what the service reads: the messages and the longest reply. The last two arguments have no
 * setter in the builder, which passes null for them.
 */
final class LlmRequestImpl extends LlmRequestOptions {
    private final ImmutableList messages;
    private final int targetReplyLengthMax;

    LlmRequestImpl(ImmutableList messages, float temperature, int topK, ImmutableList stopTokens,
                   int targetReplyLengthMin, int targetReplyLengthMax, int numSamples,
                   LlmSamplerConfig samplerConfig, boolean applySafetyFilter, int preferredImageWidth,
                   int preferredImageHeight, Object unsetA, Object unsetB) {
        this.messages = messages;
        this.targetReplyLengthMax = targetReplyLengthMax;
    }

    @Override
    List getMessages() {
        return this.messages;
    }

    @Override
    int getTargetReplyLengthMax() {
        return this.targetReplyLengthMax;
    }
}
