package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's Backend (the served engine can't load here): where a model part runs.
 * Both kinds run the stand-in Engine on the JVM.
 */
public abstract class Backend {
    public static final class CPU extends Backend {
    }

    public static final class GPU extends Backend {
    }
}
