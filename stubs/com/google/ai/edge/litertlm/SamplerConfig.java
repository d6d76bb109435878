package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's SamplerConfig (see Engine): the stand-in's answers are deterministic,
 * so the sampling settings change nothing.
 */
public final class SamplerConfig {
    public SamplerConfig(int topK, double topP, double temperature, int seed) {
    }
}
