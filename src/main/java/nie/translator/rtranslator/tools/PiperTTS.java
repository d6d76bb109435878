package nie.translator.rtranslator.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nie.translator.rtranslator.tools.nn.RuntimeTuning;

/**
 * Singleton wrapper for Sherpa-ONNX Piper TTS integration.
 *
 * <p>Manages the lifecycle of the Sherpa-ONNX {@code OfflineTts} engine, handles
 * streaming PCM audio output via {@link android.media.AudioTrack}, and provides
 * language-aware voice resolution.</p>
 *
 * <p>The engine supports hot-swapping between languages by releasing the previous
 * native model before loading a new one. Speech callbacks are dispatched to the main
 * thread via {@link #mainHandler}.</p>
 *
 * <p>Available Piper voice models are defined in {@link PiperVoiceCatalog}. Languages
 * without an installed model fall back to related languages via
 * {@link #piperLangCodeForLocaleWithFallback}, and to the system TTS via
 * {@link #speakWithFallback}.</p>
 */
public class PiperTTS {
    public static final String QUALITY_LOW = "low";
    public static final String QUALITY_MEDIUM = "medium";
    public static final String QUALITY_X_LOW = "x_low";
    public static final String PREF_PIPER_QUALITY = "piper_quality";
    public static final String PREF_SELECTED_VOICE_PREFIX = "piper_voice_";
    private static final int MAX_TTS_CHARS_PER_CHUNK = 160;
    private static PiperTTS instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object generateLock = new Object();
    private Object engine;
    private String currentLangCode;
    private Thread playbackThread;
    private AudioTrack audioTrack;
    private boolean isStopping = false;

    /**
     * Create and initialize a PiperTTS instance synchronously using an already installed voice model.
     */
    public static synchronized PiperTTS createSync(Context context, String langCode) {
        PiperTTS instance = getInstance();
        instance.init(context, langCode);
        return instance; // returns possibly uninitialized instance (callers should check isActive)
    }

    private PiperTTS() {
    }

    public static synchronized PiperTTS getInstance() {
        if (instance == null) {
            instance = new PiperTTS();
        }
        return instance;
    }

    /**
     * Check if downloaded voice model is compatible (has sample_rate metadata).
     */
    public static boolean isModelCompatible(String onnxPath) {
        if (onnxPath == null) return false;
        File f = new File(onnxPath);
        if (!f.exists() || f.length() == 0) return false;
        // Check if model has sample_rate in metadata by searching the file bytes; this is a quick tail scan.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long fileLen = raf.length();
            // Only the last 64 KB are scanned, so a key stored earlier in the file reads as
            // incompatible.
            long tailLen = 64 * 1024; // read last 64KB
            long start = Math.max(0, fileLen - tailLen);
            raf.seek(start);
            // Files shorter than 64 KB are read whole. The size never exceeds 64 KB, so the int
            // cast cannot overflow.
            byte[] tail = new byte[(int) Math.min(tailLen, fileLen)];
            // A single read may return fewer bytes than asked; only those bytes are searched.
            int read = raf.read(tail);
            if (read < 0) return false;
            // ISO-8859-1 maps every byte to one char, so binary data decodes without error and
            // ASCII text stays searchable.
            String content = new String(tail, 0, read, "ISO-8859-1");
            return content.contains("sample_rate");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Initialize the Piper TTS engine for the given language.
     */
    public synchronized boolean init(Context context, String langCode) {
        if (langCode == null) return false;
        // Only an exact match of the code skips reloading. Any other code, including another
        // variant of the same language, goes through shutdown first.
        if (engine != null && langCode.equals(currentLangCode)) {
            return true; // already loaded
        }

        shutdown(); // release previous model
        // shutdown keeps the old model while its playback thread is still busy. Loading another
        // would leave that one never released, so this request fails and the next one retries.
        if (engine != null) {
            return false;
        }

        PiperVoiceCatalog.VoiceEntry voice = PiperVoiceCatalog.getBestAvailableVoice(
                context, langCode, QUALITY_MEDIUM);

        // When shutdown has released the old model, a missing voice leaves no engine and isActive
        // reports false.
        if (voice == null || !voice.isInstalled(context)) {
            return false;
        }

        boolean loaded = loadModelReflective(context, voice);
        if (loaded) {
            currentLangCode = langCode;
            return true;
        }
        return false;
    }

    /**
     * The sherpa-onnx classes are reached only through reflection, so without the library this
     * returns false instead of failing to link.
     */
    private boolean loadModelReflective(Context context, PiperVoiceCatalog.VoiceEntry voice) {
        try {
            int threads = resolvePiperThreads(context);
            Class<?> ttsConfigCls = Class.forName("com.k2fsa.sherpa.onnx.OfflineTtsConfig");
            Class<?> modelConfigCls = Class.forName("com.k2fsa.sherpa.onnx.OfflineTtsModelConfig");
            Class<?> vitsCls = Class.forName("com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig");
            Class<?> ttsCls = Class.forName("com.k2fsa.sherpa.onnx.OfflineTts");

            // A null model family is treated as piper.
            String family = voice.modelFamily != null ? voice.modelFamily : "piper";

            String lexicon = "";
            String dataDir = "";
            // The family decides which of lexicon and espeak data directory are filled; the other
            // stays an empty string.
            if ("mms".equals(family)) {
                lexicon = "";
                dataDir = "";
            } else if ("melo".equals(family)) {
                lexicon = voice.getLocalLexiconPath(context);
                dataDir = "";
            } else if ("mimic3".equals(family) || "piper".equals(family)) {
                lexicon = "";
                // Piper/mimic3 use eSpeak phonemization with the espeak-ng data directory.
                dataDir = voice.getLocalEspeakDataDirPath(context);
            } else {
                if (voice.requiresLexicon()) {
                    lexicon = voice.getLocalLexiconPath(context);
                }
                if (voice.requiresEspeakData()) {
                    dataDir = voice.getLocalEspeakDataDirPath(context);
                }
            }

            Log.d("PiperTTS", "Loading TTS family=" + family
                    + " lang=" + voice.langCode
                    + " model=" + voice.getLocalModelPath(context));

            // Arguments are positional and the lookup checks only their types. Swapping two
            // strings or two floats would still resolve but pass the wrong values.
            Object vitsConfig = vitsCls.getConstructor(
                    String.class, String.class, String.class, String.class, String.class,
                    float.class, float.class, float.class
            ).newInstance(
                    voice.getLocalModelPath(context),
                    lexicon,
                    voice.getLocalTokensPath(context),
                    dataDir,
                    "",
                    0.667f,
                    0.8f,
                    1.0f
            );

            Object modelConfig = createModelConfigReflective(modelConfigCls, vitsCls, vitsConfig, threads);
            if (modelConfig == null) {
                throw new NoSuchMethodException("No compatible OfflineTtsModelConfig constructor found");
            }

            // Looked up by exact signature. A library with another signature throws
            // NoSuchMethodException, which is caught below as a failed load.
            Object config = ttsConfigCls.getConstructor(modelConfigCls, String.class, String.class, int.class, float.class)
                    .newInstance(modelConfig, "", "", 1, 0.2f);

            // The model paths are local files, so no AssetManager is passed.
            engine = ttsCls.getConstructor(AssetManager.class, ttsConfigCls)
                    .newInstance(null, config);
            return true;
        } catch (ClassNotFoundException e) {
            Log.w("PiperTTS", "Sherpa-ONNX AAR not found. Place sherpa-onnx-v1.12.25.aar in app/libs/ to enable Piper TTS.");
            return false;
        } catch (Throwable e) {
            // Reflective construction wraps the real error in InvocationTargetException, so the
            // innermost cause is logged alongside it.
            Throwable root = getRootCause(e);
            if (root != e) {
                Log.e("PiperTTS", "loadModel failed: " + e + " | root: " + root, e);
            } else {
                Log.e("PiperTTS", "loadModel failed: " + e, e);
            }
            return false;
        }
    }

    // Reflection helper: tries several known OfflineTtsModelConfig constructor signatures
    private Object createModelConfigReflective(Class<?> modelConfigCls, Class<?> vitsCls, Object vitsConfig, int threads) throws Exception {
        // 1) primary constructor: (vits, num_threads, debug, provider)
        try {
            // Strategies run in order and the first that succeeds wins. Only NoSuchMethodException
            // moves on to the next one; any other exception propagates to the caller.
            return modelConfigCls.getConstructor(vitsCls, int.class, boolean.class, String.class)
                    .newInstance(vitsConfig, threads, false, "cpu");
        } catch (NoSuchMethodException e) {
            // continue
        }

        // 2) default ctor + setters
        try {
            Object inst = modelConfigCls.getConstructor().newInstance();
            // All four setters are resolved before any is invoked, so a missing one moves on
            // without returning a half-configured object.
            Method setVits = modelConfigCls.getMethod("setVits", vitsCls);
            Method setThreads = modelConfigCls.getMethod("setNumThreads", int.class);
            Method setDebug = modelConfigCls.getMethod("setDebug", boolean.class);
            Method setProvider = modelConfigCls.getMethod("setProvider", String.class);
            setVits.invoke(inst, vitsConfig);
            setThreads.invoke(inst, threads);
            setDebug.invoke(inst, false);
            setProvider.invoke(inst, "cpu");
            return inst;
        } catch (NoSuchMethodException e) {
            // continue
        }

        // 3) try public constructors with expected signature — inspect at runtime and locate one whose first arg can accept vitsCls
        for (Constructor<?> c : modelConfigCls.getConstructors()) {
            Class<?>[] pt = c.getParameterTypes();
            // expect pt.length == 8 and pt[0] is assignable from vitsCls
            if (pt.length == 8 && pt[0].isAssignableFrom(vitsCls) && pt[5] == int.class && pt[6] == boolean.class && pt[7] == String.class) {
                // Parameters 1 to 4 are built from their public no-argument constructors. A type
                // without one throws out of this method instead of trying the next candidate.
                return c.newInstance(vitsConfig,
                        pt[1].getConstructor().newInstance(),
                        pt[2].getConstructor().newInstance(),
                        pt[3].getConstructor().newInstance(),
                        pt[4].getConstructor().newInstance(),
                        threads, false, "cpu");
            }
        }

        // 4) try setAccessible on non-public constructor where first arg can accept vitsCls
        for (Constructor<?> c : modelConfigCls.getDeclaredConstructors()) {
            // getDeclaredConstructors also lists the public constructors already tried above.
            Class<?>[] pt = c.getParameterTypes();
            if (pt.length == 8 && pt[0].isAssignableFrom(vitsCls) && pt[5] == int.class && pt[6] == boolean.class && pt[7] == String.class) {
                c.setAccessible(true);
                return c.newInstance(vitsConfig,
                        pt[1].getConstructor().newInstance(),
                        pt[2].getConstructor().newInstance(),
                        pt[3].getConstructor().newInstance(),
                        pt[4].getConstructor().newInstance(),
                        threads, false, "cpu");
            }
        }

        // 5) no compatible constructor found — let caller handle
        return null;
    }

    private int resolvePiperThreads(Context context) {
        try {
            // At least one thread even if tuning reports zero or less. Any failure, including a
            // missing class, gives one.
            return Math.max(1, RuntimeTuning.recommendedPiperThreads(context));
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private static Throwable getRootCause(Throwable t) {
        Throwable cur = t;
        // The self-reference check ends the walk at a cause that points back at itself.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }

    /**
     * Speak text using the loaded Piper voice, streaming chunks to AudioTrack. Synchronized, so of
     * two requests that arrive together the second stops the first's playback.
     *
     * @param text     text to speak
     * @param listener optional callback
     */
    public synchronized void speak(final String text, final SpeechListener listener) {
        // With no engine, onError is posted and no thread starts.
        if (engine == null) {
            if (listener != null) mainHandler.post(listener::onError);
            return;
        }

        stop();
        waitForPlaybackThreadToStop(1200);
        // The old thread outlived the 1.2 s wait. The new request is dropped but still reports
        // onDone, so a caller waiting for completion is not left hanging.
        if (playbackThread != null && playbackThread.isAlive()) {
            Log.w("PiperTTS", "Previous playback thread still busy; dropping overlapping speak request");
            mainHandler.post(() -> {
                if (listener != null) listener.onDone();
            });
            return;
        }
        // Cleared only once the previous thread has ended. Clearing it while that thread runs
        // would let it resume synthesizing and playing.
        isStopping = false;

        playbackThread = new Thread(() -> {
            try {
                String safeText = text == null ? "" : text.trim();
                // Blank text reports onDone without onStart.
                if (safeText.isEmpty()) {
                    mainHandler.post(() -> {
                        if (listener != null) listener.onDone();
                    });
                    return;
                }

                ArrayList<String> chunks = splitForSynthesis(safeText, MAX_TTS_CHARS_PER_CHUNK);
                if (chunks.isEmpty()) {
                    chunks.add(safeText);
                }

                mainHandler.post(() -> {
                    // This check runs on the main thread when the post is dispatched, so a stop
                    // before then suppresses onStart.
                    if (listener != null && !isStopping) {
                        listener.onStart();
                    }
                });

                for (String chunk : chunks) {
                    if (isStopping || Thread.currentThread().isInterrupted()) break;
                    // Read once per chunk, so a field cleared meanwhile ends the loop instead of
                    // being used mid-call.
                    Object activeEngine = engine;
                    if (activeEngine == null) break;
                    Object audioObj;
                    // At most one generate call runs on the engine at a time. The stop checks
                    // repeat inside the lock because waiting for it can take a whole chunk's
                    // synthesis.
                    synchronized (generateLock) {
                        if (isStopping || Thread.currentThread().isInterrupted()) break;
                        audioObj = activeEngine.getClass()
                                .getMethod("generate", String.class, int.class, float.class)
                                .invoke(activeEngine, chunk, 0, 1.0f);
                    }

                    // A stop during synthesis discards that chunk's audio instead of playing it.
                    if (isStopping) break;
                    if (audioObj == null) break;

                    float[] samples = (float[]) audioObj.getClass().getMethod("getSamples").invoke(audioObj);
                    int sampleRate = (Integer) audioObj.getClass().getMethod("getSampleRate").invoke(audioObj);
                    // Empty audio skips this chunk and the loop goes on to the next one.
                    if (samples == null || samples.length == 0) continue;

                    short[] pcm = floatsToPcm(samples);
                    playPcm(pcm, sampleRate);
                }

                // A stopped utterance gets neither onDone nor onError.
                if (!isStopping) {
                    mainHandler.post(() -> {
                        if (listener != null) listener.onDone();
                    });
                }
            } catch (Throwable e) {
                // Any failure ends with onError, including a failed reflective lookup of generate
                // or the sample accessors.
                Log.e("PiperTTS", "speak error: " + e, e);
                mainHandler.post(() -> {
                    if (listener != null) listener.onError();
                });
            }
        }, "PiperTTS-Playback");
        playbackThread.start();
    }

    /** Stop any ongoing speech: pause and flush the AudioTrack and interrupt playback. */
    public void stop() {
        // The flag is set first so both loops exit at their next check, and pause plus flush drop
        // audio already queued. Nothing here waits for the thread to end.
        isStopping = true;
        AudioTrack activeTrack = audioTrack;
        if (activeTrack != null) {
            try {
                if (activeTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    activeTrack.pause();
                }
                activeTrack.flush();
            } catch (Throwable ignored) {
            }
        }
        if (playbackThread != null && playbackThread.isAlive()) {
            playbackThread.interrupt();
        }
    }

    /** Release the native TTS engine and free model memory. */
    public void shutdown() {
        stop();
        // If the thread outlives the 2 s wait, engine and track are kept as they are, so the
        // native release never runs while generate may still use the engine.
        waitForPlaybackThreadToStop(2000);
        if (playbackThread != null && playbackThread.isAlive()) {
            Log.w("PiperTTS", "Playback thread still alive during shutdown; skip native release");
            return;
        }
        if (engine != null) {
            try {
                engine.getClass().getMethod("release").invoke(engine);
            } catch (Throwable ignored) {
            }
            engine = null;
        }
        if (audioTrack != null) {
            try {
                audioTrack.release();
            } catch (Throwable ignored) {
            }
            audioTrack = null;
        }
    }

    /** Whether the engine is ready to speak. */
    public boolean isActive() {
        return engine != null;
    }

    /** Get the current language code loaded in the engine. */
    public String getCurrentLangCode() {
        return currentLangCode;
    }

    private static short[] floatsToPcm(float[] samples) {
        short[] pcm = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            float v = Math.max(-1f, Math.min(1f, samples[i]));
            // Clamped to [-1, 1], then scaled. 0.5 gives 16383 (16383.5 truncated), and -1 gives
            // -32767, never -32768.
            pcm[i] = (short) (v * 32767f);
        }
        return pcm;
    }

    private void playPcm(short[] pcm, int sampleRate) {
        // A new track is built for every chunk, with a buffer of at least 4096 bytes.
        int minSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(Math.max(minSize, 4096))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();

        // Published so that stop on another thread can pause and flush this track.
        audioTrack = track;
        track.play();
        int offset = 0;
        int chunk = 4096;
        while (offset < pcm.length && !isStopping && !Thread.currentThread().isInterrupted()) {
            // Writes 4096 samples at a time, so stop and interrupt are checked between blocks. A
            // negative result is an error code and ends the loop.
            int written = track.write(pcm, offset, Math.min(chunk, pcm.length - offset));
            if (written < 0) {
                break;
            }
            offset += written;
        }
        try {
            if (!isStopping) {
                // On a normal end, stop lets the queued audio finish. Release would cut it off, so
                // it waits for the frames not yet played, at most a buffer's worth.
                long unplayedFrames = Math.min(offset - track.getPlaybackHeadPosition(), track.getBufferSizeInFrames());
                track.stop();
                Thread.sleep(Math.max(0L, unplayedFrames * 1000L / sampleRate));
            } else {
                // After a stop request, pause and flush discard the queued audio.
                track.pause();
                track.flush();
            }
        } catch (Throwable ignored) {
        }
        try {
            track.release();
        } catch (Throwable ignored) {
        }
        // Cleared only if no other track has been published since.
        if (audioTrack == track) {
            audioTrack = null;
        }
    }

    private void waitForPlaybackThreadToStop(long maxWaitMs) {
        Thread t = playbackThread;
        // On the playback thread itself, join would only wait out the full timeout, since the
        // thread cannot end while it waits.
        if (t == null || t == Thread.currentThread()) return;

        // A negative wait is treated as zero.
        long deadline = System.currentTimeMillis() + Math.max(0L, maxWaitMs);
        while (t.isAlive() && System.currentTimeMillis() < deadline) {
            try {
                t.join(100);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and gives up waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static ArrayList<String> splitForSynthesis(String text, int maxChars) {
        ArrayList<String> out = new ArrayList<>();
        if (text == null) return out;

        // Line breaks become spaces, so a chunk never contains one.
        String compact = text.replace('\r', ' ').replace('\n', ' ').trim();
        if (compact.isEmpty()) return out;
        if (compact.length() <= maxChars) {
            out.add(compact);
            return out;
        }

        StringBuilder current = new StringBuilder();
        for (int i = 0; i < compact.length(); i++) {
            char c = compact.charAt(i);
            current.append(c);

            boolean boundary = c == '。' || c == '！' || c == '？'
                    || c == '.' || c == '!' || c == '?' || c == ';' || c == '；'
                    || c == ',' || c == '，';

            // A chunk ends at maxChars, or at punctuation once it holds half of that. With 160, a
            // period at 90 chars cuts and a comma at 50 does not. Without punctuation, the cut at
            // 160 can fall mid-word.
            if (current.length() >= maxChars || (boundary && current.length() >= maxChars / 2)) {
                // Trimming can leave a chunk shorter than the count that ended it.
                out.add(current.toString().trim());
                current.setLength(0);
            }
        }
        if (current.length() > 0) {
            out.add(current.toString().trim());
        }
        if (out.isEmpty()) out.add(compact);
        return out;
    }

    public interface SpeechListener {
        void onStart();
        void onDone();
        void onError();
    }

    // ─── Static helpers that use CustomLocale ────────────────────────────────

    /**
     * List the languages that have at least one installed Piper voice, one entry per language.
     *
     * @param context application context
     * @return the supported languages
     */
    public static ArrayList<CustomLocale> getSupportedLanguages(Context context) {
        ArrayList<CustomLocale> languages = new ArrayList<>();
        for (PiperVoiceCatalog.VoiceEntry entry : PiperVoiceCatalog.getAllVoices()) {
            if (!entry.isInstalled(context)) continue;
            // Only the part before '_' is used, so "en_US" and "en_GB" give one "en" entry. Null
            // results are skipped.
            CustomLocale lang = CustomLocale.getInstance(entry.langCode.split("_")[0]);
            if (lang != null && !containsLang(languages, lang)) {
                languages.add(lang);
            }
        }
        return languages;
    }

    /**
     * Get the best available Piper language code for a CustomLocale.
     *
     * <p>Checks the user's selected voice preference, then the preferred quality
     * voice, then any available voice for the language.</p>
     *
     * @param context application context
     * @param locale  the conversation language
     * @return Piper language code (e.g., "en_US"), or null if no model is available
     */
    public static String piperLangCodeForLocale(Context context, CustomLocale locale) {
        if (locale == null) return null;
        String lang = locale.getLocale().getLanguage();
        // Voice preferences live in the "default" preferences file, and quality defaults to
        // medium.
        SharedPreferences prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        String quality = prefs.getString(PREF_PIPER_QUALITY, QUALITY_MEDIUM);
        return findInstalledLangCodeByPrefix(context, lang, prefs, quality);
    }

    /**
     * Get the Piper language code for a locale with fallback support.
     *
     * <p>First tries the exact language, then the mapped fallback languages,
     * then the global fallback languages if no model is installed.</p>
     *
     * @param context application context
     * @param locale  the conversation language
     * @return Piper language code, or null if no model can be found
     */
    public static String piperLangCodeForLocaleWithFallback(Context context, CustomLocale locale) {
        if (locale == null) return null;

        String lang = locale.getLocale().getLanguage();
        SharedPreferences prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        String quality = prefs.getString(PREF_PIPER_QUALITY, QUALITY_MEDIUM);

        String direct = findInstalledLangCodeByPrefix(context, lang, prefs, quality);
        if (direct != null) return direct;

        // Prefixes already tried are skipped in both passes. For "ja", the mapped "zh" and "en"
        // are tried, and the global pass then adds nothing.
        Set<String> triedPrefixes = new LinkedHashSet<>();
        triedPrefixes.add(lang);

        String[] mapped = LANGUAGE_FALLBACKS.get(lang);
        if (mapped != null) {
            for (String candidate : mapped) {
                if (candidate == null || candidate.isEmpty() || triedPrefixes.contains(candidate)) continue;
                triedPrefixes.add(candidate);
                String fallback = findInstalledLangCodeByPrefix(context, candidate, prefs, quality);
                if (fallback != null) {
                    Log.d("PiperTTS", "Fallback TTS mapping " + lang + " -> " + candidate + " using " + fallback);
                    return fallback;
                }
            }
        }

        for (String candidate : GLOBAL_FALLBACK_PREFIXES) {
            if (candidate == null || candidate.isEmpty() || triedPrefixes.contains(candidate)) continue;
            triedPrefixes.add(candidate);
            String fallback = findInstalledLangCodeByPrefix(context, candidate, prefs, quality);
            if (fallback != null) {
                Log.d("PiperTTS", "Global fallback TTS mapping " + lang + " -> " + candidate + " using " + fallback);
                return fallback;
            }
        }

        return null;
    }

    /**
     * Preload the Piper TTS model for a language asynchronously.
     * Used to warm up the engine before it's needed.
     */
    public static void preloadLocaleAsync(Context context, CustomLocale locale) {
        if (context == null || locale == null) return;
        // The thread captures the application context, not the caller's.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            String piperCode = piperLangCodeForLocaleWithFallback(appContext, locale);
            if (piperCode == null) return;
            try {
                PiperTTS.getInstance().init(appContext, piperCode);
            } catch (Throwable ignored) {
            }
        }, "PiperTTS-Preload").start();
    }

    /**
     * Resolve the best installed voice for a language prefix, preferring the
     * user's explicit selection, then quality matches, then any installed model.
     */
    private static String findInstalledLangCodeByPrefix(Context context, String langPrefix, SharedPreferences prefs, String quality) {
        if (langPrefix == null || langPrefix.isEmpty()) return null;

        // Respect the user's explicit choice when possible.
        String selectedKey = prefs.getString(PREF_SELECTED_VOICE_PREFIX + langPrefix, null);
        if (selectedKey != null) {
            PiperVoiceCatalog.VoiceEntry selected = PiperVoiceCatalog.findByKey(selectedKey);
            if (selected != null && selected.isInstalled(context)) {
                return selected.langCode;
            }
        }

        // Prefer the same quality tier when multiple installed voices match the language.
        for (PiperVoiceCatalog.VoiceEntry entry : PiperVoiceCatalog.getAllVoices()) {
            // A prefix matches any code that starts with it, so "en" matches "en_US". Ties go to
            // the first entry in catalog order.
            if (!entry.langCode.startsWith(langPrefix)) continue;
            if (!entry.quality.equals(quality)) continue;
            if (entry.isInstalled(context)) {
                return entry.langCode;
            }
        }

        // Fallback: any installed model for this language prefix.
        for (PiperVoiceCatalog.VoiceEntry entry : PiperVoiceCatalog.getAllVoices()) {
            if (!entry.langCode.startsWith(langPrefix)) continue;
            if (entry.isInstalled(context)) {
                return entry.langCode;
            }
        }
        return null;
    }

    // Fallback mapping used when an exact model for a user-selected language is not installed.
    private static final Map<String, String[]> LANGUAGE_FALLBACKS = createFallbackMap();
    private static final String[] GLOBAL_FALLBACK_PREFIXES = {"en", "zh"};

    private static Map<String, String[]> createFallbackMap() {
        Map<String, String[]> map = new HashMap<>();
        map.put("ja", new String[]{"zh", "en"});
        map.put("ko", new String[]{"en", "zh"});
        map.put("th", new String[]{"en", "zh"});
        map.put("bn", new String[]{"hi", "en"});
        map.put("ur", new String[]{"ar", "fa", "en"});
        map.put("ta", new String[]{"te", "en"});
        map.put("ms", new String[]{"id", "en"});
        map.put("fil", new String[]{"en"});
        return map;
    }

    private static boolean containsLang(ArrayList<CustomLocale> list, CustomLocale lang) {
        String langCode = lang.getLocale().getLanguage();
        for (CustomLocale l : list) {
            if (l.getLocale().getLanguage().equals(langCode)) return true;
        }
        return false;
    }

    // ─── Static speakWithFallback ────

    /**
     * Speak text using Piper TTS if a model is available, otherwise fallback to Android TTS.
     *
     * @param context  application context
     * @param text     text to speak
     * @param locale   the conversation language
     * @param listener optional callback for speech events
     */
    public static void speakWithFallback(Context context, String text, CustomLocale locale, SpeechListener listener) {
        // Runs off the caller's thread because init can block while loading a model, and speak can
        // wait up to 1.2 s for old playback.
        new Thread(() -> {
            String piperCode = piperLangCodeForLocaleWithFallback(context, locale);
            if (piperCode != null) {
                PiperTTS piper = PiperTTS.getInstance();
                boolean ok = piper.init(context, piperCode);
                // If init fails, the system TTS is used instead.
                if (ok) {
                    piper.speak(text, listener);
                    return;
                }
            }

            // Fallback to Android TTS
            Log.d("PiperTTS", "No Piper model for '" + locale + "', falling back to system TTS");
            // A null locale speaks with the device default.
            Locale androidLocale = (locale != null) ? locale.getLocale() : Locale.getDefault();
            AndroidTtsFallback.getInstance().speakWithAndroidTts(context, text, androidLocale, listener);
        }, "TTS-SpeakWithFallback").start();
    }
}
