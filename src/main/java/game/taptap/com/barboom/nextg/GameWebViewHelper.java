/*
 * Prepares a WebView to host the game page and links it to a JsBridge. attachGameBridge creates
 * the bridge, sets its native message handler and registers the hot-update, channel and security
 * modules. It then calls configureForLocalGame, which installs the bridge as a JavaScript
 * interface, applies the base settings and sets the Chrome and view clients. The shorter overloads
 * pass null for the page or stability callbacks, and each callback is null-checked before it is
 * used.
 */
package game.taptap.com.barboom.nextg;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import game.taptap.com.barboom.nextg.bridge.GameNativeMessageHandler;
import game.taptap.com.barboom.nextg.bridge.JsBridge;
import game.taptap.com.barboom.nextg.channel.ChannelBridgeModule;
import game.taptap.com.barboom.nextg.hotupdate.HotUpdateBridgeModule;
import game.taptap.com.barboom.nextg.security.SecurityBridgeModule;

/**
 * WebView 通用配置：JS、DOM 存储、硬件加速图层、绑定 {@link JsBridge}。
 * 页面加载状态通过 {@link WebViewPageCallbacks} 回调给调用方。
 */
public final class GameWebViewHelper {

    /** 纯黑背景 */
    public static final int GAME_BACKGROUND_COLOR = 0xFF000000;

    private GameWebViewHelper() {
    }

    /**
     * Same as the full overload, with no page or stability callbacks.
     */
    public static void configureForLocalGame(WebView webView, JsBridge jsBridge) {
        configureForLocalGame(webView, jsBridge, null);
    }

    /**
     * @param pageCallbacks {@code null} 表示不关心进度/页面开始结束
     */
    public static void configureForLocalGame(
            WebView webView,
            JsBridge jsBridge,
            WebViewPageCallbacks pageCallbacks) {
        configureForLocalGame(webView, jsBridge, pageCallbacks, null);
    }

    /**
     * @param stabilityCallbacks 非 {@code null} 时：主框加载错误、渲染进程退出时回调
     */
    public static void configureForLocalGame(
            WebView webView,
            JsBridge jsBridge,
            WebViewPageCallbacks pageCallbacks,
            WebViewStabilityCallbacks stabilityCallbacks) {
        // Objects added with addJavascriptInterface become visible to scripts only from the next
        // page load, so this whole method has to run before the caller loads the entry URL.
        installJavascriptInterface(webView, jsBridge);
        applyBaseSettings(webView);
        bindPageClients(webView, jsBridge, pageCallbacks, stabilityCallbacks);
    }

    /** 仅挂载 JS → Java 桥（可与外层 WebViewClient 自行组合）。 */
    public static void installJavascriptInterface(WebView webView, JsBridge jsBridge) {
        // The name page scripts use to reach the bridge comes from JsBridge, so native and script
        // code share one value.
        webView.addJavascriptInterface(jsBridge, JsBridge.getJavascriptInterfaceName());
    }

    /** 进度等通用回调；SSL 拒绝等默认行为；应用默认 {@code WebChromeClient} / {@code WebViewClient}. */
    public static void bindPageClients(
            WebView webView,
            JsBridge jsBridge,
            WebViewPageCallbacks pageCallbacks) {
        // Delegates with no stability callbacks, so main-frame errors are only logged and
        // render-process exits are not reported to anyone.
        bindPageClients(webView, jsBridge, pageCallbacks, null);
    }

    @SuppressWarnings("unused")
    public static void bindPageClients(
            WebView webView,
            JsBridge jsBridge,
            WebViewPageCallbacks pageCallbacks,
            WebViewStabilityCallbacks stabilityCallbacks) {
        // Both clients replace any that were set before; a caller that sets its own client after
        // this call drops these hooks.
        webView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        if (pageCallbacks != null) {
                            pageCallbacks.onProgressChanged(view, newProgress);
                        }
                    }
                });
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        if (pageCallbacks != null) {
                            // A null url is passed on as an empty string, so page callbacks never
                            // receive null.
                            pageCallbacks.onPageStarted(view, url != null ? url : "");
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (pageCallbacks != null) {
                            pageCallbacks.onPageFinished(view, url != null ? url : "");
                        }
                    }

                    @Override
                    public void onReceivedError(
                            WebView view,
                            WebResourceRequest request,
                            WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // Failures of subresources and subframes are ignored; only a failed
                        // main-frame load is logged and reported.
                        if (!request.isForMainFrame()) {
                            return;
                        }
                        Log.e("WebViewGame", "onReceivedError: " + error.getDescription());
                        if (stabilityCallbacks != null) {
                            // A null URL or description becomes an empty string before it reaches
                            // the stability callback.
                            String failingUrl =
                                    request.getUrl() != null
                                            ? request.getUrl().toString()
                                            : "";
                            String description =
                                    error.getDescription() != null
                                            ? error.getDescription().toString()
                                            : "";
                            stabilityCallbacks.onMainFrameLoadError(view, failingUrl, description);
                        }
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onReceivedError(
                            WebView view,
                            int errorCode,
                            String description,
                            String failingUrl) {
                        // Only delegates to the base class; nothing is logged or reported from
                        // this older callback.
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // 主路径已由 API 23+ onReceivedError 覆盖
                    }

                    @Override
                    public boolean onRenderProcessGone(
                            WebView view, RenderProcessGoneDetail detail) {
                        // When this returns true, WebView treats the lost renderer as handled and
                        // the app process keeps running. This WebView can no longer be used, so
                        // the stability callback is where the caller must drop or recreate it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean crash = detail.didCrash();
                            Log.w("WebViewGame", "onRenderProcessGone didCrash=" + crash);
                            if (stabilityCallbacks != null) {
                                stabilityCallbacks.onRenderProcessTerminated(view, crash);
                            }
                            return true;
                        }
                        // Taken only below API 26, where the base implementation decides the
                        // outcome.
                        return super.onRenderProcessGone(view, detail);
                    }

                    @Override
                    public void onReceivedSslError(
                            WebView view, SslErrorHandler handler, SslError error) {
                        // Every SSL error cancels the load; no path calls proceed.
                        Log.w("WebViewGame", "SSL error rejected: " + error);
                        handler.cancel();
                    }
                });
    }

    private static void applyBaseSettings(WebView webView) {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // LOAD_DEFAULT lets cached responses be used according to their HTTP cache headers.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Lets game audio and video start without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // 关闭预渲染
        s.setOffscreenPreRaster(false);
        // Draws through a hardware layer over a black background, so areas the page has not yet
        // painted show black rather than white.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(GAME_BACKGROUND_COLOR);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * {@link JsBridge} 默认消息处理 + 热更/通道/安全模块，并完成 WebView 配置。
     */
    public static JsBridge attachGameBridge(Context context, WebView webView,
            WebViewPageCallbacks pageCallbacks) {
        return attachGameBridge(context, webView, pageCallbacks, null);
    }

    public static JsBridge attachGameBridge(
            Context context,
            WebView webView,
            WebViewPageCallbacks pageCallbacks,
            WebViewStabilityCallbacks stabilityCallbacks) {
        // The handler and all three modules are attached before configureForLocalGame exposes the
        // bridge to JavaScript.
        final JsBridge jsBridge = new JsBridge(webView);
        jsBridge.setNativeMessageHandler(new GameNativeMessageHandler());
        jsBridge.register(new HotUpdateBridgeModule(context));
        jsBridge.register(new ChannelBridgeModule(context));
        jsBridge.register(new SecurityBridgeModule(context));
        // Loading the entry URL is left to the caller; the returned bridge is the same instance
        // installed on the WebView.
        GameWebViewHelper.configureForLocalGame(webView, jsBridge, pageCallbacks, stabilityCallbacks);
        return jsBridge;
    }
}
