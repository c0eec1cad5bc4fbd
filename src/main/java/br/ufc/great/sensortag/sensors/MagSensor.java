/*
 * Decodes the magnetometer's 0xAA30 service as three 16-bit axes over a span of 2000, so raw
 * -32768 gives -1000 and 16384 gives 500 microtesla.
 */
package br.ufc.great.sensortag.sensors;

import android.bluetooth.BluetoothGattService;

import br.ufc.great.sensortag.util.Point3D;

public class MagSensor extends Sensor {

	private static final int SERVICE = 0xAA30;

	public MagSensor(BluetoothGattService service) {
		super(service, SERVICE);
	}

	public static boolean isMag(String uuid) {
		return isService(uuid, SERVICE);
	}

	// X, Y, Z in microtesla
	public Point3D getData() {
		return int16XYZ(2000);
	}
}
