package com.zenvavo.inapppurchasemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

/**
 * STAND-IN for the purchase manager (billing). SKELETON.
 */
public final class InAppPurchaseHelper {
    public static void validateReceipts(Context context, Runnable onComplete) {
        new Handler(Looper.getMainLooper()).post(onComplete);
    }

    public static boolean isLegacyUser(Context context) {
        return false;
    }

    public static boolean hasValidSubscription(Context context) {
        return false;
    }

    public static boolean hasApplicationAccess(Context context) {
        return false;
    }

    public static boolean hasApplicationLegacyAccess(Context context) {
        return false;
    }

    public static Date getExpirationDate(Context context) {
        return null;
    }

    public static boolean hasSubscribed(Context context) {
        return false;
    }

    public static boolean isInGracePeriod(Context context, long periodSeconds) {
        return false;
    }
}
