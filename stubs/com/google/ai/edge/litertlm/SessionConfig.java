package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's SessionConfig (see Engine).
 */
public final class SessionConfig {
    public SessionConfig(SamplerConfig samplerConfig) {
    }
}
