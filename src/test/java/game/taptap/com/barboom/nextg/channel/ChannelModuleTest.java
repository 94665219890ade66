/*
 * Drives the "channel" bridge module with JSON requests and checks its replies in two states.
 * Before consent, the preloaded page answers with fixed stub values. After launch, the game
 * reports the taptap channel. The second test queues an account and a compliance result on the
 * TapTap SDK stubs so login succeeds. It then checks the signed-in account, the two pushes to the
 * page, that logout clears the account, and the error replies for pay and for an action the module
 * does not know.
 */
package game.taptap.com.barboom.nextg.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import game.taptap.com.barboom.nextg.GameTest;
import game.taptap.com.barboom.nextg.bridge.EgretJsBridgeHolder;
import game.taptap.com.barboom.nextg.webview.WebViewPreloader;

import org.json.JSONObject;
import org.junit.Test;

/** The bridge module "channel", before and after consent. */
public class ChannelModuleTest extends GameTest {

    /**
     * The action doubles as the callback id. idle runs the queued work before the latest reply on
     * the view is read.
     */
    private static JSONObject call(WebView webView, String action) throws Exception {
        post(new JSONObject().put("module", "channel").put("action", action).put("callbackId", action));
        idle();
        return lastReply(webView);
    }

    @Test
    public void beforeConsentTheStubChannelAnswers() throws Exception {
        // The page preloaded at start-up, before the privacy dialog, talks to the stub channel.
        WebViewPreloader.PreloadResult preload = WebViewPreloader.takePreload();
        // The holder is pointed at the preload's bridge before any request is posted, so the
        // replies read from preload.webView come from that bridge.
        EgretJsBridgeHolder.set(preload.jsBridge);
        assertEquals("stub", call(preload.webView, "getChannelId").getJSONObject("data").getString("channelId"));
        JSONObject login = call(preload.webView, "login").getJSONObject("data");
        assertEquals("stub_user", login.getString("userId"));
        assertEquals("stub_token", login.getString("token"));
    }

    @Test
    public void afterConsentTheTapTapChannelSignsInAndOutAndLeavesPayToTheH5() throws Exception {
        WebView webView = webView(launchGame());
        assertEquals("taptap", call(webView, "getChannelId").getJSONObject("data").getString("channelId"));

        // Queued before login so that the sign-in takes this account, with open id open-1, and a
        // compliance result with code 500.
        TapTapLogin.queueAccount(new TapTapAccount("open-1", "P", new AccessToken("k", "m", "a", "t", null)));
        TapTapCompliance.queueResult(500, 1, 60);
        assertTrue(call(webView, "login").getBoolean("ok"));
        // A further idle lets the work that login started finish before the current account and
        // the page pushes are checked.
        idle();
        assertEquals("open-1", TapTapLogin.getCurrentTapAccount().getOpenId());
        assertEquals(2, pushes(webView).size());

        assertTrue(call(webView, "logout").getBoolean("ok"));
        assertNull(TapTapLogin.getCurrentTapAccount());

        // pay is refused with an error that sends payment to the H5 page. An unknown action's
        // error echoes its name after "unknown_action: ".
        assertEquals("taptap_pay_use_h5", call(webView, "pay").getString("error"));
        assertEquals("unknown_action: refund", call(webView, "refund").getString("error"));
    }
}
