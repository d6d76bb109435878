package com.google.ai.edge.litertlm;

import java.util.List;

/**
 * Stand-in for LiteRT-LM's Contents (see Engine): the parts of a Message.
 */
public final class Contents {
    private final List<Content> contents;

    Contents(List<Content> contents) {
        this.contents = contents;
    }

    public List<Content> getContents() {
        return contents;
    }
}
