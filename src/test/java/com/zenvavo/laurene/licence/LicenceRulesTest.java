/*
 * Checks the licence and purchase helpers one at a time. It covers whether subscriptions apply for
 * a migration phase and how versions compare, and which notification groups come from install type
 * and subscription state. It also covers the purchase configuration read from resources, how an
 * error becomes an AppException depending on connectivity, reading a whole stream, and how the
 * edit-text preference hides password summaries. Each test writes the preferences it needs before
 * calling the helper.
 */
package com.zenvavo.laurene.licence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.preference.PreferenceManager;

import com.zenvavo.data.Version;
import com.zenvavo.inapppurchasemanager.data.*;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.view.preference.BaseEditTextPreference;
import com.zenvavo.laurene.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LicenceRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void hasSubscriptionsPerPhaseAndVersion() {
        assertTrue(Helper.hasSubscriptions(ctx)); // Default: 10.17.8 >= first_subscription_version 10.0.0
        for (String phase : new String[] {"BeforeSubscriptions", "AfterSubscriptions"}) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SubscriptionMigrationPhase", phase).commit();
            // Of the two phase strings, only "AfterSubscriptions" turns subscriptions on.
            assertEquals(phase.startsWith("After"), Helper.hasSubscriptions(ctx));
        }
        Version v = Version.newVersion("10.17.8");
        // Versions compare field by field as numbers, so 10.17.8 is below 10.17.10; a missing
        // trailing field counts as 0, and a non-numeric field makes newVersion return null.
        assertTrue(v.compareTo(Version.newVersion("10.17.10")) < 0 && v.compareTo(Version.newVersion("9.99")) > 0);
        assertEquals(0, v.compareTo(Version.newVersion("10.17.8")));
        assertEquals(0, Version.newVersion("10.17").compareTo(Version.newVersion("10.17.0")));
        assertNull(Version.newVersion("10.x"));
    }

    @Test
    public void notificationGroupsForEachBranch() {
        long now = System.currentTimeMillis();
        // An expiry a day ahead, a day past, or none at all gives the three statuses in order.
        Long[] expirations = {now + 86400000L, now - 86400000L, null};
        String[] status = {"Subscribed", "NotSubscribed", "NeverSubscribed"};
        for (boolean legacy : new boolean[] {true, false}) {
            for (int i = 0; i < 3; i++) {
                // clear() removes the last round's expiration, so the null case truly has none.
                SharedPreferences.Editor e = ctx.getSharedPreferences(Settings.PREFERENCES_NAME, 0).edit().clear();
                if (expirations[i] != null) e.putLong(Settings.KEY_SUBSCRIPTION_EXPIRATION_DATE, expirations[i]);
                e.putBoolean(Settings.KEY_IS_LEGACY_INSTALL, legacy).commit();
                String group = legacy ? "legacy" : "notLegacy";
                String last = Character.toLowerCase(status[i].charAt(0)) + status[i].substring(1);
                // Expected order: any, the install group, the group joined with the status, then
                // the status with a lower-case first letter, such as neverSubscribed.
                assertEquals(Arrays.asList("any", group, group + status[i], last), Helper.getNotificationGroups(ctx));
            }
        }
    }

    @Test
    public void configurationFromResources() {
        Configuration c = Helper.getInAppPurchaseManagerConfigurationFromResources(ctx);
        List<String> ids = new ArrayList<>();
        // Flat products come first, then the products of each listing type, in the map's key
        // order.
        for (Product p : c.products) ids.add(p.productId + ":" + p.purchaseType);
        for (String type : c.listingProducts.keySet()) {
            for (Product p : c.listingProducts.get(type)) ids.add(type + ":" + p.productId + ":" + p.purchaseType);
        }
        assertEquals(Arrays.asList("legacy_access:OneTime", "pro_monthly:Subscription", "pro_yearly:Subscription",
                "inapp:legacy_access:OneTime", "subs:pro_monthly:Subscription", "subs:pro_yearly:Subscription"), ids);
        List<String> codes = new ArrayList<>();
        for (Country country : c.countries) codes.add(country.code + country.postcodeType);
        // Comparing with a TreeSet copy proves the list is sorted and has no repeats.
        assertEquals(new ArrayList<>(new TreeSet<>(codes)), codes); // sorted, no duplicates
        // Every entry must be a two-capital code followed by Optional.
        assertTrue(codes.contains("USOptional") && String.join("", codes).matches("([A-Z]{2}Optional)+"));
    }

    @Test
    public void appExceptionOfflineAndOnline() {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Capabilities with nothing set make the active network look offline, so the cause is
        // replaced by the offline title and message.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Exception cause = new Exception("refused");
        AppException offline = Helper.getAppException(ctx, cause);
        assertEquals(ctx.getString(R.string.general_alert_title_error), offline.getTitle());
        assertEquals(ctx.getString(R.string.alert_message_network_offline_base), offline.getMessage());
        // With internet and validated both set, the device counts as online and the cause's own
        // message is kept.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals("refused", Helper.getAppException(ctx, cause).getMessage());
        // An AppException passed in comes back unchanged.
        assertSame(offline, Helper.getAppException(ctx, offline));
    }

    @Test
    public void readAllReadsEveryChunk() throws Exception {
        // 700 chunks of 5 characters with 699 commas give 4199 bytes; an empty stream must give an
        // empty string.
        String text = String.join(",", Collections.nCopies(700, "chunk"));
        assertEquals(text, Helper.readAll(new ByteArrayInputStream(text.getBytes())));
        assertEquals("", Helper.readAll(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void editTextPreferencePasswordRuleAndSummary() {
        // Only input types ending in Password count as a password preference; an email type or
        // none does not.
        for (String type : new String[] {"textPassword", "textWebPassword", "numberPassword", "textEmailAddress", null}) {
            Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.useSimpleSummaryProvider, "true");
            if (type != null) b.addAttribute(android.R.attr.inputType, type);
            BaseEditTextPreference p = new BaseEditTextPreference(ctx, b.build());
            boolean password = type != null && type.endsWith("Password");
            assertEquals(type, password, p.isPasswordPreference());
            assertEquals(ctx.getString(R.string.not_set), p.getSummary());
            p.setText("abc");
            assertEquals(password ? ctx.getString(R.string.general_obfuscated_text) : "abc", p.getSummary());
        }
    }
}
