/*
 * Covers the Preferences screen, the number keypad that edits stored settings, default filling,
 * the reset after an app update, and haptic feedback. Each test begins with a fully reset
 * CalcCore, default preferences filled in and an unreachable notifications URL, so MainActivity
 * starts without welcome pages. Values are entered by pressing keypad ids in a
 * NumberSettingsActivity opened with a KEY extra, then read back from CalcCore's stored settings
 * by key or from SharedPreferences. A restart is simulated by TotalReset followed by
 * SettingsActivity.restoreContext, which reloads the core from preferences.
 */
package com.zenvavo.laurene.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;

import androidx.preference.*;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.*;
import com.zenvavo.laurene.ui.view.UIButton;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final Settings settings = Settings.getInstance();
    /**
     * The six unit keys of the number keypad; codes reads their key codes in this order.
     */
    private static final int[] UNIT_KEYS = { R.id.buttons1, R.id.buttons2, R.id.buttons3, R.id.buttons5, R.id.buttons6, R.id.buttons7 };

    @Before
    public void freshCore() {
        // Welcome and tips come from the notifications server: point it at loopback, where none listens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Settings.KEY_NOTIFICATION_SERVER_URL, "http://127.0.0.1:9").commit();
        CalcCore.Init(app.getResources().getInteger(R.integer.calculator_model));
        CalcCore.TotalReset();
        // Called with false, so only preferences missing after earlier tests are filled; this runs
        // after the core reset.
        SettingsActivity.setDefaultPrefs(app, false);
    }

    /**
     * Drains the started-activity queue, discarding starts of other classes such as the paywall,
     * and returns null if none match.
     */
    private static Intent next(Activity a, Class<?> cls) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static void press(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    /**
     * Searches the core's stored settings by index until the key matches; values come back in
     * metric units, e.g. 0.4064 for a 16-inch spacing.
     */
    private static double stored(String key) {
        for (int i = 0; ; ++i) if (CalcCore.storedSettingKey(i).equals(key)) return CalcCore.getStoredSetting(i);
    }

    /**
     * The editor is told which setting to edit through the KEY extra.
     */
    private NumberSettingsActivity edit(String key) {
        Intent intent = new Intent(app, NumberSettingsActivity.class).putExtra("KEY", key);
        return Robolectric.buildActivity(NumberSettingsActivity.class, intent).setup().get();
    }

    private static int[] codes(Activity a) {
        int[] codes = new int[UNIT_KEYS.length];
        for (int i = 0; i < codes.length; ++i) codes[i] = ((UIButton) a.findViewById(UNIT_KEYS[i])).getKeyCode();
        return codes;
    }

    @Test
    public void preferencesOpenFromCalculatorAndFastFractionsShowOnReturn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = main.findViewById(R.id.fast_fractions_row);
        assertEquals(View.GONE, row.getVisibility());
        press(main, R.id.menu_preferences);  // the drawer
        assertNotNull(next(main, SettingsActivity.class));
        press(main, R.id.key_convert, R.id.key_memory_plus);
        Intent intent = next(main, SettingsActivity.class);

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The LaserMeasure row starts its own activity.
        fragment.findPreference("LaserMeasure").performClick();
        assertNotNull(next(screen, com.zenvavo.bosch.BoschActivity.class));
        fragment.findPreference("FastFractionsMode").performClick();
        screen.finish();
        // Returning RESULT_OK to the calculator after Fast fractions was toggled shows the fast
        // fractions row and takes the core out of Preferences mode.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertFalse(CalcCore.isPreferences());
    }

    @Test
    public void storedSettingEditedOnKeypadIsStoredAndReadBack() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference row = ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("StudSpacing");
        // The row's summary shows the current value, so it must change once the edit's result
        // comes back.
        CharSequence before = row.getSummary();
        assertNotNull(before);
        row.performClick();
        Intent intent = next(screen, NumberSettingsActivity.class);
        NumberSettingsActivity num = Robolectric.buildActivity(NumberSettingsActivity.class, intent).setup().get();
        assertEquals(row.getTitle().toString(), ((TextView) num.getSupportActionBar().getCustomView()
                .findViewById(R.id.stored_settings_title)).getText().toString());
        // 2, 4 and the inch key, then Done, store 24 inches and finish the editor.
        press(num, R.id.buttonsN2, R.id.buttonsN4, R.id.buttons7, R.id.done);  // 24 Inch
        assertTrue(num.isFinishing());
        shadowOf(screen).receiveResult(intent, shadowOf(num).getResultCode(), shadowOf(num).getResultIntent());
        assertNotEquals(before, row.getSummary());

        // After the reset the core is reloaded from preferences, giving 24 × 0.0254 = 0.6096 m.
        CalcCore.TotalReset();  // a restart
        SettingsActivity.restoreContext(app);
        assertEquals(0.6096, stored("StudSpacing"), 1e-9);
    }

    @Test
    public void areaIntoLengthSettingShowsErrorAndStaysOpen() {
        NumberSettingsActivity num = edit("StudSpacing");
        // Five with the length unit pressed twice makes an area, which a length setting rejects
        // with the invalid-dimension message; the editor stays open and the default 16 × 0.0254 =
        // 0.4064 m is kept.
        press(num, R.id.buttonsN5, R.id.buttons1, R.id.buttons1, R.id.done);  // 5 m m
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.numbersettings_invaliddim), shadowOf(dialog).getMessage().toString());
        assertFalse(num.isFinishing());
        assertEquals(0.4064, stored("StudSpacing"), 1e-9);
    }

    @Test
    public void eachKeypadKindHasItsKeys() {
        NumberSettingsActivity length = edit("StudSpacing");
        // The length keypad's unit codes are checked; 61, Conv and the second unit key store 61 cm
        // as 0.61 m.
        assertArrayEquals(new int[] { 30, -7, -9, 35, 36, 37 }, codes(length));
        press(length, R.id.buttonsN6, R.id.buttonsN1, R.id.buttons2, R.id.done);  // 61 Conv 7 (cm)
        assertEquals(0.61, stored("StudSpacing"), 1e-9);

        NumberSettingsActivity number = edit("Angle");
        // A plain-number setting hides every unit key; INVISIBLE keeps their space in the layout.
        for (int id : UNIT_KEYS) assertEquals(View.INVISIBLE, number.findViewById(id).getVisibility());

        NumberSettingsActivity weight = edit("WeightPerVolume");
        // The weight-per-volume keypad has its own unit codes; 2.5 with the first unit key is
        // stored as 2.5 × 1000 = 2500.
        assertArrayEquals(new int[] { 100, 101, 105, 102, 103, 104 }, codes(weight));
        press(weight, R.id.buttonsN2, R.id.buttonsNDOT, R.id.buttonsN5, R.id.buttons1, R.id.done);  // 2.5 t/m³
        assertEquals(2500, stored("WeightPerVolume"), 1e-6);
        CalcCore.TotalReset();  // a restart: the setting keeps the unit it was stored in
        SettingsActivity.restoreContext(app);
        // Index 2 is the slot this test expects to hold the reloaded setting, which is shown in
        // the unit it was entered in.
        assertEquals("2.5 t/m³", CalcCore.storedSettingModel(2).numberWithUnitString(0));
    }

    @Test
    public void plainNumberIsReadAsDegreesMinutesSeconds() {
        // Typing 30.3036 is read as 30°30'36": 30 + 30/60 + 36/3600 = 30.51, stored in the core
        // and as a string in preferences.
        press(edit("Angle"), R.id.buttonsN3, R.id.buttonsN0, R.id.buttonsNDOT, R.id.buttonsN3, R.id.buttonsN0,
                R.id.buttonsN3, R.id.buttonsN6, R.id.done);  // 30°30'36"
        assertEquals(30.51, stored("Angle"), 1e-9);
        assertEquals(30.51, Double.parseDouble(prefs.getString("Angle", null)), 1e-9);
        // Done on the recalled value (Rcl 2, as the Preferences row opens it) keeps it.
        CalcCore.KeyPress(app.getResources().getInteger(R.integer.calculator_key_recall), false);
        CalcCore.KeyPress(2, false);
        press(edit("Angle"), R.id.done);
        assertEquals(30.51, stored("Angle"), 1e-9);
    }

    @Test
    public void defaultsFillGapsAndForceResetsAll() {
        // All preferences are cleared except two that the test sets itself.
        prefs.edit().clear().putBoolean("HapticFeedback", false).putString("StudSpacing", "1.5").apply();
        // Without force, the two existing values are kept and only the gaps are filled, such as
        // Angle 45 and TrigMode.
        SettingsActivity.setDefaultPrefs(app, false);
        assertFalse(settings.hasHapticFeedback(app));
        assertEquals("1.5", prefs.getString("StudSpacing", null));
        assertEquals(45, Double.parseDouble(prefs.getString("Angle", null)), 0);
        assertTrue(prefs.contains("TrigMode"));

        SettingsActivity.restoreContext(app);
        assertEquals(1.5, stored("StudSpacing"), 0);
        // With force, every preference goes back to its default, both in preferences and, for
        // StudSpacing, in the core.
        SettingsActivity.setDefaultPrefs(app, true);
        assertEquals(app.getResources().getBoolean(R.bool.pref_haptic_feedback_default), settings.hasHapticFeedback(app));
        assertEquals("0.4064", prefs.getString("StudSpacing", null));
        assertEquals(0.4064, stored("StudSpacing"), 0);
    }

    /**
     * Clears the record of shown dialogs, starts the calculator, and looks for an alert carrying
     * the reset-during-update title.
     */
    private boolean resetAlertOnStart() {
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        String title = app.getString(R.string.factory_reset_during_update_dialog_title);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) return true;
        }
        return false;
    }

    @Test
    public void resetAfterUpdateOncePerVersionNotOnFirstInstall() throws Exception {
        settings.setFastFractionsMode(app, true);
        // On a first install no reset happens, so a setting changed beforehand survives.
        assertFalse(resetAlertOnStart());  // first install
        assertTrue(settings.isFastFractionsMode(app));

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Setting lastUpdateTime 1000 ms after the install time makes the next start count as an
        // update: it shows the alert and resets Fast fractions, and a later start of the same
        // version does neither.
        info.lastUpdateTime = info.firstInstallTime + 1000;
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(resetAlertOnStart());
        assertFalse(settings.isFastFractionsMode(app));
        settings.setFastFractionsMode(app, true);
        assertFalse(resetAlertOnStart());
        assertTrue(settings.isFastFractionsMode(app));
    }

    @Test
    public void keyTouchVibratesOnlyWithHapticFeedback() {
        // With haptic feedback off a key touch does not vibrate; with it on, the vibration lasts
        // 60 ms.
        View key = edit("Angle").findViewById(R.id.buttonsN1);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        settings.setHapticFeedback(app, false);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(vibrator.isVibrating());
        settings.setHapticFeedback(app, true);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(60, vibrator.getMilliseconds());
    }
}
