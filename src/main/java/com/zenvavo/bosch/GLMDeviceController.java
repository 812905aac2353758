/*
 * Listens for measurements from a laser measure over the BLEService's GATT connection and
 * rebroadcasts them. init stores the connection and installs the GATT listener, then subscribes at
 * once if the measurement service is already known, else starts service discovery, whose callback
 * subscribes. Each notification from the measurement characteristic passes to forward, which
 * checks the packet and sends the broadcast through the service. destroy removes the listener; the
 * stored connection stays.
 */
package com.zenvavo.bosch;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.util.Log;

import com.zenvavo.bosch.bluetooth.BLEService;
import com.zenvavo.bosch.bluetooth.MTBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Subscribes to the connected laser device's measurements and broadcasts each one as
 * SYNC_CONTAINER_RECEIVED with MEASUREMENT (float: metres, m² or m³) and extra_measurement_type.
 *
 * Measurement packet, one notification of MEASUREMENT_UUID in SERVICE_UUID: 5 bytes,
 * byte 0 the type, an index into MEASUREMENT_TYPES; bytes 1-4 the value, a little-endian
 * IEEE 754 float. Other packets are ignored.
 */
@SuppressLint("MissingPermission")
public class GLMDeviceController {

	public static final UUID SERVICE_UUID = UUID.fromString("6e6f7a00-0001-4c61-7365-724d65617375");
	public static final UUID MEASUREMENT_UUID = UUID.fromString("6e6f7a00-0002-4c61-7365-724d65617375");
	/**
	 * The standard Client Characteristic Configuration descriptor, written to turn notifications
	 * on.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Packet byte 0 indexes this array, so the order must match the device: type 2 reads as
	 * volume.
	 */
	public static final String[] MEASUREMENT_TYPES = {"distance", "area", "volume", "wall_area", "trapezoid",
			"indirect_length", "indirect_height", "double_indirect_height", "minMax"};

	private final BLEService service;
	private BluetoothGatt connection;

	private final BLEService.GattListener gattListener = new BLEService.GattListener() {
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt) {
			subscribe();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic changed, byte[] value) {
			if (MEASUREMENT_UUID.equals(changed.getUuid())) {
				forward(value);
			}
		}
	};

	public GLMDeviceController(BLEService service) {
		this.service = service;
	}

	/**
	 * Must run before any GATT callback reaches the listener, since subscribe uses the connection
	 * stored here.
	 */
	public void init(BluetoothGatt connection, MTBluetoothDevice device) {
		this.connection = connection;
		service.setGattListener(gattListener);
		if (connection.getService(SERVICE_UUID) != null) {
			subscribe();
		} else {
			connection.discoverServices();
		}
	}

	public void destroy() {
		service.setGattListener(null);
	}

	@SuppressWarnings("deprecation")
	private void subscribe() {
		BluetoothGattService gattService = connection.getService(SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(MEASUREMENT_UUID);
		if (characteristic == null) {
			Log.w("GLMDeviceController", "The device offers no measurement service");
			return;
		}
		// Enables delivery on this side only; the descriptor write below asks the device itself to
		// send notifications.
		connection.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
		if (config != null) {
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			connection.writeDescriptor(config);
		}
	}

	private void forward(byte[] packet) {
		// Java bytes are signed, so type bytes 128 to 255 arrive negative and are refused here,
		// along with indices past the array.
		if (packet == null || packet.length != 5 || packet[0] < 0 || packet[0] >= MEASUREMENT_TYPES.length) {
			Log.w("GLMDeviceController", "Unknown measurement packet");
			return;
		}
		// Reads bytes 1 to 4 as a little-endian float: 00 00 80 3F gives 1.0.
		float value = ByteBuffer.wrap(packet, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		Intent intent = new Intent("SYNC_CONTAINER_RECEIVED");
		intent.putExtra("MEASUREMENT", value);
		intent.putExtra("extra_measurement_type", MEASUREMENT_TYPES[packet[0]]);
		service.send(intent);
	}
}
