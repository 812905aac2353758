package com.zenvavo.laurene.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.data.Version;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.Const.PostcodeType;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.Const.NotificationUserType;
import com.zenvavo.laurene.Const.SubscriptionMigrationPhase;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.external.LicensePolicy;
import com.zenvavo.laurene.ui.view.LaureneLayout;
import com.zenvavo.util.Util;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class that provides utility methods to other classes.
 */
public final class Helper {
    // Base alert functions
    public static AlertDialog getAlert(@NonNull Context context, @Nullable String title, @Nullable String message) {
        return getAlert(context, title, message, true, null);
    }

    /**
     * Gets an <code>AlertDialog</code> with an error message with default options.
     *
     * @param context <code>Context</code> in which to display the alert.
     * @param ex      <code>Exception</code> with the error message to show.
     * @return An <code>AlertDialog</code> with an error message and the default options.
     * @see Helper#getAlert(Context, String, String, boolean, DialogInterface.OnClickListener)
     */
    public static AlertDialog getErrorAlert(@NonNull Context context, @NonNull Exception ex) {
        return getErrorAlert(context, ex.getMessage());
    }

    public static void showAlert(@NonNull Context context, @Nullable String title, @Nullable String message) {
        showAlert(context, title, message, true, null);
    }

    /**
     * Shows an error alert with default options.
     *
     * @param context <code>Context</code> in which to show the alert.
     * @param ex      <code>Exception</code> with the error message to show.
     * @see Helper#showErrorAlert(Context, String)
     */
    public static void showErrorAlert(@NonNull Context context, @NonNull Exception ex) {
        showErrorAlert(context, ex.getMessage());
    }

    // Base alert functions with buttons
    /**
     * Creates and returns an <code>AlertDialog</code> with the give parameters.
     *
     * @param context   <code>Context</code> in which to show the alert.
     * @param title     Title of the alert.
     * @param message   Message of the alert.
     * @param cancelable Indicates if the alert can be dismissed by tapping outside the display area.
     * @param listener  <code>DialogInterface.OnClickListener</code> to call when the positive button
     *                  is touched.
     * @return <code>AlertDialog</code> with the given parameters.
     */
    public static AlertDialog getAlert(@NonNull Context context,
                                       @Nullable String title,
                                       @Nullable String message,
                                       boolean cancelable,
                                       @Nullable DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_alert_button_ok, listener)
                .setCancelable(cancelable)
                .create();
    }

    public static AlertDialog getErrorAlert(@NonNull Context context, @Nullable String message) {
        return getAlert(context,
                context.getString(R.string.general_alert_title_error),
                message,
                true,
                null);
    }

    public static void showAlert(@NonNull Context context,
                                 @Nullable String title,
                                 @Nullable String message,
                                 boolean cancelable,
                                 @Nullable DialogInterface.OnClickListener listener) {
        getAlert(context,
                title,
                message,
                cancelable,
                listener).show();
    }

    public static void showErrorAlert(@NonNull Context context, String message) {
        showAlert(context,
                context.getString(R.string.general_alert_title_error),
                message,
                true,
                null);
    }

    private static void openStoreListing(final Activity activity, DialogInterface dialogInterface, int id) {
        // Launches the Android Market activity to your app's page
        String url = "http://market.android.com/details?id=" + activity.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(marketIntent);
    }

    @NonNull
    public static LicenseChecker checkLicense(@NonNull Context context, @NonNull LicenseCheckerCallback licenseCheckerCallback) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(Const.SALT, context.getPackageName(), android_id);

        // Construct the LicenseChecker with a Policy.
        LicenseChecker licenseChecker = new LicenseChecker(
                context, new LicensePolicy(context, obfuscator),
                "YOUR_BASE64_PUBLIC_KEY" // Your public licensing key.
        );
        // The check is asynchronous and reports through the callback. The checker is returned so
        // the caller keeps a reference while the check runs.
        licenseChecker.checkAccess(licenseCheckerCallback);
        return licenseChecker;
    }

    @NonNull
    public static Dialog createLicenseFailureDialog(@NonNull final Activity activity) {
        // The dialog cannot be cancelled, so the user must press a button. Both buttons dismiss
        // it, so the dismiss listener finishes the activity after either choice, including after
        // the store listing opens.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, (dialogInterface, i) -> Helper.openStoreListing(activity, dialogInterface, i))
                .setNegativeButton(R.string.quit_button, null)
                .setCancelable(false)
                .setOnDismissListener(dialogInterface -> Helper.finishActivity(activity, dialogInterface))
                .create();
    }

    private static void finishActivity(Activity activity, DialogInterface dialogInterface) {
        activity.finish();
    }

    /**
     * Starts the e-mail client with the support e-mail set.
     */
    public static void emailTechSupport(Context context, String email) {
        // The email argument must already be a full URI such as a mailto link. startActivity
        // throws if no app handles it, and the exception is not caught here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(email));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /**
     * Finds the Laurene layout that the view belongs to.
     *
     * @param view View belonging to the layout.
     * @return Laurene layout that the view belongs to.
     */
    public static View findRootView(View view) {
        // This walks up the parents until it reaches a LaureneLayout or the window root. With no
        // LaureneLayout ancestor, the root view itself is returned.
        View rootView = view.getRootView();
        View laureneLayout = view;

        while (laureneLayout != rootView && !(laureneLayout instanceof LaureneLayout)) {
            ViewParent parent = laureneLayout.getParent();
            laureneLayout = (View) parent;
        }

        return laureneLayout;
    }

    /**
     * Gets an exception that can be used to simulate an API error.
     *
     * @return <code>Exception</code> with an <code>Error</code> message indicating an API error.
     */
    public static Exception getApiForcedError(@NonNull Context context) {
        String error = context.getString(R.string.alert_message_api_forced_error);

        return new Exception(error);
    }

    /**
     * Converts the given exception to an app exception with an error message appropriate
     * for the network and other contexts.
     *
     * @param context   <code>Context</code> for string resource access.
     * @param exception <code>Exception</code> from which to build an <code>AppException</code>
     * @return An <code>AppException</code> with a title of "Error" and a message with information
     * to help resolve the error representing the given exception.
     */
    public static AppException getAppException(@NonNull Context context, @NonNull Exception exception) {
        // An AppException passes through unchanged so its own title and message survive repeated
        // conversion.
        if (exception instanceof AppException) {
            return (AppException) exception;
        } else {
            String alertTitle = context.getString(R.string.general_alert_title_error);
            String alertMessage;

            // When the device is offline, the offline message replaces the exception's own message
            // whatever the cause.
            if (!isInternetAvailable(context)) {
                alertMessage = context.getString(R.string.alert_message_network_offline_base);
            } else {
                alertMessage = exception.getLocalizedMessage();
            }

            return new AppException(alertTitle, alertMessage);
        }
    }

    /**
     * Gets the <code>Version</code> of the current application.
     */
    public static Version getCurrentVersion() {
        // This is a fixed literal, not the installed package's version name. It must track
        // releases, because hasSubscriptions compares it against first_subscription_version.
        return Version.newVersion("10.17.8");
    }

    /**
     * Gets the version from which subscriptions are supported.
     *
     * @param context <code>Context</code> for string resource access.
     * @return <code>Version</code> from which subscriptions are supported.
     */
    public static Version getFirstSubscriptionVersion(@NonNull Context context) {
        return Version.newVersion(context.getString(R.string.first_subscription_version));
    }

    /**
     * Gets the current <code>Configuration</code> from the in-app purchase manager. If the object
     * is <code>null</code> or an error occurred, this method attempts to generate the configuration
     * from the resources.
     *
     * @param context <code>Context</code> for resource access.
     * @return <code>Configuration</code> object from <code>InAppPurchaseManager</code> or generated
     * from the resources in the case of an error or <code>null</code> value.
     */
    @NonNull
    public static Configuration getInAppPurchaseManagerConfiguration(@NonNull Context context) {
        // Any failure is recorded to Crashlytics and treated like a null configuration, so this
        // method always ends with a usable configuration.
        try {
            com.zenvavo.inapppurchasemanager.data.Settings ipmSettings = com.zenvavo.inapppurchasemanager.data.Settings.getInstance();
            Configuration configuration = ipmSettings.getConfiguration(context);

            if (configuration != null) {
                return configuration;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return getInAppPurchaseManagerConfigurationFromResources(context);
    }

    /**
     * Generates an in-app purchase configuration from the resources.
     *
     * @param context <code>Context</code> from which to access the resources.
     * @return <code>Configuration</code> built from the product IDs in the resources and the available country codes.
     */
    @NonNull
    public static Configuration getInAppPurchaseManagerConfigurationFromResources(@NonNull Context context) {
        // Read in one-time purchases
        String[] oneTimeProductId = context.getResources().getStringArray(R.array.one_time_product_ids);

        // Read in subscription purchases
        String[] subscriptionProductId = context.getResources().getStringArray(R.array.subscription_product_ids);

        // Read in one-time purchase listing products
        String[] oneTimeProductListingProductId = context.getResources().getStringArray(R.array.one_time_product_listing_product_ids);

        // Read in subscription purchase listing products
        String[] subscriptionProductListingProductId = context.getResources().getStringArray(R.array.subscription_product_listing_product_ids);

        // Get country codes.
        Set<String> countryCodeSet = new TreeSet<>();
        // Many locales share a country and language-only locales have an empty country, so codes
        // are filtered and the TreeSet removes duplicates and sorts them. For example, "en_US" and
        // "es_US" both give "US" once, while "en" gives "", which isAlpha rejects.
        Locale[] locales = Locale.getAvailableLocales();

        for (Locale locale : locales) {
            String countryCode = locale.getCountry();

            if (StringUtils.isAlpha(countryCode)) {
                countryCodeSet.add(countryCode);
            }
        }

        // Create Countries.
        List<Country> countries = new ArrayList<>();

        // Every country gets an optional postcode.
        for (String s : countryCodeSet) {
            Country country = new Country(s, PostcodeType.Optional);
            countries.add(country);
        }

        // Create Products.
        List<Product> oneTimeProducts = new ArrayList<>();

        for (String value : oneTimeProductId) {
            Product product = new Product(value, PurchaseType.OneTime);
            oneTimeProducts.add(product);
        }

        for (String s : subscriptionProductId) {
            Product product = new Product(s, PurchaseType.Subscription);
            oneTimeProducts.add(product);
        }

        // Create listing products
        List<Product> oneTimePurchaseListingProducts = new ArrayList<>();

        for (String s : oneTimeProductListingProductId) {
            Product product = new Product(s, PurchaseType.OneTime);
            oneTimePurchaseListingProducts.add(product);
        }

        List<Product> validSubscriptionListingProducts = new ArrayList<>();

        for (String s : subscriptionProductListingProductId) {
            Product product = new Product(s, PurchaseType.Subscription);
            validSubscriptionListingProducts.add(product);
        }

        // The map is keyed by each purchase type's apiName, which separates the one-time and
        // subscription listing products.
        Map<String, List<Product>> productListingProducts = new TreeMap<>();
        productListingProducts.put(PurchaseType.OneTime.apiName, oneTimePurchaseListingProducts);
        productListingProducts.put(PurchaseType.Subscription.apiName, validSubscriptionListingProducts);

        return new Configuration(countries, oneTimeProducts, productListingProducts);
    }

    /**
     * Returns a legacy access product reference if necessary.
     *
     * @return Legacy acess product if needed or <code>null</code> if no longer needed.
     */
    public static Product getLegacyAccessProduct(@NonNull Context context) {
        // Return the product only if a legacy access product ID is configured.
        String legacyAccessProductId = context.getString(R.string.legacy_access_product_id);

        // A null or empty configured ID means no legacy product, and callers get null.
        if (Util.nullOrEmpty(legacyAccessProductId)) {
            return null;
        } else {
            return new Product(legacyAccessProductId, PurchaseType.OneTime);
        }
    }

    /**
     * Always returns four names in this order: "any", the legacy or non-legacy group, the combined
     * legacy-and-status group, then the status group. For example, a legacy user whose
     * subscription lapsed gets any, legacy, legacyNotSubscribed, notSubscribed.
     */
    public static ArrayList<String> getNotificationGroups(Context context) {
        boolean isLegacyUser = InAppPurchaseHelper.isLegacyUser(context);
        boolean hasSubscribed = InAppPurchaseHelper.hasSubscribed(context);
        boolean isActiveSubscription = InAppPurchaseHelper.hasValidSubscription(context);

        ArrayList<String> groups = new ArrayList<>();

        // Any group is always included.
        groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupAny));

        if (isLegacyUser) {
            groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupLegacy));

            // An active subscription takes precedence over having subscribed before. The same
            // order applies in all three status checks.
            if (isActiveSubscription) {
                groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupLegacySubscribed));
            } else if (hasSubscribed) {
                groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupLegacyNotSubscribed));
            } else {
                groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupLegacyNeverSubscribed));
            }
        } else {
            groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupNotLegacy));

            if (isActiveSubscription) {
                groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupNotLegacySubscribed));
            } else if (hasSubscribed) {
                groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupNotLegacyNotSubscribed));
            } else {
                groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupNotLegacyNeverSubscribed));
            }
        }

        if (isActiveSubscription) {
            groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupSubscribed));
        } else if (hasSubscribed) {
            groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupNotSubscribed));
        } else {
            groups.add(getNotificationUserTypeString(NotificationUserType.NotificationGroupNeverSubscribed));
        }

        return groups;
    }

    /**
     * Each constant maps to a fixed camel-case name, and any unmapped constant yields an empty
     * string.
     */
    public static String getNotificationUserTypeString(NotificationUserType notificationUserType) {
        switch (notificationUserType) {
            case NotificationGroupAny:
                return "any";
            case NotificationGroupLegacy:
                return "legacy";
            case NotificationGroupLegacySubscribed:
                return "legacySubscribed";
            case NotificationGroupLegacyNotSubscribed:
                return "legacyNotSubscribed";
            case NotificationGroupLegacyNeverSubscribed:
                return "legacyNeverSubscribed";
            case NotificationGroupNotLegacy:
                return "notLegacy";
            case NotificationGroupNotLegacySubscribed:
                return "notLegacySubscribed";
            case NotificationGroupNotLegacyNotSubscribed:
                return "notLegacyNotSubscribed";
            case NotificationGroupNotLegacyNeverSubscribed:
                return "notLegacyNeverSubscribed";
            case NotificationGroupSubscribed:
                return "subscribed";
            case NotificationGroupNotSubscribed:
                return "notSubscribed";
            case NotificationGroupNeverSubscribed:
                return "neverSubscribed";
            default:
                return "";
        }
    }

    /**
     * Determines whether the current user has access to the described features.
     *
     * @param context <code>Context</code> for access to app settings.
     * @return <code>true</code> if the user is subscribed or has access to features while in grace period.
     */
    public static boolean hasAccessToProFeatures(Context context) {
        // A lapsed subscription still grants access during the grace period.
        return hasValidSubscription(context) ||
                isInGracePeriod(context);
    }

    /**
     * Determines whether current users should have subscriptions.
     *
     * @param context <code>Context</code> for access to app settings.
     * @return Whether users should have subscriptions.
     */
    public static boolean hasSubscriptions(@NonNull Context context) {
        SubscriptionMigrationPhase migrationPhase = com.zenvavo.laurene.data.Settings.getInstance().getSubscriptionMigrationPhase(context);

        // Only the Default phase falls back on comparing versions. Every other phase decides on
        // its own, and only AfterSubscriptions returns true.
        if (migrationPhase == SubscriptionMigrationPhase.Default) {
            Version firstSubscriptionVersion = getFirstSubscriptionVersion(context);

            if (firstSubscriptionVersion == null) {
                return false;
            } else {
                Version currentVersion = getCurrentVersion();

                // Access starts at the first subscription version itself, because equality counts.
                return currentVersion.compareTo(firstSubscriptionVersion) >= 0;
            }
        } else {
            return migrationPhase == SubscriptionMigrationPhase.AfterSubscriptions;
        }
    }

    /**
     * Determines whether the current user has a valid subscription.
     *
     * @param context <code>Context</code> for access to app settings.
     * @return <code>true</code> if the user has a valid subscription.
     */
    public static boolean hasValidSubscription(Context context) {
        return InAppPurchaseHelper.hasValidSubscription(context);
    }

    /**
     * Determines whether the app is currently running in Build Automation.
     *
     * @return <code>true</code> if the app is currently running in Build Automation.
     */
    public static boolean isBuildAutomationTesting() {
        return false;
    }

    /**
     * Determines if this is the first install of the app.
     *
     * @return <code>true</code> if this is the first install.
     */
    public static boolean isFirstInstall(Context context) {
        try {
            // The two timestamps stay equal until an update is installed over the first install.
            // Any lookup failure reports false.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Determines whether the current user is in the current grace period.
     *
     * @param context <code>Context</code> with which to access purchase data.
     * @return <code>true</code> if the user is in the current grace period.
     */
    public static boolean isInGracePeriod(@NonNull Context context) {
        // 432000 seconds is 5 × 86400, or five days.
        long periodSeconds = 432000;

        return InAppPurchaseHelper.isInGracePeriod(context, periodSeconds);
    }

    /**
     * Determines whether they internet is available.
     *
     * @param context <code>Context</code> for service access.
     * @return Whether the internet is available.
     */
    public static boolean isInternetAvailable(Context context) {
        boolean hasInternet = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null capabilities object counts as offline. VALIDATED additionally requires that the
        // system has confirmed the network actually reaches the internet.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities actNw = cm.getNetworkCapabilities(network);

        if (actNw != null &&
                actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            hasInternet = true;
        }
        return hasInternet;
    }

    /**
     * Reads all the text from an input stream.
     *
     * @param inputStream <code>InputStream</code> from which to read.
     * @return All the text from the input stream.
     * @throws IOException If an error occurred reading the input stream.
     */
    public static String readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // The input stream is neither closed nor reset here, and the caller keeps ownership of it.
        while ((length = inputStream.read(buffer)) > 0) {
            result.write(buffer, 0, length);
        }
        // This decodes with the platform default charset.
        return result.toString();
    }

    /**
     * Vibrates the device if needed and possible based on the current settings.
     */
    public static void vibrateIfNeeded(@NonNull Context context) {
        com.zenvavo.laurene.data.Settings settings = com.zenvavo.laurene.data.Settings.getInstance();

        if (settings.hasHapticFeedback(context)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The effect is a single 60 ms pulse at the device's default amplitude.
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        }
    }
}
