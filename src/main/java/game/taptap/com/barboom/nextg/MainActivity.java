/*
 * Hosts the game in a single full-screen WebView and manages a loading overlay drawn over it. The
 * WebView comes from the preloader when one is ready, otherwise from the pool, and gets a JS
 * bridge that is also published to a static holder. Page callbacks, a 45-second load timer and a
 * retry path that falls back to the bundled asset entry keep loading going. The overlay stays up
 * until StartEnd requests its removal, or until a resume-time poll finds the page fully loaded. A
 * render-process crash swaps in a fresh WebView, and onDestroy returns the WebView to the pool.
 */
package game.taptap.com.barboom.nextg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import game.taptap.com.barboom.nextg.bridge.EgretJsBridgeHolder;
import game.taptap.com.barboom.nextg.bridge.JsBridge;
import game.taptap.com.barboom.nextg.webview.WebViewPool;
import game.taptap.com.barboom.nextg.webview.WebViewPreloader;

public class MainActivity extends AppCompatActivity implements WebViewPageCallbacks, WebViewStabilityCallbacks {

    private static final long PAGE_LOAD_FALLBACK_MS = 45_000L;
    private static final long OVERLAY_RESUME_FIRST_CHECK_DELAY_MS = 3_000L;
    private static final long OVERLAY_RESUME_CHECK_INTERVAL_MS = 1_500L;
    private static final long OVERLAY_RESUME_MAX_WAIT_MS = 20_000L;
    private static final long START_END_HIDE_MIN_DELAY_MS = 1_200L;
    private static final long START_END_HIDE_MAX_WAIT_MS = 2_500L;

    /**
     * All timers post here on the main thread, so every overlay and WebView change runs on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private android.view.View loadingOverlay;
    private FrameLayout webViewContainer;
    private WebView webView;
    private JsBridge jsBridge;
    private int lastProgress;
    private int mainFrameRetryCount;
    private String lastRequestedUrl;
    /**
     * Set once StartEnd (or the resume poll) has asked to hide the overlay; while true,
     * showLoadingOverlay does nothing, so page reloads cannot bring the overlay back.
     */
    private boolean startEndDismissed;
    /**
     * True once the fade-out has been committed; stops repeated hide requests and the resume poll.
     */
    private boolean overlayHidden;
    private long resumeOverlayFallbackStartMs;
    private long startEndHideRequestedAtMs;

    /**
     * Runnables are kept as fields so removeCallbacks matches the exact instance that was posted;
     * a fresh lambda each time could not be cancelled.
     */
    private final Runnable pageLoadFallbackRunnable = this::onPageLoadTimeoutTick;
    private final Runnable resumeOverlayFallbackRunnable = this::dismissOverlayIfPageReadyFallback;
    private final Runnable startEndHideRunnable = this::hideOverlayWhenStartEndReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameFullscreen.apply(this, true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        LogoDisplayHelper.applyLoadingLogoMaxSize(findViewById(R.id.loading_logo));
        loadingOverlay = findViewById(R.id.loading_overlay);
        webViewContainer = findViewById(R.id.webview_container);
        startEndDismissed = false;
        overlayHidden = false;
        lastProgress = 0;
        mainFrameRetryCount = 0;

        // A preload result may carry its own bridge, in which case only the page clients are
        // rebound to this activity; otherwise a new bridge is attached.
        WebViewPreloader.PreloadResult preload = WebViewPreloader.takePreload();
        if (preload != null) {
            webView = preload.webView;
            if (preload.jsBridge != null) {
                jsBridge = preload.jsBridge;
                GameWebViewHelper.bindPageClients(webView, jsBridge, this, this);
            } else {
                jsBridge = GameWebViewHelper.attachGameBridge(this, webView, this, this);
            }
        } else {
            webView = WebViewPool.borrow(this);
            jsBridge = GameWebViewHelper.attachGameBridge(this, webView, this, this);
        }
        EgretJsBridgeHolder.set(jsBridge);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 places the WebView beneath the overlay inside the same container.
        webViewContainer.addView(webView, 0, lp);

        showLoadingOverlay();
        // The reload callback re-shows the overlay and clears the StartEnd flag; the dismiss
        // callback starts the delayed hide.
        StartEndOverlayController.register(this::showOverlayForReload, this::dismissOverlayAfterStartEnd);

        // When the preload already loaded the page, no second loadUrl is issued, and the timeout
        // is armed only if progress is still below 100 once the view has run its queued work.
        if (preload != null && !preload.shouldLoadUrl) {
            lastRequestedUrl = EntryUrls.resolve(this);
            webView.post(() -> {
                if (webView != null && webView.getProgress() < 100) {
                    schedulePageLoadFallback();
                }
            });
        } else {
            lastRequestedUrl = EntryUrls.resolve(this);
            schedulePageLoadFallback();
            webView.loadUrl(lastRequestedUrl);
        }

        webView.post(this::syncProgressOverlay);
    }

    /**
     * Reads live progress; at 100 the timeout is cancelled, otherwise the overlay is forced
     * visible again unless StartEnd already dismissed it.
     */
    private void syncProgressOverlay() {
        if (webView == null) {
            return;
        }
        lastProgress = webView.getProgress();
        if (lastProgress >= 100) {
            cancelPageLoadFallback();
            return;
        }
        if (!startEndDismissed && loadingOverlay != null && loadingOverlay.getVisibility() != android.view.View.VISIBLE) {
            showLoadingOverlay();
        }
    }

    private void schedulePageLoadFallback() {
        mainHandler.removeCallbacks(pageLoadFallbackRunnable);
        mainHandler.postDelayed(pageLoadFallbackRunnable, PAGE_LOAD_FALLBACK_MS);
    }

    private void cancelPageLoadFallback() {
        mainHandler.removeCallbacks(pageLoadFallbackRunnable);
    }

    private void onPageLoadTimeoutTick() {
        if (isFinishing() || webView == null) {
            return;
        }
        if (webView.getProgress() >= 100) {
            return;
        }
        // Progress still below 100 after 45 seconds is treated the same as a main-frame error.
        tryFallbackToBundled("timeout");
    }

    private void tryFallbackToBundled(String reason) {
        if (webView == null) {
            return;
        }
        String bundled = EntryUrls.bundledAssetEntry();
        String current = lastRequestedUrl != null ? lastRequestedUrl : "";
        android.util.Log.w("WebViewGame", "fallback (" + reason + ") from " + current);
        // Already on the bundled entry: it reloads at most twice, re-arming the timer each time,
        // and after that gives up with no further timer.
        if (bundled.equals(current)) {
            if (mainFrameRetryCount < 2) {
                mainFrameRetryCount++;
                webView.reload();
                schedulePageLoadFallback();
            }
            return;
        }
        // Switching from a remote entry to the bundled one resets the retry budget so the bundled
        // page gets its own two reloads.
        mainFrameRetryCount = 0;
        lastRequestedUrl = bundled;
        showLoadingOverlay();
        schedulePageLoadFallback();
        webView.loadUrl(bundled);
    }

    private void showLoadingOverlay() {
        if (startEndDismissed) {
            return;
        }
        overlayHidden = false;
        if (loadingOverlay != null) {
            loadingOverlay.animate().cancel();
            loadingOverlay.setAlpha(1f);
            loadingOverlay.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Unlike showLoadingOverlay, this clears startEndDismissed and cancels a pending hide, so a
     * reload can show the overlay even after StartEnd.
     */
    private void showOverlayForReload() {
        if (isFinishing()) {
            return;
        }
        mainHandler.removeCallbacks(startEndHideRunnable);
        startEndDismissed = false;
        overlayHidden = false;
        if (loadingOverlay != null) {
            loadingOverlay.animate().cancel();
            loadingOverlay.setAlpha(1f);
            loadingOverlay.setVisibility(android.view.View.VISIBLE);
        }
    }

    /** StartEnd：请求隐藏，短延迟后执行。 */
    private void dismissOverlayAfterStartEnd() {
        if (isFinishing() || overlayHidden || loadingOverlay == null) {
            return;
        }
        startEndDismissed = true;
        startEndHideRequestedAtMs = android.os.SystemClock.uptimeMillis();
        mainHandler.removeCallbacks(startEndHideRunnable);
        mainHandler.postDelayed(startEndHideRunnable, START_END_HIDE_MIN_DELAY_MS);
    }

    /**
     * Waits at least 1.2 s after the request, and up to 2.5 s if the page is still loading.
     * Example: with the page loading and 1300 ms waited, remain is max(80, -100) = 80, so it
     * rechecks every 80 ms until 2500 ms and then hides even if loading continues.
     */
    private void hideOverlayWhenStartEndReady() {
        if (isFinishing() || overlayHidden || loadingOverlay == null) {
            return;
        }
        long waited = android.os.SystemClock.uptimeMillis() - startEndHideRequestedAtMs;
        boolean pageLoading = webView != null && webView.getProgress() < 100;
        if (pageLoading && waited < START_END_HIDE_MAX_WAIT_MS || waited < START_END_HIDE_MIN_DELAY_MS) {
            long remain = Math.max(80L, START_END_HIDE_MIN_DELAY_MS - waited);
            mainHandler.postDelayed(startEndHideRunnable, remain);
            return;
        }
        overlayHidden = true;
        hideOverlayWithFade();
    }

    private void hideOverlayWithFade() {
        if (loadingOverlay == null) {
            return;
        }
        // An overlay that is already not visible is simply set to GONE with no animation.
        if (loadingOverlay.getVisibility() != android.view.View.VISIBLE) {
            loadingOverlay.setVisibility(android.view.View.GONE);
            return;
        }
        loadingOverlay.animate().cancel();
        loadingOverlay.setAlpha(1f);
        loadingOverlay.animate()
            .alpha(0f)
            .setDuration(260)
            .withEndAction(() -> {
                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(android.view.View.GONE);
                    // Alpha is restored after hiding so a later show starts fully opaque.
                    loadingOverlay.setAlpha(1f);
                }
            })
            .start();
    }

    /**
     * Polls every 1.5 s after resume. It hides only when at least 20 s have passed since resume,
     * progress is 100 and the overlay is visible. StartEnd dismissal or a committed hide ends the
     * poll.
     */
    private void dismissOverlayIfPageReadyFallback() {
        if (isFinishing() || startEndDismissed || overlayHidden || loadingOverlay == null || webView == null) {
            return;
        }
        try {
            if (loadingOverlay.getVisibility() != android.view.View.VISIBLE) {
                showLoadingOverlay();
            }
            long elapsed = android.os.SystemClock.uptimeMillis() - resumeOverlayFallbackStartMs;
            boolean pageReady = webView.getProgress() >= 100;
            if (elapsed >= OVERLAY_RESUME_MAX_WAIT_MS && pageReady
                && loadingOverlay.getVisibility() == android.view.View.VISIBLE) {
                startEndDismissed = true;
                overlayHidden = true;
                hideOverlayWithFade();
                return;
            }
            mainHandler.postDelayed(resumeOverlayFallbackRunnable, OVERLAY_RESUME_CHECK_INTERVAL_MS);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        // 尚未收到 StartEnd 时重新显示遮罩
        if (!startEndDismissed) {
            overlayHidden = false;
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(android.view.View.VISIBLE);
            }
        }
        // Tracking the URL actually being loaded lets the fallback tell whether it is already on
        // the bundled entry.
        lastRequestedUrl = url;
        schedulePageLoadFallback();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Takes the larger of the stored and live progress; if still below 100, the overlay state
        // is rechecked 80 ms later.
        lastProgress = Math.max(lastProgress, view.getProgress());
        if (lastProgress >= 100) {
            cancelPageLoadFallback();
        } else {
            mainHandler.postDelayed(this::syncProgressOverlay, 80);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        lastProgress = newProgress;
        if (newProgress >= 100) {
            cancelPageLoadFallback();
        }
    }

    @Override
    public void onRenderProcessTerminated(WebView view, boolean didCrash) {
        // Recreation is posted rather than run inside the callback, so the old WebView is torn
        // down after the callback returns.
        mainHandler.post(this::recreateWebViewAfterCrash);
    }

    @Override
    public void onMainFrameLoadError(WebView view, String failingUrl, String description) {
        mainHandler.post(() -> tryFallbackToBundled("main_frame_error"));
    }

    private void recreateWebViewAfterCrash() {
        if (isFinishing() || webViewContainer == null) {
            return;
        }
        cancelPageLoadFallback();
        mainHandler.removeCallbacks(startEndHideRunnable);
        mainFrameRetryCount = 0;
        startEndDismissed = false;
        overlayHidden = false;
        // The crashed view is stopped, detached and destroyed rather than recycled to the pool;
        // each step's exceptions are swallowed so teardown continues.
        if (webView != null) {
            try {
                webView.stopLoading();
            } catch (Throwable ignored) {
            }
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            try {
                webView.destroy();
            } catch (Throwable ignored) {
            }
            webView = null;
        }
        jsBridge = null;
        // A fresh pooled WebView always loads the resolved entry URL, with the overlay and timeout
        // reset.
        webView = WebViewPool.borrow(this);
        jsBridge = GameWebViewHelper.attachGameBridge(this, webView, this, this);
        EgretJsBridgeHolder.set(jsBridge);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        webViewContainer.addView(webView, 0, lp);
        lastRequestedUrl = EntryUrls.resolve(this);
        showLoadingOverlay();
        schedulePageLoadFallback();
        webView.loadUrl(lastRequestedUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameFullscreen.apply(this, true);
        ForegroundActivityHolder.set(this);
        if (webView != null) {
            try {
                webView.onResume();
                webView.resumeTimers();
                webView.requestLayout();
                if (webViewContainer != null) {
                    webViewContainer.requestLayout();
                }
            } catch (Throwable ignored) {
            }
        }
        // 回到前台后定时检查遮罩是否可以隐藏
        mainHandler.removeCallbacks(resumeOverlayFallbackRunnable);
        resumeOverlayFallbackStartMs = android.os.SystemClock.uptimeMillis();
        mainHandler.postDelayed(resumeOverlayFallbackRunnable, OVERLAY_RESUME_FIRST_CHECK_DELAY_MS);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            GameFullscreen.apply(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Navigates WebView history first; only with no history left does it ask whether to exit.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            ExitConfirmHelper.show(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters and removes every pending runnable before releasing the WebView, so no timer
        // touches a recycled view.
        StartEndOverlayController.unregister();
        mainHandler.removeCallbacks(pageLoadFallbackRunnable);
        mainHandler.removeCallbacks(resumeOverlayFallbackRunnable);
        mainHandler.removeCallbacks(startEndHideRunnable);
        ForegroundActivityHolder.set(null);
        EgretJsBridgeHolder.set(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (webView != null) {
            WebViewPool.recycle(webView);
            webView = null;
        }
        jsBridge = null;
        super.onDestroy();
    }
}
