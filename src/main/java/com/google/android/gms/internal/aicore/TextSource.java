package com.google.android.gms.internal.aicore;

/** A source of text, read each time getText() is called. */
public interface TextSource {
    String getText();
}
