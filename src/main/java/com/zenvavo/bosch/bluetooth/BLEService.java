package com.zenvavo.bosch.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenvavo.bosch.exc.BluetoothNotSupportedException;

import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON.
 */
public class BLEService extends Service {

	private static BLEService instance;

	public static BLEService getInstance() {
		return instance;
	}

	public class BLELocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new BLELocalBinder();
	}

	public void startDiscovery() throws BluetoothNotSupportedException {
	}

	public void cancelDiscovery() {
	}

	public List<MTBluetoothDevice> getVisibleDevices() {
		return new ArrayList<>();
	}

	public void clearVisibleDevices() {
	}

	public void connect(MTBluetoothDevice device) throws BluetoothNotSupportedException {
	}

	public void disconnect() {
	}

	public int getConnectionState() {
		return BluetoothProfile.STATE_DISCONNECTED;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isConnecting() {
		return false;
	}

	public MTBluetoothDevice getCurrentDevice() {
		return null;
	}

	public BluetoothGatt getConnection() {
		return null;
	}
}
