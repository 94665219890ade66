/*
 * Reads the bundled hot_update_config.json at startup and, when allowed, starts
 * HotUpdateManager.checkAndApplyAsync with a listener that only logs. The config gates the check
 * in order: enabled (default false), then autoDownloadOnBoot (default true), then a non-empty
 * manifest URL list, then an optional checkIntervalSeconds throttle based on HotUpdateManager's
 * last check time. The result is persisted by HotUpdateManager, not returned here.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据 assets 中 {@code hot_update_config.json} 在启动时预取热更。
 * 结果经 {@link HotUpdateManager} 落盘，之后可由 {@link HotUpdateManager#getHotEntryUrlOrNull} 读取。
 */
public final class HotUpdateBootstrap {

    private static final String TAG = "HotUpdateBootstrap";
    private static final String ASSET = "hot_update_config.json";

    private HotUpdateBootstrap() {}

    /**
     * 读取配置后异步检查并应用热更。无配置、{@code enabled=false} 或 {@code autoDownloadOnBoot=false} 时静默结束。
     * 可配置 {@code checkIntervalSeconds}，距上次检查不足该间隔时跳过，避免重复拉清单。
     */
    public static void tryPrefetchAsync(Context appContext) {
        try {
            JSONObject root;
            try (InputStream in = appContext.getAssets().open(ASSET)) {
                // The buffer is sized from available(), with a floor of one byte, and filled with
                // a single read call; an empty read ends the prefetch quietly.
                byte[] buf = new byte[Math.max(in.available(), 1)];
                int n = in.read(buf);
                if (n <= 0) {
                    return;
                }
                root = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            }
            if (!root.optBoolean("enabled", false)) {
                return;
            }
            if (!root.optBoolean("autoDownloadOnBoot", true)) {
                return;
            }
            String url = root.optString("remoteManifestUrl", "").trim();
            JSONArray urlsJson = root.optJSONArray("remoteManifestUrls");
            // A blank remoteManifestUrl is passed as null, so only non-empty values are combined
            // with remoteManifestUrls.
            List<String> manifestUrls = HotUpdateUrls.collectDownloadUrls(url.isEmpty() ? null : url, urlsJson);
            if (manifestUrls.isEmpty()) {
                return;
            }
            long intervalSec = root.optLong("checkIntervalSeconds", 0L);
            if (intervalSec > 0L) {
                long last = HotUpdateManager.getLastCheckTimeMs(appContext.getApplicationContext());
                // A last check time of 0 means no check has been recorded, so the throttle applies
                // only after the first one. For example, checkIntervalSeconds 3600 skips any
                // launch within 3,600,000 ms of the last check.
                if (last > 0L && System.currentTimeMillis() - last < intervalSec * 1000L) {
                    Log.d(TAG, "skip: within checkIntervalSeconds");
                    return;
                }
            }
            // Unlike the bridge's check action, this call passes no bundled-version hint.
            HotUpdateManager.checkAndApplyAsync(
                    appContext.getApplicationContext(),
                    HotUpdateUrls.toArray(manifestUrls),
                    new HotUpdateManager.Listener() {
                        @Override
                        public void onProgress(String message) {
                            Log.d(TAG, "progress: " + message);
                        }

                        @Override
                        public void onSuccess(int appliedResourceVersion) {
                            Log.i(TAG, "applied or up-to-date: " + appliedResourceVersion);
                        }

                        @Override
                        public void onError(String message) {
                            Log.w(TAG, "prefetch: " + message);
                        }
                    });
        } catch (Exception e) {
            // A missing asset, malformed JSON or any other failure only logs a warning, so startup
            // continues.
            Log.w(TAG, "tryPrefetchAsync skipped", e);
        }
    }
}
