package com.zenvavo.laurene.ui.activity;

import android.content.Context;

import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;

/**
 * The Preferences screen. SKELETON.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Copies the calculator core's state into the top calculator context.
     */
    public static void saveContext(Context context) {
        ((LaureneApplication) context.getApplicationContext()).getCCContext().copyFromCore();
    }

    /**
     * Loads the top calculator context into the calculator core.
     */
    public static void restoreContext(Context context) {
        ((LaureneApplication) context.getApplicationContext()).getCCContext().copyToCore();
    }

    public static void setDefaultPrefs(Context context, boolean force) {
    }

    /**
     * A stored setting of the calculator core.
     */
    public static class CCPref {
        /** The keypad that edits it: 1 length, 2 plain number, 3 weight per volume. */
        public int view;

        public CCPref(String key) {
        }

        /**
         * Stores the core's current value in the stored setting.
         *
         * @return The stored value as shown, or <code>null</code> when its dimension doesn't fit.
         */
        public static String Write(Context context, String key, int index) {
            return null;
        }
    }
}
