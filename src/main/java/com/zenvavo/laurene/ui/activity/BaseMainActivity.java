/*
 * Provides the shared base for the calculator's main screen. onCreate prepares the calculator core
 * and then runs a license check or goes straight to onLicenseCheckPassed, which watches the
 * application's receipt-validation result. That result starts a chain: fetch the welcome pages,
 * then the tips pages, then call markWelcomeScreenComplete. checkSubscriptionStatus acts only once
 * the activity is resumed, the welcome chain is complete and receipts are validated; it then shows
 * legacy, grace-period or expiration dialogs and opens a paywall or subscription screen. Key
 * buttons share one set of listeners that feed key codes into CalcCore, and a receiver active
 * between resume and pause passes measurement broadcasts to BoschMeasurementHandler.
 */
package com.zenvavo.laurene.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.ui.view.CalculatorKeyButton;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.util.BoschMeasurementHandler;
import com.zenvavo.laurene.util.CalculatorHelper;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.laurene.util.LanguageStrings;
import com.zenvavo.laurene.util.RatingRequest;
import com.zenvavo.laurene.util.SuperwallMethods;
import com.zenvavo.util.Util;
import com.zenvavo.util.volley.RequestQueue;
import com.zenvavo.util.volley.ResponseListener;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.superwall.sdk.Superwall;
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo;
import com.superwall.sdk.delegate.SubscriptionStatus;
import com.superwall.sdk.delegate.SuperwallDelegate;
import com.superwall.sdk.paywall.presentation.PaywallInfo;
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler;
import com.superwall.sdk.paywall.presentation.internal.state.PaywallSkippedReason;
import com.superwall.sdk.paywall.vc.SuperwallPaywallActivity;

import java.net.URL;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Registered as the Superwall delegate in onCreate when the feature resource is on, and set as the
 * measurement delegate in onLicenseCheckPassed so that measurement input can simulate calculator
 * key presses. The screen view, drawer and button map are protected fields that this class never
 * assigns, so they must be set before any key or menu handler runs.
 */
public abstract class BaseMainActivity extends BaseActivity implements SuperwallDelegate, BoschMeasurementHandler.MeasurementDelegate {

    /**
     * Kept only so onDestroy can release the checker; it stays null when the license check is
     * skipped.
     */
    private LicenseChecker licenseChecker = null;

    /**
     * This is one of the three gates read by checkSubscriptionStatus; it is cleared in onPause so
     * that no dialogs or paywalls start while the screen is in the background.
     */
    protected boolean _isResumed = true;
    /**
     * Set by markWelcomeScreenComplete once the welcome and tips pages have been shown, skipped or
     * failed; until then, subscription checks return early.
     */
    protected boolean _isWelcomeScreenComplete = false;
    /**
     * Mirrors the latest value delivered to onReceiptValidated.
     */
    protected boolean _isReceiptValidationComplete = false;
    /**
     * Limits the legacy-access dialog to one showing per activity instance, even across repeated
     * resumes.
     */
    private boolean legacyAlertShown = false;
    /**
     * Read from a boolean resource in onCreate; when it is false, every paywall path falls back to
     * SubscriptionActivity.
     */
    private boolean superwallEnabled;

    /**
     * True while either the Superwall paywall or SubscriptionActivity is up, so that
     * checkSubscriptionStatus does not stack a second one. It is cleared on paywall dismissal and
     * on the subscription screen's result.
     */
    private boolean paywallPresented = false;

    /**
     * These listeners are built during field initialization and shared by every key button; each
     * one resolves the tapped view through _buttonMap by its view id.
     */
    protected final View.OnClickListener _clickListener = createClickListener();
    protected final View.OnLongClickListener _longClickListener = createLongClickListener();
    protected final View.OnTouchListener _touchListener = createTouchListener();

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; it is used for the one-second delayed redraws.
     */
    protected final Handler _handler = new Handler();
    /**
     * Maps a button's view id to its key button, so that the shared listeners can recover the key
     * code from the view they receive.
     */
    protected final Map<Integer, CalculatorKeyButton> _buttonMap = new HashMap<>();
    protected ScreenView _screenView;
    protected DrawerLayout _drawer;
    /**
     * Cached page sets from the notification server, where null means not fetched yet. Both are
     * reset after the subscription screen returns, so the next request fetches fresh pages.
     */
    private NotificationSet tipsNotifications, welcomeNotifications;

    /**
     * Holds the unit the receiver chose for the most recent measurement.
     */
    private String currentUnit;

    /**
     * Converts an incoming measurement broadcast into a unit choice and a formatted value, and
     * passes both to the BoschMeasurementHandler singleton.
     */
    private final BroadcastReceiver measurementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "SYNC_CONTAINER_RECEIVED".equals(intent.getAction())) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // These defaults apply when the user never set the preference.
                String preferredUnit = prefs.getString("PreferredUnit", "Feet-Inch-Fractions");
                String preferredAreaUnit = prefs.getString("AreaUnit", "Square Feet");
                String preferredVolumeUnit = prefs.getString("VolumeUnit", "Cubic Yard");

                // A missing measurement extra reads as 0.0.
                float measurementValue = intent.getFloatExtra("MEASUREMENT", 0.0F);
                String unitKey = intent.getStringExtra("extra_measurement_type");
                if (unitKey == null) {
                    Timber.tag("BaseMainActivity").w("Received measurement without type");
                    return;
                }

                // The measurement type picks the unit preference. For example, "wall_area" uses
                // the area unit (default "Square Feet") and "trapezoid" uses the volume unit
                // (default "Cubic Yard"). Any other type, such as a length, falls to
                // PreferredUnit.
                switch (unitKey) {
                    case "trapezoid":
                    case "volume":
                        currentUnit = preferredVolumeUnit;
                        break;
                    case "wall_area":
                    case "area":
                        currentUnit = preferredAreaUnit;
                        break;
                    default:
                        currentUnit = preferredUnit;
                }

                // Format once, reuse
                String formattedMeasurement = String.format(Locale.getDefault(), "%g", measurementValue);

                BoschMeasurementHandler handler = BoschMeasurementHandler.getInstance();
                handler.updateMeasurements(measurementValue, unitKey, currentUnit);
                // The same formatted string is passed as both display arguments.
                handler.displayMeasurement(formattedMeasurement, formattedMeasurement);
            } else {
                Timber.tag("BaseMainActivity").w("Received null intent");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before checkSubscriptionStatus or registerSuperwallPaywall run, because both
        // branch on it.
        superwallEnabled = getResources().getBoolean(R.bool.has_superwall);
        if (superwallEnabled) {
            Superwall.Companion.getInstance().setDelegate(this);
        }

        // The core is initialized before any license or subscription work, so key handling and
        // saved context are ready however that work turns out.
        resetCalculatorState();

        // Setup Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Replaces the standard title with the custom navigation_bar layout.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.navigation_bar);
        }

        // Start the timer for ratings request.
        RatingRequest.startRatingRequestTimerIfNeeded(getBaseContext());

        // Final License & Subscription Validation
        boolean needsLicenseCheck = !Helper.hasSubscriptions(this) && !Helper.isBuildAutomationTesting();
        if (needsLicenseCheck) {
            checkLicense();
        } else {
            onLicenseCheckPassed();
        }
    }

    @Override
    protected void onDestroy() {
        // The calculator context is saved before popCCContext removes the context pushed in
        // resetCalculatorState.
        SettingsActivity.saveContext(getBaseContext());

        LaureneApplication application = (LaureneApplication)getApplicationContext();
        application.popCCContext();

        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the receiver is only registered while the
        // activity is resumed.
        if (measurementReceiver != null) {
            unregisterReceiver(measurementReceiver);
        }

        // Cleared before the state is saved, so any subscription check that is triggered meanwhile
        // returns early.
        _isResumed = false;

        SettingsActivity.saveContext(getBaseContext());

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before checkSubscriptionStatus, which returns at once while this flag is false.
        _isResumed = true;

        // Proceed only if subscription / legacy user states are known
        checkSubscriptionStatus();

        // Listen for measurement broadcasts while resumed
        if (measurementReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SYNC_CONTAINER_RECEIVED");
            // Registered on each resume and removed on each pause, so measurements arrive only
            // while this screen is in the foreground.
            registerReceiver(measurementReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 1, 2 and 4 match the launches in pressKey (tape), openSettingsScreen and the help
        // screens. Code 3 is handled the same way as settings.
        switch (requestCode) {
            case 1: // Tape
            case 2: // Settings
            case 3:
                // Each of the first three codes resets the tape or preference flag in the core
                // before its own refresh step.
                CalcCore.resetTapeorPref();
                if (requestCode == 1) {
                    // Tape Screen
                    CalcCore.updateDisplay();
                    RatingRequest.showRatingRequestIfEligible(this);
                } else {
                    // Other Screens
                    LaureneApplication application = (LaureneApplication)getApplicationContext();
                    // After settings and similar screens, the main context is cleared and saved
                    // before the subclass hook updateCalculator redraws and the menu items are
                    // refreshed.
                    application.getMainCCContext().clear();
                    application.getMainCCContext().save();
                    updateCalculator();
                    updateMenuItemsForLegacyOrSubscriber();
                }
                break;
            case 4: // Help Screen
                RatingRequest.showRatingRequestIfEligible(this);
                break;
            // Both the welcome and the tips NotificationActivity use this code, so closing either
            // one completes the welcome chain and re-runs the subscription check.
            case RequestCode.WELCOME_SCREEN:
                markWelcomeScreenComplete();
                break;
            case RequestCode.SUBSCRIPTION_SCREEN:
                // Clearing the flag here lets the next checkSubscriptionStatus present a paywall
                // again if access is still missing.
                paywallPresented = false;

                updateMenuItemsForLegacyOrSubscriber();

                // Welcome screen might need to be displayed if the user just became a subscriber.
                welcomeNotifications = null;
                tipsNotifications = null;
                break;
            default:
                break;
        }

        // Every result ends with a redraw, which assumes _screenView has been set.
        _screenView.invalidate();
    }

    public void closeDrawerMenu() {
        _drawer.closeDrawer(Gravity.LEFT);
    }

    public void openDrawerMenu() {
        _drawer.openDrawer(Gravity.LEFT);
    }

    /**
     * Each pressed... method takes the clicked View, matching the signature of a View click
     * handler.
     */
    public void pressedAbout(View v) {
        startActivity(new Intent(getBaseContext(), AboutActivity.class));
        closeDrawerMenu();
    }

    protected void pressedBackspace() {
        Resources res = getResources();
        CalcCore.KeyPress(res.getInteger(R.integer.calculator_key_backspace), false);
        _screenView.invalidate();
    }

    public void pressedCalculatedCom(View v) {
        openHelpUrl("https://www.vendor.example");
        closeDrawerMenu();
    }

    public void pressedContactUs(View v) {
        openHelpUrl("https://www.vendor.example/contactus.asp");
        closeDrawerMenu();
    }

    public void pressedDemoVideos(View v) {
        openHelpUrl(getString(R.string.youtube_playlist_link));
        closeDrawerMenu();
    }

    public void pressedHelp(View v) {
        FirebaseHelper.logButtonPressEvent(this, "help_main");

        // Request code 4 makes a return from help offer the rating prompt.
        startActivityForResult(new Intent(getBaseContext(), HelpActivity.class), 4);
        closeDrawerMenu();
    }

    public void pressedLikeUs(View v) {
        // Tries the Play Store app's market: scheme first and falls back to the web store page
        // when no activity can handle it.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName())));
        }
        catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    public void pressedMenu(View v) {
        // The same button toggles the drawer; only the opening press is logged.
        if (this._drawer.isOpen()) {
            closeDrawerMenu();
        } else {
            FirebaseHelper.logButtonPressEvent(this, "main_menu");
            openDrawerMenu();
        }
    }

    public void pressedMySubscriptions(View v) {
        String myAccountUrl = getString(R.string.play_store_subscriptions_url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myAccountUrl)));
        closeDrawerMenu();
    }

    public void pressedNotes(View v) {
        closeDrawerMenu();

        // The notes screen is launched 500 ms later on the main looper, so the drawer starts
        // closing before the new screen appears.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::openNotesScreenDelayed, 500);
    }

    public void pressedOtherCIApps(View v) {
        openHelpUrl("https://www.vendor.example/apps");
        closeDrawerMenu();
    }

    public void pressedPreferences(View v) {
        openSettingsScreen();
        closeDrawerMenu();
    }

    public void pressedSavedFiles(View v) {
        startActivity(new Intent(getBaseContext(), TapeListActivity.class));
        closeDrawerMenu();
    }

    public void pressedTips(View v) {
        FirebaseHelper.logButtonPressEvent(this, "pro_tips_menu");

        // Cached tips are shown at once; otherwise they are fetched, and onTipsLoadedFromMenu
        // shows them or an error when the response arrives.
        if (tipsNotifications != null) {
            showTipsScreen();
            closeDrawerMenu();
        } else {
            // The view's context is kept so that the callback can check connectivity if the fetch
            // fails.
            final Context context = v.getContext();
            fetchNotifications(Const.NotificationType.Tips, (pages, error) -> onTipsLoadedFromMenu(context, pages, error));
            closeDrawerMenu();
        }
    }

    @SuppressLint("MissingPermission")
    public void pressedWelcome(View v) {
        if (welcomeNotifications != null) {
            showWelcomeScreen();
            closeDrawerMenu();
        } else {
            final Context context = v.getContext();

            // If we don't have any local welcome pages, try getting the latest set from the server.
            fetchNotifications(Const.NotificationType.Welcome, (pages, error) -> onWelcomeLoadedFromMenu(context, pages, error));

            closeDrawerMenu();
        }
    }

    /**
     * Runs at most once per installed version. A first install skips the reset, and the
     * per-version flag set at the end stops a repeat on later launches.
     */
    protected void resetPreferencesIfNeeded() {
        Settings settings = Settings.getInstance();

        // First, check if we should reset the preferences since the user installed a new version.
        if (!Helper.isFirstInstall(this) && !settings.hasResetPreferencesForThisVersion(this)) {
            resetPreferencesForUpdate();

            // After the general reset, these four settings are set back to their resource
            // defaults.
            settings.setHapticFeedback(this, getResources().getBoolean(R.bool.pref_haptic_feedback_default));
            settings.setFastFractionsMode(this, getResources().getBoolean(R.bool.pref_fast_fractions_mode_default));
            settings.setTrigMode(this, getResources().getBoolean(R.bool.pref_trig_mode_default));
            settings.setLegacyMode(this, getResources().getBoolean(R.bool.pref_legacy_mode_default));

            settings.setHasResetPreferencesForThisVersion(this, true);
        }
    }

    @Override
    public boolean shouldAllowKeyPressSimulation() {
        // Measurement key simulation is allowed only when the core reports its decimal-display
        // state.
        return CalcCore.gbDispDecimal();
    }

    protected void showTipsScreen() {
        // Show the fetched/cached notifications.
        ArrayList<String> pages = tipsNotifications == null || tipsNotifications.pages == null ? new ArrayList<>() : tipsNotifications.pages;

        // With no tips pages, the demo videos open instead.
        if (pages.isEmpty()) {
            // If there are no pages, go directly to the videos.
            pressedDemoVideos(getCurrentFocus());
        } else {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putStringArrayListExtra("WELCOME_PAGES", pages);
            intent.putExtra("WELCOME_TITLE", getString(R.string.pro_tips_screen_header));
            // Tips use the welcome request code, so their result also goes through
            // markWelcomeScreenComplete.
            startActivityForResult(intent, RequestCode.WELCOME_SCREEN);
        }
    }

    /**
     * The pages are shown only when the set's modified time is later than the stored time. For
     * example, with 1000 stored and 2000 fetched, the screen opens and 2000 is stored; a later
     * call with the same set finds 2000 not greater than 2000 and returns false. tipsNotifications
     * must be non-null when this is called.
     */
    protected boolean showTipsScreenIfNeeded() {
        Settings settings = Settings.getInstance();

        boolean isNewer = tipsNotifications.modifiedDate.getTime() > settings.getTipsNotificationLastModifiedDate(this);
        if (isNewer && !tipsNotifications.pages.isEmpty()) {
            // The new timestamp is stored before the screen opens, so the same set is shown only
            // once.
            settings.setTipsNotificationLastModifiedDate(this, tipsNotifications.modifiedDate.getTime());

            showTipsScreen();
            return true;
        }

        return false;
    }

    protected void showWelcomeScreen() {
        // Show the fetched/cached notifications.
        ArrayList<String> pages = welcomeNotifications == null || welcomeNotifications.pages == null ? new ArrayList<>() : welcomeNotifications.pages;

        // With no welcome pages, the about screen opens instead.
        if (pages.isEmpty()) {
            // If there are no pages, show the about screen instead.
            pressedAbout(getCurrentFocus());
        } else {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putStringArrayListExtra("WELCOME_PAGES", pages);
            intent.putExtra("WELCOME_TITLE", getString(R.string.welcome_screen_header));
            startActivityForResult(intent, RequestCode.WELCOME_SCREEN);
        }
    }

    /**
     * Follows the same rule as showTipsScreenIfNeeded, using the welcome timestamp. It returns
     * true only when a newer, non-empty set is opened, and welcomeNotifications must be non-null.
     */
    protected boolean showWelcomeScreenIfNeeded() {
        Settings settings = Settings.getInstance();

        boolean isNewer = welcomeNotifications.modifiedDate.getTime() > settings.getWelcomeNotificationLastModifiedDate(this);
        if (isNewer && !welcomeNotifications.pages.isEmpty()) {
            settings.setWelcomeNotificationLastModifiedDate(this, welcomeNotifications.modifiedDate.getTime());

            showWelcomeScreen();
            return true;
        }

        return false;
    }

    @Override
    public void simulateClearKeyPress() {
        simulateKeyPressWithValue(getResources().getInteger(R.integer.calculator_key_clear), false);
    }

    @Override
    public void simulateKeyPressWithValue(int keyPressValue, boolean simulateUpInSameCall) {
        // The key goes straight to the core with no redraw; the measurement handler is expected to
        // call updateUI afterwards.
        CalcCore.KeyPress(keyPressValue, simulateUpInSameCall);
    }

    @Override
    public void simulateMeasurementDigits(String measurement) {
        // Only digits and '.' become key presses, and every other character is skipped. For
        // example, "12.5" becomes keys 1, 2, decimal and 5. Digit key codes are taken to equal the
        // digit values 0 to 9.
        for (int p = 0; p < measurement.length(); ++p) {

            char ch = measurement.charAt(p);
            int keyCode = -1;

            if (Character.isDigit(ch)) {
                keyCode = Character.getNumericValue(ch);
            } else if (ch == '.') {
                keyCode = getResources().getInteger(R.integer.calculator_key_decimal);
            } else {
                continue;
            }

            simulateKeyPressWithValue(keyCode, false);
        }
    }

    @Override
    public void updateUI() {
        _screenView.invalidate();

        // When the core shows a one-second message, a second redraw is scheduled one second later
        // so the screen updates after the message clears.
        if (CalcCore.is1sMessage()) {
            // Force an invalidate in 1 second (after the message disappears)
            this._handler.postDelayed(this::refreshDisplayDelayed, 1000);
        }
    }

    /**
     * Subclasses can override this to refresh their own display; it runs after returning from
     * settings-type screens.
     */
    protected void updateCalculator() {
        // Does nothing by default.
    }

    /**
     * The subscription entry is hidden for legacy users. Notes are shown only for a valid
     * subscription or grace period, and only when the notes feature resource is on. Both views
     * must exist in the current layout.
     */
    protected void updateMenuItemsForLegacyOrSubscriber() {
        boolean isLegacyUser = InAppPurchaseHelper.isLegacyUser(this);
        boolean hasSubscription = InAppPurchaseHelper.hasValidSubscription(this) || Helper.isInGracePeriod(this);
        boolean isNotesEnabled = getResources().getBoolean(R.bool.has_notes);

        View mySubscriptionView = findViewById(R.id.mysubscription);
        mySubscriptionView.setVisibility(isLegacyUser ? View.GONE : View.VISIBLE);
        View notesView = findViewById(R.id.notes);
        notesView.setVisibility(hasSubscription && isNotesEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void didDismissPaywall(@NonNull PaywallInfo paywallInfo) {
        paywallPresented = false;

    }

    @Override
    public void didPresentPaywall(@NonNull PaywallInfo paywallInfo)
    {
        // If the user already has access or no paywall view exists, return to the main screen.
        if (!InAppPurchaseHelper.hasApplicationAccess(this) && Superwall.Companion.getInstance().getPaywallView() != null) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void handleCustomPaywallAction(@NonNull String name)
    {
        // Custom actions are ignored unless a paywall is currently showing.
        if (!Superwall.Companion.getInstance().isPaywallPresented()) {
            return;
        }

        // The "legacy_access" action shows the legacy terms dialog on top of the paywall's
        // activity when the device is online, and an offline error when it is not. Accepting the
        // terms leads to openLegacyAccessSignIn.
        if (name.equals("legacy_access")) {
            Activity encapsulatingActivity = Superwall.Companion.getInstance().getPaywallView().getEncapsulatingActivity().get();
            if (Helper.isInternetAvailable(this)) {
                showLegacyTermsDialog(encapsulatingActivity, getString(R.string.legacy_user_terms_dialog_title), getString(R.string.legacy_user_terms_dialog_message));
            } else {
                String error = getString(R.string.alert_message_network_offline_base);
                Helper.showAlert(encapsulatingActivity, getString(R.string.general_alert_title_error), error);
            }
        }
        // The "email_ts" action closes the paywall before starting the support email, so the mail
        // composer is not hidden behind it.
        if (name.equals("email_ts")) {
            dismissPaywallIfPresented();
            Helper.emailTechSupport(this, "mailto:techsupport@vendor.example");
        }
    }

    @Override
    public void handleLog(@NonNull String level, @NonNull String scope, @Nullable String message, @Nullable Map<String, ?> info, @Nullable Throwable error)
    {
         // Do nothing.
    }

    @Override
    public void handleSuperwallEvent(@NonNull SuperwallEventInfo eventInfo)
    {
        // An empty message means no dialog; only a failed transaction fills it.
        String errorMessage = "";

        // When products fail to load, the in-app SubscriptionActivity opens instead. A failed
        // transaction shows the billing-unavailable text if the device is online, or the offline
        // text if it is not.
        if (eventInfo.getEvent().getRawName().equals("paywallProductsLoad_fail")) {
            openSubscriptionScreen();
        } else if (eventInfo.getEvent().getRawName().equals("transaction_fail")) {
            errorMessage = getString(Helper.isInternetAvailable(this) ? R.string.screen_subscription_error_billing_unavailable : R.string.alert_message_network_offline_base);
        }

        if (!errorMessage.isEmpty()) {
            Activity paywallActivity = Superwall.Companion.getInstance().getPaywallView().getEncapsulatingActivity().get();
            final String finalMessage = errorMessage;
            // The dialog is posted to the paywall activity's UI thread so it is built there and
            // appears over the paywall.
            paywallActivity.runOnUiThread(() -> {
                showErrorDialog(paywallActivity, finalMessage);
            });
        }
    }

    @Override
    public void paywallWillOpenDeepLink(@NonNull Uri url)
    {

    }

    @Override
    public void paywallWillOpenURL(@NonNull URL url)
    {

    }

    @Override
    public void subscriptionStatusDidChange(@NonNull SubscriptionStatus newValue)
    {

    }

    @Override
    public void willDismissPaywall(@NonNull PaywallInfo paywallInfo)
    {

    }
    @Override
    public void willPresentPaywall(@NonNull PaywallInfo paywallInfo)
    {

    }

    /**
     * Initializes the core for the configured model, fully resets it, and pushes a fresh
     * application context that onDestroy later pops. The context is restored once before the
     * default preferences are applied and once after, so the core sees the defaults. The convert,
     * recall and store registers are then cleared.
     */
    private void resetCalculatorState() {
        // Setup Calculator Core
        CalcCore.Init(getResources().getInteger(R.integer.calculator_model));
        CalcCore.TotalReset();

        // This ensures that we don't have state from any previous
        // calculator screens when we are doing initial setup
        LaureneApplication application = (LaureneApplication)getApplicationContext();
        application.pushContext().clear();
        SettingsActivity.restoreContext(getBaseContext());

        // Setup default preferences
        SettingsActivity.setDefaultPrefs(getBaseContext(), false);

        SettingsActivity.restoreContext(getBaseContext());

        CalcCore.clearConvert();
        CalcCore.clearRecall();
        CalcCore.clearStore();
    }

    private void showLegacyTermsDialog(Activity activity, String title, String message) {
        // The dialog cannot be dismissed by tapping outside it. Accepting opens legacy sign-in,
        // and cancel only closes the dialog. It serves both the paywall's legacy action and the
        // one-time legacy alert.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.legacy_user_terms_accept_button, (dialog, which) -> { onLegacyTermsAccepted(dialog, which); }).setNegativeButton(getString(R.string.cancel), null).setCancelable(false).show();
    }

    private void openLegacyAccessSignIn() {
        // Any paywall is closed first so the sign-in screen is not left underneath it.
        dismissPaywallIfPresented();

        startActivity(new Intent(this, ApplicationLegacyAccessSignInActivity.class));
    }

    private void registerSuperwallPaywall() {
        // When Superwall is off or the device is offline, the in-app subscription screen is used
        // instead of the paywall event.
        if (!superwallEnabled || !Helper.isInternetAvailable(this)) {
            openSubscriptionScreen();
        } else {
            SuperwallMethods.Companion.register(getString(R.string.superwall_regular_paywall_event), createPaywallHandler());
        }
    }

    /**
     * Does nothing until all three gates are set. It then shows the legacy dialog once if needed
     * and stops for builds without subscriptions, for automation tests, or when a paywall is
     * already up. Otherwise it marks Superwall active for a valid subscription or grace period and
     * handles the two cases: with access or grace, it may warn about the grace period; without
     * either, it warns once per expiration date and then opens the paywall.
     */
    private void checkSubscriptionStatus() {
        // Proceed only if subscription / legacy user states are known
        if (!_isResumed || !_isWelcomeScreenComplete || !_isReceiptValidationComplete) {
            return;
        }

        // For Legacy Users Not Having Legacy Access Yet
        if (InAppPurchaseHelper.isLegacyUser(this)
                && !InAppPurchaseHelper.hasApplicationLegacyAccess(this)
                && getResources().getBoolean(R.bool.has_legacy_users)
                && !legacyAlertShown) {

            // The flag is set before the dialog opens, so later resumes do not stack another copy.
            legacyAlertShown = true;
            showLegacyTermsDialog(this, getString(R.string.alert_add_legacy_access_title), getString(R.string.alert_add_legacy_access_message));
        }

        // Stop further processing if not needed
        if (!Helper.hasSubscriptions(this) || Helper.isBuildAutomationTesting()) {
            return;
        }

        if (paywallPresented) {
            return;
        }

        Settings settings = Settings.getInstance();
        boolean hasApplicationAccess = InAppPurchaseHelper.hasApplicationAccess(this);
        boolean isApplicationInGracePeriod = Helper.isInGracePeriod(this);

        // Superwall is told the status is ACTIVE whenever a grace period or a valid subscription
        // exists, before the access branches below run.
        if (superwallEnabled && (isApplicationInGracePeriod || InAppPurchaseHelper.hasValidSubscription(this))) {
            Superwall.Companion.getInstance().setSubscriptionStatus(SubscriptionStatus.ACTIVE);
        }

        if (hasApplicationAccess || isApplicationInGracePeriod) {
            if (isApplicationInGracePeriod) {
                try {
                    // Normal Subscription Grace-Period Warning Dialog
                    Date lastDate = settings.getExpirationDateForLastShownGracePeriodWarning(this);
                    Date currentDate = InAppPurchaseHelper.getExpirationDate(this);
                    // The grace warning appears only while offline, and only when the stored date
                    // is earlier than the current expiration. For example, with D1 stored and D2
                    // current, the warning shows and D2 is stored; the next check finds D2 not
                    // before D2 and stays silent until the expiration date moves.
                    if (lastDate.before(currentDate) && !Helper.isInternetAvailable(this)) {
                        settings.setExpirationDateForLastShownGracePeriodWarning(this, currentDate);
                        String message = formatGracePeriodMessage(currentDate);
                        Helper.showAlert(this, getString(R.string.general_alert_title_warning), message, true, null);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        } else {
            // Expired Subscription
            try {
                Date lastDate = settings.getExpirationDateForLastShownExpirationWarning(this);
                Date currentDate = InAppPurchaseHelper.getExpirationDate(this);

                // On the first check for a new expiration date, the warning is shown and the
                // method returns. The paywall then opens only when the user presses OK, through
                // onExpirationWarningAccepted.
                if (lastDate.before(currentDate)) {
                    settings.setExpirationDateForLastShownExpirationWarning(this, currentDate);
                    String title = getString(R.string.general_alert_title_warning);
                    String message = getString(R.string.alert_message_network_offline, getString(R.string.warning_subscription_expired));
                    if (superwallEnabled) {
                        Superwall.Companion.getInstance().setSubscriptionStatus(SubscriptionStatus.INACTIVE);
                    }
                    Helper.showAlert(this, title, message, false, this::onExpirationWarningAccepted);
                    return;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            if (superwallEnabled) {
                Superwall.Companion.getInstance().setSubscriptionStatus(SubscriptionStatus.INACTIVE);
            }

            // This point is reached when the warning for this expiration date was already shown or
            // could not be read, so the paywall opens without a dialog.
            registerSuperwallPaywall();
        }
    }

    /**
     * The flag is set before launch so that checks during the screen's lifetime return early; the
     * subscription result in onActivityResult clears it.
     */
    private void openSubscriptionScreen() {
        paywallPresented = true;
        startActivityForResult(new Intent(this, SubscriptionActivity.class), RequestCode.SUBSCRIPTION_SCREEN);
    }

    /**
     * A URL containing "app/video" is flagged as a video for HelpActivity; every other URL opens
     * as a page.
     */
    private void openHelpUrl(String url) {
        Intent intent = new Intent(getBaseContext(), HelpActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("IS_VIDEO", url.contains("app/video"));
        startActivity(intent);
        closeDrawerMenu();
    }

    private void checkLicense() {
        // The returned checker is kept so that onDestroy can release it; the result arrives
        // through LicenseCallback.
        licenseChecker = Helper.checkLicense(this, new LicenseCallback());
    }

    /**
     * Does nothing when Superwall is off. Otherwise it finishes the paywall's hosting activity
     * while a paywall is showing and that activity is still referenced.
     */
    private void dismissPaywallIfPresented() {
        if (!superwallEnabled) {
            return;
        }

        if (Superwall.Companion.getInstance().isPaywallPresented()) {
            Activity paywallActivity = Superwall.Companion.getInstance().getPaywallView().getEncapsulatingActivity().get();
            if (paywallActivity != null) {
                paywallActivity.finish();
            }
        }
    }

    /**
     * The dismiss handler clears paywallPresented. A skip opens SubscriptionActivity when the user
     * still lacks access, and errors are ignored. On present, the paywall gets a transparent
     * background and a back handler that does nothing, and the flag is set; if any of that setup
     * throws, the flag is cleared instead.
     */
    private PaywallPresentationHandler createPaywallHandler()
    {
        PaywallPresentationHandler paywallPresentationHandler = new PaywallPresentationHandler();

        paywallPresentationHandler.onDismiss(new Function1<PaywallInfo, Unit>() {
            @Override
            public Unit invoke(PaywallInfo paywallInfo)
            {
                paywallPresented = false;

                return null;
            }
        });

        paywallPresentationHandler.onSkip(new Function1<PaywallSkippedReason, Unit>() {
            @Override
            public Unit invoke(PaywallSkippedReason reason)
            {
                if (!InAppPurchaseHelper.hasApplicationAccess(BaseMainActivity.this)) {
                    openSubscriptionScreen();
                }

                return null;
            }
        });

        paywallPresentationHandler.onError(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable error)
            {
                return null;
            }
        });

        paywallPresentationHandler.onPresent(new Function1<PaywallInfo, Unit>() {
            @Override
            public Unit invoke(PaywallInfo paywallInfo)
            {
                try {
                    Superwall.Companion.getInstance().getPaywallView().setBackgroundColor(Color.TRANSPARENT);

                    ((SuperwallPaywallActivity)Superwall.Companion.getInstance().getPaywallView().getEncapsulatingActivity().get()).getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed()
                        {
                            // Empty callback that disables the back button.
                        }
                    });

                    paywallPresented = true;
                } catch (Exception e) {
                    paywallPresented = false;
                }

                return null;
            }
        });

        return paywallPresentationHandler;
    }

    /**
     * Key codes 66 to 69 are replaced by the fraction key followed by digit presses. For example,
     * 66 presses 2, 68 presses 8 and 69 presses 1 then 6. Any other code sends only the fraction
     * key.
     */
    private void handleFastFractionKey(int keyCode) {
        // The pending conversion is cleared before the fraction sequence starts.
        CalcCore.clearConvert();
        pressKey(getResources().getInteger(R.integer.calculator_key_fraction));

        switch (keyCode) {
            case 66:
                pressKey(2);
                break;
            case 67:
                pressKey(4);
                break;
            case 68:
                pressKey(8);
                break;
            case 69:
                pressKey(1);
                pressKey(6);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the key as a down and up in one call, then reads the core's request flags in order. A
     * one-second message schedules a redraw, a preferences request opens settings, and a tape
     * request builds the tape page. Both screen requests return before the redraw and the rating
     * check.
     */
    private void pressKey(int keyCode) {
        CalcCore.KeyPress(keyCode, true);

        if (CalcCore.is1sMessage()) {
            // Force an invalidate in 1 second (after the message disappears)
            Runnable runnable = this::refreshDisplay;
            this._handler.removeCallbacks(runnable);
            this._handler.postDelayed(runnable, 1000);
        }

        // Open preferences screen if requested
        if (CalcCore.isPreferences()) {
            openSettingsScreen();
            return;
        }

        // Show the tape screen if requested
        if (CalcCore.isTape()) {
            // Builds a two-column HTML table with a styled header row and one row per tape entry,
            // then passes it to TapeActivity as an extra.
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><title>").append(getString(R.string.app_name)).append(" Tape</title>").append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">").append("<style>table, td, th {border-collapse:separate;border-spacing: 0px} tr:nth-child(even) {background: #CCC}tr:nth-child(odd) {background: #FFF} th{background-color:#000000;color:#ffffff;font-weight:bold} table{width:100%} body { font-family: Arial,Helvetica,sans-serif; }").append(" td{vertical-align:bottom;width:50%;height:40px;border-left:1px solid #000000;border-bottom:1px solid #000000}td:nth-child(even){border-right:1px solid #000000;}").append("</style>").append("</head><body><table>");
            sb.append(String.format("<tr><th style='text-align:left'>%s</th><th style='text-align:right'>%s</th></tr>", getString(R.string.saved_tape_step_heading), getString(R.string.saved_tape_value_heading)));

            for (int i = 0; i < CalcCore.numEntriesTape(); ++i) {
                // The loop stops at the first entry that cannot be read, so the table can have
                // fewer rows than numEntriesTape reports.
                if (!CalcCore.readTape(i)) {
                    break;
                }

                // The label cell comes from the entry's annunciator text looked up in
                // LanguageStrings, and a new UnitModel formats the value cell.
                UnitModel tapeEntry = new UnitModel(true);
                sb.append("<tr><td>");
                sb.append(LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.tapeUAnnunc(i)));
                sb.append("</td><td align=right>");
                sb.append(tapeEntry.numberWithUnitString(0));
                sb.append("</td></tr>");
            }

            sb.append("</table></body></html>");
            Intent intent = new Intent(this, TapeActivity.class);
            intent.putExtra("HTML", sb.toString());
            intent.putExtra("TITLE", getString(R.string.saved_tape_filename_base_string));
            // Request code 1 makes the return reset the tape flag, refresh the display and offer
            // the rating prompt.
            startActivityForResult(intent, 1);

            return;
        }

        // Redraw the screen.
        _screenView.invalidate();

        // Only the clear and legacy-clear keys can trigger the rating prompt.
        if (keyCode == getResources().getInteger(R.integer.calculator_key_clear)
                || keyCode == getResources().getInteger(R.integer.calculator_key_legacy_clear)) {
            RatingRequest.showRatingRequestIfEligible(this);
        }

    }

    /**
     * The range is inclusive, so exactly the four codes handled by handleFastFractionKey qualify.
     */
    private boolean isFractionKeyCode(int keyCode)
    {
        return (keyCode >= 66 && keyCode <= 69);
    }

    private void onKeyButtonClick(View v)
    {
        // Any key press ends the screen's copy mode before the key is processed.
        _screenView.setIsCopying(false);

        int buttonId = v.getId();
        CalculatorKeyButton keyButton = _buttonMap.get(buttonId);

        int keyCode = keyButton.getKeyCode();
        logKeyPress(keyCode);

        // Fraction keys take the shortcut path only while fast-fractions mode is on; otherwise
        // every key goes through pressKey.
        boolean fastFractionsMode = Settings.getInstance().isFastFractionsMode(this);
        if (fastFractionsMode && isFractionKeyCode(keyCode)) {
            handleFastFractionKey(keyCode);
        } else {
            pressKey(keyCode);
        }
    }

    private boolean onKeyButtonLongClick(View v)
    {
        int buttonId = v.getId();
        CalculatorKeyButton keyButton = _buttonMap.get(buttonId);

        int keyCode = keyButton.getKeyCode();
        // Key codes outside 0 to the configured maximum have no help file, so the long press
        // returns false and is not consumed.
        if (keyCode < 0 || keyCode > getResources().getInteger(R.integer.calculator_max_key_id)) {
            return false;
        }

        String fileName = CalculatorHelper.getHelpFileName(this, keyCode);
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("FILE_NAME", fileName);
        // Request code 4 makes the return from the key's help page offer the rating prompt.
        startActivityForResult(intent, 4);
        return true;
    }

    private boolean onKeyTouch(View v, MotionEvent event)
    {
        // Haptic feedback fires on touch-down. Returning false leaves the event unconsumed, so the
        // click and long-click listeners still run.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Helper.vibrateIfNeeded(getBaseContext());
        }
        return false;
    }

    /**
     * These factories are called from the field initializers, which is why the listeners can be
     * final.
     */
    private View.OnClickListener createClickListener() {
        return this::onKeyButtonClick;
    }

    private View.OnLongClickListener createLongClickListener() {
        return this::onKeyButtonLongClick;
    }

    private View.OnTouchListener createTouchListener() {
        return this::onKeyTouch;
    }

    private String formatGracePeriodMessage(Date expirationDate) {
        // Formats the date in the default style for the device's default locale.
        DateFormat formatter = DateFormat.getDateInstance();
        String dateString = formatter.format(expirationDate);
        return getString(R.string.warning_subscription_in_grace_period_format, dateString);
    }

    /**
     * Posted by pressKey after a one-second message; it refreshes the core display before
     * redrawing.
     */
    private void refreshDisplay() {
        CalcCore.updateDisplay();
        this._screenView.invalidate();
    }

    /**
     * Same work as refreshDisplay, posted from updateUI.
     */
    private void refreshDisplayDelayed() {
        CalcCore.updateDisplay();
        this._screenView.invalidate();
    }

    private void showErrorDialog(Activity activity, String message) {
        // A single OK button closes the dialog, and tapping outside does not dismiss it.
        new AlertDialog.Builder(activity).setTitle(getString(R.string.general_alert_title_error)).setMessage(message).setNegativeButton(getString(R.string.general_alert_button_ok), null).setCancelable(false).show();
    }

    private void logKeyPress(int keyCode) {
        // Key codes with no matching calculator key are neither logged nor sent to analytics.
        Const.CalculatorKey key = CalculatorHelper.calculatorKeyForKeyCode(this, keyCode);
        if (key != null) {
            Timber.d("Pressed %d (%s)", keyCode, key.toString());
            FirebaseHelper.logButtonPressEvent(this, key);
        }
    }

    /**
     * The measurement delegate is registered first, so even automation test builds receive
     * measurements before returning. For builds without subscriptions, the legacy-install flag is
     * set before the receipt-validation observer is attached, which starts the welcome and
     * subscription sequence.
     */
    private void onLicenseCheckPassed() {
        Timber.d("onLicenseCheckPassed()");
        // Register for measurements
        BoschMeasurementHandler handler = BoschMeasurementHandler.getInstance();
        handler.setDelegate(this);

        if (Helper.isBuildAutomationTesting()) {
            return;
        }

        if (!Helper.hasSubscriptions(this)) {
            // Anyone proceeding to this point should use the current classic LCS screen
            // NOTE: This invocation must occur before the below receipt validation check.
            try {
                // A failure here is reported to Crashlytics and does not stop the observer from
                // being attached.
                com.zenvavo.inapppurchasemanager.data.Settings.getInstance().setIsLegacyInstall(this, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        LaureneApplication application = (LaureneApplication)getApplicationContext();
        // The observer is tied to this activity's lifecycle, and onReceiptValidated runs with each
        // value the application reports.
        application.getIsReceiptValidationComplete().observe(this, this::onReceiptValidated);
    }

    /**
     * Sets one of the three gates and immediately re-runs the subscription check, which proceeds
     * only if the other two gates are also set.
     */
    private void markWelcomeScreenComplete() {
        _isWelcomeScreenComplete = true;
        checkSubscriptionStatus();
    }

    /**
     * Stores the result in a gate and, if validation is done or the app has no subscriptions,
     * starts the welcome fetch when either page cache is empty. It then re-checks subscription
     * status and refreshes the menu items once validation has completed.
     */
    private void onReceiptValidated(Boolean isReceiptValidationComplete) {
        Timber.d("isReceiptValidationComplete == %s", isReceiptValidationComplete);

        this._isReceiptValidationComplete = isReceiptValidationComplete;

        if (isReceiptValidationComplete || !Helper.hasSubscriptions(this)) {
            if (welcomeNotifications == null || tipsNotifications == null) {
                fetchNotifications(Const.NotificationType.Welcome, this::onWelcomeLoaded);
            }
        }

        checkSubscriptionStatus();

        if (isReceiptValidationComplete)
            updateMenuItemsForLegacyOrSubscriber();
    }

    /**
     * A failed fetch still completes the welcome chain, so the subscription check is never blocked
     * by the server. When newer welcome pages open, completion waits for that screen's result;
     * otherwise the tips fetch starts and the chain is marked complete right away.
     */
    private void onWelcomeLoaded(NotificationSet pages, Exception error) {
        if (error != null) {
            error.printStackTrace();
            markWelcomeScreenComplete();
            return;
        }

        this.welcomeNotifications = pages;

        // Once the chain is already complete, for example on a refetch after the caches were
        // cleared, the pages are only cached.
        if (!_isWelcomeScreenComplete && !showWelcomeScreenIfNeeded()) {
            fetchNotifications(Const.NotificationType.Tips, this::onTipsLoaded);
            markWelcomeScreenComplete();
        }
    }

    /**
     * Opening newer tips defers completion to the tips screen's result. An error, an empty set or
     * an already-seen set completes the chain here.
     */
    private void onTipsLoaded(NotificationSet pages, Exception error) {
        if (error != null) {
            error.printStackTrace();
            markWelcomeScreenComplete();
            return;
        }

        this.tipsNotifications = pages;

        if (!showTipsScreenIfNeeded()) {
            markWelcomeScreenComplete();
        }
    }

    /**
     * Unlike the startup callbacks, a failed fetch started from the menu shows an alert. When the
     * device is offline, the network error is replaced by the offline message.
     */
    private void onTipsLoadedFromMenu(Context context, NotificationSet pages, Exception error) {
        if (error != null) {
            if (!Helper.isInternetAvailable(context)) {
                String offlineMessage = getString(R.string.alert_message_network_offline_base);
                error = new Exception(offlineMessage);
            }
            Helper.showErrorAlert(this, error);
            return;
        }

        this.tipsNotifications = pages;
        showTipsScreen();
    }

    /**
     * Same handling as onTipsLoadedFromMenu, but the pages go to the welcome cache and screen.
     */
    private void onWelcomeLoadedFromMenu(Context context, NotificationSet pages, Exception error) {
        if (error != null) {
            if (!Helper.isInternetAvailable(context)) {
                String offlineMessage = getString(R.string.alert_message_network_offline_base);
                error = new Exception(offlineMessage);
            }
            Helper.showErrorAlert(this, error);
            return;
        }

        this.welcomeNotifications = pages;
        showWelcomeScreen();
    }

    private void openNotesScreenDelayed() {
        openNotesScreen();
    }

    private void openNotesScreen() {
        FirebaseHelper.logButtonPressEvent(this, "notes_menu");

        Intent intent = new Intent(this, NotesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // REORDER_TO_FRONT brings an existing notes activity forward instead of creating another,
        // and NO_ANIMATION suppresses the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openSettingsScreen() {
        // Equal and then clear are pressed before settings opens, so any pending operation
        // finishes and the display is cleared. Request code 2 clears the main context when
        // settings returns.
        CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_equal), false);
        CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_clear), false);
        startActivityForResult(new Intent(getBaseContext(), SettingsActivity.class), 2);

        closeDrawerMenu();
    }

    /**
     * Issues a GET to the notification server's path for the given type, sending Basic
     * authorization built from string resources. It parses result, then the notification set, then
     * its notification list, and keeps only pages whose group is one of this device's notification
     * groups. The callback always receives either a page set with a null error or a null set with
     * the error or parse exception.
     */
    private void fetchNotifications(final Const.NotificationType type, final NotificationCallback callback) {
        // The path ends with the tips or welcome type name taken from string resources, appended
        // to the server URL stored in Settings.
        String uri = Settings.getInstance().getNotificationServerUrl(this) + String.format("/platforms/android/applications/%s/notifications/%s/device-types/phone", "YOUR_APPLICATION_ID", getString(type == Const.NotificationType.Tips ? R.string.notification_type_name_tips : R.string.notification_type_name_welcome));

        ResponseListener<JSONObject> responseListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(@Nullable JSONObject response, @Nullable VolleyError error) {
                if (error != null) {
                    callback.onNotificationsLoaded(null, error);
                    return;
                }

                ArrayList<String> profileNotificationTypes = Helper.getNotificationGroups(BaseMainActivity.this);
                ArrayList<String> urls = new ArrayList<>();

                try {
                    JSONObject jsonObject = response.getJSONObject("result");
                    JSONObject notificationSet = jsonObject.getJSONObject(getString(R.string.welcome_screen_notification_set_key));
                    JSONArray notifications = notificationSet.getJSONArray(getString(R.string.welcome_screen_notifications_key));
                    // The modified date must be in ISO-8601 instant form; any other form throws
                    // and goes through the catch below as an error.
                    Date modifiedDate = Date.from(Instant.parse(notificationSet.getString("modifiedDate")));

                    for (int i = 0; i < notifications.length(); ++i) {
                        JSONObject notification = notifications.getJSONObject(i);

                        String url = notification.getString(getString(R.string.welcome_screen_page_url_key));
                        String groupKey = notification.getString(getString(R.string.welcome_screen_notification_group_key));
                        // For example, with profile groups a and b and notifications tagged a and
                        // c, only the page tagged a is kept. An empty result still carries the
                        // modified date.
                        boolean containsGroup = profileNotificationTypes.contains(groupKey);
                        if (containsGroup) {
                            urls.add(url);
                        }
                    }

                    callback.onNotificationsLoaded(new NotificationSet(modifiedDate, urls), null);
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    callback.onNotificationsLoaded(null, exception);
                }
            }
        };

        // The same listener is passed for both success and error, so onResponse receives either
        // the JSON object or the VolleyError.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt on every call, sending JSON content and accept types along
                // with the Basic credentials.
                Map<String, String> headersMap = new TreeMap<>();
                String userName = getBaseContext().getString(R.string.api_username);
                String password = getBaseContext().getString(R.string.api_password);
                String authorization = Util.getBasicAuthorizationHeader(userName, password);

                headersMap.put("Content-Type", "application/json");
                headersMap.put("Accept", "application/json");
                headersMap.put("Authorization", authorization);

                return headersMap;
            }
        };

        RequestQueue.getInstance(this).add(request);
    }

    /**
     * Reinitializes and fully resets the core, applies the default preferences, saves that
     * context, and then tells the user the update reset their settings.
     */
    private void resetPreferencesForUpdate() {
        CalcCore.Init(getResources().getInteger(R.integer.calculator_model));
        CalcCore.TotalReset();

        SettingsActivity.setDefaultPrefs(this, false);
        SettingsActivity.saveContext(this);

        // Show a little alert with information.
        String titleText = getString(R.string.factory_reset_during_update_dialog_title);
        String message = getString(R.string.factory_reset_during_update_dialog_text, getString(R.string.app_name));
        Helper.showAlert(this, titleText, message);
    }

    private void onLegacyTermsAccepted(DialogInterface dialog, int which) {
        // Called from the legacy terms dialog's accept button in both places that dialog is shown.
        openLegacyAccessSignIn();
    }

    private void onExpirationWarningAccepted(DialogInterface dialog, int which) {
        // Runs when the user confirms the expiration warning, which is the only way the paywall
        // opens on that path.
        registerSuperwallPaywall();
    }

    /**
     * Exactly one argument is non-null: the page set on success, or the exception on a network or
     * parse failure.
     */
    private interface NotificationCallback {
        void onNotificationsLoaded(NotificationSet pages, Exception exception);
    }

    /**
     * The pages are the filtered URLs, and modifiedDate is compared against the stored timestamp
     * to decide whether the set counts as new.
     */
    private class NotificationSet {
        public final ArrayList<String> pages;
        public Date modifiedDate;

        public NotificationSet(Date modifiedDate, ArrayList<String> pages) {
            this.modifiedDate = modifiedDate;
            this.pages = pages;
        }
    }

    /**
     * A successful license check continues to onLicenseCheckPassed on the UI thread. A denial
     * shows the failure dialog unless the activity is finishing, and an application error is
     * treated as a denial.
     */
    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            runOnUiThread(BaseMainActivity.this::onLicenseCheckPassed);
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                return;
            }

            runOnUiThread(this::showLicenseFailureDialog);
        }

        @Override
        public void applicationError(int errorCode) {
            dontAllow(errorCode);
        }

        private void showLicenseFailureDialog() {
            Helper.createLicenseFailureDialog(BaseMainActivity.this).show();
        }
    }

    /**
     * These values sit far from the small codes 1 to 4 used for the other screens, so
     * onActivityResult can tell the two groups apart.
     */
    protected static final class RequestCode {
        public static final int WELCOME_SCREEN = 9001;
        public static final int SUBSCRIPTION_SCREEN = 9002;
    }
}
