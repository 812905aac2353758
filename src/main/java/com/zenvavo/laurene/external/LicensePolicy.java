package com.zenvavo.laurene.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ValidationException;

import timber.log.Timber;

/**
 * The app's licence policy: keeps the licence server's last response, obfuscated, in its own
 * shared preferences, and allows access only when that response is LICENSED.
 */
public class LicensePolicy implements Policy {

    private static final String PREFS_FILE = "com.zenvavo.laurene.external.LicensePolicy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences _preferences;
    private final AESObfuscator _obfuscator;
    private int _lastResponse;

    public LicensePolicy(Context context, AESObfuscator obfuscator) {
        _preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        _obfuscator = obfuscator;
        _lastResponse = readLastResponse();
    }

    @Override
    public void processServerResponse(int response) {
        _lastResponse = response;
        String value = _obfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE);
        _preferences.edit().putString(KEY_LAST_RESPONSE, value).apply();
    }

    @Override
    public boolean allowAccess() {
        return _lastResponse == Policy.LICENSED;
    }

    private int readLastResponse() {
        String stored = _preferences.getString(KEY_LAST_RESPONSE, null);
        if (stored == null) {
            return Policy.RETRY;
        }

        try {
            return Integer.parseInt(_obfuscator.unobfuscate(stored, KEY_LAST_RESPONSE));
        } catch (ValidationException | NumberFormatException e) {
            // A value stored for another device or tampered with counts as no answer.
            Timber.w(e, "Stored licence response is not valid");
            return Policy.RETRY;
        }
    }
}
