/*
 * Runs the library end to end under Robolectric. It turns the shadow adapter on and starts a
 * SensorTag that prints every JSON update. A StandInTag named SensorTag then advertises and sends
 * three rounds of raw readings one second apart, and the SensorTag is stopped.
 */
package br.ufc.great.sensortag.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.ufc.great.sensortag.SensorTag;
import br.ufc.great.sensortag.callbacks.SensorTagListener;
import br.ufc.great.sensortag.stubs.StandInTag;

// The library as an app uses it, under Robolectric with the stand-in tag of stubs/:
// mvn -q test -Dtest=SensorTagExample
@RunWith(RobolectricTestRunner.class)
public class SensorTagExample {

	@Test
	public void run() throws InterruptedException {
		// The adapter must be on before start; otherwise start asks the user to enable Bluetooth
		// instead of scanning, as SensorTagTest checks.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SensorTag sensorTag = new SensorTag();
		sensorTag.setPeriod(500);
		sensorTag.start(RuntimeEnvironment.getApplication(), new SensorTagListener() {
			@Override
			public void onSensorTagUpdate(String json) {
				System.out.println(json);
			}
		});

		StandInTag tag = new StandInTag("SensorTag");
		// advertise only answers scans already running, so it must follow start. Until the client
		// has connected and switched on a sensor's config and notifications, report returns false
		// and that reading is dropped unseen here.
		tag.advertise();
		for (byte i = 1; i <= 3; i++) {
			// Raw readings as the tag sends them, 16-bit ones little-endian
			tag.report(StandInTag.ACCEL, (byte) (16 * i), (byte) -32, (byte) 64);
			tag.report(StandInTag.GYRO, (byte) 0, (byte) (8 * i), (byte) 0, (byte) -16, (byte) 0, i);
			// For i = 1 the object word is 0xFF9C = -100 and the die word 0x0C20 = 3104, so
			// ambient decodes to 3104 / 128 = 24.25 C.
			tag.report(StandInTag.IR_TEMP, (byte) (-100 * i), (byte) -1, (byte) (32 * i), (byte) 12);
			tag.report(StandInTag.MAG, (byte) 0, (byte) (-16 * i), (byte) 0, (byte) 32, (byte) 0, i);
			Thread.sleep(1000);
		}
		sensorTag.stop();
	}
}
