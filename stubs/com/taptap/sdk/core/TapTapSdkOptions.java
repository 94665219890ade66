// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here.
package com.taptap.sdk.core;

import org.json.JSONObject;

public final class TapTapSdkOptions {

    public final String clientId;
    public final String clientToken;

    public TapTapSdkOptions(String clientId, String clientToken, int region, String channel, String gameVersion,
            boolean autoIapEvent, boolean overrideBuiltInParameters, JSONObject properties, String oaidCert,
            boolean enableLog, TapTapLanguage language) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }
}
