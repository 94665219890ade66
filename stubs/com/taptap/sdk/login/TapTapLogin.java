// Stand-in for the TapTap SDK, a sign-in and real-name service that is not rebuilt here. It signs
// nobody in by itself: a login answers the next result queued with queueAccount or queueFailure,
// and is cancelled when none is queued.
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TapTapLogin {

    private static final Deque<Object> QUEUED = new ArrayDeque<>();
    private static volatile TapTapAccount current;

    private TapTapLogin() {}

    public static synchronized void queueAccount(TapTapAccount account) {
        QUEUED.add(account);
    }

    public static synchronized void queueFailure(TapTapException failure) {
        QUEUED.add(failure);
    }

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        Object next;
        synchronized (TapTapLogin.class) {
            next = QUEUED.poll();
        }
        if (next instanceof TapTapAccount) {
            current = (TapTapAccount) next;
            callback.onSuccess(current);
        } else if (next instanceof TapTapException) {
            callback.onFail((TapTapException) next);
        } else {
            callback.onCancel();
        }
    }

    public static void logout() {
        current = null;
    }
}
