/*
 * Static entry points that find the foreground Activity and drive TapAuth, handle sign-out
 * messages, and push remaining play time to JS. Login requests are ignored when no Activity is in
 * front or it is finishing. logoutSdkOnly ends compliance before logging out of TapTap, the same
 * order TapAuth uses.
 */
package game.taptap.com.barboom.nextg.taptap;

import android.app.Activity;
import android.widget.Toast;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import game.taptap.com.barboom.nextg.ForegroundActivityHolder;
import game.taptap.com.barboom.nextg.common.PlayerChannel;

/**
 * TapTap 登录相关入口：拉起登录并 {@link TapAuth#login(boolean)}、登出及向 JS 推送状态。
 */
public final class TapTapLoginHelper {

    private TapTapLoginHelper() {}

    public static void requestInteractiveLogin() {
        requestInteractiveLogin(false);
    }

    public static void requestInteractiveLogin(boolean fromLobbySwitch) {
        Activity foreground = ForegroundActivityHolder.get();
        if (foreground == null || foreground.isFinishing()) {
            return;
        }
        // Each request binds a new TapAuth to whichever Activity is in front at call time.
        new TapAuth(foreground).login(fromLobbySwitch);
    }

    /** HYKB 占位：提示暂未接入。 */
    public static void notifyHykbNotImplemented() {
        Activity foreground = ForegroundActivityHolder.get();
        if (foreground == null || foreground.isFinishing()) {
            return;
        }
        Toast.makeText(foreground.getApplicationContext(), "TapTap登录暂未接入", Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理 {@code Signout|channel}：channel 解析为 11 时执行 {@link #logoutSdkOnly()}。
     */
    public static void handleSignoutMessage(String message) {
        if (!message.startsWith("Signout|")) {
            return;
        }
        // The pipe is escaped because split takes a regex. Trailing empty strings are dropped, so
        // "Signout|" yields one part and returns. "Signout|1|2" yields three parts and is
        // rejected. "Signout|abc" passes the length check but fails parsing and is ignored.
        String[] params = message.split("\\|");
        if (params.length != 2) {
            return;
        }
        try {
            int channel = Integer.parseInt(params[1]);
            // Only a channel equal to PlayerChannel.TAPTAP logs out; any other number is ignored.
            if (channel == PlayerChannel.TAPTAP) {
                logoutSdkOnly();
            }
        } catch (NumberFormatException ignored) {
            // channel 非法时忽略
        }
    }

    /**
     * {@code signStatus == 11} 时拉起登录。
     */
    public static void notifySignStatusIfPossible(int signStatus) {
        notifySignStatusIfPossible(signStatus, false);
    }

    public static void notifySignStatusIfPossible(int signStatus, boolean fromLobbySwitch) {
        // Any other status is ignored.
        if (signStatus == 11) {
            requestInteractiveLogin(fromLobbySwitch);
        }
    }

    /**
     * 向 JS 推送 {@code REMAINTIME|age|remain}。
     */
    public static void pushRemainTimeToJs() {
        // Age range and remaining time are both read from the compliance SDK at the moment of the
        // call.
        int remain = TapTapCompliance.getRemainingTime();
        TapTapJs.sendPlain("REMAINTIME|" + TapTapCompliance.getAgeRange() + "|" + remain);
    }

    /** 合规登出 + TapTap 登出。 */
    public static void logoutSdkOnly() {
        TapTapCompliance.exit();
        TapTapLogin.logout();
    }
}
