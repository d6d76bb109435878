/*
 * Message parts held as plain text or an image or audio file path.
 */
package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's Content (see Engine): one part of a conversation Message.
 */
public abstract class Content {
    public static final class Text extends Content {
        private final String text;

        public Text(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static final class ImageFile extends Content {
        final String absolutePath;

        public ImageFile(String absolutePath) {
            this.absolutePath = absolutePath;
        }
    }

    public static final class AudioFile extends Content {
        final String absolutePath;

        public AudioFile(String absolutePath) {
            this.absolutePath = absolutePath;
        }
    }
}
