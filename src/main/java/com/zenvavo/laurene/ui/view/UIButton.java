/*
 * A keypad button whose key code comes from the keyCode layout attribute when the view is
 * inflated; setKeyCode can replace it later.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zenvavo.laurene.R;

/**
 * A button that carries the calculator key code given by its layout (attribute keyCode).
 */
public class UIButton extends AppCompatButton implements CalculatorKeyButton {

    private int _keyCode;

    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UIButton);
        // -1 when the layout sets no keyCode.
        _keyCode = ta.getInt(R.styleable.UIButton_keyCode, -1);
        // The TypedArray must be recycled after reading.
        ta.recycle();
    }

    @Override
    public int getKeyCode() {
        return _keyCode;
    }

    public void setKeyCode(int keyCode) {
        _keyCode = keyCode;
    }
}
