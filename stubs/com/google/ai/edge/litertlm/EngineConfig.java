package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's EngineConfig (see Engine): the model file and the engine's limits.
 */
public final class EngineConfig {
    final String modelPath;
    final Backend visionBackend;
    final Integer maxNumTokens;

    public EngineConfig(String modelPath, Backend backend, Backend visionBackend, Backend audioBackend,
                        Integer maxNumTokens, Integer maxNumImages, String cacheDir) {
        this.modelPath = modelPath;
        this.visionBackend = visionBackend;
        this.maxNumTokens = maxNumTokens;
    }
}
