/*
 * Speaks text through the platform TextToSpeech engine as a process-wide singleton, creating the
 * engine on first use and reporting to a PiperTTS.SpeechListener on the main thread.
 * speakWithAndroidTts goes through ensureInit, which records the engine's init result in a
 * three-state flag and answers later callers from it, then doSpeak picks a locale the engine
 * accepts, first by availability queries and then by trying setLanguage on candidates. When text
 * is empty, init fails, no locale is accepted or speaking errors, a non-null listener still
 * receives onDone. shutdown releases the engine and clears both flags so the next call starts
 * over.
 */
package nie.translator.rtranslator.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 使用系统自带的 Android TextToSpeech 引擎朗读文本。
 * <p>
 * 本类懒加载 TTS 引擎；朗读失败或语言不受支持时静默完成并通知调用方。
 * <p>
 * 语言匹配策略：
 * <ul>
 *   <li>先找引擎报告支持的 locale（精确 → 同语言的系统默认 → 引擎列表中同语言的 locale）；</li>
 *   <li>找不到时再逐个尝试 setLanguage 候选 locale；</li>
 *   <li>仅在返回 LANG_NOT_SUPPORTED / LANG_MISSING_DATA 时判定不支持。</li>
 * </ul>
 */
public class AndroidTtsFallback {

    private static final String TAG = "AndroidTtsFallback";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AndroidTtsFallback sInstance;

    private TextToSpeech mTts;
    private Boolean mReady; // null = 未初始化, true = 可用, false = 不可用
    /**
     * Set while an engine is being created so that concurrent ensureInit calls wait instead of
     * creating a second one; shutdown clears it to mark an init still in flight as abandoned.
     */
    private final AtomicBoolean mInitialising = new AtomicBoolean(false);
    /**
     * Init results, listener notifications and every engine call in doSpeak run on the main looper
     * through this handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners of the utterances queued or playing, by utterance id. A new utterance flushes them,
     * and its listener replaces theirs, so they are told they are done right then.
     */
    private final Map<String, PiperTTS.SpeechListener> mPendingListeners = new ConcurrentHashMap<>();

    private AndroidTtsFallback() {
    }

    public static synchronized AndroidTtsFallback getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidTtsFallback();
        }
        return sInstance;
    }

    /**
     * 用系统 Android TTS 引擎朗读文本。
     *
     * @param context  上下文（内部使用 getApplicationContext）
     * @param text     要朗读的文本
     * @param locale   目标语言 locale；为 null 时使用系统默认 locale
     * @param listener 完成回调；朗读结束或失败时收到 onDone()
     */
    public void speakWithAndroidTts(Context context, String text, Locale locale, PiperTTS.SpeechListener listener) {
        // Null or empty text completes right away without touching the engine.
        if (text == null || text.isEmpty()) {
            postDone(listener);
            return;
        }

        // Only the application context is handed to the engine, which lives as long as the
        // singleton.
        Context appContext = context.getApplicationContext();
        ensureInit(appContext, ok -> {
            if (!ok) {
                Log.d(TAG, "Android TTS init failed, completing silently");
                postDone(listener);
                return;
            }
            doSpeak(text, locale, listener);
        });
    }

    /**
     * 释放 TTS 引擎资源。
     */
    public synchronized void shutdown() {
        if (mTts != null) {
            try {
                mTts.stop();
                mTts.shutdown();
            } catch (Exception ignored) {
            }
            mTts = null;
        }
        mReady = null;
        mInitialising.set(false);
    }

    //Internal helpers

    private interface InitCallback {
        void onResult(boolean ready);
    }

    /**
     * A known result is answered straight away; otherwise the engine is created on the main
     * thread, and callers arriving during creation retry every 200 ms until the init callback has
     * set mReady. The result always reaches the callback through the handler, never on the
     * caller's own stack.
     */
    private synchronized void ensureInit(Context appContext, InitCallback callback) {
        if (Boolean.TRUE.equals(mReady)) {
            mMainHandler.post(() -> callback.onResult(true));
            return;
        }
        if (Boolean.FALSE.equals(mReady)) {
            mMainHandler.post(() -> callback.onResult(false));
            return;
        }

        // The state is checked again inside the posted task because another init may have finished
        // between the post and its run.
        mMainHandler.post(() -> {
            synchronized (AndroidTtsFallback.this) {
                if (Boolean.TRUE.equals(mReady)) {
                    callback.onResult(true);
                    return;
                }
                if (Boolean.FALSE.equals(mReady)) {
                    callback.onResult(false);
                    return;
                }

                // getAndSet tests and claims the init slot in one step, so only one caller creates
                // the engine.
                if (mInitialising.getAndSet(true)) {
                    // 正在初始化，稍后再问
                    mMainHandler.postDelayed(() -> ensureInit(appContext, callback), 200);
                    return;
                }

                // 创建 TTS 实例，初始化结果在回调中记录
                mTts = new TextToSpeech(appContext, status -> {
                    synchronized (AndroidTtsFallback.this) {
                        // shutdown() came first: that engine is gone and the state stays unset,
                        // so the next speak creates a new one.
                        if (!mInitialising.get()) {
                            mMainHandler.post(() -> callback.onResult(false));
                            return;
                        }
                        if (status == TextToSpeech.SUCCESS) {
                            mReady = true;
                            attachProgressListener();
                            Log.d(TAG, "Android TTS engine ready");
                        } else {
                            mReady = false;
                            Log.w(TAG, "Android TTS engine init failed, status=" + status);
                        }
                        mInitialising.set(false);
                        // The result is copied to a final local because mReady may change before
                        // the posted task runs.
                        final boolean result = Boolean.TRUE.equals(mReady);
                        mMainHandler.post(() -> callback.onResult(result));
                    }
                });
            }
        });
    }

    /**
     * Installs a listener that ignores every event; doSpeak replaces it with one tied to each
     * utterance.
     */
    private void attachProgressListener() {
        if (mTts == null) return;
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
    }

    private void doSpeak(String text, Locale locale, PiperTTS.SpeechListener listener) {
        mMainHandler.post(() -> {
            // The engine may have been shut down or failed between init and this task.
            if (mTts == null || !Boolean.TRUE.equals(mReady)) {
                postDone(listener);
                return;
            }

            Locale target = locale != null ? locale : Locale.getDefault();

            // 选取一个引擎真正支持的 locale，严格匹配失败再宽松兜底
            Locale resolved = resolveSupportedLocale(target);
            if (resolved == null) {
                resolved = resolveLenientLocale(target);
            }
            if (resolved == null) {
                // 系统 TTS 找不到可用语言，直接跳过
                int avail = safeIsLanguageAvailable(target);
                Log.d(TAG, "System TTS does not support locale " + target + " (avail=" + avail + "), completing silently");
                postDone(listener);
                return;
            }
            if (!resolved.equals(target)) {
                Log.d(TAG, "System TTS locale remap: " + target + " -> " + resolved);
            }

            try {
                int res = mTts.setLanguage(resolved);
                // Any result other than missing data or not supported counts as accepted.
                if (!isSupportedAvailability(res)) {
                    // setLanguage 返回不支持，直接完成
                    Log.d(TAG, "setLanguage unsupported for " + resolved + " (result=" + res + "), completing silently");
                    postDone(listener);
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "setLanguage threw: " + e);
                postDone(listener);
                return;
            }

            // A fresh random id ties progress events to this call, since one progress listener
            // serves the whole engine.
            final String utteranceId = UUID.randomUUID().toString();
            // ConcurrentHashMap allows removal while iterating over its key set.
            for (String flushed : mPendingListeners.keySet()) {
                postDone(mPendingListeners.remove(flushed));
            }
            if (listener != null) {
                mPendingListeners.put(utteranceId, listener);
            }
            // Events for any other id are ignored, and remove returns null once a listener has
            // been completed, so onDone reaches each listener at most once.
            mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String u) {
                    // onStart leaves the listener in the map so that a later done or error can
                    // still complete it.
                    if (u.equals(utteranceId) && listener != null) {
                        mMainHandler.post(listener::onStart);
                    }
                }

                @Override
                public void onDone(String u) {
                    if (u.equals(utteranceId)) postDone(mPendingListeners.remove(u));
                }

                @Override
                public void onError(String u) {
                    if (u.equals(utteranceId)) postDone(mPendingListeners.remove(u));
                }
            });

            // speak 返回 ERROR 时直接完成
            try {
                // QUEUE_FLUSH drops whatever the engine was still speaking.
                int r = mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                // ERROR means the utterance was not queued, so its listener is completed here.
                if (r == TextToSpeech.ERROR) {
                    Log.d(TAG, "speak() returned ERROR, completing silently");
                    postDone(mPendingListeners.remove(utteranceId));
                } else {
                    Log.d(TAG, "Android TTS speaking via system engine, locale=" + resolved);
                }
            } catch (Exception e) {
                Log.d(TAG, "speak threw: " + e);
                postDone(mPendingListeners.remove(utteranceId));
            }
        });
    }

    /**
     * Wraps the query so that an engine exception reads as not supported.
     */
    private int safeIsLanguageAvailable(Locale locale) {
        try {
            return mTts.isLanguageAvailable(locale);
        } catch (Exception e) {
            Log.d(TAG, "isLanguageAvailable threw: " + e);
            // 异常视为不支持
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
    }

    /**
     * 从精确 target → 同语言的系统默认 locale → 引擎上报的同语言任一可用 locale，
     * 逐级找「真的支持」的 locale。
     * isLanguageAvailable 返回 -1(LANG_MISSING_DATA) / -2(LANG_NOT_SUPPORTED) 则不采用该 locale。
     * 全部不支持返回 null，交由 resolveLenientLocale 宽松兜底。
     */
    private Locale resolveSupportedLocale(Locale target) {
        // 1) 精确匹配
        if (isSupportedAvailability(safeIsLanguageAvailable(target))) {
            return target;
        }
        // 2) 同语言的系统默认 locale
        Locale sysDefault = Locale.getDefault();
        // With a target of en-AU that is unavailable and a system default of en-GB that is
        // available, en-GB is returned.
        if (sysDefault != null
                && target.getLanguage().equals(sysDefault.getLanguage())
                && isSupportedAvailability(safeIsLanguageAvailable(sysDefault))) {
            return sysDefault;
        }
        // 3) 遍历引擎上报的 available locales，优先「同语言 + 同国家」再「同语言」任一可用
        Set<Locale> available;
        try {
            // An exception here ends the strict search with null, which hands over to the lenient
            // search.
            available = mTts.getAvailableLanguages();
        } catch (Exception e) {
            Log.d(TAG, "getAvailableLanguages threw: " + e);
            return null;
        }
        if (available == null || available.isEmpty()) {
            return null;
        }
        Locale sameLangAny = null;
        // Returns at once on a same-country match; otherwise the first accepted same-language
        // locale in the set's iteration order is kept.
        for (Locale l : available) {
            if (l == null || !target.getLanguage().equals(l.getLanguage())) continue;
            int avail = safeIsLanguageAvailable(l);
            if (!isSupportedAvailability(avail)) continue;
            // 优先同国家（与 target 精确对齐）
            if (target.getCountry() != null && !target.getCountry().isEmpty()
                    && target.getCountry().equals(l.getCountry())) {
                return l;
            }
            if (sameLangAny == null) {
                sameLangAny = l;
            }
        }
        return sameLangAny;
    }

    /**
     * 在 resolveSupportedLocale 返回 null 时的宽松兜底：对候选 locale 逐个 setLanguage，
     * 只要不返回「不支持」即采纳。
     */
    private Locale resolveLenientLocale(Locale target) {
        if (mTts == null || target == null) return null;

        // Insertion order fixes the order of attempts and duplicates are dropped, so a target that
        // is already a bare language is tried once.
        LinkedHashSet<Locale> candidates = new LinkedHashSet<>();
        // 1) 原始 target
        candidates.add(target);
        // 2) target 的裸语言
        String lang = target.getLanguage();
        if (lang != null && !lang.isEmpty()) {
            candidates.add(new Locale(lang));
            // zh 补齐常用的带国家标签
            if ("zh".equals(lang)) {
                candidates.add(Locale.SIMPLIFIED_CHINESE);
                candidates.add(Locale.CHINESE);
                candidates.add(Locale.CHINA);
                candidates.add(Locale.TRADITIONAL_CHINESE);
                candidates.add(Locale.TAIWAN);
            }
        }
        // 3) 系统默认 locale（仅当语言匹配）
        Locale sysDefault = Locale.getDefault();
        if (sysDefault != null && lang != null && lang.equals(sysDefault.getLanguage())) {
            candidates.add(sysDefault);
        }
        // 4) 引擎上报的同语言任一 locale
        try {
            Set<Locale> available = mTts.getAvailableLanguages();
            if (available != null) {
                for (Locale l : available) {
                    if (l == null || lang == null || !lang.equals(l.getLanguage())) continue;
                    candidates.add(l);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getAvailableLanguages threw while resolving lenient locale: " + e);
        }

        for (Locale candidate : new ArrayList<>(candidates)) {
            if (candidate == null) continue;
            try {
                // setLanguage switches the engine as a side effect; doSpeak sets the chosen locale
                // again afterwards.
                int res = mTts.setLanguage(candidate);
                if (isSupportedAvailability(res)) {
                    return candidate;
                }
            } catch (Exception ignored) {
                // 异常不阻塞，继续尝试其他候选
            }
        }
        return null;
    }

    /**
     * Null listeners are ignored, so callers can pass the result of a map remove directly.
     */
    private void postDone(PiperTTS.SpeechListener listener) {
        if (listener != null) {
            mMainHandler.post(listener::onDone);
        }
    }

    /**
     * 判断 isLanguageAvailable / setLanguage 的返回码是否表示"引擎可尝试朗读"。
     * -1=MISSING_DATA 和 -2=NOT_SUPPORTED 为"不支持"；其他返回值均视为可尝试。
     */
    private boolean isSupportedAvailability(int availability) {
        return availability != TextToSpeech.LANG_NOT_SUPPORTED
                && availability != TextToSpeech.LANG_MISSING_DATA;
    }
}
