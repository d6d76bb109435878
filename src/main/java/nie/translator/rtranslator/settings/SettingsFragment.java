package nie.translator.rtranslator.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import nie.translator.rtranslator.R;

/**
 * The settings: speech quality, the screens for models, voices and travel phrases, and the update
 * check.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        SupportTtsQualityPreference ttsQuality = findPreference("piper_quality");
        ttsQuality.setFragment(this);
        findPreference("check_updates").setOnPreferenceClickListener(preference -> {
            new AppUpdateManager(requireActivity()).checkForUpdates();
            return true;
        });
    }
}
