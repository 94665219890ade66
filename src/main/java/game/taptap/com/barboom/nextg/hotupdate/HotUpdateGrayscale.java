/*
 * Decides whether a manifest is skipped on this device. A non-empty channel list must contain the
 * current channel id. After that, rolloutPercent is compared with a stable bucket computed for the
 * device.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import android.content.Context;
import android.provider.Settings;

import game.taptap.com.barboom.nextg.channel.ChannelSdkRegistry;

/** 灰度与渠道过滤 */
public final class HotUpdateGrayscale {

    private HotUpdateGrayscale() {
    }

    public static boolean shouldSkipByPolicy(Context ctx, HotUpdateManifest manifest) {
        if (!manifest.channels.isEmpty()) {
            String ch = ChannelSdkRegistry.get().getChannelId();
            if (!manifest.channels.contains(ch)) {
                return true;
            }
        }
        if (manifest.rolloutPercent <= 0) {
            return true;
        }
        if (manifest.rolloutPercent >= 100) {
            return false;
        }
        int bucket = rolloutBucket(ctx);
        // The update is skipped unless the bucket is below the percent; with 30, buckets 0 to 29
        // take it.
        return bucket >= manifest.rolloutPercent;
    }

    /** 0～99，基于设备 android_id 稳定分桶 */
    private static int rolloutBucket(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        String s = id == null ? "" : id;
        // floorMod keeps negative hash codes in 0..99, so -7 maps to 93. A missing id hashes the
        // empty string and lands in bucket 0.
        return Math.floorMod(s.hashCode(), 100);
    }
}
