package com.google.ai.edge.litertlm;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for LiteRT-LM's Session (see Engine): raw prompts in, the reply out at once or as a
 * stream of new pieces.
 */
public final class Session {
    private final Engine engine;
    private final AtomicBoolean stop = new AtomicBoolean();

    Session(Engine engine) {
        this.engine = engine;
    }

    public String generateContent(List<InputData> inputs) {
        return engine.reply(text(inputs), Collections.emptyList());
    }

    public void generateContentStream(List<InputData> inputs, ResponseCallback callback) {
        stop.set(false);
        String text = text(inputs);
        engine.stream(() -> engine.reply(text, Collections.emptyList()), stop, callback);
    }

    public void cancelProcess() {
        stop.set(true);
    }

    /**
     * In this stub, close only stops a running stream; the library's close also frees the
     * session's native resources.
     */
    public void close() {
        stop.set(true);
    }

    private static String text(List<InputData> inputs) {
        StringBuilder text = new StringBuilder();
        for (InputData input : inputs) {
            if (input instanceof InputData.Text) {
                text.append(((InputData.Text) input).text);
            }
        }
        return text.toString();
    }
}
