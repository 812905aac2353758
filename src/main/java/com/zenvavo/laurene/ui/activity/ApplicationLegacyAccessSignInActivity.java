/*
 * Lets a legacy user sign in to add legacy access. The activity hosts a preference fragment built
 * from the legacy_access_sign_in XML. Tapping the sign-in preference reads the email and password
 * fields and passes them to the activity, which calls LegacyAccessSignIn.signIn and learns the
 * outcome through a callback. A failure is logged and shown as an alert built from the error, and
 * the screen stays open for another try; success closes the screen.
 */
package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zenvavo.inapppurchasemanager.LegacyAccessSignIn;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.ui.view.preference.BaseEditTextPreference;
import com.zenvavo.laurene.util.AppException;
import com.zenvavo.laurene.util.Helper;

import timber.log.Timber;

/**
 * Signs a legacy user in to add legacy access: an email field, a password field and a Sign in
 * control.
 */
public class ApplicationLegacyAccessSignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding another here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SignInFragment())
                    .commit();
        }
    }

    private void signIn(String email, String password) {
        LegacyAccessSignIn.signIn(this, email, password, this::onSignInFinished);
    }

    private void onSignInFinished(Exception error) {
        if (error != null) {
            Timber.w(error, "Legacy access sign-in failed");
            AppException appException = Helper.getAppException(this, error);
            Helper.showAlert(this, appException.getTitle(), appException.getMessage());
            return;
        }

        finish();
    }

    /**
     * The sign-in fields.
     */
    public static class SignInFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.legacy_access_sign_in, rootKey);

            Preference signIn = findPreference(getString(R.string.key_legacy_access_sign_in));
            signIn.setOnPreferenceClickListener(this::onSignInClick);
        }

        private boolean onSignInClick(Preference preference) {
            BaseEditTextPreference email = findPreference(getString(R.string.key_legacy_access_email));
            BaseEditTextPreference password = findPreference(getString(R.string.key_legacy_access_password));

            ((ApplicationLegacyAccessSignInActivity) requireActivity()).signIn(email.getText(), password.getText());
            // True marks the click as handled.
            return true;
        }
    }
}
