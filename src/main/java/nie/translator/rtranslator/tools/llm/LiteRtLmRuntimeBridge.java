/*
 * Connects the app to the LiteRT-LM native runtime. It finds a compatible .litertlm model file,
 * keeps one cached text engine and one cached multimodal engine, and runs prompts through either a
 * raw Session or a Conversation while streaming partial text to a callback. The public completion
 * methods hold inferenceLock for the whole request, resolve a model file, and then hand off to run
 * methods that make up to three attempts, discarding the cached engine between attempts. Every
 * engine lookup or creation closes the other cached engine, and every native create, initialize
 * and close is serialized on staticNativeLock. Token limits, image size and stream timeouts come
 * from a profile chosen by total device RAM and the preferred variant. Failures come back as an
 * empty string, with the reason left in lastError.
 */
package nie.translator.rtranslator.tools.llm;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import com.google.ai.edge.litertlm.Backend;
import com.google.ai.edge.litertlm.Content;
import com.google.ai.edge.litertlm.Conversation;
import com.google.ai.edge.litertlm.ConversationConfig;
import com.google.ai.edge.litertlm.Engine;
import com.google.ai.edge.litertlm.EngineConfig;
import com.google.ai.edge.litertlm.ExperimentalFlags;
import com.google.ai.edge.litertlm.InputData;
import com.google.ai.edge.litertlm.Message;
import com.google.ai.edge.litertlm.MessageCallback;
import com.google.ai.edge.litertlm.ResponseCallback;
import com.google.ai.edge.litertlm.SamplerConfig;
import com.google.ai.edge.litertlm.Session;
import com.google.ai.edge.litertlm.SessionConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import nie.translator.rtranslator.Global;

/**
 * The engines, their locks and useGpu are static, so they are shared by every instance in the
 * process. lastError, the preferred variant, the vision-failure path and the marker caches belong
 * to each instance.
 */
public class LiteRtLmRuntimeBridge {
    private static final String TAG = "LiteRtLmBridge";
    /**
     * Starts true and is only ever set to false: by a failed GPU Backend construction in
     * createOptimalBackend, or by a failed engine initialization in either engine getter. After
     * that, every backend built for the rest of the process is a CPU backend.
     */
    private static volatile boolean useGpu = true;

    static {
        // Enable speculative decoding at process level
        try {
            // Catching Throwable means a runtime that rejects this flag only logs a warning, so
            // the class still loads and the text and media paths still work.
            ExperimentalFlags.INSTANCE.setEnableSpeculativeDecoding(true);
            Log.i(TAG, "LITERT_ENGINE enabled speculative decoding flag statically");
        } catch (Throwable t) {
            Log.w(TAG, "LITERT_ENGINE failed to set speculative decoding flag: " + t.getMessage());
        }
    }

    /**
     * Used in two ways: as the streaming length cap for the E2B variant, and as the code-point
     * budget that sanitizeForFinal trims every returned text to.
     */
    private static final int MAX_OUTPUT_CHARS = 3200;
    // Serializes native LiteRT-LM calls.
    private static final Object staticNativeLock = new Object();
    /**
     * Held by all three completion methods and by releaseEngines. Because it is static, only one
     * request runs per process, and releaseEngines waits for a running request to finish. The lock
     * order is inferenceLock, then an engine lock, then staticNativeLock. The two engine getters
     * take the text and media engine locks in opposite orders, and each of their callers already
     * holds inferenceLock, so new callers must stay under it.
     */
    private static final Object inferenceLock = new Object();
    /**
     * Both E4B caps equal MAX_OUTPUT_CHARS (3200), so the per-variant choice in the stream
     * callbacks currently gives the same 3200-character cap for either variant.
     */
    private static final int MAX_STREAM_CHARS_E4B_TEXT = 3200;
    private static final int MAX_STREAM_CHARS_E4B_MM = 3200;
    /**
     * These ASCII strings give the same bytes under any ASCII-compatible default charset.
     * scanForMarker looks for them inside the model file to learn whether a vision or audio
     * encoder is bundled.
     */
    private static final byte[] REQUIRED_VISION_MARKER = "tf_lite_vision_encoder".getBytes();
    private static final byte[] REQUIRED_AUDIO_MARKER = "tf_lite_audio_encoder".getBytes();
    /**
     * These sampler values are passed to SamplerConfig only in runTextSession, in the order top-k
     * 64, top-p 0.95, temperature 1.0, seed 0. The Conversation paths use a default
     * ConversationConfig and do not apply them.
     */
    private static final double GEMMA4_TEMPERATURE = 1.0d;
    private static final double GEMMA4_TOP_P = 0.95d;
    private static final int GEMMA4_TOP_K = 64;
    private static final int GEMMA4_SEED = 0;
    /**
     * These are binary gigabytes, so 8 GiB is 8,589,934,592 bytes. getRamTier compares with a
     * strict less-than, so a device reporting exactly 8 GiB falls into RANGE_8GB rather than
     * BELOW_8GB.
     */
    private static final long RAM_8_GB_BYTES = 8L * 1024L * 1024L * 1024L;
    private static final long RAM_12_GB_BYTES = 12L * 1024L * 1024L * 1024L;
    private static final long RAM_16_GB_BYTES = 16L * 1024L * 1024L * 1024L;

    /**
     * Serves as the Context for the cache, files and native-library directories and for
     * ActivityManager. It also provides the prepareForAiChatModelLoad hook that runs before each
     * engine build.
     */
    private final Global global;
    /**
     * Cleared at the start of each request and again by each resolver.
     * isCompatibleModelForCurrentRuntime then overwrites it for every rejected candidate, so after
     * a failed lookup it holds the reason the last candidate was rejected. The isReady methods
     * also change it as a side effect.
     */
    private volatile String lastError;
    /**
     * Set to the file name chosen by each completion method just before inference starts, so it
     * names the model even when generation then fails.
     */
    private volatile String lastResolvedModelName = "";
    /**
     * Drives model resolution, the backend choice (E4B always uses CPU), the runtime profile and
     * the stream caps. setPreferredModelVariant releases the engines when it changes this value,
     * but completeMultimodal can also change it through alignPreferredVariantWithModelFile, and
     * that path releases nothing. The change persists for later text requests.
     */
    private volatile LiteRtLmModelRegistry.Gemma4Variant preferredModelVariant = LiteRtLmModelRegistry.Gemma4Variant.E2B;

    // Engine cache for reuse across requests (text and multimodal need separate engines
    // because the backends differ: text-only does not load Vision/Audio encoders).
    private static volatile Engine cachedTextEngine;
    /**
     * An absolute path used as the reuse key: a text request for any other path closes this engine
     * and builds a new one.
     */
    private static volatile String cachedTextEngineModelPath;
    /**
     * Guards cachedTextEngine and its path together, so a reader never sees an engine paired with
     * another model's path.
     */
    private static final Object textEngineLock = new Object();

    /**
     * Reuse requires the same absolute path and the same vision and audio request flags that were
     * used to build the engine.
     */
    private static volatile Engine cachedMmEngine;
    private static volatile String cachedMmEngineModelPath;
    /**
     * These flags record what the request asked for, not what the model bundles. buildEngineConfig
     * may still add encoder backends for a model that contains the markers. The invalidation paths
     * leave the flags as they are, and that does no harm, because a null engine always forces a
     * rebuild.
     */
    private static volatile boolean cachedMmEngineHasVision;
    private static volatile boolean cachedMmEngineHasAudio;
    /**
     * Guards the multimodal engine fields as a group. Code here takes it either alone or while
     * already holding inferenceLock.
     */
    private static final Object mmEngineLock = new Object();

    // Vision encoder failure tracking: once a model's Vision Encoder fails to initialize,
    // skip image input for that model to avoid wasting initialization time on subsequent calls.
    private volatile String visionEncoderFailedModelPath;

    /**
     * Each marker has a single-entry cache keyed by path, length and modification time.
     * Alternating between two model files therefore rescans each one, reading up to 128 MB per
     * scan. Changing a file's size or timestamp forces a rescan.
     */
    private volatile String visionMarkerCachePath;
    private volatile long visionMarkerCacheLength;
    private volatile long visionMarkerCacheModified;
    private volatile boolean visionMarkerCacheContainsEncoder;
    /**
     * Audio counterpart of the vision marker cache, filled by containsAudioEncoderMarker under the
     * same single-entry rule.
     */
    private volatile String audioMarkerCachePath;
    private volatile long audioMarkerCacheLength;
    private volatile long audioMarkerCacheModified;
    private volatile boolean audioMarkerCacheContainsEncoder;

    /**
     * Nothing native is created here; the first engine is built lazily by the first completion
     * request.
     */
    public LiteRtLmRuntimeBridge(Global global) {
        this.global = global;
    }

    /**
     * Requires API level 31 (Android 12, VERSION_CODES.S) and a Backend.CPU that can be
     * constructed. Any Throwable from that construction is turned into a "Type: message" string in
     * lastError instead of being thrown to the caller.
     */
    public boolean isRuntimeAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            lastError = "LiteRT-LM requires Android 12+";
            return false;
        }
        try {
            return createCpuBackend() != null;
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    /**
     * Checks only the registry locations for the preferred variant and does no header or marker
     * validation. A file it reports as installed can still be rejected by isReadyForText or
     * isReadyForMedia.
     */
    public boolean isModelInstalled() {
        return LiteRtLmModelRegistry.resolveInstalledTextModelFile(global, preferredModelVariant) != null
                || LiteRtLmModelRegistry.resolveInstalledMediaModelFile(global, preferredModelVariant) != null;
    }

    /**
     * Also resolves the model file, which scans the header and possibly markers and rewrites
     * lastError. Calling it right before a request costs extra file reads.
     */
    public boolean isReadyForText(Context context) {
        return isRuntimeAvailable() && resolveCompatibleTextModelFile(context) != null;
    }

    /**
     * Defaults to requiring an image encoder and no audio encoder, matching the only media input
     * that completeMultimodal accepts.
     */
    public boolean isReadyForMedia(Context context) {
        return isReadyForMedia(context, true, false);
    }

    /**
     * @param requireImage the request actually attaches an image.
     * @param requireAudio the request actually attaches an audio file.
     */
    public boolean isReadyForMedia(Context context, boolean requireImage, boolean requireAudio) {
        return isRuntimeAvailable()
                && resolveCompatibleMediaModelFile(context, requireImage, requireAudio) != null;
    }

    /**
     * Passing the current variant does nothing. A real change releases the static engines of every
     * instance, because a cached engine was built for the old variant's file and backend. The
     * field changes at once, but releaseEngines waits on inferenceLock, so this call blocks until
     * any running request ends.
     */
    public void setPreferredModelVariant(LiteRtLmModelRegistry.Gemma4Variant variant) {
        if (preferredModelVariant == variant) {
            return;
        }
        preferredModelVariant = variant;
        releaseEngines();
    }

    /**
     * Taking inferenceLock first means an engine is never closed while a request is using it. The
     * vision and audio flags are left as they are, which is harmless, because the null engine
     * forces a rebuild on next use.
     */
    public static void releaseEngines() {
        synchronized (inferenceLock) {
            synchronized (textEngineLock) {
                closeEngineSafely(cachedTextEngine);
                cachedTextEngine = null;
                cachedTextEngineModelPath = null;
            }
            synchronized (mmEngineLock) {
                closeEngineSafely(cachedMmEngine);
                cachedMmEngine = null;
                cachedMmEngineModelPath = null;
            }
            Log.i(TAG, "LITERT_ENGINE all cached engines released");
        }
    }

    /**
     * Runs a raw Session request. The whole call, including up to three attempts that can each
     * wait for the profile timeout (up to 300 s for E4B below 8 GB), holds inferenceLock, so other
     * requests wait behind it.
     */
    public String completeText(String prompt, GemmaAiChatHelper.StreamCallback callback) {
        synchronized (inferenceLock) {
            lastError = null;
            // Checking cancellation before resolving avoids the header and marker file reads for a
            // request that is already cancelled.
            if (callback != null && callback.shouldCancel()) {
                return "";
            }
            File modelFile = resolveCompatibleTextModelFile(global);
            if (modelFile == null) {
                // Keeps the more specific reason that the resolver left behind (wrong extension,
                // bad header, wrong variant) and fills in a generic message only when there is
                // none.
                if (TextUtils.isEmpty(lastError)) {
                    lastError = "LiteRT-LM text model file not found";
                }
                return "";
            }
            lastResolvedModelName = modelFile.getName();
            return runTextSession(modelFile, prompt, callback);
        }
    }

    /**
     * Same flow as completeText but runs through the Conversation API. That path uses a default
     * ConversationConfig with no sampler settings, and it merges whole-message partials instead of
     * appending raw tokens.
     */
    public String completeTextViaConversation(String prompt, GemmaAiChatHelper.StreamCallback callback) {
        synchronized (inferenceLock) {
            lastError = null;
            if (callback != null && callback.shouldCancel()) {
                return "";
            }
            File modelFile = resolveCompatibleTextModelFile(global);
            if (modelFile == null) {
                if (TextUtils.isEmpty(lastError)) {
                    lastError = "LiteRT-LM text model file not found";
                }
                return "";
            }
            lastResolvedModelName = modelFile.getName();
            return runTextConversation(modelFile, prompt, callback);
        }
    }

    /**
     * Takes over the Bitmap: it is written to a temporary JPEG and recycled before inference,
     * whether or not encoding succeeded, so the caller must not use it after this call. At least
     * an image or a non-empty audio file must be present, and audio is then refused.
     */
    public String completeMultimodal(String prompt, Bitmap image, File audioFile,
                                     GemmaAiChatHelper.StreamCallback callback) {
        synchronized (inferenceLock) {
            lastError = null;
            if (callback != null && callback.shouldCancel()) {
                return "";
            }
            boolean requestHasImage = image != null;
            // Audio counts only when it is an existing, non-empty regular file; an empty or
            // missing file is treated as no audio.
            boolean requestHasAudio = audioFile != null && audioFile.exists() && audioFile.isFile() && audioFile.length() > 0L;
            if (!requestHasImage && !requestHasAudio) {
                lastError = "LiteRT-LM multimodal request missing image/audio";
                return "";
            }
            // Any request carrying audio is refused here, even one that also has an image. From
            // this point requestHasAudio is always false, so the media resolver is asked for an
            // image encoder only and the audio argument passed on is null.
            if (requestHasAudio) {
                lastError = "LiteRT-LM direct audio input is disabled because this SDK build can crash in native audio inference. Transcribe audio before calling LiteRT-LM.";
                Log.w(TAG, "LITERT_MM audio request blocked before native engine: " + lastError);
                return "";
            }

            // May return a file of the other variant when the preferred one has no compatible
            // media model; the next step realigns the variant to that file.
            File modelFile = resolveCompatibleMediaModelFile(global, requestHasImage, requestHasAudio);
            if (modelFile == null) {
                if (TextUtils.isEmpty(lastError)) {
                    lastError = "LiteRT-LM media model file not found";
                }
                return "";
            }
            lastResolvedModelName = modelFile.getName();

            // Makes the runtime profile, the backend choice and the E4B memory guard follow the
            // file actually chosen. For example, if E2B is preferred but only an e4b file with the
            // vision marker is found, the variant becomes E4B and the engine is built on CPU.
            alignPreferredVariantWithModelFile(modelFile);

            // Check if we need to switch to a different model (requires full engine cleanup)
            boolean needsEngineSwitch;
            synchronized (mmEngineLock) {
                // Compares only the path. A flag mismatch on the same path is caught later by
                // getOrCreateMmEngine, which rebuilds the engine.
                needsEngineSwitch = cachedMmEngine == null
                        || !modelFile.getAbsolutePath().equals(cachedMmEngineModelPath);
            }
            if (needsEngineSwitch) {
                Log.i(TAG, "LITERT_MM releasing ALL engines to maximize free memory");
                // Both engines are closed before the image is decoded so the JPEG encoding and the
                // new engine load start with as much native memory free as possible.
                invalidateTextEngine();
                invalidateMmEngine();
                forceMemoryCleanup();
            } else {
                Log.i(TAG, "LITERT_MM reusing existing MM engine");
            }

            // Prepare image first while Bitmap is still available (before any cleanup)
            File tempImage = null;
            if (requestHasImage) {
                // The Bitmap is recycled right after encoding, before the success check, so the
                // pixels are released even when the JPEG write fails.
                tempImage = writeBitmapToTempJpeg(image);
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
                if (tempImage == null || !tempImage.exists()) {
                    lastError = "LiteRT-LM image preprocessing failed";
                    return "";
                }
            }

            // Extra cleanup if engines were released
            if (needsEngineSwitch) {
                // The second cleanup runs after the Bitmap is recycled, so its freed memory can
                // also be reclaimed before the engine load.
                forceMemoryCleanup();
            }

            // Block E4B multimodal when process memory is already high
            if (needsEngineSwitch && preferredModelVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B) {
                long currentRssMB = getProcessRssMemoryMB();
                Log.i(TAG, "LITERT_MM E4B memory check (post-cleanup): currentRssMB=" + currentRssMB);
                if (currentRssMB > 0 && currentRssMB > 350) {
                    lastError = "E4B model too large for multimodal on this device. " +
                            "Current memory: " + currentRssMB + "MB (post-cleanup). " +
                            "Please use E2B model for image analysis, or use E4B for text-only.";
                    Log.w(TAG, "LITERT_MM BLOCKED: " + lastError);
                    if (tempImage != null && tempImage.exists()) {
                        tempImage.delete();
                    }
                    return "";
                }
            }

            try {
                // The log line reads the whole temporary JPEG once more to compute its CRC32
                // before inference starts.
                Log.i(TAG, "LITERT_MM request hasImage=" + requestHasImage +
                        " hasAudio=" + requestHasAudio +
                        " model=" + modelFile.getName() +
                        " imageBytes=" + (tempImage == null ? 0L : tempImage.length()) +
                        " imageCrc32=" + (tempImage == null ? "0" : computeFileCrc32(tempImage)) +
                        " audioBytes=" + (requestHasAudio ? audioFile.length() : 0L) +
                        " rssMB=" + getProcessRssMemoryMB());
                // runMultimodalConversation never returns null, so this method also returns text
                // or an empty string. The engine stays cached for the next request.
                return runMultimodalConversation(modelFile, prompt, tempImage,
                        requestHasAudio ? audioFile : null, callback);
            } finally {
                // Deleting in finally removes the temporary JPEG on success, on an empty result
                // and on any exception from the inference path.
                if (tempImage != null && tempImage.exists()) {
                    tempImage.delete();
                }
                // Keep engine cached for reuse
                Log.i(TAG, "LITERT_MM request finished (engine remains cached for next request)");
            }
        }
    }

    /**
     * Reads preferredModelVariant at call time, so the same bridge can give CPU for one request
     * and GPU for the next after the variant changes. This method handles only GPU construction
     * failures; failures during engine initialization are handled by the engine getters.
     */
    private Backend createOptimalBackend() {
        // E4B always uses the CPU backend to save memory.
        if (preferredModelVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B) {
            Log.i(TAG, "LITERT_ENGINE E4B variant detected: forcing CPU backend to save memory");
            return createCpuBackend();
        }

        if (useGpu) {
            try {
                Log.i(TAG, "LITERT_ENGINE E2B variant detected: attempting to use GPU backend");
                return new Backend.GPU();
            } catch (Throwable t) {
                Log.w(TAG, "LITERT_ENGINE failed to construct GPU backend: " + t.getMessage());
                useGpu = false;
            }
        }
        Log.i(TAG, "LITERT_ENGINE using CPU backend fallback");
        return createCpuBackend();
    }

    /**
     * May run twice per engine build, because the GPU-to-CPU retry in the getters calls it again.
     * Each call repeats the environment setup, the native library copy (skipped for files of equal
     * size) and up to two marker scans, which are usually served from cache.
     */
    private EngineConfig buildEngineConfig(String modelPath, boolean useVision, boolean useAudio) {
        // Ensure LITERT_DISPATCH_LIB_DIR is set so native library knows where to dlopen
        // dispatch shared objects from.
        try {
            String nativeLibraryDir = global.getApplicationInfo().nativeLibraryDir;
            // Os.setenv changes the whole process environment and overwrites any earlier value. It
            // runs before the Engine is constructed, so native code started by that construction
            // sees the directory.
            Os.setenv("LITERT_DISPATCH_LIB_DIR", nativeLibraryDir, true);
            Log.i(TAG, "Successfully set LITERT_DISPATCH_LIB_DIR to: " + nativeLibraryDir);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to set LITERT_DISPATCH_LIB_DIR: " + t.getMessage(), t);
        }

        // Copy native libraries next to the model file.
        copyNativeLibsToModelDir(modelPath);

        // The app's cache directory is used as the engine cache directory.
        String cacheDir = global.getCacheDir().getAbsolutePath();
        // For E4B this is always CPU; for E2B it is GPU until useGpu has been turned off.
        Backend optimalTextBackend = createOptimalBackend();
        File modelFile = new File(modelPath);
        // These calls go through the single-entry marker caches, so building an engine for the
        // same unchanged file does not rescan it.
        boolean modelContainsVision = containsVisionEncoderMarker(modelFile);
        boolean modelContainsAudio = containsAudioEncoderMarker(modelFile);
        Log.i(TAG, "LITERT_ENGINE buildEngineConfig modelName=" + modelFile.getName()
                + " requestVision=" + useVision
                + " requestAudio=" + useAudio
                + " modelHasVision=" + modelContainsVision
                + " modelHasAudio=" + modelContainsAudio);

        // Initialize encoders if either the request needs them or the model bundles them.
        boolean initVisionBackend = useVision || modelContainsVision;
        // The audio encoder always gets a CPU backend. The vision encoder gets the same optimal
        // choice as the text backend, which is GPU for E2B while allowed.
        boolean initAudioBackend = useAudio || modelContainsAudio;

        Backend visionBackend = initVisionBackend ? createOptimalBackend() : null;
        Backend audioBackend = initAudioBackend ? createCpuBackend() : null;

        // The plain text-only config is used only when nothing is requested and nothing is
        // bundled. For example, a text request on a model that contains the vision marker takes
        // the else branch: it gets the text token limit and no image count, but still has a vision
        // backend.
        if (!useVision && !useAudio && !modelContainsVision && !modelContainsAudio) {
            int maxTokens = getMaxTextTokens();
            Log.i(TAG, "LITERT_ENGINE building text-only config: maxTokens=" + maxTokens
                    + " backend=" + optimalTextBackend.getClass().getSimpleName());
            return new EngineConfig(modelPath, optimalTextBackend, null, null,
                    maxTokens, null, cacheDir);
        } else {
            // The multimodal limit applies only when the request needs an encoder. For example,
            // E2B on a 10 GB device gets 1280 tokens for an image request and 1152 for a text
            // request on a model that bundles encoders.
            int maxTokens = (useVision || useAudio) ? getMaxMultimodalTokens() : getMaxTextTokens();
            Log.i(TAG, "LITERT_ENGINE building config with backends: maxTokens=" + maxTokens
                    + " vision=" + (visionBackend != null) + " audio=" + (audioBackend != null)
                    + " maxNumImages=" + (useVision ? 1 : null)
                    + " backend=" + optimalTextBackend.getClass().getSimpleName());
            // maxNumImages is 1 when vision is requested and null otherwise, matching the single
            // ImageFile part that attemptMultimodalConversation attaches.
            return new EngineConfig(modelPath, optimalTextBackend, visionBackend, audioBackend,
                maxTokens, useVision ? 1 : null, cacheDir);
        }
    }

    /**
     * Copies the app's .so files into the model's parent directory, creating it if needed. Every
     * failure is logged and swallowed, so engine building continues even when nothing was copied.
     */
    private void copyNativeLibsToModelDir(String modelPath) {
        try {
            File modelFile = new File(modelPath);
            File targetDir = modelFile.getParentFile();
            if (targetDir == null) {
                Log.w(TAG, "LITERT_ENGINE model parent directory is null for path: " + modelPath);
                return;
            }
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    Log.w(TAG, "LITERT_ENGINE failed to create model parent directory: " + targetDir.getAbsolutePath());
                    return;
                }
            }
            
            String nativeLibraryDir = global.getApplicationInfo().nativeLibraryDir;
            if (TextUtils.isEmpty(nativeLibraryDir)) {
                Log.w(TAG, "LITERT_ENGINE nativeLibraryDir is empty");
                return;
            }
            File sourceDir = new File(nativeLibraryDir);
            if (!sourceDir.exists() || !sourceDir.isDirectory()) {
                Log.w(TAG, "LITERT_ENGINE nativeLibraryDir is not a directory: " + nativeLibraryDir);
                return;
            }
            
            List<File> filesToCopy = new ArrayList<>();
            // listFiles returns null when the directory cannot be listed. The fixed list of names
            // below is then used instead, and only names that exist as files are copied.
            File[] sourceFiles = sourceDir.listFiles();
            if (sourceFiles != null) {
                for (File file : sourceFiles) {
                    if (file.isFile() && file.getName().endsWith(".so")) {
                        filesToCopy.add(file);
                    }
                }
            } else {
                Log.w(TAG, "LITERT_ENGINE listFiles returned null (SELinux restriction). Using fallback known libs whitelist.");
                String[] knownLibs = {
                    "libLiteRt.so",
                    "libLiteRtClGlAccelerator.so",
                    "libLiteRtTopKOpenClSampler.so",
                    "libLiteRtTopKWebGpuSampler.so",
                    "liblitertlm_jni.so",
                    "liblitert_runtime.so",
                    "liblitert_runtime_jni.so",
                    "liblitert_dispatch.so",
                    "liblitert_dispatch_gpu.so",
                    "libgpu_dispatcher.so"
                };
                for (String name : knownLibs) {
                    File f = new File(sourceDir, name);
                    if (f.exists() && f.isFile()) {
                        filesToCopy.add(f);
                    }
                }
            }
            // A target of the same size as its source is taken as already copied, so repeated
            // engine builds do not rewrite the libraries.
            for (File sourceFile : filesToCopy) {
                File targetFile = new File(targetDir, sourceFile.getName());
                // Copy only if target doesn't exist or size is different
                if (!targetFile.exists() || targetFile.length() != sourceFile.length()) {
                    Log.i(TAG, "LITERT_ENGINE copying " + sourceFile.getName() + " to " + targetDir.getAbsolutePath());
                    copyFile(sourceFile, targetFile);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "LITERT_ENGINE failed to copy native libs to model dir: " + t.getMessage(), t);
        }
    }

    /**
     * Creates or overwrites the target and copies it in 64 KB blocks. Both streams are closed by
     * try-with-resources, and IOExceptions go to the caller, which logs them.
     */
    private void copyFile(File source, File target) throws IOException {
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * The cached engine is reused only for the same absolute path. Otherwise the stale text engine
     * and the media engine are closed, memory is cleaned up, and a new engine is built and
     * initialized. If initialization fails while useGpu is still true, GPU is disabled and one CPU
     * rebuild is tried; when useGpu is already false, the error is rethrown.
     */
    private Engine getOrCreateTextEngine(File modelFile) throws Exception {
        synchronized (textEngineLock) {
            String newModelPath = modelFile.getAbsolutePath();

            if (cachedTextEngine != null && newModelPath.equals(cachedTextEngineModelPath)) {
                Log.i(TAG, "LITERT_ENGINE reusing cached text engine for: " + modelFile.getName());
                // Release the MM engine (heavy encoders) while the text engine is in use.
                invalidateMmEngine();
                return cachedTextEngine;
            }

            if (cachedTextEngine != null) {
                Log.i(TAG, "LITERT_ENGINE closing stale text engine (model changed)");
                closeEngineSafely(cachedTextEngine);
                cachedTextEngine = null;
                cachedTextEngineModelPath = null;
            }

            Log.i(TAG, "LITERT_ENGINE creating new text engine for: " + modelFile.getName());

            // Invalidate MM engine (heaviest) to free memory before creating the text engine.
            invalidateMmEngine();

            // The cleanup and the app hook run after both engines are closed, so the engine load
            // below starts with their memory released.
            forceMemoryCleanup();
            global.prepareForAiChatModelLoad();

            EngineConfig config = buildEngineConfig(newModelPath, false, false);
            Engine engine;
            try {
                // Construction and initialization share staticNativeLock, so no other native
                // create, session setup or close runs while the engine loads.
                synchronized (staticNativeLock) {
                    engine = new Engine(config);
                    engine.initialize();
                }
            } catch (Throwable initError) {
                // For E4B the first config is already CPU, so a failure while useGpu is still true
                // leads to one more attempt with an identical CPU config. If GPU construction had
                // already failed in createOptimalBackend, useGpu is false and the error goes
                // straight up.
                if (!useGpu) throw initError;
                Log.w(TAG, "LITERT_ENGINE text engine initialization with GPU failed: " + initError.getMessage()
                        + ". Retrying with CPU fallback.");
                useGpu = false;
                EngineConfig fallbackConfig = buildEngineConfig(newModelPath, false, false);
                synchronized (staticNativeLock) {
                    engine = new Engine(fallbackConfig);
                    engine.initialize();
                }
            }
            // The engine is stored only after initialization succeeds, so a failed build leaves
            // the cache empty and the next attempt starts over.
            cachedTextEngine = engine;
            cachedTextEngineModelPath = newModelPath;
            return engine;
        }
    }

    /**
     * Closes and clears the text engine under its lock. Calling it on an empty cache is harmless
     * because closeEngineSafely ignores null.
     */
    private void invalidateTextEngine() {
        synchronized (textEngineLock) {
            closeEngineSafely(cachedTextEngine);
            cachedTextEngine = null;
            cachedTextEngineModelPath = null;
            Log.i(TAG, "LITERT_ENGINE text engine invalidated");
        }
    }

    /**
     * Reuse needs the same path and identical vision and audio flags. A request with different
     * flags on the same file closes the engine and builds a new one.
     */
    private Engine getOrCreateMmEngine(File modelFile, boolean needVision, boolean needAudio) throws Exception {
        synchronized (mmEngineLock) {
            String newModelPath = modelFile.getAbsolutePath();

            if (cachedMmEngine != null
                    && newModelPath.equals(cachedMmEngineModelPath)
                    && cachedMmEngineHasVision == needVision
                    && cachedMmEngineHasAudio == needAudio) {
                Log.i(TAG, "LITERT_ENGINE reusing cached mm engine for: " + modelFile.getName());
                // Closing the text engine when the media engine is reused keeps to the rule that
                // only one engine stays loaded after a lookup.
                invalidateTextEngine();
                return cachedMmEngine;
            }

            if (cachedMmEngine != null) {
                Log.i(TAG, "LITERT_ENGINE closing stale mm engine");
                closeEngineSafely(cachedMmEngine);
                cachedMmEngine = null;
                cachedMmEngineModelPath = null;
            }

            Log.i(TAG, "LITERT_ENGINE creating new mm engine for: " + modelFile.getName()
                    + " vision=" + needVision + " audio=" + needAudio);
            
            // Free memory first before creating the MM engine
            invalidateTextEngine();

            forceMemoryCleanup();
            global.prepareForAiChatModelLoad();

            EngineConfig config = buildEngineConfig(newModelPath, needVision, needAudio);
            Engine engine;
            try {
                synchronized (staticNativeLock) {
                    engine = new Engine(config);
                    engine.initialize();
                }
            } catch (Throwable initError) {
                if (!useGpu) throw initError;
                Log.w(TAG, "LITERT_ENGINE mm engine initialization with GPU failed: " + initError.getMessage()
                        + ". Retrying with CPU fallback.");
                useGpu = false;
                EngineConfig fallbackConfig = buildEngineConfig(newModelPath, needVision, needAudio);
                synchronized (staticNativeLock) {
                    engine = new Engine(fallbackConfig);
                    engine.initialize();
                }
            }
            // The flags are stored with the engine so that the next request's reuse check can
            // compare them.
            cachedMmEngine = engine;
            cachedMmEngineModelPath = newModelPath;
            cachedMmEngineHasVision = needVision;
            cachedMmEngineHasAudio = needAudio;
            return engine;
        }
    }

    private void invalidateMmEngine() {
        synchronized (mmEngineLock) {
            closeEngineSafely(cachedMmEngine);
            cachedMmEngine = null;
            cachedMmEngineModelPath = null;
            Log.i(TAG, "LITERT_ENGINE mm engine invalidated");
        }
    }

    /**
     * Makes up to three attempts. The first uses the cached engine, the second forces a new
     * engine, and the third forces a new engine after memory cleanup. Any successful generation,
     * empty or not, returns from inside the loop. Cancellation and vision-encoder errors end it
     * early with an empty string.
     */
    private String runTextSession(File modelFile, String prompt, GemmaAiChatHelper.StreamCallback callback) {
        RuntimeProfile profile = getRuntimeProfile();
        Log.i(TAG, "LITERT_TEXT request model=" + modelFile.getName()
                + " textOnly=true (no vision/audio backends)"
                + " ramTier=" + profile.ramTier
                + " maxTokens=" + profile.maxTextTokens
                + " timeoutSec=" + profile.streamTimeoutSeconds);

        final int MAX_TEXT_ATTEMPTS = 3;

        for (int attempt = 0; attempt < MAX_TEXT_ATTEMPTS; attempt++) {
            if (callback != null && callback.shouldCancel()) {
                Log.i(TAG, "LITERT_TEXT user cancelled, breaking before attempt " + (attempt + 1));
                break;
            }

            // The escalation is tied to the attempt number, so it also applies when the previous
            // attempt already dropped the engine in its catch block.
            if (attempt == 1) {
                Log.i(TAG, "LITERT_TEXT retrying with fresh engine (attempt 2)");
                invalidateTextEngine();
            } else if (attempt == 2) {
                Log.i(TAG, "LITERT_TEXT retrying after memory cleanup (attempt 3)");
                invalidateTextEngine();
                forceMemoryCleanup();
            }

            Session nativeSession = null;
            try {
                Engine engine = getOrCreateTextEngine(modelFile);
                // Cancellation is checked again because loading the engine can take long. A
                // cancelled request drops the new engine so its native memory is not held until
                // the next request.
                if (callback != null && callback.shouldCancel()) {
                    lastError = "LiteRT-LM text generation cancelled before session start";
                    // Force cleanup to release native resources immediately when user cancels request
                    invalidateTextEngine();
                    forceMemoryCleanup();
                    break;
                }
                SamplerConfig samplerConfig = new SamplerConfig(
                        GEMMA4_TOP_K, GEMMA4_TOP_P, GEMMA4_TEMPERATURE, GEMMA4_SEED);
                SessionConfig sessionConfig = new SessionConfig(samplerConfig);
                // Session creation is native work and is serialized with engine loads and closes.
                synchronized (staticNativeLock) {
                    nativeSession = engine.createSession(sessionConfig);
                }

                List<InputData> inputs = new ArrayList<>(1);
                inputs.add(new InputData.Text(prompt));

                // Without a callback the call blocks until generation ends. No timeout and no
                // streaming cap apply, only the final trim to 3200 code points.
                if (callback == null) {
                    String response = nativeSession.generateContent(inputs);
                    String text = sanitizeForFinal(response);
                    if (TextUtils.isEmpty(text)) {
                        lastError = "LiteRT-LM text generation returned empty output";
                    }
                    return text;
                }

                // The buffer is written on the runtime's callback thread and read here only after
                // the latch has counted down, and the latch guarantees this thread sees those
                // writes.
                final StringBuilder streamBuffer = new StringBuilder();
                final AtomicReference<Throwable> streamError = new AtomicReference<>(null);
                // Set when the length cap stops the run, whose cancellation then ends the stream
                // normally.
                final AtomicBoolean capReached = new AtomicBoolean(false);
                final CountDownLatch done = new CountDownLatch(1);
                final Session activeNativeSession = nativeSession;
                nativeSession.generateContentStream(inputs, new ResponseCallback() {
                    @Override
                    public void onNext(String token) {
                        // Raw tokens are appended and the whole buffer is sanitized at each emit,
                        // so a tag split across tokens disappears once complete. For example,
                        // after "<eo" the partial shows "<eo"; after "s>" arrives, the "<eos>" is
                        // removed.
                        streamBuffer.append(token);

                        int maxStreamChars = preferredModelVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B
                                ? MAX_STREAM_CHARS_E4B_TEXT
                                : MAX_OUTPUT_CHARS;
                        // When the cap is passed, cancelProcess is called; tokens may still arrive
                        // until the native side stops. capReached lets the CancellationException
                        // that follows count as a normal end of the stream.
                        if (streamBuffer.length() > maxStreamChars) {
                            capReached.set(true);
                            try {
                                activeNativeSession.cancelProcess();
                            } catch (Throwable ignored) {
                            }
                        }

                        // Cancellation is also requested from inside the token callback, so the
                        // runtime can stop without waiting for the polling loop.
                        if (callback != null && callback.shouldCancel()) {
                            try {
                                activeNativeSession.cancelProcess();
                            } catch (Throwable ignored) {
                            }
                        }

                        // Partials stop as soon as the user cancels, so the caller does not
                        // receive text after its own cancel.
                        if (callback != null && !callback.shouldCancel()) {
                            callback.onPartialText(sanitizeForStream(streamBuffer.toString()));
                        }
                    }

                    @Override
                    public void onDone() {
                        done.countDown();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Both outcomes count down the latch so the waiting thread always wakes.
                        // Only a CancellationException after the cap is ignored; any other error
                        // is stored and rethrown after the wait.
                        if (!(capReached.get() && throwable instanceof CancellationException)) {
                            streamError.set(throwable);
                        }
                        done.countDown();
                    }
                });
                // The timeout is read from a fresh profile. For example, E2B on a 10 GB device
                // gives 220 s, or 220000 ms, checked between 200 ms waits.
                long timeoutMs = getStreamTimeoutSeconds() * 1000L;
                long startWaitTime = System.currentTimeMillis();
                boolean cancelRequested = false;
                boolean streamCompleted = false;
                while (true) {
                    long elapsed = System.currentTimeMillis() - startWaitTime;
                    if (elapsed >= timeoutMs) {
                        break;
                    }

                    // After a cancel, cancelProcess is called once, then the loop waits in 100 ms
                    // steps until done or until 2500 ms have passed since the wait began. That
                    // deadline counts from the start of the wait, so a cancel at 10 s exits after
                    // one 100 ms wait. streamCompleted stays false on this path, so the result is
                    // always empty.
                    if (callback != null && callback.shouldCancel()) {
                        if (!cancelRequested) {
                            Log.i(TAG, "LITERT_TEXT user cancelled while waiting on latch, cancelling process");
                            try {
                                activeNativeSession.cancelProcess();
                            } catch (Throwable ignored) {
                            }
                            cancelRequested = true;
                        }
                        // Grace period for callbacks to unwind after cancellation
                        boolean completedDuringGrace = done.await(100, TimeUnit.MILLISECONDS);
                        if (completedDuringGrace) break;
                        if (System.currentTimeMillis() - startWaitTime > 2500) {
                            Log.w(TAG, "LITERT_TEXT cancellation cleanup timed out, forcing exit");
                            break;
                        }
                        continue;
                    }

                    boolean completed = done.await(200, TimeUnit.MILLISECONDS);
                    if (completed) {
                        streamCompleted = true;
                        break;
                    }
                }

                // This call is not wrapped, so an exception from it goes to the catch block like
                // any other failure.
                if (!streamCompleted) {
                    activeNativeSession.cancelProcess();
                    lastError = callback != null && callback.shouldCancel()
                            ? "LiteRT-LM stream cancelled by user"
                            : "LiteRT-LM stream timed out";
                    return "";
                }

                // Rethrowing sends runtime errors through the same retry and cleanup handling as
                // synchronous exceptions.
                Throwable throwable = streamError.get();
                if (throwable != null) {
                    throw throwable;
                }

                // Strips the tags, trims, and fits the result to 3200 code points. An empty result
                // is still returned as success, with only lastError set.
                String text = sanitizeForFinal(streamBuffer.toString());
                if (TextUtils.isEmpty(text)) {
                    lastError = "LiteRT-LM text stream completed with empty output";
                }
                return text;
            } catch (Throwable t) {
                // A cancel ends the method with an empty string. A vision-encoder error marks the
                // model path, which makes later multimodal calls on that file return at once, and
                // does not retry. Any other error closes the session and drops the engine;
                // invocation-type errors also trigger memory cleanup.
                lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
                Log.w(TAG, "LiteRT-LM text generation failed (attempt " + (attempt + 1) + "): " + lastError, t);
                if (callback != null && callback.shouldCancel()) {
                    Log.i(TAG, "LITERT_TEXT user cancelled, breaking retry loop");
                    return "";
                }
                // Track Vision Encoder init failures to skip image for this model in future calls.
                if (isVisionEncoderError(t)) {
                    visionEncoderFailedModelPath = modelFile.getAbsolutePath();
                    return "";
                }
                // Invalidate engine; close session
                if (nativeSession != null) {
                    try {
                        synchronized (staticNativeLock) {
                            nativeSession.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    nativeSession = null;
                }
                // Dropping the engine after any other failure makes the next attempt rebuild from
                // the file instead of reusing an engine that may be in a failed state.
                invalidateTextEngine();
                if (isModelInvocationError(t)) {
                    forceMemoryCleanup();
                }
                if (attempt < MAX_TEXT_ATTEMPTS - 1) {
                    continue;
                }
                return "";
            } finally {
                // The session is closed on every exit. The catch block nulls the reference after
                // closing it, so it is not closed twice.
                if (nativeSession != null) {
                    try {
                        synchronized (staticNativeLock) {
                            nativeSession.close();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // A cancel seen on the way out, including the early breaks, also drops the engine,
                // so the next request starts with a new engine.
                if (callback != null && callback.shouldCancel()) {
                    Log.i(TAG, "LITERT_TEXT user cancelled request, invalidating text engine in runTextSession finally");
                    invalidateTextEngine();
                    forceMemoryCleanup();
                }
            }
        }
        // Reached only through a break: a cancel before an attempt or right after the engine load.
        return "";
    }

    /**
     * Same retry and wait structure as runTextSession, but with a default Conversation and no
     * sampler settings. Partial messages are merged, not appended. This path does not check for
     * vision-encoder errors.
     */
    private String runTextConversation(File modelFile, String prompt, GemmaAiChatHelper.StreamCallback callback) {
        final int MAX_CONV_ATTEMPTS = 3;

        for (int attempt = 0; attempt < MAX_CONV_ATTEMPTS; attempt++) {
            if (callback != null && callback.shouldCancel()) {
                Log.i(TAG, "LITERT_CONV user cancelled, breaking before attempt " + (attempt + 1));
                break;
            }

            if (attempt == 1) {
                Log.i(TAG, "LITERT_CONV retrying with fresh engine (attempt 2)");
                invalidateTextEngine();
            } else if (attempt == 2) {
                Log.i(TAG, "LITERT_CONV retrying after memory cleanup (attempt 3)");
                invalidateTextEngine();
                forceMemoryCleanup();
            }

            Conversation conversation = null;
            try {
                Engine engine = getOrCreateTextEngine(modelFile);
                if (callback != null && callback.shouldCancel()) {
                    lastError = "LiteRT-LM conversation cancelled before session start";
                    invalidateTextEngine();
                    forceMemoryCleanup();
                    break;
                }
                ConversationConfig config = new ConversationConfig();
                synchronized (staticNativeLock) {
                    conversation = engine.createConversation(config);
                }

                List<Content> contents = new ArrayList<>(1);
                contents.add(new Content.Text(prompt));

                Message message = Message.Companion.of(contents);

                // For E4B this local cap of 3200 applies; for E2B, MAX_OUTPUT_CHARS (also 3200)
                // does.
                final int MAX_STREAM_CHARS_CONV = 3200;

                if (callback == null) {
                    Message response = conversation.sendMessage(message, Collections.emptyMap());
                    String text = sanitizeForFinal(extractTextFromMessage(response));
                    if (TextUtils.isEmpty(text)) {
                        lastError = "LiteRT-LM text conversation returned empty output";
                    }
                    return text;
                }

                final StringBuilder streamBuffer = new StringBuilder();
                final AtomicReference<Throwable> streamError = new AtomicReference<>(null);
                // Set when the length cap stops the run, whose cancellation then ends the stream
                // normally.
                final AtomicBoolean capReached = new AtomicBoolean(false);
                final CountDownLatch done = new CountDownLatch(1);
                final Conversation activeConversation = conversation;
                conversation.sendMessageAsync(message, new MessageCallback() {
                    @Override
                    public void onMessage(Message response) {
                        // Each partial is sanitized before merging, so a tag split across two
                        // partials survives in the streamed text. sanitizeForFinal runs over the
                        // merged buffer at the end and removes it there.
                        String partial = sanitizeForStream(extractTextFromMessage(response));
                        if (!TextUtils.isEmpty(partial)) {
                            // mergePartialText accepts both a full text so far and a new piece, so
                            // the buffer is rebuilt from the merged result each time.
                            String merged = mergePartialText(streamBuffer.toString(), partial);
                            streamBuffer.setLength(0);
                            streamBuffer.append(merged);

                            int maxStreamChars = preferredModelVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B
                                    ? MAX_STREAM_CHARS_CONV
                                    : MAX_OUTPUT_CHARS;
                            if (streamBuffer.length() > maxStreamChars) {
                                capReached.set(true);
                                try {
                                    activeConversation.cancelProcess();
                                } catch (Throwable ignored) {
                                }
                            }

                            if (callback != null && callback.shouldCancel()) {
                                try {
                                    activeConversation.cancelProcess();
                                } catch (Throwable ignored) {
                                }
                            }

                            if (callback != null && !callback.shouldCancel()) {
                                // The buffer holds only partials that were already sanitized, so
                                // it is sent as it is.
                                callback.onPartialText(streamBuffer.toString());
                            }
                        }
                    }

                    @Override
                    public void onDone() {
                        done.countDown();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (!(capReached.get() && throwable instanceof CancellationException)) {
                            streamError.set(throwable);
                        }
                        done.countDown();
                    }
                }, Collections.emptyMap());

                long timeoutMs = getStreamTimeoutSeconds() * 1000L;
                long startWaitTime = System.currentTimeMillis();
                boolean cancelRequested = false;
                boolean streamCompleted = false;
                while (true) {
                    long elapsed = System.currentTimeMillis() - startWaitTime;
                    if (elapsed >= timeoutMs) {
                        break;
                    }

                    if (callback != null && callback.shouldCancel()) {
                        if (!cancelRequested) {
                            Log.i(TAG, "LITERT_CONV user cancelled while waiting on latch, cancelling process");
                            try {
                                activeConversation.cancelProcess();
                            } catch (Throwable ignored) {
                            }
                            cancelRequested = true;
                        }
                        boolean completedDuringGrace = done.await(100, TimeUnit.MILLISECONDS);
                        if (completedDuringGrace) break;
                        if (System.currentTimeMillis() - startWaitTime > 2500) {
                            Log.w(TAG, "LITERT_CONV cancellation cleanup timed out, forcing exit");
                            break;
                        }
                        continue;
                    }

                    boolean completed = done.await(200, TimeUnit.MILLISECONDS);
                    if (completed) {
                        streamCompleted = true;
                        break;
                    }
                }

                if (!streamCompleted) {
                    activeConversation.cancelProcess();
                    lastError = callback != null && callback.shouldCancel()
                            ? "LiteRT-LM stream cancelled by user"
                            : "LiteRT-LM stream timed out";
                    return "";
                }

                Throwable throwable = streamError.get();
                if (throwable != null) {
                    throw throwable;
                }

                String text = sanitizeForFinal(streamBuffer.toString());
                if (TextUtils.isEmpty(text)) {
                    lastError = "LiteRT-LM text stream completed with empty output";
                }
                return text;
            } catch (Throwable t) {
                lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
                Log.w(TAG, "LiteRT-LM text conversation generation failed (attempt " + (attempt + 1) + "): " + lastError, t);
                if (callback != null && callback.shouldCancel()) {
                    Log.i(TAG, "LITERT_CONV user cancelled, breaking retry loop");
                    return "";
                }
                if (conversation != null) {
                    try {
                        synchronized (staticNativeLock) {
                            conversation.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    conversation = null;
                }
                invalidateTextEngine();
                if (isModelInvocationError(t)) {
                    forceMemoryCleanup();
                }
                if (attempt < MAX_CONV_ATTEMPTS - 1) {
                    continue;
                }
                return "";
            } finally {
                if (conversation != null) {
                    try {
                        synchronized (staticNativeLock) {
                            conversation.close();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (callback != null && callback.shouldCancel()) {
                    Log.i(TAG, "LITERT_CONV user cancelled request, invalidating text engine in runTextConversation finally");
                    invalidateTextEngine();
                    forceMemoryCleanup();
                }
            }
        }
        return "";
    }

    /**
     * If this model's vision encoder already failed, returns at once. Otherwise it makes a primary
     * attempt with the requested backends. If that attempt ends with a vision-encoder message in
     * lastError, it flags the path, drops the engine and retries without vision. Any other failure
     * gives an empty string.
     */
    private String runMultimodalConversation(File modelFile, String prompt, File imageFile, File audioFile, GemmaAiChatHelper.StreamCallback callback) {
        RuntimeProfile profile = getRuntimeProfile();
        Log.i(TAG, "LITERT_MM profile model=" + modelFile.getName()
                + " ramTier=" + profile.ramTier
                + " maxTokens=" + profile.maxMultimodalTokens
                + " maxImageDim=" + profile.maxImageDimension
                + " timeoutSec=" + profile.streamTimeoutSeconds);

        String resolvedModelPath = modelFile.getAbsolutePath();

        // Skip multimodal entirely if this model's Vision Encoder previously failed.
        if (resolvedModelPath.equals(visionEncoderFailedModelPath)) {
            Log.i(TAG, "LITERT_MM skipping multimodal \u2014 previous Vision Encoder failure on: "
                    + modelFile.getName());
            lastError = "Vision Encoder init previously failed on this model. Using text-only fallback.";
            return "";
        }

        boolean hasImage = imageFile != null && imageFile.exists() && imageFile.isFile();
        boolean hasAudio = audioFile != null && audioFile.exists() && audioFile.isFile();
        // Vision is requested only when an image exists and the model has the vision marker. Audio
        // is requested when audio exists or the model bundles it, so a model with the audio marker
        // gets an audio backend even for image-only requests.
        boolean requestedVisionBackend = hasImage && containsVisionEncoderMarker(modelFile);
        boolean requestedAudioBackend = hasAudio || containsAudioEncoderMarker(modelFile);

        // Primary attempt: use full backends as requested
        String primaryResult = attemptMultimodalConversation(
                modelFile, prompt, imageFile, audioFile, callback,
                requestedVisionBackend, requestedAudioBackend, true);
        // Null means a terminal failure. An empty string is a successful but empty generation and
        // is returned without trying the fallback.
        if (primaryResult != null) {
            return primaryResult;
        }

        // Fallback: if primary failed due to Vision Encoder init error, retry without vision.
        if (isVisionEncoderError(lastError)) {
            Log.w(TAG, "LITERT_MM Vision Encoder failed, retrying without vision backend");
            visionEncoderFailedModelPath = resolvedModelPath;
            invalidateMmEngine();
            // With vision off, attemptMultimodalConversation leaves out the image part, so the
            // fallback sends the prompt alone. Audio is kept only for a request that has audio and
            // no image.
            String fallbackResult = attemptMultimodalConversation(
                    modelFile, prompt, imageFile, audioFile, callback,
                    /*requestedVisionBackend*/ false,
                    /*requestedAudioBackend*/ hasAudio && requestedAudioBackend && !hasImage,
                    false);
            if (fallbackResult != null) {
                return fallbackResult;
            }
        }

        return "";
    }

    /**
     * One multimodal conversation attempt. Returns generated text on success, null on terminal failure.
     * @param isPrimaryPass true for primary (full backends), false for fallback (possibly no vision).
     */
    private String attemptMultimodalConversation(
            File modelFile, String prompt,
            File imageFile, File audioFile, GemmaAiChatHelper.StreamCallback callback,
            boolean useVisionBackend, boolean useAudioBackend, boolean isPrimaryPass) {

        Log.i(TAG, "LITERT_MM backend_config model=" + modelFile.getName()
                + " visionBackend=" + useVisionBackend
                + " audioBackend=" + useAudioBackend
                + " attempt=" + (isPrimaryPass ? "primary" : "fallback"));

        // Invocation-type errors may use all three attempts. Any other error is retried once and
        // then stops. Vision-encoder errors stop at once, and the caller decides on the fallback.
        final int MAX_MM_ATTEMPTS = 3;

        for (int attempt = 0; attempt < MAX_MM_ATTEMPTS; attempt++) {
            if (callback != null && callback.shouldCancel()) {
                Log.i(TAG, "LITERT_MM user cancelled, breaking before attempt " + (attempt + 1));
                break;
            }

            if (attempt == 1) {
                Log.i(TAG, "LITERT_MM retrying with fresh engine (attempt 2)");
                invalidateMmEngine();
            } else if (attempt == 2) {
                Log.i(TAG, "LITERT_MM retrying after memory cleanup (attempt 3)");
                invalidateMmEngine();
                forceMemoryCleanup();
            }

            Conversation conversation = null;
            try {
                // The flags must match the cached engine's flags. A fallback pass with vision off
                // therefore always builds a new engine.
                Engine engine = getOrCreateMmEngine(modelFile, useVisionBackend, useAudioBackend);

                if (callback != null && callback.shouldCancel()) {
                    lastError = "LiteRT-LM multimodal generation cancelled before conversation start";
                    // Force cleanup to release native resources immediately when user cancels request
                    invalidateMmEngine();
                    forceMemoryCleanup();
                    return null;
                }
                ConversationConfig conversationConfig = new ConversationConfig();
                synchronized (staticNativeLock) {
                    conversation = engine.createConversation(conversationConfig);
                }

                // Parts are added in the order image, audio, text, and at most three parts are
                // possible.
                List<Content> contentList = new ArrayList<>(3);
                boolean hasImagePart = false;
                if (imageFile != null && imageFile.exists() && imageFile.isFile()) {
                    // The image is attached only when the engine has a vision backend; on the
                    // fallback pass it is left out.
                    if (useVisionBackend) {
                        contentList.add(new Content.ImageFile(imageFile.getAbsolutePath()));
                        hasImagePart = true;
                    }
                }
                boolean hasAudioPart = false;
                if (audioFile != null && audioFile.exists() && audioFile.isFile()) {
                    // Audio is attached even without an audio backend; only a warning is logged.
                    if (!useAudioBackend) {
                        Log.w(TAG, "LITERT_MM audio file attached but audio backend disabled; still attaching audio part");
                    }
                    contentList.add(new Content.AudioFile(audioFile.getAbsolutePath()));
                    hasAudioPart = true;
                }
                boolean hasTextPart = false;
                if (!TextUtils.isEmpty(prompt)) {
                    contentList.add(new Content.Text(prompt));
                    hasTextPart = true;
                }

                // An empty message (no usable image, no audio, empty prompt) returns null without
                // retry. The finally block still closes the conversation.
                if (contentList.isEmpty()) {
                    lastError = "LiteRT-LM multimodal request has no valid parts";
                    return null;
                }

                Log.i(TAG, "LITERT_MM parts image=" + hasImagePart +
                        " audio=" + hasAudioPart +
                        " text=" + hasTextPart +
                        " total=" + contentList.size());

                Message userMessage = Message.Companion.of(contentList);

                // A blocking send with no timeout. An empty reply is returned as an empty string,
                // which the caller treats as success.
                if (callback == null) {
                    Message response = conversation.sendMessage(userMessage, Collections.emptyMap());
                    String text = sanitizeForFinal(extractTextFromMessage(response));
                    if (TextUtils.isEmpty(text)) {
                        lastError = "LiteRT-LM multimodal generation returned empty output";
                    }
                    return text;
                }

                final StringBuilder streamBuffer = new StringBuilder();
                final AtomicReference<Throwable> streamError = new AtomicReference<>(null);
                // Set when the length cap stops the run, whose cancellation then ends the stream
                // normally.
                final AtomicBoolean capReached = new AtomicBoolean(false);
                final CountDownLatch done = new CountDownLatch(1);
                final Conversation activeConversation = conversation;

                conversation.sendMessageAsync(userMessage, new MessageCallback() {
                    @Override
                    public void onMessage(Message response) {
                        String partial = sanitizeForStream(extractTextFromMessage(response));
                        if (!TextUtils.isEmpty(partial)) {
                            String merged = mergePartialText(streamBuffer.toString(), partial);
                            streamBuffer.setLength(0);
                            streamBuffer.append(merged);

                            int maxStreamChars = preferredModelVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B
                                    ? MAX_STREAM_CHARS_E4B_MM
                                    : MAX_OUTPUT_CHARS;
                            // The cap is 3200 for either variant. The log records the buffer
                            // length at the moment the cap was passed.
                            if (streamBuffer.length() > maxStreamChars) {
                                capReached.set(true);
                                Log.w(TAG, "LITERT_MM truncating stream output to prevent OOM. Reached limit: " + streamBuffer.length());
                                try {
                                    activeConversation.cancelProcess();
                                } catch (Throwable ignored) {
                                }
                            }

                            if (callback != null && callback.shouldCancel()) {
                                try {
                                    activeConversation.cancelProcess();
                                } catch (Throwable ignored) {
                                }
                            }

                            if (callback != null && !callback.shouldCancel()) {
                                callback.onPartialText(streamBuffer.toString());
                            }
                        }
                    }

                    @Override
                    public void onDone() {
                        done.countDown();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (!(capReached.get() && throwable instanceof CancellationException)) {
                            streamError.set(throwable);
                        }
                        done.countDown();
                    }
                }, Collections.emptyMap());

                long timeoutMs = getStreamTimeoutSeconds() * 1000L;
                long startWaitTime = System.currentTimeMillis();
                boolean cancelRequested = false;
                boolean streamCompleted = false;
                while (true) {
                    long elapsed = System.currentTimeMillis() - startWaitTime;
                    if (elapsed >= timeoutMs) {
                        break;
                    }

                    if (callback != null && callback.shouldCancel()) {
                        if (!cancelRequested) {
                            Log.i(TAG, "LITERT_MM user cancelled while waiting on latch, cancelling process");
                            try {
                                activeConversation.cancelProcess();
                            } catch (Throwable ignored) {
                            }
                            cancelRequested = true;
                        }
                        boolean completedDuringGrace = done.await(100, TimeUnit.MILLISECONDS);
                        if (completedDuringGrace) break;
                        if (System.currentTimeMillis() - startWaitTime > 2500) {
                            Log.w(TAG, "LITERT_MM cancellation cleanup timed out, forcing exit");
                            break;
                        }
                        continue;
                    }

                    boolean completed = done.await(200, TimeUnit.MILLISECONDS);
                    if (completed) {
                        streamCompleted = true;
                        break;
                    }
                }

                if (!streamCompleted) {
                    activeConversation.cancelProcess();
                    // A timeout or cancel returns null. Neither message matches
                    // isVisionEncoderError, so runMultimodalConversation tries no fallback and
                    // returns an empty string.
                    lastError = callback != null && callback.shouldCancel()
                            ? "LiteRT-LM multimodal stream cancelled by user"
                            : "LiteRT-LM multimodal stream timed out";
                    return null;
                }

                Throwable throwable = streamError.get();
                if (throwable != null) {
                    throw throwable;
                }

                String text = sanitizeForFinal(streamBuffer.toString());
                if (TextUtils.isEmpty(text)) {
                    lastError = "LiteRT-LM multimodal stream completed with empty output";
                }
                return text;
            } catch (Throwable t) {
                lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
                Log.w(TAG, "LiteRT-LM multimodal " + (isPrimaryPass ? "primary" : "fallback") +
                        " failed (attempt " + (attempt + 1) + "): " + lastError, t);
                if (callback != null && callback.shouldCancel()) {
                    Log.i(TAG, "LITERT_MM user cancelled, breaking retry loop");
                    return null;
                }
                // Vision Encoder failures do not retry with the same backends;
                // the caller decides on a fallback.
                if (isVisionEncoderError(t)) {
                    // The break skips the close in this block, and the finally block then closes
                    // the conversation.
                    break;
                }
                // For example, an error whose message matches none of the invocation substrings
                // gives one retry at attempt 0 and stops at attempt 1. A "failed to invoke" error
                // keeps retrying through attempt 2.
                if (!isModelInvocationError(t) && attempt >= 1) {
                    break;
                }

                if (conversation != null) {
                    try {
                        synchronized (staticNativeLock) {
                            conversation.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    conversation = null;
                }

                // The engine is dropped before each retry. Memory cleanup before a retry happens
                // only in the third attempt's setup step.
                invalidateMmEngine();
                if (attempt < MAX_MM_ATTEMPTS - 1) {
                    continue;
                }
                return null;
            } finally {
                if (conversation != null) {
                    try {
                        synchronized (staticNativeLock) {
                            conversation.close();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (callback != null && callback.shouldCancel()) {
                    Log.i(TAG, "LITERT_MM user cancelled request, invalidating MM engine in attemptMultimodalConversation finally");
                    invalidateMmEngine();
                    forceMemoryCleanup();
                }
            }
        }

        return null;
    }

    /**
     * Looks only at the exception's own message and its direct cause; deeper causes are not
     * checked.
     */
    private boolean isVisionEncoderError(Throwable t) {
        if (t == null) return false;
        return isVisionEncoderError(t.getMessage())
                || (t.getCause() != null && isVisionEncoderError(t.getCause().getMessage()));
    }

    /**
     * Both parts must appear, ignoring case. "Vision Encoder: INVALID_ARGUMENT" matches, while
     * "vision encoder missing" does not, so an encoder that is simply absent is not treated as an
     * init failure.
     */
    private boolean isVisionEncoderError(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String lower = message.toLowerCase(Locale.US);
        return lower.contains("vision encoder")
                && (lower.contains("output buffer") || lower.contains("invalid_argument"));
    }

    private boolean isModelInvocationError(Throwable t) {
        if (t == null) {
            return false;
        }
        return isModelInvocationError(t.getMessage())
                || (t.getCause() != null && isModelInvocationError(t.getCause().getMessage()));
    }

    /**
     * Any single substring is enough. "internal" matches any message containing that word, so many
     * runtime errors count as invocation errors and get the fuller retry and cleanup treatment.
     */
    private boolean isModelInvocationError(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String lower = message.toLowerCase(Locale.US);
        return lower.contains("failed to invoke")
                || lower.contains("status code: 13")
                || lower.contains("compiled model")
                || lower.contains("litertlmjniexception")
                || lower.contains("internal");
    }

    /**
     * The "e4b" test comes first, so a name containing both tags is treated as E4B. Names matching
     * no rule leave the variant unchanged. Unlike setPreferredModelVariant, this does not release
     * the engines.
     */
    private void alignPreferredVariantWithModelFile(File modelFile) {
        String name = modelFile.getName().toLowerCase(Locale.US);
        if (name.contains("e4b")) {
            if (preferredModelVariant != LiteRtLmModelRegistry.Gemma4Variant.E4B) {
                Log.i(TAG, "LITERT_MM align variant to E4B for model: " + modelFile.getName());
                preferredModelVariant = LiteRtLmModelRegistry.Gemma4Variant.E4B;
            }
        } else if (name.contains("e2b") || "gemma4.litertlm".equals(name) || "gemma-4.litertlm".equals(name)) {
            if (preferredModelVariant != LiteRtLmModelRegistry.Gemma4Variant.E2B) {
                Log.i(TAG, "LITERT_MM align variant to E2B for model: " + modelFile.getName());
                preferredModelVariant = LiteRtLmModelRegistry.Gemma4Variant.E2B;
            }
        }
    }

    /**
     * Searches only the preferred variant: first the registry location, then the known paths and
     * llm/ folder under external files, then under internal files. No image or audio marker is
     * required. Unlike the media resolver, it never falls back to the other variant.
     */
    private File resolveCompatibleTextModelFile(Context context) {
        lastError = null;
        File installed = LiteRtLmModelRegistry.resolveInstalledTextModelFile(context, preferredModelVariant);
        if (isCompatibleModelForCurrentRuntime(installed, false, preferredModelVariant)) {
            return installed;
        }

        File external = context.getExternalFilesDir(null);
        if (external != null) {
            File fromExternal = findCompatibleModelInRoot(external, false, preferredModelVariant);
            if (fromExternal != null) {
                return fromExternal;
            }
        }

        File fromInternal = findCompatibleModelInRoot(context.getFilesDir(), false, preferredModelVariant);
        if (fromInternal != null) {
            return fromInternal;
        }

        // The generic message is written only if no candidate left a reason. When the registry
        // file existed, its rejection usually already set one.
        if (installed != null && TextUtils.isEmpty(lastError)) {
            lastError = "Installed Gemma 4 " + preferredModelVariant.getModelSuffixUpper() + " LiteRT-LM model is incompatible with current runtime";
        }
        return null;
    }

    /**
     * Defaults to requiring an image encoder and no audio encoder.
     */
    private File resolveCompatibleMediaModelFile(Context context) {
        return resolveCompatibleMediaModelFile(context, true, false);
    }

    /**
     * Searches the same three locations for the preferred variant, then again for the other
     * variant. For example, with E4B preferred and only a vision-capable e2b file under external
     * llm/, that file is returned, and completeMultimodal then switches the variant to E2B.
     */
    private File resolveCompatibleMediaModelFile(Context context, boolean requireImage, boolean requireAudio) {
        lastError = null;
        File installed = LiteRtLmModelRegistry.resolveInstalledMediaModelFile(context, preferredModelVariant);
        if (isCompatibleModelForCurrentRuntime(installed, requireImage, requireAudio, preferredModelVariant)) {
            return installed;
        }

        File external = context.getExternalFilesDir(null);
        if (external != null) {
            File fromExternal = findCompatibleModelInRoot(external, requireImage, requireAudio, preferredModelVariant);
            if (fromExternal != null) {
                return fromExternal;
            }
        }

        File fromInternal = findCompatibleModelInRoot(context.getFilesDir(), requireImage, requireAudio, preferredModelVariant);
        if (fromInternal != null) {
            return fromInternal;
        }

        // If the preferred variant wasn't found, also try the other variant (E2B <-> E4B).
        LiteRtLmModelRegistry.Gemma4Variant fallbackVariant =
                (preferredModelVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B)
                        ? LiteRtLmModelRegistry.Gemma4Variant.E2B
                        : LiteRtLmModelRegistry.Gemma4Variant.E4B;
        File altInstalled = LiteRtLmModelRegistry.resolveInstalledMediaModelFile(context, fallbackVariant);
        if (isCompatibleModelForCurrentRuntime(altInstalled, requireImage, requireAudio, fallbackVariant)) {
            Log.i(TAG, "LITERT_MM using alternate " + fallbackVariant.getModelSuffixUpper()
                    + " media model: " + altInstalled.getName());
            return altInstalled;
        }
        if (external != null) {
            File fromExternal = findCompatibleModelInRoot(external, requireImage, requireAudio, fallbackVariant);
            if (fromExternal != null) return fromExternal;
        }
        File altInternal = findCompatibleModelInRoot(context.getFilesDir(), requireImage, requireAudio, fallbackVariant);
        if (altInternal != null) return altInternal;

        if (installed != null && TextUtils.isEmpty(lastError)) {
            lastError = "Installed Gemma 4 " + preferredModelVariant.getModelSuffixUpper() + " LiteRT-LM media model is incompatible with current runtime";
        }
        return null;
    }

    /**
     * Passes requireMedia on as the image requirement, with no audio requirement.
     */
    private File findCompatibleModelInRoot(File root, boolean requireMedia, LiteRtLmModelRegistry.Gemma4Variant preferredVariant) {
        return findCompatibleModelInRoot(root, requireMedia, false, preferredVariant);
    }

    /**
     * The registry's known relative paths win over the llm/ folder scan. The folder's children are
     * checked in the order listFiles returns them, and the first compatible file is taken.
     */
    private File findCompatibleModelInRoot(File root, boolean requireImage, boolean requireAudio, LiteRtLmModelRegistry.Gemma4Variant preferredVariant) {
        String[] knownPaths = LiteRtLmModelRegistry.getAllKnownRelativePaths();
        for (String relativePath : knownPaths) {
            File candidate = new File(root, relativePath);
            if (isCompatibleModelForCurrentRuntime(candidate, requireImage, requireAudio, preferredVariant)) {
                return candidate;
            }
        }

        File llmDir = new File(root, "llm");
        if (llmDir.exists() && llmDir.isDirectory()) {
            File[] children = llmDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (isCompatibleModelForCurrentRuntime(child, requireImage, requireAudio, preferredVariant)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    private boolean isCompatibleModelForCurrentRuntime(File modelFile, boolean requireMedia, LiteRtLmModelRegistry.Gemma4Variant preferredVariant) {
        return isCompatibleModelForCurrentRuntime(modelFile, requireMedia, false, preferredVariant);
    }

    /**
     * @param requireImage when true, the model file is compatible only if it contains
     *                     the Vision Encoder marker (TF_LITE_VISION_ENCODER).
     *                     When false (text-only call), no vision marker is required.
     * @param requireAudio when true, the model must contain TF_LITE_AUDIO_ENCODER.
     */
    private boolean isCompatibleModelForCurrentRuntime(File modelFile, boolean requireImage, boolean requireAudio, LiteRtLmModelRegistry.Gemma4Variant preferredVariant) {
        // A null, missing, non-regular or empty file is rejected without setting lastError.
        if (modelFile == null || !modelFile.exists() || !modelFile.isFile() || modelFile.length() <= 0L) {
            return false;
        }

        String name = modelFile.getName().toLowerCase(Locale.US);
        // The extension is checked before the file is opened, so other files are rejected without
        // any read.
        if (!name.endsWith(".litertlm")) {
            if (name.endsWith(".task") || name.endsWith(".tflite")) {
                lastError = "Current LiteRT Android path expects .litertlm container";
            } else {
                lastError = "Unsupported LiteRT model extension: " + modelFile.getName();
            }
            return false;
        }

        // Reads only the first eight bytes, which must spell LITERTLM. This is much cheaper than a
        // marker scan, which may read up to 128 MB.
        if (!hasLiteRtLmMagic(modelFile)) {
            lastError = "LiteRT-LM file header mismatch (not LITERTLM container): " + modelFile.getName();
            return false;
        }

        // A file passes the name rule if it contains gemma-4 or gemma4 and a variant tag, or if it
        // is exactly gemma4.litertlm or gemma-4.litertlm while E2B is preferred. It must also
        // match the variant. For example, gemma-4-e2b-it.litertlm with E4B preferred fails as not
        // installed, and gemma4.litertlm with E4B preferred gets the final generic message.
        boolean looksGemma4 = name.contains("gemma-4") || name.contains("gemma4");
        boolean matchesE2b = name.contains("e2b");
        boolean matchesE4b = name.contains("e4b");
        boolean looksGenericGemma4Name = "gemma4.litertlm".equals(name) || "gemma-4.litertlm".equals(name);
        if ((looksGemma4 && (matchesE2b || matchesE4b))
                || ((preferredVariant == LiteRtLmModelRegistry.Gemma4Variant.E2B && looksGenericGemma4Name))) {
            boolean matchesPreferredVariant = preferredVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B
                    ? matchesE4b
                    : (matchesE2b || looksGenericGemma4Name);
            if (!matchesPreferredVariant) {
                lastError = "Selected Gemma 4 " + preferredVariant.getModelSuffixUpper() + " model is not installed";
                return false;
            }
            // Marker scans run only when an encoder is required, so text lookups never read past
            // the header.
            if (requireImage && !containsVisionEncoderMarker(modelFile)) {
                lastError = "Installed Gemma 4 " + preferredVariant.getModelSuffixUpper() + " .litertlm is text-only on this build (TF_LITE_VISION_ENCODER not found in the model).";
                return false;
            }
            if (requireAudio && !containsAudioEncoderMarker(modelFile)) {
                lastError = "Installed Gemma 4 " + preferredVariant.getModelSuffixUpper() + " .litertlm does not include Audio Encoder (TF_LITE_AUDIO_ENCODER not found in the model).";
                return false;
            }
            return true;
        }

        lastError = "LiteRT-LM chat requires Gemma 4 E2B/E4B .litertlm model";
        return false;
    }

    /**
     * Static so that releaseEngines can use it. A null engine is ignored. The close runs under
     * staticNativeLock so it does not overlap native creation, and a failure is only logged.
     */
    private static void closeEngineSafely(Engine engine) {
        if (engine == null) {
            return;
        }
        synchronized (staticNativeLock) {
            try {
                engine.close();
            } catch (Throwable t) {
                Log.w(TAG, "LITERT_ENGINE close failed: " + t.getMessage());
            }
        }
    }

    /**
     * Downscales to the profile's limit, encodes as JPEG at quality 85 into the cache directory,
     * and returns null on any failure. The original Bitmap is left for the caller to recycle; only
     * a scaled copy is recycled here.
     */
    private File writeBitmapToTempJpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        // Downscale to the profile's max image dimension before encoding.
        int maxDim = getMaxImageDimension();
        Bitmap scaled = downscaleIfNeeded(bitmap, maxDim);
        Log.i(TAG, "LITERT_MM image prep: original=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " scaled=" + scaled.getWidth() + "x" + scaled.getHeight());

        // The file name comes from the current millisecond; the file is deleted by
        // completeMultimodal once the request ends.
        File out = new File(global.getCacheDir(), "litert_media_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            boolean ok = scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            if (!ok) {
                return null;
            }
            stream.flush();
            if (!out.exists() || out.length() <= 0L) {
                return null;
            }
            return out;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ignored) {
                }
            }
            // createScaledBitmap was not used when no scaling was needed, and then the original
            // must not be recycled here.
            if (scaled != bitmap && !scaled.isRecycled()) {
                scaled.recycle();
            }
        }
    }

    /**
     * The longer side is scaled to maxDim and the aspect ratio is kept. For example, 4000x3000
     * with a limit of 768 gives scale 0.192 and a 768x576 image. An image already within the limit
     * is returned as the same instance.
     */
    private Bitmap downscaleIfNeeded(Bitmap bitmap, int maxDim) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int actualMaxDim = Math.max(width, height);
        if (actualMaxDim <= maxDim) {
            return bitmap;
        }
        float scale = (float) maxDim / (float) actualMaxDim;
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);
        Log.i(TAG, "LITERT_MM downscale " + width + "x" + height
                + " \u2192 " + newWidth + "x" + newHeight
                + " (scale=" + scale + ")");
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Concatenates only the Text parts in order and skips other content types. Null at any level
     * yields an empty string.
     */
    private String extractTextFromMessage(Message message) {
        if (message == null || message.getContents() == null || message.getContents().getContents() == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Content item : message.getContents().getContents()) {
            if (item instanceof Content.Text) {
                String value = ((Content.Text) item).getText();
                if (value != null) {
                    builder.append(value);
                }
            }
        }
        return builder.toString();
    }

    private int getMaxTextTokens() {
        return getRuntimeProfile().maxTextTokens;
    }

    private int getMaxMultimodalTokens() {
        return getRuntimeProfile().maxMultimodalTokens;
    }

    private int getMaxImageDimension() {
        return getRuntimeProfile().maxImageDimension;
    }

    private int getStreamTimeoutSeconds() {
        return getRuntimeProfile().streamTimeoutSeconds;
    }

    /**
     * The arguments are RAM tier, text tokens, multimodal tokens, maximum image side and timeout
     * in seconds. E4B gets fewer multimodal tokens, smaller images and longer timeouts than E2B in
     * the same tier. For example, E2B on a 12 to 16 GiB device gets 1408, 2048, 768 px and 200 s.
     * The profile is rebuilt and RAM is queried on every call.
     */
    private RuntimeProfile getRuntimeProfile() {
        RamTier ramTier = getRamTier();
        if (preferredModelVariant == LiteRtLmModelRegistry.Gemma4Variant.E4B) {
            switch (ramTier) {
                case BELOW_8GB:
                    return new RuntimeProfile(ramTier, 1024, 768, 384, 300);
                case RANGE_8GB:
                    return new RuntimeProfile(ramTier, 1152, 1024, 640, 280);
                case RANGE_12GB:
                    return new RuntimeProfile(ramTier, 1152, 1024, 768, 250);
                case RANGE_16GB_PLUS:
                default:
                    return new RuntimeProfile(ramTier, 1408, 1536, 896, 220);
            }
        } else {
            switch (ramTier) {
                case BELOW_8GB:
                    return new RuntimeProfile(ramTier, 1024, 1024, 576, 240);
                case RANGE_8GB:
                    return new RuntimeProfile(ramTier, 1152, 1280, 640, 220);
                case RANGE_12GB:
                    return new RuntimeProfile(ramTier, 1408, 2048, 768, 200);
                case RANGE_16GB_PLUS:
                default:
                    return new RuntimeProfile(ramTier, 1664, 2560, 896, 180);
            }
        }
    }

    /**
     * When the total cannot be read (-1), the tier falls back to RANGE_8GB. For example, 11.5 GiB
     * gives RANGE_8GB and 6 GiB gives BELOW_8GB.
     */
    private RamTier getRamTier() {
        long totalRam = getTotalRamBytes();
        if (totalRam < 0L) {
            return RamTier.RANGE_8GB;
        }
        if (totalRam < RAM_8_GB_BYTES) {
            return RamTier.BELOW_8GB;
        }
        if (totalRam < RAM_12_GB_BYTES) {
            return RamTier.RANGE_8GB;
        }
        if (totalRam < RAM_16_GB_BYTES) {
            return RamTier.RANGE_12GB;
        }
        return RamTier.RANGE_16GB_PLUS;
    }

    /**
     * Returns ActivityManager's total memory in bytes, or -1 when the service is missing or the
     * query throws.
     */
    private long getTotalRamBytes() {
        try {
            ActivityManager activityManager = (ActivityManager) global.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return -1L;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.totalMem;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Reports the large-heap class in MB when the platform gives a positive value, otherwise the
     * standard class, and -1 on any failure.
     */
    private long getPerAppMemoryLimitMB() {
        try {
            ActivityManager am = (ActivityManager) global.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return -1;
            // largeMemoryClass = max per-app memory when android:largeHeap="true"
            int largeMemClassMB = am.getLargeMemoryClass();
            if (largeMemClassMB > 0) return largeMemClassMB;
            // Otherwise fall back to the standard memoryClass (without largeHeap)
            return am.getMemoryClass();
        } catch (Throwable t) {
            return -1L;
        }
    }

    /**
     * For example, 3000 MB of system available memory and 100 MB of free native heap give 1500 +
     * 100 = 1600 MB. The allocated native heap is only logged and does not enter the estimate.
     */
    private long getAvailableNativeMemoryMB() {
        try {
            ActivityManager am = (ActivityManager) global.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return -1L;
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);

            long nativeAllocatedBytes = Debug.getNativeHeapAllocatedSize();
            long nativeFreeBytes = Debug.getNativeHeapFreeSize();
            long sysAvailBytes = info.availMem;

            // Estimate: half of the system available memory plus the free native heap.
            long estimatedAvailableBytes = (sysAvailBytes / 2L) + nativeFreeBytes;

            long estimatedAvailableMB = estimatedAvailableBytes / (1024L * 1024L);
            Log.i(TAG, "LITERT_MEM nativeAllocMB=" + (nativeAllocatedBytes / (1024L * 1024L))
                    + " nativeFreeMB=" + (nativeFreeBytes / (1024L * 1024L))
                    + " sysAvailMB=" + (sysAvailBytes / (1024L * 1024L))
                    + " estimatedAvailMB=" + estimatedAvailableMB);
            return estimatedAvailableMB;
        } catch (Throwable t) {
            return -1L;
        }
    }
    
    /**
     * Parses the VmRSS line, which is in kB, and divides by 1024 with integer division. For
     * example, "VmRSS:   524288 kB" gives 512. A missing line or any failure gives -1, which the
     * E4B guard treats as unknown.
     */
    private long getProcessRssMemoryMB() {
        try {
            BufferedReader reader = new BufferedReader(
                new FileReader("/proc/self/status")
            );
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 2) {
                        long rssKB = Long.parseLong(parts[1]);
                        reader.close();
                        return rssKB / 1024;
                    }
                }
            }
            reader.close();
        } catch (Throwable t) {
            Log.w(TAG, "LITERT_MEM failed to read /proc/self/status: " + t.getMessage());
        }
        return -1L;
    }

    /**
     * Blocks the calling thread for about half a second on each call. An engine switch in
     * completeMultimodal can call it three times, counting the one in getOrCreateMmEngine. An
     * interrupt during the sleep is swallowed along with every other Throwable.
     */
    private void forceMemoryCleanup() {
        try {
            System.gc();
            System.runFinalization();
            System.gc();

            // Wait a bit for GC to do its work
            Thread.sleep(500);
            System.gc();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Even CPU backend construction is serialized with the other native calls.
     */
    private Backend createCpuBackend() {
        synchronized (staticNativeLock) {
            return new Backend.CPU();
        }
    }

    /**
     * Uses the same tag stripping as streaming, then trims whitespace and fits the text to
     * MAX_OUTPUT_CHARS code points through PromptTextTrimmer.
     */
    private String sanitizeForFinal(String rawText) {
        String sanitized = sanitizeForStream(rawText);
        String trimmed = sanitized.trim();
        return PromptTextTrimmer.fitToCodePointBudget(trimmed, MAX_OUTPUT_CHARS);
    }

    /**
     * Removes exact literal substrings in a fixed order and returns an empty string for null. The
     * thought-channel opener is removed only with its trailing newline, and the text between the
     * channel markers is kept.
     */
    private String sanitizeForStream(String rawText) {
        if (rawText == null) {
            return "";
        }
        String output = rawText;
        output = output.replace("```", "");
        output = output.replace("<eos>", "");
        output = output.replace("<|turn>", "");
        output = output.replace("<turn|>", "");
        output = output.replace("<|channel>thought\n", "");
        output = output.replace("<channel|>", "");
        return output;
    }

    /**
     * Merges conversation partials whether the runtime sends the whole text so far or only a new
     * piece. With existing "Hello wor": incoming "Hello world" starts with existing and replaces
     * it; any other incoming piece is new text and is appended, so "ld" gives "Hello world" and a
     * piece that repeats earlier text, such as "wor", is kept.
     */
    private String mergePartialText(String existing, String incoming) {
        if (TextUtils.isEmpty(existing)) {
            return incoming;
        }
        if (TextUtils.isEmpty(incoming)) {
            return existing;
        }
        if (incoming.startsWith(existing)) {
            return incoming;
        }
        return existing + incoming;
    }

    /**
     * A file shorter than eight bytes, a short first read or any I/O error all give false.
     */
    private boolean hasLiteRtLmMagic(File file) {
        byte[] magic = new byte[8];
        try (InputStream inputStream = new FileInputStream(file)) {
            int read = inputStream.read(magic);
            if (read < magic.length) {
                return false;
            }
            return magic[0] == 'L'
                    && magic[1] == 'I'
                    && magic[2] == 'T'
                    && magic[3] == 'E'
                    && magic[4] == 'R'
                    && magic[5] == 'T'
                    && magic[6] == 'L'
                    && magic[7] == 'M';
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Used only in the request log. The hex string is lowercase without leading zeros, and "err"
     * stands in when the file cannot be read.
     */
    private String computeFileCrc32(File file) {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[8 * 1024];
        try (InputStream inputStream = new FileInputStream(file)) {
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                if (read > 0) {
                    crc32.update(buffer, 0, read);
                }
            }
            return Long.toHexString(crc32.getValue());
        } catch (Throwable ignored) {
            return "err";
        }
    }

    /**
     * A hit needs the same path, length and modification time as the last scanned file. Otherwise
     * the file is rescanned and becomes the single cached entry.
     */
    private boolean containsVisionEncoderMarker(File file) {
        String path = file.getAbsolutePath();
        long length = file.length();
        long lastModified = file.lastModified();
        if (path.equals(visionMarkerCachePath)
                && visionMarkerCacheLength == length
                && visionMarkerCacheModified == lastModified) {
            return visionMarkerCacheContainsEncoder;
        }
        boolean contains = scanForMarker(file, REQUIRED_VISION_MARKER);
        visionMarkerCachePath = path;
        visionMarkerCacheLength = length;
        visionMarkerCacheModified = lastModified;
        visionMarkerCacheContainsEncoder = contains;
        return contains;
    }

    private boolean containsAudioEncoderMarker(File file) {
        String path = file.getAbsolutePath();
        long length = file.length();
        long lastModified = file.lastModified();
        if (path.equals(audioMarkerCachePath)
                && audioMarkerCacheLength == length
                && audioMarkerCacheModified == lastModified) {
            return audioMarkerCacheContainsEncoder;
        }
        boolean contains = scanForMarker(file, REQUIRED_AUDIO_MARKER);
        audioMarkerCachePath = path;
        audioMarkerCacheLength = length;
        audioMarkerCacheModified = lastModified;
        audioMarkerCacheContainsEncoder = contains;
        return contains;
    }

    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes. A marker that first appears beyond this point is
     * reported as absent.
     */
    private static final int MARKER_SCAN_BYTES = 128 * 1024 * 1024;

    /**
     * Scans a model file for an ASCII marker (used to discover Vision/Audio encoder presence).
     * Reads up to 128 MB from the start to keep the cost bounded on large .litertlm files.
     */
    private boolean scanForMarker(File file, byte[] marker) {
        // The overlap keeps the last marker-length-minus-one bytes of each combined chunk. A
        // marker split across two reads is then found in the next chunk. For the 22-byte vision
        // marker, 21 bytes are carried. A marker starting 10 bytes before the end of one read is
        // thus found whole in the next combined chunk.
        byte[] buffer = new byte[8 * 1024];
        byte[] overlap = new byte[marker.length];
        int overlapLength = 0;
        long scanned = 0L;
        try (InputStream inputStream = new FileInputStream(file)) {
            while (scanned < MARKER_SCAN_BYTES) {
                // The last read is shortened so the total never goes past MARKER_SCAN_BYTES.
                int toRead = (int) Math.min(buffer.length, MARKER_SCAN_BYTES - scanned);
                int read = inputStream.read(buffer, 0, toRead);
                if (read <= 0) {
                    break;
                }
                scanned += read;
                byte[] chunk;
                if (overlapLength > 0) {
                    chunk = new byte[overlapLength + read];
                    System.arraycopy(overlap, 0, chunk, 0, overlapLength);
                    System.arraycopy(buffer, 0, chunk, overlapLength, read);
                } else {
                    chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                }

                if (indexOf(chunk, marker) >= 0) {
                    return true;
                }

                // A chunk shorter than the marker keeps all of its bytes as overlap, so tiny reads
                // still add up across iterations.
                overlapLength = Math.min(marker.length - 1, chunk.length);
                if (overlapLength > 0) {
                    System.arraycopy(chunk, chunk.length - overlapLength, overlap, 0, overlapLength);
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    /**
     * A plain search with cost proportional to data length times pattern length. An empty pattern
     * matches at 0, and data shorter than the pattern gives a negative limit and -1.
     */
    private int indexOf(byte[] data, byte[] pattern) {
        if (pattern.length == 0) {
            return 0;
        }
        int limit = data.length - pattern.length;
        for (int i = 0; i <= limit; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reflects the latest operation on this instance, which may be an isReady check instead of the
     * last completion.
     */
    public String getLastError() {
        return lastError;
    }

    public String getLastResolvedModelName() {
        return lastResolvedModelName;
    }

    public LiteRtLmModelRegistry.Gemma4Variant getPreferredModelVariant() {
        return preferredModelVariant;
    }

    private volatile int engineConfigConstructorMode = -1;

    /**
     * The tiers are bounded at 8, 12 and 16 GiB of total RAM, with lower bounds inclusive.
     */
    private enum RamTier {
        BELOW_8GB,
        RANGE_8GB,
        RANGE_12GB,
        RANGE_16GB_PLUS
    }

    /**
     * An immutable set of limits, rebuilt by getRuntimeProfile on each call, so a variant change
     * takes effect on the next lookup.
     */
    private static final class RuntimeProfile {
        final RamTier ramTier;
        final int maxTextTokens;
        final int maxMultimodalTokens;
        final int maxImageDimension;
        final int streamTimeoutSeconds;

        RuntimeProfile(RamTier ramTier, int maxTextTokens, int maxMultimodalTokens, int maxImageDimension, int streamTimeoutSeconds) {
            this.ramTier = ramTier;
            this.maxTextTokens = maxTextTokens;
            this.maxMultimodalTokens = maxMultimodalTokens;
            this.maxImageDimension = maxImageDimension;
            this.streamTimeoutSeconds = streamTimeoutSeconds;
        }
    }
}
