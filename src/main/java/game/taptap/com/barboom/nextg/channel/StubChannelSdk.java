/*
 * Stands in for a real channel SDK under the id stub. init and pay succeed with an empty object,
 * login succeeds with fixed userId and token values, and logout does nothing. Each result goes
 * through runCallback, which posts it to the main looper, so callers receive answers
 * asynchronously.
 */
package game.taptap.com.barboom.nextg.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 无第三方 SDK 时的占位：所有调用（经主线程）回调成功或返回 stub 数据。
 */
public final class StubChannelSdk implements ChannelSdk {

    private static final String CHAN = "stub";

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
        try {
            JSONObject data = new JSONObject();
            data.put("userId", "stub_user");
            data.put("token", "stub_token");
            runCallback(callback, true, data, null, null);
        } catch (Exception e) {
            // If building the login data throws, the failure is reported with code init_error and
            // the exception message.
            runCallback(callback, false, null, "init_error", e.getMessage());
        }
    }

    @Override
    public void pay(JSONObject order, final ResultCallback callback) {
        runCallback(callback, true, new JSONObject(), null, null);
    }

    /**
     * Shared result path: success delivers data, or an empty object when data is null; failure
     * delivers errCode, or "error" when it is null.
     */
    private void runCallback(
        final ResultCallback callback,
        final boolean success,
        final JSONObject data,
        final String errCode,
        final String errMsg) {
        // A null callback means the caller wants no result, so nothing is posted.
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

    @Override
    public void logout() {}
}
