/*
 * Collects generation settings for an LLM request and builds an LlmRequestImpl only once every
 * setting has been supplied. Each primitive setter records itself in one bit of initBits, while
 * the two lists count as given once non-null; build either returns the request or throws
 * IllegalStateException naming every missing property. Setters return the builder so calls can
 * chain.
 */
package com.google.android.gms.internal.aicore;

import com.google.common.collect.ImmutableList;

import java.util.List;

final class LlmRequestBuilder extends LlmRequestBuilderBase {
    private ImmutableList messages;
    private float temperature;
    private int topK;
    private ImmutableList stopTokens;
    private int targetReplyLengthMin;
    private int targetReplyLengthMax;
    private int numSamples;
    private LlmSamplerConfig samplerConfig;
    private boolean applySafetyFilter;
    /**
     * One bit per flagged setter: 1 temperature, 2 topK, 4 reply length min, 8 reply length max,
     * 16 numSamples, 32 safety filter, 64 image width, 128 image height.
     */
    private byte initBits;

    @Override
    public final LlmRequestBuilderBase setMessages(List messages) {
        // Copies into an ImmutableList, so later changes to the caller's list do not reach the
        // request; Guava's copyOf rejects null elements.
        this.messages = ImmutableList.copyOf(messages);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setTemperature(float temp) {
        this.temperature = temp;
        this.initBits = (byte) (this.initBits | 1);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setTopK(int topK) {
        this.topK = topK;
        this.initBits = (byte) (this.initBits | 2);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setStopTokens(List stopTokens) {
        this.stopTokens = ImmutableList.copyOf(stopTokens);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setTargetReplyLengthMin(int lengthMin) {
        this.targetReplyLengthMin = lengthMin;
        this.initBits = (byte) (this.initBits | 4);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setTargetReplyLengthMax(int lengthMax) {
        this.targetReplyLengthMax = lengthMax;
        this.initBits = (byte) (this.initBits | 8);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setNumSamples(int numSamples) {
        this.numSamples = numSamples;
        this.initBits = (byte) (this.initBits | 16);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setSamplerConfig(LlmSamplerConfig config) {
        // No bit is set for the sampler config, so build accepts it even if it was never set.
        this.samplerConfig = config;
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setApplySafetyFilter(boolean apply) {
        this.applySafetyFilter = apply;
        this.initBits = (byte) (this.initBits | 32);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setPreferredImageWidth(int width) {
        // Only the flag is recorded; build passes 0 for both image dimensions.
        this.initBits = (byte) (this.initBits | 64);
        return this;
    }

    @Override
    public final LlmRequestBuilderBase setPreferredImageHeight(int height) {
        this.initBits = (byte) (this.initBits | 128);
        return this;
    }

    @Override
    public final LlmRequestOptions build() {
        // A byte with all eight bits set reads as -1, so this holds only after every flagged
        // setter has run at least once.
        if (this.initBits == -1 && this.messages != null && this.stopTokens != null) {
            return new LlmRequestImpl(this.messages, this.temperature, this.topK, this.stopTokens, this.targetReplyLengthMin, this.targetReplyLengthMax, this.numSamples, this.samplerConfig, this.applySafetyFilter, 0, 0, null, null);
        }
        // Example: with both lists set and only temperature and topK called, initBits is 3 and the
        // message names targetReplyLengthMin through preferredImageHeight.
        StringBuilder sb = new StringBuilder();
        if (this.messages == null) {
            sb.append(" messages");
        }
        if ((this.initBits & 1) == 0) {
            sb.append(" temperature");
        }
        if ((this.initBits & 2) == 0) {
            sb.append(" topK");
        }
        if (this.stopTokens == null) {
            sb.append(" stopTokensList");
        }
        if ((this.initBits & 4) == 0) {
            sb.append(" targetReplyLengthMin");
        }
        if ((this.initBits & 8) == 0) {
            sb.append(" targetReplyLengthMax");
        }
        if ((this.initBits & 16) == 0) {
            sb.append(" numSamples");
        }
        if ((this.initBits & 32) == 0) {
            sb.append(" shouldApplySafetyFilter");
        }
        if ((this.initBits & 64) == 0) {
            sb.append(" preferredImageWidth");
        }
        if ((this.initBits & 128) == 0) {
            sb.append(" preferredImageHeight");
        }
        throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
    }
}
