/*
 * Walks through a first launch under Robolectric with native graphics. It opens the splash screen,
 * prints the privacy dialog's texts and taps agree. It then lets one second of main-looper time
 * pass and builds the game activity from the intent the splash started, reporting what its WebView
 * loaded and whether the loading overlay shows. A PNG of the splash with its dialog and one of the
 * game screen are written under target/screens.
 */
package game.taptap.com.barboom.nextg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric as a user opens it, printing each step and saving a
 * screenshot of each screen under target/screens/. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends GameTest {

    @Test
    public void start() throws Exception {
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        SplashActivity splash = launchSplash();
        System.out.println("[start] launcher: " + splash.getClass().getName());
        Dialog dialog = latestDialog();
        System.out.println("[start] privacy dialog shown: " + dialog.isShowing());
        for (int id : new int[] {R.id.tv_sava_dialog_title, R.id.tv_sava_dialog_message,
                R.id.tv_sava_dialog_cancel, R.id.tv_sava_dialog_confirg}) {
            System.out.println("[start]   " + ((TextView) dialog.findViewById(id)).getText());
        }
        screenshot(splash, dialog, "1-splash-privacy.png");

        click(dialog, R.id.tv_sava_dialog_confirg);
        System.out.println("[start] agree tapped; waiting 1 s");
        // The splash starts the game screen only after a delay, so the clock is advanced a second
        // before the next started intent is read; read earlier, it would be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The game screen is built from the splash's own intent so whatever that intent carries
        // reaches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        System.out.println("[start] " + main.getClass().getName() + " up");
        System.out.println("[start] loaded in the WebView: " + shadowWeb(webView(main)).getLastLoadedUrl());
        System.out.println("[start] loading overlay visible: "
                + (main.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE));
        screenshot(main, null, "2-main.png");
    }

    private static void screenshot(Activity activity, Dialog dialog, String name) throws Exception {
        // Pending main-looper work runs first so the views are drawn in their current state.
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is a separate window that the activity's decor does not contain, so it is
            // drawn over the same bitmap, centred; for a 1080x1920 decor and a 900x600 dialog the
            // offset is (90, 660).
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, and that result is ignored.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + file.getPath());
    }
}
