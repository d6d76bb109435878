/*
 * Lists every voice from the catalog in a ListView and lets the user select, download or delete
 * each one through a dialog opened by tapping its row. Selecting a voice writes its key into the
 * "default" SharedPreferences under two keys, one for the language family and one for the full
 * language code, and isSelected reads them back in that order. Downloads and deletes run on
 * background threads that write or remove files under the app's files directory, then call
 * global.resetTTSLanguages and post a list refresh to the main thread through mainHandler. An
 * intent extra can ask for one voice to be downloaded as soon as the screen is created.
 */
package nie.translator.rtranslator.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import nie.translator.rtranslator.Global;
import nie.translator.rtranslator.tools.PiperVoiceCatalog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Piper TTS 语言/语音管理界面
 *
 * 功能：
 * - 显示所有可用的 Piper 语音
 * - 显示每个语音的安装状态
 * - 下载新的语音模型
 * - 删除已安装的语音
 * - 选择默认使用的语音
 */
public class PiperLanguageManagementActivity extends AppCompatActivity {
    private Global global;
    private ListView listView;
    private VoiceAdapter adapter;
    private List<PiperVoiceCatalog.VoiceEntry> allVoices;
    /**
     * Bound to the main looper so the background threads can refresh the adapter and show toasts,
     * which must happen on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callers put a catalog key here, and onCreate starts downloading that voice if the key is
     * found and the voice is not yet installed.
     */
    public static final String EXTRA_AUTO_DOWNLOAD_VOICE_KEY = "extra_auto_download_voice_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = (Global) getApplication();

        setContentView(android.R.layout.list_content);
        listView = findViewById(android.R.id.list);

        // 设置 ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Piper TTS 语音管理");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        allVoices = PiperVoiceCatalog.getAllVoices();
        adapter = new VoiceAdapter(this, allVoices);
        listView.setAdapter(adapter);
        // Must run after the adapter is set, because a finished download calls
        // adapter.notifyDataSetChanged.
        maybeAutoDownloadFromIntent();
    }

    private void maybeAutoDownloadFromIntent() {
        String key = getIntent().getStringExtra(EXTRA_AUTO_DOWNLOAD_VOICE_KEY);
        // A missing or blank key means a normal open; an unknown key or an already installed voice
        // is ignored without any message.
        if (key == null || key.trim().isEmpty()) return;

        PiperVoiceCatalog.VoiceEntry entry = PiperVoiceCatalog.findByKey(key);
        if (entry != null && !entry.isInstalled(this)) {
            downloadVoice(entry);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getView reads install and selection state on every bind, so refreshing on resume picks
        // up changes made while the screen was hidden.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 点击某个语音条目时弹出操作菜单 */
    private void showVoiceOptions(PiperVoiceCatalog.VoiceEntry entry) {
        boolean installed = entry.isInstalled(this);
        boolean selected = isSelected(entry);

        String[] options;
        // The option order depends on the install state, and the click handler branches on the
        // same captured installed flag, so the arrays and the index checks must be changed
        // together; the last option, cancel, matches no branch and does nothing.
        if (installed) {
            options = new String[]{"选择此声音", "删除模型", "取消"};
        } else {
            options = new String[]{"下载此声音", "取消"};
        }

        new AlertDialog.Builder(this)
                .setTitle(entry.getDisplayName())
                .setItems(options, (dialog, which) -> {
                    if (installed) {
                        if (which == 0) {
                            selectVoice(entry);
                        } else if (which == 1) {
                            confirmDelete(entry);
                        }
                    } else {
                        if (which == 0) {
                            downloadVoice(entry);
                        }
                    }
                })
                .show();
    }

    private boolean isSelected(PiperVoiceCatalog.VoiceEntry entry) {
        // Takes the family part of the code, e.g. "en_US" gives "en".
        String lang = entry.langCode.split("_")[0];
        SharedPreferences prefs = getSharedPreferences("default", MODE_PRIVATE);
        String saved = prefs.getString("piper_voice_" + lang, null);
        // The family key wins, and the full-code key is read only when no family key exists.
        if (saved == null) {
            saved = prefs.getString("piper_voice_" + entry.langCode, null);
        }
        return entry.getKey().equals(saved);
    }

    private void selectVoice(PiperVoiceCatalog.VoiceEntry entry) {
        String lang = entry.langCode.split("_")[0];
        SharedPreferences.Editor editor = getSharedPreferences("default", MODE_PRIVATE).edit();
        // Writing the family key means choosing a voice for one region replaces the choice for
        // every region of that family, e.g. picking an en_GB voice overwrites the "piper_voice_en"
        // value set by an en_US voice.
        editor.putString("piper_voice_" + lang, entry.getKey());
        editor.putString("piper_voice_" + entry.langCode, entry.getKey());
        editor.apply();
        // Makes the TTS languages rebuild so the new choice takes effect.
        global.resetTTSLanguages();
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "已选择: " + entry.getDisplayName(), Toast.LENGTH_SHORT).show();
    }

    private void confirmDelete(PiperVoiceCatalog.VoiceEntry entry) {
        new AlertDialog.Builder(this)
                .setTitle("删除语音模型")
                .setMessage("确定要删除 " + entry.getDisplayName() + " 吗？")
                .setPositiveButton("删除", (d, w) -> deleteVoice(entry))
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteVoice(PiperVoiceCatalog.VoiceEntry entry) {
        new Thread(() -> {
            // Only the per-language folder is removed; piper/espeak-ng-data is kept because every
            // voice that needs espeak data downloads into that same shared folder.
            File dir = new File(getFilesDir(), "piper/" + entry.langCode);
            deleteRecursive(dir);
            global.resetTTSLanguages();
            // UI work is posted back because this block runs on the PiperDelete thread.
            mainHandler.post(() -> {
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "已删除: " + entry.getDisplayName(), Toast.LENGTH_SHORT).show();
            });
        }, "PiperDelete").start();
    }

    /**
     * Depth-first: children are deleted before their parent because File.delete fails on a
     * non-empty directory; a null listFiles result skips the recursion, and delete results are not
     * checked.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) deleteRecursive(c);
            }
        }
        f.delete();
    }

    private void downloadVoice(PiperVoiceCatalog.VoiceEntry entry) {
        // Shows a toast on the calling thread, so this must be called from the main thread, as
        // both onCreate and the dialog do.
        Toast.makeText(this, "开始下载 " + entry.getDisplayName() + "...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                String dictFileName = resolveDictName(entry.langCode);
                // 以 modelUrl 中 /piper/ 之前的部分为基础，拼出 espeak-ng-data 的下载路径
                int piperAssetsIdx = entry.modelUrl.indexOf("/piper/");
                String espeakAssetsBase = entry.modelUrl.substring(0, piperAssetsIdx + "/piper/".length())
                        + "espeak-ng-data/";
                new File(getFilesDir(), "piper/" + entry.langCode).mkdirs();
                new File(getFilesDir(), "piper/espeak-ng-data").mkdirs();

                // Failures are collected instead of thrown, so every file is still tried after one
                // fails; the list is only touched on this thread.
                List<String> failed = new ArrayList<>();
                BiConsumer<String, File> dl = (url, dest) -> {
                    if (!downloadFile(url, dest)) failed.add(url);
                };

                // The model and config go to the paths named by the catalog entry relative to the
                // files directory, while tokens and lexicon go into the per-language folder.
                dl.accept(entry.modelUrl,  new File(getFilesDir(), entry.modelFileName));
                if (entry.hasConfigFile())
                    dl.accept(entry.configUrl, new File(getFilesDir(), entry.configFileName));
                dl.accept(entry.tokensUrl,
                        new File(getFilesDir(), "piper/" + entry.langCode + "/tokens.txt"));
                if (entry.hasLexiconFile()) {
                    dl.accept(entry.lexiconUrl,
                            new File(getFilesDir(), "piper/" + entry.langCode + "/lexicon.txt"));
                }
                // The four phoneme data files are the same for every language; only the dictionary
                // name varies, through resolveDictName.
                if (entry.requiresEspeakData()) {
                    for (String f : new String[]{"phondata", "phonindex", "phontab", "intonations", dictFileName}) {
                        dl.accept(espeakAssetsBase + f,
                                new File(getFilesDir(), "piper/espeak-ng-data/" + f));
                    }
                }
                // TTS is reset and success reported only when every file arrived; files that did
                // download in a partly failed run stay on disk.
                if (failed.isEmpty()) {
                    global.resetTTSLanguages();
                    mainHandler.post(() -> {
                        adapter.notifyDataSetChanged();
                        Toast.makeText(this, "下载完成: " + entry.getDisplayName(), Toast.LENGTH_SHORT).show();
                    });
                } else {
                    for (String f : failed) Log.e("PiperLangMgr", "Failed to download: " + f);
                    mainHandler.post(() ->
                            Toast.makeText(this, "分词或数据文件下载失败，请检查服务器。详见 Logcat。",
                                    Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                // Catches exceptions thrown outside downloadFile, such as from the URL substring
                // or the directory setup.
                Log.e("PiperLangMgr", "download error: " + e, e);
                mainHandler.post(() ->
                        Toast.makeText(this, "下载出错: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "PiperDownload").start();
    }

    /** 根据语言代码得出 espeak-ng-data 中对应的字典文件名 */
    private String resolveDictName(String langCode) {
        // Examples: "de_DE" gives "de_dict", "zh_CN" gives "cmn_dict", and null or empty falls
        // back to "en_dict".
        if (langCode == null || langCode.isEmpty()) return "en_dict";
        // The length check matters for input like "_", which splits into an empty array and so
        // falls back to "en".
        String familyLang = langCode.split("_").length > 0 ? langCode.split("_")[0] : "en";
        familyLang = familyLang.toLowerCase(Locale.ROOT);
        if ("zh".equals(familyLang)) return "cmn_dict";
        return familyLang + "_dict";
    }

    /** 下载 urlStr 到 dest，成功返回 true */
    private boolean downloadFile(String urlStr, File dest) {
        try {
            // A new client is built for each file, with 30 seconds to connect and up to 5 minutes
            // between reads.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .build();
            Request request = new Request.Builder().url(urlStr).build();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // dest is always built under getFilesDir() by downloadVoice, so its parent
                    // exists as a path and may only need creating.
                    dest.getParentFile().mkdirs();
                    // The whole body is buffered in memory before the file is opened, so a dropped
                    // connection never truncates an existing file; any write error goes to the
                    // catch and returns false.
                    byte[] data = response.body().bytes();
                    try (FileOutputStream fos = new FileOutputStream(dest)) {
                        fos.write(data);
                    }
                    return true;
                } else {
                    Log.e("PiperLangMgr", "Download failed (" + response.code() + "): " + urlStr);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("PiperLangMgr", "downloadFile error for " + urlStr + ": " + e, e);
            return false;
        }
    }

    // ============================================================
    // ListView 适配器
    // ============================================================

    private class VoiceAdapter extends ArrayAdapter<PiperVoiceCatalog.VoiceEntry> {
        private final LayoutInflater inflater;

        VoiceAdapter(Context ctx, List<PiperVoiceCatalog.VoiceEntry> items) {
            super(ctx, 0, items);
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PiperVoiceCatalog.VoiceEntry entry = getItem(position);
            ViewHolder h;

            // Row views are recycled, and the ViewHolder stored as the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                h = new ViewHolder();
                h.title    = convertView.findViewById(android.R.id.text1);
                h.subtitle = convertView.findViewById(android.R.id.text2);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            if (entry != null) {
                boolean installed = entry.isInstalled(PiperLanguageManagementActivity.this);
                String  badge     = installed ? "✓ 已安装 " : "未安装 ";
                boolean sel       = isSelected(entry);
                String  selTag    = sel ? " [当前选择]" : "";
                String  defTag    = entry.isDefault ? " [默认]" : "";

                h.title.setText(entry.langDisplayName + selTag + defTag);
                // Integer division, so 1500 KB shows as "1 MB" and anything under 1024 KB shows as
                // "0 MB".
                h.subtitle.setText(badge + "约 " + (entry.approxSizeKb / 1024) + " MB | 点击管理");
                // The listener is set again on every bind so a recycled row opens the entry it now
                // shows.
                convertView.setOnClickListener(v -> showVoiceOptions(entry));
            }
            return convertView;
        }
    }

    static class ViewHolder {
        TextView title;
        TextView subtitle;
    }
}
