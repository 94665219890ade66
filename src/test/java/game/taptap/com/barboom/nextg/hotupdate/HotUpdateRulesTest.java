/*
 * Calls HotUpdateManager.checkAndApplyAsync directly against a local server and reduces each
 * outcome to one string: "version N" on success, otherwise the error message. The tests cover
 * refused packages that leave version 1 in place, and the app-version, rollout and channel gates.
 * They also cover a fresh install taking a from-zero delta whole, and manifest signatures once a
 * trust config in the assets turns verification on. For that last case, withAssets gives a context
 * whose assets come from a zip written out as an APK.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.util.Base64;

import game.taptap.com.barboom.nextg.GameTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that hot-update apply rests on. */
public class HotUpdateRulesTest extends GameTest {

    private HotUpdateServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = new HotUpdateServer(0);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Stores the zip at /p<version>.zip with its matching sha256, and the manifest at
     * /m<version>.json, so manifests of the same version overwrite each other. extra is filled in
     * place with the gate fields a test needs. With zip null no package fields are set, and extra
     * must supply something else, such as a delta.
     */
    private String manifest(int version, byte[] zip, JSONObject extra) throws Exception {
        JSONObject m = extra != null ? extra : new JSONObject();
        m.put("version", version);
        if (zip != null) {
            m.put("packageUrl", server.put("/p" + version + ".zip", zip)).put("sha256", HotUpdateServer.sha256(zip));
        }
        return server.put("/m" + version + ".json", m.toString());
    }

    private static String apply(Context context, String manifestUrl) {
        AtomicReference<String> result = new AtomicReference<>();
        // Progress steps are ignored. Either final callback fills result, and waitFor polls until
        // it is set.
        HotUpdateManager.checkAndApplyAsync(context, new String[] {manifestUrl}, new HotUpdateManager.Listener() {
            @Override
            public void onProgress(String step) {
            }

            @Override
            public void onSuccess(int version) {
                result.set("version " + version);
            }

            @Override
            public void onError(String message) {
                result.set(message);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private String installedIndex() throws Exception {
        return new String(Files.readAllBytes(new File(HotUpdateManager.getRuntimeWwwDir(app), "index.html").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void badPackagesAreRefusedAndLeaveTheInstalledVersion() throws Exception {
        // Version 1 is installed first, so each refused package afterwards can be shown to leave
        // it intact.
        assertEquals("version 1", apply(app, manifest(1, HotUpdateServer.zip("index.html", "v1"), null)));

        // The sha256 is that of a single zero byte, which does not match this zip's digest.
        String wrongSha = server.put("/m2.json", new JSONObject().put("version", 2)
                .put("packageUrl", server.put("/p2.zip", HotUpdateServer.zip("index.html", "v2")))
                .put("sha256", HotUpdateServer.sha256(new byte[1])).toString());
        assertEquals("sha256_mismatch", apply(app, wrongSha));
        // The entry ../evil.js points outside the install directory and is refused. A zip without
        // index.html is refused next.
        assertEquals("unsafe_zip_entry",
                apply(app, manifest(3, HotUpdateServer.zip("index.html", "v3", "../evil.js", "x"), null)));
        assertEquals("no_index_in_zip", apply(app, manifest(4, HotUpdateServer.zip("game.js", "v4"), null)));

        assertEquals(1, HotUpdateManager.getAppliedVersion(app));
        assertEquals("v1", installedIndex());
    }

    @Test
    public void appVersionRolloutAndChannelRulesDecideWhetherToInstall() throws Exception {
        byte[] zip = HotUpdateServer.zip("index.html", "v2");
        // Each gate is tried with version 2. minAppVersionCode 117 above the app's 116 is an
        // error. maxAppVersionCode 115, rollout 0 and the taptap channel each end as success at
        // version 0, meaning skipped rather than failed.
        assertEquals("app_version_below_min_for_hot_update",
                apply(app, manifest(2, zip, new JSONObject().put("minAppVersionCode", 117))));
        assertEquals("version 0", apply(app, manifest(2, zip, new JSONObject().put("maxAppVersionCode", 115))));
        assertEquals("version 0", apply(app, manifest(2, zip, new JSONObject().put("rolloutPercent", 0))));
        assertEquals("version 0",
                apply(app, manifest(2, zip, new JSONObject().put("channels", new JSONArray().put("taptap")))));
        // None of the skipped checks installed anything. The next manifest's minAppVersionCode 116
        // equals the app's code and still passes, so the minimum is inclusive.
        assertEquals(0, HotUpdateManager.getAppliedVersion(app));

        // Before consent the channel is the stub one.
        assertEquals("version 2", apply(app, manifest(2, zip, new JSONObject()
                .put("channels", new JSONArray().put("stub")).put("minAppVersionCode", 116))));
        assertEquals("v2", installedIndex());

        // The gates read the installed version code: an app upgraded to 117 takes an update that needs it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 117;
        assertEquals("version 3", apply(app, manifest(3, HotUpdateServer.zip("index.html", "v3"),
                new JSONObject().put("minAppVersionCode", 117))));
    }

    @Test
    public void anEmptyInstallTakesAFromZeroDeltaWhole() throws Exception {
        // The manifest has no packageUrl, only one delta starting from 0, so the empty install
        // counts as version 0 and the delta supplies every file.
        byte[] delta = HotUpdateServer.zip("index.html", "v3", "a.js", "a3");
        String url = manifest(3, null, new JSONObject().put("delta", new JSONObject().put("fromVersion", 0)
                .put("toVersion", 3).put("packageUrl", server.put("/d03.zip", delta))
                .put("sha256", HotUpdateServer.sha256(delta))));
        assertEquals("version 3", apply(app, url));
        assertEquals("v3", installedIndex());
    }

    @Test
    public void withVerificationOnOnlyASignedManifestIsAccepted() throws Exception {
        // A fresh RSA pair is made on each run and its public half is written as PEM.
        // Base64.DEFAULT wraps lines and ends with a newline, so the END line follows directly.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
        // The trust config turns verification on and names key.pem as the key asset. The zip is
        // used as an APK that holds both files under assets/.
        Context verifying = withAssets(HotUpdateServer.zip(
                "assets/hot_update_trust.json", "{\"verifyManifestSignature\":true,\"publicKeyPemAsset\":\"key.pem\"}",
                "assets/key.pem", pem));
        byte[] zip = HotUpdateServer.zip("index.html", "v1");
        JSONObject m = new JSONObject().put("version", 1).put("packageUrl", server.put("/p.zip", zip));

        // A manifest without a signature field is refused once verification is on.
        assertEquals("manifest_signature_required", apply(verifying, server.put("/unsigned.json", m.toString())));

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The canonical text is signed before the signature field is added, so acceptance depends
        // on the apply side canonicalising the manifest without that field.
        signer.update(HotUpdateCanonicalJson.canonicalString(m).getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 signature on a single line inside the JSON string.
        m.put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        assertEquals("version 1", apply(verifying, server.put("/signed.json", m.toString())));
    }

    /** The application, reading its assets from the given APK zip instead of its own. */
    @SuppressWarnings("deprecation")
    private Context withAssets(byte[] apk) throws Exception {
        // The zip is written to the cache directory so AssetManager can open it as an asset path.
        File file = new File(app.getCacheDir(), "trust.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        // The deprecated AssetManager constructor and addAssetPath build a manager that reads from
        // that file.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(file.getAbsolutePath());
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            // Returning the wrapper itself means code that asks for the application context still
            // sees these assets.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }
}
