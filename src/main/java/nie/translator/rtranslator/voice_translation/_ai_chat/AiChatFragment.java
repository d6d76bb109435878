/*
 * Runs a chat screen where the user sends typed text, one image from the gallery or camera, and a
 * microphone clip of up to 30 seconds to a local model through GemmaAiChatHelper. Replies stream
 * into a RecyclerView. Sending copies the pending media, appends a user turn to history with a
 * matching entry in mediaSnapshots, and starts a worker thread. That thread transcribes any clip,
 * calls the model and posts partial and final text back to the main thread. The two lists are kept
 * index-aligned: every append, trim, delete and rollback touches both at the same position.
 * chatRequestId is bumped on each send and stop, and every worker step compares its captured id
 * against it before changing shared state or the UI.
 */
package nie.translator.rtranslator.voice_translation._ai_chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.noties.markwon.Markwon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import nie.translator.rtranslator.Global;
import nie.translator.rtranslator.R;
import nie.translator.rtranslator.tools.CustomLocale;
import nie.translator.rtranslator.tools.llm.GemmaAiChatHelper;
import nie.translator.rtranslator.tools.llm.LiteRtLmModelRegistry;
import nie.translator.rtranslator.voice_translation.VoiceTranslationActivity;
import nie.translator.rtranslator.voice_translation.neural_networks.NeuralNetworkApi;
import nie.translator.rtranslator.voice_translation.neural_networks.voice.Recognizer;
import nie.translator.rtranslator.voice_translation.neural_networks.voice.RecognizerListener;

public class AiChatFragment extends Fragment {
    /**
     * Request codes for the gallery, camera and permission round trips. They must differ from one
     * another, because onActivityResult and onRequestPermissionsResult pick their branch by
     * comparing against them.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 301;
    private static final int REQUEST_CODE_RECORD_AUDIO_PERMISSION = 302;
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 303;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 304;

    private static final int AUDIO_SAMPLE_RATE = 16000;
    private static final int AUDIO_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_MAX_SECONDS = 30;
    /**
     * 16000 samples per second × 30 seconds × 2 bytes per 16-bit mono sample gives 960,000 bytes.
     * The record loop stops once this many PCM bytes are captured, and readWavPcm16MonoAsFloats
     * reads no more than this plus the 44-byte header.
     */
    private static final int AUDIO_MAX_BYTES = AUDIO_SAMPLE_RATE * AUDIO_MAX_SECONDS * 2;

    /**
     * trimHistoryForContext first drops the oldest turns until at most 18 remain. It then drops
     * more for the character budget, but never goes below 6 turns.
     */
    private static final int MAX_HISTORY_MESSAGES_HARD = 18;
    private static final int MIN_HISTORY_MESSAGES_KEEP = 6;

    /**
     * Character budgets for the on-screen history, chosen by resolveHistoryCharBudget from the
     * model variant and whether the request carries media. The media budgets are the smaller ones,
     * so a request with an image keeps less old text.
     */
    private static final int MAX_HISTORY_CHARS_E4B = 2_400;
    private static final int MAX_HISTORY_CHARS_E2B = 4_000;
    private static final int MAX_HISTORY_CHARS_E4B_MEDIA = 1_700;
    private static final int MAX_HISTORY_CHARS_E2B_MEDIA = 2_800;
    /**
     * Total characters of earlier turns handed to the model with each request, enforced in
     * limitPromptHistoryForLlm. This is far smaller than the history budgets, so the screen can
     * show more than the model receives.
     */
    private static final int MAX_LLM_CONTEXT_CHARS = 700;

    /**
     * Longest wait, in seconds, for the recognizer's final result before the clip counts as failed
     * and the request is rolled back.
     */
    private static final int AUDIO_TRANSCRIPTION_TIMEOUT_SECONDS = 90;

    /**
     * Longest side in pixels of the thumbnail kept with a sent message; createMessageImagePreview
     * scales down to it.
     */
    private static final int MESSAGE_IMAGE_PREVIEW_SIDE = 300;
    /**
     * Target longest side used to pick a power-of-two inSampleSize when decoding gallery and
     * camera images.
     */
    private static final int MAX_IMAGE_SIDE = 1024;

    /**
     * Authority passed to FileProvider.getUriForFile for the camera output file. If no provider is
     * registered under it, the call throws, and openCameraForCapture catches that and shows the
     * capture error.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.gallery.RTranslator.2.0.provider";
    /**
     * Beam size handed to recognizer.recognize for transcribing recorded clips.
     */
    private static final int AUDIO_TRANSCRIPTION_BEAM_SIZE = 1;

    private Global global;
    private GemmaAiChatHelper gemmaAiChatHelper;
    private VoiceTranslationActivity activity;
    private Markwon markwon;

    private RecyclerView chatRecycler;
    private TextView emptyStateView;
    private View attachmentScroller;
    private View imageAttachmentCard;
    private ImageView imageAttachmentPreview;
    private AppCompatImageButton imageAttachmentRemoveButton;
    private View audioAttachmentCard;
    private AppCompatImageButton audioAttachmentRemoveButton;

    private EditText inputView;
    private View inputContainer;
    private AppCompatImageButton imageButton;
    private AppCompatImageButton cameraButton;
    private AppCompatImageButton recordButton;
    private AppCompatImageButton stopButton;
    private AppCompatImageButton sendButton;
    /**
     * Bound to the main looper, so the auto-stop timer and the record thread's stop request both
     * run stopAudioRecording on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Conversation turns with role "user" or "assistant". User content keeps the media tags added
     * by buildUserDisplay.
     */
    private final ArrayList<GemmaAiChatHelper.ChatTurn> history = new ArrayList<>();
    /**
     * Parallel to history: entry i holds the media of turn i. It is null for assistant turns and
     * for text-only user turns.
     */
    private final ArrayList<UserMediaSnapshot> mediaSnapshots = new ArrayList<>();
    private ChatMessageAdapter chatAdapter;
    private MediaPlayer messageAudioPlayer;
    private String playingAudioPath;
    private File pendingCameraPhotoFile;
    /**
     * Image attached but not yet sent. This fragment owns it and recycles it when it is replaced,
     * removed or sent.
     */
    private Bitmap pendingImage;
    private File pendingAudioFile;
    /**
     * Touched only on the main thread. It gates new sends, media actions and long-press deletes,
     * and it switches the send button for the stop button.
     */
    private boolean isSending;
    /**
     * Set by stopCurrentGeneration and onStop so the worker releases the helper once chat returns,
     * rather than releasing it while it is in use. It is volatile because the UI thread writes it
     * and the worker reads it.
     */
    private volatile boolean releaseHelperAfterRequest;
    /**
     * The newest request thread. A new send captures it so its own worker can wait for it to end
     * before loading the model again.
     */
    private volatile Thread currentRequestThread;
    /**
     * Incremented on the main thread by every send and every stop. A worker or callback whose
     * captured id no longer equals this value discards its result and leaves the UI alone.
     */
    private volatile int chatRequestId;
    private TextWatcher inputWatcher;

    private AudioRecord audioRecord;
    private Thread recordThread;
    private ByteArrayOutputStream recordBuffer;
    /**
     * Volatile because the record thread polls it in its loop while the main thread clears it to
     * end capture.
     */
    private volatile boolean isRecording;
    /**
     * Posted once after 30 seconds and again by the record thread when its loop ends. Both routes
     * stop with reachedLimit true, and the isRecording check turns a second delivery into a no-op.
     */
    private final Runnable autoStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) stopAudioRecording(true);
        }
    };
    /**
     * The bottom margin from the layout before any keyboard inset is added. The insets listener
     * always computes from this base, so repeated dispatches do not pile up.
     */
    private int inputContainerBaseBottomMargin;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ai_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatRecycler = view.findViewById(R.id.aiChatRecycler);
        emptyStateView = view.findViewById(R.id.aiChatEmptyState);

        attachmentScroller = view.findViewById(R.id.aiChatAttachmentScroller);
        imageAttachmentCard = view.findViewById(R.id.aiChatImageAttachmentCard);
        imageAttachmentPreview = view.findViewById(R.id.aiChatImageAttachmentPreview);
        imageAttachmentRemoveButton = view.findViewById(R.id.aiChatImageAttachmentRemove);
        audioAttachmentCard = view.findViewById(R.id.aiChatAudioAttachmentCard);
        audioAttachmentRemoveButton = view.findViewById(R.id.aiChatAudioAttachmentRemove);

        inputView = view.findViewById(R.id.aiChatInput);
        inputContainer = view.findViewById(R.id.aiChatInputContainer);
        imageButton = view.findViewById(R.id.aiChatImageButton);
        cameraButton = view.findViewById(R.id.aiChatCameraButton);
        recordButton = view.findViewById(R.id.aiChatRecordButton);
        stopButton = view.findViewById(R.id.aiChatStopButton);
        sendButton = view.findViewById(R.id.aiChatSendButton);

        // Installed here because the listener reads inputContainer, which was looked up just
        // above.
        setupKeyboardInsetsHandling(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast ties this fragment to VoiceTranslationActivity; any other host throws
        // ClassCastException here.
        activity = (VoiceTranslationActivity) requireActivity();
        global = (Global) activity.getApplication();
        gemmaAiChatHelper = new GemmaAiChatHelper(global);
        markwon = Markwon.create(activity);

        // setupChatList needs both activity and markwon, so it runs only after they are assigned.
        setupChatList();

        // Restores state written by onSaveInstanceState: temp file paths, the pending image as a
        // PNG, history as two parallel string lists, and snapshot media as path lists.
        if (savedInstanceState != null) {
            String cameraPhotoPath = savedInstanceState.getString("pendingCameraPhotoPath");
            if (cameraPhotoPath != null) pendingCameraPhotoFile = new File(cameraPhotoPath);
            String audioPath = savedInstanceState.getString("pendingAudioPath");
            if (audioPath != null) pendingAudioFile = new File(audioPath);
            
            // Restore pendingImage bitmap
            String imagePath = savedInstanceState.getString("pendingImagePath");
            if (imagePath != null) {
                pendingImage = android.graphics.BitmapFactory.decodeFile(imagePath);
            }
            
            // Restore history
            ArrayList<String> roles = savedInstanceState.getStringArrayList("historyRoles");
            ArrayList<String> contents = savedInstanceState.getStringArrayList("historyContents");
            if (roles != null && contents != null) {
                history.clear();
                // Math.min keeps the loop inside the shorter list if the two saved lists ever
                // differ in length.
                for (int i = 0; i < Math.min(roles.size(), contents.size()); i++) {
                    history.add(new GemmaAiChatHelper.ChatTurn(roles.get(i), contents.get(i)));
                }
            }
            
            // Restore mediaSnapshots
            ArrayList<String> snapshotImagePaths = savedInstanceState.getStringArrayList("mediaSnapshotImagePaths");
            ArrayList<String> snapshotAudioPaths = savedInstanceState.getStringArrayList("mediaSnapshotAudioPaths");
            if (snapshotImagePaths != null && snapshotAudioPaths != null) {
                mediaSnapshots.clear();
                for (int i = 0; i < Math.min(snapshotImagePaths.size(), snapshotAudioPaths.size()); i++) {
                    String imgPath = snapshotImagePaths.get(i);
                    String aPath = snapshotAudioPaths.get(i);
                    // Blank paths are what onSaveInstanceState writes for absent media. A path
                    // whose file no longer decodes also gives a null preview.
                    Bitmap preview = (imgPath != null && !imgPath.isEmpty()) ? android.graphics.BitmapFactory.decodeFile(imgPath) : null;
                    File audio = (aPath != null && !aPath.isEmpty()) ? new File(aPath) : null;
                    if (preview != null || audio != null) {
                        mediaSnapshots.add(new UserMediaSnapshot(preview, audio));
                    } else {
                        // A null entry is kept rather than skipped, so snapshot i still lines up
                        // with history turn i.
                        mediaSnapshots.add(null);
                    }
                }
            }
        }

        imageButton.setOnClickListener(v -> pickImageFromGallery());
        cameraButton.setOnClickListener(v -> captureImageFromCamera());
        recordButton.setOnClickListener(v -> toggleAudioRecording());
        stopButton.setOnClickListener(v -> stopCurrentGeneration(true));
        sendButton.setOnClickListener(v -> sendChatMessage());

        if (imageAttachmentRemoveButton != null) {
            imageAttachmentRemoveButton.setOnClickListener(v -> removePendingImageAttachment());
        }
        if (audioAttachmentRemoveButton != null) {
            audioAttachmentRemoveButton.setOnClickListener(v -> removePendingAudioAttachment());
        }

        // Each edit re-evaluates the send button, which is enabled only when there is text or
        // media and no send or recording is in progress.
        inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButtonState();
            }
        };
        inputView.addTextChangedListener(inputWatcher);

        // First render from restored or empty state. It shows the empty-state view when history is
        // empty and sets the attachment cards to match pending media.
        updateAttachmentLabel();
        renderConversation("");
        updateSendButtonState();
    }

    /**
     * Lifts the input bar above the soft keyboard. On each insets dispatch it sets bottomMargin to
     * the base margin plus the part of the keyboard inset above the system bars, and it re-lays
     * out only when that value changes.
     */
    private void setupKeyboardInsetsHandling(@NonNull View root) {
        if (inputContainer == null) return;

        ViewGroup.LayoutParams params = inputContainer.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            inputContainerBaseBottomMargin = ((ViewGroup.MarginLayoutParams) params).bottomMargin;
        } else {
            inputContainerBaseBottomMargin = 0;
        }

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            if (inputContainer == null) return insets;

            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the keyboard height beyond the system-bar inset is added. For example, an ime
            // bottom of 900 px over a 48 px navigation bar adds 852 px; a closed keyboard yields
            // 0, clamped from any negative value.
            int keyboardInset = Math.max(0, ime.bottom - systemBars.bottom);

            ViewGroup.LayoutParams containerParams = inputContainer.getLayoutParams();
            if (containerParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) containerParams;
                int targetBottomMargin = inputContainerBaseBottomMargin + keyboardInset;
                if (marginParams.bottomMargin != targetBottomMargin) {
                    marginParams.bottomMargin = targetBottomMargin;
                    inputContainer.setLayoutParams(marginParams);
                    // Scrolls only when the keyboard is open, so the newest message stays visible
                    // above the raised input bar.
                    if (keyboardInset > 0) {
                        scrollChatToBottom();
                    }
                }
            }

            return insets;
        });
        // Asks for an immediate dispatch so the margin is correct before the first keyboard
        // change.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Wires the RecyclerView to ChatMessageAdapter. A long press deletes that turn, and tapping an
     * audio chip toggles playback of its clip.
     */
    private void setupChatList() {
        if (chatRecycler == null || activity == null) return;
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        chatRecycler.setLayoutManager(layoutManager);
        // With no item animator, each streamed update to the pending reply bubble is applied in
        // place without change animations.
        chatRecycler.setItemAnimator(null);
        chatAdapter = new ChatMessageAdapter(
                LayoutInflater.from(activity),
                markwon,
                this::handleMessageLongPress,
                message -> playOrStopMessageAudio(message.audioFile)
        );
        chatRecycler.setAdapter(chatAdapter);
    }

    private void pickImageFromGallery() {
        // Media can't be attached mid-send or mid-recording. Only one image may be pending; a
        // second pick shows the limit toast instead.
        if (activity == null || isSending || isRecording) return;
        if (pendingImage != null && !pendingImage.isRecycled()) {
            Toast.makeText(activity, getString(R.string.ai_chat_image_limit), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chosen content URI comes back through onActivityResult under
        // REQUEST_CODE_PICK_IMAGE.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.ai_chat_pick_image)), REQUEST_CODE_PICK_IMAGE);
    }

    private void captureImageFromCamera() {
        if (activity == null || isSending || isRecording) return;
        if (pendingImage != null && !pendingImage.isRecycled()) {
            Toast.makeText(activity, getString(R.string.ai_chat_image_limit), Toast.LENGTH_SHORT).show();
            return;
        }
        // Without permission it only asks. onRequestPermissionsResult calls openCameraForCapture
        // when the grant arrives.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }
        openCameraForCapture();
    }

    /**
     * Creates a timestamped JPEG path under cache/temporary_images, exposes it through
     * FileProvider and asks a camera app to write the full-size photo there. The path is kept in
     * pendingCameraPhotoFile, which is saved in instance state so the result can still be found if
     * the fragment is recreated.
     */
    private void openCameraForCapture() {
        if (activity == null) return;
        try {
            File photoDirectory = new File(activity.getCacheDir(), "temporary_images");
            if (!photoDirectory.exists() && !photoDirectory.mkdirs()) {
                Toast.makeText(activity, getString(R.string.error_ocr_photo_capture), Toast.LENGTH_LONG).show();
                return;
            }

            // Deletes any file left by an earlier capture before pointing the field at a new one.
            clearPendingCameraPhotoFile();

            pendingCameraPhotoFile = new File(photoDirectory,
                    "ai_chat_photo_" + System.currentTimeMillis() + ".jpg");
            Uri photoUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, pendingCameraPhotoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The grant flags let the camera app write into the content URI this app owns.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // resolveActivity returns null when no installed app handles image capture; the temp
            // file is then discarded.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
            } else {
                Toast.makeText(activity, getString(R.string.error_ocr_photo_capture), Toast.LENGTH_LONG).show();
                clearPendingCameraPhotoFile();
            }
        } catch (Throwable t) {
            Toast.makeText(activity, getString(R.string.error_ocr_photo_capture), Toast.LENGTH_LONG).show();
            clearPendingCameraPhotoFile();
        }
    }

    private void clearPendingCameraPhotoFile() {
        if (pendingCameraPhotoFile != null && pendingCameraPhotoFile.exists()) {
            pendingCameraPhotoFile.delete();
        }
        pendingCameraPhotoFile = null;
    }

    /**
     * Handles a successful camera result: it decodes the photo downsampled and upright, deletes
     * the temp file whether or not decoding worked, and replaces any pending image with the new
     * bitmap.
     */
    private void applyCapturedPhotoAttachment() {
        if (activity == null) {
            clearPendingCameraPhotoFile();
            return;
        }
        if (pendingCameraPhotoFile == null || !pendingCameraPhotoFile.exists()) {
            Toast.makeText(activity, getString(R.string.error_ocr_photo_capture), Toast.LENGTH_LONG).show();
            clearPendingCameraPhotoFile();
            return;
        }

        // Attaching an image switches the preferred variant to E2B right away, before the message
        // is sent.
        applyAutoModelVariantForRequest(true);

        Bitmap bitmap = decodeImageFromFile(pendingCameraPhotoFile);
        clearPendingCameraPhotoFile();
        if (bitmap == null) {
            Toast.makeText(activity, getString(R.string.error_selecting_image), Toast.LENGTH_LONG).show();
            return;
        }

        if (pendingImage != null && !pendingImage.isRecycled()) {
            pendingImage.recycle();
        }
        pendingImage = bitmap;
        updateAttachmentLabel();
        Toast.makeText(activity, getString(R.string.ai_chat_image_selected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles capture. A second tap while recording stops and keeps the clip, and a missing
     * permission triggers a request whose grant starts recording from onRequestPermissionsResult.
     */
    private void toggleAudioRecording() {
        if (activity == null || isSending) return;
        if (isRecording) {
            stopAudioRecording(false);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO_PERMISSION);
            return;
        }
        startAudioRecording();
    }

    /**
     * Opens a 16 kHz mono 16-bit microphone AudioRecord and starts a thread that copies its PCM
     * into recordBuffer until isRecording is cleared or 960,000 bytes are read. A 30-second timer
     * on mainHandler backs up the byte limit.
     */
    @SuppressLint("MissingPermission")
    private void startAudioRecording() {
        int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNELS, AUDIO_ENCODING);
        // getMinBufferSize reports errors as non-positive values, so a non-positive result means
        // the device rejects this format.
        if (minBufferSize <= 0) {
            Toast.makeText(activity, getString(R.string.ai_chat_record_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS, AUDIO_ENCODING,
                    Math.max(minBufferSize, 4096));
        } catch (Throwable t) {
            audioRecord = null;
        }
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Toast.makeText(activity, getString(R.string.ai_chat_record_failed), Toast.LENGTH_SHORT).show();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return;
        }

        // Starting a new recording deletes the previous clip's file, so only one clip is ever
        // pending.
        clearPendingAudioOnly();
        recordBuffer = new ByteArrayOutputStream();
        isRecording = true;
        recordButton.setImageResource(R.drawable.stop_icon);
        updateSendButtonState();
        Toast.makeText(activity, getString(R.string.ai_chat_recording), Toast.LENGTH_SHORT).show();

        // The thread reads through this local copy because stopAudioRecording nulls the field from
        // the main thread.
        final AudioRecord audioRecordSnapshot = audioRecord;
        final int readBufferSize = Math.max(minBufferSize, 4096);
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[readBufferSize];
                int bytesRead;
                int totalBytes = 0;
                try {
                    audioRecordSnapshot.startRecording();
                    while (isRecording && totalBytes < AUDIO_MAX_BYTES) {
                        // Each read is capped by the bytes still allowed. For example, with
                        // 958,000 bytes captured and a 4096-byte buffer, the last read asks for
                        // only 2,000, so the total never passes AUDIO_MAX_BYTES.
                        bytesRead = audioRecordSnapshot.read(data, 0, Math.min(readBufferSize, AUDIO_MAX_BYTES - totalBytes));
                        if (bytesRead > 0) {
                            totalBytes += bytesRead;
                            // recordBuffer is copied to a local because stopAudioRecording may
                            // null it between these lines.
                            ByteArrayOutputStream buffer = recordBuffer;
                            if (buffer != null) buffer.write(data, 0, bytesRead);
                            if (totalBytes >= AUDIO_MAX_BYTES) break;
                        }
                    }
                } catch (Throwable t) {
                    // On a read failure the stop is posted only if recording was still on; a user
                    // stop already owns cleanup.
                    if (isRecording) mainHandler.post(autoStopRunnable);
                    return;
                }
                // A cleared flag means the main thread is already in stopAudioRecording, so
                // posting another stop is skipped.
                if (!isRecording) return;
                mainHandler.post(autoStopRunnable);
            }
        }, "ai-chat-record");
        recordThread.start();
        mainHandler.postDelayed(autoStopRunnable, AUDIO_MAX_SECONDS * 1000L);
    }

    /**
     * Stops capture in a fixed order: it clears the flag, stops the recorder so a blocked read
     * returns, joins the thread for up to 300 ms, releases the recorder, and then turns the
     * buffered PCM into a WAV attachment. The early return lets onStop call it whether or not a
     * recording exists.
     */
    private void stopAudioRecording(boolean reachedLimit) {
        if (!isRecording && audioRecord == null) return;
        isRecording = false;
        // The pending 30-second timer is removed so it can't fire a second stop after this one.
        mainHandler.removeCallbacks(autoStopRunnable);

        AudioRecord recordInstance = audioRecord;
        audioRecord = null;
        if (recordInstance != null) {
            try {
                recordInstance.stop();
            } catch (Throwable ignored) { }
        }

        // The reader thread ends before the recorder it reads from is released.
        Thread threadInstance = recordThread;
        recordThread = null;
        if (threadInstance != null) {
            try {
                threadInstance.join(300);
            } catch (InterruptedException ignored) { }
        }
        if (recordInstance != null) {
            recordInstance.release();
        }

        recordButton.setImageResource(R.drawable.mic_icon);
        updateSendButtonState();

        // An empty capture, for instance when the first read failed, yields a failure toast and no
        // attachment.
        byte[] pcmData = new byte[0];
        if (recordBuffer != null) {
            pcmData = recordBuffer.toByteArray();
            try {
                recordBuffer.close();
            } catch (IOException ignored) { }
            recordBuffer = null;
        }

        if (pcmData.length <= 0) {
            Toast.makeText(activity, getString(R.string.ai_chat_record_failed), Toast.LENGTH_SHORT).show();
            updateSendButtonState();
            return;
        }

        // The WAV file in the cache directory becomes the pending attachment that sendChatMessage
        // checks with exists().
        pendingAudioFile = writePcmAsWav(pcmData);
        if (pendingAudioFile == null || !pendingAudioFile.exists()) {
            Toast.makeText(activity, getString(R.string.ai_chat_record_failed), Toast.LENGTH_SHORT).show();
            updateSendButtonState();
            return;
        }

        updateAttachmentLabel();
        if (reachedLimit) {
            Toast.makeText(activity, getString(R.string.ai_chat_record_limit_reached), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, getString(R.string.ai_chat_record_saved), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a 44-byte header and the raw PCM into a timestamped cache file. It returns null on
     * any failure, which the caller reports as a failed recording.
     */
    private File writePcmAsWav(@NonNull byte[] pcmData) {
        if (activity == null) return null;
        File wavFile = new File(activity.getCacheDir(), "ai_chat_" + System.currentTimeMillis() + ".wav");
        try (FileOutputStream outputStream = new FileOutputStream(wavFile)) {
            // One channel and 16 bits match AUDIO_CHANNELS and AUDIO_ENCODING, which fixes the
            // header's rates.
            writeWavHeader(outputStream, pcmData.length, AUDIO_SAMPLE_RATE, 1, 16);
            outputStream.write(pcmData);
            outputStream.flush();
            return wavFile;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds the standard RIFF/WAVE PCM header. With 16000 Hz, 1 channel and 16 bits, byteRate is
     * 16000×1×16/8 = 32,000 and blockAlign is 2. The RIFF size is 36 + data length, because 36
     * header bytes follow the first 8.
     */
    private void writeWavHeader(@NonNull FileOutputStream out, int pcmDataLength, int sampleRateHz, int channels, int bitsPerSample) throws IOException {
        int byteRate = sampleRateHz * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        writeIntLE(out, 36 + pcmDataLength);
        out.write(new byte[]{'W', 'A', 'V', 'E'});
        out.write(new byte[]{'f', 'm', 't', ' '});
        // 16 is the size of the PCM fmt chunk body, and audio format 1 marks uncompressed PCM.
        writeIntLE(out, 16);
        writeShortLE(out, (short) 1);
        writeShortLE(out, (short) channels);
        writeIntLE(out, sampleRateHz);
        writeIntLE(out, byteRate);
        writeShortLE(out, (short) blockAlign);
        writeShortLE(out, (short) bitsPerSample);
        out.write(new byte[]{'d', 'a', 't', 'a'});
        writeIntLE(out, pcmDataLength);
    }

    /**
     * Writes the least significant byte first, as RIFF requires. For example, 32000 (0x7D00)
     * becomes the bytes 00 7D 00 00.
     */
    private void writeIntLE(@NonNull FileOutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    /**
     * Same little-endian order for 2-byte fields: 2 becomes 02 00.
     */
    private void writeShortLE(@NonNull FileOutputStream out, short value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * Validates the input, snapshots pending media, appends the user turn, clears the input and
     * starts a worker. The worker waits for any older request, transcribes a clip into text, calls
     * the helper with streaming, and then appends the reply or rolls back on the main thread. All
     * early returns above the history.add leave the pending media in place.
     */
    private void sendChatMessage() {
        if (activity == null || gemmaAiChatHelper == null || isSending || isRecording) return;

        final String typedText = inputView.getText() == null ? "" : inputView.getText().toString().trim();
        final boolean hasImage = pendingImage != null && !pendingImage.isRecycled();
        final boolean hasAudio = pendingAudioFile != null && pendingAudioFile.exists();
        if (TextUtils.isEmpty(typedText) && !hasImage && !hasAudio) {
            Toast.makeText(activity, getString(R.string.ai_chat_empty_input), Toast.LENGTH_SHORT).show();
            return;
        }

        // An image, or a clip together with typed text, forces E2B. A clip alone or text alone
        // uses E4B, because a clip only ever reaches the model as transcribed text.
        final boolean forcedE2b = hasImage || (hasAudio && !TextUtils.isEmpty(typedText));
        // Trims with this request's budget before the prompt history is taken from history.
        trimHistoryForContext(forcedE2b, hasImage);

        if (hasImage) {
            // An image request needs the helper's multimodal path ready. The reason text, when
            // available, goes into the toast, and nothing is consumed.
            boolean visionReady = gemmaAiChatHelper.isMultimodalReady(activity, true, false);
            if (!visionReady) {
                String reason = gemmaAiChatHelper.getMultimodalUnavailableReason(activity, true, false);
                if (!TextUtils.isEmpty(reason)) {
                    Toast.makeText(activity, getString(R.string.ai_chat_media_unavailable_reason, reason), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, getString(R.string.ai_chat_media_unavailable), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

        // The worker gets its own copy because clearPendingMedia below recycles pendingImage. The
        // worker recycles this copy itself when it is done or cancelled.
        final Bitmap imageToSend = hasImage && pendingImage != null
                ? pendingImage.copy(Bitmap.Config.ARGB_8888, false)
                : null;
        if (hasImage && imageToSend == null) {
            Toast.makeText(activity, getString(R.string.ai_chat_send_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        final File audioToSend = pendingAudioFile;
        // The stored text carries "[image]" and "[audio<=30s]" tags. Rendering strips them, and
        // withoutImageContext looks for "[image]" to find image turns.
        final String userDisplay = buildUserDisplay(typedText, hasImage, hasAudio);
        final UserMediaSnapshot userMediaSnapshot = createUserMediaSnapshot(imageToSend, audioToSend);
        // Built from history before the new turn is appended, so the current message is passed to
        // chat separately as the prompt, not inside the history.
        final ArrayList<GemmaAiChatHelper.ChatTurn> promptHistory = buildPromptHistory(new ArrayList<>(history), hasImage, hasAudio);

        history.add(new GemmaAiChatHelper.ChatTurn("user", userDisplay));
        // The snapshot goes in at the same index as the user turn, keeping the lists aligned.
        mediaSnapshots.add(userMediaSnapshot);
        trimHistoryForContext(forcedE2b, hasImage);

        inputView.setText("");
        // The image is recycled, but the audio file is only unreferenced, not deleted, because the
        // snapshot and the worker still read it.
        clearPendingMedia(true);

        isSending = true;
        updateSendButtonState();

        // The new id invalidates any older worker, whose shouldCancel now returns true and whose
        // UI posts are ignored.
        final int requestId = ++chatRequestId;
        renderConversation("");

        // Captured before the field is replaced, so the new worker can join the previous one.
        final Thread oldThread = currentRequestThread;

        currentRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the worker actually had to wait, for example for a stopped request still
                // inside chat, it releases the helper and requests garbage collection with a 700
                // ms pause before loading again.
                boolean waitedForPreviousRequest = waitForPreviousRequestToFinish(oldThread, requestId);
                if (waitedForPreviousRequest) {
                    gemmaAiChatHelper.release();
                    forceJavaMemoryCleanup(700L);
                }
                // A stop or a newer send during the wait makes this request stale, so it frees its
                // image copy and leaves.
                if (requestId != chatRequestId) {
                    recycleBitmapQuietly(imageToSend);
                    return;
                }
                applyAutoModelVariantForRequest(forcedE2b);

                String llmPrompt = typedText;
                File llmAudio = audioToSend;

                // For a clip, the helper is released first so the recognizer can run. The
                // transcript then replaces the audio in the prompt and llmAudio is set to null, so
                // the model receives text only.
                if (llmAudio != null && llmAudio.exists()) {
                    gemmaAiChatHelper.release();
                    forceJavaMemoryCleanup(700L);
                    if (requestId != chatRequestId) {
                        recycleBitmapQuietly(imageToSend);
                        return;
                    }

                    AudioTranscription transcription = transcribeAudioAttachment(audioToSend);
                    if (requestId != chatRequestId) {
                        recycleBitmapQuietly(imageToSend);
                        return;
                    }

                    // A failed transcription rolls back the user turn on the main thread instead
                    // of sending an empty prompt.
                    if (!transcription.success) {
                        recycleBitmapQuietly(imageToSend);
                        finishFailedRequestOnUiThread(requestId);
                        return;
                    }

                    llmPrompt = buildTextPromptWithAudioTranscript(typedText, transcription.text);
                    llmAudio = null;
                }

                if (global != null) {
                    global.prepareForAiChatModelLoad();
                }

                // Blocks until generation ends or shouldCancel returns true. Partial text is
                // rendered into the pending bubble only while this request is still current.
                final String finalResult = gemmaAiChatHelper.chat(promptHistory, llmPrompt, imageToSend, llmAudio, new GemmaAiChatHelper.StreamCallback() {
                    @Override
                    public boolean shouldCancel() {
                        return activity == null || requestId != chatRequestId;
                    }

                    @Override
                    public void onPartialText(String partialText) {
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestId != chatRequestId) return;
                                renderConversation(partialText);
                            }
                        });
                    }
                });
                // The worker's bitmap copy is freed after chat returns, whatever the result.
                recycleBitmapQuietly(imageToSend);

                // A release asked for by stopCurrentGeneration or onStop is done here, after chat
                // has returned, and the flag is cleared so the next request doesn't release again.
                if (releaseHelperAfterRequest) {
                    releaseHelperAfterRequest = false;
                    gemmaAiChatHelper.release();
                }
                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale request changes nothing: isSending and the history now belong to
                        // whichever request or stop came later.
                        if (requestId != chatRequestId || activity == null) return;
                        isSending = false;
                        updateSendButtonState();

                        // An empty reply is treated as a failure: the user turn just sent is
                        // removed along with its snapshot.
                        if (TextUtils.isEmpty(finalResult)) {
                            rollbackLastUserTurnIfNoAssistantReply();
                            Toast.makeText(activity, getString(R.string.ai_chat_send_failed), Toast.LENGTH_LONG).show();
                            renderConversation("");
                            return;
                        }

                        // Assistant turns get a null snapshot so the lists stay aligned, then the
                        // history is trimmed again with the new reply counted.
                        history.add(new GemmaAiChatHelper.ChatTurn("assistant", finalResult));
                        mediaSnapshots.add(null);
                        trimHistoryForContext(forcedE2b, hasImage);
                        renderConversation("");
                    }
                });
            }
        }, "ai-chat-request");
        currentRequestThread.start();
    }

    /**
     * Main-thread cleanup for a failed transcription. It matches the empty-reply path, and a stale
     * id turns it into a no-op.
     */
    private void finishFailedRequestOnUiThread(final int requestId) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestId != chatRequestId || activity == null) return;
                isSending = false;
                updateSendButtonState();
                rollbackLastUserTurnIfNoAssistantReply();
                Toast.makeText(activity, getString(R.string.ai_chat_send_failed), Toast.LENGTH_LONG).show();
                renderConversation("");
            }
        });
    }

    /**
     * Returns true only when it really waited on a live older thread. It joins in one-second
     * slices until that thread ends. Interrupts are remembered during the wait and restored
     * afterward so the caller can still see them.
     */
    private boolean waitForPreviousRequestToFinish(@Nullable Thread oldThread, int requestId) {
        if (oldThread == null || !oldThread.isAlive() || oldThread == Thread.currentThread()) {
            return false;
        }

        boolean interrupted = false;
        while (oldThread.isAlive()) {
            try {
                oldThread.join(1000L);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Requests collection twice, runs finalization, sleeps sleepMs, then requests collection once
     * more; any error is ignored. It runs only on worker threads, since the sleep would freeze the
     * UI.
     */
    private void forceJavaMemoryCleanup(long sleepMs) {
        try {
            System.gc();
            System.runFinalization();
            System.gc();
            if (sleepMs > 0L) {
                Thread.sleep(sleepMs);
            }
            System.gc();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recycles only a live bitmap and swallows errors, so the worker's several exit paths can call
     * it without checks.
     */
    private void recycleBitmapQuietly(@Nullable Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }

    @NonNull
    private String buildTextPromptWithAudioTranscript(@NonNull String typedText, @NonNull String transcription) {
        String cleanTyped = typedText.trim();
        String cleanTranscription = transcription.trim();
        if (TextUtils.isEmpty(cleanTyped)) return cleanTranscription;
        if (TextUtils.isEmpty(cleanTranscription)) return cleanTyped;
        return cleanTranscription + "\n" + cleanTyped;
    }

    @NonNull
    private AudioTranscription transcribeAudioAttachment(@NonNull File audioFile) {
        float[] samples = readWavPcm16MonoAsFloats(audioFile);
        if (samples.length == 0 || global == null) {
            return AudioTranscription.failed();
        }

        Recognizer recognizer = ensureSpeechRecognizerBlocking();
        if (recognizer == null) {
            return AudioTranscription.failed();
        }

        final String languageCode = resolveSpeechLanguageCodeBlocking();
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> transcriptionRef = new AtomicReference<>("");
        final AtomicReference<Boolean> successRef = new AtomicReference<>(false);

        RecognizerListener listener = new RecognizerListener() {
            @Override
            public void onSpeechRecognizedResult(String text, String language, double overallScore, boolean isFinalResult) {
                // Partial results don't release the latch; only the final result or an error does.
                if (!isFinalResult) return;
                // Whitespace-only text leaves successRef false, so it counts as a failed
                // transcription.
                if (!TextUtils.isEmpty(text) && !"".equals(text.trim())) {
                    transcriptionRef.set(text.trim());
                    successRef.set(true);
                }
                latch.countDown();
            }

            @Override
            public void onError(int[] reasons, long value) {
                latch.countDown();
            }
        };

        // The listener is registered only for this call and removed in finally, so later
        // recognitions don't reach this latch.
        recognizer.addCallback(listener);
        try {
            recognizer.recognize(samples, AUDIO_TRANSCRIPTION_BEAM_SIZE, languageCode);
            boolean completed = latch.await(AUDIO_TRANSCRIPTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!completed || !successRef.get()) {
                return AudioTranscription.failed();
            }
            return AudioTranscription.success(transcriptionRef.get());
        } catch (Throwable ignored) {
            return AudioTranscription.failed();
        } finally {
            recognizer.removeCallback(listener);
        }
    }

    /**
     * Returns the recognizer from global, initializing it first if needed and waiting up to 10
     * seconds. It returns null if initialization errors or doesn't finish in time. Because it
     * blocks, it is called only from the request worker.
     */
    @Nullable
    private Recognizer ensureSpeechRecognizerBlocking() {
        if (global == null) return null;

        Recognizer recognizer = global.getSpeechRecognizer();
        if (recognizer != null) return recognizer;

        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Boolean> initialized = new AtomicReference<>(false);

        global.initializeSpeechRecognizer(new NeuralNetworkApi.InitListener() {
            @Override
            public void onInitializationFinished() {
                initialized.set(true);
                latch.countDown();
            }

            @Override
            public void onError(int[] reasons, long remainingDownloadBytes) {
                latch.countDown();
            }
        });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }

        if (!initialized.get()) return null;
        return global.getSpeechRecognizer();
    }

    /**
     * Asks global for a language through its callback API and waits up to 10 seconds. It returns
     * "" when there is no code, on failure or on timeout, and that value is passed to recognize
     * unchanged.
     */
    @NonNull
    private String resolveSpeechLanguageCodeBlocking() {
        if (global == null) return "";

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> languageRef = new AtomicReference<>("");

        global.getLanguage(true, new Global.GetLocaleListener() {
            @Override
            public void onSuccess(CustomLocale result) {
                if (result != null && !TextUtils.isEmpty(result.getCode())) {
                    languageRef.set(result.getCode());
                }
                latch.countDown();
            }

            @Override
            public void onFailure(int[] reasons, long value) {
                latch.countDown();
            }
        });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }

        return languageRef.get();
    }

    /**
     * Decodes a 16-bit little-endian mono WAV into floats in [-1, 1]. Files of 44 bytes or fewer
     * give an empty array. For example, bytes 00 80 become -32768 and then -1.0, while FF 7F
     * become 32767 and then about 0.99997.
     */
    @NonNull
    private float[] readWavPcm16MonoAsFloats(@NonNull File wavFile) {
        if (!wavFile.exists() || !wavFile.isFile() || wavFile.length() <= 44) {
            return new float[0];
        }

        try (InputStream inputStream = new FileInputStream(wavFile)) {
            // Reads no more than a full 30-second clip plus the 44-byte header, so an oversized
            // file can't grow the array past that.
            int maxBytes = 44 + AUDIO_MAX_BYTES;
            int length = (int) Math.min(wavFile.length(), maxBytes);
            byte[] bytes = new byte[length];
            int read = 0;
            while (read < length) {
                int n = inputStream.read(bytes, read, length - read);
                // A short read at end of file ends the loop, and read then holds the bytes
                // actually loaded.
                if (n <= 0) break;
                read += n;
            }

            // Locates the data chunk. If none is found, it falls back to offset 44, where
            // writeWavHeader puts it.
            int dataOffset = findWavDataOffset(bytes, read);
            if (dataOffset < 0 || dataOffset >= read) {
                dataOffset = Math.min(44, read);
            }

            int pcmByteCount = read - dataOffset;
            if (pcmByteCount < 2) return new float[0];

            // A trailing odd byte can't form a sample and is dropped.
            pcmByteCount -= pcmByteCount % 2;
            int sampleCount = pcmByteCount / 2;
            float[] samples = new float[sampleCount];
            int index = dataOffset;
            for (int i = 0; i < sampleCount; i++) {
                int low = bytes[index] & 0xff;
                // The high byte stays signed, so shifting it carries the sample's sign, while the
                // low byte is masked to 0–255.
                int high = bytes[index + 1] << 8;
                short pcm = (short) (high | low);
                samples[i] = Math.max(-1f, Math.min(1f, pcm / 32768.0f));
                index += 2;
            }
            return samples;
        } catch (Throwable ignored) {
            return new float[0];
        }
    }

    /**
     * Scans from offset 12, just past "RIFF", the size field and "WAVE", for the "data" tag. It
     * returns the index after the tag and its 4-byte size. For files from writeWavHeader the tag
     * sits at 36, so this returns 44. The bound i + 8 ≤ length makes sure the size field is fully
     * loaded.
     */
    private int findWavDataOffset(@NonNull byte[] bytes, int length) {
        for (int i = 12; i + 8 <= length; i++) {
            if (bytes[i] == 'd' && bytes[i + 1] == 'a' && bytes[i + 2] == 't' && bytes[i + 3] == 'a') {
                return i + 8;
            }
        }
        return -1;
    }

    /**
     * true selects E2B and false selects E4B. The helper is only told when the variant actually
     * changes.
     */
    private void applyAutoModelVariantForRequest(boolean forcedE2bForRequest) {
        if (gemmaAiChatHelper == null || activity == null) return;
        LiteRtLmModelRegistry.Gemma4Variant targetVariant = forcedE2bForRequest
                ? LiteRtLmModelRegistry.Gemma4Variant.E2B
                : LiteRtLmModelRegistry.Gemma4Variant.E4B;
        LiteRtLmModelRegistry.Gemma4Variant current = gemmaAiChatHelper.getPreferredModelVariant();
        if (targetVariant == current) return;
        gemmaAiChatHelper.setPreferredModelVariant(targetVariant);
    }

    /**
     * Tags precede the text. For example, an image, a clip and "hi" give "[image] [audio<=30s]
     * hi", and a lone image gives "[image]" after trimming.
     */
    @NonNull
    private String buildUserDisplay(@NonNull String typedText, boolean hasImage, boolean hasAudio) {
        StringBuilder display = new StringBuilder();
        if (hasImage) {
            display.append("[image] ");
        }
        if (hasAudio) {
            display.append("[audio<=30s] ");
        }
        if (!TextUtils.isEmpty(typedText)) {
            display.append(typedText);
        }
        return display.toString().trim();
    }

    /**
     * Drops the oldest turns, along with their snapshots, until at most 18 remain. It then keeps
     * dropping while the text exceeds the budget and more than 6 turns are left. For example, with
     * E4B and no media the budget is 2,400, so 8 turns totalling 3,000 characters lose their
     * oldest turns until the sum is at or under 2,400 or only 6 remain.
     */
    private void trimHistoryForContext(boolean usesE2bModel, boolean hasMediaContext) {
        while (history.size() > MAX_HISTORY_MESSAGES_HARD) {
            history.remove(0);
            recycleAndRemoveMediaSnapshot(0);
        }
        int maxChars = resolveHistoryCharBudget(usesE2bModel, hasMediaContext);
        while (history.size() > MIN_HISTORY_MESSAGES_KEEP && countHistoryChars() > maxChars) {
            history.remove(0);
            recycleAndRemoveMediaSnapshot(0);
        }
    }

    /**
     * Out-of-range indexes are ignored, which covers mediaSnapshots being shorter than history
     * after a restore.
     */
    private void recycleAndRemoveMediaSnapshot(int index) {
        if (index < 0 || index >= mediaSnapshots.size()) return;
        UserMediaSnapshot snapshot = mediaSnapshots.remove(index);
        if (snapshot != null) snapshot.recycle();
    }

    /**
     * A clip sent without an image drops earlier image turns and the replies to them. The result
     * is then capped to 700 characters for the model.
     */
    @NonNull
    private ArrayList<GemmaAiChatHelper.ChatTurn> buildPromptHistory(@NonNull List<GemmaAiChatHelper.ChatTurn> source,
                                                                     boolean hasImage,
                                                                     boolean hasAudio) {
        List<GemmaAiChatHelper.ChatTurn> promptHistory = source;
        if (hasAudio && !hasImage) {
            promptHistory = withoutImageContext(promptHistory);
        }
        return limitPromptHistoryForLlm(promptHistory);
    }

    /**
     * Walks newest to oldest twice: first over non-assistant turns, then over assistant turns
     * using whatever budget is left. Each turn is cut to its last remaining characters. For
     * example, newest user turns of 500 and 400 characters give the full 500 plus the last 200 of
     * the older one, which reaches 700, so no assistant text fits.
     */
    @NonNull
    private ArrayList<GemmaAiChatHelper.ChatTurn> limitPromptHistoryForLlm(@NonNull List<GemmaAiChatHelper.ChatTurn> source) {
        // Keyed by position in source, so the kept turns stay in conversation order.
        TreeMap<Integer, GemmaAiChatHelper.ChatTurn> limited = new TreeMap<>();
        int used = 0;

        for (int i = source.size() - 1; i >= 0; i--) {
            GemmaAiChatHelper.ChatTurn turn = source.get(i);
            if (turn == null
                    || "assistant".equalsIgnoreCase(turn.role)
                    || TextUtils.isEmpty(turn.content)) {
                continue;
            }

            int remaining = MAX_LLM_CONTEXT_CHARS - used;
            if (remaining <= 0) break;

            String trimmedContent = takeLastChars(turn.content, remaining);
            limited.put(i, new GemmaAiChatHelper.ChatTurn(turn.role, trimmedContent));
            used += trimmedContent.length();
        }

        for (int i = source.size() - 1; i >= 0 && used < MAX_LLM_CONTEXT_CHARS; i--) {
            GemmaAiChatHelper.ChatTurn turn = source.get(i);
            if (turn == null
                    || !"assistant".equalsIgnoreCase(turn.role)
                    || TextUtils.isEmpty(turn.content)) {
                continue;
            }

            int remaining = MAX_LLM_CONTEXT_CHARS - used;
            if (remaining <= 0) break;

            String trimmedContent = takeLastChars(turn.content, remaining);
            limited.put(i, new GemmaAiChatHelper.ChatTurn(turn.role, trimmedContent));
            used += trimmedContent.length();
        }

        return new ArrayList<>(limited.values());
    }

    /**
     * Keeps the end of the trimmed text; for example, "hello world" with a limit of 5 gives
     * "world".
     */
    @NonNull
    private String takeLastChars(@NonNull String value, int maxChars) {
        String trimmed = value.trim();
        if (trimmed.length() <= maxChars) return trimmed;
        return trimmed.substring(trimmed.length() - maxChars).trim();
    }

    /**
     * Removes each user turn tagged "[image]" together with the assistant turn directly after it.
     * A non-assistant turn in between cancels the skip. For example, [user "[image] what",
     * assistant "a cat", user "hi"] becomes [user "hi"].
     */
    @NonNull
    private ArrayList<GemmaAiChatHelper.ChatTurn> withoutImageContext(@NonNull List<GemmaAiChatHelper.ChatTurn> source) {
        ArrayList<GemmaAiChatHelper.ChatTurn> filtered = new ArrayList<>(source.size());
        boolean skipAssistantImageResponse = false;

        for (int i = 0; i < source.size(); i++) {
            GemmaAiChatHelper.ChatTurn turn = source.get(i);
            if (turn == null) {
                continue;
            }

            boolean isAssistant = "assistant".equalsIgnoreCase(turn.role);
            if (isImageTaggedUserTurn(turn)) {
                skipAssistantImageResponse = true;
                continue;
            }

            if (skipAssistantImageResponse && isAssistant) {
                skipAssistantImageResponse = false;
                continue;
            }

            if (!isAssistant) {
                skipAssistantImageResponse = false;
            }
            filtered.add(turn);
        }

        return filtered;
    }

    private boolean isImageTaggedUserTurn(@NonNull GemmaAiChatHelper.ChatTurn turn) {
        return !"assistant".equalsIgnoreCase(turn.role)
                && !TextUtils.isEmpty(turn.content)
                && turn.content.contains("[image]");
    }

    /**
     * Builds the record kept with a sent message: a small preview bitmap of its own and the clip
     * file if it still exists. It returns null when there is neither, so text-only turns store
     * null.
     */
    @Nullable
    private UserMediaSnapshot createUserMediaSnapshot(@Nullable Bitmap imageToSend, @Nullable File audioToSend) {
        Bitmap preview = createMessageImagePreview(imageToSend);
        File audioFile = audioToSend != null && audioToSend.exists() && audioToSend.isFile() ? audioToSend : null;
        if (preview == null && audioFile == null) return null;
        return new UserMediaSnapshot(preview, audioFile);
    }

    /**
     * Scales so the longer side is at most 300 px. For example, 1024×768 scales by 300/1024 to
     * 300×225. A source that is already small is copied, so the preview never shares the bitmap
     * that the worker later recycles.
     */
    @Nullable
    private Bitmap createMessageImagePreview(@Nullable Bitmap source) {
        if (source == null || source.isRecycled()) return null;
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) return null;

        int maxSide = Math.max(width, height);
        float scale = maxSide > MESSAGE_IMAGE_PREVIEW_SIDE
                ? (float) MESSAGE_IMAGE_PREVIEW_SIDE / (float) maxSide
                : 1f;
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));

        try {
            if (targetWidth == width && targetHeight == height) {
                return source.copy(Bitmap.Config.ARGB_8888, false);
            }
            return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only when a helper exists and its preferred variant is E4B.
     */
    private boolean isE4BSelected() {
        return gemmaAiChatHelper != null
                && gemmaAiChatHelper.getPreferredModelVariant() == LiteRtLmModelRegistry.Gemma4Variant.E4B;
    }

    /**
     * E2B with media gives 2,800 and without gives 4,000; E4B with media gives 1,700 and without
     * gives 2,400.
     */
    private int resolveHistoryCharBudget(boolean usesE2bModel, boolean hasMediaContext) {
        if (usesE2bModel) {
            return hasMediaContext ? MAX_HISTORY_CHARS_E2B_MEDIA : MAX_HISTORY_CHARS_E2B;
        }
        return hasMediaContext ? MAX_HISTORY_CHARS_E4B_MEDIA : MAX_HISTORY_CHARS_E4B;
    }

    /**
     * Sums the content lengths of non-null turns; this is the measure trimHistoryForContext
     * compares against the budget.
     */
    private int countHistoryChars() {
        int total = 0;
        for (int i = 0; i < history.size(); i++) {
            GemmaAiChatHelper.ChatTurn turn = history.get(i);
            if (turn == null || turn.content == null) continue;
            total += turn.content.length();
        }
        return total;
    }

    /**
     * Rebuilds the full message list from history, diffs it into the adapter, shows the
     * empty-state view only when there are no messages, and scrolls to the end when there are
     * some.
     */
    private void renderConversation(@NonNull String partialAssistantResponse) {
        List<ChatUiMessage> messages = buildChatMessages(partialAssistantResponse);
        if (chatAdapter != null) {
            chatAdapter.submit(messages);
        }

        if (emptyStateView != null) {
            emptyStateView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        }

        if (!messages.isEmpty()) {
            scrollChatToBottom();
        }
    }

    /**
     * Maps each turn to a row with the snapshot at the same index, with tags stripped from user
     * text. While sending, it appends a pending assistant row with index -1 that shows the waiting
     * string until partial text arrives.
     */
    @NonNull
    private List<ChatUiMessage> buildChatMessages(@NonNull String partialAssistantResponse) {
        ArrayList<ChatUiMessage> messages = new ArrayList<>();
        for (int i = 0; i < history.size(); i++) {
            GemmaAiChatHelper.ChatTurn turn = history.get(i);
            boolean assistant = "assistant".equalsIgnoreCase(turn.role);
            String cleaned = assistant ? turn.content : stripMediaTags(turn.content);
            UserMediaSnapshot snapshot = i < mediaSnapshots.size() ? mediaSnapshots.get(i) : null;
            messages.add(new ChatUiMessage(assistant, i, cleaned, snapshot));
        }

        if (isSending) {
            String pendingText = TextUtils.isEmpty(partialAssistantResponse)
                    ? getString(R.string.ai_chat_waiting_response)
                    : partialAssistantResponse;
            messages.add(new ChatUiMessage(true, -1, pendingText, null));
        }

        return messages;
    }

    /**
     * Removes the media tags and collapses whitespace; for example, "[image] [audio<=30s] hi"
     * becomes "hi", and a media-only message becomes "".
     */
    @NonNull
    private String stripMediaTags(@NonNull String content) {
        if (TextUtils.isEmpty(content)) return "";
        return content
                .replace("[image]", "")
                .replace("[audio<=30s]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private void scrollChatToBottom() {
        if (chatRecycler == null || chatAdapter == null) return;
        if (chatAdapter.getItemCount() <= 0) return;
        postScrollChatToBottom(0);
    }

    /**
     * Posts three passes (0, 1, 2). Each scrolls by the distance still left below the viewport, so
     * rows that finish laying out after an earlier pass are still brought into view.
     */
    private void postScrollChatToBottom(int passes) {
        if (chatRecycler == null || chatAdapter == null) return;
        chatRecycler.post(new Runnable() {
            @Override
            public void run() {
                if (chatRecycler == null || chatAdapter == null || chatAdapter.getItemCount() <= 0) return;
                int remainingScrollY = chatRecycler.computeVerticalScrollRange()
                        - chatRecycler.computeVerticalScrollExtent()
                        - chatRecycler.computeVerticalScrollOffset();
                if (remainingScrollY > 0) {
                    chatRecycler.scrollBy(0, remainingScrollY);
                }
                if (passes < 2) {
                    postScrollChatToBottom(passes + 1);
                }
            }
        });
    }

    /**
     * Deletes just the pressed turn and its snapshot. It is blocked while a request runs, because
     * the rollback and reply code assume the last turn is the one just sent.
     */
    private void handleMessageLongPress(@NonNull ChatUiMessage message) {
        if (isSending || activity == null) return;
        if (message.historyIndex < 0 || message.historyIndex >= history.size()) return;

        history.remove(message.historyIndex);
        recycleAndRemoveMediaSnapshot(message.historyIndex);
        renderConversation("");
        Toast.makeText(activity, getString(R.string.ai_chat_message_deleted), Toast.LENGTH_SHORT).show();
    }

    /**
     * Bumps the id so the worker's shouldCancel returns true and its UI posts are ignored. It also
     * asks the worker to release the helper when chat returns, and removes the unanswered user
     * turn right away.
     */
    private void stopCurrentGeneration(boolean showToast) {
        if (!isSending || activity == null) return;

        chatRequestId++;
        releaseHelperAfterRequest = true;
        isSending = false;

        rollbackLastUserTurnIfNoAssistantReply();
        updateSendButtonState();
        renderConversation("");

        if (showToast) {
            Toast.makeText(activity, getString(R.string.ai_chat_generation_stopped), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the last turn only if it isn't an assistant reply, so a completed exchange is never
     * undone.
     */
    private void rollbackLastUserTurnIfNoAssistantReply() {
        if (history.isEmpty()) return;
        int lastIndex = history.size() - 1;
        GemmaAiChatHelper.ChatTurn lastTurn = history.get(lastIndex);
        if (lastTurn != null && !"assistant".equalsIgnoreCase(lastTurn.role)) {
            history.remove(lastIndex);
            recycleAndRemoveMediaSnapshot(lastIndex);
        }
    }

    /**
     * Shows the attachment row and the image and audio cards to match pending media, and puts the
     * pending bitmap into the preview. It ends by updating the send button, since attachments
     * alone can enable sending.
     */
    private void updateAttachmentLabel() {
        boolean hasImage = pendingImage != null && !pendingImage.isRecycled();
        boolean hasAudio = pendingAudioFile != null && pendingAudioFile.exists();

        android.util.Log.d("AiChatFragment", "updateAttachmentLabel: hasImage=" + hasImage + ", hasAudio=" + hasAudio + ", pendingImage=" + pendingImage);
        if (pendingImage != null && !pendingImage.isRecycled()) {
            android.util.Log.d("AiChatFragment", "updateAttachmentLabel: pendingImage width=" + pendingImage.getWidth() + ", height=" + pendingImage.getHeight() + ", recycled=" + pendingImage.isRecycled());
        }

        if (attachmentScroller != null) {
            attachmentScroller.setVisibility(hasImage || hasAudio ? View.VISIBLE : View.GONE);
            attachmentScroller.requestLayout();
            android.util.Log.d("AiChatFragment", "updateAttachmentLabel: set attachmentScroller visibility=" + (hasImage || hasAudio ? "VISIBLE" : "GONE"));
        } else {
            android.util.Log.d("AiChatFragment", "updateAttachmentLabel: attachmentScroller is null!");
        }

        if (imageAttachmentCard != null) {
            imageAttachmentCard.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            imageAttachmentCard.requestLayout();
            android.util.Log.d("AiChatFragment", "updateAttachmentLabel: set imageAttachmentCard visibility=" + (hasImage ? "VISIBLE" : "GONE"));
        } else {
            android.util.Log.d("AiChatFragment", "updateAttachmentLabel: imageAttachmentCard is null!");
        }

        if (imageAttachmentPreview != null) {
            if (hasImage) {
                imageAttachmentPreview.setImageBitmap(pendingImage);
                imageAttachmentPreview.setVisibility(View.VISIBLE);
                imageAttachmentPreview.requestLayout();
                android.util.Log.d("AiChatFragment", "updateAttachmentLabel: set imageAttachmentPreview bitmap and VISIBLE");
            } else {
                imageAttachmentPreview.setImageDrawable(null);
                imageAttachmentPreview.setVisibility(View.GONE);
                imageAttachmentPreview.requestLayout();
                android.util.Log.d("AiChatFragment", "updateAttachmentLabel: set imageAttachmentPreview null and GONE");
            }
        } else {
            android.util.Log.d("AiChatFragment", "updateAttachmentLabel: imageAttachmentPreview is null!");
        }

        if (audioAttachmentCard != null) {
            audioAttachmentCard.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
            audioAttachmentCard.requestLayout();
        }

        if (inputContainer != null) {
            inputContainer.requestLayout();
        }

        updateSendButtonState();
    }

    /**
     * Send is enabled only when there is text or media and neither a send nor a recording is
     * running. A disabled send button is dimmed to 35% alpha, and the stop button takes its place
     * while sending.
     */
    private void updateSendButtonState() {
        if (sendButton == null || stopButton == null || inputView == null) return;

        String text = inputView.getText() == null ? "" : inputView.getText().toString().trim();
        boolean hasImage = pendingImage != null && !pendingImage.isRecycled();
        boolean hasAudio = pendingAudioFile != null && pendingAudioFile.exists();

        boolean enabled;
        if (TextUtils.isEmpty(text) && !hasImage && !hasAudio) {
            enabled = false;
        } else {
            enabled = !isSending && !isRecording;
        }

        sendButton.setEnabled(enabled);
        sendButton.setAlpha(enabled ? 1f : 0.35f);
        sendButton.setVisibility(isSending ? View.GONE : View.VISIBLE);
        stopButton.setVisibility(isSending ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike clearPendingMedia, this deletes the clip's file; it is used when a clip is discarded,
     * not sent.
     */
    private void clearPendingAudioOnly() {
        deleteFileQuietly(pendingAudioFile);
        pendingAudioFile = null;
        updateAttachmentLabel();
    }

    /**
     * Called after a send: it recycles the pending image when asked and drops the audio reference
     * without deleting the file, which the new snapshot still holds.
     */
    private void clearPendingMedia(boolean recycleImage) {
        if (pendingImage != null && recycleImage && !pendingImage.isRecycled()) {
            pendingImage.recycle();
        }
        pendingImage = null;

        pendingAudioFile = null;
        updateAttachmentLabel();
    }

    private void removePendingImageAttachment() {
        if (pendingImage != null && !pendingImage.isRecycled()) {
            pendingImage.recycle();
        }
        pendingImage = null;
        updateAttachmentLabel();
    }

    private void removePendingAudioAttachment() {
        clearPendingAudioOnly();
    }

    private void deleteFileQuietly(@Nullable File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Opens the URI twice: once for bounds only, then to decode with a sample size. For example, a
     * 4000×3000 image gets inSampleSize 4 and decodes to about 1000×750. Any failure returns null.
     */
    @Nullable
    private Bitmap decodeImageFromUri(@NonNull Uri uri) {
        if (activity == null) return null;

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        try {
            try (InputStream boundsStream = activity.getContentResolver().openInputStream(uri)) {
                if (boundsStream == null) return null;
                BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            }
        } catch (Throwable ignored) {
            return null;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inSampleSize = calculateInSampleSize(boundsOptions.outWidth, boundsOptions.outHeight, MAX_IMAGE_SIDE);

        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            if (stream == null) return null;
            return BitmapFactory.decodeStream(stream, null, decodeOptions);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Decodes the downsampled photo, then rotates it by its EXIF orientation. If rotation runs out
     * of memory or EXIF can't be read, the unrotated bitmap is returned.
     */
    @Nullable
    private Bitmap decodeImageFromFile(@NonNull File file) {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), boundsOptions);

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inSampleSize = calculateInSampleSize(boundsOptions.outWidth, boundsOptions.outHeight, MAX_IMAGE_SIDE);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
        } catch (OutOfMemoryError ignored) {
            return null;
        }
        if (bitmap == null) return null;

        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
            if (degrees == 0) return bitmap;

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            try {
                Bitmap orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can return its input, so the old bitmap is recycled only when a new
                // one was made.
                if (orientedBitmap != bitmap) {
                    bitmap.recycle();
                }
                return orientedBitmap;
            } catch (OutOfMemoryError ignored) {
                return bitmap;
            }
        } catch (IOException ignored) {
            return bitmap;
        }
    }

    /**
     * Doubles the factor until both divided sides fit in maxSide. For example, 3000×2000 with
     * maxSide 1024 gives 4 (750×500). Non-positive sizes, which a failed bounds pass can leave,
     * give 1.
     */
    private int calculateInSampleSize(int srcWidth, int srcHeight, int maxSide) {
        if (srcWidth <= 0 || srcHeight <= 0 || maxSide <= 0) return 1;

        int inSampleSize = 1;
        while ((srcWidth / inSampleSize) > maxSide || (srcHeight / inSampleSize) > maxSide) {
            inSampleSize *= 2;
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * Routes the camera result to applyCapturedPhotoAttachment, or deletes the temp file when
     * capture is cancelled. A gallery pick is decoded and replaces any pending image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                applyCapturedPhotoAttachment();
            } else {
                clearPendingCameraPhotoFile();
            }
            return;
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;

            // A gallery pick switches to E2B at once, like a camera capture.
            applyAutoModelVariantForRequest(true);

            Bitmap bitmap = decodeImageFromUri(data.getData());
            if (bitmap == null) {
                Toast.makeText(activity, getString(R.string.error_selecting_image), Toast.LENGTH_LONG).show();
                return;
            }

            if (pendingImage != null && !pendingImage.isRecycled()) {
                pendingImage.recycle();
            }
            pendingImage = bitmap;
            updateAttachmentLabel();
            Toast.makeText(activity, getString(R.string.ai_chat_image_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores temp paths, writes the pending image and each snapshot preview as a PNG in the cache
     * with a timestamped name, and flattens history into role and content lists. Each save writes
     * new files.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingCameraPhotoFile != null) {
            outState.putString("pendingCameraPhotoPath", pendingCameraPhotoFile.getAbsolutePath());
        }
        if (pendingAudioFile != null) {
            // pendingAudioFile is the WAV file itself - we store the file path
            // The file should persist in cache directory
            outState.putString("pendingAudioPath", pendingAudioFile.getAbsolutePath());
        }
        // Save pendingImage as a file and store the path
        Context context = getContext();
        if (context != null && pendingImage != null && !pendingImage.isRecycled()) {
            try {
                File imageCacheFile = new File(context.getCacheDir(), "ai_chat_pending_image_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream outputStream = new FileOutputStream(imageCacheFile)) {
                    pendingImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }
                outState.putString("pendingImagePath", imageCacheFile.getAbsolutePath());
            } catch (Exception e) {
                android.util.Log.e("AiChatFragment", "Failed to save pendingImage", e);
            }
        }
        
        // Save history as string arrays
        ArrayList<String> historyRoles = new ArrayList<>();
        ArrayList<String> historyContents = new ArrayList<>();
        // Null turns are skipped, so the saved roles and contents stay the same length as each
        // other.
        for (GemmaAiChatHelper.ChatTurn turn : history) {
            if (turn != null) {
                historyRoles.add(turn.role);
                historyContents.add(turn.content);
            }
        }
        outState.putStringArrayList("historyRoles", historyRoles);
        outState.putStringArrayList("historyContents", historyContents);
        
        // Save mediaSnapshots as file paths
        // Note: mediaSnapshots may contain null entries which should be preserved
        ArrayList<String> snapshotImagePaths = new ArrayList<>();
        ArrayList<String> snapshotAudioPaths = new ArrayList<>();
        for (UserMediaSnapshot snapshot : mediaSnapshots) {
            if (snapshot == null) {
                snapshotImagePaths.add("");
                snapshotAudioPaths.add("");
                continue;
            }
            String imgPath = "";
            if (context != null && snapshot.imagePreview != null && !snapshot.imagePreview.isRecycled()) {
                try {
                    File imgFile = new File(context.getCacheDir(), "ai_chat_snapshot_image_" + System.currentTimeMillis() + "_" + snapshotImagePaths.size() + ".png");
                    try (FileOutputStream outputStream = new FileOutputStream(imgFile)) {
                        snapshot.imagePreview.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }
                    imgPath = imgFile.getAbsolutePath();
                } catch (Exception e) {
                    android.util.Log.e("AiChatFragment", "Failed to save snapshot image", e);
                }
            }
            snapshotImagePaths.add(imgPath);
            String audioPath = "";
            if (snapshot.audioFile != null && snapshot.audioFile.exists()) {
                audioPath = snapshot.audioFile.getAbsolutePath();
            }
            snapshotAudioPaths.add(audioPath);
        }
        outState.putStringArrayList("mediaSnapshotImagePaths", snapshotImagePaths);
        outState.putStringArrayList("mediaSnapshotAudioPaths", snapshotAudioPaths);
    }

    /**
     * Resumes the camera or recording action that asked for permission once it is granted, or
     * explains the refusal. Only the first result is checked because each request asks for one
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraForCapture();
            } else {
                if (activity != null) {
                    Toast.makeText(activity, getString(R.string.error_missing_camera_permissions), Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (requestCode == REQUEST_CODE_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAudioRecording();
            } else {
                if (activity != null) {
                    Toast.makeText(activity, getString(R.string.error_missing_mic_permissions), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reads isSending before stopCurrentGeneration clears it. If a request was running, the helper
     * is released by the worker once chat returns. Otherwise it is released on a background
     * thread. Recording and playback are stopped too.
     */
    @Override
    public void onStop() {
        boolean activeRequestJustCancelled = isSending;
        super.onStop();
        stopCurrentGeneration(false);
        stopAudioRecording(false);
        stopMessageAudioPlayback();
        mainHandler.removeCallbacks(autoStopRunnable);
        if (gemmaAiChatHelper != null) {
            if (activeRequestJustCancelled) {
                releaseHelperAfterRequest = true;
            } else {
                releaseAiChatHelperAsync(gemmaAiChatHelper);
            }
        }
    }

    /**
     * Releases on its own thread so the main thread isn't blocked.
     */
    private void releaseAiChatHelperAsync(@NonNull GemmaAiChatHelper helper) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                helper.release();
            }
        }, "ai-chat-release").start();
    }

    /**
     * Recycles every snapshot preview; the clip files stay on disk.
     */
    @Override
    public void onDestroy() {
        releaseAllStoredMediaSnapshots();
        super.onDestroy();
    }

    /**
     * Tapping the clip that is playing stops it; tapping another clip stops the current one and
     * starts the new one. prepare is synchronous, so a failure surfaces here as a toast.
     */
    private void playOrStopMessageAudio(@Nullable File audioFile) {
        if (activity == null || audioFile == null || !audioFile.exists() || !audioFile.isFile()) return;
        String path = audioFile.getAbsolutePath();

        if (messageAudioPlayer != null && TextUtils.equals(path, playingAudioPath)) {
            stopMessageAudioPlayback();
            return;
        }

        stopMessageAudioPlayback();
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopMessageAudioPlayback();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopMessageAudioPlayback();
                    return true;
                }
            });
            player.prepare();
            player.start();
            messageAudioPlayer = player;
            playingAudioPath = path;
        } catch (Throwable t) {
            stopMessageAudioPlayback();
            Toast.makeText(activity, getString(R.string.ai_chat_audio_play_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fields are cleared before stop and release, so a completion or error callback that calls
     * back in finds nothing left to do.
     */
    private void stopMessageAudioPlayback() {
        MediaPlayer player = messageAudioPlayer;
        messageAudioPlayer = null;
        playingAudioPath = null;
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (Throwable ignored) { }
        try {
            player.release();
        } catch (Throwable ignored) { }
    }

    private void releaseAllStoredMediaSnapshots() {
        for (int i = 0; i < mediaSnapshots.size(); i++) {
            UserMediaSnapshot snapshot = mediaSnapshots.get(i);
            if (snapshot != null) snapshot.recycle();
        }
        mediaSnapshots.clear();
    }

    /**
     * Holds the rendered rows and updates them with DiffUtil. Rows are identified by history index
     * and role, and the pending reply row is matched only with another pending row.
     */
    private static final class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageViewHolder> {
        interface OnMessageLongClickListener {
            void onMessageLongClicked(@NonNull ChatUiMessage message);
        }

        interface OnAudioClickListener {
            void onAudioClicked(@NonNull ChatUiMessage message);
        }

        private final LayoutInflater inflater;
        private final Markwon markwon;
        private final OnMessageLongClickListener onMessageLongClickListener;
        private final OnAudioClickListener onAudioClickListener;
        private final ArrayList<ChatUiMessage> items = new ArrayList<>();

        private ChatMessageAdapter(@NonNull LayoutInflater inflater,
                                   @NonNull Markwon markwon,
                                   @NonNull OnMessageLongClickListener onMessageLongClickListener,
                                   @NonNull OnAudioClickListener onAudioClickListener) {
            this.inflater = inflater;
            this.markwon = markwon;
            this.onMessageLongClickListener = onMessageLongClickListener;
            this.onAudioClickListener = onAudioClickListener;
        }

        /**
         * Diffs copies of the old and new lists, then swaps in the new items before dispatching.
         * When the pending row turns into a stored assistant turn, the two rows don't match, so
         * the change shows up as a remove and an insert.
         */
        void submit(@NonNull List<ChatUiMessage> newMessages) {
            final ArrayList<ChatUiMessage> oldMessages = new ArrayList<>(items);
            final ArrayList<ChatUiMessage> updatedMessages = new ArrayList<>(newMessages);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldMessages.size();
                }

                @Override
                public int getNewListSize() {
                    return updatedMessages.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    ChatUiMessage oldItem = oldMessages.get(oldItemPosition);
                    ChatUiMessage newItem = updatedMessages.get(newItemPosition);
                    if (oldItem.historyIndex >= 0 && newItem.historyIndex >= 0) {
                        return oldItem.historyIndex == newItem.historyIndex && oldItem.assistant == newItem.assistant;
                    }
                    return oldItem.historyIndex == -1 && newItem.historyIndex == -1
                            && oldItem.assistant && newItem.assistant;
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    ChatUiMessage oldItem = oldMessages.get(oldItemPosition);
                    ChatUiMessage newItem = updatedMessages.get(newItemPosition);
                    return isSameMessage(oldItem, newItem);
                }
            }, false);

            items.clear();
            items.addAll(updatedMessages);
            diffResult.dispatchUpdatesTo(this);
        }

        /**
         * Images are compared only by whether one is present, not by pixels; audio is compared by
         * absolute path.
         */
        private boolean isSameMessage(@NonNull ChatUiMessage oldItem, @NonNull ChatUiMessage newItem) {
            if (oldItem.assistant != newItem.assistant) return false;
            if (!oldItem.content.equals(newItem.content)) return false;
            if ((oldItem.imagePreview == null) != (newItem.imagePreview == null)) return false;
            if (oldItem.audioFile == null && newItem.audioFile == null) return true;
            if (oldItem.audioFile == null || newItem.audioFile == null) return false;
            return TextUtils.equals(oldItem.audioFile.getAbsolutePath(), newItem.audioFile.getAbsolutePath());
        }

        @NonNull
        @Override
        public ChatMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_ai_chat_message, parent, false);
            return new ChatMessageViewHolder(itemView);
        }

        /**
         * Every property is set on each bind, because recycled holders keep whatever the previous
         * message left.
         */
        @Override
        public void onBindViewHolder(@NonNull ChatMessageViewHolder holder, int position) {
            ChatUiMessage message = items.get(position);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.bubbleHost.getLayoutParams();
            params.gravity = message.assistant ? Gravity.START : Gravity.END;
            holder.bubbleHost.setLayoutParams(params);

            holder.roleView.setText(message.assistant ? "" : "You");

            holder.roleView.setTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    message.assistant ? R.color.very_dark_gray : R.color.primary_very_dark
            ));

            // The link movement method is cleared first and restored only when the rendered text
            // has clickable spans.
            holder.contentView.setMovementMethod(null);
            holder.contentView.setTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    message.assistant ? R.color.black : R.color.white
            ));
            holder.contentView.setLinkTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    message.assistant ? R.color.primary_very_dark : R.color.accent_white
            ));

            holder.contentView.setBackgroundResource(message.assistant
                    ? R.drawable.bg_ai_chat_message_assistant
                    : R.drawable.bg_ai_chat_message_user);

            if (message.imagePreview != null && !message.imagePreview.isRecycled()) {
                holder.imagePreviewView.setImageBitmap(message.imagePreview);
                holder.imagePreviewView.setVisibility(View.VISIBLE);
            } else {
                holder.imagePreviewView.setImageDrawable(null);
                holder.imagePreviewView.setVisibility(View.GONE);
            }

            if (message.audioFile != null && message.audioFile.exists() && message.audioFile.isFile()) {
                holder.audioChipView.setVisibility(View.VISIBLE);
                holder.audioLabelView.setText(R.string.ai_chat_audio_preview_label);
                holder.audioChipView.setOnClickListener(v -> {
                    if (onAudioClickListener != null) onAudioClickListener.onAudioClicked(message);
                });
            } else {
                holder.audioChipView.setOnClickListener(null);
                holder.audioChipView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(message.content)) {
                holder.contentView.setText("");
                holder.contentView.setVisibility(View.GONE);
            } else {
                holder.contentView.setVisibility(View.VISIBLE);
            }

            // Content is rendered as markdown through Markwon, with plain text as the fallback
            // when no Markwon is set.
            if (!TextUtils.isEmpty(message.content) && markwon != null) {
                markwon.setMarkdown(holder.contentView, message.content);
            } else if (!TextUtils.isEmpty(message.content)) {
                holder.contentView.setText(message.content);
            }
            if (hasClickableSpan(holder.contentView.getText())) {
                holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            holder.contentView.requestLayout();
            // Returning true consumes the long press so no click follows it.
            holder.bubbleHost.setOnLongClickListener(v -> {
                if (onMessageLongClickListener != null) {
                    onMessageLongClickListener.onMessageLongClicked(message);
                    return true;
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * True only for Spanned text containing at least one ClickableSpan, such as links produced
         * by markdown.
         */
        private boolean hasClickableSpan(@Nullable CharSequence text) {
            if (!(text instanceof Spanned)) return false;
            Spanned spanned = (Spanned) text;
            ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            return spans != null && spans.length > 0;
        }
    }

    /**
     * Caches the row's subviews, looked up once per inflated item.
     */
    private static final class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout bubbleHost;
        private final TextView roleView;
        private final ImageView imagePreviewView;
        private final LinearLayout audioChipView;
        private final TextView audioLabelView;
        private final TextView contentView;

        private ChatMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            bubbleHost = itemView.findViewById(R.id.aiChatMessageBubbleHost);
            roleView = itemView.findViewById(R.id.aiChatMessageRole);
            imagePreviewView = itemView.findViewById(R.id.aiChatMessageImagePreview);
            audioChipView = itemView.findViewById(R.id.aiChatMessageAudioChip);
            audioLabelView = itemView.findViewById(R.id.aiChatMessageAudioLabel);
            contentView = itemView.findViewById(R.id.aiChatMessageContent);
        }
    }

    /**
     * One displayed row. historyIndex is the position in history, or -1 for the pending reply row.
     * The media fields come from the snapshot at that index.
     */
    private static final class ChatUiMessage {
        private final boolean assistant;
        private final int historyIndex;
        private final String content;
        private final Bitmap imagePreview;
        private final File audioFile;

        private ChatUiMessage(boolean assistant, int historyIndex, @NonNull String content, @Nullable UserMediaSnapshot mediaSnapshot) {
            this.assistant = assistant;
            this.historyIndex = historyIndex;
            this.content = content;
            this.imagePreview = mediaSnapshot != null ? mediaSnapshot.imagePreview : null;
            this.audioFile = mediaSnapshot != null ? mediaSnapshot.audioFile : null;
        }
    }

    /**
     * Media kept with a sent user turn. recycle frees only the preview bitmap and leaves the clip
     * file alone.
     */
    private static final class UserMediaSnapshot {
        private final Bitmap imagePreview;
        private final File audioFile;

        private UserMediaSnapshot(@Nullable Bitmap imagePreview, @Nullable File audioFile) {
            this.imagePreview = imagePreview;
            this.audioFile = audioFile;
        }

        private void recycle() {
            if (imagePreview != null && !imagePreview.isRecycled()) {
                imagePreview.recycle();
            }
        }
    }

    /**
     * Result of one transcription attempt; failed() always carries empty text.
     */
    private static final class AudioTranscription {
        final boolean success;
        final String text;

        private AudioTranscription(boolean success, @NonNull String text) {
            this.success = success;
            this.text = text;
        }

        @NonNull
        static AudioTranscription success(@NonNull String text) {
            return new AudioTranscription(true, text);
        }

        @NonNull
        static AudioTranscription failed() {
            return new AudioTranscription(false, "");
        }
    }
}
