// STAND-IN for the licensing library com.google.android.vending.licensing (not served; its licence server always refuses).
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the licensing library's AESObfuscator (the library is not served). Encrypts the
 * policy's stored values with AES, keyed from the salt, the package name and the device id, so a
 * value stored on one device or for one key does not read back on another.
 */
public class AESObfuscator {
    private static final String HEADER = "AESObfuscator-1|";

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            key = new SecretKeySpec(hash, 0, 16, "AES");
            iv = new IvParameterSpec(hash, 16, 16);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * Obfuscates a value stored under the given key.
     */
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * Reads back a value obfuscated under the given key.
     *
     * @throws ValidationException When the value was not obfuscated here under this key.
     */
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        String plain;
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT));
            plain = new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage());
        }
        String prefix = HEADER + key;
        if (!plain.startsWith(prefix)) {
            throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
        }
        return plain.substring(prefix.length());
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
