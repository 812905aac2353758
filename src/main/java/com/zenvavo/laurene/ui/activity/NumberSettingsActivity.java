/*
 * Lets the user type a number, optionally with a unit key, into the shared CalcCore calculator and
 * store it as the setting named by the KEY extra. onCreate sets the title bar, picks one of three
 * keypad layouts from the stored setting's view value, and attaches one shared click listener and
 * one shared touch listener to every key. Each key press reaches CalcCore as a key code, and the
 * ScreenView is then redrawn; swipes and double taps on the screen send backspace. pressedDone
 * commits the value through SettingsActivity.CCPref.Write and then either shows an error dialog or
 * returns RESULT_OK.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.ui.view.UIButton;
import com.zenvavo.laurene.util.Helper;

public class NumberSettingsActivity extends AppCompatActivity {

    String _key;
    ScreenView _screen;
    /**
     * Both listeners are built once, when the activity object is created, and shared by all keys,
     * so every key goes through onKeyButtonClick and onKeyTouch.
     */
    private final View.OnClickListener clickListener = createClickListener();
    private final View.OnTouchListener touchListener = createTouchListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView (R.layout.stored_settings_navigation_bar);

            View v = ab.getCustomView();
            TextView tvTitle = v.findViewById(R.id.stored_settings_title);

            tvTitle.setText(getIntent().getStringExtra("TITLE"));
        }

        setContentView(R.layout.activity_number_settings);
        _screen = findViewById(R.id.numscreen);

        // Right swipe and double tap each delete one character; left swipe and long press do
        // nothing.
        _screen.setTouchEvent(new ScreenView.TouchEvent() {
            @Override
            public void leftSwipe() {

            }

            @Override
            public void rightSwipe() {
                triggerBackspace(NumberSettingsActivity.this);
            }

            @Override
            public void doubleTap() {
                triggerBackspace(NumberSettingsActivity.this);
            }

            @Override
            public void longPress() {

            }
        });

        _key = getIntent().getStringExtra("KEY");
        // Read before the keypad is laid out, because its view value decides which unit keys
        // appear.
        SettingsActivity.CCPref pref = new SettingsActivity.CCPref(_key);

        UIButton bksp = findViewById(R.id.buttonsBKSP);
        // Giving the backspace key its key code lets it use the same click path as the other keys.
        bksp.setKeyCode(getResources().getInteger(R.integer.calculator_key_backspace));

        // Layout 1 labels six keys with length units and their codes and turns buttons8 into a
        // slash key. Layout 2 hides every unit key, leaving only digits. Layout 3 shows density
        // units with fixed codes 100 to 105, each visible only if its boolean resource is true,
        // and hides buttons8. Any other value leaves the keys as the layout file defines them.
        switch (pref.view) {
            case 1:
                ((UIButton) findViewById(R.id.buttons1)).setText(getString(R.string.preference_key_meter_text));
                ((UIButton) findViewById(R.id.buttons1)).setKeyCode(getResources().getInteger(R.integer.number_settings_area_id_1));
                ((UIButton) findViewById(R.id.buttons2)).setText(getString(R.string.preference_key_centimeter_text));
                ((UIButton) findViewById(R.id.buttons2)).setKeyCode(getResources().getInteger(R.integer.number_settings_area_id_2));
                ((UIButton) findViewById(R.id.buttons3)).setText(getString(R.string.preference_key_millimeter_text));
                ((UIButton) findViewById(R.id.buttons3)).setKeyCode(getResources().getInteger(R.integer.number_settings_area_id_3));
                ((UIButton) findViewById(R.id.buttons5)).setText(getString(R.string.preference_key_yard_text));
                ((UIButton) findViewById(R.id.buttons5)).setKeyCode(getResources().getInteger(R.integer.number_settings_area_id_5));
                ((UIButton) findViewById(R.id.buttons6)).setText(getString(R.string.preference_key_feet_text));
                ((UIButton) findViewById(R.id.buttons6)).setKeyCode(getResources().getInteger(R.integer.number_settings_area_id_6));
                ((UIButton) findViewById(R.id.buttons7)).setText(getString(R.string.preference_key_inch_text));
                ((UIButton) findViewById(R.id.buttons7)).setKeyCode(getResources().getInteger(R.integer.number_settings_area_id_7));
                ((UIButton) findViewById(R.id.buttons8)).setText("/");
                break;
            case 2:
                findViewById(R.id.buttons1).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons2).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons3).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons5).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons6).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons7).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttons8).setVisibility(View.INVISIBLE);
                break;
            case 3:
                ((UIButton) findViewById(R.id.buttons1)).setText(getString(R.string.preference_key_metric_ton_per_cubic_meter_text));
                ((UIButton) findViewById(R.id.buttons1)).setKeyCode(100);
                findViewById(R.id.buttons1).setVisibility(getResources().getBoolean(R.bool.number_settings_wtvol_visible_1) ? View.VISIBLE : View.INVISIBLE);

                ((UIButton) findViewById(R.id.buttons2)).setText(getString(R.string.preference_key_kilogram_per_cubic_meter_text));
                ((UIButton) findViewById(R.id.buttons2)).setKeyCode(101);
                findViewById(R.id.buttons2).setVisibility(getResources().getBoolean(R.bool.number_settings_wtvol_visible_2) ? View.VISIBLE : View.INVISIBLE);

                ((UIButton) findViewById(R.id.buttons3)).setText(getString(R.string.preference_key_grams_per_cubic_centimeter_text));
                ((UIButton) findViewById(R.id.buttons3)).setKeyCode(105);
                findViewById(R.id.buttons3).setVisibility(getResources().getBoolean(R.bool.number_settings_wtvol_visible_3) ? View.VISIBLE : View.INVISIBLE);

                ((UIButton) findViewById(R.id.buttons5)).setText(getString(R.string.preference_key_ton_per_cubic_yard_text));
                ((UIButton) findViewById(R.id.buttons5)).setKeyCode(102);
                findViewById(R.id.buttons5).setVisibility(getResources().getBoolean(R.bool.number_settings_wtvol_visible_5) ? View.VISIBLE : View.INVISIBLE);

                ((UIButton) findViewById(R.id.buttons6)).setText(getString(R.string.preference_key_pound_per_cubic_yard_text));
                ((UIButton) findViewById(R.id.buttons6)).setKeyCode(103);
                findViewById(R.id.buttons6).setVisibility(getResources().getBoolean(R.bool.number_settings_wtvol_visible_6) ? View.VISIBLE : View.INVISIBLE);

                ((UIButton) findViewById(R.id.buttons7)).setText(getString(R.string.preference_key_pound_per_cubic_foot_text));
                ((UIButton) findViewById(R.id.buttons7)).setKeyCode(104);
                findViewById(R.id.buttons7).setVisibility(getResources().getBoolean(R.bool.number_settings_wtvol_visible_7) ? View.VISIBLE : View.INVISIBLE);

                findViewById(R.id.buttons8).setVisibility(View.INVISIBLE);
                break;
        }

        // All 21 keypad buttons, digits and unit keys alike; hidden unit keys still get listeners
        // but cannot be tapped while invisible.
        int [] kbdIds = {
                R.id.buttons1, R.id.buttons2, R.id.buttons3, R.id.buttons4, R.id.buttonsClear,
                R.id.buttons5, R.id.buttons6, R.id.buttons7, R.id.buttons8, R.id.buttonsBKSP,
                R.id.buttonsN7, R.id.buttonsN8, R.id.buttonsN9, R.id.buttonsN4, R.id.buttonsN5,
                R.id.buttonsN6, R.id.buttonsN1, R.id.buttonsN2, R.id.buttonsN3, R.id.buttonsN0,
                R.id.buttonsNDOT
        };

        for (int kbdId : kbdIds) {
            UIButton btn = findViewById(kbdId);
            btn.setOnClickListener(clickListener);
            btn.setOnTouchListener(touchListener);
        }
    }

    private View.OnTouchListener createTouchListener() {
        return ((v, motionEvent) -> onKeyTouch(v, motionEvent));
    }

    private View.OnClickListener createClickListener() {
        return (v -> onKeyButtonClick (v));
    }

    public void pressedDone(View view) {
        CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_equal), false);  //force equal on display only value
        // A null result from Write means the value was not stored, so the dialog reports an
        // invalid dimension and the activity stays open for correction.
        if (SettingsActivity.CCPref.Write(this.getBaseContext(), _key, 0) == null) {
            new AlertDialog.Builder(this)
                    .setTitle(this.getBaseContext().getString(R.string.numbersettings_error))
                    .setMessage(this.getBaseContext().getString(R.string.numbersettings_invaliddim))
                    .setNeutralButton (this.getBaseContext().getString(R.string.numbersettings_ok), (dialog, id) -> onErrorDismissed(dialog, id))
                    .create()
                    .show();
        } else {
            //if in DMS mode - change to decimal mode after the key is written to memory
            SettingsActivity.CCPref writtenPref = new SettingsActivity.CCPref(_key);
            // The setting is read again after writing, so this check uses the stored view value.
            // In that case the value is converted and written a second time under the same key.
            if (writtenPref.view == 2) {
                CalcCore.ConvertFromDMS();
                SettingsActivity.CCPref.Write(this.getBaseContext(), _key, 0);
            }
            // The launching intent goes back unchanged as the result data, so the caller gets its
            // own KEY extra back.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * After the error dialog closes, the calculator display is rebuilt and the screen redrawn, so
     * the user sees the value that was rejected.
     */
    private void onErrorDismissed(DialogInterface dialog, int id) {
        CalcCore.updateDisplay ();
        _screen.invalidate();
    }

    /**
     * A negative key code means convert followed by that code: -3 sends the convert key, then 3.
     * Non-negative codes are sent as they are, and the screen is redrawn after every click.
     */
    private void onKeyButtonClick(View view) {
        int code = ((UIButton) view).getKeyCode();
        boolean isNeg = (code < 0);
        if (isNeg) {
            code = Math.abs(code);
        }

        if (isNeg) {
            CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_convert), false);
        }

        // Math.abs(Integer.MIN_VALUE) stays negative, so for that one value only the convert key
        // is sent.
        if (code >= 0) {
            CalcCore.KeyPress(code, false);
        }

        _screen.invalidate();
    }

    /**
     * Vibrates only on finger down and returns false, so the button still handles the touch and
     * fires its click.
     */
    private boolean onKeyTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Helper.vibrateIfNeeded(getBaseContext());
        }

        return false;
    }

    /**
     * Sends backspace to CalcCore and redraws the screen, the same effect as tapping the backspace
     * key.
     */
    private void pressedBackspace() {
        CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_backspace), false);
        _screen.invalidate();
    }

    /**
     * Static entry point that the ScreenView swipe and double-tap callbacks call with the
     * enclosing activity.
     */
    static void triggerBackspace(NumberSettingsActivity activity) {
        activity.pressedBackspace();
    }
}
