package nie.translator.rtranslator;

import android.app.Application;

/**
 * The application object, shared by the app's screens.
 */
public class Global extends Application {
}
