/*
 * Runs MainActivity under Robolectric and drives it as a user would. press clicks key views in
 * order, and screen reads the ScreenView's text. The test checks a feet-inch sum, the
 * dimension-error message and the HTML that the tape key hands to TapeActivity. Before each test
 * the notifications server setting points at loopback. The main looper is idled after setup and
 * again for timed messages, so posted work runs in order.
 */
package com.zenvavo.laurene.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.MainActivity;
import com.zenvavo.laurene.ui.activity.TapeActivity;
import com.zenvavo.laurene.ui.view.LaureneLayout;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.util.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calculator job as a user does it: MainActivity's keys, its screen and its tape. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorJobTest {

    @Before
    public void pointNotificationsAtLoopback() {
        // Welcome and tips come from the notifications server: point it at loopback, where none listens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Settings.KEY_NOTIFICATION_SERVER_URL, "http://127.0.0.1:9").commit();
    }

    private MainActivity activity;

    /**
     * Clicks in argument order; an id missing from the layout gives null there and fails the test
     * with a NullPointerException.
     */
    private void press(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private String screen() {
        return ((ScreenView) activity.findViewById(R.id.screen)).getText();
    }

    @Test
    public void keysComputeFeetInchFractionsAndTheTapeShowsEveryStep() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted during setup before any key is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();

        // 5 ft 3-1/2 in plus 2 ft 8 in: inches 3.5 + 8 = 11.5 stay under 12, so the feet add to 5
        // + 2 = 7.
        press(R.id.key_5, R.id.key_feet, R.id.key_3, R.id.key_inch, R.id.key_1, R.id.key_fraction, R.id.key_2,
                R.id.key_add, R.id.key_2, R.id.key_feet, R.id.key_8, R.id.key_inch, R.id.key_equal);
        assertEquals("7 feet 11-1/2 inch", screen());

        // Unlike dimensions: the one-second message, then the entry again.
        press(R.id.key_4, R.id.key_feet, R.id.key_add, R.id.key_2, R.id.key_meter, R.id.key_meter);
        assertEquals("Dimension Error", screen());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("2 m", screen());

        press(R.id.key_convert, R.id.key_equal);
        Intent intent;
        // Other activities may have been started before the tape, so queued intents are skipped
        // until TapeActivity's; assertNotNull fails the test if the queue runs out first.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull(intent);
        } while (!TapeActivity.class.getName().equals(intent.getComponent().getClassName()));
        String html = intent.getStringExtra("HTML");
        assertTrue(html, html.contains("<td>Entry</td><td align=right>5 feet 3-1/2 inch</td>"));
        assertTrue(html, html.contains("<td>+</td><td align=right>2 feet 8 inch</td>"));
        assertTrue(html, html.contains("<td>=</td><td align=right>7 feet 11-1/2 inch</td>"));

        // The screen's root layout, as Helper finds it from a key.
        assertTrue(Helper.findRootView(activity.findViewById(R.id.key_5)) instanceof LaureneLayout);
    }
}
