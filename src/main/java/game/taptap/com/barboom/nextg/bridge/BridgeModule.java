/*
 * Contract for a named module that takes an action with JSON params and answers through a
 * callback.
 */
package game.taptap.com.barboom.nextg.bridge;

import org.json.JSONObject;

public interface BridgeModule {
    String getName();
    void handle(String action, JSONObject params, JsBridge.Callback callback);
}
