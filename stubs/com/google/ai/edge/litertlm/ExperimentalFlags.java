package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's ExperimentalFlags (see Engine): process-wide switches; the stand-in
 * has no speculative decoding, so the switch changes nothing.
 */
public final class ExperimentalFlags {
    public static final ExperimentalFlags INSTANCE = new ExperimentalFlags();

    private ExperimentalFlags() {
    }

    public void setEnableSpeculativeDecoding(boolean enable) {
    }
}
