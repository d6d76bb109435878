package nie.translator.rtranslator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PiperTTSTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Puts a voice's files where the app downloads them. */
    public static void install(Context context, String key) throws Exception {
        PiperVoiceCatalog.VoiceEntry voice = PiperVoiceCatalog.findByKey(key);
        File model = new File(context.getFilesDir(), voice.modelFileName);
        model.getParentFile().mkdirs();
        Files.write(model.toPath(), "onnx\0sample_rate\u0012\u000522050".getBytes("ISO-8859-1"));
        Files.write(new File(voice.getLocalTokensPath(context)).toPath(), "_ 0\n 1\nh 2\ne 3\nl 4\no 5\n".getBytes());
        if (voice.requiresLexicon()) Files.write(new File(voice.getLocalLexiconPath(context)).toPath(), "hello h e l o\n".getBytes());
        new File(voice.getLocalEspeakDataDirPath(context)).mkdirs();
    }

    private static String code(Context context, String language) {
        return PiperTTS.piperLangCodeForLocaleWithFallback(context, CustomLocale.getInstance(language));
    }

    /** Speaks and lets the main looper run until onDone or onError. */
    private List<String> speak(String text, String language) {
        List<String> events = new ArrayList<>();
        PiperTTS.speakWithFallback(context, text, CustomLocale.getInstance(language), new PiperTTS.SpeechListener() {
            public void onStart() { events.add("start"); }
            public void onDone() { events.add("done"); }
            public void onError() { events.add("error"); }
        });
        boolean[] ttsStarted = {false};
        await(() -> {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Robolectric's engine reports its start only when told to.
            if (tts != null && !ttsStarted[0]) {
                ttsStarted[0] = true;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            return events.contains("done") || events.contains("error");
        });
        return events;
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @After
    public void tearDown() {
        PiperTTS.getInstance().shutdown();
        AndroidTtsFallback.getInstance().shutdown();
    }

    @Test
    public void speaksWithTheInstalledVoiceThroughAudioTrack() throws Exception {
        install(context, "en_US-lessac-medium");
        AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> bytes.addAndGet(audio.length));
        assertEquals(Arrays.asList("start", "done"), speak("Hello, hello.", "en"));
        assertEquals("en_US", PiperTTS.getInstance().getCurrentLangCode());
        // 13 characters of 0.06 s at 22050 Hz, 16-bit mono.
        assertEquals(13 * 1323 * 2, bytes.get());
    }

    @Test
    public void speaksThroughAndroidTtsWithoutAVoice() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sw"));
        List<String> events = speak("Habari", "sw");
        assertEquals("Habari", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertFalse(PiperTTS.getInstance().isActive());
        assertEquals(Arrays.asList("start", "done"), events);

        // A second text flushes the first, whose caller is still told that it is done.
        List<String> done = new ArrayList<>();
        for (String text : Arrays.asList("Habari", "Asante")) {
            AndroidTtsFallback.getInstance().speakWithAndroidTts(context, text, new Locale("sw"), new PiperTTS.SpeechListener() {
                public void onStart() { }
                public void onDone() { done.add(text); }
                public void onError() { }
            });
        }
        await(() -> done.size() == 2);
        assertEquals(Arrays.asList("Habari", "Asante"), done);
    }

    @Test
    public void picksTheChosenVoiceThenQualityThenFallbackLanguages() throws Exception {
        assertNull(code(context, "en"));
        install(context, "nl_BE-nathalie-x_low");
        install(context, "nl_NL-mls-medium");
        assertEquals("nl_NL", code(context, "nl"));
        context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString(PiperTTS.PREF_PIPER_QUALITY, PiperTTS.QUALITY_X_LOW).commit();
        assertEquals("nl_BE", code(context, "nl"));
        context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("piper_voice_nl", "nl_NL-mls-medium").commit();
        assertEquals("nl_NL", code(context, "nl"));

        install(context, "en_US-lessac-medium");
        install(context, "en_GB-alan-medium");
        install(context, "zh_CN-huayan-medium");
        assertEquals("zh_CN", code(context, "ja"));
        assertEquals("en_US", code(context, "ko"));
        assertEquals("en_US", code(context, "sw"));
        List<String> languages = new ArrayList<>();
        for (CustomLocale language : PiperTTS.getSupportedLanguages(context)) languages.add(language.toString());
        assertEquals(Arrays.asList("en", "zh", "nl"), languages);
    }

    @Test
    public void aModelIsCompatibleOnlyWithSampleRateInItsLast64Kb() throws Exception {
        File model = new File(context.getFilesDir(), "model.onnx");
        assertFalse(PiperTTS.isModelCompatible(null));
        assertFalse(PiperTTS.isModelCompatible(model.getPath()));
        Files.write(model.toPath(), "weights".getBytes());
        assertFalse(PiperTTS.isModelCompatible(model.getPath()));
        byte[] data = new byte[70 * 1024];
        System.arraycopy("sample_rate".getBytes(), 0, data, data.length - 20, 11);
        Files.write(model.toPath(), data);
        assertTrue(PiperTTS.isModelCompatible(model.getPath()));
        Arrays.fill(data, (byte) 0);
        System.arraycopy("sample_rate".getBytes(), 0, data, 100, 11);
        Files.write(model.toPath(), data);
        assertFalse(PiperTTS.isModelCompatible(model.getPath()));
    }
}
