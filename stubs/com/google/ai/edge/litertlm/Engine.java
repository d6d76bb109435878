package com.google.ai.edge.litertlm;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the LiteRT-LM engine (com.google.ai.edge.litertlm), whose served Android library
 * can't load on this machine. No language model runs here: initialize opens the model file and
 * checks its LITERTLM header, and each request is answered with text computed from its input:
 * the user's text with its word count, and the pixel size of each image. Streams deliver the
 * reply in word-sized pieces, one every PIECE_MILLIS and at most maxNumTokens of them, until
 * cancelProcess or close stops them; a stream stopped by cancelProcess ends, as a cancelled
 * stream does, with onError(CancellationException).
 */
public final class Engine {
    static final long PIECE_MILLIS = 25;
    private final EngineConfig config;
    private volatile boolean open;

    public Engine(EngineConfig config) {
        this.config = config;
    }

    public void initialize() throws IOException {
        byte[] magic = new byte[8];
        try (InputStream input = new FileInputStream(config.modelPath)) {
            if (input.read(magic) < magic.length || !"LITERTLM".equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new IOException("Failed to create engine: not a LiteRT-LM model: " + config.modelPath);
            }
        }
        open = true;
    }

    public Session createSession(SessionConfig sessionConfig) {
        checkOpen();
        return new Session(this);
    }

    public Conversation createConversation(ConversationConfig conversationConfig) {
        checkOpen();
        return new Conversation(this);
    }

    public void close() {
        open = false;
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("Engine is not initialized");
        }
    }

    /**
     * The reply to a prompt and the media parts sent with it. The user's text is what follows the
     * prompt's last "User:" up to its "Assistant:" cue, or the whole prompt.
     */
    String reply(String prompt, List<Content> media) {
        checkOpen();
        StringBuilder reply = new StringBuilder();
        for (Content part : media) {
            if (part instanceof Content.ImageFile) {
                String path = ((Content.ImageFile) part).absolutePath;
                if (config.visionBackend == null) {
                    throw new IllegalStateException("INVALID_ARGUMENT: vision encoder not loaded for " + path);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream image = new FileInputStream(path)) {
                    BitmapFactory.decodeStream(image, null, bounds);
                } catch (IOException e) {
                    throw new IllegalArgumentException("Unreadable image: " + path, e);
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new IllegalArgumentException("Unreadable image: " + path);
                }
                reply.append("The image is **").append(bounds.outWidth).append(" × ").append(bounds.outHeight)
                        .append("** pixels. ");
            } else if (part instanceof Content.AudioFile) {
                reply.append("The recording has ").append(new File(((Content.AudioFile) part).absolutePath).length())
                        .append(" bytes. ");
            }
        }
        String text = prompt == null ? "" : prompt;
        int user = text.lastIndexOf("User:");
        if (user >= 0) {
            text = text.substring(user + "User:".length());
        }
        int cue = text.lastIndexOf("Assistant:");
        if (cue >= 0) {
            text = text.substring(0, cue);
        }
        text = text.trim().replaceAll("\\s+", " ");
        if (!text.isEmpty()) {
            int words = text.split(" ").length;
            reply.append("You wrote ").append(words).append(words == 1 ? " word: **" : " words: **").append(text).append("**");
        }
        return reply.toString().trim();
    }

    /**
     * Computes the reply on a worker thread and hands it on piece by piece, each word with the
     * space after it, then calls onDone; an error or a stop goes to onError instead.
     */
    void stream(Callable<String> reply, AtomicBoolean stop, ResponseCallback callback) {
        new Thread(() -> {
            try {
                String[] pieces = reply.call().split("(?<=\\s)");
                int limit = config.maxNumTokens == null ? pieces.length : Math.min(pieces.length, config.maxNumTokens);
                for (int i = 0; i < limit; i++) {
                    Thread.sleep(PIECE_MILLIS);
                    if (stop.get()) {
                        throw new CancellationException("Process cancelled");
                    }
                    if (!open) {
                        break;
                    }
                    callback.onNext(pieces[i]);
                }
            } catch (Throwable t) {
                callback.onError(t);
                return;
            }
            callback.onDone();
        }, "litertlm-stream").start();
    }
}
