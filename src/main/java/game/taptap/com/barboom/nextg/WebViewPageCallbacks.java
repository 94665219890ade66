/*
 * Callbacks for the main WebView's page lifecycle: load start, load finish and progress updates,
 * each given the WebView involved.
 */
package game.taptap.com.barboom.nextg;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** 主 WebView 页面生命周期回调。 */
public interface WebViewPageCallbacks {

    void onPageStarted(@NonNull WebView view, @Nullable String url);

    void onPageFinished(@NonNull WebView view, @Nullable String url);

    void onProgressChanged(@NonNull WebView view, int newProgress);
}
