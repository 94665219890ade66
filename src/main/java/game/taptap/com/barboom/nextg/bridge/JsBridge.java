/*
 * Two-way bridge between page script and native code. Script calls postMessage with a JSON
 * request, and the work is moved to the main thread. It then goes to a registered module when
 * "module" is set, or otherwise to the single NativeMessageHandler as a plain string. Each reply
 * is posted back to the main thread and delivered by evaluating script that calls
 * window.__nativeBridgeCallback with an envelope keyed by callbackId. callExternalInterface pushes
 * events the page did not ask for. The modules map is concurrent and the handler field volatile,
 * so they can be set from another thread than the one dispatching.
 */
package game.taptap.com.barboom.nextg.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class JsBridge {
    private static final String INTERFACE_NAME = "NativeBridge";
    private static final String TAG = "EgretBridge";

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by getName(). Registering a second module with the same name replaces the first.
     */
    private final Map<String, BridgeModule> modules = new ConcurrentHashMap<>();
    private volatile NativeMessageHandler nativeMessageHandler;

    /**
     * Each answer is either success or error. The wrappers in this class re-post both to the main
     * thread before delivering.
     */
    public interface Callback {
        void success(JSONObject data);

        void error(String message);
    }

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    public void register(BridgeModule module) {
        modules.put(module.getName(), module);
    }

    public void setNativeMessageHandler(NativeMessageHandler nativeMessageHandler) {
        this.nativeMessageHandler = nativeMessageHandler;
    }

    public static String getJavascriptInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * 原生侧主动调用 JS：{@code window.__nativeCallExternalInterface}（用于热更状态等推送）。
     */
    public void callExternalInterface(final String method, final String data) {
        // A null data becomes an empty string. Both values are quoted as script string literals,
        // so quotes or newlines in them stay inside the literal. A missing page function only logs
        // to the console.
        final String msg = data == null ? "" : data;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String js = "(function(){var mm=" + JSONObject.quote(method)
                            + ";var pp=" + JSONObject.quote(msg)
                            + ";if(typeof window.__nativeCallExternalInterface==='function'){"
                            + "window.__nativeCallExternalInterface(mm,pp);"
                            + "}else{console.error('[EgretBridge] __nativeCallExternalInterface missing');}"
                            + "})()";
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    Log.e(TAG, "callExternalInterface failed", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void postMessage(String rawPayload) {
        // JavascriptInterface methods are called off the main thread, and evaluateJavascript must
        // run on it, hence the post.
        final String payload = rawPayload == null ? "" : rawPayload;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String callbackId = "";
                try {
                    JSONObject req = new JSONObject(payload);
                    callbackId = req.optString("callbackId", "");
                    final String moduleName = req.optString("module", "");
                    // With no module name the request is treated as a plain string message for the
                    // NativeMessageHandler.
                    if (moduleName.isEmpty()) {
                        dispatchEgretStyleMessage(req, callbackId);
                        return;
                    }
                    final String action = req.optString("action", "");
                    JSONObject params = req.optJSONObject("params");
                    // Modules always get a non-null params object.
                    if (params == null) {
                        params = new JSONObject();
                    }
                    BridgeModule module = modules.get(moduleName);
                    if (module == null) {
                        replyError(callbackId, "unknown_module: " + moduleName);
                        return;
                    }
                    final String finalCallbackId = callbackId;
                    module.handle(action, params, new Callback() {
                        @Override
                        public void success(JSONObject data) {
                            // Modules may answer from any thread, so delivery is posted back to
                            // the main thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deliver(finalCallbackId, data, null);
                                }
                            });
                        }

                        @Override
                        public void error(String message) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deliver(finalCallbackId, null, message);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Any failure, whether unparseable JSON or an exception from a module's
                    // handle, is answered as invalid_payload with the exception text. Without a
                    // callbackId nothing is sent.
                    try {
                        JSONObject req = new JSONObject(payload);
                        callbackId = req.optString("callbackId", "");
                    } catch (Exception ignored) {
                    }
                    replyError(callbackId, "invalid_payload: " + e.getMessage());
                }
            }
        });
    }

    private void dispatchEgretStyleMessage(JSONObject req, String callbackId) {
        // The text comes from "message", or from "payload" when that is empty.
        String message = req.optString("message", "");
        if (message.isEmpty()) {
            message = req.optString("payload", "");
        }
        if (message.isEmpty()) {
            replyError(callbackId, "missing_message");
            return;
        }
        // The volatile field is read once so the null check and the call use the same handler.
        NativeMessageHandler handler = nativeMessageHandler;
        if (handler == null) {
            replyError(callbackId, "native_message_handler_not_set");
            return;
        }
        handler.onMessage(message, new Callback() {
            @Override
            public void success(JSONObject data) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(callbackId, data, null);
                    }
                });
            }

            @Override
            public void error(String errorMessage) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(callbackId, null, errorMessage);
                    }
                });
            }
        });
    }

    private void replyError(String callbackId, String message) {
        deliver(callbackId, null, message);
    }

    private void deliver(String callbackId, JSONObject data, String errorMessage) {
        // Requests without a callbackId are fire-and-forget, and no reply is ever sent.
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        try {
            // The envelope is {callbackId, ok:true, data} or {callbackId, ok:false, error}. A null
            // data is sent as an empty object.
            JSONObject envelope = new JSONObject();
            envelope.put("callbackId", callbackId);
            if (errorMessage != null) {
                envelope.put("ok", false);
                envelope.put("error", errorMessage);
            } else {
                envelope.put("ok", true);
                envelope.put("data", data == null ? new JSONObject() : data);
            }
            // JSON text is a valid script expression, so the envelope is embedded directly. If the
            // page has no __nativeBridgeCallback, the reply is dropped silently.
            String js = "(function(){var id=" + JSONObject.quote(callbackId) + ";var payload=" + envelope.toString() + ";"
                    + "if(window.__nativeBridgeCallback)window.__nativeBridgeCallback(id,payload);"
                    + "})()";
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
    }
}
