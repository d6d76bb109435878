/*
 * Runs one activity of the app under Robolectric with native graphics, chosen from the launch
 * intent or from the start.activity property. It lays the window out at 720 × 1280, prints every
 * visible non-empty text and saves the drawn screen as a PNG.
 */
package nie.translator.rtranslator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine: runs the manifest's launcher activity, or the activity named
 * by -Dstart.activity, prints the texts on its screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity");
        // Without the property, the package manager's launch intent for the app package decides
        // the activity; with it, the property gives a class name inside that package.
        Intent intent = name == null
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nie.translator.rtranslator")
                : new Intent().setClassName("nie.translator.rtranslator", name);
        // The component's class must load and extend Activity, or asSubclass throws and the run
        // fails.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Idling the main looper runs the work posted during setup, so the screen shows what it
        // would after start.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly the size of the 720 × 1280
        // bitmap it is drawn into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        System.out.println("== " + activityClass.getName());
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, and each TextView with non-empty text is printed, buttons included since they
     * extend TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
