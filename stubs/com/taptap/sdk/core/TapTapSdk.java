// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here: init only keeps the options.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compilance.option.TapTapComplianceOptions;

public final class TapTapSdk {

    private static volatile TapTapSdkOptions options;

    private TapTapSdk() {}

    public static void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions complianceOptions) {
        options = sdkOptions;
    }

    /** The options of the last init, or null before it. */
    public static TapTapSdkOptions getOptions() {
        return options;
    }
}
