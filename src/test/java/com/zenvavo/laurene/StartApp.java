package com.zenvavo.laurene;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;


import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.MainActivity;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.ui.view.UIButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: Robolectric launches MainActivity from the manifest's launcher
 * intent (create, start, resume) and this prints what the calculator screen holds.
 * Run it with the README's start command; `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Before
    public void pointNotificationsAtLoopback() {
        // Welcome and tips come from the notifications server: point it at loopback, where none listens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Settings.KEY_NOTIFICATION_SERVER_URL, "http://127.0.0.1:9").commit();
    }

    @Test
    public void start() throws InterruptedException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenvavo.laurene");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The welcome step ends when the request to the server fails; Volley answers on the main looper.
        for (int i = 0; i < 250 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        ScreenView screen = activity.findViewById(R.id.screen);
        StringBuilder keys = new StringBuilder();
        collectKeys(activity.findViewById(R.id.keypad), keys);

        System.out.println("Started " + activity.getLocalClassName() + " (" + activity.getLifecycle().getCurrentState() + ")");
        System.out.println("Screen: " + screen.getText());
        System.out.println("Keypad:" + keys);
        System.out.println("Next screen started by the app: " + shadowOf(activity).peekNextStartedActivity());
    }

    private static void collectKeys(View view, StringBuilder keys) {
        if (view instanceof UIButton && view.getVisibility() == View.VISIBLE) {
            UIButton key = (UIButton) view;  // its label as shown
            keys.append(' ').append(key.getTransformationMethod() == null ? key.getText()
                    : key.getTransformationMethod().getTransformation(key.getText(), key));
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collectKeys(((ViewGroup) view).getChildAt(i), keys);
            }
        }
    }
}
