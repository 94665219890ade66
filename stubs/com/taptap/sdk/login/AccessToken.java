// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here.
package com.taptap.sdk.login;

import java.util.Set;

/**
 * Keeps the five values passed to the constructor and returns each unchanged from its getter.
 */
public final class AccessToken {

    private final String kid;
    private final String macKey;
    private final String macAlgorithm;
    private final String tokenType;
    private final Set<String> scopes;

    public AccessToken(String kid, String macKey, String macAlgorithm, String tokenType, Set<String> scopes) {
        this.kid = kid;
        this.macKey = macKey;
        this.macAlgorithm = macAlgorithm;
        this.tokenType = tokenType;
        this.scopes = scopes;
    }

    public String getKid() {
        return kid;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    public String getTokenType() {
        return tokenType;
    }

    public Set<String> getScopes() {
        return scopes;
    }
}
