/*
 * Summarizes a meeting transcript on the device with a Gemma 4 model run through LiteRT-LM, using
 * a map-reduce scheme. Transcript lines are normalized and packed into chunks of roughly 420 to
 * 560 chars. Each chunk is summarized on its own (map). The partial reports are then merged in
 * batches, layer by layer, until one remains (reduce), and a final pass runs when that result is
 * blank or too short. The work runs on one background thread per instance, and results and
 * progress are posted to the main looper. A static flag lets normally only one run proceed
 * process-wide; it is reclaimed once a run has held it for over ten minutes. When E4B fails with a
 * model invocation error and E2B is installed, the whole summary is redone on E2B.
 */
package nie.translator.rtranslator.tools.meeting;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import nie.translator.rtranslator.Global;
import nie.translator.rtranslator.tools.llm.GemmaAiChatHelper;
import nie.translator.rtranslator.tools.llm.LiteRtLmModelRegistry;
import nie.translator.rtranslator.tools.llm.LiteRtLmModelRegistry.Gemma4Variant;
import nie.translator.rtranslator.tools.llm.LiteRtLmRuntimeBridge;
import nie.translator.rtranslator.tools.llm.PromptTextTrimmer;

/**
 * Each instance owns its executor and cancel flag, while the running lock and its timestamp are
 * static and shared by every instance.
 */
public class GemmaMeetingAnalyzer {

    private static final String TAG = "GemmaMeetingAnalyzer";

    public static final String MODEL_FILE_NAME = "llm/gemma-4-E4B-it.litertlm";
    /**
     * Age after which a held lock counts as stale and is force-reset by the next analyze call; the
     * older task is not stopped by this.
     */
    private static final long RUNNING_TIMEOUT_MS = 10 * 60 * 1000L; // 10 minutes
    /**
     * Head of the transcript kept as fallback text, used for the empty check, the short-transcript
     * fallback and the tail quoted in the final pass prompt.
     */
    private static final int MAX_FALLBACK_TRANSCRIPT_CHARS = 12000;
    /**
     * A chunk is closed only once it holds at least this many chars and the next segment would
     * push it past MAP_CHUNK_MAX_CHARS.
     */
    private static final int MAP_CHUNK_TARGET_CHARS = 420;
    private static final int MAP_CHUNK_MAX_CHARS = 560;
    /**
     * A reduce batch is flushed before it would exceed either three reports or 720 chars,
     * whichever comes first.
     */
    private static final int REDUCE_BATCH_MAX_ITEMS = 3;
    private static final int REDUCE_BATCH_MAX_CHARS = 720;
    /**
     * Assumed length of each map output when steps are counted before real reports exist: 300 +
     * 300 fits in 720, but a third would not, so estimated batches hold two.
     */
    private static final int ESTIMATED_PARTIAL_REPORT_CHARS = 300;
    private static final int MAP_CHUNK_PROMPT_MAX_CHARS = 560;
    /**
     * First-attempt prompt limit when the bridge uses E4B; other variants get 2200, and any retry
     * trims to this value regardless of variant.
     */
    private static final int MAX_SAFE_INFER_PROMPT_CHARS = 1400;
    /**
     * Total attempts per inference; the loop breaks once retry reaches MAX_INFER_RETRIES -
     * RETRY_STEP_RESERVE = 1, so at most one extra attempt follows an empty result.
     */
    private static final int MAX_INFER_RETRIES = 2;
    private static final int RETRY_STEP_RESERVE = 1;
    /**
     * Transcript lines that begin with this marker are dropped before analysis.
     */
    private static final String USER_SUMMARY_LINE_PREFIX = "【用户会议总结】";
    /**
     * Static, so it is shared across all instances; runningStartTimeMs is 0 while no run holds it.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static volatile long runningStartTimeMs = 0L;

    /**
     * For an accepted run, exactly one of these is posted to the main thread. A call rejected
     * because another run holds the lock gets onFailure directly on the calling thread.
     */
    public interface AnalyzeListener {
        void onFailure(String reason);
        void onSuccess(String markdownSummary);
    }

    /**
     * Called on the main thread with completed clamped to 0..total. The total can change mid-run,
     * once estimated reduce steps are replaced by a count from real report sizes, or when a retry
     * on E2B starts over from zero.
     */
    public interface ProgressListener {
        void onProgress(int completedSteps, int totalSteps);
    }

    /** Estimates the total number of LLM inference steps of {@link #analyze}. */
    public static int estimatePlannedInferenceSteps(List<String> finalizedTranscripts) {
        // Uses the same normalization and chunking as a real run. The sum is map steps plus
        // estimated reduce steps plus one final step; for example, 5 chunks give 5 + 6 + 1 = 12.
        List<String> transcriptLines = buildNormalizedTranscriptLinesStatic(finalizedTranscripts);
        // An empty transcript still counts as one chunk, so the estimate is never below 2.
        int chunkCount = Math.max(1, splitMeetingIntoChunksStatic(transcriptLines).size());
        return chunkCount
                + countReduceInferenceSteps(estimatePartialReportSizes(chunkCount))
                + 1;
    }

    /**
     * Single thread, so analyses queued on one instance run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "meeting-analyzer"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Per-instance flag, cleared at the start of each accepted run, so a cancel() issued before
     * analyze has no effect on that run.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public void analyze(@NonNull Global global,
                        @NonNull List<String> finalizedTranscripts,
                        @NonNull AnalyzeListener listener) {
        analyze(global, finalizedTranscripts, listener, null);
    }

    public void analyze(@NonNull Global global,
                        @NonNull List<String> finalizedTranscripts,
                        @NonNull AnalyzeListener listener,
                        @Nullable ProgressListener progressListener) {
        // A lock held for longer than the timeout is cleared so this call can take it. The old
        // task keeps running, but its finally block sees a changed timestamp and leaves the lock
        // alone.
        if (running.get() && runningStartTimeMs > 0
                && System.currentTimeMillis() - runningStartTimeMs > RUNNING_TIMEOUT_MS) {
            Log.w(TAG, "Force-resetting stale meeting analysis lock (timeout exceeded)");
            running.set(false);
        }
        // Atomically takes the lock; a losing caller is answered synchronously, not through the
        // main handler.
        if (!running.compareAndSet(false, true)) {
            listener.onFailure("转录总结正在运行");
            return;
        }
        // The timestamp is set only after the compare-and-set succeeds, so a rejected caller
        // cannot refresh another run's age. It also tells this run whether it still holds the lock.
        final long runStartTimeMs = System.currentTimeMillis();
        runningStartTimeMs = runStartTimeMs;
        cancelled.set(false);
        // Everything below runs on the executor thread; each early return posts a failure and
        // relies on the finally block to free the lock.
        executor.execute(() -> {
            LiteRtLmRuntimeBridge bridge = null;
            try {
                // Prefers E4B when both variants are installed, else E2B; null means neither has a
                // text or media model file.
                Gemma4Variant activeVariant = resolvePreferredModelVariant(global);
                if (activeVariant == null) {
                    postFailure(listener, "Gemma 4 E4B/E2B model is not installed");
                    return;
                }
                File model = resolveModelFile(global, activeVariant);
                if (model == null) {
                    postFailure(listener, "Gemma 4 " + activeVariant.getModelSuffixUpper() + " model is not installed");
                    return;
                }
                // Null, blank and marker-prefixed lines are removed here, so a transcript made
                // only of those is reported as empty.
                List<String> transcriptLines = buildNormalizedTranscriptLines(finalizedTranscripts);
                if (transcriptLines.isEmpty()) {
                    postFailure(listener, "No transcript is available for analysis");
                    return;
                }
                // The shared engines are released before this run's variant is set and the runtime
                // availability is checked.
                bridge = new LiteRtLmRuntimeBridge(global);
                LiteRtLmRuntimeBridge.releaseEngines();
                bridge.setPreferredModelVariant(activeVariant);
                if (!bridge.isRuntimeAvailable()) {
                    String err = bridge.getLastError();
                    // A blank bridge error falls back to a generic message.
                    postFailure(listener, err == null || err.trim().isEmpty() ? "LiteRT-LM runtime is unavailable" : err);
                    return;
                }
                String summary;
                try {
                    summary = summarizeMeetingWithLlm(bridge, transcriptLines, progressListener);
                } catch (MeetingAnalysisException e) {
                    // The E2B path reruns the whole map-reduce from scratch, so progress restarts
                    // at zero; if E2B also fails, its exception reaches the outer catch.
                    if (shouldRetryWithE2B(global, activeVariant, e)) {
                        Log.w(TAG, "Retrying transcript summary with E2B after "
                                + activeVariant.getModelSuffixUpper() + " failure: " + e.getMessage());
                        LiteRtLmRuntimeBridge.releaseEngines();
                        bridge.setPreferredModelVariant(Gemma4Variant.E2B);
                        if (!bridge.isRuntimeAvailable()) {
                            String err = bridge.getLastError();
                            throw new MeetingAnalysisException(
                                    err == null || err.trim().isEmpty() ? "LiteRT-LM E2B runtime is unavailable" : err);
                        }
                        summary = summarizeMeetingWithLlm(bridge, transcriptLines, progressListener);
                    } else {
                        throw e;
                    }
                }
                // Cancellation may arrive after the last internal check, or a short transcript may
                // have turned a cancel into fallback text, so the flag is checked once more before
                // success is posted.
                if (cancelled.get()) {
                    postFailure(listener, "转录总结已取消");
                    return;
                }
                postSuccess(listener, summary);
            } catch (MeetingAnalysisException e) {
                // Analysis failures carry a ready user-facing message; any other throwable gets a
                // prefix added to its own message.
                postFailure(listener, e.getMessage());
            } catch (Throwable t) {
                postFailure(listener, "转录总结失败：" + t.getMessage());
            } finally {
                // A run whose stale lock was force-reset and taken by a newer run leaves the lock
                // and the shared engines to that run.
                boolean ownsLock = runningStartTimeMs == runStartTimeMs;
                // Engines are released only when a bridge was created and this run still owns the
                // lock.
                if (bridge != null && ownsLock) {
                    LiteRtLmRuntimeBridge.releaseEngines();
                }
                if (ownsLock) {
                    running.set(false);
                    runningStartTimeMs = 0L;
                }
            }
        });
    }

    /**
     * Cooperative only: the flag is read before and after each inference and through the stream
     * callback's shouldCancel. The thread is never interrupted, and the listener still gets one
     * failure callback.
     */
    public void cancel() {
        cancelled.set(true);
    }

    private void postSuccess(@NonNull AnalyzeListener listener, @NonNull String summary) {
        mainHandler.post(() -> listener.onSuccess(summary));
    }

    private void postFailure(@NonNull AnalyzeListener listener, String reason) {
        mainHandler.post(() -> listener.onFailure(reason));
    }

    /**
     * Skipped when there is no listener or no positive total; the completed count is clamped so a
     * recount cannot report more than the total.
     */
    private void postProgress(@Nullable ProgressListener listener, int completedSteps, int totalSteps) {
        if (listener == null || totalSteps <= 0) {
            return;
        }
        int safeCompleted = Math.max(0, Math.min(completedSteps, totalSteps));
        mainHandler.post(() -> listener.onProgress(safeCompleted, totalSteps));
    }

    /**
     * Its message is shown to the listener unchanged, and its text also decides whether an E2B
     * retry happens.
     */
    private static class MeetingAnalysisException extends Exception {
        MeetingAnalysisException(@NonNull String message) {
            super(message);
        }
    }

    /**
     * One 300-char placeholder per map chunk; zero chunks give an empty list, which counts as zero
     * reduce steps.
     */
    private static List<Integer> estimatePartialReportSizes(int mapChunkCount) {
        List<Integer> sizes = new ArrayList<>(Math.max(1, mapChunkCount));
        for (int i = 0; i < mapChunkCount; i++) {
            sizes.add(ESTIMATED_PARTIAL_REPORT_CHARS);
        }
        return sizes;
    }

    /**
     * Mirrors the batching of reduceChunkReports, with every merged output assumed to be 300
     * chars. Traced for five 300-char reports: the first layer makes batches of 2, 2 and 1, giving
     * 3 steps; the second makes 2 and 1, giving 2; the third makes one batch of 2, giving 1. That
     * is 6 steps in all.
     */
    private static int countReduceInferenceSteps(@NonNull List<Integer> partialReportSizes) {
        if (partialReportSizes.size() <= 1) {
            return 0;
        }
        List<Integer> current = new ArrayList<>(partialReportSizes);
        int steps = 0;
        while (current.size() > 1) {
            List<Integer> nextLayer = new ArrayList<>();
            List<Integer> batch = new ArrayList<>();
            int batchChars = 0;
            for (int size : current) {
                int normalizedSize = Math.max(0, size);
                // Same flush rule as the real reduce: the current batch is closed before adding an
                // item that would make it exceed three items or 720 chars.
                if (!batch.isEmpty()
                        && (batch.size() >= REDUCE_BATCH_MAX_ITEMS
                        || batchChars + normalizedSize > REDUCE_BATCH_MAX_CHARS)) {
                    steps++;
                    nextLayer.add(ESTIMATED_PARTIAL_REPORT_CHARS);
                    batch.clear();
                    batchChars = 0;
                }
                batch.add(normalizedSize);
                batchChars += normalizedSize;
            }
            if (!batch.isEmpty()) {
                steps++;
                nextLayer.add(ESTIMATED_PARTIAL_REPORT_CHARS);
            }
            // If every item alone exceeds 720 chars, each batch holds one item and the layer does
            // not shrink. Counting stops there, matching the heuristic merge the real reduce falls
            // back to.
            if (nextLayer.isEmpty() || nextLayer.size() == current.size()) {
                break;
            }
            current = nextLayer;
        }
        return steps;
    }

    /**
     * Real report lengths feed the recount after the map stage; each is floored at 80, and a null
     * report counts as 80.
     */
    private static List<Integer> toPartialReportSizes(@NonNull List<String> partialReports) {
        List<Integer> sizes = new ArrayList<>(partialReports.size());
        for (String report : partialReports) {
            sizes.add(Math.max(80, report == null ? 0 : report.trim().length()));
        }
        return sizes;
    }

    @NonNull
    private List<String> buildNormalizedTranscriptLines(@NonNull List<String> finalizedTranscripts) {
        return buildNormalizedTranscriptLinesStatic(finalizedTranscripts);
    }

    @NonNull
    private static List<String> buildNormalizedTranscriptLinesStatic(
            @NonNull List<String> finalizedTranscripts) {
        List<String> lines = new ArrayList<>();
        // Order is kept; lines are trimmed, and null, blank and marker-prefixed entries are
        // skipped.
        for (String line : finalizedTranscripts) {
            if (line == null) {
                continue;
            }
            String normalized = line.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            if (normalized.startsWith(USER_SUMMARY_LINE_PREFIX)) {
                continue;
            }
            lines.add(normalized);
        }
        return lines;
    }

    /**
     * Runs the map stage, then the reduce stage, then an optional final pass, and posts progress
     * after each inference. Every failure is a MeetingAnalysisException, which short transcripts
     * turn into fallback text.
     */
    @NonNull
    private String summarizeMeetingWithLlm(@NonNull LiteRtLmRuntimeBridge bridge,
                                           @NonNull List<String> transcriptLines,
                                           @Nullable ProgressListener progressListener)
            throws MeetingAnalysisException {
        // Built first so the method can refuse empty input, decide on the final pass and build the
        // short-transcript fallback.
        String fallbackTranscript = buildFallbackMeetingText(transcriptLines, MAX_FALLBACK_TRANSCRIPT_CHARS);
        if (fallbackTranscript.trim().isEmpty()) {
            throw new MeetingAnalysisException("没有可总结的转录内容");
        }

        try {
            List<String> chunks = splitMeetingIntoChunks(transcriptLines);
            if (chunks.isEmpty()) {
                throw new MeetingAnalysisException("没有可总结的转录内容");
            }
            // The first progress total relies on the 300-char estimate, because no partial reports
            // exist yet.
            int estimatedReduceSteps = countReduceInferenceSteps(estimatePartialReportSizes(chunks.size()));
            int totalInferenceSteps = chunks.size() + estimatedReduceSteps + 1;
            int completedInferenceSteps = 0;
            postProgress(progressListener, completedInferenceSteps, totalInferenceSteps);

            List<String> partialReports = new ArrayList<>();
            // A cancel stops the map loop between chunks, and the check below then throws.
            for (int index = 0; index < chunks.size() && !cancelled.get(); index++) {
                String chunk = chunks.get(index);
                String prompt = buildChunkAnalysisPrompt(chunk, index + 1, chunks.size());
                String stage = "分段分析 " + (index + 1) + "/" + chunks.size();
                String partial = inferWithRetry(bridge, prompt, stage);
                partial = sanitizeGeneratedSummary(partial, stage);
                partialReports.add(partial);
                completedInferenceSteps++;
                postProgress(progressListener, completedInferenceSteps, totalInferenceSteps);
            }

            if (cancelled.get() || partialReports.isEmpty()) {
                throw new MeetingAnalysisException("转录总结已取消");
            }

            // The total is recomputed from the real report lengths and posted again, so the
            // progress bar may shift once the map stage ends.
            int reduceSteps = countReduceInferenceSteps(toPartialReportSizes(partialReports));
            totalInferenceSteps = chunks.size() + reduceSteps + 1;
            postProgress(progressListener, completedInferenceSteps, totalInferenceSteps);

            String merged = reduceChunkReports(
                    bridge, partialReports, progressListener, completedInferenceSteps, totalInferenceSteps);
            // Completed is set to map plus counted reduce steps, whatever number of reduce
            // inferences actually ran, for example when a heuristic merge ended the reduce early.
            completedInferenceSteps = chunks.size() + reduceSteps;
            postProgress(progressListener, completedInferenceSteps, totalInferenceSteps);
            // The final pass runs only when the transcript text has at least 100 chars and the
            // merged result is a placeholder or shorter than 24 chars. It sends the current
            // summary plus the transcript tail.
            if (fallbackTranscript.trim().length() >= 100 && needsRetry(merged) && !cancelled.get()) {
                String retryPrompt = buildFinalRetryPrompt(merged, fallbackTranscript);
                String finalStage = "最终整理";
                merged = inferWithRetry(bridge, retryPrompt, finalStage);
                merged = sanitizeGeneratedSummary(merged, finalStage);
                postProgress(progressListener, totalInferenceSteps, totalInferenceSteps);
            } else {
                postProgress(progressListener, totalInferenceSteps, totalInferenceSteps);
            }

            return merged;
        } catch (MeetingAnalysisException e) {
            // Short transcripts fall back to a plain summary with the original text instead of failing.
            if (fallbackTranscript.trim().length() < 150) {
                // This catch also receives cancellation and E4B invocation errors. For a
                // transcript under 150 chars they become this fallback text, so no E2B retry
                // follows, and analyze reports a cancel through its own flag check.
                Log.w(TAG, "Gracefully degrading short transcript summary after LLM exception: " + e.getMessage());
                // A 1/1 progress marks the run complete, since the planned total no longer
                // applies.
                postProgress(progressListener, 1, 1);
                return "【会议总结】\n本次会议记录偏短。大模型推理未提取出复杂的段落议程。\n\n【会议原始内容】\n" + fallbackTranscript.trim();
            }
            throw e;
        }
    }

    /**
     * Joins trimmed non-blank lines with newlines and stops after the first line that brings the
     * length to maxChars or more. The result is then cut to maxChars, so it is the head of the
     * transcript.
     */
    @NonNull
    private String buildFallbackMeetingText(@NonNull List<String> transcriptLines, int maxChars) {
        StringBuilder builder = new StringBuilder();
        for (String line : transcriptLines) {
            if (line == null) {
                continue;
            }
            String normalized = line.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(normalized);
            if (builder.length() >= maxChars) {
                break;
            }
        }
        return builder.length() > maxChars
                ? builder.substring(0, maxChars).trim()
                : builder.toString().trim();
    }

    @NonNull
    private List<String> splitMeetingIntoChunks(@NonNull List<String> transcriptLines) {
        return splitMeetingIntoChunksStatic(transcriptLines);
    }

    /**
     * With 420 chars or fewer in total, the target equals that total, so every line ends up in one
     * chunk.
     */
    @NonNull
    private static List<String> splitMeetingIntoChunksStatic(@NonNull List<String> transcriptLines) {
        int totalChars = 0;
        for (String line : transcriptLines) {
            if (line != null) {
                totalChars += line.length();
            }
        }
        int targetChunkChars = totalChars <= MAP_CHUNK_TARGET_CHARS
                ? Math.max(1, totalChars)
                : MAP_CHUNK_TARGET_CHARS;
        List<String> chunks = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (String rawLine : transcriptLines) {
            // Lines longer than 560 chars are pre-split, so no single segment exceeds the hard
            // maximum.
            for (String line : splitLongLineIfNeeded(rawLine, MAP_CHUNK_MAX_CHARS)) {
                if (line.isEmpty()) {
                    continue;
                }
                int nextLength = builder.length() == 0 ? line.length() : builder.length() + 1 + line.length();
                boolean reachedTarget = builder.length() >= targetChunkChars;
                // A chunk closes only when it has reached the target and the next segment would
                // exceed 560. For example, a 400-char chunk still takes a 300-char line and grows
                // to 701 chars; the chunk prompt later trims it to 560.
                if (builder.length() > 0 && nextLength > MAP_CHUNK_MAX_CHARS && reachedTarget) {
                    chunks.add(builder.toString().trim());
                    builder.setLength(0);
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
        }
        if (builder.length() > 0) {
            chunks.add(builder.toString().trim());
        }
        return chunks;
    }

    @NonNull
    private static List<String> splitLongLineIfNeeded(@Nullable String rawLine, int maxChars) {
        List<String> segments = new ArrayList<>();
        if (rawLine == null) {
            return segments;
        }
        String normalized = rawLine.trim();
        if (normalized.isEmpty()) {
            return segments;
        }
        if (normalized.length() <= maxChars) {
            segments.add(normalized);
            return segments;
        }
        String remaining = normalized;
        while (remaining.length() > maxChars) {
            int splitIndex = findSmartSplitIndex(remaining, maxChars);
            // Guards against a split index that would produce an empty head or consume the whole
            // string, which could stall the loop.
            if (splitIndex <= 0 || splitIndex >= remaining.length()) {
                splitIndex = maxChars;
            }
            String segment = remaining.substring(0, splitIndex).trim();
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
            remaining = remaining.substring(splitIndex).trim();
        }
        if (!remaining.isEmpty()) {
            segments.add(remaining);
        }
        return segments;
    }

    /**
     * Scans the first maxChars chars and keeps the last break seen: just after one of the listed
     * punctuation marks, or at a whitespace char. If that break falls before max(40, maxChars /
     * 2), it cuts at maxChars instead. With maxChars 560 and a last comma at index 300, it returns
     * 301; with the only comma at index 100, it returns 560.
     */
    private static int findSmartSplitIndex(@NonNull String text, int maxChars) {
        int minSplitPos = Math.max(40, maxChars / 2);
        int bestSplit = -1;
        for (int i = 0; i < text.length() && i < maxChars; i++) {
            char c = text.charAt(i);
            if (c == '。' || c == '！' || c == '？' || c == ';' || c == '；' || c == ',' || c == '，') {
                bestSplit = i + 1;
            } else if (Character.isWhitespace(c)) {
                bestSplit = i;
            }
        }
        if (bestSplit < minSplitPos) {
            return maxChars;
        }
        return bestSplit;
    }

    @NonNull
    private String buildChunkAnalysisPrompt(@NonNull String chunkText, int chunkIndex, int chunkCount) {
        return buildTranscriptSummaryPrompt(
                PromptTextTrimmer.fitToCharBudget(chunkText, MAP_CHUNK_PROMPT_MAX_CHARS, true));
    }

    @NonNull
    private String buildReducePrompt(@NonNull List<String> partialReports) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < partialReports.size(); i++) {
            builder.append("分段纪要").append(i + 1).append("：\n")
                    .append(partialReports.get(i))
                    .append("\n\n");
        }
        return buildTranscriptSummaryPrompt(builder.toString().trim());
    }

    @NonNull
    private String buildFinalRetryPrompt(@NonNull String currentSummary, @NonNull String fallbackTranscript) {
        return buildTranscriptSummaryPrompt(
                "当前总结：\n" + currentSummary
                        + "\n\n"
                        + "转录：\n"
                        + (fallbackTranscript.length() > 560
                        ? fallbackTranscript.substring(Math.max(0, fallbackTranscript.length() - 560))
                        : fallbackTranscript));
    }

    @NonNull
    private String buildTranscriptSummaryPrompt(@NonNull String transcriptText) {
        return "把转录进行总结，根据转录内容决定总结格式：\n"
                + transcriptText.trim();
    }

    @NonNull
    private String reduceChunkReports(@NonNull LiteRtLmRuntimeBridge bridge,
                                      @NonNull List<String> partialReports,
                                      @Nullable ProgressListener progressListener,
                                      int completedInferenceStepsBefore,
                                      int totalInferenceSteps)
            throws MeetingAnalysisException {
        if (partialReports.isEmpty()) {
            throw new MeetingAnalysisException("没有可合并的分段摘要");
        }
        if (partialReports.size() == 1) {
            return sanitizeGeneratedSummary(partialReports.get(0), "合并分析");
        }

        int inferenceStepsCompleted = completedInferenceStepsBefore;
        List<String> currentReports = new ArrayList<>(partialReports);
        // On cancel the loop exits and the first report of the current layer is returned; the
        // caller skips the final pass and analyze reports the cancel.
        while (currentReports.size() > 1 && !cancelled.get()) {
            List<String> nextLayer = new ArrayList<>();
            List<String> batch = new ArrayList<>();
            int batchChars = 0;
            int batchIndex = 1;
            for (String report : currentReports) {
                String normalized = report == null ? "" : report.trim();
                // Blank reports are skipped here, which the step estimate does not do.
                if (normalized.isEmpty()) {
                    continue;
                }
                int projectedChars = batchChars + normalized.length();
                if (!batch.isEmpty()
                        && (batch.size() >= REDUCE_BATCH_MAX_ITEMS
                        || projectedChars > REDUCE_BATCH_MAX_CHARS)) {
                    nextLayer.add(runReduceBatch(bridge, batch, batchIndex));
                    batch.clear();
                    batchChars = 0;
                    batchIndex++;
                    inferenceStepsCompleted++;
                    postProgress(progressListener, inferenceStepsCompleted, totalInferenceSteps);
                }
                batch.add(normalized);
                batchChars += normalized.length();
            }
            if (!batch.isEmpty()) {
                nextLayer.add(runReduceBatch(bridge, batch, batchIndex));
                inferenceStepsCompleted++;
                postProgress(progressListener, inferenceStepsCompleted, totalInferenceSteps);
            }
            // Only reached when every report was blank; the heuristic merge of blanks is empty, so
            // sanitizing throws.
            if (nextLayer.isEmpty()) {
                return mergeReportsHeuristically(currentReports);
            }
            // A layer that did not shrink means every batch held one report, so the outputs are
            // joined without further inference.
            if (nextLayer.size() == currentReports.size()) {
                return mergeReportsHeuristically(nextLayer);
            }
            currentReports = nextLayer;
        }

        return currentReports.get(0);
    }

    @NonNull
    private String runReduceBatch(@NonNull LiteRtLmRuntimeBridge bridge,
                                  @NonNull List<String> batch,
                                  int batchIndex)
            throws MeetingAnalysisException {
        // The stage label carries the batch index within the current layer only, so labels repeat
        // across layers.
        String prompt = buildReducePrompt(batch);
        String stage = "合并分析 " + batchIndex;
        String merged = inferWithRetry(bridge, prompt, stage);
        return sanitizeGeneratedSummary(merged, stage);
    }

    @NonNull
    private String mergeReportsHeuristically(@NonNull List<String> reports)
            throws MeetingAnalysisException {
        StringBuilder builder = new StringBuilder();
        int segmentIndex = 1;
        for (String report : reports) {
            if (report == null) {
                continue;
            }
            String normalized = report.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            builder.append("片段").append(segmentIndex).append("：").append(normalized);
            segmentIndex++;
        }
        String merged = builder.toString();
        return sanitizeGeneratedSummary(merged, "启发式合并");
    }

    @NonNull
    private String inferWithRetry(@NonNull LiteRtLmRuntimeBridge bridge,
                                  @NonNull String initialPrompt,
                                  @NonNull String stage)
            throws MeetingAnalysisException {
        String currentPrompt = initialPrompt;
        String lastError = null;
        for (int retry = 0; retry < MAX_INFER_RETRIES; retry++) {
            // Check cancellation before every request
            if (cancelled.get()) {
                throw new MeetingAnalysisException("转录总结已取消");
            }

            if (retry == 0) {
                // Non-E4B variants get the larger 2200-char budget.
                int safeMax = bridge.getPreferredModelVariant() ==
                        Gemma4Variant.E4B ? MAX_SAFE_INFER_PROMPT_CHARS : 2200;
                if (currentPrompt.length() > safeMax) {
                    Log.i(TAG, "Pre-emptively trimming meeting summary prompt from "
                            + currentPrompt.length() + " to " + safeMax
                            + " chars for variant " +
                            bridge.getPreferredModelVariant().getModelSuffixUpper());
                    currentPrompt = PromptTextTrimmer.fitToCharBudget(
                            currentPrompt, safeMax, true);
                }
            }

            String output = bridge.completeTextViaConversation(
                    currentPrompt,
                    new GemmaAiChatHelper.StreamCallback() {
                        @Override
                        public void onPartialText(@NonNull String partialText) {
                            // no-op
                        }

                        @Override
                        public boolean shouldCancel() {
                            return cancelled.get();
                        }
                    }
            );
            
            // Checked after the call so output produced during a cancel is not returned.
            if (cancelled.get()) {
                throw new MeetingAnalysisException("转录总结已取消");
            }
            
            String normalized = output == null ? "" : output.trim();
            if (!normalized.isEmpty()) {
                return normalized;
            }
            lastError = bridge.getLastError();
            Log.w(TAG, "Meeting infer returned empty output stage=" + stage
                    + " attempt=" + (retry + 1)
                    + " promptChars=" + currentPrompt.length()
                    + " reason=" + lastError);
            // Traced: when retry is 0, the condition 0 >= 1 is false, so a matching error leads to
            // another attempt; when retry is 1, the loop always breaks.
            if (!isModelInvocationError(lastError) || retry >= MAX_INFER_RETRIES - RETRY_STEP_RESERVE) {
                break;
            }
            Log.w(TAG, "Meeting infer retry due to invoke error: " + lastError);
            LiteRtLmRuntimeBridge.releaseEngines();
            if (currentPrompt.length() > MAX_SAFE_INFER_PROMPT_CHARS) {
                currentPrompt = PromptTextTrimmer.fitToCharBudget(
                        currentPrompt, MAX_SAFE_INFER_PROMPT_CHARS, true);
            }
        }
        // The message reports the original prompt length, not the trimmed one.
        throw new MeetingAnalysisException(
                buildInferenceFailureMessage(stage, initialPrompt.length(), lastError));
    }

    @NonNull
    private String buildInferenceFailureMessage(@NonNull String stage,
                                                int promptChars,
                                                @Nullable String lastError) {
        // A blank error gets a default reason, so the message always names the stage and the
        // prompt size.
        String reason = lastError == null || lastError.trim().isEmpty()
                ? "模型返回空内容，LiteRT 未提供具体错误"
                : lastError.trim();
        return "转录总结失败：模型推理没有返回有效内容。"
                + "阶段：" + stage + "；Prompt字符数：" + promptChars + "；错误：" + reason;
    }

    /**
     * Case-insensitive substring match against fixed markers; null or blank text is never an
     * invocation error. Also applied to exception messages, which embed the bridge error text.
     */
    private boolean isModelInvocationError(@Nullable String lastError) {
        if (lastError == null || lastError.trim().isEmpty()) {
            return false;
        }
        String normalized = lastError.trim().toLowerCase(Locale.US);
        return normalized.contains("failed to invoke")
                || normalized.contains("status code: 13")
                || normalized.contains("compiled model")
                || normalized.contains("litertlmjniexception")
                || normalized.contains("out of memory")
                || normalized.contains("oom");
    }

    @NonNull
    private String sanitizeGeneratedSummary(@NonNull String raw, @NonNull String stage)
            throws MeetingAnalysisException {
        // Code-fence markers are stripped before validation, so a fenced reply is judged on its
        // content.
        String sanitized = raw
                .replace("```json", "")
                .replace("```", "")
                .trim();
        if (isInvalidSummary(sanitized)) {
            throw new MeetingAnalysisException(
                    "转录总结失败：模型返回 None，未生成有效总结。阶段：" + stage);
        }
        // Only the first 160 chars of the raw output are quoted in the message.
        if (isAllUnknownSummary(sanitized)) {
            throw new MeetingAnalysisException(
                    "转录总结失败：模型输出过于空泛，未生成有效总结。阶段：" + stage
                            + "；模型原始输出："
                            + PromptTextTrimmer.fitToCharBudget(raw, 160, false));
        }
        return sanitized;
    }

    /**
     * True for blank text, for None or null in any case, and for either of the two placeholder
     * words written exactly.
     */
    private boolean isInvalidSummary(@NonNull String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty()
                || "None".equalsIgnoreCase(trimmed)
                || "null".equalsIgnoreCase(trimmed)
                || "未明确".equals(trimmed)
                || "无".equals(trimmed);
    }

    /**
     * Used only to decide on the final pass; text shorter than 24 chars after trimming counts as
     * too thin.
     */
    private boolean needsRetry(@NonNull String text) {
        if (isInvalidSummary(text)) return true;
        return text.trim().length() < 24;
    }

    /**
     * Removes the heading words, colons, full stops, semicolons, newlines and spaces, then checks
     * that the remainder is made only of placeholder words. For example, a reply with two headings
     * whose values are the two placeholders strips to those words, then to empty, and returns
     * true. Text made only of headings and punctuation strips to empty and is not flagged here.
     */
    private boolean isAllUnknownSummary(@NonNull String text) {
        String withoutHeadings = text
                .replace("核心内容", "")
                .replace("任务与负责人", "")
                .replace("注意事项", "")
                .replace("时间与汇报", "")
                .replace("：", "")
                .replace(":", "")
                .replace("。", "")
                .replace("；", "")
                .replace(";", "")
                .replace("\n", "")
                .replace(" ", "")
                .trim();
        return !withoutHeadings.isEmpty()
                && withoutHeadings.replace("未明确", "")
                .replace("无", "").isEmpty();
    }

    /**
     * True only when the failed variant was E4B, the message matches an invocation-error marker
     * and an E2B model file is present.
     */
    private boolean shouldRetryWithE2B(@NonNull Global global,
                                       @NonNull Gemma4Variant failedVariant,
                                       @NonNull MeetingAnalysisException error) {
        return failedVariant == Gemma4Variant.E4B
                && isModelInvocationError(error.getMessage())
                && resolveModelFile(global, Gemma4Variant.E2B) != null;
    }

    @Nullable
    private Gemma4Variant resolvePreferredModelVariant(@NonNull Global global) {
        if (resolveModelFile(global, Gemma4Variant.E4B) != null) {
            return Gemma4Variant.E4B;
        }
        if (resolveModelFile(global, Gemma4Variant.E2B) != null) {
            return Gemma4Variant.E2B;
        }
        return null;
    }

    /**
     * Looks for the text model file first and falls back to the media model file for the same
     * variant.
     */
    @Nullable
    private File resolveModelFile(@NonNull Global global, @NonNull Gemma4Variant variant) {
        File text = LiteRtLmModelRegistry.resolveInstalledTextModelFile(global, variant);
        if (text != null) {
            return text;
        }
        return LiteRtLmModelRegistry.resolveInstalledMediaModelFile(global, variant);
    }
}
