/*
 * Runs GemmaMeetingAnalyzer end to end with a model file in the files directory. A transcript is
 * cut into chunks, each chunk is summarized, the parts are reduced, and one result or failure
 * reaches the listener. The result arrives after analyze returns, so awaitResult sleeps and idles
 * the main looper until something is recorded. A static start time, runningStartTimeMs, guards one
 * run at a time: a second analyze is refused at once, cancel ends a run, and a run older than ten
 * minutes can be replaced. The planned step count from estimatePlannedInferenceSteps must match
 * the progress that is reported.
 */
package nie.translator.rtranslator.tools.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nie.translator.rtranslator.Global;

@RunWith(RobolectricTestRunner.class)
public class GemmaMeetingAnalyzerTest {
    private final Global global = (Global) RuntimeEnvironment.getApplication();
    /**
     * Successes and failures, the latter prefixed "failure: ", share one list, so each test can
     * assert the whole sequence of callbacks.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Each entry is a (done, total) pair from the progress callback.
     */
    private final List<int[]> progress = new ArrayList<>();

    private final GemmaMeetingAnalyzer.AnalyzeListener listener = new GemmaMeetingAnalyzer.AnalyzeListener() {
        @Override
        public void onFailure(String reason) {
            results.add("failure: " + reason);
        }

        @Override
        public void onSuccess(String markdownSummary) {
            results.add(markdownSummary);
        }
    };

    private void installModel() throws Exception {
        File model = new File(global.getFilesDir(), GemmaMeetingAnalyzer.MODEL_FILE_NAME);
        model.getParentFile().mkdirs();
        // The content begins with LITERTLM, the header the LiteRT-LM model check expects.
        Files.write(model.toPath(), "LITERTLM model".getBytes());
    }

    /**
     * Builds a string of one repeated character, sized to reach the chunk limits.
     */
    private static String line(char c, int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    private void awaitResult() throws InterruptedException {
        // The wait gives up after 60 s without failing, and the caller's assertions then report
        // what arrived. Each pass sleeps so the worker can progress, then runs the main looper 100
        // ms ahead so posted and delayed callbacks fire.
        long deadline = System.currentTimeMillis() + 60_000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void summarizesAMeetingChunkByChunkThenMergesTheParts() throws Exception {
        installModel();
        // Empty, null and blank entries sit among the real lines and must break neither the run
        // nor the step estimate checked at the end.
        List<String> transcript = Arrays.asList(line('甲', 1200), "", null, "  ", line('乙', 500), "决定下周发布。");
        GemmaMeetingAnalyzer analyzer = new GemmaMeetingAnalyzer();
        analyzer.analyze(global, transcript, listener, (done, total) -> progress.add(new int[]{done, total}));
        awaitResult();

        // Exactly one callback is delivered per run.
        assertEquals(1, results.size());
        String summary = results.get(0);
        // Four chunks, each answered by the model; reduced 4 → 3, then the reports are too long to
        // batch and are joined in order.
        assertTrue(summary, summary.startsWith("片段1：You wrote"));
        assertTrue(summary, summary.contains("片段3：") && !summary.contains("片段4：") && summary.contains("决定下周发布。"));
        // The last report has done equal to total, so every planned step was counted.
        int[] last = progress.get(progress.size() - 1);
        assertEquals(last[1], last[0]);
        // The first report comes at zero done and already carries the full estimate.
        assertEquals(0, progress.get(0)[0]);
        assertEquals(GemmaMeetingAnalyzer.estimatePlannedInferenceSteps(transcript), progress.get(0)[1]);
    }

    @Test
    public void aShortMeetingIsOneAnswerOfTheModel() throws Exception {
        installModel();
        new GemmaMeetingAnalyzer().analyze(global, Collections.singletonList("决定下周发布。"), listener);
        awaitResult();
        // The reply echoes the analyzer's prompt, an instruction followed by the transcript. It
        // holds one space, so it counts as 2 words.
        assertEquals(Collections.singletonList("You wrote 2 words: **把转录进行总结，根据转录内容决定总结格式： 决定下周发布。**"), results);
    }

    @Test
    public void withoutAModelItFails() throws Exception {
        // No model is installed in this test, so analyze ends with the not-installed failure.
        new GemmaMeetingAnalyzer().analyze(global, Collections.singletonList("决定下周发布。"), listener);
        awaitResult();
        assertEquals(Collections.singletonList("failure: Gemma 4 E4B/E2B model is not installed"), results);
    }

    @Test
    public void aSecondRunIsRefusedAndCancelEndsTheFirst() throws Exception {
        installModel();
        GemmaMeetingAnalyzer first = new GemmaMeetingAnalyzer();
        // Three 500-char lines keep the first run busy while the second request arrives.
        first.analyze(global, Arrays.asList(line('甲', 500), line('乙', 500), line('丙', 500)), listener);
        new GemmaMeetingAnalyzer().analyze(global, Collections.singletonList("决定下周发布。"), listener);
        // The refusal is recorded before any waiting, so it is delivered during the analyze call
        // itself.
        assertEquals(Collections.singletonList("failure: 转录总结正在运行"), results);

        results.clear();
        // Cancelling yields a single cancellation failure and no summary.
        first.cancel();
        awaitResult();
        assertEquals(Collections.singletonList("failure: 转录总结已取消"), results);
    }

    @Test
    public void aRunPastItsTimeoutLeavesTheLockToTheRunThatReplacedIt() throws Exception {
        installModel();
        List<String> meeting = Arrays.asList(line('甲', 500), line('乙', 500), line('丙', 500), line('丁', 500), line('戊', 500));
        GemmaMeetingAnalyzer stale = new GemmaMeetingAnalyzer();
        stale.analyze(global, meeting, listener);
        // The first run has held the lock for more than ten minutes, and the next starts later.
        Field started = GemmaMeetingAnalyzer.class.getDeclaredField("runningStartTimeMs");
        started.setAccessible(true);
        // The shared start time is backdated by 11 minutes, past the ten-minute limit, so the next
        // analyze takes the lock instead of being refused.
        started.setLong(null, System.currentTimeMillis() - 11 * 60_000L);
        Thread.sleep(5);
        GemmaMeetingAnalyzer current = new GemmaMeetingAnalyzer();
        current.analyze(global, meeting, listener);
        // Ending the stale run reports only its own cancellation.
        stale.cancel();
        awaitResult();
        assertEquals(Collections.singletonList("failure: 转录总结已取消"), results);

        results.clear();
        new GemmaMeetingAnalyzer().analyze(global, Collections.singletonList("决定下周发布。"), listener);
        // A new request is still refused, so the stale run's end did not release the lock that the
        // current run now holds.
        assertEquals(Collections.singletonList("failure: 转录总结正在运行"), results);
        results.clear();
        // The current run is cancelled and awaited so that its worker does not outlive the test.
        current.cancel();
        awaitResult();
    }

    @Test
    public void plansMapStepsThenReduceLayersThenOneFinalStep() {
        // Even an empty transcript plans two steps.
        assertEquals(2, GemmaMeetingAnalyzer.estimatePlannedInferenceSteps(Collections.emptyList()));
        // Each count adds map calls, reduce calls and one final step: 5 + (3 + 2 + 1) + 1 = 12 for
        // five chunks, and 3 + (2 + 1) + 1 = 7 for the single long line.
        List<String> fiveChunks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            fiveChunks.add(line('会', 500));
        }
        // 5 chunks, reduced 5 → 3 → 2 → 1 in 3 + 2 + 1 calls, then the final step.
        assertEquals(12, GemmaMeetingAnalyzer.estimatePlannedInferenceSteps(fiveChunks));
        // A 1,200-character line is cut at 560 characters: three chunks, reduced 3 → 2 → 1.
        assertEquals(7, GemmaMeetingAnalyzer.estimatePlannedInferenceSteps(Collections.singletonList(line('会', 1200))));
    }
}
