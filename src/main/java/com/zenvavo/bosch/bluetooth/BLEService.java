package com.zenvavo.bosch.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.zenvavo.bosch.GLMDeviceController;
import com.zenvavo.bosch.exc.BluetoothNotSupportedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans for laser measure devices and holds the one GATT connection. Broadcasts, to this app only:
 * DEVICE_LIST_UPDATED when a device is found, CONNECTION_STATUS_UPDATE (int CONNECTION_STATUS, a
 * BluetoothProfile state) on each change, CONNECTION_TIMEOUT (string DEVICE, the display name)
 * when a connection attempt does not complete in time. GATT events other than connection changes
 * go to the GattListener that the GLMDeviceController sets.
 */
@SuppressLint("MissingPermission")
public class BLEService extends Service {

	public static final long CONNECTION_TIMEOUT_MS = 10000;

	private static BLEService instance;

	private final IBinder binder = new BLELocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<MTBluetoothDevice> visibleDevices = new ArrayList<>();
	private MTBluetoothDevice currentDevice;
	private BluetoothGatt connection;
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	private volatile GattListener gattListener;

	public static BLEService getInstance() {
		return instance;
	}

	/**
	 * Receives the GATT events of the current connection other than connection changes: services
	 * discovered on the main thread, characteristic changes on the Bluetooth callback thread.
	 */
	public interface GattListener {
		void onServicesDiscovered(BluetoothGatt gatt);

		void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);
	}

	public class BLELocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			for (MTBluetoothDevice visible : visibleDevices) {
				if (visible.getDevice().getAddress().equals(device.getAddress())) {
					return;
				}
			}
			visibleDevices.add(new MTBluetoothDevice(device));
			send(new Intent("DEVICE_LIST_UPDATED"));
		}
	};

	private final Runnable connectionTimeout = () -> {
		if (connectionState == BluetoothProfile.STATE_CONNECTING) {
			String name = currentDevice.getDisplayName();
			closeConnection();
			send(new Intent("CONNECTION_TIMEOUT").putExtra("DEVICE", name));
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			handler.post(() -> {
				if (gatt != connection) {
					return;
				}
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					handler.removeCallbacks(connectionTimeout);
					setConnectionState(BluetoothProfile.STATE_CONNECTED);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					closeConnection();
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			handler.post(() -> {
				GattListener listener = gattListener;
				if (gatt == connection && listener != null) {
					listener.onServicesDiscovered(gatt);
				}
			});
		}

		// Before Android 13 only this form is called.
		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			GattListener listener = gattListener;
			if (listener != null) {
				listener.onCharacteristicChanged(characteristic, value);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		cancelDiscovery();
		disconnect();
		instance = null;
		super.onDestroy();
	}

	/**
	 * A started service looks for devices at once: the screen that starts it is still binding when
	 * it resumes, so it can't start the first scan itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			startDiscovery();
		} catch (BluetoothNotSupportedException e) {
			e.printStackTrace();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Scans for devices that advertise the measurement service; a scan already running restarts.
	 */
	public void startDiscovery() throws BluetoothNotSupportedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new BluetoothNotSupportedException();
		}
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null) { // Bluetooth is off
			return;
		}
		scanner.stopScan(scanCallback);
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(GLMDeviceController.SERVICE_UUID)).build();
		ScanSettings settings = new ScanSettings.Builder().build();
		scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
	}

	public void cancelDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	public List<MTBluetoothDevice> getVisibleDevices() {
		return new ArrayList<>(visibleDevices);
	}

	public void clearVisibleDevices() {
		visibleDevices.clear();
	}

	/**
	 * Drops any current connection and starts a new one, which ends in CONNECTION_TIMEOUT unless it
	 * completes within CONNECTION_TIMEOUT_MS.
	 */
	public void connect(MTBluetoothDevice device) throws BluetoothNotSupportedException {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			throw new BluetoothNotSupportedException();
		}
		disconnect();
		cancelDiscovery();
		currentDevice = device;
		connection = device.getDevice().connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		setConnectionState(BluetoothProfile.STATE_CONNECTING);
		handler.postDelayed(connectionTimeout, CONNECTION_TIMEOUT_MS);
	}

	public void disconnect() {
		if (connection != null) {
			closeConnection();
		}
	}

	private void closeConnection() {
		handler.removeCallbacks(connectionTimeout);
		connection.disconnect();
		connection.close();
		connection = null;
		currentDevice = null;
		setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
	}

	private void setConnectionState(int state) {
		connectionState = state;
		send(new Intent("CONNECTION_STATUS_UPDATE").putExtra("CONNECTION_STATUS", state));
	}

	/**
	 * Broadcasts the intent to this app only.
	 */
	public void send(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * The receiver of GATT events other than connection changes, or null.
	 */
	public void setGattListener(GattListener listener) {
		gattListener = listener;
	}

	public int getConnectionState() {
		return connectionState;
	}

	public boolean isConnected() {
		return connectionState == BluetoothProfile.STATE_CONNECTED;
	}

	public boolean isConnecting() {
		return connectionState == BluetoothProfile.STATE_CONNECTING;
	}

	public MTBluetoothDevice getCurrentDevice() {
		return currentDevice;
	}

	public BluetoothGatt getConnection() {
		return connection;
	}
}
