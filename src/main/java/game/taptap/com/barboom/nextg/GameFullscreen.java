/*
 * Puts an activity into fullscreen by hiding the status and navigation bars in two layers, the
 * window's fullscreen flag and the decor view's system UI flags. With immersive set, it also lets
 * the layout reach into the display cutout on Android P and later, and makes the hidden bars come
 * back only briefly after a swipe.
 */
package game.taptap.com.barboom.nextg;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 全屏：隐藏状态栏与导航栏。游戏页为沉浸式（滑动时系统栏短暂出现后自动隐藏），并铺满刘海区域。
 */
public final class GameFullscreen {

    private GameFullscreen() {
    }

    public static void apply(Activity activity, boolean immersive) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cutout mode field exists only from Android P, so this step is skipped below it, and
        // non-immersive callers keep the default cutout handling.
        if (immersive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (immersive) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
