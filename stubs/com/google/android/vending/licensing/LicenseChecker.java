package com.google.android.vending.licensing;

import android.content.Context;

/**
 * STAND-IN for the licensing library's checker. SKELETON.
 */
public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
    }

    public void onDestroy() {
    }
}
