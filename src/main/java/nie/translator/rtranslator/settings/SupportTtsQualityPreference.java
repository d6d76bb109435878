/*
 * A ListPreference that offers only one quality value, "medium", and sets it when no value is
 * present. When the user picks a value, its listener stores it as "piper_quality" in the "default"
 * SharedPreferences and calls global.resetTTSLanguages so TTS reloads; both steps are skipped
 * until setFragment has supplied the Global reference.
 */
package nie.translator.rtranslator.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import nie.translator.rtranslator.Global;

/**
 * TTS 质量选择偏好设置组件
 *
 * 目前只提供一个选项：
 * - medium: 中等质量（默认）
 */
public class SupportTtsQualityPreference extends ListPreference {

    /**
     * Stays null until setFragment is called, and the change listener checks for that.
     */
    private Global global;

    private static final CharSequence[] ENTRIES =
            {"中等质量 (medium)"};

    private static final CharSequence[] ENTRY_VALUES =
            {"medium"};

    public SupportTtsQualityPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public SupportTtsQualityPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public SupportTtsQualityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SupportTtsQualityPreference(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        // 设置固定的选项列表
        setEntries(ENTRIES);
        setEntryValues(ENTRY_VALUES);

        // 设置默认值
        if (getValue() == null || getValue().isEmpty()) {
            setValue("medium");
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // 每次绑定前重新设置固定的选项列表
        setEntries(ENTRIES);
        setEntryValues(ENTRY_VALUES);
        super.onBindViewHolder(holder);

        // 监听值变化
        setOnPreferenceChangeListener((preference, newValue) -> {
            String quality = (String) newValue;

            // 保存用户选择并重置 TTS 语言（使用新的质量设置重新加载）
            if (global != null) {
                global.getSharedPreferences("default", Context.MODE_PRIVATE)
                        .edit()
                        .putString("piper_quality", quality)
                        .apply();

                // 重置 TTS 语言，触发重新加载
                global.resetTTSLanguages();
            }

            // Returning true lets the ListPreference also keep the new value under its own key.
            return true;
        });
    }

    /**
     * 通过 SettingsFragment 获取全局对象引用
     */
    public void setFragment(SettingsFragment fragment) {
        // requireActivity throws if the fragment is not attached to an activity, so this must be
        // called after attachment.
        this.global = (Global) fragment.requireActivity().getApplication();
    }
}
