package com.zenvavo.laurene.external;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;

/**
 * The app's licence policy. SKELETON.
 */
public class LicensePolicy implements Policy {

    public LicensePolicy(Context context, AESObfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }
}
