/*
 * Adds two things to the androidx edit-text preference: an input type read from XML, and a summary
 * that knows about passwords. The constructor reads android:inputType once into a final field and
 * registers applyInputType as the bind listener. So each time the dialog's field is bound, it gets
 * that type, and a password type also gets an empty field. isPasswordPreference decodes the stored
 * type. Both the bind listener and the nested summary provider use it, so a password value is not
 * shown as text; an empty value shows the not_set string instead.
 */
package com.zenvavo.laurene.ui.view.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.zenvavo.laurene.R;

public class BaseEditTextPreference extends EditTextPreference {

    private final int inputType;
    public BaseEditTextPreference(Context context) {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public BaseEditTextPreference(Context context, AttributeSet attrs) {
        // The style attribute is resolved through TypedArrayUtils.getAttr, which uses the app's
        // editTextPreferenceStyle when the theme defines it and the framework attribute otherwise.
        this(context, attrs, TypedArrayUtils.getAttr(
                context,
                R.attr.editTextPreferenceStyle,
                android.R.attr.editTextPreferenceStyle));
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // android:inputType is read through this class's own styleable, with the same XML
        // attributes and default styles that were passed to the superclass.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BaseEditTextPreference, defStyleAttr, defStyleRes);
        // When the attribute is absent, TYPE_NULL marks that the XML set no input type.
        inputType = ta.getInt(R.styleable.BaseEditTextPreference_android_inputType, InputType.TYPE_NULL);

        // The listener reads the inputType field at bind time; the field is assigned just above,
        // so it is ready for the first bind.
        setOnBindEditTextListener(this::applyInputType);
        ta.recycle();

        // The variable is reused for a second query only after the first array is recycled; the
        // useSimpleSummaryProvider flag comes from the androidx EditTextPreference styleable.
        ta = context.obtainStyledAttributes(attrs, R.styleable.EditTextPreference, defStyleAttr, defStyleRes);
        // An opt-in flag. False keeps whatever summary the superclass set up.
        boolean useSimpleSummaryProvider = ta.getBoolean(R.styleable.EditTextPreference_useSimpleSummaryProvider, false);
        if (useSimpleSummaryProvider)
        {
            // Installs the nested provider, which masks password values, rather than one that
            // shows the raw text.
            setSummaryProvider(SimpleSummaryProvider.getInstance());
        }
        ta.recycle();
    }

    /**
     * Runs on every bind of the dialog's field, so both steps repeat each time the dialog opens.
     */
    private void applyInputType(final EditText et) {
        // Only override the input type when the XML specified one
        if (inputType != InputType.TYPE_NULL) {
            et.setInputType(inputType);
        }

        // Never prefill the field with a stored password
        if (isPasswordPreference()) {
            et.setText(null);
        }
    }

    public boolean isPasswordPreference()
    {
        // Whether the configured input type is a password variation of its class
        int inputTypeVariation = inputType & InputType.TYPE_MASK_VARIATION;

        int inputTypeClass = inputType & InputType.TYPE_MASK_CLASS;

        // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is 0x81; the class mask gives
        // 0x1 and the variation mask 0x80, so this returns true. With TYPE_NULL both parts are 0,
        // and the default branch returns false.
        switch (inputTypeClass)
        {
            case InputType.TYPE_CLASS_NUMBER:
                return inputTypeVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            case InputType.TYPE_CLASS_TEXT:
                return inputTypeVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        inputTypeVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        inputTypeVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
            default:
                return false;
        }
    }

    public static final class SimpleSummaryProvider
            implements Preference.SummaryProvider<BaseEditTextPreference>
    {
        /**
         * One shared, stateless instance, created on the first getInstance call and reused for
         * every preference.
         */
        private static SimpleSummaryProvider sSimpleSummaryProvider;

        private SimpleSummaryProvider() {
        }

        public static SimpleSummaryProvider getInstance()
        {
            if (sSimpleSummaryProvider == null)
            {
                sSimpleSummaryProvider = new SimpleSummaryProvider();
            }
            return sSimpleSummaryProvider;
        }

        @Override
        public CharSequence provideSummary(BaseEditTextPreference preference) {
            // Checked before the password test, so an empty password preference shows not_set
            // rather than the masked text.
            if (TextUtils.isEmpty(preference.getText()))
            {
                return preference.getContext().getString(R.string.not_set);
            }

            if (preference.isPasswordPreference())
            {
                return preference.getContext().getString(R.string.general_obfuscated_text);
            }
            else
            {
                return preference.getText();
            }
        }
    }
}
