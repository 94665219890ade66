/*
 * Routes string messages from the page to native actions. onMessage tests the message against
 * fixed names and prefixes in order, runs the first match, answers the callback and returns.
 * Anything unmatched goes to the default handler. The two hot-update branches get their context
 * from ForegroundActivityHolder and manifest URLs from the message or a bundled asset, start async
 * work and answer the callback at once with an empty success. The real outcome arrives later as an
 * event pushed through the bridge in EgretJsBridgeHolder, under one of the EI_ names. RestartApp
 * and a successful hot update both end in restartApp, which relaunches the app and kills the
 * process.
 */
package game.taptap.com.barboom.nextg.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import game.taptap.com.barboom.nextg.ExitConfirmHelper;
import game.taptap.com.barboom.nextg.ForegroundActivityHolder;
import game.taptap.com.barboom.nextg.StartEndOverlayController;
import game.taptap.com.barboom.nextg.hotupdate.HotUpdateManager;
import game.taptap.com.barboom.nextg.hotupdate.HotUpdateManifest;
import game.taptap.com.barboom.nextg.taptap.TapTapLoginHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支持的消息：
 * 1) TapTap|force? — 登录 TapTap；
 * 2) SignStatus|状态码|force? — 通知登录状态；
 * 3) RemainTime — 推送剩余时间到 JS；
 * 4) StartEnd / HotUpdateShowOverlay — 隐藏 / 显示覆盖层；
 * 5) HotUpdateCheck|manifestUrl?|rv? — 下载 manifest，仅算 needUpdate，结果以 {@code HotUpdateNeed} 推送；
 * 6) HotUpdateStart|url?|rv? — 下载并应用热更，成功后 {@code HotUpdateReady} 并重启；失败 {@code HotUpdateFailed}；
 * 7) ExitGame — 弹出退出确认框，见 {@link ExitConfirmHelper}；
 * 8) RestartApp — 重新拉起应用并结束进程。
 * 其余消息交给 {@link DefaultNativeMessageHandler}。
 */
public final class GameNativeMessageHandler implements NativeMessageHandler {
    /**
     * Receives every message that none of the branches below claims.
     */
    private final DefaultNativeMessageHandler fallback = new DefaultNativeMessageHandler();

    @Override
    public void onMessage(String message, JsBridge.Callback callback) {
        // Matches the exact name or the name followed by '|'. force is true when "|force" appears
        // anywhere in the message, so a message ending in "|force" sets it and a message ending in
        // "|x" does not.
        if ("TapTap".equals(message) || message.startsWith("TapTap|")) {
            boolean force = message.indexOf("|force") >= 0;
            TapTapLoginHelper.requestInteractiveLogin(force);
            callback.success(new JSONObject());
            return;
        }
        if ("HYKB".equals(message)) {
            TapTapLoginHelper.notifyHykbNotImplemented();
            callback.success(new JSONObject());
            return;
        }
        // The whole message, prefix included, is handed over for the helper to parse.
        if (message.startsWith("Signout|")) {
            TapTapLoginHelper.handleSignoutMessage(message);
            callback.success(new JSONObject());
            return;
        }
        if (message.startsWith("SignStatus|")) {
            // For example, "SignStatus|3|force" gives code 3 and force true. "SignStatus|abc" or
            // an empty rest fails parseInt, leaves code 0 and force false, and the status is still
            // notified.
            String rest = message.substring("SignStatus|".length());
            int code = 0;
            boolean force = false;
            try {
                String[] parts = rest.split("\\|");
                code = Integer.parseInt(parts[0].trim());
                force = parts.length > 1 && ("force".equalsIgnoreCase(parts[1]) || "true".equalsIgnoreCase(parts[1]));
            } catch (NumberFormatException ignored) {
            }
            TapTapLoginHelper.notifySignStatusIfPossible(code, force);
            callback.success(new JSONObject());
            return;
        }
        // This is a prefix match, so any text after "RemainTime" is ignored and still lands here.
        if (message.startsWith("RemainTime")) {
            TapTapLoginHelper.pushRemainTimeToJs();
            callback.success(new JSONObject());
            return;
        }
        if ("StartEnd".equals(message)) {
            StartEndOverlayController.requestHideFromNative();
            callback.success(new JSONObject());
            return;
        }
        if ("HotUpdateShowOverlay".equals(message)) {
            StartEndOverlayController.requestShowFromNative();
            callback.success(new JSONObject());
            return;
        }
        if ("ExitGame".equals(message)) {
            Activity activity = ForegroundActivityHolder.get();
            ExitConfirmHelper.show(activity);
            callback.success(new JSONObject());
            return;
        }
        if ("RestartApp".equals(message)) {
            restartApp(callback);
            return;
        }
        // Prefix match. The JS callback always gets an empty success right away, and the check
        // result comes later as a HotUpdateNeed or HotUpdateFailed event.
        if (message.startsWith("HotUpdateCheck")) {
            Context ctx = ForegroundActivityHolder.get();
            // With no foreground activity the failure is pushed as an event, but the callback
            // still reports success.
            if (ctx == null) {
                JsBridge bridge = EgretJsBridgeHolder.get();
                if (bridge != null) {
                    bridge.callExternalInterface(EI_FAILED, "no_foreground_activity");
                }
                callback.success(new JSONObject());
                return;
            }
            String explicit = parseHotUpdateOptionalUrl(message, "HotUpdateCheck");
            int bundledRv = parseHotUpdateBundledRv(message, "HotUpdateCheck");
            // A non-empty URL in the message wins over the bundled config. Otherwise every
            // distinct URL from the asset is passed.
            String[] manifestUrls = (explicit != null && !explicit.isEmpty())
                    ? new String[]{explicit}
                    : loadManifestUrlsFromAsset(ctx.getApplicationContext());
            // An empty list means the message had no URL and the asset gave none, or the asset
            // could not be read.
            if (manifestUrls.length == 0) {
                JsBridge bridge = EgretJsBridgeHolder.get();
                if (bridge != null) {
                    bridge.callExternalInterface(EI_FAILED, "missing_manifest_urls");
                }
                callback.success(new JSONObject());
                return;
            }
            // The application context, not the activity, is handed to the async work.
            HotUpdateManager.checkNeedUpdateAsync(
                    ctx.getApplicationContext(),
                    manifestUrls,
                    bundledRv,
                    new HotUpdateManager.NeedUpdateListener() {
                        @Override
                        public void onResult(boolean needUpdate, HotUpdateManifest remote, int localAppliedVersion) {
                            // releaseNotes falls back to JSON null so the key is always present.
                            // Any exception while building the payload is swallowed and no event
                            // is sent.
                            try {
                                JSONObject out = new JSONObject();
                                out.put("needUpdate", needUpdate);
                                out.put("localVersion", localAppliedVersion);
                                out.put("remoteVersion", remote.version);
                                out.put("releaseNotes", remote.releaseNotes != null ? remote.releaseNotes : JSONObject.NULL);
                                // The bridge is looked up again when the result arrives, since it
                                // may have been replaced or collected since the request.
                                JsBridge bridge = EgretJsBridgeHolder.get();
                                if (bridge != null) {
                                    bridge.callExternalInterface(EI_NEED, out.toString());
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onError(String error) {
                            JsBridge bridge = EgretJsBridgeHolder.get();
                            if (bridge != null) {
                                bridge.callExternalInterface(EI_FAILED, error);
                            }
                        }
                    });
            callback.success(new JSONObject());
            return;
        }
        // Same prelude as HotUpdateCheck: no activity or no manifest URL is reported as
        // HotUpdateFailed, and the callback still succeeds.
        if (message.startsWith("HotUpdateStart")) {
            Context ctx = ForegroundActivityHolder.get();
            if (ctx == null) {
                JsBridge bridge = EgretJsBridgeHolder.get();
                if (bridge != null) {
                    bridge.callExternalInterface(EI_FAILED, "no_foreground_activity");
                }
                callback.success(new JSONObject());
                return;
            }
            String explicit = parseHotUpdateOptionalUrl(message, "HotUpdateStart");
            int bundledRv = parseHotUpdateBundledRv(message, "HotUpdateStart");
            String[] manifestUrls = (explicit != null && !explicit.isEmpty())
                    ? new String[]{explicit}
                    : loadManifestUrlsFromAsset(ctx.getApplicationContext());
            if (manifestUrls.length == 0) {
                JsBridge bridge = EgretJsBridgeHolder.get();
                if (bridge != null) {
                    bridge.callExternalInterface(EI_FAILED, "missing_manifest_urls");
                }
                callback.success(new JSONObject());
                return;
            }
            // Progress phases, byte-level download progress, success and failure are each pushed
            // as separate events while the callback has already returned.
            HotUpdateManager.checkAndApplyAsync(
                    ctx.getApplicationContext(),
                    manifestUrls,
                    bundledRv,
                    new HotUpdateManager.ProgressListener() {
                        @Override
                        public void onProgress(String phase) {
                            JsBridge bridge = EgretJsBridgeHolder.get();
                            if (bridge != null) {
                                // The phase is quoted so the payload stays valid JSON, of the form
                                // {"phase":"<quoted phase>"}.
                                bridge.callExternalInterface(EI_PROGRESS, "{\"phase\":" + JSONObject.quote(phase) + "}");
                            }
                        }

                        @Override
                        public void onDownloadProgress(long downloaded, long total, int percent) {
                            try {
                                JSONObject progress = new JSONObject();
                                progress.put("phase", "download");
                                progress.put("downloadedBytes", downloaded);
                                progress.put("totalBytes", total);
                                progress.put("percent", percent);
                                JsBridge bridge = EgretJsBridgeHolder.get();
                                if (bridge != null) {
                                    bridge.callExternalInterface(EI_PROGRESS, progress.toString());
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onSuccess(int appliedVersion) {
                            // The overlay is shown again before HotUpdateReady is pushed, so the
                            // screen is covered while the app restarts.
                            try {
                                JSONObject out = new JSONObject();
                                out.put("appliedVersion", appliedVersion);
                                StartEndOverlayController.requestShowFromNative();
                                JsBridge bridge = EgretJsBridgeHolder.get();
                                if (bridge != null) {
                                    bridge.callExternalInterface(EI_READY, out.toString());
                                }
                            } catch (Exception ignored) {
                            }
                            // 延迟 250ms 后重启应用
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restartApp(null);
                                }
                            }, 250L);
                        }

                        @Override
                        public void onError(String error) {
                            JsBridge bridge = EgretJsBridgeHolder.get();
                            if (bridge != null) {
                                bridge.callExternalInterface(EI_FAILED, error);
                            }
                        }
                    });
            callback.success(new JSONObject());
            return;
        }
        fallback.onMessage(message, callback);
    }

    /**
     * Event names passed to callExternalInterface for hot-update status.
     */
    private static final String EI_READY = "HotUpdateReady";
    private static final String EI_PROGRESS = "HotUpdateProgress";
    private static final String EI_FAILED = "HotUpdateFailed";
    private static final String EI_NEED = "HotUpdateNeed";

    /**
     * 重新拉起启动 Activity，结束当前 Activity 并杀掉当前进程。
     */
    private static void restartApp(JsBridge.Callback callbackOrNull) {
        // The callback is null when called from the hot-update success path, so every report here
        // is guarded.
        Activity act = ForegroundActivityHolder.get();
        if (act == null) {
            if (callbackOrNull != null) {
                callbackOrNull.error("no_foreground_activity");
            }
            return;
        }
        try {
            Intent launch = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
            if (launch == null) {
                if (callbackOrNull != null) {
                    callbackOrNull.error("no_launch_intent");
                }
                return;
            }
            // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task and drops the
            // activities already in it.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            act.startActivity(launch);
            act.finish();
            // killProcess ends the process right after this, and no code after it runs.
            if (callbackOrNull != null) {
                callbackOrNull.success(new JSONObject());
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            // An exception thrown before the relaunch is only reported to the callback, and the
            // process keeps running.
            if (callbackOrNull != null) {
                callbackOrNull.error(e.getMessage() != null ? e.getMessage() : "restart_failed");
            }
        }
    }

    /**
     * Reads the bundled JSON config and returns remoteManifestUrl first, then each entry of
     * remoteManifestUrls. Each entry is trimmed, and blanks and repeats are dropped while
     * first-seen order is kept. For example, A plus [A, B, ""] gives [A, B]. A missing asset or
     * bad JSON gives an empty array, which the callers report as missing_manifest_urls.
     */
    private static String[] loadManifestUrlsFromAsset(Context appCtx) {
        try {
            try (InputStream in = appCtx.getAssets().open("hot_update_config.json")) {
                // The buffer gets at least one byte even when available() reports 0.
                byte[] buf = new byte[Math.max(in.available(), 1)];
                int n = in.read(buf);
                // An empty asset yields no URLs rather than a JSON parse error.
                if (n <= 0) {
                    return new String[0];
                }
                String s = new String(buf, 0, n, StandardCharsets.UTF_8);
                JSONObject config = new JSONObject(s);
                String first = config.optString("remoteManifestUrl", "").trim();
                JSONArray list = config.optJSONArray("remoteManifestUrls");
                // The set only detects repeats, and the list keeps the order.
                Set<String> seen = new LinkedHashSet<>();
                List<String> out = new ArrayList<>();
                if (!first.isEmpty() && seen.add(first)) {
                    out.add(first);
                }
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        String u = list.optString(i, "").trim();
                        if (!u.isEmpty() && seen.add(u)) {
                            out.add(u);
                        }
                    }
                }
                return out.toArray(new String[0]);
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /** 取前缀后的第一段作为 manifest URL，为空时返回 null。 */
    private static String parseHotUpdateOptionalUrl(String message, String prefix) {
        // One leading pipe is dropped, and limit -1 keeps empty segments so positions stay fixed.
        // "HotUpdateCheck|u|5" gives "u", while "HotUpdateCheck" or "HotUpdateCheck||5" gives
        // null. Text joined to the prefix without a pipe counts as the first segment.
        String rest = message.length() > prefix.length() ? message.substring(prefix.length()) : "";
        if (rest.startsWith("|")) {
            rest = rest.substring(1);
        }
        String[] parts = rest.split("\\|", -1);
        if (parts.length >= 1 && !parts[0].trim().isEmpty()) {
            return parts[0].trim();
        }
        return null;
    }

    /**
     * 取前缀后的第二段作为内置资源 version，缺失或不是整数时返回 0。
     */
    private static int parseHotUpdateBundledRv(String message, String prefix) {
        // Same segmenting as the URL parser. "HotUpdateCheck|u|5" gives 5 and "HotUpdateCheck||7"
        // gives 7, while "HotUpdateCheck|u|x" or a missing second segment gives 0.
        String rest = message.length() > prefix.length() ? message.substring(prefix.length()) : "";
        if (rest.startsWith("|")) {
            rest = rest.substring(1);
        }
        String[] parts = rest.split("\\|", -1);
        if (parts.length >= 2 && !parts[1].trim().isEmpty()) {
            try {
                return Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }
}
