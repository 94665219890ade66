/*
 * Fallback reply for any bridge message: it echoes the text back as JSON, split at its first pipe,
 * and always answers through the callback.
 */
package game.taptap.com.barboom.nextg.bridge;

import org.json.JSONObject;

public final class DefaultNativeMessageHandler implements NativeMessageHandler {
    @Override
    public void onMessage(String message, JsBridge.Callback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("raw", message);
            // Limit 2 splits only at the first '|'. So "a|b|c" gives head "a" and tail "b|c", and
            // a message with no pipe gives only head, because split always returns at least one
            // element.
            String[] parts = message.split("\\|", 2);
            if (parts.length >= 1) {
                data.put("head", parts[0]);
            }
            if (parts.length == 2) {
                data.put("tail", parts[1]);
            }
            callback.success(data);
        } catch (Exception e) {
            String msg = e.getMessage();
            callback.error(msg != null ? msg : "native_message_error");
        }
    }
}
