// STAND-IN for the licensing library com.google.android.vending.licensing (not served; its licence server always refuses).
package com.google.android.vending.licensing;

/**
 * STAND-IN for the licensing library's Policy (the library is not served).
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
