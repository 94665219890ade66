/*
 * Reads hot_update_trust.json from assets into two settings: whether the manifest signature must
 * be verified, and which PEM asset holds the public key. A failure to open or parse the file, or
 * an empty read, falls back to defaults() with verification off.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** assets/hot_update_trust.json */
public final class HotUpdateTrustConfig {

    private static final String ASSET = "hot_update_trust.json";

    public final boolean verifyManifestSignature;
    public final String publicKeyPemAsset;

    public HotUpdateTrustConfig(boolean verifyManifestSignature, String publicKeyPemAsset) {
        this.verifyManifestSignature = verifyManifestSignature;
        this.publicKeyPemAsset = publicKeyPemAsset;
    }

    public static HotUpdateTrustConfig load(Context ctx) {
        try (InputStream in = ctx.getAssets().open(ASSET)) {
            // The floor of 1 keeps read() from getting a zero-length buffer, since that would
            // return 0 and force the defaults.
            byte[] buf = new byte[Math.max(in.available(), 1)];
            int n = in.read(buf);
            if (n <= 0) {
                return defaults();
            }
            JSONObject o = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            boolean verify = o.optBoolean("verifyManifestSignature", false);
            // A missing or blank key name falls back to hot_update_public.pem, the same name
            // defaults() uses.
            String pem = o.optString("publicKeyPemAsset", "hot_update_public.pem").trim();
            if (pem.isEmpty()) {
                pem = "hot_update_public.pem";
            }
            return new HotUpdateTrustConfig(verify, pem);
        } catch (Exception e) {
            return defaults();
        }
    }

    private static HotUpdateTrustConfig defaults() {
        return new HotUpdateTrustConfig(false, "hot_update_public.pem");
    }
}
