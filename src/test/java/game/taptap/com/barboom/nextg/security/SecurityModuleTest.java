/*
 * Checks the "security" module's getIntegrity reply. It first sets a known signing certificate on
 * the package manager shadow before launch, then records an install source. The reply must report
 * the package name, version, the SHA-256 hex of the certificate, and an installer only once one is
 * recorded.
 */
package game.taptap.com.barboom.nextg.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.webkit.WebView;

import game.taptap.com.barboom.nextg.GameTest;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The bridge module "security". */
public class SecurityModuleTest extends GameTest {

    private static JSONObject integrity(WebView webView) throws Exception {
        post(new JSONObject().put("module", "security").put("action", "getIntegrity").put("callbackId", "s"));
        return lastReply(webView).getJSONObject("data");
    }

    @Test
    public void getIntegrityAnswersPackageVersionSigningCertAndInstaller() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Arbitrary five bytes stand for the certificate, since only their digest is compared.
        byte[] cert = {1, 2, 3, 4, 5};
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signingInfo = signingInfo;
        WebView webView = webView(launchGame());

        JSONObject data = integrity(webView);
        assertEquals("game.taptap.com.barboom.nextg", data.getString("packageName"));
        assertEquals(116, data.getInt("versionCode"));
        assertEquals("0.01.116", data.getString("versionName"));
        // The reply's signingCertSha256 must be the lowercase hex SHA-256 of exactly these bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert)),
                data.getString("signingCertSha256"));
        // With no install source recorded, the installer field is JSON null.
        assertTrue(data.isNull("installerPackageName"));

        // The reply carries the installing package, the third argument, not the initiating one.
        shadowOf(pm).setInstallSourceInfo(pkg, "com.example.initiator", "com.example.store");
        assertEquals("com.example.store", integrity(webView).getString("installerPackageName"));
    }
}
