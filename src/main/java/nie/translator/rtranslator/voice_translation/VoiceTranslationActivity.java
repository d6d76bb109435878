package nie.translator.rtranslator.voice_translation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import nie.translator.rtranslator.voice_translation._ai_chat.AiChatFragment;

/**
 * The app's launcher: hosts the AI chat.
 */
public class VoiceTranslationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AiChatFragment()).commit();
        }
    }
}
