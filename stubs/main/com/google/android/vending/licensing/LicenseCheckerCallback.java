// STAND-IN for the licensing library com.google.android.vending.licensing (not served; its licence server always refuses).
package com.google.android.vending.licensing;

/**
 * STAND-IN for the licensing library's callback.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
