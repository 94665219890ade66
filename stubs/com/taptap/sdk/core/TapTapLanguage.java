// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here.
package com.taptap.sdk.core;

public enum TapTapLanguage {
    ZH_HANS
}
