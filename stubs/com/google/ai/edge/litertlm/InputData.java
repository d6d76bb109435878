package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's InputData (see Engine): one input of a Session.
 */
public abstract class InputData {
    public static final class Text extends InputData {
        final String text;

        public Text(String text) {
            this.text = text;
        }
    }
}
