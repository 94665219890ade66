/*
 * Checks the manifest's root signature when the trust config asks for it. The two signature fields
 * are removed from a copy, and the rest is rendered by HotUpdateCanonicalJson. The UTF-8 bytes are
 * then verified against the RSA public key loaded from assets. The method returns normally only
 * when checking is disabled or the signature matches; otherwise it throws.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

/** 校验 manifest 根级 signature（默认 SHA256withRSA） */
public final class HotUpdateManifestVerifier {

    private HotUpdateManifestVerifier() {
    }

    public static void verifyManifestOrThrow(
            Context ctx, JSONObject manifestFull, HotUpdateTrustConfig trust) throws Exception {
        if (!trust.verifyManifestSignature) {
            return;
        }
        String sigB64 = manifestFull.optString("signature", "").trim();
        if (sigB64.isEmpty()) {
            throw new Exception("manifest_signature_required");
        }
        // A missing or blank algorithm name falls back to SHA256withRSA.
        String alg = manifestFull.optString("signatureAlgorithm", "SHA256withRSA").trim();
        if (alg.isEmpty()) {
            alg = "SHA256withRSA";
        }

        // Working on a re-parsed copy leaves the caller's object untouched. Because the signed
        // bytes cover every key except the two signature fields, the signer must canonicalize
        // exactly those remaining keys.
        JSONObject copy = new JSONObject(manifestFull.toString());
        copy.remove("signature");
        copy.remove("signatureAlgorithm");
        String canon = HotUpdateCanonicalJson.canonicalString(copy);
        byte[] data = canon.getBytes(StandardCharsets.UTF_8);
        PublicKey pub = HotUpdateSigning.loadRsaPublicKeyFromPemAsset(ctx, trust.publicKeyPemAsset);
        Signature sig = Signature.getInstance(alg);
        sig.initVerify(pub);
        sig.update(data);
        if (!sig.verify(Base64.decode(sigB64, Base64.DEFAULT))) {
            throw new Exception("manifest_signature_mismatch");
        }
    }
}
