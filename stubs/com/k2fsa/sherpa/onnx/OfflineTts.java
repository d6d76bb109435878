// Stand-in for sherpa-onnx's offline TTS engine, whose library and native code can't be had here.
// It reads the voice files it is given (a model with its sample_rate metadata, the tokens, and the
// lexicon and espeak-ng data where given) and renders each character of the text as a short tone
// whose pitch follows the character's token id, at the model's sample rate. No speech model runs.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class OfflineTts {
    private static final float SECONDS_PER_CHAR = 0.06f;
    private final Map<Integer, Integer> tokenIds = new HashMap<>();
    private final int sampleRate;
    private final float lengthScale;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) throws IOException {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        String model = new String(Files.readAllBytes(new File(vits.model).toPath()), StandardCharsets.ISO_8859_1);
        int key = model.lastIndexOf("sample_rate");
        if (key < 0) {
            throw new IllegalArgumentException("No sample_rate in the metadata of " + vits.model);
        }
        int start = key + "sample_rate".length();
        while (start < model.length() && !Character.isDigit(model.charAt(start))) start++;
        int end = start;
        while (end < model.length() && Character.isDigit(model.charAt(end))) end++;
        if (end == start) {
            throw new IllegalArgumentException("No sample rate value in " + vits.model);
        }
        sampleRate = Integer.parseInt(model.substring(start, end));
        for (String line : Files.readAllLines(new File(vits.tokens).toPath(), StandardCharsets.UTF_8)) {
            // "<symbol> <id>"; a line whose symbol is a space starts with it.
            int space = line.lastIndexOf(' ');
            String symbol = space <= 0 ? " " : line.substring(0, space);
            // generate looks up single characters; a longer symbol would overwrite its first one's id.
            if (space >= 0 && space < line.length() - 1 && symbol.codePointCount(0, symbol.length()) == 1) {
                tokenIds.put(symbol.codePointAt(0), Integer.parseInt(line.substring(space + 1).trim()));
            }
        }
        for (String path : new String[]{vits.lexicon, vits.dataDir}) {
            if (!path.isEmpty() && !new File(path).exists()) {
                throw new IOException("Missing voice file " + path);
            }
        }
        lengthScale = vits.lengthScale;
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        int perChar = Math.max(1, Math.round(sampleRate * SECONDS_PER_CHAR * lengthScale / speed));
        int[] codePoints = text.codePoints().toArray();
        float[] samples = new float[codePoints.length * perChar];
        for (int c = 0; c < codePoints.length; c++) {
            Integer id = tokenIds.get(codePoints[c]);
            if (id == null) continue; // silence for a character the voice has no token for
            double step = 2 * Math.PI * (110 + 10 * (id % 64)) / sampleRate;
            for (int i = 0; i < perChar; i++) {
                samples[c * perChar + i] = (float) (0.3 * Math.sin(step * i));
            }
        }
        return new GeneratedAudio(samples, sampleRate);
    }

    public void release() {
        tokenIds.clear();
    }

    public static class GeneratedAudio {
        private final float[] samples;
        private final int sampleRate;

        GeneratedAudio(float[] samples, int sampleRate) {
            this.samples = samples;
            this.sampleRate = sampleRate;
        }

        public float[] getSamples() {
            return samples;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }
}
