/*
 * STAND-IN for the laser measure device. It plays the device over Robolectric's Bluetooth shadows
 * (compiled with the tests, since the shadows are on the test class path only): once made, it
 * advertises the measurement service, so a scan finds it; while in range it accepts a GATT
 * connection and offers the measurement service; measure() sends one measurement packet
 * (GLMDeviceController's format) as a notification once the app has enabled notifications; out of
 * range, no connection completes.
 */
package com.zenvavo.bosch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class LaserDevice {

	public final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(GLMDeviceController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(GLMDeviceController.MEASUREMENT_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(GLMDeviceController.CLIENT_CONFIG_UUID,
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
	private BluetoothGatt gatt;
	private boolean inRange = true;

	public LaserDevice(String name, String address) {
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		measurement.addDescriptor(clientConfig);
		service.addCharacteristic(measurement);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectionRequest);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
				.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0));
	}

	public void goOutOfRange() {
		inRange = false;
	}

	/** The link drops (supervision timeout). */
	public void dropConnection() {
		shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** Sends one measurement: type as GLMDeviceController.MEASUREMENT_TYPES names it, value in m, m² or m³. */
	public void measure(String type, float value) {
		if (gatt == null || !Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return;
		}
		byte[] packet = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
				.put((byte) Arrays.asList(GLMDeviceController.MEASUREMENT_TYPES).indexOf(type)).putFloat(value).array();
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, packet);
	}

	private void onConnectionRequest(BluetoothGatt newGatt) {
		if (!inRange) {
			return;
		}
		gatt = newGatt;
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		new Handler(Looper.getMainLooper()).post(() ->
				shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
	}

	/** Flags, then the complete list of 128-bit service UUIDs (little-endian). */
	private static byte[] advertisement() {
		UUID uuid = GLMDeviceController.SERVICE_UUID;
		return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
				.put(new byte[]{2, 0x01, 0x06, 17, 0x07})
				.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
	}
}
