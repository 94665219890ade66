/*
 * Tests hot-update checks and installs started by page messages, against a local server on a free
 * port. Each test gets a fresh server and a newly launched game. Results come back as pushes of
 * the form Method|payload, which awaitPush waits for and strips. The first test covers
 * HotUpdateCheck: a newer package, a check whose third field seeds the bundled baseline, and a
 * manifest that answers 404. The second covers HotUpdateStart installing a full package, checking
 * progress, the entry URL and the restart, then the bridge module's check applying a delta over
 * the installed files.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import game.taptap.com.barboom.nextg.EntryUrls;
import game.taptap.com.barboom.nextg.GameTest;
import game.taptap.com.barboom.nextg.MainActivity;
import game.taptap.com.barboom.nextg.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Hot-update check and apply, started by the page: HotUpdateCheck, HotUpdateStart and the module's check. */
public class HotUpdateMessagesTest extends GameTest {

    private HotUpdateServer server;
    private MainActivity main;
    private WebView webView;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. Every URL comes from server.url or put, so no
        // test hard-codes it.
        server = new HotUpdateServer(0);
        main = launchGame();
        webView = webView(main);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Polls until a push for the method appears, then returns its payload with the method name and
     * separator removed.
     */
    private String awaitPush(String method) {
        waitFor(() -> find(method) != null);
        return find(method);
    }

    /**
     * Takes the first match in push order. For example, for method HotUpdateNeed and the push
     * "HotUpdateNeed|{...}" it returns "{...}". A repeated check therefore needs the earlier
     * scripts cleared first.
     */
    private String find(String method) {
        for (String push : pushes(webView)) {
            if (push.startsWith(method + "|")) {
                return push.substring(method.length() + 1);
            }
        }
        return null;
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, so installed contents compare directly with the strings
        // that were zipped.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void checkPushesWhetherANewerReachablePackageExistsOrThatTheManifestFailed() throws Exception {
        String manifest = server.put("/m.json", new JSONObject().put("version", 1)
                .put("packageUrl", server.put("/p1.zip", HotUpdateServer.zip("index.html", "v1")))
                .put("releaseNotes", "first").toString());
        // The manifest URL follows the separator. With nothing installed, the local version
        // reported is 0.
        postMessage("HotUpdateCheck|" + manifest);
        JSONObject need = new JSONObject(awaitPush("HotUpdateNeed"));
        assertTrue(need.getBoolean("needUpdate"));
        assertEquals(0, need.getInt("localVersion"));
        assertEquals(1, need.getInt("remoteVersion"));
        assertEquals("first", need.getString("releaseNotes"));

        // rv 1 seeds the bundled baseline from assets/www as version 1, so 1 is not newer.
        shadowWeb(webView).scripts.clear();
        postMessage("HotUpdateCheck|" + manifest + "|1");
        need = new JSONObject(awaitPush("HotUpdateNeed"));
        assertFalse(need.getBoolean("needUpdate"));
        assertEquals(1, need.getInt("localVersion"));
        File seeded = new File(HotUpdateManager.getRuntimeWwwDir(app), "index.html");
        // StartEnd is expected in the bundled index.html, which shows the seeded file came from
        // the assets and not from the v1 zip.
        assertTrue(read(seeded).contains("StartEnd"));

        shadowWeb(webView).scripts.clear();
        // A manifest URL the server does not have fails with the HTTP status as the payload, here
        // http_404.
        postMessage("HotUpdateCheck|" + server.url("/missing.json"));
        assertEquals("http_404", awaitPush("HotUpdateFailed"));
    }

    @Test
    public void startInstallsAFullPackageRestartsThenADeltaOverlaysItsFiles() throws Exception {
        // The full package's entries sit under www/, yet index.html is read from the root of the
        // runtime directory below, so that prefix is dropped on install.
        byte[] full = HotUpdateServer.zip("www/index.html", "v1", "www/a.js", "a1");
        String manifest = server.put("/m1.json", new JSONObject().put("version", 1)
                .put("packageUrl", server.put("/full1.zip", full))
                .put("sha256", HotUpdateServer.sha256(full)).toString());
        postMessage("HotUpdateStart|" + manifest);
        assertEquals(1, new JSONObject(awaitPush("HotUpdateReady")).getInt("appliedVersion"));
        // The pushes are joined into one string and searched for the final progress values,
        // percent 100 and phase done.
        String progress = pushes(webView).toString();
        assertTrue(progress.contains("\"percent\":100"));
        assertTrue(progress.contains("\"phase\":\"done\""));

        File www = HotUpdateManager.getRuntimeWwwDir(app);
        // Once installed, the entry URL resolves to the runtime index.html as a file URL instead
        // of the bundled asset.
        assertEquals("file://" + new File(www, "index.html").getAbsolutePath(), EntryUrls.resolve(app));
        assertEquals("v1", read(new File(www, "index.html")));

        // Advances the main looper by 250 ms so the delayed restart runs. The next activity must
        // be the splash screen with CLEAR_TASK set, and main must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());

        // Unlike the full package, the delta's entries have no www/ prefix.
        byte[] delta = HotUpdateServer.zip("index.html", "v2", "b.js", "b2");
        // This manifest offers only a deltas array. Its single 1→2 entry starts from the installed
        // version 1.
        String manifest2 = server.put("/m2.json", new JSONObject().put("version", 2)
                .put("deltas", new JSONArray().put(new JSONObject().put("fromVersion", 1).put("toVersion", 2)
                        .put("packageUrl", server.put("/d12.zip", delta))
                        .put("sha256", HotUpdateServer.sha256(delta)))).toString());
        // Reaches the same install path through the bridge module's check action. The reply is
        // read by callback id c.
        post(new JSONObject().put("module", "hotUpdate").put("action", "check").put("callbackId", "c")
                .put("params", new JSONObject().put("manifestUrl", manifest2)));
        assertEquals(2, awaitReply(webView, "c").getJSONObject("data").getInt("appliedVersion"));
        assertEquals("v2", read(new File(www, "index.html")));
        // a.js is not in the delta but survives, so a delta overlays its files on the install
        // rather than replacing the directory.
        assertEquals("a1", read(new File(www, "a.js")));
        assertEquals("b2", read(new File(www, "b.js")));
    }
}
