/*
 * Immutable text message holding only a role and a string; the image and URI accessors always
 * return null and the type is always 0. Equality, hashing and toString use just the role and
 * message, so it equals any LlmMessage with the same pair.
 */
package com.google.android.gms.internal.aicore;

import android.graphics.Bitmap;
import android.net.Uri;

final class LlmMessageImpl extends LlmMessage {
    private final int role;
    private final String message;

    LlmMessageImpl(int role, String message, Bitmap bitmap, Uri imageEmbedding, Uri uriToWrite, int type) {
        this.role = role;
        this.message = message;
    }

    @Override
    public final int getRole() {
        return this.role;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }

    @Override
    public final Bitmap getBitmap() {
        return null;
    }

    @Override
    public final Uri getImageEmbedding() {
        return null;
    }

    @Override
    public final Uri getUriToWrite() {
        return null;
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LlmMessage) {
            LlmMessage llmMessage = (LlmMessage) obj;
            // Requires a non-null message; a null one throws NullPointerException here and in
            // hashCode.
            if (this.role == llmMessage.getRole() && this.message.equals(llmMessage.getMessage())) {
                llmMessage.getBitmap();
                llmMessage.getImageEmbedding();
                llmMessage.getUriToWrite();
                llmMessage.getType();
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the role and the message hash with fixed odd multipliers; the int products wrap on
        // overflow, which only scrambles the bits, and the result stays consistent with equals.
        return (this.message.hashCode() ^ ((this.role ^ 1000003) * 1000003)) * 1525764945;
    }

    @Override
    public final String toString() {
        return "LlmMessage{role=" + this.role + ", message=" + this.message + ", bitmap=" + "null" + ", imageEmbedding=" + "null" + ", uriToWrite=" + "null" + ", type=0}";
    }
}
