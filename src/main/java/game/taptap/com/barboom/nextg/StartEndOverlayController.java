/*
 * Forwards overlay show and hide requests to runnables registered elsewhere, posting them to a
 * main-looper Handler so callers on any thread are handled. A request made before any runnable is
 * registered goes into a single pending slot, and register replays it. Every method synchronizes
 * on the class, which keeps the actions and the slot consistent across threads.
 */
package game.taptap.com.barboom.nextg;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行已注册的覆盖层隐藏/显示回调；回调注册前的请求会被暂存。
 */
public final class StartEndOverlayController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Runnable hideAction;
    private static Runnable showAction;

    /** 回调未注册时暂存的请求，注册后补发，避免先请求再 register 时丢失 */
    private static final int PENDING_NONE = 0;
    private static final int PENDING_HIDE = 1;
    private static final int PENDING_SHOW = 2;
    /**
     * Only the latest request is kept, so a hide followed by a show before registration replays
     * only the show.
     */
    private static int pendingRequest = PENDING_NONE;

    private StartEndOverlayController() {
    }

    /**
     * This overload clears a pending show without posting it and leaves any earlier showAction in
     * place.
     */
    public static synchronized void register(Runnable hide) {
        hideAction = hide;
        int p = pendingRequest;
        pendingRequest = PENDING_NONE;
        if (p == PENDING_HIDE && hide != null) {
            MAIN.post(hide);
        }
    }

    /** 注册隐藏与恢复显示回调 */
    public static synchronized void register(Runnable show, Runnable hide) {
        showAction = show;
        hideAction = hide;
        int p = pendingRequest;
        pendingRequest = PENDING_NONE;
        if (p == PENDING_SHOW && show != null) {
            MAIN.post(show);
        } else if (p == PENDING_HIDE && hide != null) {
            MAIN.post(hide);
        }
    }

    /**
     * After this, new requests go back to the pending slot until the next register.
     */
    public static synchronized void unregister() {
        hideAction = null;
        showAction = null;
    }

    public static synchronized void requestHideFromNative() {
        Runnable r = hideAction;
        if (r == null) {
            pendingRequest = PENDING_HIDE;
            return;
        }
        MAIN.post(r);
    }

    /** 请求把覆盖层恢复为可见 */
    public static synchronized void requestShowFromNative() {
        Runnable r = showAction;
        if (r == null) {
            pendingRequest = PENDING_SHOW;
            return;
        }
        MAIN.post(r);
    }
}
