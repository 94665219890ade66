/*
 * Each override records what it sees and then delegates to Robolectric's shadow, so its URL,
 * history and interface tracking still work alongside the added fields. progress starts at 0, so a
 * page counts as unfinished until a test sets it.
 */
package game.taptap.com.barboom.nextg;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow, also keeping every evaluated script, counting loadUrl calls and
 * answering a settable progress.
 */
@Implements(WebView.class)
public class TestShadowWebView extends ShadowWebView {

    public final List<String> scripts = new ArrayList<>();
    public int progress;
    public int loads;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Counted before delegating, and each call counts, including a repeat of the same URL.
        loads++;
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
