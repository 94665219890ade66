/*
 * Every TapTap status message reaches JS through sendPlain. When EgretJsBridgeHolder has no
 * bridge, the message is dropped silently, with no queue or retry.
 */
package game.taptap.com.barboom.nextg.taptap;

import android.util.Base64;

import game.taptap.com.barboom.nextg.bridge.EgretJsBridgeHolder;
import game.taptap.com.barboom.nextg.bridge.JsBridge;

import java.nio.charset.StandardCharsets;

/**
 * 将消息按 UTF-8 做 Base64 编码后经 sendToJS 下发给 JS。
 */
public final class TapTapJs {

    private TapTapJs() {}

    public static void sendPlain(String plain) {
        JsBridge bridge = EgretJsBridgeHolder.get();
        if (bridge == null) {
            return;
        }
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps the payload on one line, whereas default Base64 inserts line breaks every
        // 76 characters.
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        bridge.callExternalInterface("sendToJS", encoded);
    }
}
