/*
 * Drives the AI chat screen inside VoiceTranslationActivity, with model files written to llm/ and
 * replies from the LiteRT-LM path. The expected replies echo the message as "You wrote N words:
 * …". The tests type messages, attach gallery and camera images, record audio, stop a reply,
 * recreate the activity and delete a message by long press. Message texts are read from the
 * RecyclerView after laying it out. Replies arrive after the send click returns, so send() polls
 * the main looper until the stop button hides.
 */
package nie.translator.rtranslator.voice_translation._ai_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.noties.markwon.core.spans.StrongEmphasisSpan;
import nie.translator.rtranslator.FileProviderRoots;
import nie.translator.rtranslator.R;
import nie.translator.rtranslator.voice_translation.VoiceTranslationActivity;

/**
 * The AI chat as the app's launcher hosts it, answered by the LiteRT-LM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AiChatFragmentTest {
    /**
     * The controller is kept so that a test can recreate the activity and fetch the new instance.
     */
    private ActivityController<VoiceTranslationActivity> controller;
    private VoiceTranslationActivity activity;

    @Before
    public void setUp() throws Exception {
        FileProviderRoots.forget();
        controller = Robolectric.buildActivity(VoiceTranslationActivity.class).setup();
        activity = controller.get();
        // Idling runs work that setup posted before any test looks at views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The audio source and the media-player listener are static shadow state, so they are
        // cleared to keep them from reaching the next test.
        ShadowAudioRecord.clearSource();
        ShadowMediaPlayer.setCreateListener(null);
    }

    private void placeModel(String name, String content) throws Exception {
        File file = new File(activity.getFilesDir(), "llm/" + name);
        file.getParentFile().mkdirs();
        // Every model file starts with the LITERTLM header, and content appends encoder markers
        // such as the vision one.
        Files.write(file.toPath(), ("LITERTLM" + content).getBytes());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private View message(int position) {
        RecyclerView list = activity.findViewById(R.id.aiChatRecycler);
        // The list is measured and laid out at 1000 × 6000 so that view holders exist;
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> messages() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) view(R.id.aiChatRecycler)).getAdapter().getItemCount(); i++) {
            texts.add(((TextView) message(i).findViewById(R.id.aiChatMessageContent)).getText().toString());
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The loop stops after 30 s, and the final assertTrue fails the test if the condition
        // never held.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean replying() {
        // The stop button is visible only while a reply is being generated.
        return view(R.id.aiChatStopButton).getVisibility() == View.VISIBLE;
    }

    private void send(String text) throws InterruptedException {
        ((EditText) view(R.id.aiChatInput)).setText(text);
        view(R.id.aiChatSendButton).performClick();
        // If the stop button never appears, the wait ends at once.
        await(() -> !replying());
    }

    private String lastMessage() {
        List<String> texts = messages();
        return texts.get(texts.size() - 1);
    }

    @Test
    public void aTypedMessageGetsAStreamedMarkdownReply() throws Exception {
        placeModel("gemma-4-E4B-it.litertlm", "");
        List<Integer> partialReplies = new ArrayList<>();
        ((RecyclerView) view(R.id.aiChatRecycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                partialReplies.add(positionStart);
            }
        });
        send("Tell me about the sea");
        String reply = "You wrote 5 words: Tell me about the sea";
        assertEquals(List.of("Tell me about the sea", reply), messages());
        // More than three change notifications show that the reply was updated in pieces.
        assertTrue(partialReplies.size() > 3);
        Spanned shownReply = (Spanned) ((TextView) message(1).findViewById(R.id.aiChatMessageContent)).getText();
        // Markdown bold is rendered as a StrongEmphasisSpan over the user's words, and the shown
        // text has no asterisks.
        StrongEmphasisSpan bold = shownReply.getSpans(0, shownReply.length(), StrongEmphasisSpan.class)[0];
        assertEquals("Tell me about the sea",
                shownReply.subSequence(shownReply.getSpanStart(bold), shownReply.getSpanEnd(bold)).toString());

        // A long first line does not push out the question on the line after it.
        send("word ".repeat(120) + "\nWhat is it?");
        // The message is 120 "word " tokens, 600 characters, then the question. The reply ends
        // with the last "word" followed by the question, with the newline shown as a space.
        assertTrue(lastMessage(), lastMessage().endsWith("word What is it?"));
    }

    @Test
    public void emptyInputAndAMissingModelEndInTheirMessages() throws Exception {
        view(R.id.aiChatSendButton).performClick();
        // An empty send shows a toast and adds no message.
        assertEquals(activity.getString(R.string.ai_chat_empty_input), ShadowToast.getTextOfLatestToast());
        assertTrue(messages().isEmpty());

        send("Hello");
        // No model is placed in this test, so the reply row carries the not-detected message.
        assertEquals("No usable Gemma 4 E4B LiteRT text model detected. Place a compatible .litertlm file under llm/ and retry.",
                lastMessage());
    }

    @Test
    public void aGalleryImageAndACameraPhotoGetReplies() throws Exception {
        // An E2B file with the vision encoder marker is needed for image input.
        placeModel("gemma-4-E2B-it.litertlm", "tf_lite_vision_encoder");
        ShadowActivity shadowActivity = shadowOf(activity);
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(picked)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // The first pick is removed to check that removal hides the attachment row; the second
        // pick is kept and sent.
        for (int i = 0; i < 2; i++) {
            view(R.id.aiChatImageButton).performClick();
            // The result is delivered to the intent that the image button started.
            shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picked)));
            assertEquals(View.VISIBLE, view(R.id.aiChatImageAttachmentCard).getVisibility());
            if (i == 0) {
                view(R.id.aiChatImageAttachmentRemove).performClick();
                assertEquals(View.GONE, view(R.id.aiChatAttachmentScroller).getVisibility());
            }
        }
        send("");
        // An empty text with an image is counted as the single word "[image]", and the reply
        // reports the 320 × 240 size.
        assertEquals("The image is 320 × 240 pixels. You wrote 1 word: [image]", lastMessage());
        assertEquals(View.VISIBLE, message(0).findViewById(R.id.aiChatMessageImagePreview).getVisibility());

        // The camera permission is granted and a capture activity is registered, so the camera
        // button starts a capture intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        view(R.id.aiChatCameraButton).performClick();
        Intent capture = shadowActivity.getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI under the FileProvider authority with path
        // temporary_images/<name>. The test writes the JPEG to the matching cache file.
        assertEquals("content://com.gallery.RTranslator.2.0.provider/temporary_images/" + output.getLastPathSegment(),
                output.toString());
        try (FileOutputStream photo = new FileOutputStream(new File(activity.getCacheDir(), "temporary_images/" + output.getLastPathSegment()))) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        // The result has null data, so the photo is read from the EXTRA_OUTPUT location.
        shadowActivity.receiveResult(capture, Activity.RESULT_OK, null);
        send("What is it?");
        assertEquals("The image is 200 × 100 pixels. You wrote 3 words: What is it?", lastMessage());
    }

    @Test
    public void aRecordingIsTranscribedAnsweredAndPlayed() throws Exception {
        placeModel("gemma-4-E4B-it.litertlm", "");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    // Only the high byte of each two-byte sample is set, switching every 20
                    // samples between 0x20 and 0xE0. With zero low bytes these are +8192 and
                    // −8192, a quarter of 32,768, hence "peak level 25%".
                    audioData[offsetInBytes + i + 1] = (byte) ((i / 2) % 40 < 20 ? 0x20 : 0xE0);
                }
                // Every read is filled completely, so the recording runs on to its limit.
                return sizeInBytes;
            }
        });
        view(R.id.aiChatRecordButton).performClick();
        await(() -> view(R.id.aiChatAudioAttachmentCard).getVisibility() == View.VISIBLE);
        // The toast shows that the recording stopped at its length limit.
        assertEquals(activity.getString(R.string.ai_chat_record_limit_reached), ShadowToast.getTextOfLatestToast());

        send("");
        // The reply describes the recording as 30.0 seconds, the length at which recording
        // stopped.
        assertEquals("You wrote 7 words: 30.0 seconds of sound, peak level 25%", lastMessage());

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File recording = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".wav"))[0];
        // The file is a 44-byte header plus 16,000 samples/s × 2 bytes × 30 s, which is 960,044
        // bytes.
        assertEquals(44 + 16000 * 2 * 30, recording.length());
        // The media info registers a 30,000 ms duration so that the shadow player can prepare this
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        message(0).findViewById(R.id.aiChatMessageAudioChip).performClick();
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void stopDeleteAndRestore() throws Exception {
        placeModel("gemma-4-E4B-it.litertlm", "");
        StringBuilder longText = new StringBuilder();
        // 60 words make a long reply, so Stop can be pressed while it is still streaming.
        for (int i = 0; i < 60; i++) {
            longText.append("word").append(i).append(' ');
        }
        ((EditText) view(R.id.aiChatInput)).setText(longText);
        view(R.id.aiChatSendButton).performClick();
        await(() -> lastMessage().startsWith("You wrote"));
        // Stopping mid-reply shows a toast and removes both the question and the partial reply.
        view(R.id.aiChatStopButton).performClick();
        assertEquals(activity.getString(R.string.ai_chat_generation_stopped), ShadowToast.getTextOfLatestToast());
        assertTrue(messages().isEmpty());

        send("Hello there");
        send("Good night");
        // The four messages of the two exchanges must come back after recreation.
        controller.recreate();
        // The old activity reference is stale after recreate(), so the new instance is fetched.
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Hello there", "You wrote 2 words: Hello there", "Good night", "You wrote 2 words: Good night"),
                messages());

        // A long press on the first bubble deletes it with a toast, leaving 3 messages.
        message(0).findViewById(R.id.aiChatMessageBubbleHost).performLongClick();
        assertEquals(activity.getString(R.string.ai_chat_message_deleted), ShadowToast.getTextOfLatestToast());
        assertNotEquals("Hello there", messages().get(0));
        assertEquals(3, messages().size());
    }
}
