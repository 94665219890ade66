/*
 * Callbacks for the main WebView when a main-frame load fails or its render process ends, with a
 * crash flag.
 */
package game.taptap.com.barboom.nextg;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** 主框架加载失败、渲染进程异常时的回调。 */
public interface WebViewStabilityCallbacks {

    void onMainFrameLoadError(@NonNull WebView view, @Nullable String failingUrl, @Nullable String description);

    void onRenderProcessTerminated(@NonNull WebView view, boolean didCrash);
}
