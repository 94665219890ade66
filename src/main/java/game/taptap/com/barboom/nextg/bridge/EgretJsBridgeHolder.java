/*
 * Process-wide weak handle to the current bridge, so native code can push events without keeping
 * the WebView alive. get returns null once the handle is unset or the bridge has been collected.
 */
package game.taptap.com.barboom.nextg.bridge;

import java.lang.ref.WeakReference;

/** 保存当前 WebView 上的 {@link JsBridge}，供原生侧推 externalInterface 时使用。 */
public final class EgretJsBridgeHolder {
    private static WeakReference<JsBridge> ref;

    private EgretJsBridgeHolder() {
    }

    public static void set(JsBridge bridge) {
        ref = bridge == null ? null : new WeakReference<>(bridge);
    }

    public static JsBridge get() {
        return ref != null ? ref.get() : null;
    }
}
