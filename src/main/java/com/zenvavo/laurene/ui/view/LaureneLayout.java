package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root layout of a calculator screen.
 */
public class LaureneLayout extends LinearLayout {

    public LaureneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
