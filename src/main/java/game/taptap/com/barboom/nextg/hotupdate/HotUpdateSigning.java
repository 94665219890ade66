/*
 * Loads an RSA public key from a PEM asset. Lines starting with ----- are skipped as header and
 * footer. The remaining lines are trimmed and joined into one Base64 string, decoded to DER, and
 * parsed as an X.509 SubjectPublicKeyInfo.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** 从 assets 中的 PEM 文件加载 RSA 公钥 */
public final class HotUpdateSigning {

    private HotUpdateSigning() {
    }

    public static PublicKey loadRsaPublicKeyFromPemAsset(Context ctx, String assetName) throws Exception {
        try (InputStream in = ctx.getAssets().open(assetName);
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            StringBuilder b64 = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().startsWith("-----")) {
                    continue;
                }
                b64.append(line.trim());
            }
            // A missing asset, bad Base64 or key data that is not RSA throws to the caller. Both
            // streams are closed by try-with-resources.
            byte[] der = Base64.decode(b64.toString(), Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(new X509EncodedKeySpec(der));
        }
    }
}
