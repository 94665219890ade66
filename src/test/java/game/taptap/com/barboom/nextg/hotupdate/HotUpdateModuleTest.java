/*
 * Exercises the "hotUpdate" bridge module against a local server, one request per action: version
 * and status reads, manifest fetch, an installing check, the entry URL and rollback. A counter
 * makes every callback id unique. call reduces each reply to its data, or to an object holding
 * only the error, so successes and failures are asserted the same way. The single test goes from
 * an empty install to version 1 and back to 0. Along the way it checks the status fields, and that
 * rollback deletes the runtime and mirror directories and restores the bundled entry URL.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import game.taptap.com.barboom.nextg.EntryUrls;
import game.taptap.com.barboom.nextg.GameTest;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The bridge module "hotUpdate". */
public class HotUpdateModuleTest extends GameTest {

    private HotUpdateServer server;
    private WebView webView;
    /**
     * Incremented per call, so repeated actions get distinct ids such as check2 and check5 and
     * awaitReply never picks up an older answer.
     */
    private int calls;

    @Before
    public void start() throws Exception {
        server = new HotUpdateServer(0);
        webView = webView(launchGame());
    }

    @After
    public void stop() {
        server.close();
    }

    private JSONObject call(String action, JSONObject params) throws Exception {
        String id = action + (++calls);
        post(new JSONObject().put("module", "hotUpdate").put("action", action).put("params", params)
                .put("callbackId", id));
        JSONObject reply = awaitReply(webView, id);
        // When ok is false, the reply becomes {"error": ...}, so getString("error") works on
        // failures while successes expose their data fields directly.
        return reply.getBoolean("ok") ? reply.getJSONObject("data") : new JSONObject().put("error", reply.get("error"));
    }

    @Test
    public void versionStatusEntryManifestCheckAndRollback() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject none = new JSONObject();
        assertEquals(0, call("getVersion", none).getInt("appliedVersion"));
        // A check with empty params is refused with this error, which names both accepted forms of
        // the URL parameter.
        assertEquals("missing_manifestUrl_or_manifestUrls", call("check", none).getString("error"));

        byte[] zip = HotUpdateServer.zip("index.html", "v1");
        String url = server.put("/m.json", new JSONObject().put("version", 1)
                .put("packageUrl", server.put("/p.zip", zip)).put("releaseNotes", "notes")
                .put("channels", new JSONArray().put("taptap")).toString());
        // fetchManifest is given the list form, manifestUrls, while check below uses the single
        // manifestUrl.
        JSONObject summary = call("fetchManifest", new JSONObject().put("manifestUrls", new JSONArray().put(url)));
        assertEquals(1, summary.getInt("remoteVersion"));
        assertEquals(server.url("/p.zip"), summary.getJSONArray("packageUrls").getString(0));
        assertEquals("notes", summary.getString("releaseNotes"));
        assertEquals("taptap", summary.getJSONArray("channels").getString(0));
        // The manifest sets no rolloutPercent and no deltas, so the summary reports 100 and 0.
        assertEquals(100, summary.getInt("rolloutPercent"));
        assertEquals(0, summary.getInt("deltaCount"));

        assertEquals(1, call("check", new JSONObject().put("manifestUrl", url)).getInt("appliedVersion"));
        JSONObject status = call("getStatus", none);
        assertEquals(1, status.getInt("appliedVersion"));
        assertEquals(1, status.getInt("lastRemoteVersion"));
        assertTrue(status.getLong("lastCheckTimeMs") > 0);
        // The test application reports version code 116 and name 0.01.116. HotUpdateRulesTest's
        // app-version gates use the same 116.
        assertEquals(116, status.getInt("appVersionCode"));
        assertEquals("0.01.116", status.getString("appVersionName"));
        assertEquals("taptap", status.getString("channelId"));
        assertFalse(status.getBoolean("verifyManifestSignature"));
        File runtime = HotUpdateManager.getRuntimeWwwDir(app);
        assertEquals("file://" + new File(runtime, "index.html").getAbsolutePath(),
                call("getEntryUrl", none).getString("hotEntryUrl"));

        // Rollback returns to version 0 and deletes both the runtime and hot mirror directories.
        // After that there is no hot entry URL, and the bundled asset is the entry again.
        assertEquals(0, call("rollback", none).getInt("appliedVersion"));
        assertFalse(runtime.exists());
        assertFalse(HotUpdateManager.getHotMirrorWwwDir(app).exists());
        assertTrue(call("getEntryUrl", none).isNull("hotEntryUrl"));
        assertEquals("file:///android_asset/www/index.html", EntryUrls.resolve(app));
    }
}
