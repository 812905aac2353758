package com.zenvavo.bosch;

import android.bluetooth.BluetoothGatt;

import com.zenvavo.bosch.bluetooth.BLEService;
import com.zenvavo.bosch.bluetooth.MTBluetoothDevice;

/**
 * SKELETON.
 */
public class GLMDeviceController {

	public GLMDeviceController(BLEService service) {
	}

	public void init(BluetoothGatt connection, MTBluetoothDevice device) {
	}

	public void destroy() {
	}
}
