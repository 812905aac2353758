/*
 * Sets up the calculator screen. It wires the display's gestures, registers every key button found
 * anywhere in the keypad's view tree, then resets preferences if needed and refreshes the screen.
 * A right swipe or a double tap both call pressedBackspace, and a long press copies the display
 * text to the clipboard. The drawer, display, button map and listeners are inherited fields shared
 * with BaseMainActivity.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.ui.view.UIButton;

/**
 * The calculator screen: the display, the keypad and the drawer menu.
 */
public class MainActivity extends BaseMainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        _drawer = findViewById(R.id.drawer_layout);
        _screenView = findViewById(R.id.screen);
        _screenView.setTouchEvent(new ScreenView.TouchEvent() {
            @Override
            public void leftSwipe() {
                // Nothing to do.
            }

            @Override
            public void rightSwipe() {
                pressedBackspace();
            }

            @Override
            public void doubleTap() {
                pressedBackspace();
            }

            @Override
            public void longPress() {
                copyScreenValue();
            }
        });

        // The button map is filled only here, so this must run before any key press is handled.
        addKeyButtons(findViewById(R.id.keypad));

        resetPreferencesIfNeeded();
        updateCalculator();
    }

    @Override
    protected void updateCalculator() {
        // The fast-fraction keys show only in fast fractions mode.
        int visibility = Settings.getInstance().isFastFractionsMode(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.fast_fractions_row).setVisibility(visibility);
        // Redraws the display so it reflects the new settings.
        _screenView.invalidate();
    }

    /**
     * Walks the view tree depth-first. Each UIButton gets the shared click, long-click and touch
     * listeners and is keyed by its view id. Any other ViewGroup is searched through its children,
     * and other views are skipped. Buttons with the same id replace one another in the map.
     */
    private void addKeyButtons(View view) {
        if (view instanceof UIButton) {
            view.setOnClickListener(_clickListener);
            view.setOnLongClickListener(_longClickListener);
            view.setOnTouchListener(_touchListener);
            _buttonMap.put(view.getId(), (UIButton) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                addKeyButtons(group.getChildAt(i));
            }
        }
    }

    private void copyScreenValue() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), _screenView.getText()));
        // Marks the display as copying once the text is on the clipboard.
        _screenView.setIsCopying(true);
    }
}
