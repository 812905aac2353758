/*
 * Robolectric tests of the laser device screen: scanning, listing, connecting, timeouts,
 * permissions and the path of measurements into the calculator. setUp binds a real BLEService
 * instance to the shadow application, so the screen's bindService connects to it. launch then
 * hands the screen's start request to that same service, as the system would. Constructing a
 * LaserDevice is enough for the scan to find it. Tests that expect the service call grant before
 * opening the screen.
 */
package com.zenvavo.bosch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavo.bosch.bluetooth.BLEService;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BoschActivityTest {

	private Application app;
	private BLEService service;

	@Before
	public void setUp() {
		// Welcome and tips come from the notifications server: point it at loopback, where none listens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Settings.KEY_NOTIFICATION_SERVER_URL, "http://127.0.0.1:9").commit();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BLEService.class).create().get();
		// The binder from onBind is what any bindService for BLEService receives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(null));
	}

	private void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	private static void idle() {
		// Runs the main-looper tasks that are due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen; the system then hands the start command to the service, which scans. */
	private BoschActivity open() {
		return launch().get();
	}

	private ActivityController<BoschActivity> launch() {
		ActivityController<BoschActivity> screen = Robolectric.buildActivity(BoschActivity.class).setup();
		idle();
		// The intent the screen started goes to onStartCommand with no flags and start id 1. The
		// second idle lets the scan results reach the list.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idle();
		return screen;
	}

	private static ListView list(BoschActivity activity) {
		return activity.findViewById(R.id.device_list_view);
	}

	private static String row(BoschActivity activity, int position, int id) {
		// Builds a fresh row from the adapter instead of reading a laid-out child.
		View view = list(activity).getAdapter().getView(position, null, list(activity));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void tap(BoschActivity activity, int position) {
		list(activity).performItemClick(null, position, 0);
		idle();
	}

	private static String status(BoschActivity activity) {
		return ((TextView) activity.findViewById(R.id.connection_status)).getText().toString();
	}

	@Test
	public void listsConnectsAndDisconnects() {
		// Tapping a device's row connects it and tapping again disconnects it; the row status and
		// the header text follow.
		grant();
		new LaserDevice("Laser A", "00:11:22:33:44:01");
		BoschActivity activity = open();

		assertEquals(1, list(activity).getCount());
		assertEquals("Laser A", row(activity, 0, R.id.device_name));
		assertEquals("Tap on a device below to connect", status(activity));

		tap(activity, 0);
		assertEquals("Connected", row(activity, 0, R.id.device_status));
		assertEquals("Connected", status(activity));

		tap(activity, 0);
		assertEquals("Disconnected", row(activity, 0, R.id.device_status));
		assertEquals("Tap on a device below to connect", status(activity));
	}

	@Test
	public void measurementsReachTheCalculatorInPreferredUnits() {
		grant();
		LaserDevice laser = new LaserDevice("Laser A", "00:11:22:33:44:01");
		ActivityController<BoschActivity> screen = launch();
		tap(screen.get(), 0);
		// The laser screen is paused and stopped before the calculator opens, and the connection
		// stays up.
		screen.pause().stop();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PreferredUnit", "Feet-Inch-Fractions")
				.putString("AreaUnit", "Square Feet").putString("VolumeUnit", "Cubic Feet").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();

		laser.measure("distance", 2.5f);
		idle();
		// Treating the raw values as metres, 2.5 m is 8.2021 ft, which is 8 feet and 2.425 inch;
		// the nearest sixteenth is 7/16.
		assertEquals("8 feet 2-7/16 inch", CalcCore.getDisplayText());
		laser.measure("area", 12f);
		idle();
		// 12 m² times 10.7639 is 129.17 square feet, and 2 m³ times 35.3147 is 70.63 cubic feet.
		assertEquals("129.17 square feet", CalcCore.getDisplayText());
		laser.measure("volume", 2f);
		idle();
		assertEquals("70.63 cubic feet", CalcCore.getDisplayText());
	}

	@Test
	public void listIsSortedByNameAndShowsOnlyTheConnectedDevice() {
		grant();
		new LaserDevice("Zeta", "00:11:22:33:44:01");
		new LaserDevice("alpha", "00:11:22:33:44:02");
		new LaserDevice("Beta", "00:11:22:33:44:03");
		BoschActivity activity = open();

		assertEquals(3, list(activity).getCount());
		// "alpha" coming before "Beta" shows that names are compared ignoring case; plain string
		// order would put lowercase after uppercase.
		assertEquals("alpha", row(activity, 0, R.id.device_name));
		assertEquals("Beta", row(activity, 1, R.id.device_name));
		assertEquals("Zeta", row(activity, 2, R.id.device_name));

		tap(activity, 1);
		// Once a device connects, the list shows only that device.
		assertEquals(1, list(activity).getCount());
		assertEquals("Beta", row(activity, 0, R.id.device_name));
	}

	@Test
	public void outOfRangeDeviceShowsConnectingThenTimesOutWithRefresh() {
		grant();
		LaserDevice laser = new LaserDevice("Laser A", "00:11:22:33:44:01");
		laser.goOutOfRange();
		BoschActivity activity = open();

		tap(activity, 0);
		// Until the timeout, the row shows Connecting… and no alert is up.
		assertEquals("Connecting…", row(activity, 0, R.id.device_status));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Advancing the clock by CONNECTION_TIMEOUT_MS ends the attempt: the row turns
		// Disconnected and an alert naming the device appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEService.CONNECTION_TIMEOUT_MS));
		assertEquals("Disconnected", row(activity, 0, R.id.device_status));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Laser A"));

		// The positive button closes the alert and starts scanning again, with exactly one scan
		// active.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void deniedPermissionShowsSettingsLinkAndStartsNoService() {
		BoschActivity activity = Robolectric.buildActivity(BoschActivity.class).setup().get();
		idle();
		// With no permissions granted, the screen shows its Bluetooth link.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_bluetooth_link).getVisibility());
		// One request: no second one overlaps it (Android would refuse that one).
		assertTrue(ShadowLog.getLogsForTag("Activity").stream().noneMatch(l -> l.msg.startsWith("Can request only one")));

		// -1 is PERMISSION_DENIED for both permissions. The screen then starts no service and has
		// none bound.
		activity.onRequestPermissionsResult(BoschActivity.REQUEST_CODE_ASK_PERMISSIONS_BLUETOOTH,
				new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, new int[]{-1, -1});
		Intent started = shadowOf(app).getNextStartedService();
		assertNull(started);
		assertNull(activity.getBluetoothService());
	}

	@Test
	public void bluetoothOffShowsEnableText() {
		grant();
		// With the adapter off, the enable text shows and the list is hidden.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		BoschActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_bluetooth).getVisibility());
		assertEquals(View.GONE, list(activity).getVisibility());
	}

	@Test
	public void droppedConnectionStopsMeasurements() {
		grant();
		LaserDevice laser = new LaserDevice("Laser A", "00:11:22:33:44:01");
		BoschActivity activity = open();
		tap(activity, 0);

		laser.measure("distance", 2.5f);
		// One measurement while connected sends one broadcast.
		assertEquals(1, measurements());

		// Once the link drops, the header returns to the tap prompt and further measurements send
		// nothing.
		laser.dropConnection();
		idle();
		assertEquals("Tap on a device below to connect", status(activity));
		laser.measure("distance", 2.5f);
		assertEquals(1, measurements());
	}

	private long measurements() {
		// Counts the broadcasts with the SYNC_CONTAINER_RECEIVED action, one for each measurement
		// that reaches the app.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "SYNC_CONTAINER_RECEIVED".equals(i.getAction())).count();
	}
}
