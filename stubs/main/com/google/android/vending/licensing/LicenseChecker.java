// STAND-IN for the licensing library com.google.android.vending.licensing (not served; its licence server always refuses).
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * STAND-IN for the licensing library's LicenseChecker (the library and its licence server are not
 * served). The licence server here always refuses: each check hands the policy the server's
 * answer NOT_LICENSED, then tells the callback what the policy decides, on the main looper as
 * the library reports asynchronously.
 */
public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        handler.post(() -> {
            int response = Policy.NOT_LICENSED;
            policy.processServerResponse(response);
            if (policy.allowAccess()) {
                callback.allow(response);
            } else {
                callback.dontAllow(response);
            }
        });
    }

    /**
     * Drops the checks still pending, so no callback reaches a destroyed activity.
     */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
