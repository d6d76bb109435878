/*
 * Hosts the settings screen as the activity's whole content.
 */
package nie.translator.rtranslator.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the {@link SettingsFragment}.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // SettingsFragment, and this replace would drop its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
