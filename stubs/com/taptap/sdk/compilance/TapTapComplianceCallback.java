// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here.
package com.taptap.sdk.compilance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extraData);
}
