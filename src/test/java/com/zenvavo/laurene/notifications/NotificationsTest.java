/*
 * Checks how the calculator fetches welcome and pro-tips pages from a NotificationServer on
 * loopback and shows them. serve writes a JSON answer to a temporary file and starts a server on
 * it; start stores that server's URL in preferences before building MainActivity, so its startup
 * fetch uses it. Responses arrive asynchronously, so await, next and alertAfter poll the main
 * looper until a started activity or a new dialog appears. The paging tests build
 * NotificationActivity directly from a page list and drive its buttons, flings and WebViewClient.
 * The server is started per test and stopped after each one.
 */
package com.zenvavo.laurene.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.webkit.*;
import android.widget.ImageButton;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.*;
import com.zenvavo.stubs.NotificationServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Welcome and pro-tips pages, from the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Holds the JSON file each server answers from; JUnit deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationServer server;

    @After public void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /**
     * Builds {"welcome": …, "tips": …}, leaving tips out when it is null; port 0 lets the server
     * take a free port, and it is given the app's API credential strings.
     */
    private String serve(String welcome, String tips) throws Exception {
        File data = tmp.newFile();
        Files.write(data.toPath(), ("{\"welcome\": " + welcome + (tips == null ? "" : ", \"tips\": " + tips) + "}").getBytes());
        server = new NotificationServer(0, data, app.getString(R.string.api_username), app.getString(R.string.api_password));
        server.start();
        return server.getUrl();
    }

    /** A set of pages, each "url group". */
    private static String set(String... pages) {
        StringJoiner j = new StringJoiner(",", "{\"modifiedDate\": \"2026-08-01T10:00:00Z\", \"notifications\": [", "]}");
        for (String p : pages) j.add("{\"pageUrl\": \"" + p.split(" ")[0] + "\", \"group\": \"" + p.split(" ")[1] + "\"}");
        return j.toString();
    }

    public static MainActivity start(String serverUrl) {
        // commit() writes synchronously, so the URL is stored before onCreate reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Settings.KEY_NOTIFICATION_SERVER_URL, serverUrl).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The active network reaches the internet (Robolectric's is offline otherwise). */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper (Volley answers on it) until get gives a value. */
    public static <T> T await(java.util.function.Supplier<T> get) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = get.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The class name of the next activity that a starts. */
    public static String next(Activity a) throws InterruptedException {
        // Fails with timed out if nothing is started, rather than returning null.
        return await(() -> shadowOf(a).getNextStartedActivity()).getComponent().getClassName();
    }

    private static AlertDialog alertAfter(AlertDialog previous) throws InterruptedException {
        // Waits for a dialog other than previous; passing null accepts the first dialog shown.
        return await(() -> ShadowAlertDialog.getLatestAlertDialog() == previous ? null : ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The item is clicked right after the menu button, without waiting for the drawer to finish
     * sliding.
     */
    private static void drawer(MainActivity a, int item) {
        a.getSupportActionBar().getCustomView().findViewById(R.id.menu_button).performClick();
        a.findViewById(item).performClick();
    }

    @Test
    public void welcomeShownOnceWhenNewer() throws Exception {
        String url = serve(set("p1 any", "ps subscribed", "p2 any"), set());
        MainActivity a = start(url);
        assertEquals(NotificationActivity.class.getName(), next(a));
        // The same start is read again from the for-result queue to get its extras.
        Intent welcome = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("p1", "p2"), welcome.getStringArrayListExtra("WELCOME_PAGES"));
        // Not newer: no tips either, so the start goes on to the paywall.
        assertEquals(SubscriptionActivity.class.getName(), next(start(url)));
    }

    @Test
    public void drawerTipsWithoutPagesOpensDemoVideos() throws Exception {
        // Tips only has a subscribed page, so the drawer's Tips item falls back to the demo video
        // playlist in HelpActivity.
        MainActivity a = start(serve(set(), set("pt subscribed")));
        next(a); // the paywall
        drawer(a, R.id.menu_tips);
        Intent videos = await(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(HelpActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals(app.getString(R.string.youtube_playlist_link), videos.getStringExtra("URL"));
    }

    @Test
    public void drawerWelcomeWithServerStoppedShowsError() throws Exception {
        // The server is started and stopped at once, so its URL refuses connections; with
        // Robolectric's default offline network the alert carries the plain offline message.
        String url = serve(set(), set());
        stop();
        MainActivity a = start(url);
        next(a);
        drawer(a, R.id.menu_welcome);
        assertEquals(app.getString(R.string.alert_message_network_offline_base), shadowOf(alertAfter(null)).getMessage().toString());
    }

    @Test
    public void malformedAnswerAndHttpErrorReachTheCallbackAsErrors() throws Exception {
        // Welcome without its pages; no tips (404), shown online as the HTTP status.
        online();
        // This welcome has a modifiedDate but no notifications list and tips is absent, so start
        // goes straight to the paywall.
        MainActivity a = start(serve("{\"modifiedDate\": \"2026-08-01T10:00:00Z\"}", null));
        assertEquals(SubscriptionActivity.class.getName(), next(a));
        drawer(a, R.id.menu_welcome);
        // The malformed-answer dialog is kept so the next wait accepts only the dialog from the
        // tips request.
        AlertDialog malformed = alertAfter(null);
        drawer(a, R.id.menu_tips);
        assertEquals("HTTP 404", shadowOf(alertAfter(malformed)).getMessage().toString());
    }

    /**
     * Returns the controller, not the activity, so a test can recreate the screen.
     */
    private static ActivityController<NotificationActivity> screen(String... pages) {
        Intent intent = new Intent().putStringArrayListExtra("WELCOME_PAGES", new ArrayList<>(Arrays.asList(pages)));
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup();
    }

    private static String after(View control, WebView web) {
        control.performClick();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * A three-event gesture over 20 ms at height 100: down, one move at the midpoint, then up.
     */
    private static String flingTo(WebView web, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void pagingBackForwardFlingAndDone() {
        ActivityController<NotificationActivity> screen = screen("p1", "p2", "p3");
        NotificationActivity a = screen.get();
        WebView web = a.findViewById(R.id.WebView);
        View back = a.findViewById(R.id.Back), forward = a.findViewById(R.id.Forward);
        assertEquals("p1", shadowOf(web).getLastLoadedUrl());
        // The back button is hidden on the first page and shown once the screen has moved past it.
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals("p2", after(forward, web));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("p1", after(back, web));
        // A swipe from x 600 to 100 moves forward a page; from 100 to 600 moves back.
        assertEquals("p2", flingTo(web, 600, 100));
        assertEquals("p1", flingTo(web, 100, 600));
        // Two forwards take p1 to p3, the last page, before the recreate.
        forward.performClick();
        forward.performClick();
        // Recreated (say, rotated), the screen shows the page it was on.
        a = screen.recreate().get();
        web = a.findViewById(R.id.WebView);
        forward = a.findViewById(R.id.Forward);
        assertEquals("p3", shadowOf(web).getLastLoadedUrl());
        // Finishing the last page's load swaps the forward icon for the done drawable, and only
        // then does a click finish the screen.
        shadowOf(web).getWebViewClient().onPageFinished(web, "p3");
        assertEquals(R.drawable.done, shadowOf(((ImageButton) forward).getDrawable()).getCreatedFromResId());
        assertFalse(a.isFinishing());
        forward.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void outsideLinksLeaveThroughViewAndSkipCloses() {
        NotificationActivity a = screen("p1").get();
        WebView web = a.findViewById(R.id.WebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each of these links is handled by the client and sent out as ACTION_VIEW with the link
        // as data, including a page URL carrying the notification tag as its query.
        for (String link : new String[] {"mailto:a@b.example", "px?" + a.getString(R.string.notification_tag), "https://surveymonkey.example/s"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        shadowOf(a.getApplication()).checkActivities(true); // no app opens mail
        // With activity checking on, no handler exists for mailto, yet the client still reports
        // the link handled and the call returns without throwing.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example"));
        // A plain page name is not overridden and loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "p2"));
        a.findViewById(R.id.notification_skip).performClick();
        assertTrue(a.isFinishing());
    }
}
