/*
 * launchGame chains the helpers the way the app runs: it starts the splash, taps agree, advances a
 * second and builds MainActivity from the started intent. post sends JSON to the bridge held in
 * EgretJsBridgeHolder and idles the looper. pushes and replies then parse TestShadowWebView's
 * recorded scripts with two patterns. A security manager installed in a static block intercepts
 * System.exit from ExitConfirmHelper, and the @After method also resets the TapTap SDK's statics
 * and queues.
 */
package game.taptap.com.barboom.nextg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapLogin;

import game.taptap.com.barboom.nextg.bridge.EgretJsBridgeHolder;
import game.taptap.com.barboom.nextg.channel.ChannelSdkRegistry;
import game.taptap.com.barboom.nextg.channel.StubChannelSdk;
import game.taptap.com.barboom.nextg.taptap.TapTapBootstrap;
import game.taptap.com.barboom.nextg.webview.WebViewPool;
import game.taptap.com.barboom.nextg.webview.WebViewPreloader;

import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the app as a user does and reads what the page would get. The app keeps its state in
 * statics, which live as long as Robolectric's sandbox, so each test puts them back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    /** Thrown instead of ending the JVM when ExitConfirmHelper calls System.exit. */
    public static final class ExitCalled extends SecurityException {
    }

    static {
        // Both permission checks are left empty so every operation other than exit is allowed as
        // before.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The stack is scanned so only an exit called from within ExitConfirmHelper
                // throws; an exit from any other caller goes ahead.
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    String name = frame.getClassName();
                    if (name.equals(ExitConfirmHelper.class.getName())) {
                        throw new ExitCalled();
                    }
                }
            }
        });
    }

    /**
     * PUSH captures the two JSON string literals assigned to mm and pp in a push script, each lazy
     * match ending at the nearest quote that the literal text after it allows.
     */
    private static final Pattern PUSH = Pattern.compile("var mm=(\".*?\");var pp=(\".*?\");if");
    /**
     * REPLY is greedy, so the payload runs from the first brace to the last one followed by ';if',
     * keeping nested objects whole.
     */
    private static final Pattern REPLY = Pattern.compile("var payload=(\\{.*\\});if");

    @After
    public void resetAppStatics() {
        // The init flags are cleared so the next launch initialises TapTap and the pool again.
        ReflectionHelpers.setStaticField(TapTapBootstrap.class, "initialized", false);
        ReflectionHelpers.setStaticField(WebViewPool.class, "initialized", false);
        ReflectionHelpers.setStaticField(WebViewPool.class, "maxPoolSize", 0);
        ReflectionHelpers.<ArrayDeque<?>>getStaticField(WebViewPool.class, "POOL").clear();
        WebViewPreloader.takePreload();
        // Zeroing pendingRequest and unregistering keeps a message held for replay in one test
        // from reaching the next test's game screen.
        ReflectionHelpers.setStaticField(StartEndOverlayController.class, "pendingRequest", 0);
        StartEndOverlayController.unregister();
        ChannelSdkRegistry.set(new StubChannelSdk());
        EgretJsBridgeHolder.set(null);
        ForegroundActivityHolder.set(null);
        // The SDK's login, compliance, options and queued entries are statics too, so they are
        // cleared for the next test.
        TapTapLogin.logout();
        TapTapCompliance.exit();
        ReflectionHelpers.setStaticField(TapTapSdk.class, "options", null);
        ReflectionHelpers.<ArrayDeque<?>>getStaticField(TapTapLogin.class, "QUEUED").clear();
        ReflectionHelpers.<ArrayDeque<?>>getStaticField(TapTapCompliance.class, "QUEUED").clear();
    }

    protected static SplashActivity launchSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Starts the launcher, agrees to the privacy dialog, waits 1 s and opens what it started. */
    protected static MainActivity launchGame() {
        launchSplash();
        click(latestDialog(), R.id.tv_sava_dialog_confirg);
        // One second covers the splash's delay before it starts the game screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The started intent is read from the application's shadow because the splash activity is
        // not kept here.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs the lifecycle through resume, so timers counted from resume start here.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    protected static WebView webView(MainActivity activity) {
        // The WebView is found as the first child of webview_container, which also finds a rebuilt
        // one after a renderer crash.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
    }

    protected static TestShadowWebView shadowWeb(WebView webView) {
        return Shadow.extract(webView);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time, since the awaited work runs on other threads
        // that the looper clock does not drive; each round idles, checks, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts a request to the bridge that MainActivity attached, as the page would. */
    protected static void post(JSONObject request) {
        // idle runs work the bridge posted to the main looper, so replies are recorded before the
        // caller reads them.
        EgretJsBridgeHolder.get().postMessage(request.toString());
        idle();
    }

    protected static void postMessage(String message) {
        try {
            // callbackId cb gives the request an id to answer to; JSONException from put is
            // rethrown as an AssertionError.
            post(new JSONObject().put("message", message).put("callbackId", "cb"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Each window.__nativeCallExternalInterface push as "method|data" (sendToJS data decoded). */
    protected static List<String> pushes(WebView webView) {
        List<String> out = new ArrayList<>();
        // The script list is copied first so scripts added during the loop cannot disturb the
        // iteration.
        for (String script : new ArrayList<>(shadowWeb(webView).scripts)) {
            Matcher m = PUSH.matcher(script);
            if (m.find()) {
                String method = unquote(m.group(1));
                String data = unquote(m.group(2));
                // Only sendToJS data is decoded, as Base64 without line wraps into UTF-8; other
                // methods' data is kept as sent.
                if ("sendToJS".equals(method)) {
                    data = new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
                }
                out.add(method + "|" + data);
            }
        }
        return out;
    }

    /** Each window.__nativeBridgeCallback envelope. */
    protected static List<JSONObject> replies(WebView webView) {
        List<JSONObject> out = new ArrayList<>();
        for (String script : new ArrayList<>(shadowWeb(webView).scripts)) {
            Matcher m = REPLY.matcher(script);
            if (m.find()) {
                try {
                    out.add(new JSONObject(m.group(1)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return out;
    }

    protected static JSONObject lastReply(WebView webView) {
        List<JSONObject> all = replies(webView);
        // Null when nothing has replied yet.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Waits for the callback envelope with this id to be the newest one, and returns it. */
    protected static JSONObject awaitReply(WebView webView, String callbackId) {
        // A null check comes first because no envelope may exist yet; then the newest one must
        // carry this id.
        waitFor(() -> lastReply(webView) != null && callbackId.equals(lastReply(webView).optString("callbackId")));
        return lastReply(webView);
    }

    private static String unquote(String quoted) {
        try {
            return new JSONArray("[" + quoted + "]").getString(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
