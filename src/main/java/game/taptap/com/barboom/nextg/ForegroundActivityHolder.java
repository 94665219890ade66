/*
 * Keeps a weak handle to the Activity last passed to set, so other code can reach it without
 * keeping it alive.
 */
package game.taptap.com.barboom.nextg;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 以弱引用持有当前前台 {@link Activity}。
 */
public final class ForegroundActivityHolder {

    private static WeakReference<Activity> ref;

    private ForegroundActivityHolder() {
    }

    public static void set(Activity activity) {
        // Passing null clears the holder, and get then returns null.
        if (activity == null) {
            ref = null;
        } else {
            ref = new WeakReference<>(activity);
        }
    }

    /** 若已被回收则可能为 null。 */
    public static Activity get() {
        return ref != null ? ref.get() : null;
    }
}
