// STAND-IN for the purchase manager com.zenvavo.inapppurchasemanager (not served; its billing answers unpaid).
package com.zenvavo.inapppurchasemanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Settings;

import java.util.Date;

/**
 * STAND-IN for the purchase manager's helper (com.zenvavo.inapppurchasemanager, not served).
 * Answers from the purchases stored in its Settings. Its billing has no store to reach: it
 * confirms no purchase, so every user is unpaid unless a test wrote a purchase there itself.
 */
public final class InAppPurchaseHelper {

    /**
     * Reports the end of a purchase.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(boolean purchased);
    }

    private InAppPurchaseHelper() {
    }

    /**
     * Checks the stored purchases against the store. The store confirms none here, so nothing is
     * added and the stored purchases stay as they are: it only calls back, on the main looper.
     */
    public static void validateReceipts(Context context, Runnable onComplete) {
        new Handler(Looper.getMainLooper()).post(onComplete);
    }

    /**
     * Asks the billing to buy a product. There is no billing service here: the purchase is not
     * made, reported on the main looper.
     */
    public static void purchase(Activity activity, Product product, PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseFinished(false));
    }

    public static boolean isLegacyUser(Context context) {
        return Settings.getInstance().isLegacyInstall(context);
    }

    public static boolean hasValidSubscription(Context context) {
        return getExpirationDate(context).after(new Date());
    }

    public static boolean hasApplicationAccess(Context context) {
        return hasValidSubscription(context) || hasApplicationLegacyAccess(context);
    }

    public static boolean hasApplicationLegacyAccess(Context context) {
        return Settings.getInstance().hasLegacyAccess(context);
    }

    /**
     * The expiration date of the latest subscription, a date at time 0 when never subscribed.
     */
    public static Date getExpirationDate(Context context) {
        Long time = Settings.getInstance().getSubscriptionExpirationTime(context);
        return new Date(time == null ? 0 : time);
    }

    public static boolean hasSubscribed(Context context) {
        return Settings.getInstance().getSubscriptionExpirationTime(context) != null;
    }

    /**
     * Whether the subscription expired less than the given number of seconds ago.
     */
    public static boolean isInGracePeriod(Context context, long periodSeconds) {
        long expiredFor = System.currentTimeMillis() - getExpirationDate(context).getTime();
        return expiredFor >= 0 && expiredFor < periodSeconds * 1000;
    }
}
