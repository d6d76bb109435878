package com.google.ai.edge.litertlm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LiteRT-LM's Message (see Engine): a conversation turn made of Content parts.
 */
public final class Message {
    public static final Companion Companion = new Companion();
    private final Contents contents;

    private Message(List<Content> contents) {
        this.contents = new Contents(new ArrayList<>(contents));
    }

    public Contents getContents() {
        return contents;
    }

    public static final class Companion {
        private Companion() {
        }

        public Message of(List<Content> contents) {
            return new Message(contents);
        }
    }
}
