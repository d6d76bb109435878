/*
 * LlmService.generateText chains every setter here except setSamplerConfig on one builder. It then
 * calls build() and wraps the options in an LlmRequest. Each setter returns the builder so the
 * calls chain.
 */
package com.google.android.gms.internal.aicore;

import java.util.List;

/** Builds the options of one request; build() fails while a required property is unset. */
abstract class LlmRequestBuilderBase {
    public abstract LlmRequestBuilderBase setMessages(List messages);

    public abstract LlmRequestBuilderBase setTemperature(float temp);

    public abstract LlmRequestBuilderBase setTopK(int topK);

    public abstract LlmRequestBuilderBase setStopTokens(List stopTokens);

    public abstract LlmRequestBuilderBase setTargetReplyLengthMin(int lengthMin);

    public abstract LlmRequestBuilderBase setTargetReplyLengthMax(int lengthMax);

    public abstract LlmRequestBuilderBase setNumSamples(int numSamples);

    /**
     * generateText never calls this. The test's build() message does not list it among the missing
     * properties, so build() succeeds while it is unset.
     */
    public abstract LlmRequestBuilderBase setSamplerConfig(LlmSamplerConfig config);

    public abstract LlmRequestBuilderBase setApplySafetyFilter(boolean apply);

    public abstract LlmRequestBuilderBase setPreferredImageWidth(int width);

    public abstract LlmRequestBuilderBase setPreferredImageHeight(int height);

    /**
     * Throws IllegalStateException naming each unset required property. The test sets only three
     * and gets the other seven listed.
     */
    public abstract LlmRequestOptions build();
}
