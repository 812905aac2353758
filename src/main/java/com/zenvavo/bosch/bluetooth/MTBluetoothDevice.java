package com.zenvavo.bosch.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device found by a scan.
 */
public class MTBluetoothDevice {

	private final BluetoothDevice device;

	public MTBluetoothDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * The device's name, else its address.
	 */
	@SuppressLint("MissingPermission")
	public String getDisplayName() {
		String name = device.getName();
		return name == null || name.isEmpty() ? device.getAddress() : name;
	}
}
