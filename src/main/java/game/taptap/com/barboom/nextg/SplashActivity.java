/*
 * Shows the splash layout in fullscreen, then gates startup on a stored privacy-consent flag. If
 * consent was already given, TapTap is initialized, the TapTap channel SDK is registered, and
 * MainActivity opens after a one-second delay. Otherwise the privacy dialog is shown first.
 * Agreeing saves the flag and follows the same path, while declining closes the activity. The
 * navigation runnable is posted on a main-thread Handler and guarded by a flag, and it is
 * cancelled on back press and on destroy.
 */
package game.taptap.com.barboom.nextg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import game.taptap.com.barboom.nextg.channel.ChannelSdkRegistry;
import game.taptap.com.barboom.nextg.channel.TapTapChannelSdk;
import game.taptap.com.barboom.nextg.taptap.TapTapBootstrap;

/**
 * 开屏页：隐私同意后再做 TapTap 初始化再进 {@link MainActivity}。
 */
public class SplashActivity extends AppCompatActivity {

    /** 存储隐私是否已同意 */
    private static final String PREFS = "webview_game_prefs";
    /**
     * Read with a default of false, so on a first launch or after app data is cleared the privacy
     * dialog appears.
     */
    private static final String KEY_PRIVACY_OK = "privacy_agreed_v1";
    /**
     * The delay counts from when consent is known, so on first launch the splash stays up for the
     * dialog time plus this one second.
     */
    private static final long SPLASH_MIN_DISPLAY_MS = 1000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable goMainRunnable = this::goToMain;
    /**
     * Set once in goToMain, so a second run of the runnable cannot start another MainActivity.
     */
    private boolean navigated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameFullscreen.apply(this, false);
        setContentView(R.layout.activity_splash);
        LogoDisplayHelper.applySplashBlankMaxSize(findViewById(R.id.splash_center_logo));

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_PRIVACY_OK, false)) {
            ensureTapTapInitializedAfterPrivacy();
            mainHandler.postDelayed(goMainRunnable, SPLASH_MIN_DISPLAY_MS);
        } else {
            PrivacyDialogHelper.show(this, new PrivacyDialogHelper.PrivacyCallback() {
                @Override
                public void onAgree() {
                    // The flag is saved before initialization so the next launch skips the dialog.
                    // apply() writes asynchronously.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY_OK, true).apply();
                    ensureTapTapInitializedAfterPrivacy();
                    mainHandler.postDelayed(goMainRunnable, SPLASH_MIN_DISPLAY_MS);
                }

                @Override
                public void onDecline() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameFullscreen.apply(this, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            GameFullscreen.apply(this, false);
        }
    }

    /** 隐私已同意后再调用 TapTap 初始化 */
    private void ensureTapTapInitializedAfterPrivacy() {
        // Both onCreate branches reach this only after consent is recorded or confirmed.
        TapTapBootstrap.initIfNeeded(getApplication());
        ChannelSdkRegistry.set(new TapTapChannelSdk());
    }

    private void goToMain() {
        // The isFinishing check stops navigation after the user declines or backs out, if the
        // runnable still fires.
        if (navigated || isFinishing()) return;
        navigated = true;
        mainHandler.removeCallbacks(goMainRunnable);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancelling here keeps a pending delayed post from opening MainActivity after the user
        // has left.
        mainHandler.removeCallbacks(goMainRunnable);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(goMainRunnable);
        super.onDestroy();
    }
}
