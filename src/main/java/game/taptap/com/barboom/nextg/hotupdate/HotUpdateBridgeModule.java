/*
 * Exposes hot-update state and operations to H5 under the hotUpdate module name. getVersion,
 * getStatus and getEntryUrl read HotUpdateManager, PackageManager, ChannelSdkRegistry and
 * HotUpdateTrustConfig and answer synchronously. fetchManifest and check resolve manifest URLs
 * from params, start HotUpdateManager's asynchronous calls and post the results back to the main
 * looper. rollback reports the applied version from a completion runnable it hands to
 * HotUpdateManager. Exceptions thrown before handle returns become an error string in the outer
 * catch.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import game.taptap.com.barboom.nextg.bridge.BridgeModule;
import game.taptap.com.barboom.nextg.bridge.JsBridge;
import game.taptap.com.barboom.nextg.channel.ChannelSdkRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSBridge 模块 {@code hotUpdate}。
 * <p>action：{@code getVersion} / {@code getStatus} / {@code getEntryUrl} / {@code fetchManifest} / {@code check} / {@code rollback}；
 * {@code fetchManifest} 与 {@code check} 需在参数中提供 {@code manifestUrls} 或 {@code manifestUrl}。
 */
public final class HotUpdateBridgeModule implements BridgeModule {

    private static final String NAME = "hotUpdate";

    /**
     * Application context, so the asynchronous work started here holds no Activity.
     */
    private final Context appContext;
    /**
     * Moves fetchManifest and check results onto the main looper before the JS callback runs.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public HotUpdateBridgeModule(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Turns params into a manifest URL array. A non-empty manifestUrls array wins, with each entry
     * trimmed and blanks dropped. Otherwise a non-blank manifestUrl yields a single-element array,
     * and otherwise the array is empty, which callers treat as a missing argument.
     */
    private static String[] resolveManifestUrls(JSONObject params) {
        if (params == null) {
            return new String[0];
        }
        JSONArray arr = params.optJSONArray("manifestUrls");
        // Once the array has any element, manifestUrl is never consulted, even if every entry was
        // blank; manifestUrls [" "] with manifestUrl "a" yields an empty array.
        if (arr != null && arr.length() > 0) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "").trim();
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
            return out.toArray(new String[0]);
        }
        String single = params.optString("manifestUrl", "").trim();
        if (!single.isEmpty()) {
            return new String[] {single};
        }
        return new String[0];
    }

    /**
     * Copies the manifest fields H5 needs into data. Optional strings that are null are stored as
     * JSONObject.NULL so their keys still appear as JSON null, and deltas are reduced to a count.
     */
    private static void putManifestSummary(JSONObject data, HotUpdateManifest m) throws Exception {
        data.put("remoteVersion", m.version);
        data.put("resourceVersionName", m.resourceVersionName != null ? m.resourceVersionName : JSONObject.NULL);
        JSONArray packageUrls = new JSONArray();
        for (String u : m.packageUrls) {
            packageUrls.put(u);
        }
        data.put("packageUrls", packageUrls);
        data.put("minAppVersionCode", m.minAppVersionCode);
        data.put("maxAppVersionCode", m.maxAppVersionCode);
        data.put("releaseNotes", m.releaseNotes != null ? m.releaseNotes : JSONObject.NULL);
        data.put("deltaCount", m.deltas.size());
        JSONArray ch = new JSONArray();
        for (String c : m.channels) {
            ch.put(c);
        }
        data.put("channels", ch);
        data.put("rolloutPercent", m.rolloutPercent);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void handle(String action, JSONObject params, final JsBridge.Callback callback) {
        try {
            // A null action maps to the empty string and ends at unknown_action.
            String actionName = action != null ? action : "";
            switch (actionName) {
                case "getVersion": {
                    JSONObject out = new JSONObject();
                    out.put("appliedVersion", HotUpdateManager.getAppliedVersion(appContext));
                    callback.success(out);
                    return;
                }
                // Extends getVersion's single field with the last remote version, the last check
                // time, the installed app version, the active channel id and the signature
                // setting.
                case "getStatus": {
                    JSONObject out = new JSONObject();
                    out.put("appliedVersion", HotUpdateManager.getAppliedVersion(appContext));
                    out.put("lastRemoteVersion", HotUpdateManager.getLastKnownRemoteVersion(appContext));
                    out.put("lastCheckTimeMs", HotUpdateManager.getLastCheckTimeMs(appContext));
                    // Looks up the app's own package for its version code and name; if the lookup
                    // fails, the outer catch sends the failure as an error.
                    PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                    out.put("appVersionCode", info.versionCode);
                    out.put("appVersionName", info.versionName);
                    out.put("channelId", ChannelSdkRegistry.get().getChannelId());
                    // Loads the trust config on each call and reports only whether manifest
                    // signatures are verified.
                    out.put("verifyManifestSignature", HotUpdateTrustConfig.load(appContext).verifyManifestSignature);
                    callback.success(out);
                    return;
                }
                case "getEntryUrl": {
                    JSONObject out = new JSONObject();
                    String e = HotUpdateManager.getHotEntryUrlOrNull(appContext);
                    // A missing hot entry is sent as JSON null rather than leaving the key out.
                    out.put("hotEntryUrl", e == null ? JSONObject.NULL : e);
                    callback.success(out);
                    return;
                }
                case "fetchManifest": {
                    String[] urls = resolveManifestUrls(params);
                    // Without a usable manifest URL the action fails at once, before anything
                    // asynchronous starts.
                    if (urls.length == 0) {
                        callback.error("missing_manifestUrl_or_manifestUrls");
                        return;
                    }
                    HotUpdateManager.fetchManifestAsync(
                            appContext,
                            urls,
                            new HotUpdateManager.ManifestListener() {
                                @Override
                                public void onManifest(HotUpdateManifest manifest) {
                                    // The summary is built inside the posted runnable, outside
                                    // handle's try block, so it needs its own catch to turn a JSON
                                    // failure into callback.error.
                                    main.post(
                                            () -> {
                                                try {
                                                    JSONObject out = new JSONObject();
                                                    putManifestSummary(out, manifest);
                                                    callback.success(out);
                                                } catch (Exception e) {
                                                    callback.error(e.getMessage() != null ? e.getMessage() : "callback_error");
                                                }
                                            });
                                }

                                @Override
                                public void onError(String message) {
                                    // Manifest errors are forwarded unchanged, also on the main
                                    // looper.
                                    main.post(() -> callback.error(message));
                                }
                            });
                    return;
                }
                case "rollback": {
                    // HotUpdateManager runs the completion runnable itself; it is not posted here.
                    // The runnable reads the applied version after the rollback, so it reports the
                    // version left in place, and falls back to callback_error when a failure has
                    // no message.
                    HotUpdateManager.rollbackToBundledAssets(
                            appContext,
                            () -> {
                                try {
                                    JSONObject out = new JSONObject();
                                    out.put("appliedVersion", HotUpdateManager.getAppliedVersion(appContext));
                                    callback.success(out);
                                } catch (Exception e) {
                                    callback.error(e.getMessage() != null ? e.getMessage() : "callback_error");
                                }
                            });
                    return;
                }
                case "check": {
                    String[] urls = resolveManifestUrls(params);
                    if (urls.length == 0) {
                        callback.error("missing_manifestUrl_or_manifestUrls");
                        return;
                    }
                    // bundledResourceVersion is an optional hint passed through to
                    // checkAndApplyAsync; it is 0 when params or the field are absent.
                    int baseHint = params != null
                            ? params.optInt("bundledResourceVersion", 0)
                            : 0;
                    HotUpdateManager.checkAndApplyAsync(
                            appContext,
                            urls,
                            baseHint,
                            new HotUpdateManager.Listener() {
                                @Override
                                public void onProgress(String message) {
                                    /* 进度不转发给 JS */
                                }

                                @Override
                                public void onSuccess(int appliedResourceVersion) {
                                    // Reports the resource version HotUpdateManager says it
                                    // applied, posted to the main looper in the same way as
                                    // errors.
                                    main.post(
                                            () -> {
                                                try {
                                                    JSONObject out = new JSONObject();
                                                    out.put("appliedVersion", appliedResourceVersion);
                                                    callback.success(out);
                                                } catch (Exception e) {
                                                    callback.error(e.getMessage() != null ? e.getMessage() : "callback_error");
                                                }
                                            });
                                }

                                @Override
                                public void onError(String message) {
                                    main.post(() -> callback.error(message));
                                }
                            });
                    return;
                }
                default:
                    callback.error("unknown_action: " + actionName);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            callback.error(msg != null ? msg : "hot_update_bridge_error");
        }
    }
}
