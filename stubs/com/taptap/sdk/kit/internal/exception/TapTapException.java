// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
