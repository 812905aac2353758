package com.zenvavo.inapppurchasemanager.data;

import android.content.Context;

/**
 * STAND-IN: the purchase manager's settings. SKELETON.
 */
public class Settings {
    private static Settings instance;

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public void setIsLegacyInstall(Context context, boolean isLegacyInstall) {
    }

    public Configuration getConfiguration(Context context) {
        return null;
    }
}
