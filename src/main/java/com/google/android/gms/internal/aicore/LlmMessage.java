package com.google.android.gms.internal.aicore;

import android.graphics.Bitmap;
import android.net.Uri;

/** One message of a request: its role (0 user, 1 model) and its text, with optional media. */
abstract class LlmMessage {
    public abstract int getRole();

    public abstract String getMessage();

    public abstract Bitmap getBitmap();

    public abstract Uri getImageEmbedding();

    public abstract Uri getUriToWrite();

    public abstract int getType();
}
