/*
 * Prepares a single WebView ahead of the game screen, driven by a JSON asset. warmFromConfig reads
 * poolSize and mode, initializes WebViewPool, then does nothing for OFF, borrows a bare view for
 * LIGHT, or for FULL borrows one, attaches the game bridge and starts loading the entry URL. Three
 * static fields hold that one prepared view. takePreload hands it over once, clears the fields and
 * tells the caller whether the URL still has to be loaded. Warming always runs on the main thread,
 * while takePreload does no thread check.
 */
package game.taptap.com.barboom.nextg.webview;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import game.taptap.com.barboom.nextg.EntryUrls;
import game.taptap.com.barboom.nextg.GameWebViewHelper;
import game.taptap.com.barboom.nextg.bridge.JsBridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class WebViewPreloader {

    private static final String TAG = "WebViewPreloader";
    private static final String ASSET_CONFIG = "webview_preload_config.json";

    /**
     * Single slot: while it is non-null, warmLight and warmFullGame return early, until
     * takePreload clears it.
     */
    private static volatile WebView preloaded;
    private static volatile JsBridge preloadedBridge;
    /**
     * True only after a FULL warm has succeeded.
     */
    private static volatile boolean entryUrlLoadedInApp;

    private WebViewPreloader() {
    }

    /**
     * 读取 {@link #ASSET_CONFIG} 后执行相应预热。
     * 非主线程调用时转到主线程执行；会先 {@link WebViewPool#initIfNeeded}。
     */
    public static void warmFromConfig(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Pool initialization needs an Application, so any other context warms nothing.
        if (!(app instanceof Application)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> warmFromConfig(app));
            return;
        }
        Application application = (Application) app;
        // The pool is initialized before either warm path borrows, so the borrowed view can come
        // from the pool.
        int poolSize = readPoolSize(app);
        WebViewPool.initIfNeeded(application, poolSize);
        PreloadMode mode = readMode(app);
        if (mode == PreloadMode.OFF) {
            return;
        }
        if (mode == PreloadMode.FULL) {
            warmFullGame(application);
        } else {
            warmLight(app);
        }
    }

    /**
     * Missing file, empty content, bad JSON or an absent key all yield 2; initIfNeeded clamps the
     * value afterwards.
     */
    private static int readPoolSize(Context ctx) {
        try (InputStream in = ctx.getAssets().open(ASSET_CONFIG)) {
            byte[] buf = new byte[Math.max(in.available(), 1)];
            int n = in.read(buf);
            if (n <= 0) {
                return 2;
            }
            JSONObject o = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            return o.optInt("poolSize", 2);
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * A missing, empty or unparsable asset yields FULL. "enabled": false overrides mode. The mode
     * string is trimmed and lowercased, so " Blank " gives LIGHT, and any other value gives FULL.
     */
    private static PreloadMode readMode(Context ctx) {
        try (InputStream in = ctx.getAssets().open(ASSET_CONFIG)) {
            byte[] buf = new byte[Math.max(in.available(), 1)];
            int n = in.read(buf);
            if (n <= 0) {
                return PreloadMode.FULL;
            }
            JSONObject o = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            if (!o.optBoolean("enabled", true)) {
                return PreloadMode.OFF;
            }
            String m = o.optString("mode", "full").trim().toLowerCase();
            if ("light".equals(m) || "blank".equals(m)) {
                return PreloadMode.LIGHT;
            }
            return PreloadMode.FULL;
        } catch (Exception e) {
            Log.d(TAG, "webview_preload_config missing, default full", e);
            return PreloadMode.FULL;
        }
    }

    private enum PreloadMode {
        OFF, LIGHT, FULL
    }

    public static void warmLight(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> warmLight(app));
            return;
        }
        doWarmLight(app);
    }

    private static void doWarmLight(Context ctx) {
        if (preloaded != null) {
            return;
        }
        try {
            preloaded = WebViewPool.borrow(ctx);
            // A light view has no bridge and no URL, so takePreload will report shouldLoadUrl as
            // true.
            preloadedBridge = null;
            entryUrlLoadedInApp = false;
        } catch (Throwable e) {
            Log.e(TAG, "warmLight failed", e);
        }
    }

    public static void warmFullGame(Application application) {
        if (application == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> warmFullGame(application));
            return;
        }
        if (preloaded != null) {
            return;
        }
        try {
            WebView wv = WebViewPool.borrow(application);
            // The bridge is attached before loadUrl, so it is already in place when the entry page
            // starts loading.
            JsBridge bridge = GameWebViewHelper.attachGameBridge(application, wv, null);
            wv.loadUrl(EntryUrls.resolve(application));
            // The fields are set only after both calls succeed; the catch clears all three.
            preloaded = wv;
            preloadedBridge = bridge;
            entryUrlLoadedInApp = true;
        } catch (Throwable e) {
            Log.e(TAG, "warmFullGame failed", e);
            preloaded = null;
            preloadedBridge = null;
            entryUrlLoadedInApp = false;
        }
    }

    /**
     * Reads all three fields and then clears them, so a second call returns null until warming
     * runs again.
     */
    public static PreloadResult takePreload() {
        WebView wv = preloaded;
        JsBridge bridge = preloadedBridge;
        boolean wasLoaded = entryUrlLoadedInApp;
        preloaded = null;
        preloadedBridge = null;
        entryUrlLoadedInApp = false;
        if (wv == null) {
            return null;
        }
        // Only a successful FULL warm (bridge present and URL loaded) gives false; a LIGHT view
        // gives true.
        boolean shouldLoadUrl = bridge == null || !wasLoaded;
        return new PreloadResult(wv, bridge, shouldLoadUrl);
    }

    /**
     * Checks for a prepared view without consuming it.
     */
    public static boolean hasPreloadedWebView() {
        return preloaded != null;
    }

    /**
     * Immutable handoff record; jsBridge is null for a LIGHT warm.
     */
    public static final class PreloadResult {
        public final WebView webView;
        public final JsBridge jsBridge;
        public final boolean shouldLoadUrl;

        public PreloadResult(WebView webView, JsBridge jsBridge, boolean shouldLoadUrl) {
            this.webView = webView;
            this.jsBridge = jsBridge;
            this.shouldLoadUrl = shouldLoadUrl;
        }
    }
}
