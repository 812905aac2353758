// STAND-IN for the purchase manager com.zenvavo.inapppurchasemanager (not served; its billing answers unpaid).
package com.zenvavo.inapppurchasemanager.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN for the purchase manager's settings (com.zenvavo.inapppurchasemanager, not served).
 * Keeps the manager's state in its own shared preferences: the legacy-install flag and the
 * purchases the store confirmed. The billing stand-in confirms none, so only a test writes
 * purchases there (KEY_SUBSCRIPTION_EXPIRATION_DATE, KEY_HAS_LEGACY_ACCESS).
 */
public class Settings {
    public static final String PREFERENCES_NAME = "InAppPurchaseManager";
    public static final String KEY_IS_LEGACY_INSTALL = "IsLegacyInstall";
    /** Expiration time (ms) of the latest subscription; absent when the user never subscribed. */
    public static final String KEY_SUBSCRIPTION_EXPIRATION_DATE = "SubscriptionExpirationDate";
    /** Whether the legacy access product was bought. */
    public static final String KEY_HAS_LEGACY_ACCESS = "HasLegacyAccess";

    private static Settings instance;

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setIsLegacyInstall(Context context, boolean isLegacyInstall) {
        preferences(context).edit().putBoolean(KEY_IS_LEGACY_INSTALL, isLegacyInstall).apply();
    }

    public boolean isLegacyInstall(Context context) {
        return preferences(context).getBoolean(KEY_IS_LEGACY_INSTALL, false);
    }

    /**
     * The expiration date of the latest subscription, or <code>null</code> when there was none.
     */
    public Long getSubscriptionExpirationTime(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences.contains(KEY_SUBSCRIPTION_EXPIRATION_DATE)
                ? preferences.getLong(KEY_SUBSCRIPTION_EXPIRATION_DATE, 0)
                : null;
    }

    public boolean hasLegacyAccess(Context context) {
        return preferences(context).getBoolean(KEY_HAS_LEGACY_ACCESS, false);
    }

    /**
     * The configuration the purchase manager's server sent. No such server is reached here, so the
     * store gave none and this is <code>null</code>; the app then builds it from its resources.
     */
    public Configuration getConfiguration(Context context) {
        return null;
    }
}
