/*
 * Drives SensorTag end to end under Robolectric against a StandInTag. Each test turns Bluetooth on
 * and starts the library with a listener that collects JSON updates. It then steers adapter state,
 * advertisements and raw reports, and asserts on scan callbacks, started activities, receivers and
 * the collected updates. Several tests sleep in real time, because the scan timeout and restart
 * are asserted at about ten seconds each. Updates arrive from another thread, so the list is
 * copy-on-write and awaitUpdates polls it.
 */
package br.ufc.great.sensortag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.ufc.great.sensortag.ble.BLEStatus;
import br.ufc.great.sensortag.stubs.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class SensorTagTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SensorTag sensorTag = new SensorTag();
	private final List<String> updates = new CopyOnWriteArrayList<>();
	/**
	 * Each StandInTag gets the next device address, so this tag and the Other one never share an
	 * address.
	 */
	private final StandInTag tag = new StandInTag("SensorTag");

	@Before
	public void bluetoothOn() throws Exception {
		bluetooth(true);
	}

	// Switches the current adapter and the one BLEStatus kept from the first test, then
	// broadcasts the new state
	private void bluetooth(boolean on) throws Exception {
		// The static field is read with get(null); if btAdapter is renamed in BLEStatus,
		// getDeclaredField throws and every test fails in @Before.
		Field kept = BLEStatus.class.getDeclaredField("btAdapter");
		kept.setAccessible(true);
		shadowOf((BluetoothAdapter) kept.get(null)).setEnabled(on);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		broadcast(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
	}

	private void broadcast(int state) {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, state));
		// Idling the main looper delivers the broadcast to registered receivers before returning,
		// so the asserts that follow see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean scanning() {
		// A running LE scan shows as a registered callback on the current default shadow adapter.
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()
				.isEmpty();
	}

	private void start(int period) {
		sensorTag.setPeriod(period);
		sensorTag.start(context, updates::add);
	}

	private void awaitUpdates(int count) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then fails with the count reached.
		for (int i = 0; i < 100 && updates.size() < count; i++) {
			Thread.sleep(50);
		}
		assertTrue("updates: " + updates.size(), updates.size() >= count);
	}

	@Test
	public void streamsDecodedReadingsOfTheTagOnly() throws Exception {
		start(50);
		StandInTag other = new StandInTag("Other");
		other.advertise();
		// Other holds the same services as the tag and differs only in name and address, yet it
		// gets no connectGatt, and the scan keeps running.
		assertNull(other.getGatt());
		assertTrue(scanning());
		tag.advertise();
		assertFalse(scanning());
		// report returns true only after the library has connected and enabled this sensor's
		// config and notifications, so each assert checks that too.
		assertTrue(tag.report(StandInTag.ACCEL, (byte) -64, (byte) 32, (byte) -1));
		// 16-bit little-endian: -16384, 8192, -256
		assertTrue(tag.report(StandInTag.GYRO, (byte) 0x00, (byte) 0xC0, (byte) 0x00,
				(byte) 0x20, (byte) 0x00, (byte) 0xFF));
		// -32768, 16384, -256
		assertTrue(tag.report(StandInTag.MAG, (byte) 0x00, (byte) 0x80, (byte) 0x00,
				(byte) 0x40, (byte) 0x00, (byte) 0xFF));
		// object -500, die -640
		assertTrue(tag.report(StandInTag.IR_TEMP, (byte) 0x0C, (byte) 0xFE,
				(byte) 0x80, (byte) 0xFD));
		// Two more updates ensure the last one was published after all four reports.
		awaitUpdates(updates.size() + 2);
		JSONObject json = new JSONObject(updates.get(updates.size() - 1));
		sensorTag.stop();
		// -64 / 64 = -1, 32 / 64 = 0.5 and -1 / 64 = -0.015625 g.
		assertEquals("{\"X\":-1,\"Y\":0.5,\"Z\":-0.015625}", json.getString("AccelData"));
		// -16384 × 500 / 65536 = -125, 8192 gives 62.5 and -256 gives -1.953125.
		assertEquals("{\"X\":-125,\"Y\":62.5,\"Z\":-1.953125}", json.getString("GyroData"));
		// -32768 × 2000 / 65536 = -1000, 16384 gives 500 and -256 gives -7.8125.
		assertEquals("{\"X\":-1000,\"Y\":500,\"Z\":-7.8125}", json.getString("MagData"));
		JSONObject temp = json.getJSONObject("TempData");
		// Ambient is -640 / 128 = -5 C. For the target, d = -30, vObj = -78.125e-6 V, vOs ≈
		// -8.13e-6 V and s ≈ 5.215e-14, so f / s ≈ -1.341e9 and (268.15^4 + f / s)^0.25 ≈ 248.76
		// K, about -24.39 C.
		assertEquals(-5.0, temp.getDouble("Ambient"), 0);
		// Target worked by hand from the TMP006 equation
		assertEquals(-24.38957, temp.getDouble("Target"), 1e-4);
	}

	@Test
	public void startWithBluetoothOffAsksToEnableAndScansOnceOn() throws Exception {
		// With Bluetooth off, start is expected to request enabling rather than scan.
		bluetooth(false);
		start(50);
		// The request is started from the application context, which has no task, and Android
		// needs FLAG_ACTIVITY_NEW_TASK there.
		Intent request = shadowOf(context).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(scanning());
		// The STATE_ON broadcast alone must start the scan, with no second start call.
		bluetooth(true);
		assertTrue(scanning());
		tag.advertise();
		awaitUpdates(1);
		sensorTag.stop();
	}

	@Test
	public void bluetoothOffStopsTheScanAndStopCancelsTheNext() throws Exception {
		start(50);
		// BLEReceiver ignores TURNING_OFF, so the scan keeps running.
		broadcast(BluetoothAdapter.STATE_TURNING_OFF);
		assertTrue(scanning());
		bluetooth(false);
		assertFalse(scanning());
		// The scan that BT_TURNED_OFF scheduled must not start after stop()
		sensorTag.stop();
		bluetooth(true);
		// 10.5 s outlasts the ten-second restart delay timed in scanTimesOut…, so a scheduled scan
		// would have begun by now.
		Thread.sleep(10500);
		assertFalse(scanning());
	}

	@Test
	public void noScanStartsWhileTheTagIsConnectedAfterBluetoothComesBack()
			throws Exception {
		start(50);
		bluetooth(false);
		// Taking OFF as time 0, its scan falls due near 10 s, while ON at about 5 s starts one
		// that runs to about 15 s; the later check lands near 12 s.
		Thread.sleep(5000);
		bluetooth(true);
		tag.advertise();
		awaitUpdates(1);
		// Past the scan that BT_TURNED_OFF scheduled, before the end of BT_TURNED_ON's
		Thread.sleep(7000);
		assertFalse(scanning());
		sensorTag.stop();
	}

	@Test
	public void tagOutOfRangeIsLookedForAgainAndStreamsOnceBack() throws Exception {
		start(50);
		tag.advertise();
		awaitUpdates(1);
		// Disconnection is notified on the shadow GATT as if the tag had gone out of range.
		shadowOf(tag.getGatt()).notifyDisconnection(tag.getGatt().getDevice().getAddress());
		Thread.sleep(10500);
		assertTrue(scanning());
		int before = updates.size();
		// This advertise answers the new scan and, because the old gatt is disconnected, notifies
		// it connected again.
		tag.advertise();
		awaitUpdates(before + 1);
		sensorTag.stop();
	}

	@Test
	public void scanTimesOutAfterTenSecondsAndStartsAgainTenSecondsLater()
			throws Exception {
		start(50);
		assertTrue(scanning());
		// Measured from start: running at 9 s, stopped at 11 s and still at 19 s, running again at
		// 21 s, which brackets a 10 s scan and a 10 s pause.
		Thread.sleep(9000);
		assertTrue(scanning());
		Thread.sleep(2000);
		assertFalse(scanning());
		Thread.sleep(8000);
		assertFalse(scanning());
		Thread.sleep(2000);
		assertTrue(scanning());
		sensorTag.stop();
	}

	@Test
	public void shorterPeriodGivesMoreUpdates() throws Exception {
		start(400);
		tag.advertise();
		awaitUpdates(1);
		int slow = updates.size();
		Thread.sleep(1200);
		slow = updates.size() - slow;
		// The period changes on the running SensorTag without a restart.
		sensorTag.setPeriod(50);
		// The publisher may still be in its last 400 ms sleep
		Thread.sleep(400);
		int fast = updates.size();
		Thread.sleep(1200);
		fast = updates.size() - fast;
		sensorTag.stop();
		// About three updates fit in 1.2 s at 400 ms, and far more at 50 ms.
		assertTrue(slow + " then " + fast, fast > slow);
	}

	@Test
	public void stopEndsTheRunningScan() throws Exception {
		start(50);
		// Stopping before any tag is found must remove the scan callback, so the later advertise
		// gets no connection.
		sensorTag.stop();
		assertFalse(scanning());
		tag.advertise();
		assertNull(tag.getGatt());
	}

	@Test
	public void stopUnregistersClosesAndEndsUpdates() throws Exception {
		start(50);
		tag.advertise();
		awaitUpdates(1);
		sensorTag.stop();
		// With the state receiver gone, later Bluetooth broadcasts reach nothing.
		assertFalse(shadowOf(context).hasReceiverForIntent(
				new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
		assertTrue(shadowOf(tag.getGatt()).isClosed());
		// 200 ms lets an update already in flight land before counting; none may follow in the
		// next 300 ms.
		Thread.sleep(200);
		int after = updates.size();
		Thread.sleep(300);
		assertEquals(after, updates.size());
	}
}
