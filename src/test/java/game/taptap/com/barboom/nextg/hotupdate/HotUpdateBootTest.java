/*
 * Checks the hot-update work that starts at boot against a local server on port 8787, the address
 * the shipped config names. The server is started once in @BeforeClass, so it is up before each
 * test's application starts. Version 1 is served again after each test because the first test
 * moves the server to version 2. One test checks that the boot prefetch installs version 1, that a
 * prefetch within the check interval makes no manifest request, and that backdating the last check
 * time lets it install version 2. The other checks that HotUpdateCheck with no URL asks the
 * shipped manifest.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import game.taptap.com.barboom.nextg.GameTest;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The boot prefetch, and HotUpdateCheck without a URL, against the server that the shipped
 * hot_update_config.json names (127.0.0.1:8787), up before GameApplication starts.
 */
public class HotUpdateBootTest extends GameTest {

    private static HotUpdateServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = new HotUpdateServer(8787);
        serveVersionOne();
    }

    /** Each test's GameApplication starts with version 1 on the server. */
    @After
    public void serveVersionOneAgain() throws Exception {
        serveVersionOne();
    }

    /**
     * put stores the zip first and returns its URL, so the manifest's packageUrl points at /p1.zip
     * on this server.
     */
    private static void serveVersionOne() throws Exception {
        server.put("/manifest.json", new JSONObject().put("version", 1)
                .put("packageUrl", server.put("/p1.zip", HotUpdateServer.zip("index.html", "v1"))).toString());
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /** Returns once every hot-update task queued so far has run. */
    private static void awaitQueuedWork(Context app) {
        // Either callback counts as done. With an empty URL array the answer may well be an error,
        // and only the fact that it answered matters here.
        AtomicBoolean done = new AtomicBoolean();
        HotUpdateManager.fetchManifestAsync(app, new String[0], new HotUpdateManager.ManifestListener() {
            @Override
            public void onManifest(HotUpdateManifest manifest) {
                done.set(true);
            }

            @Override
            public void onError(String message) {
                done.set(true);
            }
        });
        waitFor(done::get);
    }

    @Test
    public void theBootPrefetchAppliesTheShippedManifestAndSkipsWithinTheInterval() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No call from the test starts this install: the prefetch that runs as the application
        // starts fetches and applies version 1.
        waitFor(() -> HotUpdateManager.getAppliedVersion(app) == 1);

        server.put("/manifest.json", new JSONObject().put("version", 2)
                .put("packageUrl", server.put("/p2.zip", HotUpdateServer.zip("index.html", "v2"))).toString());
        // Records the manifest GET count so the next assertion can show that the following
        // prefetch made no request at all.
        int fetched = server.gets.get("/manifest.json");
        HotUpdateBootstrap.tryPrefetchAsync(app);
        awaitQueuedWork(app);
        // Both the request count and the applied version are unchanged, so the prefetch was
        // skipped because the last check was recent.
        assertEquals(fetched, (int) server.gets.get("/manifest.json"));
        assertEquals(1, HotUpdateManager.getAppliedVersion(app));

        // Sets last_check_ms 301 000 ms in the past, so the interval has passed and the next
        // prefetch fetches the version 2 manifest.
        app.getSharedPreferences("hot_update_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_check_ms", System.currentTimeMillis() - 301_000L).apply();
        HotUpdateBootstrap.tryPrefetchAsync(app);
        waitFor(() -> HotUpdateManager.getAppliedVersion(app) == 2);
    }

    @Test
    public void checkWithoutAUrlAsksTheShippedManifest() throws Exception {
        WebView webView = webView(launchGame());
        // No URL follows the method name, so the check falls back to the shipped manifest, which
        // this server answers with version 1.
        postMessage("HotUpdateCheck");
        waitFor(() -> !pushes(webView).isEmpty());
        String push = pushes(webView).get(0);
        assertTrue(push.startsWith("HotUpdateNeed|"));
        // The boot prefetch, queued first, has already installed version 1.
        JSONObject need = new JSONObject(push.substring("HotUpdateNeed|".length()));
        assertEquals(1, need.getInt("remoteVersion"));
        assertEquals(1, need.getInt("localVersion"));
    }
}
