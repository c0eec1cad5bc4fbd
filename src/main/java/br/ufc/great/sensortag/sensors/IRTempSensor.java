/*
 * Decodes the IR temperature service 0xAA00. The die word at offset 2 gives ambient at 1/128 C per
 * step, and the object voltage at offset 0 is corrected for die temperature through the TMP006
 * equation.
 */
package br.ufc.great.sensortag.sensors;

import android.bluetooth.BluetoothGattService;

import br.ufc.great.sensortag.util.Point3D;

public class IRTempSensor extends Sensor {

	private static final int SERVICE = 0xAA00;

	// TMP006 calibration constants
	private static final double S0 = 5.593e-14, A1 = 1.75e-3, A2 = -1.678e-5;
	private static final double B0 = -2.94e-5, B1 = -5.7e-7, B2 = 4.63e-9;
	private static final double C2 = 13.4;

	public IRTempSensor(BluetoothGattService service) {
		super(service, SERVICE);
	}

	public static boolean isIRTemp(String uuid) {
		return isService(uuid, SERVICE);
	}

	// x is the ambient (die) and y the target (object) temperature, in Celsius
	public Point3D getData() {
		double ambient = int16(2) / 128.0;
		double vObj = int16(0) * 156.25e-9;
		double tDie = ambient + 273.15;
		// d is the die's offset from 25 C; ambient -5 gives d = -30.
		double d = tDie - 298.15;
		double s = S0 * (1 + A1 * d + A2 * d * d);
		double vOs = B0 + B1 * d + B2 * d * d;
		double f = (vObj - vOs) + C2 * (vObj - vOs) * (vObj - vOs);
		// If f / s is below -tDie^4, the fourth root of the negative sum is NaN.
		double target = Math.pow(Math.pow(tDie, 4) + f / s, 0.25) - 273.15;
		return new Point3D(ambient, target, 0);
	}
}
