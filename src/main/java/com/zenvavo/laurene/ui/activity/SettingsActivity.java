package com.zenvavo.laurene.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.zenvavo.bosch.BoschActivity;
import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;

/**
 * The Preferences screen (res/xml/preferences.xml), and the calculator core's stored settings:
 * each one is kept in the default shared preferences under its key, as a decimal string in the
 * core's base units, with the unit it was stored in under its key plus UNIT_SUFFIX, and edited on
 * NumberSettingsActivity.
 */
public class SettingsActivity extends BaseActivity {

    private static final int REQUEST_NUMBER_SETTING = 1;
    private static final String UNIT_SUFFIX = "Unit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.preferences_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commitNow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_NUMBER_SETTING) {
            PreferencesFragment fragment = (PreferencesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (resultCode == RESULT_OK && data != null && fragment != null) {
                fragment.updateSummary(data.getStringExtra("KEY"));
            }

            // The keypad's work stays behind in the core: the calculator's saved state comes back.
            restoreContext(this);
        }
    }

    /**
     * Opens NumberSettingsActivity on the stored setting, the core showing its current value (Rcl n).
     */
    private void openNumberSetting(int index, CharSequence title) {
        CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_recall), false);
        CalcCore.KeyPress(index + 1, false);

        Intent intent = new Intent(this, NumberSettingsActivity.class);
        intent.putExtra("KEY", CalcCore.storedSettingKey(index));
        intent.putExtra("TITLE", title == null ? null : title.toString());
        startActivityForResult(intent, REQUEST_NUMBER_SETTING);
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            for (int i = 0; i < CalcCore.numStoredSettings(); ++i) {
                final int index = i;
                String key = CalcCore.storedSettingKey(i);
                Preference preference = findPreference(key);
                if (preference != null) {
                    preference.setOnPreferenceClickListener(p -> {
                        ((SettingsActivity) requireActivity()).openNumberSetting(index, p.getTitle());
                        return true;
                    });
                    updateSummary(key);
                }
            }

            Preference laserMeasure = findPreference("LaserMeasure");
            if (laserMeasure != null) {
                laserMeasure.setOnPreferenceClickListener(p -> {
                    startActivity(new Intent(requireContext(), BoschActivity.class));
                    return true;
                });
            }
        }

        void updateSummary(String key) {
            int index = indexOf(key);
            Preference preference = findPreference(key);
            if (index >= 0 && preference != null) {
                preference.setSummary(CalcCore.storedSettingModel(index).numberWithUnitString(0));
            }
        }
    }

    /**
     * Copies the calculator core's state into the top calculator context, and keeps the core's
     * stored settings in the shared preferences.
     */
    public static void saveContext(Context context) {
        ((LaureneApplication) context.getApplicationContext()).getCCContext().copyFromCore();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 0; i < CalcCore.numStoredSettings(); ++i) {
            putStoredSetting(editor, i);
        }
        editor.apply();
    }

    /**
     * Loads the top calculator context into the calculator core, and the stored settings kept in
     * the shared preferences.
     */
    public static void restoreContext(Context context) {
        ((LaureneApplication) context.getApplicationContext()).getCCContext().copyToCore();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < CalcCore.numStoredSettings(); ++i) {
            String value = prefs.getString(CalcCore.storedSettingKey(i), null);
            if (value != null) {
                CalcCore.setStoredSetting(i, Double.parseDouble(value),
                        prefs.getInt(CalcCore.storedSettingKey(i) + UNIT_SUFFIX, CalcCore.getStoredSettingUnit(i)));
            }
        }
    }

    /**
     * Stores the default of each stored setting (in the preferences and the core) and of each
     * switch of Settings.
     *
     * @param force <code>true</code> to set every default, <code>false</code> to set only those
     *              not stored yet.
     */
    public static void setDefaultPrefs(Context context, boolean force) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Resources res = context.getResources();

        for (int i = 0; i < CalcCore.numStoredSettings(); ++i) {
            String key = CalcCore.storedSettingKey(i);
            if (force || !prefs.contains(key)) {
                double value = CalcCore.storedSettingDefault(i);
                editor.putString(key, Double.toString(value)).remove(key + UNIT_SUFFIX);
                CalcCore.setStoredSetting(i, value);
            }
        }

        String[] switchKeys = { Settings.KEY_HAPTIC_FEEDBACK, Settings.KEY_FAST_FRACTIONS_MODE, Settings.KEY_TRIG_MODE };
        int[] switchDefaults = { R.bool.pref_haptic_feedback_default, R.bool.pref_fast_fractions_mode_default, R.bool.pref_trig_mode_default };
        for (int i = 0; i < switchKeys.length; ++i) {
            if (force || !prefs.contains(switchKeys[i])) {
                editor.putBoolean(switchKeys[i], res.getBoolean(switchDefaults[i]));
            }
        }

        editor.apply();
    }

    /** Keeps the core's stored setting i, its value and the unit it was stored in. */
    private static SharedPreferences.Editor putStoredSetting(SharedPreferences.Editor editor, int i) {
        String key = CalcCore.storedSettingKey(i);
        return editor.putString(key, Double.toString(CalcCore.getStoredSetting(i)))
                .putInt(key + UNIT_SUFFIX, CalcCore.getStoredSettingUnit(i));
    }

    private static int indexOf(String key) {
        for (int i = 0; i < CalcCore.numStoredSettings(); ++i) {
            if (CalcCore.storedSettingKey(i).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A stored setting of the calculator core.
     */
    public static class CCPref {
        /** The keypad that edits it: 1 length, 2 plain number, 3 weight per volume; 0 for no such setting. */
        public int view;

        public CCPref(String key) {
            int index = indexOf(key);
            if (index >= 0) {
                switch (CalcCore.storedSettingDimension(index)) {
                    case CalcCore.DIM_LENGTH:
                        view = 1;
                        break;
                    case CalcCore.DIM_NUMBER:
                        view = 2;
                        break;
                    case CalcCore.DIM_WEIGHT_PER_VOLUME:
                        view = 3;
                        break;
                }
            }
        }

        /**
         * Stores the core's current value in the stored setting.
         *
         * @param index The value's slot in the setting; each stored setting holds one value (slot 0).
         * @return The stored value as shown, or <code>null</code> when its dimension doesn't fit.
         */
        public static String Write(Context context, String key, int index) {
            int i = indexOf(key);
            if (i < 0 || !CalcCore.storeSetting(i)) {
                return null;
            }

            putStoredSetting(PreferenceManager.getDefaultSharedPreferences(context).edit(), i).apply();

            return CalcCore.getDisplayText();
        }
    }
}
