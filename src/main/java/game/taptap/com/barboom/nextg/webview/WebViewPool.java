/*
 * Keeps a process-wide queue of ready-made WebViews, built on the application context, so callers
 * can take one without paying the construction cost at that moment. initIfNeeded fills the queue
 * once, with up to min(poolSize, 8) views that each start loading about:blank. borrow hands out
 * the oldest queued view, or builds a fresh one when the pool is off or empty. recycle resets and
 * detaches a view, then requeues it while there is room and destroys it otherwise.
 */
package game.taptap.com.barboom.nextg.webview;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import java.util.ArrayDeque;

/**
 * 应用级 WebView 预热池。
 * borrow 须在主线程调用；initIfNeeded 与 recycle 在其他线程调用时会转到主线程执行。
 */
public final class WebViewPool {

    private static final String TAG = "WebViewPool";

    /**
     * Not synchronized, because every access runs on the main thread: borrow throws elsewhere, and
     * the other entry points repost themselves to the main looper.
     */
    private static final ArrayDeque<WebView> POOL = new ArrayDeque<>();

    private static volatile boolean initialized;
    private static volatile int maxPoolSize;

    private WebViewPool() {
    }

    public static void initIfNeeded(Application app, int poolSize) {
        if (app == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> initIfNeeded(app, poolSize));
            return;
        }
        if (initialized) {
            return;
        }
        // Set before warming, so any later call is ignored even if it passes a different size.
        initialized = true;
        // Clamps the requested size to 0..8, e.g. 20 becomes 8 and -3 becomes 0, which disables
        // pooling.
        int capped = Math.min(poolSize, 8);
        maxPoolSize = Math.max(0, capped);
        if (maxPoolSize == 0) {
            return;
        }
        Context ctx = app.getApplicationContext();
        for (int i = 0; i < maxPoolSize; i++) {
            try {
                WebView wv = new WebView(ctx);
                wv.loadUrl("about:blank");
                POOL.offerLast(wv);
            } catch (Throwable e) {
                Log.e(TAG, "warm pool slot failed", e);
            }
        }
    }

    public static WebView borrow(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("WebViewPool.borrow must run on main thread");
        }
        Context app = context.getApplicationContext();
        // Before initialization, or with a size of 0, every borrow builds a new view.
        if (maxPoolSize <= 0 || !initialized) {
            return new WebView(app);
        }
        WebView wv = POOL.pollFirst();
        if (wv != null) {
            return wv;
        }
        return new WebView(app);
    }

    public static void recycle(WebView webView) {
        if (webView == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> recycle(webView));
            return;
        }
        try {
            // Each reset step has its own try, so one failure does not skip the later steps or the
            // detach.
            webView.stopLoading();
        } catch (Throwable ignored) {
        }
        try {
            webView.loadUrl("about:blank");
        } catch (Throwable ignored) {
        }
        try {
            webView.clearHistory();
        } catch (Throwable ignored) {
        }
        try {
            // Detaching lets the next borrower add the view to a new parent.
            ViewParent p = webView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(webView);
            }
        } catch (Throwable ignored) {
        }
        // The room check caps the queue at maxPoolSize; e.g. with size 2 and two views queued, a
        // third returned view is destroyed.
        if (maxPoolSize > 0 && initialized && POOL.size() < maxPoolSize) {
            POOL.offerLast(webView);
            return;
        }
        try {
            webView.destroy();
        } catch (Throwable ignored) {
        }
    }

    public static boolean isPoolEnabled() {
        return initialized && maxPoolSize > 0;
    }
}
