// Stand-in for ML Kit's language identification (its bundled model isn't served, and the served
// library runs only through Play services on a device). The served optimaize language-detector
// does the identification, on a background thread; the served play-services-tasks carries the
// result, whose listeners run on the main thread. Candidates are languages without region, most
// confident first, those below the client's threshold left out, and "und" alone when none is left.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class LanguageIdentifier implements Closeable {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "language-identification");
        thread.setDaemon(true);
        return thread;
    });
    private static LanguageDetector detector;
    private final float confidenceThreshold;

    LanguageIdentifier(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
        return Tasks.call(EXECUTOR, () -> {
            // The detector tells regional variants apart (zh-CN, zh-TW); one language, one candidate.
            Map<String, Float> byLanguage = new HashMap<>();
            for (DetectedLanguage language : detector().getProbabilities(
                    CommonTextObjectFactories.forDetectingShortCleanText().forText(text))) {
                byLanguage.merge(language.getLocale().getLanguage(), (float) language.getProbability(), Float::sum);
            }
            List<IdentifiedLanguage> candidates = new ArrayList<>();
            byLanguage.forEach((tag, confidence) -> {
                if (confidence >= confidenceThreshold) {
                    candidates.add(new IdentifiedLanguage(tag, confidence));
                }
            });
            candidates.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
            if (candidates.isEmpty()) {
                candidates.add(new IdentifiedLanguage("und", 1f));
            }
            return candidates;
        });
    }

    /**
     * The language profiles are read once, on the identification thread, and shared by all clients.
     */
    private static LanguageDetector detector() {
        if (detector == null) {
            try {
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                        .probabilityThreshold(0)
                        .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                        .build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return detector;
    }

    /**
     * Holds nothing that needs releasing: the detector is shared.
     */
    @Override
    public void close() {
    }
}
