/*
 * Starts MainActivity under Robolectric in various licence states and follows what it shows or
 * launches. The cases are the unlicensed dialog before subscriptions, the subscription screen and
 * paywall when unpaid, one expiry warning per expiration date, and the legacy sign-in path.
 * Start-up work lands on the main looper after the welcome request fails, so the helpers idle the
 * looper and sleep in turns. They stop once a started activity or a showing dialog with the
 * expected title appears, and fail after 500 tries. Paid or expired state comes from the
 * expiration date written into the purchase library's preferences.
 */
package com.zenvavo.laurene.licence;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.preference.*;

import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.*;
import com.zenvavo.laurene.util.SuperwallMethods;
import com.superwall.sdk.Superwall;
import com.superwall.sdk.delegate.SubscriptionStatus;
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler;
import com.zenvavo.laurene.notifications.NotificationsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class LicenceStartTest {

    @Before
    public void pointNotificationsAtLoopback() {
        // Welcome and tips come from the notifications server: point it at loopback, where none listens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(com.zenvavo.laurene.data.Settings.KEY_NOTIFICATION_SERVER_URL, "http://127.0.0.1:9").commit();
    }
    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final long DAY = 86400000L;

    /**
     * Uses the purchase library's own preference file and key, not the default preferences.
     */
    private void setExpiration(long time) {
        ctx.getSharedPreferences(Settings.PREFERENCES_NAME, 0).edit()
                .putLong(Settings.KEY_SUBSCRIPTION_EXPIRATION_DATE, time).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles until there is a result (the welcome fetch fails offline first).
    private static <T> T await(Supplier<T> s) throws Exception {
        // 500 rounds of 20 ms give about ten seconds of waiting, plus one looper idle per round.
        for (int i = 0; i < 500; i++) {
            idle();
            T t = s.get();
            if (t != null) return t;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static Intent awaitStart(Activity a, Class<?> c) throws Exception {
        return await(() -> {
            // getNextStartedActivity consumes the intent, so each wait sees a new launch, and any
            // launch of another class fails at once.
            Intent i = shadowOf(a).getNextStartedActivity();
            assertTrue(i == null || i.getComponent().getClassName().equals(c.getName()));
            return i;
        });
    }

    private AlertDialog awaitDialog(int title) throws Exception {
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing and has the expected title counts; an older or
            // dismissed one is ignored.
            return d != null && d.isShowing() && ctx.getString(title).equals(shadowOf(d).getTitle().toString()) ? d : null;
        });
    }

    @Test
    public void licenceRefusedBeforeSubscriptions() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("SubscriptionMigrationPhase", "BeforeSubscriptions").commit();
        // Each button gets a fresh activity: positive opens the store page, negative starts
        // nothing, and both finish the activity.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            MainActivity a = buildActivity(MainActivity.class).setup().get();
            awaitDialog(R.string.unlicensed_dialog_title).getButton(button).performClick();
            idle();
            Intent store = shadowOf(a).getNextStartedActivity();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "http://market.android.com/details?id=com.zenvavo.laurene" : null,
                    store == null ? null : store.getDataString());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void unpaidOpensSubscriptionScreenAndPaywall() throws Exception {
        NotificationsTest.online();  // through the Superwall stand-in, which skips the paywall event
        MainActivity a = buildActivity(MainActivity.class).setup().get();
        // Without an expiration date the user counts as unpaid, so start-up opens
        // SubscriptionActivity; it also makes the activity Superwall's delegate with an inactive
        // status.
        Intent sub = awaitStart(a, SubscriptionActivity.class);
        assertSame(a, Superwall.Companion.getInstance().getDelegate());
        assertEquals(SubscriptionStatus.INACTIVE, Superwall.Companion.getInstance().getSubscriptionStatus());

        // The subscription screen lists two products, and tapping one without billing shows the
        // billing-unavailable error.
        ListView list = buildActivity(SubscriptionActivity.class, sub).setup().get().findViewById(R.id.subscription_products);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(ctx.getString(R.string.screen_subscription_error_billing_unavailable),
                shadowOf(awaitDialog(R.string.general_alert_title_error)).getMessage().toString());

        // createPaywallHandler is private to BaseMainActivity, so reflection reaches it to build
        // the handler that register receives.
        Method m = BaseMainActivity.class.getDeclaredMethod("createPaywallHandler");
        m.setAccessible(true);
        // receiveResult first closes the previous subscription launch. Round 0 is unpaid and the
        // handler starts an activity; round 1 sets an expiry a day ahead, and nothing starts.
        for (int paid = 0; paid < 2; paid++) {
            shadowOf(a).receiveResult(sub, Activity.RESULT_CANCELED, null);
            if (paid == 1) setExpiration(System.currentTimeMillis() + DAY);
            SuperwallMethods.Companion.register("regular_paywall", (PaywallPresentationHandler) m.invoke(a));
            idle();
            assertEquals(paid == 0, shadowOf(a).getNextStartedActivity() != null);
        }
    }

    @Test
    public void expiryWarningOncePerExpirationDate() throws Exception {
        // Expired 30 days ago, so the warning comes before the subscription screen.
        setExpiration(System.currentTimeMillis() - 30 * DAY);
        var c = buildActivity(MainActivity.class).setup();
        // Round 0 warns; round 1 resumes with the same date, so no warning appears but the screen
        // opens; round 2 follows a new date and warns again.
        for (int round = 0; round < 3; round++) {
            if (round != 1) {
                awaitDialog(R.string.general_alert_title_warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Intent sub = awaitStart(c.get(), SubscriptionActivity.class);
            if (round == 1) assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // reset() forgets shown dialogs, so round 1's null check sees only new ones.
            ShadowAlertDialog.reset();
            shadowOf(c.get()).receiveResult(sub, Activity.RESULT_CANCELED, null);
            if (round == 1) setExpiration(System.currentTimeMillis() - 20 * DAY);
            // Pause then resume runs the licence check again on the same activity.
            c.pause().resume();
        }
    }

    @Test
    public void legacyInstallGetsTermsAndRefusedSignIn() throws Exception {
        // A legacy install gets the subscription screen and then the legacy-access dialog, and
        // accepting it opens the sign-in screen.
        Settings.getInstance().setIsLegacyInstall(ctx, true);
        MainActivity a = buildActivity(MainActivity.class).setup().get();
        awaitStart(a, SubscriptionActivity.class);
        awaitDialog(R.string.alert_add_legacy_access_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent signIn = awaitStart(a, ApplicationLegacyAccessSignInActivity.class);

        var s = buildActivity(ApplicationLegacyAccessSignInActivity.class, signIn).setup().get();
        // The sign-in preferences live in the fragment placed at android.R.id.content.
        var f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) f.findPreference("legacy_access_email")).setText("user@example.com");
        ((EditTextPreference) f.findPreference("legacy_access_password")).setText("secret");
        f.findPreference("legacy_access_sign_in").performClick();
        // Signing in fails here, so an error dialog shows and the screen stays open.
        assertNotNull(awaitDialog(R.string.general_alert_title_error));
        assertFalse(s.isFinishing());
    }
}
