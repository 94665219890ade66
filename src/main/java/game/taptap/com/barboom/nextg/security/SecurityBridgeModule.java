/*
 * Serves the bridge module named "security". Its one action, getIntegrity, answers with package
 * name, version code and name, the signing certificate digest and the installer package, the last
 * two taken from AppIntegrity. Unknown actions and any exception are reported through
 * callback.error and never thrown to the bridge.
 */
package game.taptap.com.barboom.nextg.security;

import android.content.Context;
import android.content.pm.PackageInfo;

import game.taptap.com.barboom.nextg.bridge.BridgeModule;
import game.taptap.com.barboom.nextg.bridge.JsBridge;

import org.json.JSONObject;

public final class SecurityBridgeModule implements BridgeModule {

    private static final String NAME = "security";

    private final Context appContext;

    public SecurityBridgeModule(Context context) {
        // Keeping the application context means the module does not hold on to an Activity passed
        // in by the caller.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void handle(String action, JSONObject data, JsBridge.Callback callback) {
        // A null action becomes empty so the string switch cannot throw NullPointerException. It
        // then reaches default and reports "unknown_action: ".
        if (action == null) {
            action = "";
        }
        try {
            switch (action) {
                case "getIntegrity": {
                    JSONObject result = new JSONObject();
                    result.put("packageName", appContext.getPackageName());
                    PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                    // versionCode is the deprecated int field. A NameNotFoundException from
                    // getPackageInfo lands in the catch below and is reported as an error.
                    result.put("versionCode", info.versionCode);
                    result.put("versionName", info.versionName);
                    result.put("signingCertSha256", AppIntegrity.getSigningCertSha256Hex(appContext));
                    String installer = AppIntegrity.getInstallerPackageName(appContext);
                    // JSONObject.NULL keeps the key present with a JSON null, because put with a
                    // Java null would remove the key.
                    result.put("installerPackageName", installer != null ? installer : JSONObject.NULL);
                    result.put("debugBuild", false);
                    callback.success(result);
                    break;
                }
                default:
                    callback.error("unknown_action: " + action);
                    break;
            }
        } catch (Exception e) {
            String m = e.getMessage();
            callback.error(m != null ? m : "security_bridge_error");
        }
    }
}
