/*
 * Routes on-device Gemma 4 chat requests through a LiteRT-LM bridge. It picks a text path or a
 * media path from the attachments, and it turns each failure into a localized message string
 * instead of throwing. Text requests build a flat User/Assistant prompt and call the bridge; on
 * invocation-type errors they retry after releasing engines, and then, while E4B is selected, once
 * more on E2B. Media requests run E2B multimodal first; when audio and user text arrive without an
 * image, E2B's output becomes context for an E4B answer. The preferred variant held by the bridge
 * is shared state: the media and fallback paths switch it and restore it in finally blocks, and
 * prompt limits, post-processing and error labels all read it at call time.
 */
package nie.translator.rtranslator.tools.llm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import nie.translator.rtranslator.Global;
import nie.translator.rtranslator.R;

/**
 * Holds one bridge per instance, while the request counter is static, so request ids keep rising
 * across every helper created in the process.
 */
public class GemmaAiChatHelper {
    private static final String TAG = "GemmaAiChat";
    /**
     * Key in the "default" preferences file where the chosen variant's preference value is written
     * by setPreferredModelVariant and read back at construction.
     */
    private static final String PREF_AI_CHAT_MODEL_VARIANT = "ai_chat_gemma4_variant";
    private static final int MAX_OUTPUT_CHARS = 3200;
    /**
     * Counted in Unicode code points, not UTF-16 chars, by enforceImageReplyLimit.
     */
    private static final int MAX_IMAGE_REPLY_CHARS = 3200;
    private static final int MAX_LLM_HISTORY_CHARS = 700;
    private static final int MAX_HISTORY_TURN_CHARS_E4B = 220;
    private static final int MAX_HISTORY_TURN_CHARS_E2B = 260;
    /**
     * Per-variant limits chosen by isE4BSelected at the moment they are read, so a temporary
     * variant switch also switches which bound applies.
     */
    private static final int MAX_USER_MESSAGE_CHARS_E4B = 480;
    private static final int MAX_USER_MESSAGE_CHARS_E2B = 520;
    private static final int MAX_PROMPT_CHARS_E4B = 2200;
    private static final int MAX_PROMPT_CHARS_E2B = 2200;
    /**
     * incrementAndGet gives each chat call a distinct id, and that id is used only to tag log
     * lines so one request's entries can be followed.
     */
    private static final AtomicInteger REQUEST_COUNTER = new AtomicInteger(0);
    private final Global global;
    private final LiteRtLmRuntimeBridge liteRtBridge;
    /**
     * Assigned at the start of each chat call; volatile makes the latest write visible to a getter
     * on another thread.
     */
    private volatile MobileGemmaRuntimeSelector.Backend lastBackendUsed = MobileGemmaRuntimeSelector.Backend.AICORE_LITERT;
    /**
     * Cleared per request and then set to a text describing the outcome; logBackendDecision prints
     * it and getLastBackendNote exposes it.
     */
    private volatile String lastBackendNote = "";

    /**
     * Applies the saved variant, or an installed fallback, to the bridge before any request, so
     * the first readiness checks and limits already use the persisted choice.
     */
    public GemmaAiChatHelper(Global global) {
        this.global = global;
        this.liteRtBridge = new LiteRtLmRuntimeBridge(global);
        liteRtBridge.setPreferredModelVariant(loadPreferredModelVariant());
    }

    /**
     * Uses the application Global as the context and asks for text readiness only.
     */
    public boolean isReady() {
        return isReadyForRequest(global, false);
    }

    /**
     * Media requests ask the bridge for media readiness, all others for text readiness; the
     * caller's context is passed through unchanged.
     */
    public boolean isReadyForRequest(Context context, boolean hasMedia) {
        if (hasMedia) {
            return liteRtBridge.isReadyForMedia(context);
        }
        return liteRtBridge.isReadyForText(context);
    }

    public boolean isModelInstalled() {
        return liteRtBridge.isModelInstalled();
    }

    public boolean isRuntimeSupported() {
        return liteRtBridge.isRuntimeAvailable();
    }

    /**
     * Same bridge check as isRuntimeSupported.
     */
    public boolean isLiteRtRuntimeAvailable() {
        return liteRtBridge.isRuntimeAvailable();
    }

    public boolean isLiteRtModelInstalled() {
        return liteRtBridge.isModelInstalled();
    }
    public boolean isAiCoreRuntimeAvailable() {
        return false;
    }

    public boolean isMmprojInstalled() {
        return false;
    }

    /**
     * Returns the same backend whatever context is given.
     */
    public MobileGemmaRuntimeSelector.Backend getPreferredBackend(Context context) {
        return MobileGemmaRuntimeSelector.Backend.AICORE_LITERT;
    }

    public LiteRtLmModelRegistry.Gemma4Variant getPreferredModelVariant() {
        return liteRtBridge.getPreferredModelVariant();
    }

    /**
     * The bridge is updated before persisting, so the new variant takes effect for this session
     * even if writing preferences fails; apply() writes asynchronously and any Throwable from the
     * preferences step is swallowed.
     */
    public void setPreferredModelVariant(LiteRtLmModelRegistry.Gemma4Variant variant) {
        liteRtBridge.setPreferredModelVariant(variant);
        try {
            global.getSharedPreferences("default", Context.MODE_PRIVATE)
                    .edit().putString(PREF_AI_CHAT_MODEL_VARIANT, variant.getPreferenceValue()).apply();
        } catch (Throwable ignored) {
        }
    }

    public boolean isMultimodalReady(Context context) {
        return liteRtBridge.isReadyForMedia(context);
    }

    public boolean isMultimodalReady(Context context, boolean hasImage, boolean hasAudio) {
        return liteRtBridge.isReadyForMedia(context, hasImage, hasAudio);
    }

    /**
     * A static call on the bridge class rather than on this instance's bridge.
     */
    public void release() {
        LiteRtLmRuntimeBridge.releaseEngines();
    }

    /**
     * The readiness result is discarded; the method returns the last error the bridge holds after
     * that check, or an empty string when it is null.
     */
    public String getMultimodalUnavailableReason(Context context) {
        liteRtBridge.isReadyForMedia(context);
        return nullToEmpty(liteRtBridge.getLastError());
    }

    public String getMultimodalUnavailableReason(Context context, boolean hasImage, boolean hasAudio) {
        liteRtBridge.isReadyForMedia(context, hasImage, hasAudio);
        return nullToEmpty(liteRtBridge.getLastError());
    }


    /**
     * Prefers the file name the bridge last resolved; when that is empty it builds one from the
     * variant suffix, so a suffix S gives gemma-4-S-it.litertlm. The display label comes from the
     * preferred variant and the media flags only pick which string resource is used.
     */
    public String getLastModelDisplayName(Context context, boolean usedImage, boolean usedAudio) {
        boolean hasMedia = usedImage || usedAudio;
        LiteRtLmModelRegistry.Gemma4Variant variant = liteRtBridge.getPreferredModelVariant();
        String modelFileName = liteRtBridge.getLastResolvedModelName();
        if (TextUtils.isEmpty(modelFileName)) {
            modelFileName = "gemma-4-" + variant.getModelSuffixUpper() + "-it.litertlm";
        }
        if (hasMedia) {
            return context.getString(R.string.ai_chat_model_gemma4_media, variant.getDisplayLabel(), modelFileName);
        }
        return context.getString(R.string.ai_chat_model_gemma4_text, variant.getDisplayLabel(), modelFileName);
    }

    /**
     * Audio counts only when the file exists, is a regular file and is non-empty, so a missing or
     * zero-length file sends the request down the text path. The output language is read once and
     * reused for prompts, post-processing and error messages. Each branch returns model text or a
     * localized failure message, not null.
     */
    public String chat(List<ChatTurn> history,
                       String currentUserMessage,
                       Bitmap imageBitmap,
                       File audioFile,
                       StreamCallback callback) {
        int requestId = REQUEST_COUNTER.incrementAndGet();
        boolean hasImage = imageBitmap != null;
        boolean hasAudio = audioFile != null && audioFile.exists() && audioFile.isFile() && audioFile.length() > 0;
        boolean hasMedia = hasImage || hasAudio;
        String outputLanguageCode = resolveConfiguredOutputLanguageCode();

        // Reset before branching so the note from an earlier request is not carried into this one.
        lastBackendUsed = MobileGemmaRuntimeSelector.Backend.AICORE_LITERT;
        lastBackendNote = "";

        if (hasMedia) {
            return chatWithMedia(requestId, currentUserMessage, imageBitmap, audioFile, callback, outputLanguageCode);
        }

        // hasMedia is always false at this point, so the text path logs the request as non-media.
        return chatWithText(requestId, history, currentUserMessage, callback, outputLanguageCode, hasMedia);
    }

    private String chatWithMedia(int requestId,
                                 String currentUserMessage,
                                 Bitmap imageBitmap,
                                 File audioFile,
                                 StreamCallback callback,
                                 String outputLanguageCode) {
        boolean hasImage = imageBitmap != null;
        boolean hasAudio = audioFile != null && audioFile.exists() && audioFile.isFile() && audioFile.length() > 0;
        boolean hasUserText = !TextUtils.isEmpty(currentUserMessage) && !TextUtils.isEmpty(currentUserMessage.trim());
        // Audio plus text without an image: E2B analyzes the media first, then E4B writes the answer.
        boolean useE2BAnalyze = !hasImage && hasAudio && hasUserText;
        // Saved so the finally block can put the caller's variant back, because runE2BMedia
        // switches the bridge to E2B and the analysis path switches it again to E4B.
        LiteRtLmModelRegistry.Gemma4Variant originalVariant = liteRtBridge.getPreferredModelVariant();

        // In analysis mode the prompt comes from buildE2BAnalysisPrompt. Otherwise it comes from
        // buildE2BDirectAnswerPrompt, which wraps the user text for an image and sends it bare for
        // audio only.
        String e2bPrompt = useE2BAnalyze
                ? buildE2BAnalysisPrompt(hasImage, hasAudio)
                : buildE2BDirectAnswerPrompt(currentUserMessage, hasImage, hasAudio, hasUserText, outputLanguageCode);
        String e2bOutput;
        try {
            // The callback is withheld in analysis mode so E2B's intermediate text is not
            // streamed; in that mode only the E4B answer can stream to the user.
            e2bOutput = runE2BMedia(
                    requestId,
                    imageBitmap,
                    audioFile,
                    e2bPrompt,
                    useE2BAnalyze ? null : callback,
                    useE2BAnalyze ? "analysis" : "direct_answer"
            );
            // runE2BMedia returns null when media is not ready, when the output is empty, or when
            // the model still asks for audio. With audio attached and no bridge error, a fixed
            // Chinese reason about the audio attachment not being read is used instead.
            if (TextUtils.isEmpty(e2bOutput)) {
                String error = nullToEmpty(liteRtBridge.getLastError());
                if (TextUtils.isEmpty(error) && hasAudio) {
                    error = "当前模型未正确读取音频附件";
                }
                lastBackendNote = "LiteRT-LM Gemma4 E2B multimodal failed: " + error;
                logBackendDecision(requestId, true, false);
                // This runs before the finally restores the variant, so getCurrentModelLabel names
                // E2B in the message.
                return buildMediaUnavailableMessage(outputLanguageCode, error);
            }
            // Direct-answer mode returns E2B's output as the final reply without
            // finalizeModelOutput; only image replies are cut to the code-point limit.
            if (!useE2BAnalyze) {
                String finalOutput = e2bOutput.trim();
                if (hasImage) {
                    finalOutput = enforceImageReplyLimit(finalOutput);
                }
                lastBackendNote = "LiteRT-LM Gemma4 media flow success (E2B direct answer)";
                logBackendDecision(requestId, true, true);
                return finalOutput;
            }

            // Releases engines before switching the bridge to E4B and checking text readiness for
            // the answer step.
            LiteRtLmRuntimeBridge.releaseEngines();
            liteRtBridge.setPreferredModelVariant(LiteRtLmModelRegistry.Gemma4Variant.E4B);
            if (!liteRtBridge.isReadyForText(global)) {
                String e4bReadinessError = nullToEmpty(liteRtBridge.getLastError());
                lastBackendNote = "LiteRT-LM Gemma4 E4B text unavailable after E2B analysis: " + e4bReadinessError;
                logBackendDecision(requestId, true, false);
                return buildTextUnavailableMessage(outputLanguageCode, e4bReadinessError);
            }

            // E4B gets E2B's output followed by the user text as a single User turn.
            String e4bInput = buildE4BMediaAnswerInput(currentUserMessage, e2bOutput, hasImage, hasAudio);
            String answer = liteRtBridge.completeText(e4bInput, callback);
            String e4bError = nullToEmpty(liteRtBridge.getLastError());

            // An empty answer with no error is retried once without streaming, so nothing partial
            // reaches the UI from that retry.
            if (TextUtils.isEmpty(answer) && TextUtils.isEmpty(e4bError)) {
                Log.w(TAG, "AI_CHAT_MEDIA request=" + requestId + " E4B stream produced empty output, retrying non-stream");
                answer = liteRtBridge.completeText(e4bInput, null);
                e4bError = nullToEmpty(liteRtBridge.getLastError());
            }
            // An invocation-type error leads to one more attempt after releasing engines, with the
            // same input and with streaming again.
            if (TextUtils.isEmpty(answer) && isModelInvocationError(e4bError)) {
                Log.w(TAG, "AI_CHAT_MEDIA request=" + requestId + " E4B invoke failed, retrying with compact media context");
                LiteRtLmRuntimeBridge.releaseEngines();
                answer = liteRtBridge.completeText(e4bInput, callback);
                e4bError = nullToEmpty(liteRtBridge.getLastError());
            }
            if (TextUtils.isEmpty(answer)) {
                if (TextUtils.isEmpty(e4bError)) {
                    e4bError = "E4B returned empty output";
                }
                lastBackendNote = "LiteRT-LM Gemma4 E4B answer failed after E2B analysis: " + e4bError;
                logBackendDecision(requestId, true, false);
                // A fresh readiness check picks the message: if text is not ready but some E4B
                // file is installed the failure is reported as an invocation error, and with no
                // E4B file it is reported as an unavailable model.
                if (!liteRtBridge.isReadyForText(global)) {
                    if (hasAnyInstalledModelForVariant(LiteRtLmModelRegistry.Gemma4Variant.E4B)) {
                        return buildModelInvocationFailedMessage(outputLanguageCode, nullToEmpty(liteRtBridge.getLastError()));
                    }
                    return buildTextUnavailableMessage(outputLanguageCode, nullToEmpty(liteRtBridge.getLastError()));
                }
                if (isModelInvocationError(e4bError)) {
                    return buildModelInvocationFailedMessage(outputLanguageCode, e4bError);
                }
                return buildModelInvocationFailedMessage(outputLanguageCode, e4bError);
            }

            // The variant is still E4B here, so finalizeModelOutput only trims, and the spacing
            // and translation passes are skipped.
            String finalOutput = finalizeModelOutput(answer, outputLanguageCode);
            if (hasImage) {
                finalOutput = enforceImageReplyLimit(finalOutput);
            }
            lastBackendNote = "LiteRT-LM Gemma4 media flow success (E2B analyze -> destroy -> E4B answer)";
            logBackendDecision(requestId, true, true);
            return finalOutput;
        } finally {
            liteRtBridge.setPreferredModelVariant(originalVariant);
        }
    }

    /**
     * Switches the bridge to E2B and leaves it there, relying on the caller's finally to restore
     * it. Returns trimmed text, or null when media is not ready, when output is empty, or when the
     * model keeps asking for audio.
     */
    private String runE2BMedia(int requestId,
                               Bitmap imageBitmap,
                               File audioFile,
                               String e2bPrompt,
                               StreamCallback callback,
                           String modePath) {
        boolean hasAudio = audioFile != null && audioFile.exists() && audioFile.isFile() && audioFile.length() > 0;
        liteRtBridge.setPreferredModelVariant(LiteRtLmModelRegistry.Gemma4Variant.E2B);
        if (!liteRtBridge.isReadyForMedia(global)) {
            Log.i(TAG, "AI_CHAT_MEDIA request=" + requestId
                    + " path_final=e2b_multimodal_unavailable"
                    + " reason=" + nullToEmpty(liteRtBridge.getLastError()));
            return null;
        }

        Log.i(TAG, "AI_CHAT_MEDIA request=" + requestId + " path_attempt=e2b_multimodal_" + modePath);
        String e2bOutput = liteRtBridge.completeMultimodal(
                e2bPrompt,
                imageBitmap,
                audioFile,
                callback
        );

        // With audio attached and a reply that reads like a request to upload audio, one
        // non-streaming retry appends an instruction to use the attached audio; the retry's output
        // replaces the first only when it is non-empty.
        if (hasAudio && looksLikeAudioReuploadRequest(e2bOutput)) {
            Log.w(TAG, "AI_CHAT_MEDIA request=" + requestId + " e2b asked for audio again, retrying with reinforced prompt");
            String retryPrompt = e2bPrompt + " 用户已经提供了音频附件，你必须基于该音频直接处理，不要要求用户再次上传或提供音频。";
            String retryOutput = liteRtBridge.completeMultimodal(
                    retryPrompt,
                    imageBitmap,
                    audioFile,
                    null
            );
            if (!TextUtils.isEmpty(retryOutput)) {
                e2bOutput = retryOutput;
            }
        }

        if (TextUtils.isEmpty(e2bOutput)) {
            Log.i(TAG, "AI_CHAT_MEDIA request=" + requestId
                    + " path_final=e2b_multimodal_" + modePath + "_failed"
                    + " reason=" + nullToEmpty(liteRtBridge.getLastError()));
            return null;
        }

        // Checked again after the retry: if the kept output still asks for audio, the request
        // counts as an audio parse failure.
        if (hasAudio && looksLikeAudioReuploadRequest(e2bOutput)) {
            Log.w(TAG, "AI_CHAT_MEDIA request=" + requestId + " e2b still requested audio after retry; treating as audio-parse failure");
            return null;
        }

        return e2bOutput.trim();
    }

    /**
     * The user text is normalized to the E2B limit before branching. With an image it is wrapped
     * in the image prompt; otherwise the bare text is the prompt. A message such as "Assistant:"
     * alone normalizes to empty and yields an empty prompt.
     */
    private String buildE2BDirectAnswerPrompt(String currentUserMessage,
                                              boolean hasImage,
                                              boolean hasAudio,
                                              boolean hasUserText,
                                              String outputLanguageCode) {
        String user = normalizePromptSegment(currentUserMessage, MAX_USER_MESSAGE_CHARS_E2B);
        if (hasImage) {
            return buildImageAnswerPrompt(user, outputLanguageCode);
        }
        if (hasUserText && !TextUtils.isEmpty(user)) {
            return user;
        }
        return "";
    }

    /**
     * A blank language code falls back to en, and an empty user segment becomes an [image]
     * placeholder so the User line always carries content.
     */
    private String buildImageAnswerPrompt(String user, String outputLanguageCode) {
        String languageCode = outputLanguageCode.trim();
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = "en";
        }
        return "System: The user sent an image. Use Gemma 4 E2B to answer directly from the image "
                + "and any user text or audio transcript. "
                + "Reply in the current app UI language. UI language code: " + languageCode
                + ". Do not use another language unless the user explicitly asks.\n"
                + "User: "
                + (TextUtils.isEmpty(user) ? "[image]" : user)
                + "\nAssistant:";
    }

    /**
     * Lower-cases once with the default locale and matches fixed Chinese and English phrases as
     * plain substrings; the Chinese phrases are unaffected by the lower-casing.
     */
    private boolean looksLikeAudioReuploadRequest(String output) {
        if (TextUtils.isEmpty(output)) {
            return false;
        }
        String text = output.toLowerCase();
        return text.contains("请提供音频")
                || text.contains("请上传音频")
                || text.contains("未检测到音频")
                || text.contains("无法听到音频")
                || text.contains("重新上传音频")
                || text.contains("provide audio")
                || text.contains("upload audio")
                || text.contains("no audio");
    }

    /**
     * User text is capped at 640 chars and E2B's output at 4000, each keeping its tail. Either
     * part may be empty; with both empty the result is "User: " followed by a newline and
     * "Assistant:".
     */
    private String buildE4BMediaAnswerInput(String currentUserMessage,
                                            String e2bOutput,
                                            boolean hasImage,
                                            boolean hasAudio) {
        String user = normalizePromptSegment(currentUserMessage, 640);
        String analysis = normalizePromptSegment(e2bOutput, 4000);
        StringBuilder context = new StringBuilder();
        if (!TextUtils.isEmpty(analysis)) {
            context.append(analysis);
        }
        if (!TextUtils.isEmpty(user)) {
            if (context.length() > 0) {
                context.append("\n");
            }
            context.append(user);
        }
        return "User: " + context + "\nAssistant:";
    }

    /**
     * fromMediaContext only changes the logged hasMedia flag. On failure the method walks a fixed
     * ladder: compact retry, then a temporary E2B retry, then an error message.
     */
    private String chatWithText(int requestId,
                                List<ChatTurn> history,
                                String currentUserMessage,
                                StreamCallback callback,
                                String outputLanguageCode,
                                boolean fromMediaContext) {
        if (!liteRtBridge.isReadyForText(global)) {
            String error = nullToEmpty(liteRtBridge.getLastError());
            lastBackendNote = "LiteRT-LM Gemma4 text unavailable: " + error;
            logBackendDecision(requestId, fromMediaContext, false);
            if (isVisionEncoderError(error)) {
                return buildVisionEncoderErrorMessage(outputLanguageCode, error);
            }
            return buildTextUnavailableMessage(outputLanguageCode, error);
        }

        String prompt = buildLiteRtPrompt(history, currentUserMessage);
        String text = liteRtBridge.completeText(prompt, callback);
        String error = nullToEmpty(liteRtBridge.getLastError());
        // First recovery, for invocation-type errors only: release engines and retry with a prompt
        // built from an empty history.
        if (TextUtils.isEmpty(text) && isModelInvocationError(error)) {
            Log.w(TAG, "AI_CHAT_TEXT request=" + requestId + " E4B invoke failed, retrying with compact context");
            text = retryTextWithCompactContext(currentUserMessage, callback);
            error = nullToEmpty(liteRtBridge.getLastError());
        }
        // Second recovery, only while E4B is still selected: one compact attempt on E2B. Its text
        // is finalized after the variant has been restored to E4B, so finalizeModelOutput only
        // trims it.
        if (TextUtils.isEmpty(text) && isE4BSelected() && isModelInvocationError(error)) {
            Log.w(TAG, "AI_CHAT_TEXT request=" + requestId + " E4B invoke failed again, temporary E2B fallback");
            text = retryTextWithTemporaryE2B(currentUserMessage, callback);
            error = nullToEmpty(liteRtBridge.getLastError());
            if (!TextUtils.isEmpty(text)) {
                text = finalizeModelOutput(text, outputLanguageCode);
                lastBackendNote = "LiteRT-LM Gemma4 text success (temporary E2B recovery)";
                logBackendDecision(requestId, fromMediaContext, true);
                return text;
            }
        }
        // The order of checks decides the message: vision-encoder errors win over invocation
        // errors, and anything else is reported as an unavailable model.
        if (TextUtils.isEmpty(text)) {
            lastBackendNote = "LiteRT-LM Gemma4 text failed: " + error;
            logBackendDecision(requestId, fromMediaContext, false);
            if (isVisionEncoderError(error)) {
                return buildVisionEncoderErrorMessage(outputLanguageCode, error);
            }
            if (isModelInvocationError(error)) {
                return buildModelInvocationFailedMessage(outputLanguageCode, error);
            }
            return buildTextUnavailableMessage(outputLanguageCode, error);
        }
        text = finalizeModelOutput(text, outputLanguageCode);

        lastBackendNote = "LiteRT-LM Gemma4 text success";
        logBackendDecision(requestId, fromMediaContext, true);
        return text;
    }

    /**
     * preferred and final log the same constant backend; hasMedia is the caller's flag, not a
     * fresh check.
     */
    private void logBackendDecision(int requestId, boolean hasMedia, boolean success) {
        Log.i(TAG, "AI_CHAT_BACKEND request=" + requestId
                + " preferred=" + MobileGemmaRuntimeSelector.Backend.AICORE_LITERT.name()
                + " final=" + MobileGemmaRuntimeSelector.Backend.AICORE_LITERT.name()
                + " hasMedia=" + hasMedia
                + " success=" + success
                + " note=" + lastBackendNote);
    }

    /**
     * Produces "User: <text>" plus a newline, then "Assistant:"; when the user text normalizes to
     * empty the prompt is just "Assistant:". Truncation keeps the end so "Assistant:" stays last.
     */
    private String buildLiteRtPrompt(List<ChatTurn> history, String currentUserMessage) {
        int maxPromptChars = getMaxPromptChars();
        int maxUserMessageChars = getMaxUserMessageChars();
        StringBuilder prompt = new StringBuilder();

        String user = normalizePromptSegment(currentUserMessage, maxUserMessageChars);
        if (!TextUtils.isEmpty(user)) {
            prompt.append("User: ").append(user).append("\n");
        }
        prompt.append("Assistant:");

        if (prompt.length() > maxPromptChars) {
            return prompt.substring(prompt.length() - maxPromptChars).trim();
        }
        return prompt.toString();
    }

    /**
     * Flattens text to one line. CR becomes a newline, blank lines are dropped, leading role tags
     * are stripped, lines are joined with single spaces and whitespace runs collapse. Example:
     * "User: System: hi\r\n\nthere" splits into "User: System: hi", two empty lines and "there",
     * and ends as "hi there".
     */
    private String normalizePromptSegment(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        String[] lines = text.replace('\r', '\n').split("\\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            String current = line == null ? "" : line.trim();
            if (current.isEmpty()) {
                continue;
            }
            // Loops so stacked tags like "User: Assistant: x" reduce to "x"; a line that is only a
            // tag, such as "User:", becomes empty and is skipped.
            while (current.startsWith("User:") || current.startsWith("Assistant:") || current.startsWith("System:")) {
                int idx = current.indexOf(':');
                if (idx < 0 || idx + 1 >= current.length()) {
                    current = "";
                    break;
                }
                current = current.substring(idx + 1).trim();
            }
            if (current.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(current);
        }
        String normalized = sb.toString().replaceAll("\\s+", " ").trim();
        if (normalized.length() <= maxChars) {
            return normalized;
        }
        // Over the limit it keeps the last maxChars chars, so the end of a long message survives.
        return normalized.substring(normalized.length() - maxChars).trim();
    }

    /**
     * Keeps the head, unlike normalizePromptSegment. Counting code points makes a surrogate pair
     * count once and keeps the cut off its middle; for example 3300 code points are cut to the
     * first 3200 and trimmed.
     */
    private String enforceImageReplyLimit(String text) {
        String trimmed = text.trim();
        int codePoints = trimmed.codePointCount(0, trimmed.length());
        if (codePoints <= MAX_IMAGE_REPLY_CHARS) {
            return trimmed;
        }
        int endIndex = trimmed.offsetByCodePoints(0, MAX_IMAGE_REPLY_CHARS);
        return trimmed.substring(0, endIndex).trim();
    }

    /**
     * The stored value, possibly null, goes through fromPreferenceValue, and the result is then
     * checked against installed files. If reading preferences throws, E2B is the starting point
     * for that check.
     */
    private LiteRtLmModelRegistry.Gemma4Variant loadPreferredModelVariant() {
        try {
            String value = global.getSharedPreferences("default", Context.MODE_PRIVATE)
                    .getString(PREF_AI_CHAT_MODEL_VARIANT, null);
            LiteRtLmModelRegistry.Gemma4Variant preferred =
                    LiteRtLmModelRegistry.Gemma4Variant.fromPreferenceValue(value);
            return resolveInstalledVariantOrFallback(preferred);
        } catch (Throwable ignored) {
            return resolveInstalledVariantOrFallback(LiteRtLmModelRegistry.Gemma4Variant.E2B);
        }
    }

    /**
     * Returns the given variant if any text or media file exists for it, else the other variant if
     * that one is installed; with neither installed it returns the given variant.
     */
    private LiteRtLmModelRegistry.Gemma4Variant resolveInstalledVariantOrFallback(
            LiteRtLmModelRegistry.Gemma4Variant preferred) {
        if (hasAnyInstalledModelForVariant(preferred)) {
            return preferred;
        }
        LiteRtLmModelRegistry.Gemma4Variant alt = preferred == LiteRtLmModelRegistry.Gemma4Variant.E4B
                ? LiteRtLmModelRegistry.Gemma4Variant.E2B
                : LiteRtLmModelRegistry.Gemma4Variant.E4B;
        if (hasAnyInstalledModelForVariant(alt)) {
            return alt;
        }
        return preferred;
    }

    /**
     * A variant counts as installed when either a text model file or a media model file resolves
     * for it.
     */
    private boolean hasAnyInstalledModelForVariant(LiteRtLmModelRegistry.Gemma4Variant variant) {
        return LiteRtLmModelRegistry.resolveInstalledTextModelFile(global, variant) != null
                || LiteRtLmModelRegistry.resolveInstalledMediaModelFile(global, variant) != null;
    }

    /**
     * Reads the bridge's variant at call time, so a message built during a temporary switch names
     * the variant switched to.
     */
    private String getCurrentModelLabel() {
        LiteRtLmModelRegistry.Gemma4Variant variant = liteRtBridge.getPreferredModelVariant();
        return "Gemma 4 " + variant.getModelSuffixUpper();
    }

    private int getMaxHistoryTurnChars() {
        return isE4BSelected() ? MAX_HISTORY_TURN_CHARS_E4B : MAX_HISTORY_TURN_CHARS_E2B;
    }

    private int getMaxUserMessageChars() {
        return isE4BSelected() ? MAX_USER_MESSAGE_CHARS_E4B : MAX_USER_MESSAGE_CHARS_E2B;
    }

    private int getMaxPromptChars() {
        return isE4BSelected() ? MAX_PROMPT_CHARS_E4B : MAX_PROMPT_CHARS_E2B;
    }

    /**
     * Keeps the current message but uses an empty history, and releases engines before the
     * attempt.
     */
    private String retryTextWithCompactContext(String currentUserMessage, StreamCallback callback) {
        LiteRtLmRuntimeBridge.releaseEngines();
        String compactPrompt = buildLiteRtPrompt(Collections.<ChatTurn>emptyList(), currentUserMessage);
        return liteRtBridge.completeText(compactPrompt, callback);
    }

    /**
     * Acts only when E4B is preferred and otherwise returns an empty string, which the caller
     * treats as failure. The prompt is built after the switch, so it uses the E2B user limit, and
     * the finally restores E4B even if completion throws.
     */
    private String retryTextWithTemporaryE2B(String currentUserMessage, StreamCallback callback) {
        LiteRtLmModelRegistry.Gemma4Variant originalVariant = liteRtBridge.getPreferredModelVariant();
        if (originalVariant != LiteRtLmModelRegistry.Gemma4Variant.E4B) {
            return "";
        }
        try {
            liteRtBridge.setPreferredModelVariant(LiteRtLmModelRegistry.Gemma4Variant.E2B);
            String compactPrompt = buildLiteRtPrompt(Collections.<ChatTurn>emptyList(), currentUserMessage);
            return liteRtBridge.completeText(compactPrompt, callback);
        } finally {
            liteRtBridge.setPreferredModelVariant(originalVariant);
        }
    }

    private boolean isE4BSelected() {
        return liteRtBridge.getPreferredModelVariant() == LiteRtLmModelRegistry.Gemma4Variant.E4B;
    }

    /**
     * Reads language, then firstTextLanguage, then firstLanguage, and takes the first non-empty
     * value; if all are missing or reading throws, the result is en.
     */
    private String resolveConfiguredOutputLanguageCode() {
        try {
            SharedPreferences sp = global.getSharedPreferences("default", Context.MODE_PRIVATE);
            String code = sp.getString("language", null);
            if (!TextUtils.isEmpty(code)) {
                return code;
            }
            code = sp.getString("firstTextLanguage", null);
            if (!TextUtils.isEmpty(code)) {
                return code;
            }
            code = sp.getString("firstLanguage", null);
            if (!TextUtils.isEmpty(code)) {
                return code;
            }
        } catch (Throwable ignored) {
        }
        return "en";
    }

    /**
     * E4B answers are only trimmed. Otherwise the text may get a spacing-repair pass and then a
     * translation pass, each an extra non-streaming model call.
     */
    private String finalizeModelOutput(String text, String outputLanguageCode) {
        if (isE4BSelected()) {
            return text.trim();
        }
        String repaired = ensureReadableSpacing(text, outputLanguageCode);
        return enforceOutputLanguage(repaired, outputLanguageCode);
    }

    /**
     * Repair runs only when the heuristic flags the text and the text model is ready. The rewrite
     * is kept only if it no longer needs repair; otherwise the trimmed original is returned.
     */
    private String ensureReadableSpacing(String text, String languageCode) {
        String trimmed = text.trim();
        if (!needsLatinSpacingRepair(trimmed)) {
            return trimmed;
        }
        if (!liteRtBridge.isReadyForText(global)) {
            return trimmed;
        }
        String spacingPrompt = "Please rewrite the following text with proper spaces and punctuation only. "
                + "Do not change meaning and do not translate. Keep language code: " + languageCode + ".\n"
                + "Text:\n" + trimmed;
        String fixed = liteRtBridge.completeText(spacingPrompt, null);
        if (!TextUtils.isEmpty(fixed)) {
            String normalized = fixed.trim();
            if (!needsLatinSpacingRepair(normalized)) {
                return normalized;
            }
        }
        return trimmed;
    }

    /**
     * Skips when the target is blank or starts with en, so codes like en-US are skipped too, when
     * the text is not mostly Latin, or when the model is not ready. A translation goes through
     * ensureReadableSpacing with the lower-cased target; an empty result keeps the original.
     */
    private String enforceOutputLanguage(String text, String targetLanguageCode) {
        String target = targetLanguageCode.trim().toLowerCase(Locale.US);
        if (TextUtils.isEmpty(target) || target.startsWith("en")) {
            return text;
        }
        if (!looksMostlyLatinText(text)) {
            return text;
        }
        if (!liteRtBridge.isReadyForText(global)) {
            return text;
        }

        String translationPrompt = "Translate the following answer to language code " + target + ". "
                + "Keep meaning and details exactly. Output only the translated answer.\n"
                + "Answer:\n" + text;
        String translated = liteRtBridge.completeText(translationPrompt, null);
        if (TextUtils.isEmpty(translated)) {
            return text;
        }
        return ensureReadableSpacing(translated, target);
    }

    /**
     * Flags long runs of Latin letters with few spaces. Example: 30 Latin letters and 1 space give
     * 1/30 ≈ 0.033, below 0.035, so repair is needed; 30 letters and 2 spaces give about 0.067, so
     * the text is left alone.
     */
    private boolean needsLatinSpacingRepair(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int cjk = 0;
        int latinLetters = 0;
        int spaces = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                latinLetters++;
            } else if (Character.isWhitespace(c)) {
                spaces++;
            } else if (c >= 0x4E00 && c <= 0x9FFF) {
                cjk++;
            }
        }

        // Mixed text with any ideograph is left alone unless it has at least 20 Latin letters, and
        // any text needs at least 24 Latin letters before spacing is judged.
        if (cjk > 0 && latinLetters < 20) {
            return false;
        }

        if (latinLetters < 24) {
            return false;
        }

        if (spaces == 0) {
            return true;
        }

        double spaceRatio = (double) spaces / latinLetters;
        return spaceRatio < 0.035d;
    }

    /**
     * Needs at least 6 letters, at most 3 CJK ideographs, and Latin letters making up at least 60%
     * of all letters. Example: 10 letters with 6 Latin pass since 6 >= 6.0, while 5 Latin fail;
     * accented letters count as letters but not as Latin.
     */
    private boolean looksMostlyLatinText(String text) {
        int letters = 0;
        int latin = 0;
        int cjk = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                    latin++;
                } else if (c >= 0x4E00 && c <= 0x9FFF) {
                    cjk++;
                }
            }
        }
        if (letters < 6) {
            return false;
        }
        if (cjk > 3) {
            return false;
        }
        return latin >= letters * 0.60f;
    }

    /**
     * Language selection only checks for a zh prefix; every other code gets English. The error
     * detail, when present, goes on its own line.
     */
    private String buildTextUnavailableMessage(String languageCode, String error) {
        String modelLabel = getCurrentModelLabel();
        String detail = TextUtils.isEmpty(error) ? "" : ("\n" + error);
        if (languageCode.toLowerCase(Locale.US).startsWith("zh")) {
            return "当前未检测到可用的 " + modelLabel + " LiteRT 文本模型，请在 llm 目录放置可用 .litertlm 文件后重试。" + detail;
        }
        return "No usable " + modelLabel + " LiteRT text model detected. Place a compatible .litertlm file under llm/ and retry." + detail;
    }

    private String buildModelInvocationFailedMessage(String languageCode, String error) {
        String modelLabel = getCurrentModelLabel();
        String detail = TextUtils.isEmpty(error) ? "" : ("\n" + error);
        if (languageCode.toLowerCase(Locale.US).startsWith("zh")) {
            return modelLabel + " 模型推理过程中发生内部错误，请重试。如果问题持续，请清除应用缓存后重启。" + detail;
        }
        return modelLabel + " model invocation failed due to an internal error. Please retry. If the issue persists, clear app cache and restart." + detail;
    }

    /**
     * Substring checks on the lower-cased error. An empty or null error never matches, which keeps
     * the invocation retries from firing on plain empty output.
     */
    private boolean isModelInvocationError(String error) {
        if (TextUtils.isEmpty(error)) {
            return false;
        }
        String text = error.toLowerCase(Locale.US);
        return text.contains("failed to invoke")
                || text.contains("status code: 13")
                || text.contains("compiled model")
                || text.contains("litertlmjniexception");
    }

    /**
     * The detail prefix is localized the same way as the message: a Chinese label for zh codes and
     * "Reason:" otherwise.
     */
    private String buildMediaUnavailableMessage(String languageCode, String error) {
        String modelLabel = getCurrentModelLabel();
        String detail = TextUtils.isEmpty(error) ? "" : ("\n详细原因: " + error);
        if (!languageCode.toLowerCase(Locale.US).startsWith("zh")) {
            detail = TextUtils.isEmpty(error) ? "" : ("\nReason: " + error);
        }
        if (languageCode.toLowerCase(Locale.US).startsWith("zh")) {
            return "当前 LiteRT-LM " + modelLabel + " 多模态不可用，请更换支持视觉/音频编码器的 Gemma4 .litertlm 模型后重试。" + detail;
        }
        return "LiteRT-LM " + modelLabel + " multimodal path is unavailable. Use a Gemma4 .litertlm model with vision/audio encoders and retry." + detail;
    }

    private String buildVisionEncoderErrorMessage(String languageCode, String error) {
        String modelLabel = getCurrentModelLabel();
        String detail = TextUtils.isEmpty(error) ? "" : ("\n" + error);
        if (languageCode.toLowerCase(Locale.US).startsWith("zh")) {
            return "当前 " + modelLabel + " 模型的 Vision Encoder 不兼容（混合量化输出缓冲区数量不匹配）。请尝试使用纯文本模式或更换兼容的 .litertlm 模型文件。" + detail;
        }
        return modelLabel + " Vision Encoder is incompatible (mixed-quantization output buffer mismatch). "
                + "Please use text-only mode or replace with a compatible .litertlm model file." + detail;
    }

    /**
     * Needs the vision-encoder phrase together with one of the two buffer or argument phrases, so
     * a generic invalid-argument error alone does not match.
     */
    private boolean isVisionEncoderError(String error) {
        if (TextUtils.isEmpty(error)) {
            return false;
        }
        String text = error.toLowerCase(Locale.US);
        return text.contains("vision encoder")
                && (text.contains("output buffer") || text.contains("invalid_argument"));
    }

    private boolean isMemoryError(String error) {
        if (TextUtils.isEmpty(error)) {
            return false;
        }
        String text = error.toLowerCase(Locale.US);
        return text.contains("insufficient memory")
                || text.contains("too large for multimodal")
                || text.contains("memory limit")
                || text.contains("oom")
                || text.contains("out of memory")
                || text.contains("failed to create engine")
                || text.contains("failed to invoke")
                || text.contains("compiled model");
    }

    private String buildE2BAnalysisPrompt(boolean hasImage, boolean hasAudio) {
        return "";
    }

    private String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public String getLastBackendNote() {
        return lastBackendNote;
    }

    public MobileGemmaRuntimeSelector.Backend getLastBackendUsed() {
        return lastBackendUsed;
    }

    /**
     * Stores role and content exactly as given, with no checks for null or empty values.
     */
    public static final class ChatTurn {
        public final String role;
        public final String content;

        public ChatTurn(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }

    /**
     * Handed to the bridge for streaming calls; this class never calls its methods itself. It
     * passes null instead for E2B analysis, the audio retry, the empty-stream retry and the
     * spacing and translation passes.
     */
    public interface StreamCallback {
        void onPartialText(String partialText);

        boolean shouldCancel();
    }
}
