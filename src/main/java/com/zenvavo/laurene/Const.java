/*
 * Constants shared across the app: a byte salt and enums naming keypad keys, notification kinds,
 * notification audience groups and subscription migration phases.
 */
package com.zenvavo.laurene;

/**
 * Constants shared across the app.
 */
public final class Const {
    /**
     * Salt of the licence obfuscator.
     */
    public static final byte[] SALT = new byte[] {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };

    /**
     * The keypad's keys, as logged in analytics.
     */
    public enum CalculatorKey {
        /**
         * Digit keys come first, so Zero through Nine have ordinals 0 to 9.
         */
        Zero, One, Two, Three, Four, Five, Six, Seven, Eight, Nine, Decimal,
        Add, Subtract, Multiply, Divide, Equal, Clear, Backspace, Convert,
        Meter, Feet, Inch, Yards, Fraction, MemoryPlus, Recall, Store
    }

    public enum NotificationType {
        Welcome,
        Tips
    }

    /**
     * Groups pair legacy or not legacy with subscribed, not subscribed or never subscribed, plus
     * Any and groups by subscription alone.
     */
    public enum NotificationUserType {
        NotificationGroupAny,
        NotificationGroupLegacy,
        NotificationGroupLegacySubscribed,
        NotificationGroupLegacyNotSubscribed,
        NotificationGroupLegacyNeverSubscribed,
        NotificationGroupNotLegacy,
        NotificationGroupNotLegacySubscribed,
        NotificationGroupNotLegacyNotSubscribed,
        NotificationGroupNotLegacyNeverSubscribed,
        NotificationGroupSubscribed,
        NotificationGroupNotSubscribed,
        NotificationGroupNeverSubscribed
    }

    public enum SubscriptionMigrationPhase {
        Default,
        BeforeSubscriptions,
        AfterSubscriptions
    }
}
