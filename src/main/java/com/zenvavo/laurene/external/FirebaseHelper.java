/*
 * Sends analytics events to the log through Timber under the tag Analytics; a key press becomes a
 * button_press event named by the key's string, so every entry point ends in logEvent.
 */
package com.zenvavo.laurene.external;

import android.content.Context;

import com.zenvavo.laurene.Const;

import timber.log.Timber;

/**
 * Logs the app's analytics events (button presses and named events).
 */
public final class FirebaseHelper {

    private FirebaseHelper() {
    }

    public static void logButtonPressEvent(Context context, String buttonName) {
        logEvent(context, "button_press", buttonName);
    }

    public static void logButtonPressEvent(Context context, Const.CalculatorKey key) {
        logButtonPressEvent(context, key.toString());
    }

    public static void logEvent(Context context, String name, String value) {
        Timber.tag("Analytics").i("%s: %s", name, value);
    }
}
