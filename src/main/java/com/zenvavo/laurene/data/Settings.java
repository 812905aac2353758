/*
 * Stores the app's user options, version bookkeeping, rating-prompt, notification and warning
 * timestamps in the default shared preferences, using one string key per value. One lazily created
 * instance serves every caller, but the object holds no state of its own, so each call passes a
 * Context and works on the preferences directly. Reads return a fixed default when a key is
 * absent. Writes use apply(), so the new value is visible to later reads at once while the disk
 * write happens in the background.
 */
package com.zenvavo.laurene.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvavo.laurene.Const.SubscriptionMigrationPhase;
import com.zenvavo.laurene.util.Helper;

import java.util.Date;

/**
 * The app's stored settings, kept in the default shared preferences.
 */
public final class Settings {

    /**
     * Public keys, unlike the private ones, can be used outside this class to read or watch these
     * entries.
     */
    public static final String KEY_HAPTIC_FEEDBACK = "HapticFeedback";
    public static final String KEY_FAST_FRACTIONS_MODE = "FastFractionsMode";
    public static final String KEY_TRIG_MODE = "TrigMode";
    public static final String KEY_LEGACY_MODE = "LegacyMode";
    private static final String KEY_RESET_PREFERENCES_VERSION = "ResetPreferencesVersion";
    private static final String KEY_SUBSCRIPTION_MIGRATION_PHASE = "SubscriptionMigrationPhase";
    private static final String KEY_RATING_PROMPT_DATE = "RatingPromptDate";
    private static final String KEY_RATING_PROMPT_COUNT = "RatingPromptCount";
    private static final String KEY_WELCOME_LAST_MODIFIED = "WelcomeNotificationLastModifiedDate";
    private static final String KEY_TIPS_LAST_MODIFIED = "TipsNotificationLastModifiedDate";
    private static final String KEY_GRACE_PERIOD_WARNING_DATE = "ExpirationDateForLastShownGracePeriodWarning";
    private static final String KEY_EXPIRATION_WARNING_DATE = "ExpirationDateForLastShownExpirationWarning";
    public static final String KEY_NOTIFICATION_SERVER_URL = "NotificationServerUrl";
    private static final String DEFAULT_NOTIFICATION_SERVER_URL = "https://api.vendor.example";

    /**
     * Created on first use by getInstance; it holds no fields, so all shared state lives in the
     * preferences.
     */
    private static Settings instance;

    private Settings() {
    }

    /**
     * Synchronized so two threads calling this at once cannot each build a separate instance.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean hasHapticFeedback(Context context) {
        // An absent key reads as false, so haptic feedback is off until it is set.
        return prefs(context).getBoolean(KEY_HAPTIC_FEEDBACK, false);
    }

    public void setHapticFeedback(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_HAPTIC_FEEDBACK, value).apply();
    }

    public boolean isFastFractionsMode(Context context) {
        return prefs(context).getBoolean(KEY_FAST_FRACTIONS_MODE, false);
    }

    public void setFastFractionsMode(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_FAST_FRACTIONS_MODE, value).apply();
    }

    /**
     * Only a setter exists here for this key and for legacy mode, so any reading of them goes
     * through the public key names.
     */
    public void setTrigMode(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_TRIG_MODE, value).apply();
    }

    public void setLegacyMode(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_LEGACY_MODE, value).apply();
    }

    /**
     * Whether the preferences were reset for the current version (Helper.getCurrentVersion()).
     */
    public boolean hasResetPreferencesForThisVersion(Context context) {
        // The stored value is compared as a string, so it must match the current version's
        // toString() exactly; a missing key yields null and the result is false.
        String version = Helper.getCurrentVersion().toString();
        return version.equals(prefs(context).getString(KEY_RESET_PREFERENCES_VERSION, null));
    }

    public void setHasResetPreferencesForThisVersion(Context context, boolean value) {
        // Passing false stores null, which SharedPreferences treats as removing the key, so the
        // next check returns false for every version.
        String version = value ? Helper.getCurrentVersion().toString() : null;
        prefs(context).edit().putString(KEY_RESET_PREFERENCES_VERSION, version).apply();
    }

    public SubscriptionMigrationPhase getSubscriptionMigrationPhase(Context context) {
        String name = prefs(context).getString(KEY_SUBSCRIPTION_MIGRATION_PHASE, null);
        try {
            // A missing name and a name that matches no constant (for example text saved by a
            // build whose enum lacks it, which makes valueOf throw) both fall back to Default.
            return name == null ? SubscriptionMigrationPhase.Default : SubscriptionMigrationPhase.valueOf(name);
        } catch (IllegalArgumentException e) {
            return SubscriptionMigrationPhase.Default;
        }
    }

    public Date getRatingPromptDate(Context context) {
        return getDate(context, KEY_RATING_PROMPT_DATE);
    }

    public void setRatingPromptDate(Context context, Date date) {
        setDate(context, KEY_RATING_PROMPT_DATE, date);
    }

    public int getRatingPromptCount(Context context) {
        // Zero when no prompt count has been saved yet.
        return prefs(context).getInt(KEY_RATING_PROMPT_COUNT, 0);
    }

    public void setRatingPromptCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_RATING_PROMPT_COUNT, count).apply();
    }

    public long getWelcomeNotificationLastModifiedDate(Context context) {
        // A value of 0 means no last-modified time has been recorded for the welcome notification.
        return prefs(context).getLong(KEY_WELCOME_LAST_MODIFIED, 0);
    }

    public void setWelcomeNotificationLastModifiedDate(Context context, long time) {
        prefs(context).edit().putLong(KEY_WELCOME_LAST_MODIFIED, time).apply();
    }

    public long getTipsNotificationLastModifiedDate(Context context) {
        return prefs(context).getLong(KEY_TIPS_LAST_MODIFIED, 0);
    }

    public void setTipsNotificationLastModifiedDate(Context context, long time) {
        prefs(context).edit().putLong(KEY_TIPS_LAST_MODIFIED, time).apply();
    }

    public Date getExpirationDateForLastShownGracePeriodWarning(Context context) {
        return getDate(context, KEY_GRACE_PERIOD_WARNING_DATE);
    }

    public void setExpirationDateForLastShownGracePeriodWarning(Context context, Date date) {
        setDate(context, KEY_GRACE_PERIOD_WARNING_DATE, date);
    }

    public Date getExpirationDateForLastShownExpirationWarning(Context context) {
        return getDate(context, KEY_EXPIRATION_WARNING_DATE);
    }

    public void setExpirationDateForLastShownExpirationWarning(Context context, Date date) {
        setDate(context, KEY_EXPIRATION_WARNING_DATE, date);
    }

    /**
     * The address of the notifications server (welcome and pro-tips pages), without a trailing slash.
     */
    public String getNotificationServerUrl(Context context) {
        // A value saved under the public key takes precedence over the built-in default address.
        return prefs(context).getString(KEY_NOTIFICATION_SERVER_URL, DEFAULT_NOTIFICATION_SERVER_URL);
    }

    /**
     * Dates are stored as milliseconds since the epoch; a missing key reads as 0, so callers get a
     * Date at the epoch rather than null.
     */
    private Date getDate(Context context, String key) {
        return new Date(prefs(context).getLong(key, 0));
    }

    private void setDate(Context context, String key, Date date) {
        // The date must not be null, because its getTime() is called before anything is stored.
        prefs(context).edit().putLong(key, date.getTime()).apply();
    }
}
