/*
 * Exercises the calculator's side screens under Robolectric: the drawer items, long-press key
 * help, the tape and its saved copies, About, and the rating prompt. Most tests start MainActivity
 * through NotificationsTest.start with an unreachable server and first drain the paywall start, so
 * that each later getNextStartedActivity returns only what the test itself triggered. Started
 * intents are then checked directly or fed back into a built activity (help, tape, about) to check
 * what that screen loads. Help lookups and the rating prompt are also driven directly through
 * CalcCore, Settings and RatingRequest without the drawer.
 */
package com.zenvavo.laurene.menu;

import static com.zenvavo.laurene.notifications.NotificationsTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.notifications.NotificationsTest;
import com.zenvavo.laurene.ui.activity.*;
import com.zenvavo.laurene.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.Date;

/** The drawer menu, key help, the tape and saved tapes, About and the rating request. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The calculator, started with no notifications server (a closed port). */
    private static MainActivity start() throws InterruptedException {
        MainActivity a = NotificationsTest.start("http://127.0.0.1:9");
        // The paywall must be taken off the started-activity queue here, or the first press in a
        // test would return it instead of its own intent.
        next(a); // the paywall
        return a;
    }

    /**
     * setup() runs the activity through create, start and resume and makes it visible, so its
     * views exist and any WebView load has been issued before the caller inspects it.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ShadowWebView web(Activity a, int webView) {
        return shadowOf((WebView) a.findViewById(webView));
    }

    /**
     * Opens the help screen from an intent and reports the URL its WebView last loaded, which is
     * how both web pages and bundled help assets are compared.
     */
    private static String helpPage(Intent intent) {
        return web(open(HelpActivity.class, intent), R.id.help_web_view).getLastLoadedUrl();
    }

    /**
     * Returns the next started intent, or null when the click started nothing right away.
     */
    private static Intent press(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Website and Help are checked on the URL the help screen actually loads, other web items on
     * their URL extra, the store items on their data URI, and the screen items on the component
     * they name.
     */
    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        MainActivity a = start();
        // Clicking the menu button only starts the drawer's slide; the loop advances the looper up
        // to 60 × 20 ms = 1.2 s and stops as soon as the drawer reports itself open.
        a.getSupportActionBar().getCustomView().findViewById(R.id.menu_button).performClick();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll(); // the slide moves as it draws
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        assertEquals("https://www.vendor.example", helpPage(press(a, R.id.menu_website)));
        assertEquals("https://www.vendor.example/contactus.asp", press(a, R.id.menu_contact_us).getStringExtra("URL"));
        assertEquals("https://www.vendor.example/apps", press(a, R.id.menu_other_apps).getStringExtra("URL"));
        assertEquals(a.getString(R.string.youtube_playlist_link), press(a, R.id.menu_demo_videos).getStringExtra("URL"));
        assertEquals("file:///android_asset/help/Help.html", helpPage(press(a, R.id.menu_help)));
        assertEquals(TapeListActivity.class.getName(), press(a, R.id.menu_saved_files).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), press(a, R.id.menu_preferences).getComponent().getClassName());
        assertEquals("market://details?id=com.zenvavo.laurene", press(a, R.id.menu_like_us).getDataString());
        assertEquals(a.getString(R.string.play_store_subscriptions_url), press(a, R.id.mysubscription).getDataString());
        // Notes starts nothing on the click itself; its start is posted, so it only appears after
        // 500 ms of looper time.
        assertNull(press(a, R.id.notes));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(NotesActivity.class.getName(), next(a));
        // About is built from the intent its drawer item produced, and its version label is
        // checked.
        AboutActivity about = open(AboutActivity.class, press(a, R.id.menu_about));
        assertEquals("Version 10.17.8", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void longPressOpensKeyHelp() throws Exception {
        MainActivity a = start();
        // A long press on a key asks for its help page with request code 4.
        a.findViewById(R.id.key_feet).performLongClick();
        ShadowActivity.IntentForResult help = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4, help.requestCode);
        assertEquals("file:///android_asset/help/DimEntry.html", helpPage(help.intent));
        // After Conv, a long press on 8 names its help file in the FILE_NAME extra rather than in
        // a URL.
        a.findViewById(R.id.key_convert).performClick();
        a.findViewById(R.id.key_8).performLongClick();
        assertEquals("BdFeet", shadowOf(a).getNextStartedActivity().getStringExtra("FILE_NAME"));
    }

    @Test
    public void helpNamesWithConvAndInTrigModeHavePages() throws Exception {
        // The core is initialised for the configured model and fully reset, so state left by other
        // tests cannot change which help names come back.
        CalcCore.Init(app.getResources().getInteger(R.integer.calculator_model));
        CalcCore.TotalReset();
        // Every code is looked up twice, plainly and then right after key 16; the assertion inside
        // requires each lookup to leave Conv off, which is why key 16 is pressed again before
        // every key.
        int[] keypad = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,30,35,36,37,38,39,46,66,67,68,69};
        for (int conv = 0; conv < 2; conv++) {
            for (int key : keypad) {
                if (conv == 1) CalcCore.KeyPress(16, true);
                String name = CalculatorHelper.getHelpFileName(app, key);
                assertFalse(CalcCore.isConvert()); // Conv serves one lookup
                // An empty name stands for Help.html; AssetManager.open throws if the page is not
                // bundled, which fails the test.
                app.getAssets().open("help/" + (name.isEmpty() ? "Help" : name) + ".html").close();
            }
        }
        // With key 16 pressed first, code 14 gives Tape and code 32 gives Conversions; once trig
        // mode is on, code 32 gives Help, both with and without key 16 pressed before it.
        CalcCore.KeyPress(16, true);
        assertEquals("Tape", CalculatorHelper.getHelpFileName(app, 14));
        assertEquals("Conversions", CalculatorHelper.getHelpFileName(app, 32));
        Settings.getInstance().setTrigMode(app, true);
        assertEquals("Help", CalculatorHelper.getHelpFileName(app, 32));
        CalcCore.KeyPress(16, true);
        assertEquals("Help", CalculatorHelper.getHelpFileName(app, 32));
    }

    @Test
    public void tapeIsShownSavedListedAndReopened() throws Exception {
        MainActivity a = start();
        // Five feet plus three feet, equals, then Conv and equals, which opens the tape for result
        // with request code 1.
        for (int key : new int[] {R.id.key_5, R.id.key_feet, R.id.key_add, R.id.key_3, R.id.key_feet, R.id.key_equal, R.id.key_convert, R.id.key_equal}) {
            a.findViewById(key).performClick();
        }
        ShadowActivity.IntentForResult tape = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, tape.requestCode);
        String html = tape.intent.getStringExtra("HTML");
        // Splitting on the row marker gives one piece more than there are rows: 4 pieces for the
        // rows 5, 3 and the result 8.
        assertEquals(html, 4, html.split("<tr><td>").length); // both steps and the result
        for (String value : new String[] {">5", ">3", ">8"}) assertTrue(html, html.contains(value));

        // The tape screen passes the HTML extra through loadDataWithBaseURL unchanged.
        assertEquals(html, web(open(TapeActivity.class, tape.intent), R.id.tape_web_view).getLastLoadDataWithBaseURL().data);
        TapeListActivity list = open(TapeListActivity.class, new Intent(app, TapeListActivity.class));
        ListView files = list.findViewById(R.id.tape_list);
        assertEquals(1, files.getCount());
        // Showing the tape has saved it; the one entry is named Tape followed by a four-digit
        // year, two dash-joined pairs, a space and three dash-joined pairs of digits.
        assertTrue(files.getItemAtPosition(0).toString().matches("Tape \\d{4}(-\\d\\d){2} \\d\\d(-\\d\\d){2}"));
        // Clicking the row reopens the same HTML, and the tapes directory still holds one file
        // afterwards.
        files.performItemClick(null, 0, 0);
        Intent reopen = shadowOf(list).getNextStartedActivity();
        assertEquals(html, web(open(TapeActivity.class, reopen), R.id.tape_web_view).getLastLoadDataWithBaseURL().data);
        assertEquals(1, new File(app.getFilesDir(), "tapes").list().length);
    }

    /** Whether the rating request asked the review library for its flow (which it logs). */
    private static boolean asks(Activity a, long daysSincePrompt, int prompts) {
        // Backdates the last prompt by whole days: 15 days is 15 × 86,400,000 = 1,296,000,000 ms
        // before now.
        Settings.getInstance().setRatingPromptDate(a, new Date(System.currentTimeMillis() - daysSincePrompt * 86_400_000L));
        Settings.getInstance().setRatingPromptCount(a, prompts);
        // The log is cleared so only entries from this one call are searched.
        ShadowLog.clear();
        RatingRequest.showRatingRequestIfEligible(a);
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview"));
    }

    @Test
    public void ratingWaitsFourteenDaysAndAsksThreeTimesAYear() {
        AboutActivity a = open(AboutActivity.class, new Intent(app, AboutActivity.class));
        assertFalse(asks(a, 13, 0));
        assertTrue(asks(a, 15, 2));
        assertFalse(asks(a, 15, 3));
        assertFalse(asks(a, 364, 3));
        assertTrue(asks(a, 366, 3));
        assertEquals(0, Settings.getInstance().getRatingPromptCount(a));
    }
}
