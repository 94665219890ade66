/*
 * Covers the splash flow. Agreeing saves the consent flag in shared preferences, starts the TapTap
 * SDK with the taptap channel and starts the game screen only after a one-second wait; a later
 * launch then shows no dialog. Cancelling finishes with nothing saved. The tests also read the two
 * clickable policy links in the dialog message, check the game screen's first load under the
 * overlay, and check the fullscreen flags on both screens, including after focus returns.
 */
package game.taptap.com.barboom.nextg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taptap.sdk.core.TapTapSdk;

import game.taptap.com.barboom.nextg.channel.ChannelSdkRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Consent, the policy links, the game screen's entry page and fullscreen. */
public class StartTest extends GameTest {

    /**
     * Reads the consent flag straight from the preferences file, defaulting to false when it was
     * never written.
     */
    private static boolean consentSaved() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("webview_game_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed_v1", false);
    }

    @Test
    public void agreeSavesConsentStartsTapTapAndOpensTheGameAndALaterLaunchSkipsTheDialog() {
        SplashActivity splash = launchSplash();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("服务协议和隐私政策",
                ((TextView) dialog.findViewById(R.id.tv_sava_dialog_title)).getText().toString());

        click(dialog, R.id.tv_sava_dialog_confirg);
        assertTrue(consentSaved());
        assertNotNull(TapTapSdk.getOptions());
        assertEquals("taptap", ChannelSdkRegistry.get().getChannelId());
        // Right after agreeing nothing has started; the game screen starts only once a second
        // passes.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Reset clears the recorded dialogs, so a null latest dialog proves the second launch
        // showed none.
        ShadowDialog.reset();
        SplashActivity again = launchSplash();
        assertNull(latestDialog());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void disagreeFinishesAndKeepsNothing() {
        SplashActivity splash = launchSplash();
        click(latestDialog(), R.id.tv_sava_dialog_cancel);
        assertTrue(splash.isFinishing());
        assertFalse(consentSaved());
        assertNull(TapTapSdk.getOptions());
    }

    @Test
    public void eachPolicyLinkOpensItsPageInTheBrowser() {
        SplashActivity splash = launchSplash();
        TextView message = latestDialog().findViewById(R.id.tv_sava_dialog_message);
        Spanned text = (Spanned) message.getText();
        // The message must hold exactly two clickable spans; each span's covered text is cut from
        // its start and end, and clicking it must start a VIEW intent.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] linked = new String[2];
        String[] opened = new String[2];
        for (int i = 0; i < 2; i++) {
            linked[i] = text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString();
            links[i].onClick(message);
            Intent browser = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            opened[i] = browser.getDataString();
        }
        assertArrayEquals(new String[] {"《服务协议》", "《隐私政策》"}, linked);
        assertArrayEquals(new String[] {"http://policy.example/agreement.html", "http://policy.example/privacy.html"},
                opened);
        // The app stays up behind the browser, so the user can come back and agree.
        assertFalse(splash.isFinishing());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void theGameScreenLoadsTheBundledEntryUnderTheOverlay() {
        MainActivity main = launchGame();
        assertEquals("file:///android_asset/www/index.html", shadowWeb(webView(main)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_logo).getVisibility());
    }

    @Test
    public void bothScreensAreFullscreen() {
        assertFullscreen(launchSplash());
        Activity main = launchGame();
        assertFullscreen(main);
        // Clearing the system UI flags and then giving the window focus shows that the game screen
        // applies fullscreen again on focus.
        main.getWindow().getDecorView().setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        assertFullscreen(main);
    }

    private static void assertFullscreen(Activity activity) {
        // Only the window flag and the two hide flags are checked, one from each layer
        // GameFullscreen sets; the layout and immersive flags are not.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
