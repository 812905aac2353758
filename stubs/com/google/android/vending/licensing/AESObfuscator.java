package com.google.android.vending.licensing;

/**
 * STAND-IN for the licensing library's obfuscator. SKELETON.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
