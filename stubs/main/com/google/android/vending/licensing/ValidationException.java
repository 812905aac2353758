// STAND-IN for the licensing library com.google.android.vending.licensing (not served; its licence server always refuses).
package com.google.android.vending.licensing;

/**
 * STAND-IN for the licensing library's ValidationException (the library is not served): an
 * obfuscated value that does not belong to this app, device and key.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
