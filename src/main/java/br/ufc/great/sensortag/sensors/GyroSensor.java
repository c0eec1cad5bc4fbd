/*
 * Decodes the gyroscope's 0xAA50 service as three 16-bit axes over a span of 500, so raw -16384
 * gives -16384 × 500 / 65536 = -125 degrees per second.
 */
package br.ufc.great.sensortag.sensors;

import android.bluetooth.BluetoothGattService;

import br.ufc.great.sensortag.util.Point3D;

public class GyroSensor extends Sensor {

	private static final int SERVICE = 0xAA50;

	public GyroSensor(BluetoothGattService service) {
		super(service, SERVICE);
	}

	public static boolean isGyro(String uuid) {
		return isService(uuid, SERVICE);
	}

	// X, Y, Z in degrees per second
	public Point3D getData() {
		return int16XYZ(500);
	}
}
