/*
 * Sizes a logo ImageView from the screen's shorter side. Both public methods cap the view's
 * maximum width and height at a fraction of that side through computeEdgePx. The loading variant
 * also adds a one-shot layout listener that scales the view around its centre once it has a real
 * size. The blank variant resets the scale to 1, which undoes an enlargement left by an earlier
 * loading call on the same view.
 */
package game.taptap.com.barboom.nextg;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

/**
 * 前置 Logo（空白屏与加载屏）展示尺寸：以<strong>屏幕短边</strong>为基准。
 * <p>
 * <strong>空白屏</strong>：最大框约 0.7×短边，通过 {@code maxWidth/maxHeight} 约束。
 * <p>
 * <strong>加载屏</strong>：控件框为 <strong>短边 1.0 倍</strong>；布局后再对 View 做放大倍率。
 */
public final class LogoDisplayHelper {

    /** 略小于 1.0 倍短边，留出外边距。 */
    private static final float SPLASH_BLANK_FRACTION_OF_SHORT_SIDE = 0.70f;

    /**
     * 加载屏 logo 的 {@link View#setScaleX}/{@link View#setScaleY} 放大倍率，仅用 View transform，
     * 不改 {@link ImageView#getLayoutParams()}。
     */
    private static final float LOADING_LOGO_EXTRA_SCALE = 1.45f;

    /** 加载屏控件最大框为<strong>屏幕短边</strong>。 */
    private static final float LOADING_LOGO_BOX_FRACTION_OF_SHORT_SIDE = 1.0f;

    private LogoDisplayHelper() {
    }

    /**
     * 用于空白屏 logo：最大框为屏幕短边的一部分。
     */
    public static void applySplashBlankMaxSize(final ImageView logo) {
        if (logo == null) {
            return;
        }
        // Example: on a 1080×2340 screen the short side is 1080, and 1080 × 0.70 gives a 756 px
        // cap.
        int maxPx = computeEdgePx(logo, SPLASH_BLANK_FRACTION_OF_SHORT_SIDE);
        logo.setMaxWidth(maxPx);
        logo.setMaxHeight(maxPx);
        logo.setScaleX(1f);
        logo.setScaleY(1f);
    }

    /**
     * 用于加载屏：框为短边 1.0 倍，并在布局后对 logo 做统一放大。
     */
    public static void applyLoadingLogoMaxSize(final ImageView logo) {
        if (logo == null) {
            return;
        }
        // The cap equals the short side; a logo laid out at the full 1080 px cap is drawn at about
        // 1566 px once the 1.45 scale applies, wider than the screen.
        int maxPx = computeEdgePx(logo, LOADING_LOGO_BOX_FRACTION_OF_SHORT_SIDE);
        logo.setMaxWidth(maxPx);
        logo.setMaxHeight(maxPx);
        // 预览/未 Layout 前的倍率
        logo.setScaleX(1f);
        logo.setScaleY(1f);

        // 首次得到有效尺寸后，以中心为轴心放大，然后移除监听
        logo.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                            View v,
                            int left,
                            int top,
                            int right,
                            int bottom,
                            int oldLeft,
                            int oldTop,
                            int oldRight,
                            int oldBottom) {
                        int w = logo.getWidth();
                        int h = logo.getHeight();
                        // Layout passes with a zero size are skipped, and the listener stays
                        // registered until a positive size arrives.
                        if (w <= 0 || h <= 0) {
                            return;
                        }
                        // The pivot is set to the centre so the enlargement grows evenly in all
                        // directions instead of from the top-left corner.
                        logo.setPivotX(w / 2f);
                        logo.setPivotY(h / 2f);
                        logo.setScaleX(LOADING_LOGO_EXTRA_SCALE);
                        logo.setScaleY(LOADING_LOGO_EXTRA_SCALE);
                        // Removed after the first scaling, so later resizes keep both the scale
                        // and the pivot computed from that first size.
                        logo.removeOnLayoutChangeListener(this);
                    }
                });
    }

    /**
     * Returns the short side multiplied by the fraction, rounded to the nearest pixel.
     */
    private static int computeEdgePx(final ImageView logo, float fractionOfShortSide) {
        DisplayMetrics dm = logo.getResources().getDisplayMetrics();
        // Taking the smaller dimension gives the same result in portrait and landscape.
        int shortPx = Math.min(dm.widthPixels, dm.heightPixels);
        return Math.round(shortPx * fractionOfShortSide);
    }
}
