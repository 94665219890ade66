package game.taptap.com.barboom.nextg.channel;

import android.content.Context;

import org.json.JSONObject;

/**
 * 与渠道相关的能力抽象（SDK 版本多样时，在此层适配）。
 *
 * <p>JSBridge 入口见 {@link ChannelBridgeModule}：action 为 {@code getChannelId} / {@code init} / {@code login} / {@code logout} / {@code pay}。
 */
public interface ChannelSdk {

    /** 渠道 id（如 {@code taptap}、{@code stub}） */
    String getChannelId();

    void init(Context context, ResultCallback callback);

    void login(ResultCallback callback);

    /** {@code args.order}：由 H5 传入，具体字段由各渠道 SDK 约定 */
    void pay(JSONObject order, ResultCallback callback);

    /** 退出/清理本地会话（按渠道实现；无操作亦可） */
    void logout();

    interface ResultCallback {
        void onSuccess(JSONObject data);

        void onError(String code, String message);
    }
}
