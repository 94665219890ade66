/*
 * Drives TapTap login for one Activity. login either signs in with the public_profile scope, or,
 * when an account already exists, starts compliance directly with its openId. A failed login is
 * sent to JS as a SIGNOUT message ending in 1, and a cancelled one as a message ending in 2.
 * Compliance outcomes arrive in the callback registered by TapTapBootstrap, not here.
 */
package game.taptap.com.barboom.nextg.taptap;

import android.app.Activity;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

/**
 * 拉起 TapTap 登录；已登录时直接启动合规认证。
 */
public final class TapAuth {

    private final Activity activity;

    public TapAuth(Activity activity) {
        this.activity = activity;
    }

    public TapTapAccount chkStatus() {
        return TapTapLogin.getCurrentTapAccount();
    }

    public void login() {
        login(false);
    }

    public void login(boolean fromLobbySwitch) {
        String[] permissions = new String[] {"public_profile"};
        TapTapAccount account = chkStatus();
        // From the lobby switch, an existing session is torn down first (compliance exit, then
        // logout). account is then cleared so the fresh-login branch runs.
        if (fromLobbySwitch && account != null) {
            TapTapCompliance.exit();
            TapTapLogin.logout();
            account = null;
        }
        if (account == null) {
            TapTapLogin.loginWithScopes(activity, permissions, new TapTapCallback<TapTapAccount>() {
                @Override
                public void onSuccess(TapTapAccount account) {
                    // Compliance is keyed by the new account's openId. Its result is delivered to
                    // the compliance callback, not to this login callback.
                    TapTapCompliance.startup(activity, account.getOpenId());
                }

                @Override
                public void onFail(TapTapException exception) {
                    TapTapJs.sendPlain("SIGNOUT|" + TapTapChannelMsg.TAPTAP_ANTIADDICTION + "|1");
                }

                @Override
                public void onCancel() {
                    TapTapJs.sendPlain("SIGNOUT|" + TapTapChannelMsg.TAPTAP_ANTIADDICTION + "|2");
                }
            });
        } else {
            TapTapCompliance.startup(activity, account.getOpenId());
        }
    }

    public void logout() {
        TapTapCompliance.exit();
        TapTapLogin.logout();
    }
}
