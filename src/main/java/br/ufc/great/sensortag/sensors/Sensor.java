/*
 * Gives each sensor subclass its GATT characteristics and raw-value decoding. The 16-bit id is
 * formatted into a full UUID, and the data and config characteristics are looked up in the held
 * service on every call. int8, int16 and int16XYZ read whatever value the data characteristic
 * currently holds.
 */
package br.ufc.great.sensortag.sensors;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import br.ufc.great.sensortag.util.Point3D;

// What the four sensors share: UUIDs are f000XXXX-0451-4000-b000-000000000000, with the data
// characteristic at service + 1 and the config characteristic at service + 2
public abstract class Sensor {

	private BluetoothGattService service;
	private int id;

	protected Sensor(BluetoothGattService service, int id) {
		this.service = service;
		this.id = id;
	}

	// TRUE if uuid names the service with this 16-bit id
	protected static boolean isService(String uuid, int id) {
		// Matching ignores case because String.format writes lowercase hex; id 0xAA10 gives
		// f000aa10-0451-4000-b000-000000000000.
		return uuid(id).toString().equalsIgnoreCase(uuid);
	}

	private static UUID uuid(int id) {
		return UUID.fromString(String.format(
				"f000%04x-0451-4000-b000-000000000000", id));
	}

	public BluetoothGattCharacteristic getConfigC() {
		return service.getCharacteristic(uuid(id + 2));
	}

	public BluetoothGattCharacteristic getDataC() {
		return service.getCharacteristic(uuid(id + 1));
	}

	// Signed 8-bit value of the current data at offset
	protected int int8(int offset) {
		return getDataC().getIntValue(
				BluetoothGattCharacteristic.FORMAT_SINT8, offset);
	}

	// Signed 16-bit little-endian value of the current data at offset
	protected int int16(int offset) {
		// getIntValue gives null when the value is too short for this offset, and unboxing that
		// null into int throws NullPointerException.
		return getDataC().getIntValue(
				BluetoothGattCharacteristic.FORMAT_SINT16, offset);
	}

	// X, Y, Z as signed 16-bit values whose 65536 steps span range
	protected Point3D int16XYZ(double range) {
		return new Point3D(int16(0) * range / 65536, int16(2) * range / 65536,
				int16(4) * range / 65536);
	}
}
