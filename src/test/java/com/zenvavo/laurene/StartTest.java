/*
 * Checks, under Robolectric, that the manifest's launcher intent resolves to MainActivity and that
 * building it yields a working calculator. The result must have a readable screen, an equals key
 * carrying core key code 14 with a click listener, the drawer, the action bar's custom menu
 * button, and a meter key that keeps its lower-case label. The @Before step runs before each test,
 * so the welcome and tips requests made during start-up go to a loopback address where nothing
 * answers.
 */
package com.zenvavo.laurene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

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

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void pointNotificationsAtLoopback() {
        // Welcome and tips come from the notifications server: point it at loopback, where none listens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Settings.KEY_NOTIFICATION_SERVER_URL, "http://127.0.0.1:9").commit();
    }

    /**
     * The launcher intent of the manifest starts MainActivity with its screen, keypad, drawer and
     * the action bar's menu control.
     */
    @Test
    public void launcherStartsTheCalculator() {
        // getLaunchIntentForPackage returns null when no activity of the package declares the
        // launcher category, which the first assertion catches.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenvavo.laurene");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives create, start, post-create, resume and visible, so every view looked up
        // below already exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ScreenView screen = activity.findViewById(R.id.screen);
        assertNotNull(screen.getText());
        UIButton equal = activity.findViewById(R.id.key_equal);
        // 14 is the core's equals code, the value CalcCoreTest names EQ.
        assertEquals(14, equal.getKeyCode());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_button));
        assertTrue(equal.hasOnClickListeners());
        assertFalse(((UIButton) activity.findViewById(R.id.key_meter)).isAllCaps());  // "m", not "M"
    }
}
