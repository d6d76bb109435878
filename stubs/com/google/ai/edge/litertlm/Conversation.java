package com.google.ai.edge.litertlm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for LiteRT-LM's Conversation (see Engine): a Message of text, image and audio parts in,
 * a text Message out at once, or as a stream of Messages each holding the reply's next piece.
 */
public final class Conversation {
    private final Engine engine;
    private final AtomicBoolean stop = new AtomicBoolean();

    Conversation(Engine engine) {
        this.engine = engine;
    }

    public Message sendMessage(Message message, Map<String, Object> extraContext) {
        return textMessage(reply(message));
    }

    public void sendMessageAsync(Message message, MessageCallback callback, Map<String, Object> extraContext) {
        stop.set(false);
        engine.stream(() -> reply(message), stop, new ResponseCallback() {
            @Override
            public void onNext(String piece) {
                callback.onMessage(textMessage(piece));
            }

            @Override
            public void onDone() {
                callback.onDone();
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    public void cancelProcess() {
        stop.set(true);
    }

    /**
     * In this stub, close only stops a running stream; the library's close also frees the
     * conversation's native resources.
     */
    public void close() {
        stop.set(true);
    }

    private String reply(Message message) {
        StringBuilder text = new StringBuilder();
        List<Content> media = new ArrayList<>();
        for (Content part : message.getContents().getContents()) {
            if (part instanceof Content.Text) {
                text.append(((Content.Text) part).getText());
            } else {
                media.add(part);
            }
        }
        return engine.reply(text.toString(), media);
    }

    private static Message textMessage(String text) {
        return Message.Companion.of(Collections.singletonList(new Content.Text(text)));
    }
}
