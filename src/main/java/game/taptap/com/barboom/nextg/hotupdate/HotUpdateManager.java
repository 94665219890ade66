package game.taptap.com.barboom.nextg.hotupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 后台下载完整 www 包或 diff 补丁，解压并切换 filesDir/runtime/www。
 */
public final class HotUpdateManager {

    private static final String TAG = "HotUpdate";
    /**
     * SharedPreferences file holding applied_version (installed resource version, 0 meaning none),
     * last_remote_version and last_check_ms; the last two are written after a manifest has been
     * fetched and verified.
     */
    private static final String PREFS = "hot_update_prefs";
    private static final String KEY_VERSION = "applied_version";
    private static final String KEY_LAST_REMOTE_VERSION = "last_remote_version";
    private static final String KEY_LAST_CHECK_MS = "last_check_ms";
    private static final String DIR_HOT = "hot";
    private static final String DIR_WWW = "www";
    /**
     * Staging folder under hot/ where each downloaded zip is unpacked before being moved or copied
     * into runtime/www; every install path empties it before unpacking.
     */
    private static final String DIR_TMP = "www_staging";
    /**
     * 独立根目录：与 DIR_HOT/www 隔离。
     * 目录：context.getFilesDir()/runtime/www，须含 index.html 才作为热更入口。
     */
    private static final String DIR_RUNTIME = "runtime";
    /**
     * A single worker thread runs every fetch, check, apply and rollback task in the order
     * submitted. Two of these tasks therefore never write the shared staging directory or
     * runtime/www at the same time. getHotEntryUrlOrNull runs its migration on the caller's thread
     * instead, under the class lock that the steps emptying and refilling runtime/www also hold.
     */
    private static final Executor IO = Executors.newSingleThreadExecutor();

    private HotUpdateManager() {}

    /**
     * 热更后静态资源唯一落盘目录（含 index.html 为热更入口）。勿将 userdata 写入此处。
     */
    public static File getRuntimeWwwDir(@NonNull Context ctx) {
        return new File(new File(ctx.getFilesDir(), DIR_RUNTIME), DIR_WWW);
    }

    /** @deprecated 语义已改为 {@link #getRuntimeWwwDir}，保留别名避免旧调用报错 */
    @Deprecated
    public static File getHotWwwDir(@NonNull Context ctx) {
        return getRuntimeWwwDir(ctx);
    }

    /** 旧版 hot/www：作为 runtime/www 的镜像，并在 runtime/www 尚无 index 时迁移到 runtime/www */
    public static File getHotMirrorWwwDir(@NonNull Context ctx) {
        return new File(new File(ctx.getFilesDir(), DIR_HOT), DIR_WWW);
    }

    private static File getStagingDir(@NonNull Context ctx) {
        return new File(new File(ctx.getFilesDir(), DIR_HOT), DIR_TMP);
    }

    /**
     * 将 hot/www 迁入 runtime/www（一次性）。失败仅打日志，不删旧目录。
     */
    private static synchronized void migrateLegacyHotWwwIfNeeded(@NonNull Context ctx) {
        // Migration only proceeds when runtime/www lacks index.html and hot/www has one; in every
        // other case the method returns without touching disk, so it is cheap to call on each
        // check and each entry lookup.
        File target = getRuntimeWwwDir(ctx);
        if (new File(target, "index.html").isFile()) {
            return;
        }
        File legacy = getHotMirrorWwwDir(ctx);
        if (!new File(legacy, "index.html").isFile()) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "migrate: mkdir runtime failed");
            return;
        }
        // Clears any partial runtime/www without index.html so the rename has a free target and
        // stale files cannot mix with the legacy tree.
        deleteRecursive(target);
        if (!legacy.renameTo(target)) {
            try {
                copyDir(legacy, target);
                deleteRecursive(legacy);
            } catch (Exception e) {
                Log.e(TAG, "migrate legacy hot->runtime", e);
            }
        }
    }

    /**
     * Returns bundledResourceVersion from assets/hot_update_config.json, reading once into a
     * buffer sized from available() with at least 1 byte; a missing file, empty read, bad JSON or
     * absent key all give 0, which callers treat as no bundled version.
     */
    private static int readBundledResourceVersionFromConfig(@NonNull Context ctx) {
        try (InputStream in = ctx.getAssets().open("hot_update_config.json")) {
            byte[] buf = new byte[Math.max(in.available(), 1)];
            int r = in.read(buf);
            if (r <= 0) {
                return 0;
            }
            String s = new String(buf, 0, r, StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(s);
            return o.optInt("bundledResourceVersion", 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Copies one asset to dest after creating its parent dirs, truncating any existing file; an
     * asset that cannot be opened throws, which copyAssetDirToFiles catches to skip that entry.
     */
    private static void copyAssetFileTo(@NonNull Context ctx, @NonNull String assetPath, @NonNull File dest) throws Exception {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new Exception("mkdir_asset_copy_failed");
        }
        try (InputStream in = ctx.getAssets().open(assetPath);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        }
    }

    /**
     * 将 APK/assets/relativePath 整棵目录递归复制到 destDir。
     */
    private static void copyAssetDirToFiles(@NonNull Context ctx, @NonNull String relativePath, @NonNull File destDir) throws Exception {
        // AssetManager.list gives the names one level down; a null listing returns before destDir
        // is created.
        String[] names = ctx.getAssets().list(relativePath);
        if (names == null) {
            return;
        }
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new Exception("mkdir_asset_dest_failed");
        }
        for (String name : names) {
            String childRel = relativePath + "/" + name;
            String[] grand = ctx.getAssets().list(childRel);
            // An empty listing means either a file or an empty directory, so the child is tried as
            // a file and, if opening it fails, logged at debug level and skipped without aborting
            // the copy.
            if (grand == null || grand.length == 0) {
                try {
                    copyAssetFileTo(ctx, childRel, new File(destDir, name));
                } catch (Exception e) {
                    Log.d(TAG, "skip asset path: " + childRel);
                }
            } else {
                // Recursion follows the asset tree; e.g. www/js/app.js is reached as list(www)
                // giving js, list(www/js) giving app.js with an empty listing, and is copied to
                // destDir/js/app.js.
                copyAssetDirToFiles(ctx, childRel, new File(destDir, name));
            }
        }
    }

    /**
     * 首次无热更与迁移目录时：从 bundledResourceVersion 与 assets/www 建立基线，避免空白与版本错乱。
     */
    private static void maybeSeedBundledBaseline(@NonNull Context ctx, int explicitBundledVersion) {
        try {
            Context app = ctx.getApplicationContext();
            // An explicit version above 0 wins over the config file; e.g. passing 0 with the
            // config giving 3 seeds version 3, while passing 5 seeds 5 whatever the config says.
            int bv = explicitBundledVersion > 0 ? explicitBundledVersion : readBundledResourceVersionFromConfig(app);
            if (bv <= 0) {
                return;
            }
            // Any recorded version means a baseline or update is already in place, so seeding is
            // skipped even if runtime/www is missing.
            if (getAppliedVersion(app) > 0) {
                return;
            }
            File hot = getRuntimeWwwDir(app);
            // A runtime/www that already has index.html while applied_version is 0, such as one
            // produced by migration, is adopted as-is at the bundled version instead of being
            // overwritten.
            if (new File(hot, "index.html").isFile()) {
                prefs(app).edit().putInt(KEY_VERSION, bv).apply();
                Log.i(TAG, "seed: runtime/www exists, set applied_version=" + bv);
                return;
            }
            File hotRoot = hot.getParentFile();
            if (hotRoot != null && !hotRoot.exists() && !hotRoot.mkdirs()) {
                throw new Exception("mkdir_runtime_parent_failed");
            }
            // Starts from an empty runtime/www so leftover files cannot mix with the copied
            // assets.
            deleteRecursive(hot);
            if (!hot.mkdirs()) {
                throw new Exception("mkdir_runtime_www_failed");
            }
            copyAssetDirToFiles(app, DIR_WWW, hot);
            // Without index.html the copy cannot serve as an entry, so the tree is removed and
            // applied_version stays 0; the exception is caught below and only logged.
            if (!new File(hot, "index.html").isFile()) {
                deleteRecursive(hot);
                throw new Exception("seed_missing_index_after_copy");
            }
            prefs(app).edit().putInt(KEY_VERSION, bv).apply();
            Log.i(TAG, "seed: copied assets/www -> runtime/www, applied_version=" + bv);
        } catch (Exception e) {
            Log.w(TAG, "maybeSeedBundledBaseline skipped", e);
        }
    }

    /**
     * 将 runtime/www 完整复制到 hot/www。
     */
    private static void mirrorRuntimeToHotMirror(@NonNull Context ctx) throws Exception {
        // The old mirror is deleted first in every case; if runtime/www has no index.html the
        // method stops there and no mirror remains.
        File src = getRuntimeWwwDir(ctx);
        File dst = getHotMirrorWwwDir(ctx);
        deleteRecursive(dst);
        if (!new File(src, "index.html").isFile()) {
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new Exception("mkdir_hot_mirror_failed");
        }
        copyDir(src, dst);
    }

    public static int getAppliedVersion(@NonNull Context ctx) {
        // 0 means no baseline or update is recorded; rollback writes 0 explicitly, and
        // getHotEntryUrlOrNull returns null for it.
        return prefs(ctx).getInt(KEY_VERSION, 0);
    }

    public static int getLastKnownRemoteVersion(@NonNull Context ctx) {
        return prefs(ctx).getInt(KEY_LAST_REMOTE_VERSION, 0);
    }

    public static long getLastCheckTimeMs(@NonNull Context ctx) {
        return prefs(ctx).getLong(KEY_LAST_CHECK_MS, 0L);
    }

    /**
     * 拉取 manifest（JSON），成功在主线程回调后可调用 {@link #checkAndApplyAsync} 或 {@link #checkNeedUpdateAsync}。
     */
    public static void fetchManifestAsync(@NonNull Context ctx, @NonNull String manifestUrl, @Nullable ManifestListener listener) {
        fetchManifestAsync(ctx, new String[]{manifestUrl}, listener);
    }

    /**
     * 多 manifest 地址依序尝试，任一成功即返回。
     */
    public static void fetchManifestAsync(@NonNull Context ctx, @Nullable String[] manifestUrls, @Nullable ManifestListener listener) {
        // Unlike checkAndApplyAsync and checkNeedUpdateAsync, results here are posted to the main
        // looper, so listener methods run on the UI thread; nothing is downloaded, and the
        // manifest version is stored without the above-zero check the other paths make.
        IO.execute(() -> {
            try {
                List<String> urls = normalizeUrlList(manifestUrls);
                if (urls.isEmpty()) {
                    throw new Exception("missing_manifest_urls");
                }
                // Each URL gets a 20 s connect and a 20 s read timeout; the first URL to answer
                // 200 wins and later URLs are not contacted.
                String raw = httpGetStringFirstSuccess(urls, 20000);
                JSONObject obj = new JSONObject(raw);
                HotUpdateTrustConfig trust = HotUpdateTrustConfig.load(ctx.getApplicationContext());
                // Verification comes before parsing and storing, so a manifest that fails it never
                // updates last_remote_version or reaches onManifest.
                HotUpdateManifestVerifier.verifyManifestOrThrow(ctx.getApplicationContext(), obj, trust);
                HotUpdateManifest m = HotUpdateManifest.fromJson(obj);
                prefs(ctx).edit()
                        .putInt(KEY_LAST_REMOTE_VERSION, m.version)
                        .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
                        .apply();
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onManifest(m));
                }
            } catch (Exception e) {
                // The message is copied into a final local for the posted lambda; a null message
                // becomes fetch_manifest_failed.
                final String msg = e.getMessage();
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onError(msg != null ? msg : "fetch_manifest_failed"));
                }
                Log.e(TAG, "fetchManifestAsync", e);
            }
        });
    }

    /**
     * 删除本地 runtime 与 hot 镜像，applied_version 置 0。assets/www 在下次 seed 时会重新写入。
     */
    public static void rollbackToBundledAssets(@NonNull Context ctx, @Nullable Runnable mainThreadDone) {
        Context app = ctx.getApplicationContext();
        IO.execute(() -> {
            try {
                // Both deletions and the version reset happen under the class lock that
                // getHotEntryUrlOrNull also holds, so that method sees either the old entry or
                // none, never a half-deleted tree.
                synchronized (HotUpdateManager.class) {
                    deleteRecursive(getRuntimeWwwDir(app));
                    deleteRecursive(getHotMirrorWwwDir(app));
                    prefs(app).edit().putInt(KEY_VERSION, 0).apply();
                }
            } catch (Exception e) {
                Log.e(TAG, "rollbackToBundledAssets", e);
            } finally {
                // Posted from finally, so mainThreadDone runs on the main thread even when
                // deletion throws.
                if (mainThreadDone != null) {
                    new Handler(Looper.getMainLooper()).post(mainThreadDone);
                }
            }
        });
    }

    private static SharedPreferences prefs(@NonNull Context ctx) {
        // Always resolved through the application context, so every Context passed in reads and
        // writes the same preferences file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Nullable
    public static synchronized String getHotEntryUrlOrNull(@NonNull Context ctx) {
        // Runs the legacy migration on the caller's thread, which may rename or copy a whole tree.
        // Both index.html and applied_version above 0 are required; e.g. a migrated hot/www with
        // applied_version 0 yields null until a check seeds or installs a version.
        migrateLegacyHotWwwIfNeeded(ctx);
        File index = new File(getRuntimeWwwDir(ctx), "index.html");
        if (!index.isFile()) {
            return null;
        }
        if (getAppliedVersion(ctx) <= 0) {
            return null;
        }
        return "file://" + index.getAbsolutePath();
    }

    private static File resolveZipContentRoot(@NonNull File extractDir) throws Exception {
        // Accepts either zip layout: index.html at the zip root, or everything under a top-level
        // www/ folder; anything else fails with no_index_in_zip before runtime/www is touched.
        File direct = new File(extractDir, "index.html");
        if (direct.isFile()) {
            return extractDir;
        }
        File nested = new File(extractDir, DIR_WWW);
        if (new File(nested, "index.html").isFile()) {
            return nested;
        }
        throw new Exception("no_index_in_zip");
    }


    /**
     * 单 URL 仍可用（等价于 {@link #checkAndApplyAsync(Context, String[], Listener)}）。
     */
    public static void checkAndApplyAsync(@NonNull Context ctx, @NonNull String manifestUrl, @Nullable Listener listener) {
        checkAndApplyAsync(ctx, new String[]{manifestUrl}, listener);
    }

    public static void checkAndApplyAsync(@NonNull Context ctx, @Nullable String[] manifestUrls, @Nullable Listener listener) {
        // A bundled version of 0 makes seeding fall back to the version in the config asset.
        checkAndApplyAsync(ctx, manifestUrls, 0, listener);
    }

    /**
     * 完整版拉 manifest 并下载应用热更。
     *
     * @param bundledResourceVersion 内置资源版本；&gt;0 时用于首次基线 seed，否则读取 assets 中的 {@code bundledResourceVersion}。
     */
    public static void checkAndApplyAsync(@NonNull Context ctx, @Nullable String[] manifestUrls, int bundledResourceVersion, @Nullable Listener listener) {
        // Listener callbacks, onError included, are invoked directly on the IO worker thread
        // rather than posted to the main thread, so callers that update UI must switch threads
        // themselves.
        IO.execute(() -> {
            try {
                applyFromManifestUrls(ctx, manifestUrls, bundledResourceVersion, listener);
            } catch (Exception e) {
                final String msg = e.getMessage();
                if (listener != null) {
                    listener.onError(msg != null ? msg : "hot_update_failed");
                }
                Log.e(TAG, "checkAndApplyAsync", e);
            }
        });
    }

    /**
     * 仅拉取并校验 manifest，不下载不解压。需要灰度时 {@link HotUpdateGrayscale#shouldSkipByPolicy} 为真时 needUpdate 为 false。
     */
    public static void checkNeedUpdateAsync(@NonNull Context ctx, @Nullable String[] manifestUrls, @NonNull NeedUpdateListener listener) {
        checkNeedUpdateAsync(ctx, manifestUrls, 0, listener);
    }

    /**
     * @param bundledResourceVersion 与 {@link #checkAndApplyAsync(Context, String[], int, Listener)} 含义相同。
     */
    public static void checkNeedUpdateAsync(@NonNull Context ctx, @Nullable String[] manifestUrls, int bundledResourceVersion, @NonNull NeedUpdateListener listener) {
        // Runs the same steps as applyFromManifestUrls up to the policy gate, then probes the
        // package instead of installing and answers through onResult; it shares the IO thread, so
        // a checkAndApplyAsync issued afterwards waits behind it.
        IO.execute(() -> {
            try {
                List<String> urls = normalizeUrlList(manifestUrls);
                if (urls.isEmpty()) {
                    throw new Exception("missing_manifest_urls");
                }
                migrateLegacyHotWwwIfNeeded(ctx);
                // Seeding before the comparison matters: on a fresh install applied_version rises
                // from 0 to the bundled version, so e.g. bundled 3 and remote 3 reports no update.
                maybeSeedBundledBaseline(ctx, bundledResourceVersion);
                String raw = httpGetStringFirstSuccess(urls, 20000);
                JSONObject obj = new JSONObject(raw);
                HotUpdateTrustConfig trust = HotUpdateTrustConfig.load(ctx.getApplicationContext());
                HotUpdateManifestVerifier.verifyManifestOrThrow(ctx.getApplicationContext(), obj, trust);
                HotUpdateManifest manifest = HotUpdateManifest.fromJson(obj);
                int remoteVersion = manifest.version;
                if (remoteVersion <= 0) {
                    throw new Exception("invalid_remote_version");
                }
                prefs(ctx).edit()
                        .putInt(KEY_LAST_REMOTE_VERSION, remoteVersion)
                        .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
                        .apply();
                // 当前安装 APK 的 versionCode
                int appVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                // Being below the minimum is an error, while being above the maximum only reports
                // no update; either bound is ignored when it is 0 or less.
                if (manifest.minAppVersionCode > 0 && appVersionCode < manifest.minAppVersionCode) {
                    throw new Exception("app_version_below_min_for_hot_update");
                }
                if (manifest.maxAppVersionCode > 0 && appVersionCode > manifest.maxAppVersionCode) {
                    int applied = getAppliedVersion(ctx);
                    listener.onResult(false, manifest, applied);
                    return;
                }
                int applied = getAppliedVersion(ctx);
                // E.g. applied 4 and remote 4 gives no update; applied 4 and remote 6 goes on to
                // the policy and reachability checks.
                if (remoteVersion <= applied) {
                    listener.onResult(false, manifest, applied);
                    return;
                }
                if (HotUpdateGrayscale.shouldSkipByPolicy(ctx, manifest)) {
                    listener.onResult(false, manifest, applied);
                    return;
                }
                // An update is only reported when the package that applyFromManifestUrls would try
                // first answers a probe, so a manifest published before its files reads as no
                // update.
                if (!isUpdatePackageAvailableNow(ctx, manifest, applied, remoteVersion)) {
                    listener.onResult(false, manifest, applied);
                    return;
                }
                listener.onResult(true, manifest, applied);
            } catch (Exception e) {
                final String msg = e.getMessage();
                listener.onError(msg != null ? msg : "check_need_failed");
                Log.e(TAG, "checkNeedUpdateAsync", e);
            }
        });
    }

    /**
     * 最新版必须存在且可下载（用于 check 时的“是否已发版”判断）。
     */
    private static boolean isUpdatePackageAvailableNow(
            @NonNull Context ctx,
            @NonNull HotUpdateManifest manifest,
            int applied,
            int targetVersion
    ) {
        try {
            // Picks the URL list to probe using the same conditions applyFromManifestUrls uses to
            // pick an install path: the delta when a version and runtime index exist, the delta
            // when nothing is installed and it starts at 0, otherwise packageUrls. Probes use 5 s
            // timeouts, and any exception yields false.
            boolean hasInstalledRuntime = applied > 0 && new File(getRuntimeWwwDir(ctx), "index.html").isFile();
            DeltaPackage d = manifest.findApplicableDelta(applied, targetVersion);
            if (d != null && hasInstalledRuntime) {
                return anyUrlReachable(d.downloadUrls, 5000);
            }
            if (d != null && !hasInstalledRuntime && applied == 0 && d.fromVersion == 0) {
                return anyUrlReachable(d.downloadUrls, 5000);
            }
            return anyUrlReachable(manifest.packageUrls, 5000);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 多地址依序探测；有一个可达即可继续（运行期仍由 {@link #applyFromManifestUrls} 降级）。
     */
    private static boolean anyUrlReachable(@NonNull List<String> urls, int timeoutMs) {
        // Null, blank and unreachable entries are skipped and the first reachable one returns
        // true; an empty list or one with no reachable entry gives false.
        if (urls.isEmpty()) {
            return false;
        }
        for (String u : urls) {
            if (u == null) {
                continue;
            }
            String t = u.trim();
            if (t.isEmpty()) {
                continue;
            }
            if (probeUrl(t, timeoutMs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 轻量探测：HEAD 返回 200 即可；否则 GET+Range 返回 206 或 200。
     */
    private static boolean probeUrl(@NonNull String u, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            // HEAD counts only on exactly 200 after following redirects; any other code or an
            // exception falls through to the ranged GET below.
            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("HEAD");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (Exception ignored) {
            // 部分环境不支持 HEAD，继续 GET+Range
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            // Requesting only byte 0 keeps the transfer to one byte when the server honours ranges
            // (206); a server ignoring Range answers 200 and still counts as reachable, and the
            // connection is closed right after the status is read.
            conn.setRequestProperty("Range", "bytes=0-0");
            int code = conn.getResponseCode();
            return code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @NonNull
    private static List<String> normalizeUrlList(@Nullable String[] manifestUrls) {
        // A null array yields an empty list; null and whitespace-only entries are dropped and the
        // rest trimmed, keeping order, e.g. {" a ", null, ""} becomes ["a"].
        List<String> urls = new ArrayList<>();
        if (manifestUrls == null) {
            return urls;
        }
        for (String u : manifestUrls) {
            if (u != null) {
                u = u.trim();
                if (!u.isEmpty()) {
                    urls.add(u);
                }
            }
        }
        return urls;
    }

    /**
     * Throws for missing URLs, fetch or verification failure, a version of 0 or less, or an app
     * below minAppVersionCode; checkAndApplyAsync turns those into onError. Cases with nothing to
     * install report onSuccess with the unchanged applied version.
     */
    private static void applyFromManifestUrls(@NonNull Context ctx, @Nullable String[] manifestUrls, int bundledResourceVersion, @Nullable Listener listener) throws Exception {
        if (listener != null) {
            listener.onProgress("fetch_manifest");
        }
        List<String> urls = normalizeUrlList(manifestUrls);
        if (urls.isEmpty()) {
            throw new Exception("missing_manifest_urls");
        }
        // Migration and seeding run before the version check so applied reflects what is on disk;
        // without them a fresh install with a configured bundled version would download a package
        // equal to what it already ships.
        migrateLegacyHotWwwIfNeeded(ctx);
        maybeSeedBundledBaseline(ctx, bundledResourceVersion);
        String raw = httpGetStringFirstSuccess(urls, 20000);
        JSONObject obj = new JSONObject(raw);
        HotUpdateTrustConfig trust = HotUpdateTrustConfig.load(ctx.getApplicationContext());
        HotUpdateManifestVerifier.verifyManifestOrThrow(ctx.getApplicationContext(), obj, trust);
        HotUpdateManifest manifest = HotUpdateManifest.fromJson(obj);
        int remoteVersion = manifest.version;
        if (remoteVersion <= 0) {
            throw new Exception("invalid_remote_version");
        }
        prefs(ctx).edit()
                .putInt(KEY_LAST_REMOTE_VERSION, remoteVersion)
                .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
                .apply();
        // 当前安装 APK 的 versionCode
        int appVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        if (manifest.minAppVersionCode > 0 && appVersionCode < manifest.minAppVersionCode) {
            throw new Exception("app_version_below_min_for_hot_update");
        }
        // Above maxAppVersionCode the current files stay and onSuccess reports the unchanged
        // version, so callers cannot tell this case from an install by the callback alone.
        if (manifest.maxAppVersionCode > 0 && appVersionCode > manifest.maxAppVersionCode) {
            int applied = getAppliedVersion(ctx);
            if (listener != null) {
                listener.onSuccess(applied);
            }
            return;
        }
        int applied = getAppliedVersion(ctx);
        if (remoteVersion <= applied) {
            if (listener != null) {
                listener.onSuccess(applied);
            }
            return;
        }
        if (HotUpdateGrayscale.shouldSkipByPolicy(ctx, manifest)) {
            if (listener != null) {
                listener.onSuccess(applied);
            }
            return;
        }

        // Path choice, e.g. applied 5 with a runtime index and a delta returned for (5, remote)
        // goes to overlay; applied 0 with an empty runtime and a delta starting at 0 goes to
        // bootstrap; otherwise the full package. Which delta matches is decided by
        // HotUpdateManifest.findApplicableDelta.
        DeltaPackage delta = manifest.findApplicableDelta(applied, remoteVersion);
        boolean hasInstalledRuntime = applied > 0 && new File(getRuntimeWwwDir(ctx), "index.html").isFile();
        if (delta != null && hasInstalledRuntime) {
            try {
                applyDeltaOverlay(ctx, delta, remoteVersion, listener);
                return;
            } catch (Exception e) {
                // A failed delta falls through to the next path only when packageUrls is
                // non-empty; otherwise the delta's own exception is rethrown so the listener sees
                // its cause.
                Log.w(TAG, "delta apply failed, fallback to full package if available", e);
                if (manifest.packageUrls.isEmpty()) {
                    throw e;
                }
            }
        }
        // 空盘/新装：仅有增量且与清单一致时，用 delta 的 downloadUrls 作为「待解压的 zip」整盘落盘，避免无 packageUrls 又无法走 overlay
        if (delta != null && !hasInstalledRuntime && applied == 0 && delta.fromVersion == 0) {
            try {
                applyDeltaAsFullPackage(ctx, delta, remoteVersion, listener);
                return;
            } catch (Exception e) {
                Log.w(TAG, "bootstrap delta (from=0) apply failed, fallback to full package if available", e);
                if (manifest.packageUrls.isEmpty()) {
                    throw e;
                }
            }
        }
        // Reached when no delta applies or a delta attempt failed with package URLs available.
        if (manifest.packageUrls.isEmpty()) {
            throw new Exception("missing_package_urls");
        }
        applyFullPackage(ctx, manifest, remoteVersion, listener);
    }

    /**
     * 将 delta 的 zip 下载后以与 {@link #applyFullPackage} 相同方式整包落盘（用于空盘 + from=0 的迷你增量包）。
     */
    private static void applyDeltaAsFullPackage(@NonNull Context ctx, @NonNull DeltaPackage delta, int remoteVersion, @Nullable Listener listener) throws Exception {
        if (listener != null) {
            listener.onProgress("download_delta_bootstrap");
        }
        File zipFile = new File(ctx.getCacheDir(), "hot_delta_bootstrap_" + remoteVersion + ".zip");
        httpDownloadToFileFirstSuccess(delta.downloadUrls, zipFile, 120000, listener);
        // A null or blank sha256 skips the hash check entirely; otherwise it is trimmed and
        // lowercased to match the lowercase output of sha256Hex.
        String expectedSha = delta.sha256 != null ? delta.sha256.trim().toLowerCase(Locale.US) : "";
        if (!expectedSha.isEmpty()) {
            String actual = sha256Hex(zipFile);
            // On mismatch only the zip is deleted, so the next attempt downloads afresh; staging
            // and runtime/www are still untouched at this point.
            if (!expectedSha.equals(actual)) {
                //noinspection ResultOfMethodCallIgnored
                zipFile.delete();
                throw new Exception("sha256_mismatch_delta_bootstrap");
            }
        }
        if (listener != null) {
            listener.onProgress("unzip");
        }
        File staging = getStagingDir(ctx);
        deleteRecursive(staging);
        if (!staging.mkdirs()) {
            throw new Exception("mkdir_staging_failed");
        }
        unzipSafe(zipFile, staging);
        // Resolving the root before taking the lock means a zip without index.html fails while the
        // old runtime/www is still in place.
        File payloadRoot = resolveZipContentRoot(staging);
        File hot = getRuntimeWwwDir(ctx);
        synchronized (HotUpdateManager.class) {
            deleteRecursive(hot);
            File parent = hot.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new Exception("mkdir_runtime_failed");
            }
            // payloadRoot is staging itself or staging/www; renaming moves that tree out, and the
            // deleteRecursive below clears whatever is left in staging.
            boolean moved = payloadRoot.renameTo(hot);
            if (!moved) {
                copyDir(payloadRoot, hot);
            }
            deleteRecursive(staging);
            //noinspection ResultOfMethodCallIgnored
            zipFile.delete();
            mirrorRuntimeToHotMirror(ctx);
            // applied_version is written last, after runtime/www and the mirror are complete; a
            // throw earlier in this block leaves the previous version recorded.
            prefs(ctx).edit().putInt(KEY_VERSION, remoteVersion).apply();
        }
        if (listener != null) {
            listener.onProgress("done");
            listener.onSuccess(remoteVersion);
        }
    }

    /**
     * 下载 zip，解压到 hot/www_staging，并把内容覆盖合并到 runtime/www（不整目录替换）。
     */
    private static void applyDeltaOverlay(@NonNull Context ctx, @NonNull DeltaPackage delta, int remoteVersion, @Nullable Listener listener) throws Exception {
        if (listener != null) {
            listener.onProgress("download_delta");
        }
        // Zips are named per target version in the cache dir, so a retry for the same version
        // overwrites the earlier file.
        File zipFile = new File(ctx.getCacheDir(), "hot_delta_" + remoteVersion + ".zip");
        httpDownloadToFileFirstSuccess(delta.downloadUrls, zipFile, 120000, listener);
        String expectedSha = delta.sha256 != null ? delta.sha256.trim().toLowerCase(Locale.US) : "";
        if (!expectedSha.isEmpty()) {
            String actual = sha256Hex(zipFile);
            if (!expectedSha.equals(actual)) {
                //noinspection ResultOfMethodCallIgnored
                zipFile.delete();
                throw new Exception("sha256_mismatch_delta");
            }
        }
        if (listener != null) {
            listener.onProgress("unzip_delta");
        }
        File staging = getStagingDir(ctx);
        deleteRecursive(staging);
        if (!staging.mkdirs()) {
            throw new Exception("mkdir_staging_failed");
        }
        unzipSafe(zipFile, staging);
        File payloadRoot = resolveZipContentRoot(staging);
        File hot = getRuntimeWwwDir(ctx);
        // Checked again after unpacking: if runtime/www has no index.html by now, staging and the
        // zip are cleared and the caller may fall back to a full package.
        if (!hot.exists() || !new File(hot, "index.html").isFile()) {
            deleteRecursive(staging);
            //noinspection ResultOfMethodCallIgnored
            zipFile.delete();
            throw new Exception("delta_requires_existing_runtime_www");
        }
        // copyDir overwrites the files the delta contains and keeps every other file in
        // runtime/www, so a delta can add or change files but never remove them; this runs outside
        // the class lock, and index.html is never deleted during it.
        copyDir(payloadRoot, hot);
        deleteRecursive(staging);
        //noinspection ResultOfMethodCallIgnored
        zipFile.delete();
        mirrorRuntimeToHotMirror(ctx);
        // The version is recorded only after the overlay and the mirror have both succeeded.
        prefs(ctx).edit().putInt(KEY_VERSION, remoteVersion).apply();
        if (listener != null) {
            listener.onProgress("done");
            listener.onSuccess(remoteVersion);
        }
    }

    private static void applyFullPackage(@NonNull Context ctx, @NonNull HotUpdateManifest manifest, int remoteVersion, @Nullable Listener listener) throws Exception {
        // Normalised before download; a null or blank hash means the zip is installed without a
        // hash comparison.
        String expectedSha = manifest.sha256 != null ? manifest.sha256.trim().toLowerCase(Locale.US) : "";
        if (listener != null) {
            listener.onProgress("download_package");
        }
        File zipFile = new File(ctx.getCacheDir(), "hot_update_" + remoteVersion + ".zip");
        // 120 s connect and read timeouts; each URL attempt rewrites the same cache file from the
        // start.
        httpDownloadToFileFirstSuccess(manifest.packageUrls, zipFile, 120000, listener);
        if (!expectedSha.isEmpty()) {
            String actual = sha256Hex(zipFile);
            if (!expectedSha.equals(actual)) {
                //noinspection ResultOfMethodCallIgnored
                zipFile.delete();
                throw new Exception("sha256_mismatch");
            }
        }
        if (listener != null) {
            listener.onProgress("unzip");
        }
        File staging = getStagingDir(ctx);
        deleteRecursive(staging);
        if (!staging.mkdirs()) {
            throw new Exception("mkdir_staging_failed");
        }
        unzipSafe(zipFile, staging);
        File payloadRoot = resolveZipContentRoot(staging);
        File hot = getRuntimeWwwDir(ctx);
        // runtime/www is removed before the new tree moves in. Until the rename or copy finishes
        // there is no index.html, so this holds the lock that getHotEntryUrlOrNull and the legacy
        // migration take, and they wait for the new tree instead of seeing none.
        synchronized (HotUpdateManager.class) {
            deleteRecursive(hot);
            File parent = hot.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new Exception("mkdir_runtime_failed");
            }
            boolean moved = payloadRoot.renameTo(hot);
            if (!moved) {
                copyDir(payloadRoot, hot);
            }
            deleteRecursive(staging);
            //noinspection ResultOfMethodCallIgnored
            zipFile.delete();
            mirrorRuntimeToHotMirror(ctx);
            prefs(ctx).edit().putInt(KEY_VERSION, remoteVersion).apply();
        }
        if (listener != null) {
            listener.onProgress("done");
            listener.onSuccess(remoteVersion);
        }
    }

    /**
     * When every URL fails, the last exception is rethrown, so listeners see the final URL's
     * message, e.g. http_404; the fallback exception is only reached for an empty list.
     */
    private static String httpGetStringFirstSuccess(@NonNull List<String> urls, int timeoutMs) throws Exception {
        Exception last = null;
        for (String u : urls) {
            try {
                return httpGetString(u, timeoutMs);
            } catch (Exception e) {
                Log.w(TAG, "manifest url failed: " + u, e);
                last = e;
            }
        }
        if (last != null) {
            throw last;
        }
        throw new Exception("manifest_fetch_failed");
    }

    private static void httpDownloadToFileFirstSuccess(
            @NonNull List<String> urls,
            @NonNull File dest,
            int timeoutMs,
            @Nullable Listener listener
    ) throws Exception {
        // Failures of earlier URLs are only logged, and a later URL rewrites any partial file they
        // left in dest because FileOutputStream truncates on open.
        Exception last = null;
        for (String u : urls) {
            try {
                httpDownloadToFile(u, dest, timeoutMs, listener);
                return;
            } catch (Exception e) {
                Log.w(TAG, "package url failed: " + u, e);
                last = e;
            }
        }
        if (last != null) {
            throw last;
        }
        throw new Exception("package_download_failed");
    }

    private static String httpGetString(@NonNull String urlStr, int timeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod("GET");
        // Only 200 counts; any other status closes the connection and throws http_ followed by the
        // code.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("http_" + code);
        }
        try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
            byte[] all = readAll(in);
            return new String(all, StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static void httpDownloadToFile(
            @NonNull String urlStr,
            @NonNull File dest,
            int timeoutMs,
            @Nullable Listener listener) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod("GET");
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("download_http_" + code);
        }
        // -1 when the server sends no length, in which case the percent reported below stays -1.
        long total = conn.getContentLengthLong();
        final boolean reportProgress = listener instanceof ProgressListener;
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            long done = 0;
            // lastPct starts at -2, a value pct never takes, so the first report always goes out;
            // lastUiMs 0 lets the first chunk pass the 200 ms gate once the device has been up
            // longer than that.
            int lastPct = -2;
            long lastUiMs = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (!reportProgress) {
                    continue;
                }
                done += n;
                long now = SystemClock.uptimeMillis();
                // 至多每 200ms 回调一次，下载完成时必回调
                if (now - lastUiMs < 200 && done != total) {
                    continue;
                }
                int pct = total > 0 ? (int) Math.min(100L, (done * 100L) / total) : -1;
                // A repeated percent only restarts the 200 ms timer without a callback; with
                // unknown length pct is -1, so a callback carrying the byte count fires at every
                // 200 ms interval.
                if (pct != lastPct || pct < 0) {
                    lastPct = pct;
                    lastUiMs = now;
                    ((ProgressListener) listener).onDownloadProgress(done, total, pct);
                } else {
                    lastUiMs = now;
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Doubles the buffer whenever it fills, then trims to size; e.g. a 10000-byte body grows the
     * buffer 4096, 8192, 16384 and is returned as a 10000-byte copy.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        int len;
        int total = 0;
        byte[] acc = new byte[4096];
        while (true) {
            if (total == acc.length) {
                byte[] newAcc = new byte[acc.length * 2];
                System.arraycopy(acc, 0, newAcc, 0, total);
                acc = newAcc;
            }
            len = in.read(acc, total, acc.length - total);
            if (len < 0) break;
            total += len;
        }
        byte[] out = new byte[total];
        System.arraycopy(acc, 0, out, 0, total);
        return out;
    }

    /**
     * Streams the file through SHA-256 and writes each byte as two lowercase hex digits, 64
     * characters in all, which is why callers lowercase the expected hash before equals.
     */
    private static String sha256Hex(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Two checks precede each entry: a name containing .. anywhere is rejected, and the canonical
     * output path must equal destDir or lie beneath it. Either failure aborts the whole unpack,
     * leaving entries already written in destDir.
     */
    private static void unzipSafe(File zipFile, File destDir) throws Exception {
        byte[] buf = new byte[8192];
        String destPath = destDir.getCanonicalPath();
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.contains("..")) {
                    throw new Exception("unsafe_zip_entry");
                }
                File outFile = new File(destDir, name);
                String canonical = outFile.getCanonicalPath();
                if (!canonical.startsWith(destPath + File.separator) && !canonical.equals(destPath)) {
                    throw new Exception("zip_slip");
                }
                // Directory entries are created directly; file entries get their parent dirs
                // created on demand because a zip need not list a folder before its files, and an
                // existing file is truncated and rewritten.
                if (entry.isDirectory()) {
                    if (!outFile.isDirectory() && !outFile.mkdirs()) {
                        throw new Exception("mkdir_zip_failed");
                    }
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new Exception("mkdir_parent_failed");
                    }
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int n;
                        while ((n = zis.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Merges src into dst: folders are created if missing, same-named files are overwritten, and
     * nothing already in dst is deleted. A null listing for an unreadable folder leaves that
     * folder empty in dst.
     */
    private static void copyDir(File src, File dst) throws Exception {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                throw new Exception("mkdir_copy_failed");
            }
            String[] list = src.list();
            if (list == null) {
                return;
            }
            for (String name : list) {
                copyDir(new File(src, name), new File(dst, name));
            }
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * Depth-first delete that ignores failures; a null or missing path is a no-op, so callers use
     * it before mkdirs or renameTo without checks. Anything that could not be deleted remains and
     * can make the following mkdirs or renameTo fail.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Steps passed to onProgress are fetch_manifest, download_package, download_delta,
     * download_delta_bootstrap, unzip, unzip_delta and done; every callback arrives on the IO
     * worker thread, and onSuccess also fires with the unchanged version when nothing was
     * installed.
     */
    public interface Listener {
        void onProgress(String step);
        void onSuccess(int appliedVersion);
        void onError(String message);
    }

    /**
     * Callbacks arrive on the IO worker thread; onError covers URL, fetch, verification, version
     * and package-info failures, with check_need_failed when the exception has no message.
     */
    public interface NeedUpdateListener {
        /**
         * @param needUpdate 是否需要执行下载应用
         * @param manifest 已通过校验的清单
         * @param applied 当前本地已应用 applied_version
         */
        void onResult(boolean needUpdate, @NonNull HotUpdateManifest manifest, int applied);
        void onError(String message);
    }

    /** 包下载阶段的可选扩展（如进度条） */
    public interface ProgressListener extends Listener {
        /**
         * @param contentLength HTTP 头中的长度，未知时为 -1
         * @param percent {@code contentLength>0} 时 0~100, 否则为 -1
         */
        void onDownloadProgress(long downloadedBytes, long contentLength, int percent);
    }

    /**
     * Used only by fetchManifestAsync, whose callbacks are posted to the main looper.
     */
    public interface ManifestListener {
        void onManifest(@NonNull HotUpdateManifest manifest);
        void onError(String message);
    }
}
