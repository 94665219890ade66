/*
 * Drives TapTap sign-in through plain page messages: TapTap, SignStatus, Signout, RemainTime and
 * HYKB. The SDK login and compliance classes serve results that each test queues. sendAndRead
 * clears earlier scripts, so it returns only the pushes caused by one message. The tests check the
 * Base64 JSON login payload and the anti-addiction push after a forced sign-in, and which statuses
 * force sign-in again. They also check the SIGNOUT codes for failure and a missing key id,
 * sign-out, remaining time and the HYKB toast.
 */
package game.taptap.com.barboom.nextg.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Base64;
import android.webkit.WebView;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import game.taptap.com.barboom.nextg.GameTest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** TapTap sign-in, sign-out and play time, started by the page's messages. */
public class TapTapSignInTest extends GameTest {

    private WebView webView;

    @Before
    public void launch() {
        webView = webView(launchGame());
    }

    /**
     * Open id and name are fixed. A null kid gives a token without its key id, which the
     * missing-token case relies on.
     */
    private static TapTapAccount account(String kid) {
        AccessToken token = new AccessToken(kid, "mac-key", "hmac-sha-1", "mac",
                new LinkedHashSet<>(Arrays.asList("public_profile")));
        return new TapTapAccount("open-1", "Player One", token);
    }

    private List<String> sendAndRead(String message) {
        shadowWeb(webView).scripts.clear();
        postMessage(message);
        return pushes(webView);
    }

    @Test
    public void tapTapForceSignsInAndPushesThePayloadThenTheAntiAddictionInfo() throws Exception {
        TapTapLogin.queueAccount(account("kid-1"));
        TapTapCompliance.queueResult(500, 2, 5400);
        // The forced sign-in takes the queued account and the compliance result, with code 500,
        // age 2 and remain 5400.
        List<String> pushes = sendAndRead("TapTap|force");

        assertEquals(2, pushes.size());
        String login = pushes.get(0);
        assertEquals("sendToJS|TAPTAP_V2|", login.substring(0, "sendToJS|TAPTAP_V2|".length()));
        // After the prefix comes unwrapped Base64 of UTF-8 JSON.
        JSONObject info = new JSONObject(new String(
                Base64.decode(login.substring("sendToJS|TAPTAP_V2|".length()), Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("open-1", info.getString("account"));
        assertEquals("Player One", info.getString("playerName"));
        assertEquals(11, info.getInt("channel"));
        assertEquals(2, info.getInt("age"));
        assertEquals(5400, info.getInt("remain"));
        // platToken is a JSON string nested inside the payload, holding the token fields under
        // snake_case keys.
        JSONObject token = new JSONObject(info.getString("platToken"));
        assertEquals("kid-1", token.getString("kid"));
        assertEquals("mac-key", token.getString("mac_key"));
        assertEquals("hmac-sha-1", token.getString("mac_algorithm"));
        assertEquals("mac", token.getString("token_type"));
        assertEquals("public_profile", token.getJSONArray("scopes").getString(0));
        // The anti-addiction push repeats age and remain from the queued compliance result.
        assertEquals("sendToJS|TAPTAP_ANTI_INFO|2|5400", pushes.get(1));
    }

    @Test
    public void signStatusElevenForceSignsInAgainAndOtherStatusesDoNot() {
        TapTapLogin.queueAccount(account("kid-1"));
        TapTapCompliance.queueResult(500, 1, 60);
        // Status 11 forces sign-in again and gives the same two pushes. Status 12 sends nothing,
        // even with an account queued.
        assertEquals(2, sendAndRead("SignStatus|11|force").size());

        TapTapLogin.queueAccount(account("kid-2"));
        assertEquals(Collections.emptyList(), sendAndRead("SignStatus|12|force"));
    }

    @Test
    public void failCancelMissingTokenAndOtherComplianceCodesSignOut() {
        TapTapLogin.queueFailure(new TapTapException("network"));
        // The last SIGNOUT field tells the cases apart: 1 after a login failure, 2 for the call
        // with nothing queued, and 3 for a null kid.
        assertEquals(Collections.singletonList("sendToJS|SIGNOUT|1018|1"), sendAndRead("TapTap"));

        assertEquals(Collections.singletonList("sendToJS|SIGNOUT|1018|2"), sendAndRead("TapTap"));

        TapTapLogin.queueAccount(account(null));
        TapTapCompliance.queueResult(500, 1, 60);
        assertEquals(Collections.singletonList("sendToJS|SIGNOUT|1018|3"), sendAndRead("TapTap|force"));

        TapTapLogin.queueAccount(account("kid-1"));
        // Compliance code 1030 also ends in SIGNOUT 3. It clears the current account and shows the
        // toast asserted below.
        TapTapCompliance.queueResult(1030, 1, 60);
        assertEquals(Collections.singletonList("sendToJS|SIGNOUT|1018|3"), sendAndRead("TapTap|force"));
        assertNull(TapTapLogin.getCurrentTapAccount());
        assertEquals("请在TapTap平台退出当前登录账号再进行尝试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signoutElevenLogsOutAndRemainTimeAndHykbAnswer() {
        TapTapLogin.queueAccount(account("kid-1"));
        TapTapCompliance.queueResult(500, 3, 1800);
        sendAndRead("TapTap");

        // RemainTime answers from the last compliance result: age 3 and 1800.
        assertEquals(Collections.singletonList("sendToJS|REMAINTIME|3|1800"), sendAndRead("RemainTime"));

        // Only Signout|11 with no further field signs out. Signout|12 and Signout|11|x leave the
        // account signed in.
        sendAndRead("Signout|12");
        sendAndRead("Signout|11|x");
        assertNotNull(TapTapLogin.getCurrentTapAccount());
        sendAndRead("Signout|11");
        assertNull(TapTapLogin.getCurrentTapAccount());

        sendAndRead("HYKB");
        // HYKB is answered with the asserted toast text.
        assertEquals("TapTap登录暂未接入", ShadowToast.getTextOfLatestToast());
    }
}
