/*
 * Builds the login message sent to JS after compliance succeeds. The access token's kid, mac_key,
 * algorithm, type and scopes are serialised to a JSON string. That string becomes platToken inside
 * an info object with the openId, display name, channel, age and remaining time. The info JSON is
 * then Base64-encoded behind the TAPTAP_V2| prefix. A missing kid or mac_key, or any failure while
 * building, gives null.
 */
package game.taptap.com.barboom.nextg.taptap;

import android.util.Base64;

import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;

import game.taptap.com.barboom.nextg.common.PlayerChannel;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 构建 {@code TAPTAP_V2|}+Base64(info JSON) 登录消息。
 *
 * account / playerName / channel / age / remain / platToken（TapTap MAC JSON 串）。
 */
final class TapTapLoginPayload {

    private static final int CHANNEL_TAPTAP = PlayerChannel.TAPTAP;

    private static final String MSG_PREFIX = "TAPTAP_V2|";

    private TapTapLoginPayload() {}

    /**
     * @param account 当前 TapTap 账号
     * @param age 防沉迷档位
     * @param remainTime 剩余时间
     * @return 完整消息字符串，访问令牌不完整时返回 null
     */
    static String buildMessage(TapTapAccount account, int age, int remainTime) {
        // platToken is put as a string value, so it appears as escaped JSON text inside info
        // rather than as a nested object.
        String platToken = buildVerifierToken(account.getAccessToken());
        if (platToken == null || platToken.length() == 0) {
            return null;
        }
        try {
            JSONObject info = new JSONObject();
            // account 为 openId；playerName 为展示名
            info.put("account", safe(account.getOpenId()));
            info.put("playerName", safe(account.getName()));
            info.put("platToken", platToken);
            info.put("channel", CHANNEL_TAPTAP);
            info.put("age", age);
            info.put("remain", remainTime);
            String encoded =
                    Base64.encodeToString(info.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return MSG_PREFIX + encoded;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String buildVerifierToken(AccessToken accessToken) {
        // kid and mac_key are required; algorithm and type fall back to empty strings.
        if (accessToken == null || isEmpty(accessToken.getKid()) || isEmpty(accessToken.getMacKey())) {
            return null;
        }
        try {
            JSONObject verifier = new JSONObject();
            verifier.put("kid", accessToken.getKid());
            verifier.put("mac_key", accessToken.getMacKey());
            verifier.put("mac_algorithm", safe(accessToken.getMacAlgorithm()));
            verifier.put("token_type", safe(accessToken.getTokenType()));
            Set<String> scopes = accessToken.getScopes();
            // With a null or empty scope set, the scopes key is left out entirely rather than
            // written as an empty array.
            if (scopes != null && !scopes.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (String scope : scopes) {
                    arr.put(scope);
                }
                verifier.put("scopes", arr);
            }
            return verifier.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null values become empty strings so their keys stay present, because JSONObject.put with
     * null would drop the key.
     */
    private static String safe(String s) {
        return s != null ? s : "";
    }
}
