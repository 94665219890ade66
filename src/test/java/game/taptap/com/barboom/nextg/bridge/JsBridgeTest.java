/*
 * Sends requests through the bridge the game screen attached and reads the reply envelopes the
 * page would get. A module request returns data under its callbackId, an unknown module or a
 * missing message returns an error string, a non-JSON payload gets no reply, and an unhandled
 * message is echoed back split at its first '|'.
 */
package game.taptap.com.barboom.nextg.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import game.taptap.com.barboom.nextg.GameTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** NativeBridge.postMessage on the bridge that MainActivity attached. */
public class JsBridgeTest extends GameTest {

    private WebView webView;

    @Before
    public void launch() {
        // Each test launches its own game screen, and webView keeps that screen's WebView for
        // reading replies.
        webView = webView(launchGame());
    }

    @Test
    public void aModuleRequestAnswersThroughTheCallbackWithItsData() throws Exception {
        post(new JSONObject().put("module", "channel").put("action", "getChannelId").put("callbackId", "7"));
        JSONObject reply = lastReply(webView);
        assertEquals("7", reply.getString("callbackId"));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("taptap", reply.getJSONObject("data").getString("channelId"));
    }

    @Test
    public void unknownModuleMissingMessageAndNonJsonPayloadsAnswerErrorsOrNothing() throws Exception {
        post(new JSONObject().put("module", "nope").put("callbackId", "1"));
        JSONObject reply = lastReply(webView);
        assertFalse(reply.getBoolean("ok"));
        assertEquals("unknown_module: nope", reply.getString("error"));

        post(new JSONObject().put("callbackId", "2"));
        assertEquals("missing_message", lastReply(webView).getString("error"));

        // Without JSON there is no callbackId to answer, so nothing is delivered.
        int before = replies(webView).size();
        // The text is sent straight to the bridge, bypassing post, so it stays non-JSON; idle runs
        // any posted work before the count.
        EgretJsBridgeHolder.get().postMessage("not json");
        idle();
        assertEquals(before, replies(webView).size());
    }

    @Test
    public void anUnhandledPlainMessageEchoesRawHeadAndTail() throws Exception {
        postMessage("Hello|a|b");
        JSONObject data = lastReply(webView).getJSONObject("data");
        assertEquals("Hello|a|b", data.getString("raw"));
        assertEquals("Hello", data.getString("head"));
        // head is the text before the first '|' and tail all the rest, so Hello|a|b gives Hello
        // and a|b.
        assertEquals("a|b", data.getString("tail"));
    }
}
