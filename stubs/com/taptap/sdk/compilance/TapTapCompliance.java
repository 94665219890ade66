// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here. startup
// answers the registered callback with the next result queued with queueResult; with none queued
// it answers a code other than 500, which lets nobody play.
package com.taptap.sdk.compilance;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

public final class TapTapCompliance {

    /** The only code that lets the player in. */
    public static final int CODE_LOGIN_SUCCESS = 500;
    private static final int CODE_NOT_VERIFIED = -1;

    private static final Deque<int[]> QUEUED = new ArrayDeque<>();
    private static volatile TapTapComplianceCallback callback;
    private static volatile int ageRange = -1;
    private static volatile int remainingTime;

    private TapTapCompliance() {}

    public static synchronized void queueResult(int code, int ageRange, int remainingTime) {
        QUEUED.add(new int[] {code, ageRange, remainingTime});
    }

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    public static void startup(Activity activity, String userId) {
        int[] result;
        synchronized (TapTapCompliance.class) {
            result = QUEUED.poll();
        }
        int code = result != null ? result[0] : CODE_NOT_VERIFIED;
        if (code == CODE_LOGIN_SUCCESS) {
            ageRange = result[1];
            remainingTime = result[2];
        }
        TapTapComplianceCallback cb = callback;
        if (cb != null) {
            cb.onComplianceResult(code, Collections.emptyMap());
        }
    }

    public static int getAgeRange() {
        return ageRange;
    }

    public static int getRemainingTime() {
        return remainingTime;
    }

    public static void exit() {
        ageRange = -1;
        remainingTime = 0;
    }
}
