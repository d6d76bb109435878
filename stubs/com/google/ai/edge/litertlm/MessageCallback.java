package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's MessageCallback (see Engine): a Conversation's stream; each Message
 * holds the reply's next piece.
 */
public interface MessageCallback {
    void onMessage(Message message);

    void onDone();

    void onError(Throwable throwable);
}
