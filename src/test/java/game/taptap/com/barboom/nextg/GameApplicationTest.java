/*
 * Checks what the application sets up at start-up by reading private statics of the WebView pool
 * and preloader through reflection. It expects a crash handler installed as the default, one
 * pooled WebView left after the full preload took the other, and a preloaded page that the game
 * screen adopts with no second load and with the same bridge object. A second test throws on a
 * worker thread and reads the crash record file.
 */
package game.taptap.com.barboom.nextg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;

import game.taptap.com.barboom.nextg.bridge.EgretJsBridgeHolder;
import game.taptap.com.barboom.nextg.crash.CrashHandler;
import game.taptap.com.barboom.nextg.webview.WebViewPool;
import game.taptap.com.barboom.nextg.webview.WebViewPreloader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What GameApplication starts, and the crash record. */
public class GameApplicationTest extends GameTest {

    @Test
    public void startUpWarmsThePoolAndTheFullPreloadThatTheGameScreenThenUses() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(WebViewPool.isPoolEnabled());
        // poolSize 2 in webview_preload_config.json, one of them taken by the full preload.
        assertEquals(1, ReflectionHelpers.<ArrayDeque<?>>getStaticField(WebViewPool.class, "POOL").size());
        WebView preloaded = ReflectionHelpers.getStaticField(WebViewPreloader.class, "preloaded");
        assertEquals("file:///android_asset/www/index.html", shadowWeb(preloaded).getLastLoadedUrl());
        // The load count is kept so the later check proves MainActivity reused the page rather
        // than calling loadUrl again.
        int loads = shadowWeb(preloaded).loads;

        MainActivity main = launchGame();
        assertSame(preloaded, webView(main));
        assertEquals(loads, shadowWeb(preloaded).loads);
        assertSame(shadowWeb(preloaded).getJavascriptInterface("NativeBridge"),
                EgretJsBridgeHolder.get());
    }

    @Test
    public void anUncaughtExceptionIsRecordedThenPassedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            // The recording handler is set before install so CrashHandler finds it as the handler
            // to pass crashes on to; the finally block puts the original default back for other
            // tests.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            CrashHandler.install(app);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "game-worker");
            thread.start();
            // join waits until the thread has died and both handlers have run before the record
            // file is read.
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String record = new String(Files.readAllBytes(CrashHandler.getLastCrashFile(app).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(record.startsWith("time="));
        assertTrue(record.contains("thread=game-worker"));
        assertTrue(record.contains("java.lang.IllegalStateException: boom"));
        assertEquals("boom", passedOn.get(0).getMessage());
    }
}
