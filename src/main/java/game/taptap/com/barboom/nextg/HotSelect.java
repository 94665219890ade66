package game.taptap.com.barboom.nextg;

import android.content.Context;

/**
 * 选择首页入口，委托 {@link EntryUrls#resolve}（热更入口，否则内置 {@code file:///android_asset/www/index.html}）。
 */
public final class HotSelect {

    private HotSelect() {
    }

    /**
     * @param context 转交 {@link EntryUrls#resolve(Context)} 解析入口。
     */
    public static String pick(Context context) {
        return EntryUrls.resolve(context);
    }
}
