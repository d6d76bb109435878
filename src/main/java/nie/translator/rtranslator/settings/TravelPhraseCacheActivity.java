/*
 * Manages a list of cached travel phrases. It shows them in a list that can be filtered by
 * category and reordered by dragging, and lets the user choose a display (first) language and a
 * target (second) language. It fills in missing translations for both languages, plays cached
 * audio or speaks the translation, and downloads a zip bundle of phrases from a URL the user
 * enters. Phrase data lives in TravelPhraseCacheManager: this screen reads it, writes translations
 * back through upsertTranslation, and calls refreshList to redraw. Display-language translations
 * run up to three at a time through a queue driven by synchronized methods, while target-language
 * translations run one after another through cacheTasks, indexed by generationIndex. When the
 * translator is not ready yet, a pass sets a pending flag, and the translator-initialization
 * listener in onCreate reruns that pass.
 */
package nie.translator.rtranslator.settings;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import nie.translator.rtranslator.Global;
import nie.translator.rtranslator.R;
import nie.translator.rtranslator.tools.CustomLocale;
import nie.translator.rtranslator.tools.PiperTTS;
import nie.translator.rtranslator.tools.phrase.TravelPhraseCacheManager;
import nie.translator.rtranslator.voice_translation.neural_networks.NeuralNetworkApi;
import nie.translator.rtranslator.voice_translation.neural_networks.translation.Translator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 离线短语缓存：分类 Tab、两语言切换、TTS 预览、下载文件包。
 */
public class TravelPhraseCacheActivity extends AppCompatActivity implements TravelPhraseCacheAdapter.Callback {
    /**
     * Beam width passed to both translate calls in this screen; a width of 1 keeps a single
     * hypothesis, which is greedy decoding.
     */
    private static final int TRANSLATION_BEAM_SIZE = 1;
    /**
     * Maximum number of display-language translations running at once; with 10 phrases queued,
     * three start and each finished one starts the next until the queue is empty.
     */
    private static final int SOURCE_TRANSLATION_PARALLELISM = 3;

    /**
     * Prefilled in the download dialog when no URL is stored under PREF_DOWNLOAD_BUNDLE_URL in the
     * "default" preferences.
     */
    private static final String DEFAULT_BUNDLE_DOWNLOAD_URL =
            "https://phrases.example/download/travel_phrase_cache/bundle.zip";
    /**
     * A URL is written under this key only after its bundle was downloaded and imported
     * successfully, so a failing URL is never offered again.
     */
    private static final String PREF_DOWNLOAD_BUNDLE_URL = "travelPhraseCacheBundleUrl";
    /**
     * Temporary zip inside the phrase cache directory; each download overwrites it, and it is
     * deleted once the import step has run.
     */
    private static final String DOWNLOADED_BUNDLE_NAME = "bundle.zip";

    private Global global;
    /**
     * Null until the app's translator is initialized; most paths re-read it from global before
     * use, and defer or skip work while it is still null.
     */
    private Translator translator;
    /**
     * One client is shared by all bundle downloads; retryOnConnectionFailure lets OkHttp retry a
     * request after certain connection-level failures.
     */
    private final OkHttpClient bundleDownloadClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build();
    /**
     * Set on the UI thread when a download starts and cleared on the UI thread after the worker
     * thread finishes; both download entry points refuse to start a second download while it is
     * set.
     */
    private boolean bundleDownloadInProgress = false;
    private TravelPhraseCacheAdapter adapter;
    private PhraseCategoryTabAdapter categoryTabAdapter;
    private View firstLanguageSelector;
    private View secondLanguageSelector;
    private TextView firstLanguageName;
    private TextView secondLanguageName;
    private View invertLanguages;
    private ProgressBar generationProgressBar;
    private TextView generationStatus;
    private Button downloadCacheButton;
    /**
     * The player for the cached audio that is currently playing, and its absolute path; both are
     * null when nothing is playing, and the path lets a second tap on the same phrase stop
     * playback.
     */
    private MediaPlayer phraseAudioPlayer;
    private String playingPhraseAudioPath;

    /**
     * Filled by loadSupportedLanguages; while it is empty the language dialog and single-phrase
     * generation refuse to run and show a "loading" toast.
     */
    private final ArrayList<CustomLocale> supportedLanguages = new ArrayList<>();
    /**
     * Language the list is labelled in; it starts as English and is replaced by the stored first
     * text language, or by the matching supported locale, once those load.
     */
    private CustomLocale defaultSourceLanguage = new CustomLocale("en");
    /**
     * Language used for previews, speech and target cache generation; it also starts as English
     * until the stored second text language is loaded.
     */
    private CustomLocale selectedPhraseLanguage = new CustomLocale("en");

    /**
     * Target-language jobs, processed in list order; entries before generationIndex are finished,
     * so new jobs can be appended during a run, and the list is cleared only when no run is
     * active.
     */
    private final ArrayList<CacheTask> cacheTasks = new ArrayList<>();
    /**
     * generationCancelled is read by processNextCacheTask to end a run early and by
     * finishGeneration to choose the cancelled message; both flags are reset when a run finishes.
     */
    private boolean generationInProgress = false;
    private boolean generationCancelled = false;
    private int generationIndex = 0;
    /**
     * Set when a pass could not start because the translator was null; the initialization callback
     * in onCreate checks them and reruns the matching pass.
     */
    private boolean sourceTranslationsPending = false;
    private boolean targetTranslationsPending = false;
    /**
     * State of the parallel display-language pass: the queue and its locale, the next index to
     * take, the count of translate calls not yet answered, and the queue length; the pump and
     * finish methods update these while synchronized on the activity.
     */
    private ArrayList<TravelPhraseCacheManager.PhraseEntry> sourceTranslationQueue;
    private CustomLocale sourceTranslationLocale;
    private int sourceTranslationQueueIndex = 0;
    private int sourceTranslationInFlight = 0;
    private int sourceTranslationTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_phrase_cache);

        Toolbar toolbar = findViewById(R.id.toolbarPhraseCache);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Reuses the app-wide translator if one exists; otherwise the application is asked to
        // initialize it, and on completion the translator is picked up and any deferred pass is
        // rerun.
        global = (Global) getApplication();
        translator = global.getTranslator();
        if (translator == null) {
            global.initializeTranslator(new NeuralNetworkApi.InitListener() {
                @Override
                public void onInitializationFinished() {
                    translator = global.getTranslator();
                    if (sourceTranslationsPending) {
                        ensureSourceLanguageTranslations();
                    }
                    if (targetTranslationsPending) {
                        ensureTargetLanguageTranslations();
                    }
                }

                // An initialization error leaves both pending flags as they are.
                @Override
                public void onError(int[] errorsReasons, long errorsNumber) {
                }
            });
        }

        RecyclerView recycler = findViewById(R.id.phraseRecyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The activity is both the context and the callback that receives preview, speak and
        // delete actions from the rows.
        adapter = new TravelPhraseCacheAdapter(this, this);
        recycler.setAdapter(adapter);

        // Drag reordering only, with swipe flags of 0; every drag query asks the adapter whether
        // reordering is on, so the adapter can toggle reorder mode without a new helper.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0) {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Drag directions are offered only while the adapter allows reordering; returning
                // 0 makes rows unmovable.
                int dragFlags = adapter.isReorderEnabled()
                        ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN)
                        : 0;
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                // A holder can report NO_POSITION while the adapter is mid-update; refusing the
                // move then keeps the wrong row from being moved.
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                    return false;
                }
                // This only reorders the adapter's in-memory list; the new order is persisted
                // once, when the drag ends in clearView.
                adapter.moveItem(from, to);
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return adapter.isReorderEnabled();
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // The adapter is told a drag is active only in the drag state; clearView resets
                // the flag when the row is released.
                adapter.setDragInProgress(actionState == ItemTouchHelper.ACTION_STATE_DRAG);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                adapter.setDragInProgress(false);
                // On release in reorder mode, the adapter's current id order is saved and the
                // distribution package is rewritten in the background; clearView also runs after a
                // drag that moved nothing, which saves the same order again.
                if (adapter.isReorderEnabled()) {
                    TravelPhraseCacheManager.persistPhraseOrder(
                            TravelPhraseCacheActivity.this,
                            adapter.getPhraseIdsInOrder());
                    updateDistributionPackage();
                }
            }

            // Never called, because both the constructor and getMovementFlags pass 0 swipe
            // directions.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        itemTouchHelper.attachToRecyclerView(recycler);

        firstLanguageSelector = findViewById(R.id.firstLanguageSelector);
        secondLanguageSelector = findViewById(R.id.secondLanguageSelector);
        firstLanguageName = findViewById(R.id.firstLanguageName);
        secondLanguageName = findViewById(R.id.secondLanguageName);
        invertLanguages = findViewById(R.id.invertLanguages);
        generationProgressBar = findViewById(R.id.phraseGenerationProgress);
        generationStatus = findViewById(R.id.phraseGenerationStatus);
        downloadCacheButton = findViewById(R.id.downloadPhraseCacheButton);
        Button addPhraseButton = findViewById(R.id.addPhraseButton);
        // Selector 1 edits the display language and selector 2 the target language; the arrow
        // between them swaps the two.
        firstLanguageSelector.setOnClickListener(v -> showLanguageDialog(1));
        secondLanguageSelector.setOnClickListener(v -> showLanguageDialog(2));
        invertLanguages.setOnClickListener(v -> invertLanguages());
        addPhraseButton.setOnClickListener(v -> showAddPhraseDialog());
        downloadCacheButton.setOnClickListener(v -> showDownloadBundleDialog());

        // The language loads are asynchronous, so this first refreshList may draw with the English
        // defaults; their callbacks redraw with the loaded languages.
        setupCategoryTabStrip();

        loadDefaultSourceLanguage();
        loadSupportedLanguages();
        refreshList();
        updateDistributionPackage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_travel_phrase_cache, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar Up arrow closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Opens the dialog that edits and stores the order of the category tabs.
        if (item.getItemId() == R.id.phrase_cache_menu_reorder_tabs) {
            showReorderCategoryTabsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases any MediaPlayer before the activity is torn down, so no player outlives the
        // screen.
        stopPhraseAudioPlayback();
        super.onDestroy();
    }

    @Override
    public void onPreviewPhrase(TravelPhraseCacheManager.PhraseEntry phrase) {
        // A preview always targets the currently selected target language.
        onSpeakPhrase(phrase, selectedPhraseLanguage.getCode());
    }

    @Override
    public void onSpeakPhrase(TravelPhraseCacheManager.PhraseEntry phrase, String targetLanguageCode) {
        // Cached audio for this phrase and language code takes precedence and toggles playback;
        // otherwise ensureTranslation supplies the text, which PiperTTS speaks.
        File cachedAudio = TravelPhraseCacheManager.getCachedAudioFile(this, phrase.id, targetLanguageCode);
        if (cachedAudio != null) {
            playOrStopPhraseAudio(cachedAudio);
            return;
        }
        // This fallback resolves the text and voice for selectedPhraseLanguage, whatever code was
        // passed in.
        ensureTranslation(phrase, selectedPhraseLanguage, translatedText ->
                PiperTTS.speakWithFallback(this, translatedText, selectedPhraseLanguage, null));
    }

    @Override
    public void onDeletePhrase(TravelPhraseCacheManager.PhraseEntry phrase) {
        // The confirmation names the phrase by its cached display-language translation, or by its
        // own source text when that translation is null or empty.
        String sourceLabel = TravelPhraseCacheManager.getTranslationFromEntry(phrase, defaultSourceLanguage.getCode());
        String displayName = sourceLabel == null || sourceLabel.isEmpty()
                ? phrase.sourceText
                : sourceLabel;
        new AlertDialog.Builder(this)
                .setTitle(R.string.phrase_cache_delete_confirm_title)
                .setMessage(getString(R.string.phrase_cache_delete_confirm_message, displayName))
                .setPositiveButton(R.string.phrase_cache_delete_action, (d, w) -> {
                    // deletePhrase returning false means the manager refused; the list is then
                    // left unchanged and only a toast is shown.
                    boolean deleted = TravelPhraseCacheManager.deletePhrase(this, phrase.id);
                    if (!deleted) {
                        Toast.makeText(this, R.string.phrase_cache_delete_not_allowed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(this, R.string.phrase_cache_deleted, Toast.LENGTH_SHORT).show();
                    refreshList();
                    updateDistributionPackage();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Reloads every phrase from the manager and passes the adapter both language codes and the
     * number of supported languages, then relabels the selectors; every change to phrases or
     * translations ends here.
     */
    private void refreshList() {
        ArrayList<TravelPhraseCacheManager.PhraseEntry> all = TravelPhraseCacheManager.getAllPhrases(this);
        adapter.submit(all, defaultSourceLanguage.getCode(), selectedPhraseLanguage.getCode(), supportedLanguages.size());
        updateLanguagesUI();
    }

    private void setupCategoryTabStrip() {
        RecyclerView tabs = findViewById(R.id.phraseCategoryTabs);
        tabs.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The stored tab order is resolved against the adapter's default order; choosing a tab
        // sets the adapter's category filter.
        ArrayList<String> order = TravelPhraseCacheManager.resolvePhraseCategoryTabOrder(
                this,
                TravelPhraseCacheAdapter.defaultCategoryTabOrder());
        categoryTabAdapter = new PhraseCategoryTabAdapter(this, order, category -> adapter.setCategoryFilter(category));
        tabs.setAdapter(categoryTabAdapter);
    }

    private void showReorderCategoryTabsDialog() {
        View content = getLayoutInflater().inflate(R.layout.dialog_phrase_category_tabs_order, null, false);
        RecyclerView listView = content.findViewById(R.id.categoryOrderRecyclerView);
        // The dialog edits a freshly resolved order; nothing is stored until OK is pressed.
        ArrayList<String> currentOrder = TravelPhraseCacheManager.resolvePhraseCategoryTabOrder(
                this,
                TravelPhraseCacheAdapter.defaultCategoryTabOrder());
        PhraseCategoryOrderEditAdapter editAdapter = new PhraseCategoryOrderEditAdapter(this, currentOrder);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(editAdapter);

        new AlertDialog.Builder(this)
                .setTitle(R.string.phrase_cache_menu_reorder_tabs)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // OK stores the edited order and pushes it to the live tab strip, so the tabs
                    // change without rebuilding the screen; Cancel discards the edits.
                    TravelPhraseCacheManager.persistPhraseCategoryTabOrder(this, editAdapter.getOrder());
                    if (categoryTabAdapter != null) {
                        categoryTabAdapter.setCategoryOrder(editAdapter.getOrder());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void loadDefaultSourceLanguage() {
        // The target language is loaded only inside this callback, so both languages are set
        // before either translation pass starts; a failure falls back to English.
        global.getFirstTextLanguage(true, new Global.GetLocaleListener() {
            @Override
            public void onSuccess(CustomLocale language) {
                defaultSourceLanguage = language;
                loadPreferredTargetLanguage();
            }

            @Override
            public void onFailure(int[] errorsReasons, long errorsNumber) {
                defaultSourceLanguage = new CustomLocale("en");
                loadPreferredTargetLanguage();
            }
        });
    }

    private void loadPreferredTargetLanguage() {
        // Both outcomes redraw and then start the display-language pass followed by the target
        // pass; the two passes can overlap because the first one is asynchronous.
        global.getSecondTextLanguage(true, new Global.GetLocaleListener() {
            @Override
            public void onSuccess(CustomLocale language) {
                selectedPhraseLanguage = language;
                refreshList();
                ensureSourceLanguageTranslations();
                ensureTargetLanguageTranslations();
            }

            @Override
            public void onFailure(int[] errorsReasons, long errorsNumber) {
                selectedPhraseLanguage = new CustomLocale("en");
                refreshList();
                ensureSourceLanguageTranslations();
                ensureTargetLanguageTranslations();
            }
        });
    }

    /**
     * 列表文本字段（以默认语言展示为主）缓存保证：
     * - 源语言短语：文本本身就是默认语言，写入对应翻译记录即可；
     * - 非源语言短语：需要异步翻译到默认语言并持久缓存。
     */
    private void ensureSourceLanguageTranslations() {
        // With no translator, the pass is only marked pending and abandoned; the onCreate
        // initialization listener reruns it later.
        if (translator == null) {
            translator = global.getTranslator();
        }
        if (translator == null) {
            sourceTranslationsPending = true;
            return;
        }
        String sourceCode = defaultSourceLanguage.getCode();
        CustomLocale sourceLocale = defaultSourceLanguage;
        ArrayList<TravelPhraseCacheManager.PhraseEntry> allPhrases = TravelPhraseCacheManager.getAllPhrases(this);
        ArrayList<TravelPhraseCacheManager.PhraseEntry> pendingTranslations = new ArrayList<>();
        // Phrases already in the display language get their own text stored as the display
        // translation; the others are queued only when no display translation is cached. A
        // language code that CustomLocale cannot resolve also goes to the queue, where the pump
        // treats the phrase as English.
        for (TravelPhraseCacheManager.PhraseEntry entry : allPhrases) {
            CustomLocale entrySourceLocale = CustomLocale.getInstance(entry.sourceLanguage);
            if (entrySourceLocale != null && entrySourceLocale.equalsLanguage(sourceLocale)) {
                String cachedSource = TravelPhraseCacheManager.getTranslation(this, entry.id, sourceCode);
                if (cachedSource == null || cachedSource.isEmpty()) {
                    TravelPhraseCacheManager.upsertTranslation(this, entry.id, sourceCode, entry.sourceText);
                }
            } else {
                String cachedSource = TravelPhraseCacheManager.getTranslation(this, entry.id, sourceCode);
                if (cachedSource == null || cachedSource.isEmpty()) {
                    pendingTranslations.add(entry);
                }
            }
        }
        // Nothing left to translate: the pending flag is cleared and the list is redrawn so the
        // stored copies appear.
        if (pendingTranslations.isEmpty()) {
            sourceTranslationsPending = false;
            refreshList();
            return;
        }
        // The flag stays set until the pump sees an empty queue with nothing in flight.
        sourceTranslationsPending = true;
        translateSourcePhrasesInParallel(pendingTranslations, sourceLocale);
    }

    private void ensureTargetLanguageTranslations() {
        // Same deferral as the display pass: with no translator, targetTranslationsPending lets
        // the initialization callback restart this pass.
        if (translator == null) {
            translator = global.getTranslator();
        }

        if (translator == null) {
            targetTranslationsPending = true;
            return;
        }
        targetTranslationsPending = false;

        CustomLocale targetLanguage = selectedPhraseLanguage;
        // Asks PiperTTS to load the target language's voice asynchronously, ahead of any speech
        // request.
        PiperTTS.preloadLocaleAsync(this, targetLanguage);

        ArrayList<TravelPhraseCacheManager.PhraseEntry> all = TravelPhraseCacheManager.getAllPhrases(this);
        // Only an idle state resets the task list; during a run, new tasks are appended after the
        // remaining ones so generationIndex still points at the next job.
        if (!generationInProgress) {
            cacheTasks.clear();
            generationIndex = 0;
        }
        // For each phrase: skip it when a target translation is cached, store its own text when it
        // is already in the target language, and otherwise add a task unless an unfinished task
        // with the same id and code is queued; unresolvable source codes count as English.
        for (TravelPhraseCacheManager.PhraseEntry entry : all) {
            CustomLocale sourceLocale = CustomLocale.getInstance(entry.sourceLanguage);
            if (sourceLocale == null) {
                sourceLocale = new CustomLocale("en");
            }
            String cached = TravelPhraseCacheManager.getTranslation(this, entry.id, targetLanguage.getCode());
            if (cached != null && !cached.isEmpty()) {
                continue;
            }
            if (sourceLocale.equalsLanguage(targetLanguage)) {
                TravelPhraseCacheManager.upsertTranslation(this, entry.id, targetLanguage.getCode(), entry.sourceText);
                continue;
            }
            if (!hasPendingTask(entry.id, targetLanguage.getCode())) {
                cacheTasks.add(new CacheTask(entry, targetLanguage));
            }
        }

        // No work remains, so the list is redrawn and the package rewritten without showing
        // progress.
        if (cacheTasks.isEmpty()) {
            refreshList();
            updateDistributionPackage();
            return;
        }

        // Starts a run: the bar's maximum is the task count, so with 12 tasks it moves from 0 to
        // 12 as processNextCacheTask completes each one.
        if (!generationInProgress) {
            generationInProgress = true;
            generationCancelled = false;
            generationProgressBar.setVisibility(View.VISIBLE);
            generationProgressBar.setIndeterminate(false);
            generationProgressBar.setMax(cacheTasks.size());
            generationProgressBar.setProgress(0);
            generationStatus.setVisibility(View.VISIBLE);
            generationStatus.setText(getString(R.string.phrase_cache_generation_progress, 0, cacheTasks.size()));
            processNextCacheTask();
        } else {
            // A run is already active: only the maximum and the label grow, and the running chain
            // reaches the appended tasks on its own.
            generationProgressBar.setMax(cacheTasks.size());
            generationStatus.setText(getString(R.string.phrase_cache_generation_progress, generationIndex, cacheTasks.size()));
        }
    }

    private void translateSourcePhrasesInParallel(
            ArrayList<TravelPhraseCacheManager.PhraseEntry> pendingTranslations,
            CustomLocale sourceLocale) {
        // Replacing the queue and resetting the index redirects the pump; translations still out
        // from an earlier pass call onSourceTranslationFinished, which pumps this new queue.
        sourceTranslationQueue = pendingTranslations;
        sourceTranslationLocale = sourceLocale;
        sourceTranslationQueueIndex = 0;
        // The in-flight count is kept: translations of an earlier pass still hold their slots
        // until they finish.
        sourceTranslationTotal = pendingTranslations.size();
        pumpSourceTranslationQueue();
    }

    private synchronized void pumpSourceTranslationQueue() {
        // A null queue means no pass is active, as when a late finish arrives after the pass was
        // closed.
        if (sourceTranslationQueue == null || sourceTranslationLocale == null) {
            return;
        }
        // Example: 5 queued and 0 in flight start items 0 to 2, leaving the index at 3; each
        // finish frees a slot and starts the next item. Items that need no translation are
        // consumed without taking a slot.
        while (sourceTranslationInFlight < SOURCE_TRANSLATION_PARALLELISM
                && sourceTranslationQueueIndex < sourceTranslationTotal) {
            // The index advances before the item is handled, so an item skipped here is not
            // retried in this pass.
            TravelPhraseCacheManager.PhraseEntry entry = sourceTranslationQueue.get(sourceTranslationQueueIndex++);
            CustomLocale entrySourceLocale = CustomLocale.getInstance(entry.sourceLanguage);
            if (entrySourceLocale == null) {
                entrySourceLocale = new CustomLocale("en");
            }
            // Phrases already in the display language, including unresolvable ones when the
            // display language is English, are stored directly instead of translated.
            if (entrySourceLocale.equalsLanguage(sourceTranslationLocale)) {
                TravelPhraseCacheManager.upsertTranslation(
                        this,
                        entry.id,
                        sourceTranslationLocale.getCode(),
                        entry.sourceText);
                continue;
            }
            if (translator == null) {
                translator = global.getTranslator();
            }
            // Without a translator the item is dropped for this pass; its cache stays empty, so a
            // later call of ensureSourceLanguageTranslations queues it again.
            if (translator == null) {
                continue;
            }
            // The slot is counted before translate is called, so a finish arriving at any moment
            // finds it already counted.
            sourceTranslationInFlight++;
            startSourceTranslation(entry, entrySourceLocale, sourceTranslationLocale);
        }
        // The pass ends only when every item has been taken and no translation is outstanding; it
        // then clears its state and redraws once.
        if (sourceTranslationQueueIndex >= sourceTranslationTotal && sourceTranslationInFlight == 0) {
            sourceTranslationsPending = false;
            sourceTranslationQueue = null;
            sourceTranslationLocale = null;
            refreshList();
        }
    }

    private void startSourceTranslation(
            TravelPhraseCacheManager.PhraseEntry entry,
            CustomLocale sourceLocale,
            CustomLocale defaultSourceLocale) {
        // Read once into a local; if it is null, the slot the pump counted is handed back at once.
        Translator localTranslator = translator;
        if (localTranslator == null) {
            onSourceTranslationFinished();
            return;
        }
        localTranslator.translate(
                entry.sourceText,
                sourceLocale,
                defaultSourceLocale,
                TRANSLATION_BEAM_SIZE,
                false,
                new Translator.TranslateListener() {
                    @Override
                    public void onTranslatedText(String text, String translatedText, long resultID, boolean isFinal,
                                                 CustomLocale speakerLanguage) {
                        // Partial results are ignored; only the final result is stored and frees
                        // the slot.
                        if (!isFinal) {
                            return;
                        }
                        // A null or empty final result stores nothing, so the phrase stays
                        // uncached and a later pass tries it again.
                        if (translatedText != null && !translatedText.isEmpty()) {
                            TravelPhraseCacheManager.upsertTranslation(
                                    TravelPhraseCacheActivity.this,
                                    entry.id,
                                    defaultSourceLocale.getCode(),
                                    translatedText);
                        }
                        onSourceTranslationFinished();
                    }

                    @Override
                    public void onFailure(int[] errorsReasons, long errorsNumber) {
                        // A failure also frees the slot, so one bad phrase cannot stall the queue.
                        onSourceTranslationFinished();
                    }
                });
    }

    private synchronized void onSourceTranslationFinished() {
        // Clamped at zero so an extra finish cannot make the count negative, then pumps to fill
        // the freed slot or close the pass.
        sourceTranslationInFlight = Math.max(0, sourceTranslationInFlight - 1);
        pumpSourceTranslationQueue();
    }

    private void loadSupportedLanguages() {
        // Once the list arrives, the current languages are swapped for equal entries of the
        // supported list, so later comparisons and labels use those instances.
        global.getTranslatorLanguages(true, new Global.GetLocalesListListener() {
            @Override
            public void onSuccess(ArrayList<CustomLocale> locales) {
                supportedLanguages.clear();
                supportedLanguages.addAll(locales);

                CustomLocale sourceMatch = findLocaleByCode(defaultSourceLanguage.getCode());
                if (sourceMatch != null) {
                    defaultSourceLanguage = sourceMatch;
                }
                // A target that is not supported falls back to the first supported language, while
                // an unsupported display language is kept as is.
                CustomLocale targetMatch = findLocaleByCode(selectedPhraseLanguage.getCode());
                if (targetMatch != null) {
                    selectedPhraseLanguage = targetMatch;
                } else if (!supportedLanguages.isEmpty()) {
                    selectedPhraseLanguage = supportedLanguages.get(0);
                }

                updateLanguagesUI();
                refreshList();
            }

            @Override
            public void onFailure(int[] errorsReasons, long errorsNumber) {
                // On failure the list stays empty and only the labels are refreshed.
                updateLanguagesUI();
            }
        });
    }

    private void updateLanguagesUI() {
        String sourceName = defaultSourceLanguage.getDisplayNameWithoutTTS();
        String targetName = selectedPhraseLanguage.getDisplayNameWithoutTTS();
        // The null checks cover callbacks that arrive before onCreate has looked the views up.
        if (firstLanguageName != null) {
            firstLanguageName.setText(sourceName);
        }
        if (secondLanguageName != null) {
            secondLanguageName.setText(targetName);
        }
    }

    private CustomLocale findLocaleByCode(@Nullable String code) {
        // Returns null for a null code, for a code CustomLocale cannot resolve, or for a locale
        // absent from supportedLanguages, where search returns -1.
        if (code == null) {
            return null;
        }
        CustomLocale target = CustomLocale.getInstance(code);
        if (target == null) {
            return null;
        }
        int index = CustomLocale.search(supportedLanguages, target);
        if (index == -1) {
            return null;
        }
        return supportedLanguages.get(index);
    }

    private void showLanguageDialog(int languageNumber) {
        // Without the supported list there is nothing to choose from, so only a loading toast is
        // shown.
        if (supportedLanguages.isEmpty()) {
            Toast.makeText(this, R.string.phrase_cache_languages_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] languageNames = new String[supportedLanguages.size()];
        // Preselects the last supported language equal to the current one, since later matches
        // overwrite earlier ones, or index 0 when none matches.
        int selectedIndex = 0;
        CustomLocale currentLanguage = languageNumber == 1 ? defaultSourceLanguage : selectedPhraseLanguage;
        for (int i = 0; i < supportedLanguages.size(); i++) {
            CustomLocale language = supportedLanguages.get(i);
            languageNames[i] = language.getDisplayNameWithoutTTS();
            if (language.equalsLanguage(currentLanguage)) {
                selectedIndex = i;
            }
        }
        // A one-element array lets the click lambda record the choice, because locals captured by
        // a lambda must be effectively final.
        int[] selectedHolder = new int[] { selectedIndex };
        int titleRes = languageNumber == 1 ? R.string.dialog_select_first_language : R.string.dialog_select_second_language;

        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setSingleChoiceItems(languageNames, selectedIndex, (dialog, which) -> selectedHolder[0] = which)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // OK applies the last highlighted choice; Cancel or dismissing changes
                    // nothing.
                    CustomLocale picked = supportedLanguages.get(selectedHolder[0]);
                    if (languageNumber == 1) {
                        defaultSourceLanguage = picked;
                        // The source language is stored under "firstTextLanguage" in the
                        // "default" preferences, the same key invertLanguages writes.
                        getSharedPreferences("default", MODE_PRIVATE).edit()
                                .putString("firstTextLanguage", defaultSourceLanguage.getCode())
                                .apply();
                        // Only display-language translations depend on the first language, so only
                        // that pass reruns.
                        ensureSourceLanguageTranslations();
                    } else {
                        selectedPhraseLanguage = picked;
                        // The new target code is stored through the manager before the target pass
                        // queues jobs for it.
                        TravelPhraseCacheManager.setPreferredTargetLanguageCode(this, picked.getCode());
                        ensureTargetLanguageTranslations();
                    }
                    updateLanguagesUI();
                    refreshList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void invertLanguages() {
        // Swaps the languages, stores both the same way the dialog does, and reruns both passes,
        // since each side now needs translations into a different language.
        CustomLocale temp = defaultSourceLanguage;
        defaultSourceLanguage = selectedPhraseLanguage;
        selectedPhraseLanguage = temp;
        getSharedPreferences("default", MODE_PRIVATE).edit()
                .putString("firstTextLanguage", defaultSourceLanguage.getCode())
                .apply();
        TravelPhraseCacheManager.setPreferredTargetLanguageCode(this, selectedPhraseLanguage.getCode());
        updateLanguagesUI();
        refreshList();
        ensureSourceLanguageTranslations();
        ensureTargetLanguageTranslations();
    }

    private void showAddPhraseDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(R.string.phrase_cache_add_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.phrase_cache_add_title)
                .setView(input)
                .setPositiveButton(R.string.phrase_cache_add_action, (dialog, which) -> {
                    // Empty text is passed on; addCustomPhrase signals text it rejects by
                    // returning null.
                    String text = input.getText() == null ? "" : input.getText().toString();
                    // The stored first text language is re-read so the new phrase is tagged with
                    // it; on failure the in-memory display language is used instead.
                    global.getFirstTextLanguage(true, new Global.GetLocaleListener() {
                        @Override
                        public void onSuccess(CustomLocale language) {
                            defaultSourceLanguage = language;
                            addCustomPhraseAndGenerate(text, language);
                        }

                        @Override
                        public void onFailure(int[] errorsReasons, long errorsNumber) {
                            addCustomPhraseAndGenerate(text, defaultSourceLanguage);
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addCustomPhraseAndGenerate(String text, CustomLocale sourceLanguage) {
        // A null result shows the invalid-input toast; otherwise the list and package are
        // refreshed and a target translation is queued for this phrase alone.
        TravelPhraseCacheManager.PhraseEntry added = TravelPhraseCacheManager.addCustomPhrase(
                this,
                text,
                sourceLanguage.getCode());
        if (added == null) {
            Toast.makeText(this, R.string.phrase_cache_add_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.phrase_cache_added, Toast.LENGTH_SHORT).show();
        refreshList();
        updateDistributionPackage();
        startGenerateCachesForSinglePhrase(added);
    }

    private void showDownloadBundleDialog() {
        // Reopening the dialog during a download only repeats the "started" toast.
        if (bundleDownloadInProgress) {
            Toast.makeText(this, R.string.phrase_cache_download_bundle_started, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(R.string.phrase_cache_download_bundle_hint);
        // Prefills the last URL that succeeded, or the default, with the cursor placed at the end
        // for editing.
        String saved = getSharedPreferences("default", MODE_PRIVATE)
                .getString(PREF_DOWNLOAD_BUNDLE_URL, DEFAULT_BUNDLE_DOWNLOAD_URL);
        if (saved != null) {
            input.setText(saved);
            input.setSelection(saved.length());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.phrase_cache_download_bundle_title)
                .setView(input)
                .setPositiveButton(R.string.phrase_cache_download_bundle_action, (dialog, which) -> {
                    // Leading and trailing spaces are trimmed before validation.
                    String url = input.getText() == null ? "" : input.getText().toString().trim();
                    startDownloadBundle(url);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startDownloadBundle(String url) {
        // Checked again because a dialog opened before a download started can still submit a URL.
        if (bundleDownloadInProgress) {
            Toast.makeText(this, R.string.phrase_cache_download_bundle_started, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(url)
                || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            Toast.makeText(this, R.string.phrase_cache_download_bundle_invalid_url, Toast.LENGTH_SHORT).show();
            return;
        }
        // Locks the button and shows an indeterminate bar until the first progress update arrives.
        bundleDownloadInProgress = true;
        downloadCacheButton.setEnabled(false);
        downloadCacheButton.setText(R.string.phrase_cache_download_bundle_in_progress);
        generationProgressBar.setVisibility(View.VISIBLE);
        generationProgressBar.setIndeterminate(true);
        generationStatus.setVisibility(View.VISIBLE);
        generationStatus.setText(R.string.phrase_cache_download_bundle_connecting);

        // Network and file work run on a named background thread; button, bar and label are
        // restored on the UI thread whatever the result.
        new Thread(() -> {
            boolean success = downloadAndImportBundle(url);
            runOnUiThread(() -> {
                bundleDownloadInProgress = false;
                downloadCacheButton.setEnabled(true);
                downloadCacheButton.setText(R.string.phrase_cache_download_bundle);
                generationProgressBar.setVisibility(View.GONE);
                generationStatus.setVisibility(View.GONE);
                // The URL is saved, and phrases redrawn, only after a successful import.
                if (success) {
                    getSharedPreferences("default", MODE_PRIVATE).edit()
                            .putString(PREF_DOWNLOAD_BUNDLE_URL, url)
                            .apply();
                    refreshList();
                    updateDistributionPackage();
                    Toast.makeText(this, R.string.phrase_cache_download_bundle_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.phrase_cache_download_bundle_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }, "phrase-cache-download").start();
    }

    private boolean downloadAndImportBundle(String url) {
        // Delegates unchanged to the progress-reporting download.
        return downloadAndImportBundleWithProgress(url);
    }

    private boolean downloadAndImportBundleWithProgress(String url) {
        // Returns true only when the whole body was written and the manager imported the zip; with
        // no cache directory there is nowhere to write.
        File cacheDir = TravelPhraseCacheManager.getPhraseCacheDirectory(this);
        if (cacheDir == null) {
            return false;
        }
        File bundleFile = new File(cacheDir, DOWNLOADED_BUNDLE_NAME);
        try {
            // A malformed URL makes the builder throw; it is reported as a failed download.
            Request request = new Request.Builder().url(url).build();
            // try-with-resources closes the response and its body on every exit path.
            try (Response response = bundleDownloadClient.newCall(request).execute()) {
                // Any non-2xx status counts as a failed download.
                if (!response.isSuccessful()) {
                    return false;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return false;
                }
                // contentLength is -1 when the server sends no length; progress then shows only
                // the bytes received.
                long total = body.contentLength();
                try (InputStream inputStream = body.byteStream();
                     FileOutputStream outputStream = new FileOutputStream(bundleFile, false)) {
                    byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    int read;
                    long lastUiUpdate = 0;
                    // Progress posts are limited to one every 300 ms; lastUiUpdate starts at 0, so
                    // the first chunk always posts.
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        downloaded += read;
                        long now = System.currentTimeMillis();
                        if (now - lastUiUpdate >= 300) {
                            lastUiUpdate = now;
                            updateDownloadProgress(downloaded, total);
                        }
                    }
                    // A last exact update leaves the bar at the real percentage when the length is
                    // known.
                    outputStream.flush();
                    if (total > 0) {
                        updateDownloadProgress(downloaded, total);
                    }
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        // The import runs after the streams are closed; the zip is deleted whether or not the
        // import succeeded.
        boolean imported = TravelPhraseCacheManager.importDownloadedBundleZip(this, bundleFile);
        if (bundleFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            bundleFile.delete();
        }
        return imported;
    }

    private void updateDownloadProgress(long downloaded, long total) {
        runOnUiThread(() -> {
            if (total > 0) {
                // The multiplication is done in long before the cast: 3,000,000 of 12,000,000
                // bytes gives 300,000,000 / 12,000,000 = 25.
                int progress = (int) (downloaded * 100 / total);
                generationProgressBar.setIndeterminate(false);
                generationProgressBar.setMax(100);
                generationProgressBar.setProgress(progress);
                generationStatus.setText(getString(
                        R.string.phrase_cache_download_progress,
                        formatFileSize(downloaded),
                        formatFileSize(total),
                        progress));
            } else {
                // With no length the bar spins and the label shows the downloaded size alone.
                generationProgressBar.setIndeterminate(true);
                generationStatus.setText(getString(
                        R.string.phrase_cache_download_progress_unknown,
                        formatFileSize(downloaded)));
            }
        });
    }

    private static String formatFileSize(long bytes) {
        // Binary units: 1023 gives "1023 B", 1536 gives "1.5 KB", 5,242,880 gives "5.0 MB";
        // Locale.US keeps a dot as the decimal separator.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private void deleteRecursively(File target) {
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // returns null on an I/O error, and then only the target's own delete is tried.
        if (!target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
    }

    private void playOrStopPhraseAudio(File audioFile) {
        String path = audioFile.getAbsolutePath();
        // Tapping the file that is playing stops it; any other file stops the current one first
        // and then starts.
        if (phraseAudioPlayer != null && TextUtils.equals(path, playingPhraseAudioPath)) {
            stopPhraseAudioPlayback();
            return;
        }
        stopPhraseAudioPlayback();
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // Completion and errors both release through the same stop path; returning true marks
            // the error as handled, so MediaPlayer does not also call the completion listener.
            player.setOnCompletionListener(mp -> stopPhraseAudioPlayback());
            player.setOnErrorListener((mp, what, extra) -> {
                stopPhraseAudioPlayback();
                return true;
            });
            // prepare loads the local file synchronously before start.
            player.prepare();
            player.start();
            // The player is recorded only after start succeeded; the catch block therefore
            // releases the local one.
            phraseAudioPlayer = player;
            playingPhraseAudioPath = path;
        } catch (Throwable throwable) {
            // The player that failed is not recorded yet, so it is released here.
            if (player != null) {
                player.release();
            }
            stopPhraseAudioPlayback();
            Toast.makeText(this, R.string.phrase_cache_audio_play_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPhraseAudioPlayback() {
        // Fields are cleared before stop and release, so any callback fired during them sees no
        // current player; exceptions from player calls are swallowed so release still runs.
        MediaPlayer player = phraseAudioPlayer;
        phraseAudioPlayer = null;
        playingPhraseAudioPath = null;
        if (player == null) {
            return;
        }
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            player.release();
        } catch (Throwable ignored) {
        }
    }

    private interface TranslationReadyCallback {
        /**
         * Called with text once a translation is available; never called when none is.
         */
        void onReady(String translatedText);
    }

    private void ensureTranslation(TravelPhraseCacheManager.PhraseEntry entry,
                                   CustomLocale targetLanguage,
                                   TranslationReadyCallback callback) {
        // Supplies target text without running the translator: a cached translation, or the
        // phrase's own text when it is already in the target language.
        String cached = TravelPhraseCacheManager.getTranslation(this, entry.id, targetLanguage.getCode());
        if (cached != null && !cached.isEmpty()) {
            callback.onReady(cached);
            return;
        }

        // An unresolvable source code counts as English here, as it does in the other passes.
        CustomLocale sourceLocale = CustomLocale.getInstance(entry.sourceLanguage);
        if (sourceLocale == null) {
            sourceLocale = new CustomLocale("en");
        }

        // A same-language match is stored and the list redrawn, so the copy shows without waiting
        // for a pass.
        if (sourceLocale.equalsLanguage(targetLanguage)) {
            TravelPhraseCacheManager.upsertTranslation(this, entry.id, targetLanguage.getCode(), entry.sourceText);
            callback.onReady(entry.sourceText);
            refreshList();
            return;
        }

        // Otherwise only a not-cached toast is shown and the callback is never invoked.
        Toast.makeText(this, R.string.phrase_cache_not_cached_for_target, Toast.LENGTH_SHORT).show();
    }

    private void showPhrasePreviewDialog(TravelPhraseCacheManager.PhraseEntry entry, String translatedText) {
        // Shows the translation with the target language's name; the Speak button runs it through
        // onSpeakPhrase with the current target code.
        String message = getString(R.string.phrase_cache_preview_message_single,
                translatedText,
                selectedPhraseLanguage.getDisplayNameWithoutTTS());
        new AlertDialog.Builder(this)
                .setTitle(R.string.phrase_cache_preview_title)
                .setMessage(message)
                .setPositiveButton(R.string.phrase_cache_speak_action,
                        (dialog, which) -> onSpeakPhrase(entry, selectedPhraseLanguage.getCode()))
                .setNegativeButton(android.R.string.ok, null)
                .show();
    }

    private static final class CacheTask {
        /**
         * The target language is fixed when the task is queued, so a later language change does
         * not alter queued jobs.
         */
        final TravelPhraseCacheManager.PhraseEntry phrase;
        final CustomLocale targetLanguage;

        CacheTask(TravelPhraseCacheManager.PhraseEntry phrase, CustomLocale targetLanguage) {
            this.phrase = phrase;
            this.targetLanguage = targetLanguage;
        }
    }

    private void startGenerateCachesForSinglePhrase(TravelPhraseCacheManager.PhraseEntry phrase) {
        // Needs both the supported list and a translator; if either is missing, a toast is shown
        // and no task is added.
        if (supportedLanguages.isEmpty()) {
            Toast.makeText(this, R.string.phrase_cache_languages_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        if (translator == null) {
            translator = global.getTranslator();
        }
        if (translator == null) {
            Toast.makeText(this, R.string.phrase_cache_translator_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        // As in the full target pass, the task list is cleared only when no run is active.
        if (!generationInProgress) {
            cacheTasks.clear();
            generationIndex = 0;
        }

        // An unchanged count means the phrase needed no job (cached, same language, or already
        // queued), so the screen only redraws.
        int before = cacheTasks.size();
        appendMissingTasksForPhrase(phrase);
        if (cacheTasks.size() == before) {
            refreshList();
            updateDistributionPackage();
            return;
        }

        // Starts a run exactly as ensureTargetLanguageTranslations does, or extends the active
        // one.
        if (!generationInProgress) {
            generationInProgress = true;
            generationCancelled = false;
            generationProgressBar.setVisibility(View.VISIBLE);
            generationProgressBar.setIndeterminate(false);
            generationProgressBar.setMax(cacheTasks.size());
            generationProgressBar.setProgress(0);
            generationStatus.setVisibility(View.VISIBLE);
            generationStatus.setText(getString(R.string.phrase_cache_generation_progress, 0, cacheTasks.size()));
            processNextCacheTask();
        } else {
            generationProgressBar.setMax(cacheTasks.size());
            generationStatus.setText(getString(R.string.phrase_cache_generation_progress, generationIndex, cacheTasks.size()));
        }
    }

    private void appendMissingTasksForPhrase(TravelPhraseCacheManager.PhraseEntry phrase) {
        // Same per-phrase rules as the loop in ensureTargetLanguageTranslations, applied to the
        // current target language only.
        CustomLocale sourceLocale = CustomLocale.getInstance(phrase.sourceLanguage);
        if (sourceLocale == null) {
            sourceLocale = new CustomLocale("en");
        }

        CustomLocale targetLanguage = selectedPhraseLanguage;
        String cached = TravelPhraseCacheManager.getTranslation(this, phrase.id, targetLanguage.getCode());
        if (cached != null && !cached.isEmpty()) {
            return;
        }
        if (sourceLocale.equalsLanguage(targetLanguage)) {
            TravelPhraseCacheManager.upsertTranslation(this, phrase.id, targetLanguage.getCode(), phrase.sourceText);
            return;
        }
        if (!hasPendingTask(phrase.id, targetLanguage.getCode())) {
            cacheTasks.add(new CacheTask(phrase, targetLanguage));
        }
    }

    private boolean hasPendingTask(String phraseId, String targetCode) {
        // Scans only from generationIndex on, so finished tasks never block re-queuing; language
        // codes are compared ignoring case.
        for (int i = generationIndex; i < cacheTasks.size(); i++) {
            CacheTask task = cacheTasks.get(i);
            if (task.phrase.id.equals(phraseId) && task.targetLanguage.getCode().equalsIgnoreCase(targetCode)) {
                return true;
            }
        }
        return false;
    }

    private void processNextCacheTask() {
        // Guards against a finish callback that arrives after the run has already ended.
        if (!generationInProgress) {
            return;
        }
        // The end test rereads the list size, so tasks appended during the run are processed
        // before it finishes.
        if (generationCancelled || generationIndex >= cacheTasks.size()) {
            finishGeneration();
            return;
        }
        // Each finish advances the index, updates progress and recurses; a failed task counts as
        // done, so the chain always moves on.
        CacheTask task = cacheTasks.get(generationIndex);
        translateTaskForCacheBuild(task, () -> {
            generationIndex++;
            generationProgressBar.setProgress(generationIndex);
            generationStatus.setText(getString(R.string.phrase_cache_generation_progress, generationIndex, cacheTasks.size()));
            processNextCacheTask();
        });
    }

    private void translateTaskForCacheBuild(CacheTask task, Runnable onFinished) {
        // Rechecked when the task runs, because the cache may have been filled since it was
        // queued, for example by a bundle import.
        String existing = TravelPhraseCacheManager.getTranslation(this, task.phrase.id, task.targetLanguage.getCode());
        if (existing != null && !existing.isEmpty()) {
            onFinished.run();
            return;
        }

        // An unresolvable source code counts as English; a source equal to the target is stored
        // without translating.
        CustomLocale sourceLocale = CustomLocale.getInstance(task.phrase.sourceLanguage);
        if (sourceLocale == null) {
            sourceLocale = new CustomLocale("en");
        }
        if (sourceLocale.equalsLanguage(task.targetLanguage)) {
            TravelPhraseCacheManager.upsertTranslation(this, task.phrase.id, task.targetLanguage.getCode(), task.phrase.sourceText);
            onFinished.run();
            return;
        }

        // Without a translator the task is skipped, not retried, and the run continues.
        if (translator == null) {
            translator = global.getTranslator();
        }
        if (translator == null) {
            onFinished.run();
            return;
        }

        translator.translate(
                task.phrase.sourceText,
                sourceLocale,
                task.targetLanguage,
                TRANSLATION_BEAM_SIZE,
                false,
                new Translator.TranslateListener() {
                    @Override
                    public void onTranslatedText(String text, String translatedText, long resultID, boolean isFinal,
                                                 CustomLocale speakerLanguage) {
                        // Only the final result is stored and ends the task; a null or empty
                        // result leaves the phrase uncached.
                        if (!isFinal) {
                            return;
                        }
                        if (translatedText != null && !translatedText.isEmpty()) {
                            TravelPhraseCacheManager.upsertTranslation(
                                    TravelPhraseCacheActivity.this,
                                    task.phrase.id,
                                    task.targetLanguage.getCode(),
                                    translatedText);
                        }
                        onFinished.run();
                    }

                    @Override
                    public void onFailure(int[] errorsReasons, long errorsNumber) {
                        onFinished.run();
                    }
                });
    }

    private void finishGeneration() {
        // The cancel flag is read before the reset, so the message reflects how this run ended.
        boolean cancelled = generationCancelled;
        generationInProgress = false;
        generationCancelled = false;
        generationProgressBar.setVisibility(View.GONE);
        generationStatus.setVisibility(View.GONE);
        refreshList();
        updateDistributionPackage();
        // The reported path is the package location; the write started by
        // updateDistributionPackage runs on its own thread and is not awaited.
        String distPath = TravelPhraseCacheManager.getDistributionPackagePath(this);
        if (cancelled) {
            Toast.makeText(this, getString(R.string.phrase_cache_generation_cancelled_with_path, distPath), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.phrase_cache_generation_finished_with_path, distPath), Toast.LENGTH_LONG).show();
        }
    }

    private void updateDistributionPackage() {
        // Each call starts a new background thread that writes the package; callers do not wait
        // for it to finish.
        new Thread(() -> TravelPhraseCacheManager.writeDistributionPackage(this), "phrase-dist-pkg").start();
    }
}
