package com.zenvavo.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * General utility methods.
 */
public final class Util {

    private Util() {
    }

    /**
     * Gets the value of a Basic authorization header: "Basic " and the Base64 of user:password.
     */
    public static String getBasicAuthorizationHeader(String userName, String password) {
        String credentials = userName + ":" + password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static boolean nullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
