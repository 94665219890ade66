/*
 * Routes channel actions arriving from H5 to the ChannelSdk currently held by ChannelSdkRegistry
 * and reports each outcome through the JsBridge callback. getChannelId and logout answer
 * synchronously on the calling thread. init, login and pay instead hand the SDK a wrapper that
 * reposts results to the main looper. Any exception thrown while dispatching is turned into an
 * error string.
 */
package game.taptap.com.barboom.nextg.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import game.taptap.com.barboom.nextg.bridge.BridgeModule;
import game.taptap.com.barboom.nextg.bridge.JsBridge;

import org.json.JSONObject;

/**
 * JSBridge 模块 {@code channel}：登录 / 支付等（stub 实现在 {@link StubChannelSdk}）。
 *
 * <p>路由：{@link #handle(String, JSONObject, JsBridge.Callback)} 中 {@code switch (action)} 的 case 对应 H5 传入的 {@code action}；
 * 结果经 {@link ChannelSdk.ResultCallback} 在主线程回调 {@link JsBridge.Callback}。
 */
public final class ChannelBridgeModule implements BridgeModule {

    private static final String NAME = "channel";
    /**
     * Application context, so the module does not hold an Activity; it is what the SDK receives on
     * init.
     */
    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ChannelBridgeModule(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void handle(String action, JSONObject params, final JsBridge.Callback callback) {
        // A null action becomes the empty string, which no case matches, so it ends at
        // unknown_action instead of throwing in the string switch.
        String actionName = action != null ? action : "";
        // The registry is read on every call, so an SDK swapped in through ChannelSdkRegistry.set
        // applies from the next action on.
        ChannelSdk sdk = ChannelSdkRegistry.get();
        try {
            switch (actionName) {
                case "getChannelId": {
                    JSONObject out = new JSONObject();
                    out.put("channelId", sdk.getChannelId());
                    callback.success(out);
                    return;
                }

                case "init": {
                    sdk.init(appContext, wrap(callback));
                    return;
                }

                case "login": {
                    sdk.login(wrap(callback));
                    return;
                }

                case "logout": {
                    sdk.logout();
                    callback.success(new JSONObject());
                    return;
                }

                case "pay": {
                    // A missing params object or order field is replaced by an empty JSONObject,
                    // so the SDK never receives a null order.
                    JSONObject order = params != null ? params.optJSONObject("order") : null;
                    if (order == null) {
                        order = new JSONObject();
                    }
                    sdk.pay(order, wrap(callback));
                    return;
                }

                default:
                    callback.error("unknown_action: " + actionName);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            callback.error(msg != null ? msg : "channel_bridge_error");
        }
    }

    /**
     * Adapts SDK callbacks to JsBridge by posting both outcomes to the main looper, whatever
     * thread the SDK calls from. An error becomes the code plus ": message" when a message exists;
     * for example, code taptap_pay_use_h5 with a null message yields just taptap_pay_use_h5.
     */
    private ChannelSdk.ResultCallback wrap(final JsBridge.Callback callback) {
        return new ChannelSdk.ResultCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                main.post(() -> callback.success(data));
            }

            @Override
            public void onError(String code, String message) {
                main.post(() -> callback.error(code + (message != null ? ": " + message : "")));
            }
        };
    }
}
