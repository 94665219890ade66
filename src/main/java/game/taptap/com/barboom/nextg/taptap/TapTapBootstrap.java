/*
 * Initialises the TapTap SDK once per process and registers the compliance callback that turns
 * compliance results into messages for JS. initIfNeeded uses double-checked locking on a volatile
 * flag, so concurrent callers run setup at most once. The flag is set only after the callback is
 * registered. Result code 500 with a current account sends a login payload and then the age and
 * remaining time. Every other path ends in a SIGNOUT message, and non-500 results also log out the
 * SDK session and show a toast on the foreground Activity.
 */
package game.taptap.com.barboom.nextg.taptap;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.Toast;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.compilance.TapTapComplianceCallback;
import com.taptap.sdk.compilance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapLanguage;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import game.taptap.com.barboom.nextg.ForegroundActivityHolder;
import game.taptap.com.barboom.nextg.R;

import java.util.Map;

public final class TapTapBootstrap {

    private static final String TAG = "TapTapBootstrap";
    /**
     * Volatile so the unlocked first check sees a write made inside the lock by another thread.
     */
    private static volatile boolean initialized;

    private TapTapBootstrap() {}

    public static void initIfNeeded(Application application) {
        if (initialized) {
            return;
        }
        synchronized (TapTapBootstrap.class) {
            // A thread that waited on the lock while another finished setup returns here without
            // initialising again.
            if (initialized) {
                return;
            }
            // The SDK debug option follows the manifest's debuggable flag.
            boolean debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            String versionName = "";
            // If the version cannot be read, versionName stays empty and setup continues.
            try {
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                if (packageInfo != null && packageInfo.versionName != null) {
                    versionName = packageInfo.versionName;
                }
            } catch (Throwable ignored) {}
            TapTapSdkOptions options = new TapTapSdkOptions(
                    application.getString(R.string.taptap_client_id),
                    application.getString(R.string.taptap_client_token),
                    0,
                    "TapTap",
                    versionName,
                    false,
                    false,
                    null,
                    null,
                    debuggable,
                    TapTapLanguage.ZH_HANS);
            TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(false, true);
            // The callback is registered after SDK init and before the flag is set. Any caller
            // that sees initialized as true therefore has both in place.
            TapTapSdk.init(application, options, complianceOptions);
            TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
                @Override
                public void onComplianceResult(int code, Map<String, ?> extraData) {
                    // The account is read when the result arrives, so it reflects the session
                    // current at that moment.
                    TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                    Log.i(TAG, "onComplianceResult code=" + code);
                    if (code == 500) {
                        if (account != null) {
                            int age = TapTapCompliance.getAgeRange();
                            int remain = TapTapCompliance.getRemainingTime();
                            String msg = TapTapLoginPayload.buildMessage(account, age, remain);
                            // buildMessage returns null when the token lacks kid or mac_key, or
                            // when building fails. That case is treated like a missing account.
                            if (msg != null) {
                                TapTapJs.sendPlain(msg);
                                // The login payload goes out before the age and remaining-time
                                // message.
                                TapTapJs.sendPlain("TAPTAP_ANTI_INFO|" + age + "|" + remain);
                            } else {
                                Log.w(TAG, "TapTap login access token missing");
                                TapTapJs.sendPlain("SIGNOUT|" + TapTapChannelMsg.TAPTAP_ANTIADDICTION + "|3");
                            }
                        } else {
                            TapTapJs.sendPlain("SIGNOUT|" + TapTapChannelMsg.TAPTAP_ANTIADDICTION + "|3");
                        }
                    } else {
                        if (account != null) {
                            // Only the SDK session is cleared here; JS learns of it from the
                            // SIGNOUT sent below.
                            TapTapLoginHelper.logoutSdkOnly();
                        }
                        Activity foreground = ForegroundActivityHolder.get();
                        // With no usable foreground Activity the toast is skipped, but the SIGNOUT
                        // is still sent.
                        if (foreground != null && !foreground.isFinishing()) {
                            Toast.makeText(
                                    foreground.getApplicationContext(),
                                    "请在TapTap平台退出当前登录账号再进行尝试",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        TapTapJs.sendPlain("SIGNOUT|" + TapTapChannelMsg.TAPTAP_ANTIADDICTION + "|3");
                    }
                }
            });
            initialized = true;
        }
    }
}
