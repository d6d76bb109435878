/*
 * Robolectric tests of the AICore client pipeline. They cover required-property checks in the
 * request builder and how LlmService fails requests when its connection drops. They check how
 * PendingTaskQueue turns a service future's outcome into AiCoreException codes, and how
 * GenerativeAIException.from maps codes to exception classes. The tests steer the connection
 * through static flags on AiCoreServiceConnection, set just before the call they affect.
 */
package com.google.android.gms.internal.aicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.ai.edge.aicore.ConnectionException;
import com.google.ai.edge.aicore.Content;
import com.google.ai.edge.aicore.DownloadException;
import com.google.ai.edge.aicore.GenerationConfig;
import com.google.ai.edge.aicore.GenerativeAIException;
import com.google.ai.edge.aicore.GenerativeModel;
import com.google.ai.edge.aicore.InferenceException;
import com.google.ai.edge.aicore.PreparationException;
import com.google.ai.edge.aicore.UnknownException;
import com.google.ai.edge.aicore.java.GenerativeModelFutures;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AiCorePipelineTest {
    static Content prompt(String text) {
        return new Content.Builder().addText(text).build();
    }

    static GenerationConfig config() {
        GenerationConfig.Builder builder = new GenerationConfig.Builder();
        builder.setContext(RuntimeEnvironment.getApplication());
        // A direct worker executor builds the request on the calling thread, so no other thread is
        // involved before the request reaches the connection.
        builder.setWorkerExecutor(MoreExecutors.newDirectExecutorService());
        return builder.build();
    }

    /**
     * Returns the cause of a failed future. A future that succeeds fails the test; one still
     * running after ten seconds throws TimeoutException out of the test.
     */
    static Throwable failure(Future<?> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("the future did not fail");
    }

    @Test
    public void builderNamesEveryMissingProperty() {
        LlmRequestBuilderBase builder = new LlmRequestBuilder().setMessages(ImmutableList.of()).setTemperature(0.5f).setTopK(3);
        IllegalStateException e = assertThrows(IllegalStateException.class, builder::build);
        // Each missing property appears in setter order under its own name, such as stopTokensList
        // for setStopTokens. Sampler config is absent because build() does not require it.
        assertEquals("Missing required properties: stopTokensList targetReplyLengthMin targetReplyLengthMax"
                + " numSamples shouldApplySafetyFilter preferredImageWidth preferredImageHeight", e.getMessage());
    }

    @Test
    public void disconnectFailsPendingAndLaterRequests() throws Exception {
        LlmService service = new LlmService(RuntimeEnvironment.getApplication());
        // Keeps the next request unsettled, so it is still pending in the task queue when the
        // connection drops.
        AiCoreServiceConnection.holdNextRequest = true;
        ListenableFuture<String> pending = service.generateText(prompt("hello there"), config());
        assertFalse(pending.isDone());

        // The connection calls LlmService.onDisconnected, which flushes the queue; the pending
        // future then fails with code 6.
        service.connection.disconnect();
        AiCoreException error = (AiCoreException) failure(pending);
        assertEquals("AICore service disconnected", error.getMessage());
        assertEquals(6, error.getErrorCode());
        // A request made after the disconnect fails with the same code 6.
        assertEquals(6, ((AiCoreException) failure(service.generateText(prompt("again"), config()))).getErrorCode());
    }

    @Test
    public void queueTurnsTheServiceOutcomeIntoAiCoreErrors() throws Exception {
        PendingTaskQueue queue = new PendingTaskQueue();
        SettableFuture<String> cancelled = SettableFuture.create();
        ListenableFuture<?> outer = queue.propagate(cancelled, DisconnectedErrorSupplier.INSTANCE);
        cancelled.cancel(false);
        AiCoreException error = (AiCoreException) failure(outer);
        // Cancelling the inner future gives code 7. Its kind is 2, inference, because 7 falls to
        // kindOf's default branch.
        assertEquals(7, error.getErrorCode());
        assertEquals(2, error.getFailureKind());

        SettableFuture<String> broken = SettableFuture.create();
        outer = queue.propagate(broken, DisconnectedErrorSupplier.INSTANCE);
        broken.setException(new IllegalStateException("bad state"));
        // A failure that is not an AiCoreException becomes code 0, the unknown kind.
        assertEquals(0, ((AiCoreException) failure(outer)).getErrorCode());

        SettableFuture<String> refused = SettableFuture.create();
        outer = queue.propagate(refused, DisconnectedErrorSupplier.INSTANCE);
        AiCoreException busy = AiCoreException.create(9, "busy", null);
        refused.setException(busy);
        // An AiCoreException from the service passes through as the very same object.
        assertSame(busy, failure(outer));

        SettableFuture<String> running = SettableFuture.create();
        // Cancellation also flows inward: cancelling the outer future cancels the inner one.
        queue.propagate(running, DisconnectedErrorSupplier.INSTANCE).cancel(true);
        assertTrue(running.isCancelled());
    }

    @Test
    public void failuresMapToTheirExceptionKindAndCode() throws Exception {
        // Each code lands in the class kindOf picks: 501 download, 7 inference by default, 8
        // preparation, 6 connection, 0 unknown.
        assertMapped(DownloadException.class, 501, AiCoreException.create(501, "no space", null));
        assertMapped(InferenceException.class, 7, AiCoreException.create(7, "cancelled", null));
        assertMapped(PreparationException.class, 8, AiCoreException.create(8, "not available", null));
        assertMapped(ConnectionException.class, 6, AiCoreException.create(6, "disconnected", null));
        assertMapped(UnknownException.class, 0, AiCoreException.create(0, "failed", null));
        // A plain exception also maps to unknown with code 0.
        assertMapped(UnknownException.class, 0, new IllegalArgumentException("plain"));

        // With binding refused, processRequest fails the request with the binding-failure code.
        // The test expects 601, which kindOf files as connection.
        AiCoreServiceConnection.refuseNextBinding = true;
        GenerativeModel model = new GenerativeModel(config());
        Throwable refused = failure(GenerativeModelFutures.from(model).generateContent(prompt("hi")));
        assertEquals(ConnectionException.class, refused.getClass());
        assertEquals(601, ((GenerativeAIException) refused).getErrorCode());
        // close() reaches LlmService.close, which flushes the model's task queue.
        model.close();
    }

    /**
     * Checks the mapped class and code, and that the message carries over unchanged.
     */
    private static void assertMapped(Class<?> type, int code, Exception e) {
        GenerativeAIException mapped = GenerativeAIException.Companion.from$app(e);
        assertEquals(type, mapped.getClass());
        assertEquals(code, mapped.getErrorCode());
        assertEquals(e.getMessage(), mapped.getMessage());
    }
}
