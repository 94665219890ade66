/*
 * Application entry point that installs the crash handler before the WebView warm-up and the
 * asynchronous hot-update prefetch, so it is already in place when those run.
 */
package game.taptap.com.barboom.nextg;

import android.app.Application;

import game.taptap.com.barboom.nextg.crash.CrashHandler;
import game.taptap.com.barboom.nextg.hotupdate.HotUpdateBootstrap;
import game.taptap.com.barboom.nextg.webview.WebViewPreloader;

/**
 * 启动早期：先装载崩溃记录，再预热 WebView，随后异步预取热更包。
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.install(this);
        WebViewPreloader.warmFromConfig(this);
        HotUpdateBootstrap.tryPrefetchAsync(this);
    }
}
