/*
 * Chooses the URL the game WebView opens first: the hot-update entry when the update manager
 * returns one, otherwise the bundled asset page.
 */
package game.taptap.com.barboom.nextg;

import android.content.Context;

import game.taptap.com.barboom.nextg.hotupdate.HotUpdateManager;

/**
 * 首页入口：优先使用热更入口，否则加载内置资源根目录下的 {@code index.html}。
 */
public final class EntryUrls {

    private static final String ASSET_ENTRY = "file:///android_asset/www/index.html";

    private EntryUrls() {
    }

    public static String resolve(Context context) {
        String hot = HotUpdateManager.getHotEntryUrlOrNull(context.getApplicationContext());

        // A null result means no hot entry is available; any non-null string is used as is.
        if (hot != null) {
            return hot;
        }
        return ASSET_ENTRY;
    }

    public static String bundledAssetEntry() {
        return ASSET_ENTRY;
    }
}
