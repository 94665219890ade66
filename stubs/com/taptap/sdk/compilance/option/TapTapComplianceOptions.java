// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here.
package com.taptap.sdk.compilance.option;

public final class TapTapComplianceOptions {

    public TapTapComplianceOptions(boolean first, boolean second) {
    }
}
