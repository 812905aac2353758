// STAND-IN for the purchase manager com.zenvavo.inapppurchasemanager (not served; its legacy-access sign-in always refuses).
package com.zenvavo.inapppurchasemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * STAND-IN for the purchase manager's legacy-access sign-in (com.zenvavo.inapppurchasemanager,
 * not served). Its account service is not reached here, so every sign-in is refused, reported on
 * the main looper.
 */
public final class LegacyAccessSignIn {

    /**
     * Reports the end of a sign-in: <code>error</code> is <code>null</code> when it succeeded.
     */
    public interface SignInListener {
        void onSignInFinished(Exception error);
    }

    private LegacyAccessSignIn() {
    }

    public static void signIn(Context context, String email, String password, SignInListener listener) {
        Exception refusal = new Exception("The sign-in was refused: no legacy access was found for " + email + ".");
        new Handler(Looper.getMainLooper()).post(() -> listener.onSignInFinished(refusal));
    }
}
