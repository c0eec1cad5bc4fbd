/*
 * Stand-in for a TI SensorTag (CC2541), a device these machines lack, on Robolectric's Bluetooth
 * shadows: a device holding the tag's four sensor services that answers the running LE scans,
 * connects after connectGatt has returned and reports raw readings as the tag does. For the tests
 * and the example only.
 */
package br.ufc.great.sensortag.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInTag {

	// Sensor services: data at service + 1, config at service + 2
	public static final int IR_TEMP = 0xAA00;
	public static final int ACCEL = 0xAA10;
	public static final int MAG = 0xAA30;
	public static final int GYRO = 0xAA50;

	private static final UUID CONFIG_DESCRIPTOR = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static int devices = 0;

	private final BluetoothDevice device;
	private final Map<Integer, BluetoothGattService> services = new HashMap<>();
	private volatile BluetoothGatt gatt;

	public StandInTag(String name) {
		device = ShadowBluetoothDevice.newInstance(String.format("00:00:00:00:00:%02X",
				++devices & 0xFF));
		shadowOf(device).setName(name);
		for (int id : new int[] { IR_TEMP, ACCEL, MAG, GYRO }) {
			BluetoothGattService service = new BluetoothGattService(uuid(id), 0);
			BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(uuid(id + 1),
					BluetoothGattCharacteristic.PROPERTY_READ
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			data.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, 0));
			// Zero-filled, since a read needs a value
			data.setValue(new byte[id == ACCEL ? 3 : id == IR_TEMP ? 4 : 6]);
			BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(uuid(id + 2),
					BluetoothGattCharacteristic.PROPERTY_READ
							| BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
			config.setValue(new byte[] { 0 });
			service.addCharacteristic(data);
			service.addCharacteristic(config);
			services.put(id, service);
		}
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			services.values().forEach(shadowOf(newGatt)::addDiscoverableService);
		});
	}

	private static UUID uuid(int id) {
		return UUID.fromString(String.format("f000%04x-0451-4000-b000-000000000000", id));
	}

	// The client's connection, null before any connectGatt
	public BluetoothGatt getGatt() {
		return gatt;
	}

	// Answers the LE scans running now; a connectGatt made meanwhile connects once it has returned
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			// Every scan gets a fixed RSSI of -50 and an empty scan record; a real tag advertises
			// a measured RSSI and a packet carrying its name and flags.
			callback.onLeScan(device, -50, new byte[0]);
		}
		if (gatt != null && !shadowOf(gatt).isConnected()) {
			shadowOf(gatt).notifyConnection(device.getAddress());
		}
	}

	// Notifies raw data only once the sensor's config is on and its notifications are enabled
	public boolean report(int sensor, byte... raw) {
		BluetoothGattCharacteristic data = services.get(sensor).getCharacteristic(uuid(sensor + 1));
		// Any nonzero first config byte counts as on, whatever was written; on a real CC2541 tag
		// the gyro's config byte selects axes by its low three bits.
		if (services.get(sensor).getCharacteristic(uuid(sensor + 2)).getValue()[0] == 0
				|| !Arrays.equals(data.getDescriptor(CONFIG_DESCRIPTOR).getValue(),
						BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
				|| !shadowOf(gatt).isConnected()) {
			return false;
		}
		data.setValue(raw);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, raw);
		return true;
	}
}
