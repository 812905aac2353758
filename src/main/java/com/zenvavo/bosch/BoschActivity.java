/*
 * Lists the Bluetooth devices known to a BLEService and lets the user connect to one or disconnect
 * from it by tapping its row. It also shows text links to system settings when permissions are
 * missing or Bluetooth is off. onCreate wires the views, checks permissions and starts or reuses
 * the service. onResume rebuilds the list, registers a receiver for four broadcast actions and may
 * start a scan. Those broadcasts refresh the shared devices list, which the adapter displays. They
 * also create or destroy a GLMDeviceController to follow the connection state. onPause unregisters
 * the receiver and cancels discovery, and onDestroy ends the binding.
 */
package com.zenvavo.bosch;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.zenvavo.bosch.bluetooth.BLEService;
import com.zenvavo.bosch.bluetooth.MTBluetoothDevice;
import com.zenvavo.bosch.exc.BluetoothNotSupportedException;

import java.util.ArrayList;
import java.util.List;

public class BoschActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * These codes tell apart the two permission dialogs whose answers come back in
	 * onRequestPermissionsResult, which treats both the same way.
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS_LOCATION = 41;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_BLUETOOTH = 42;
	private ListView deviceListView;
	private TextView noDevicesView;
	private TextView enableBluetoothText;
	private TextView enableBluetoothLink;
	private TextView connectionStatusView;
	/**
	 * The adapter is built on this same list instance, so updateDeviceList clears and refills it
	 * in place; assigning a new list here would leave the adapter showing the old one.
	 */
	private List<MTBluetoothDevice> devices = new ArrayList<>();
	private GLMDeviceArrayAdapter adapter;
	private BLEService bluetoothService;
	/**
	 * True only when bindService succeeded in startBluetoothService. When the service was already
	 * running, its instance is taken without binding, this stays false, and onDestroy skips
	 * unbinding.
	 */
	private boolean serviceBound;
	/** Set while a permission request is on screen, so no second, overlapping one is asked. */
	private boolean permissionRequestPending;
	/**
	 * The reference arrives asynchronously through onServiceConnected, so right after bindService
	 * the bluetoothService field can still be null.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BLEService.BLELocalBinder binder = (BLEService.BLELocalBinder) service;
			bluetoothService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bluetoothService = null;
		}
	};
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are acted on only while
	 * the activity is in the foreground.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) || "DEVICE_LIST_UPDATED".equals(action)) {
				// Refresh device list
				updateDeviceList();
			} else if ("CONNECTION_STATUS_UPDATE".equals(action)) {

				updateDeviceList();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// The default of 0 equals BluetoothProfile.STATE_DISCONNECTED, so an update
				// without the extra disposes the controller.
				if (intent.getIntExtra("CONNECTION_STATUS",0) == BluetoothProfile.STATE_CONNECTED) { // setup the controller, it handles the packet operations
					initController();
				} else { // if the connection drops then dispose of the controller, it is no longer necessary
					disposeController();
				}
			} else if ("CONNECTION_TIMEOUT".equals(action)) {
				// The name is only placed into the dialog text; if the extra is null, string
				// concatenation shows it as "null".
				String device = intent.getStringExtra("DEVICE");
				showOutOfRangeDialog(device);
				disposeController();
			} else {
				Log.w("BoschActivity", "Unknown intent or intent is null: ignore");
			}
		}
	};
	private GLMDeviceController controller;

	/**
	 * Calling this again when there is no controller does nothing, so the disconnect and timeout
	 * paths can both call it.
	 */
	private void disposeController() {
		if (controller != null) {
			controller.destroy();
			controller = null;
		}
	}

	/**
	 * Decides whether startBluetoothService must start and bind the service, or can reuse the
	 * instance that is already running.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void onBackButtonClick(View v) {
		onBackPressed();
	}

	private void onRefreshClick(View v) {
		refreshDevices();
	}

	/**
	 * Compares character by character and ignores case, not by numeric value: "GLM 100" sorts
	 * before "glm 50" because '1' < '5'.
	 */
	private static int compareByName(MTBluetoothDevice a, MTBluetoothDevice b) {
		return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
	}

	private void onRefreshConfirmed(DialogInterface dlg, int which) {
		refreshDevices();
		dlg.dismiss();
	}

	private static void onCancelConfirmed(DialogInterface dlg, int which) {
		dlg.dismiss();
	}

	/**
	 * Clears the service's cached results first, then redraws the list, which is now empty unless
	 * a device is connected, then starts a scan. New devices appear when the receiver gets
	 * DEVICE_LIST_UPDATED.
	 */
	private void refreshDevices() {
		if (bluetoothService != null) {
			bluetoothService.clearVisibleDevices();
		}
		updateDeviceList();
		startDeviceDiscovery();
	}

	/**
	 * Rebuilds the list from the service's current state; with no service the list ends empty and
	 * the no-devices view shows. This needs adapter and the looked-up views, which onCreate sets
	 * before onResume first calls it.
	 */
	private synchronized void updateDeviceList() {
		// Update the device list
		devices.clear();

		if (bluetoothService != null) {
			if (bluetoothService.isConnected()) {
				// Only the current device is listed while connected
				devices.add(bluetoothService.getCurrentDevice());
			} else {
				devices.addAll(bluetoothService.getVisibleDevices());
			}
		}

		// Sort
		devices.sort(BoschActivity::compareByName);

		updateViewVisibility();
		// Update the adapter
		adapter.notifyDataSetChanged();
	}


	/**
	 * Swaps the enable-Bluetooth hint for the settings link. The pending flag makes repeated calls
	 * ask the system only once until onRequestPermissionsResult clears it.
	 */
	private void requestBluetoothPermissions() {
		String[] permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		enableBluetoothLink.setVisibility(View.VISIBLE);
		enableBluetoothText.setVisibility(View.GONE);
		if (!permissionRequestPending) requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS_BLUETOOTH);
		permissionRequestPending = true;
	}

	private void requestLocationPermission() {
		String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
		enableBluetoothLink.setVisibility(View.VISIBLE);
		enableBluetoothText.setVisibility(View.GONE);
		if (!permissionRequestPending) requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS_LOCATION);
		permissionRequestPending = true;
	}

	/**
	 * The link opens this app's details page in system settings. The text names Bluetooth on
	 * Android 12 (S) and later and Location before that, matching the permission that
	 * checkBluetoothPermissions asks for.
	 */
	private void setupBluetoothPermissionLink() {
		enableBluetoothLink = findViewById(R.id.enable_bluetooth_link);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_light));
			}
		};

		SpannableString s;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			s = new SpannableString("To see nearby devices, please allow this app to access Bluetooth by going to Settings -> CM Pro Calc.");
		} else {
			s = new SpannableString("To see nearby devices, please allow this app to access Location by going to Settings -> CM Pro Calc.");
		}

		// The span bounds are fixed character offsets in the string, so any change to the wording
		// means recomputing them.
		s.setSpan(clickableSpan, 76, 100, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		enableBluetoothLink.setText(s);
		// Must call this to make link clickable
		enableBluetoothLink.setMovementMethod(LinkMovementMethod.getInstance());
		//Gets rid of white highlight background
		enableBluetoothLink.setHighlightColor(getResources().getColor(android.R.color.transparent));
	}

	/**
	 * Builds the hint whose link opens the system Bluetooth settings; updateViewVisibility shows
	 * it whenever the adapter is off.
	 */
	private void setupEnableBluetoothLink() {
		enableBluetoothText = findViewById(R.id.enable_bluetooth);
		// Create clickable links
		SpannableString ss = new SpannableString("To see nearby devices, please enable this device's Bluetooth by going to Settings -> Bluetooth");
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_light));
			}
		};
		// Fixed character offsets again; they must follow any change to the string above.
		ss.setSpan(clickableSpan, 73, 94, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		enableBluetoothText.setText(ss);
		// Must call this to make links clickable
		enableBluetoothText.setMovementMethod(LinkMovementMethod.getInstance());
		//Gets rid of white highlight background
		enableBluetoothText.setHighlightColor(getResources().getColor(android.R.color.transparent));
	}

	/**
	 * When connected, this always ends with a fresh controller. An existing one is destroyed, and
	 * the recursive call then takes the null branch, so it recurses at most one level. It
	 * dereferences bluetoothService, so it expects the service reference to be set.
	 */
	private void initController() {
		if (bluetoothService.isConnected()) {
			if(controller == null) {
				controller = new GLMDeviceController(bluetoothService);
				controller.init(bluetoothService.getConnection(), bluetoothService.getCurrentDevice());
			}
			else { // replace the existing controller with a fresh one
				disposeController();
				initController();
			}
		} else {
			disposeController();
		}
	}

	/**
	 * The dialog can't be dismissed by tapping outside or by back. The user must choose Refresh,
	 * which clears the results and rescans, or Cancel, which only closes it.
	 */
	private void showOutOfRangeDialog(String device) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Device Out of Range");
		builder.setMessage("The device " + device + " is out of range Please refresh.");
		builder.setPositiveButton("Refresh", this::onRefreshConfirmed);
		builder.setNegativeButton("Cancel", BoschActivity::onCancelConfirmed);
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The start-and-bind path fills bluetoothService later through serviceConnection. The reuse
	 * path sets it at once from the static instance.
	 */
	private void startBluetoothService() {
		if (!isServiceRunning(BLEService.class)) {
			startService(new Intent(this, BLEService.class));
			serviceBound = bindService(new Intent(this, BLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			bluetoothService = BLEService.getInstance();
			// When idle, stale scan results from an earlier session are dropped, so the list
			// starts empty; a live connection keeps its current device.
			if(bluetoothService != null && ! bluetoothService.isConnected())
				bluetoothService.clearVisibleDevices();
		}
	}


	/**
	 * Does nothing until a service reference exists. An unsupported-Bluetooth exception is only
	 * printed.
	 */
	private void startDeviceDiscovery() {
		if (bluetoothService != null) {
			try {
				bluetoothService.startDiscovery();
			} catch (BluetoothNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The Bluetooth-enabled check runs last and overrides the list and status visibility set
	 * above. Example: with three devices and the adapter off, the list and status end hidden and
	 * the enable hint shows.
	 */
	private void updateViewVisibility() {
		if (devices.isEmpty()) {
			noDevicesView.setVisibility(View.VISIBLE);
			deviceListView.setVisibility(View.GONE);
			connectionStatusView.setVisibility(View.GONE);
		} else {
			noDevicesView.setVisibility(View.GONE);
			deviceListView.setVisibility(View.VISIBLE);
			enableBluetoothText.setVisibility(View.GONE);
			enableBluetoothLink.setVisibility(View.GONE);
			connectionStatusView.setVisibility(View.VISIBLE);
		}

		// Update the text for devices
		if (bluetoothService != null && bluetoothService.isConnected()) {
			connectionStatusView.setText(getString(R.string.connected));
		} else {
			connectionStatusView.setText(getString(R.string.tap_on_a_device_below_to_connect));
		}

		// Check bluetooth is enabled
		if (!isBluetoothEnabled()) {
			enableBluetoothText.setVisibility(View.VISIBLE);
			deviceListView.setVisibility(View.GONE);
			connectionStatusView.setVisibility(View.GONE);
		} else {
			enableBluetoothText.setVisibility(View.GONE);
			deviceListView.setVisibility(View.VISIBLE);
		}
	}


	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	public boolean checkBluetoothPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			int permBluetoothScan = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
			int permBluetoothConnect = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);

			if (permBluetoothScan != PackageManager.PERMISSION_GRANTED || permBluetoothConnect != PackageManager.PERMISSION_GRANTED) {
				requestBluetoothPermissions();
				return false;
			}
			enableBluetoothLink.setVisibility(View.GONE);
		} else {
			int permAccessCoarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

			if (permAccessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
				requestLocationPermission();
				return false;
			}
			enableBluetoothLink.setVisibility(View.GONE);
		}
		return true;
	}

	public BLEService getBluetoothService() {
		return bluetoothService;
	}

	/**
	 * False both when the device has no Bluetooth adapter and when the adapter is switched off.
	 */
	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 3 && resultCode == RESULT_OK) {
			startDeviceDiscovery();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bosch);

		// Both hint views must be found before the permission check below, because the request
		// methods change their visibility.
		setupBluetoothPermissionLink();
		TextView textView = findViewById(R.id.preferences_text);
		textView.setOnClickListener(this::onBackButtonClick);

		ImageView refreshIcon = findViewById(R.id.refresh_icon);
		refreshIcon.setOnClickListener(this::onRefreshClick);

		setupEnableBluetoothLink();
		setupBluetoothPermissionLink();

		if (checkBluetoothPermissions()) {
			// Start the service
			startBluetoothService();
		} else {
			// When the check fails it has already asked, so this extra request is absorbed by
			// permissionRequestPending.
			requestBluetoothPermissions();
		}

		// The adapter wraps the shared devices list, which is still empty here; onResume fills it.
		adapter = new GLMDeviceArrayAdapter(this, R.layout.item_device, 0, devices);

		deviceListView = findViewById(R.id.device_list_view);
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(this);

		// Set up the views
		noDevicesView = findViewById(R.id.no_devices_found);
		connectionStatusView = findViewById(R.id.connection_status);

		// Check if bluetooth is enabled
		if (!isBluetoothEnabled()) {
			enableBluetoothText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MTBluetoothDevice device;
	
		// Disable clicks if it is connecting to another device
		if (bluetoothService.getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
			return;
		}
	
		try {
			device = adapter.getItem(position);
			// If it's already connected to the selected device, disconnect
			if (bluetoothService.getConnectionState() == BluetoothProfile.STATE_CONNECTED
					&& bluetoothService.getCurrentDevice().getDevice().getAddress() != null && device.getDevice().getAddress()
					.equals(bluetoothService.getCurrentDevice().getDevice().getAddress())) {
				bluetoothService.disconnect();
				return;
			}
	
			// connect to new selected device
			bluetoothService.connect(device);
		} catch (BluetoothNotSupportedException e) {
			Log.e("BoschActivity", "BluetoothNotSupportedException");
		}
	}

	@Override
	protected void onDestroy() {
		// The started service keeps running; only this activity's binding ends.
		if (serviceBound) unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Discovery is cancelled on leaving the screen; onResume restarts it only when the service
		// has no visible devices.
		super.onPause();
		// Unregister broadcast listeners
		unregisterReceiver(bluetoothReceiver);
		// Cancel discovery
		Log.w("BoschActivity", "Device activity on pause: cancel discovery");
		if (bluetoothService != null) {
			bluetoothService.cancelDiscovery();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_LOCATION || requestCode == REQUEST_CODE_ASK_PERMISSIONS_BLUETOOTH) {
			// Any denied permission stops here, and so does a cancelled request (no results), so the
			// service starts only after every requested permission is granted.
			permissionRequestPending = false;
			if (grantResults.length == 0) return;
			for (int i : grantResults) {
				// Don't start the service until the permissions are granted
				if (i != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			// Start the service
			startBluetoothService();
			// On the start-and-bind path the service reference is usually still null here, so
			// discovery starts right away only when the running instance was reused.
			enableBluetoothLink.setVisibility(View.GONE);
			if (bluetoothService != null && isBluetoothEnabled()) {
				startDeviceDiscovery();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause keeps the registrations paired across
		// pause and resume cycles.
		super.onResume();

		setTitle(R.string.app_name);
		updateDeviceList();

		// Register broadcast listeners
		IntentFilter filter = new IntentFilter("DEVICE_LIST_UPDATED");
		filter.addAction("CONNECTION_STATUS_UPDATE");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("CONNECTION_TIMEOUT");
		registerReceiver(bluetoothReceiver, filter, RECEIVER_NOT_EXPORTED);

		// Ensure app has necessary permissions before continuing
		checkBluetoothPermissions();

		// Scanning starts automatically only when nothing is cached, so returning to the screen
		// keeps earlier results without a new scan.
		if (bluetoothService != null && isBluetoothEnabled() && bluetoothService.getVisibleDevices().isEmpty()) {
			Log.w("BoschActivity", "Device activity on resume: start discovery");
			startDeviceDiscovery();
		}
	}
}
