/*
 * Drives MainActivity's loading overlay, load recovery, back, exit and restart paths. It sets the
 * WebView shadow's progress, posts bridge messages and calls the WebViewClient callbacks directly.
 * Main-looper time is then advanced in steps chosen to land just before and just after each timer.
 * The overlay checks show that hiding needs both a trigger and a page at progress 100. Exit relies
 * on GameTest turning System.exit into ExitCalled.
 */
package game.taptap.com.barboom.nextg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import game.taptap.com.barboom.nextg.bridge.EgretJsBridgeHolder;
import game.taptap.com.barboom.nextg.bridge.JsBridge;
import game.taptap.com.barboom.nextg.webview.WebViewPreloader;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The game screen: overlay, load recovery, exit and restart. */
public class GameScreenTest extends GameTest {

    /**
     * The entry that every fallback path loads; REMOTE only has to differ from it, as the URL a
     * started load reports.
     */
    private static final String BUNDLED = "file:///android_asset/www/index.html";
    private static final String REMOTE = "https://cdn.example/game/index.html";

    /**
     * Advances the main looper's clock by the given time, running each delayed task that falls
     * due.
     */
    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static int overlay(MainActivity main) {
        return main.findViewById(R.id.loading_overlay).getVisibility();
    }

    @Test
    public void startEndHidesTheOverlayAndHotUpdateShowOverlayShowsItAgain() {
        MainActivity main = launchGame();
        shadowWeb(webView(main)).progress = 100;
        postMessage("StartEnd");
        // StartEnd does not hide the overlay at once: it is still visible right after the message
        // and gone two seconds later.
        assertEquals(View.VISIBLE, overlay(main));
        pass(Duration.ofSeconds(2));
        assertEquals(View.GONE, overlay(main));

        postMessage("HotUpdateShowOverlay");
        assertEquals(View.VISIBLE, overlay(main));
    }

    @Test
    public void aStartEndSentBeforeTheGameScreenRegistersIsReplayed() {
        // The preloaded page can finish before MainActivity exists.
        JsBridge preloadBridge = ReflectionHelpers.getStaticField(WebViewPreloader.class, "preloadedBridge");
        preloadBridge.postMessage("{\"message\":\"StartEnd\"}");
        // idle lets the early message be handled and held before any game screen exists to receive
        // it.
        idle();
        MainActivity main = launchGame();
        shadowWeb(webView(main)).progress = 100;
        pass(Duration.ofSeconds(2));
        assertEquals(View.GONE, overlay(main));
    }

    @Test
    public void theResumeFallbackHidesTheOverlay20sAfterResume() {
        MainActivity main = launchGame();
        shadowWeb(webView(main)).progress = 100;
        // At 18 s the 20 s fallback has not fired; 3 s more, 21 s in all, takes it past its
        // deadline.
        pass(Duration.ofSeconds(18));
        assertEquals(View.VISIBLE, overlay(main));
        pass(Duration.ofSeconds(3));
        assertEquals(View.GONE, overlay(main));
    }

    @Test
    public void theResumeFallbackWaitsForThePageAt100() {
        MainActivity main = launchGame();
        // With progress left at 0, the overlay stays even 25 s after resume; once progress reaches
        // 100 it hides within 2 s, so the check keeps going after the deadline.
        pass(Duration.ofSeconds(25));
        assertEquals(View.VISIBLE, overlay(main));
        shadowWeb(webView(main)).progress = 100;
        pass(Duration.ofSeconds(2));
        assertEquals(View.GONE, overlay(main));
    }

    @Test
    public void aStalledLoadFallsBackToTheBundledEntryWhichReloadsAtMostTwice() {
        MainActivity main = launchGame();
        WebView webView = webView(main);
        WebViewClient client = shadowWeb(webView).getWebViewClient();
        int loads = shadowWeb(webView).loads;
        // Starting a remote load arms a stall timer: there is no extra load at 44 s and one load
        // of the bundled entry by 46 s, so the limit lies between them.
        client.onPageStarted(webView, REMOTE, null);
        pass(Duration.ofSeconds(44));
        assertEquals(loads, shadowWeb(webView).loads);
        pass(Duration.ofSeconds(2));
        assertEquals(loads + 1, shadowWeb(webView).loads);
        assertEquals(BUNDLED, shadowWeb(webView).getLastLoadedUrl());
        // The first fallback goes through loadUrl, not reload.
        assertEquals(0, shadowWeb(webView).getReloadInvocations());

        // Three more 45 s periods pass yet only two reloads happen, so a stalled bundled entry is
        // reloaded at most twice.
        for (int i = 0; i < 3; i++) {
            pass(Duration.ofSeconds(45));
        }
        assertEquals(2, shadowWeb(webView).getReloadInvocations());
    }

    @Test
    public void aMainFrameErrorFallsBackAndARendererCrashRebuildsTheWebView() {
        MainActivity main = launchGame();
        WebView webView = webView(main);
        WebViewClient client = shadowWeb(webView).getWebViewClient();
        client.onPageStarted(webView, REMOTE, null);
        // Loads are counted after onPageStarted so only the fallback's load is measured.
        int loads = shadowWeb(webView).loads;
        // A host-lookup error on the main-frame request makes the screen load the bundled entry
        // once the looper runs.
        client.onReceivedError(webView, mainFrame(REMOTE), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        idle();
        assertEquals(loads + 1, shadowWeb(webView).loads);
        assertEquals(BUNDLED, shadowWeb(webView).getLastLoadedUrl());

        JsBridge oldBridge = EgretJsBridgeHolder.get();
        // A renderer crash replaces the WebView: the old one is destroyed, and a new bridge is
        // made and attached as NativeBridge to the new view, which loads the bundled entry.
        client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        idle();
        WebView rebuilt = webView(main);
        assertNotSame(webView, rebuilt);
        assertTrue(shadowWeb(webView).wasDestroyCalled());
        assertNotSame(oldBridge, EgretJsBridgeHolder.get());
        assertSame(EgretJsBridgeHolder.get(), shadowWeb(rebuilt).getJavascriptInterface("NativeBridge"));
        assertEquals(BUNDLED, shadowWeb(rebuilt).getLastLoadedUrl());
    }

    /**
     * A main-frame GET request for url with no headers, redirect or gesture, as the error callback
     * receives it.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void backWalksHistoryElseAsksOnceToExit() {
        MainActivity main = launchGame();
        // Dialogs already shown are counted first so only those opened by back presses are
        // measured.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowWeb(webView(main)).setCanGoBack(true);
        // With history available, back moves the WebView back and opens no dialog.
        main.onBackPressed();
        assertEquals(1, shadowWeb(webView(main)).getGoBackInvocations());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        shadowWeb(webView(main)).setCanGoBack(false);
        main.onBackPressed();
        idle();
        Dialog dialog = latestDialog();
        assertEquals("退出游戏", text(dialog, R.id.tv_sava_dialog_title));
        assertEquals("确定要退出游戏吗？", text(dialog, R.id.tv_sava_dialog_message));
        assertEquals("取消", text(dialog, R.id.tv_sava_dialog_cancel));
        assertEquals("退出", text(dialog, R.id.tv_sava_dialog_confirg));
        // A second back while the exit dialog shows opens no new one, so the total rises by just
        // one.
        main.onBackPressed();
        idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // Cancel closes the dialog and leaves the game screen running.
        click(dialog, R.id.tv_sava_dialog_cancel);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitGameAsksAndExitEndsTheApp() {
        MainActivity main = launchGame();
        postMessage("ExitGame");
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // Confirming exit ends in System.exit, which GameTest's security manager turns into
        // ExitCalled, so finishing is checked after catching it.
        try {
            click(dialog, R.id.tv_sava_dialog_confirg);
        } catch (ExitCalled expected) {
            // System.exit, which the test keeps from ending the JVM.
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void restartAppRelaunchesTheAppAndFinishesTheGameScreen() {
        MainActivity main = launchGame();
        postMessage("RestartApp");
        // RestartApp starts the splash in a fresh task, finishes this screen and kills the
        // process.
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask limits the check to the three task flags, so other flags on the intent don't
        // matter.
        assertEquals(flags, launch.getFlags() & flags);
        assertTrue(main.isFinishing());
        // ShadowProcess records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
