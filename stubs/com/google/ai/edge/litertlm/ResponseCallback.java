package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's ResponseCallback (see Engine): a Session's stream, one new piece of
 * text at a time.
 */
public interface ResponseCallback {
    void onNext(String response);

    void onDone();

    void onError(Throwable throwable);
}
