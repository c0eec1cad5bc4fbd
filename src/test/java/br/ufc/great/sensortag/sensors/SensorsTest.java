/*
 * Checks the static service matchers against full UUIDs built as Sensor builds them. Each matcher
 * must accept its own 16-bit id and reject another sensor's, with no Bluetooth or Robolectric
 * involved.
 */
package br.ufc.great.sensortag.sensors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SensorsTest {

	private static String uuid(String id) {
		return "f000" + id + "-0451-4000-b000-000000000000";
	}

	@Test
	public void recognisesItsOwnServiceOnly() {
		assertTrue(AccelSensor.isAccel(uuid("aa10")));
		assertTrue(GyroSensor.isGyro(uuid("aa50")));
		assertTrue(IRTempSensor.isIRTemp(uuid("aa00")));
		assertTrue(MagSensor.isMag(uuid("aa30")));
		assertFalse(AccelSensor.isAccel(uuid("aa50")));
		assertFalse(GyroSensor.isGyro(uuid("aa30")));
		assertFalse(IRTempSensor.isIRTemp(uuid("aa10")));
		assertFalse(MagSensor.isMag(uuid("aa00")));
	}
}
