/*
 * Decodes the accelerometer's 0xAA10 service through Sensor's helpers; for example, bytes -64, 32
 * and -1 give -1, 0.5 and -0.015625 g, as SensorTagTest expects.
 */
package br.ufc.great.sensortag.sensors;

import android.bluetooth.BluetoothGattService;

import br.ufc.great.sensortag.util.Point3D;

public class AccelSensor extends Sensor {

	private static final int SERVICE = 0xAA10;

	public AccelSensor(BluetoothGattService service) {
		super(service, SERVICE);
	}

	public static boolean isAccel(String uuid) {
		return isService(uuid, SERVICE);
	}

	// X, Y, Z in g: signed 8-bit, 64 per g (range +-2 g)
	public Point3D getData() {
		return new Point3D(int8(0) / 64.0, int8(1) / 64.0, int8(2) / 64.0);
	}
}
