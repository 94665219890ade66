/*
 * Channel SDK for the taptap id that hands login and logout to TapTapLoginHelper and leaves
 * payment to H5 by failing pay with taptap_pay_use_h5 on every call. Results are posted to the
 * main looper through runCallback, the same way StubChannelSdk delivers them.
 */
package game.taptap.com.barboom.nextg.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import game.taptap.com.barboom.nextg.taptap.TapTapLoginHelper;

import org.json.JSONObject;

/**
 * TapTap 渠道：登录交给 {@link TapTapLoginHelper}；支付不在此处理，返回 {@code taptap_pay_use_h5} 交由 H5。
 */
public final class TapTapChannelSdk implements ChannelSdk {

    private static final String CHAN = "taptap";

    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public String getChannelId() {
        return CHAN;
    }

    @Override
    public void init(Context context, final ResultCallback callback) {
        runCallback(callback, true, new JSONObject(), null, null);
    }

    @Override
    public void login(final ResultCallback callback) {
        // The success result is posted right after the login request on the same main-looper
        // handler, so it runs after the request has started. It carries empty data, confirming
        // only that login was requested.
        main.post(TapTapLoginHelper::requestInteractiveLogin);
        runCallback(callback, true, new JSONObject(), null, null);
    }

    @Override
    public void logout() {
        // Runs synchronously on the caller's thread, unlike login, which is posted to the main
        // looper.
        TapTapLoginHelper.logoutSdkOnly();
    }

    @Override
    public void pay(JSONObject order, final ResultCallback callback) {
        // A null message means the bridge reports the bare code taptap_pay_use_h5.
        runCallback(callback, false, null, "taptap_pay_use_h5", null);
    }

    private void runCallback(
        final ResultCallback callback,
        final boolean success,
        final JSONObject data,
        final String errCode,
        final String errMsg) {
        if (callback == null) {
            return;
        }
        main.post(() -> {
            if (success) {
                callback.onSuccess(data != null ? data : new JSONObject());
            } else {
                callback.onError(errCode != null ? errCode : "error", errMsg);
            }
        });
    }
}
