/*
 * Finds a Bluetooth LE device named "SensorTag", connects to it over GATT, and switches on its
 * accelerometer, gyroscope, IR temperature and magnetometer services. It then sends their latest
 * readings as JSON text to a SensorTagListener at a fixed period. Scanning runs in windows on a
 * Timer: a scan that finds no tag is stopped after MAX_SCAN_TIME, and another starts the same
 * delay later unless stop() was called, Bluetooth is off or a tag is connected. The GATT callback
 * sets up each sensor through a chain of write, read and descriptor-write callbacks, while a
 * PublisherService thread polls the sensor objects that the callback fills. start must run before
 * stop, which uses the timer and context that start sets.
 */
package br.ufc.great.sensortag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import br.ufc.great.sensortag.api.SensorTagAPI;
import br.ufc.great.sensortag.ble.BLEEventHandler;
import br.ufc.great.sensortag.ble.BLEReceiver;
import br.ufc.great.sensortag.ble.BLEStatus;
import br.ufc.great.sensortag.callbacks.SensorTagListener;
import br.ufc.great.sensortag.sensors.AccelSensor;
import br.ufc.great.sensortag.sensors.GyroSensor;
import br.ufc.great.sensortag.sensors.IRTempSensor;
import br.ufc.great.sensortag.sensors.MagSensor;
import br.ufc.great.sensortag.util.Point3D;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorTag implements SensorTagAPI, BLEEventHandler,
		BluetoothAdapter.LeScanCallback {

	/**
	 * Milliseconds a scan may run before the timer stops it, and the wait before the next scan.
	 */
	private static final int MAX_SCAN_TIME = 10000;
	/**
	 * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the tag push new values of a data characteristic.
	 */
	private static final UUID CONFIG_DESCRIPTOR = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private Context context;
	private SensorTagListener listener;

	private boolean running = false;
	/**
	 * Publisher sleep between JSON updates, in milliseconds; read on every loop pass, so a
	 * setPeriod call takes effect after the current sleep.
	 */
	private int notifyPeriod = 1000;

	private BLEReceiver bleReceiver;

	private BluetoothAdapter bAdapter;
	private boolean isBLEScanning;
	/**
	 * Runs the scan timeouts and rescans; cancelled by stop().
	 */
	private Timer timer;

	private BluetoothGatt mGatt;
	/**
	 * Written by GATT callbacks and read by timer tasks and the publisher thread, hence volatile.
	 */
	private volatile boolean isTagConnected;

	private AccelSensor accelSensor;
	private GyroSensor gyroSensor;
	private IRTempSensor tempSensor;
	private MagSensor magSensor;

	/**
	 * The publisher loop keeps running only while this still refers to it, so assigning a new
	 * instance ends the old loop.
	 */
	private volatile PublisherService mPublisherService;

	@Override
	public void start(Context context, SensorTagListener listener) {
		this.context = context;
		this.listener = listener;
		this.running = true;
		this.bAdapter = BluetoothAdapter.getDefaultAdapter();
		// Must exist before startLEScan, which schedules on it; a cancelled Timer cannot be
		// reused, so each start makes a new one.
		this.timer = new Timer();

		bleReceiver = new BLEReceiver(this);
		bleReceiver.receiveItself(this.context);

		// When Bluetooth is off this launches the enable request and returns false; the scan then
		// starts from onBLEEvent on BT_TURNED_ON.
		if (BLEStatus.checkAndEnableBT(context)) {
			startLEScan();
		}
	}

	// Stop
	@Override
	public void stop() {
		// Cleared first so that stopLEScan(true) and any pending rescan task schedule or start
		// nothing.
		this.running = false;
		stopLEScan(true);
		timer.cancel();
		this.context.unregisterReceiver(bleReceiver);
		if (mGatt != null) {
			mGatt.disconnect();
		}
	}

	// setPeriod
	@Override
	public void setPeriod(int millis) {
		this.notifyPeriod = millis;
	}

	// onBLEEvent
	@Override
	public void onBLEEvent(BLEEvent event) {
		if (event == BLEEvent.BT_TURNED_ON) {
			startLEScan();
		} else {
			// BT_TURNED_OFF and BLE both land here and schedule a rescan, which is skipped while
			// the adapter stays disabled.
			stopLEScan(false);
		}
	}

	// Start Scan!
	private void startLEScan() {
		Log.d("BLEXX SCAN", "Starting LE SCAN");
		this.isBLEScanning = true;
		this.bAdapter.startLeScan(this);
		// If a tag was found first, isBLEScanning is already false and the task does nothing.
		timer.schedule(new TimerTask() {
			public void run() {
				if (isBLEScanning) {
					stopLEScan(false);
				}
			}
		}, MAX_SCAN_TIME);
	}

	// Stop Scan!
	private void stopLEScan(boolean connected) {
		Log.d("BLEXX SCAN", "Stopped LE SCAN");
		this.isBLEScanning = false;
		this.bAdapter.stopLeScan(this);
		// SCHEDULE.
		if (!connected && running) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Not after stop(), nor while Bluetooth is off (BT_TURNED_ON scans then) or a
					// tag is connected.
					if (running && bAdapter.isEnabled() && !isTagConnected) {
						startLEScan();
					}
				}
			}, MAX_SCAN_TIME);
		}
	}

	// onLEScan!
	@Override
	public void onLeScan(BluetoothDevice bDevice, int rssi, byte[] scanRecord) {
		Log.d("BLEXX SCAN", String.valueOf(bDevice.getName()));
		// Comparing from the literal side also covers devices that report a null name.
		if ("SensorTag".equals(bDevice.getName())) { // Tag found
			// Passing true schedules no rescan, because a connection attempt follows.
			stopLEScan(true);
			connect(bDevice);
		}
	}

	// BLE Connection, Sensor Activation and Sensor Reading ---------------
	private void connect(final BluetoothDevice bDevice) {

		// Enables sensors one at a time, using a step counter (0 accel, 1 gyro, 2 temp, 3 mag) and
		// chained callbacks. For step 0, the config write triggers onCharacteristicWrite, which
		// reads the data; onCharacteristicRead writes the notify descriptor, and onDescriptorWrite
		// advances to step 1. After the magnetometer's descriptor write the counter reaches 4,
		// every helper returns without a request, and the chain ends.
		BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

			// ------ HELPER FUNCTIONS ------------
			// STATE MACHINE
			private int mState = 0;

			private void reset() {
				mState = 0;
			}

			private void advance() {
				mState++;
			}

			// Enabling MANY SENSORS
			private void enableNextSensor() {
				BluetoothGattCharacteristic characteristic;
				switch (mState) {
				case 0:
					characteristic = accelSensor.getConfigC();
					characteristic.setValue(new byte[] { 1 });
					break;
				case 1:
					characteristic = gyroSensor.getConfigC();
					characteristic.setValue(new byte[] { 0x03 });
					break;
				case 2:
					characteristic = tempSensor.getConfigC();
					characteristic.setValue(new byte[] { 1 });
					break;
				case 3: 
					characteristic = magSensor.getConfigC();
					characteristic.setValue(new byte[] { 1 });
					break;
				default:
					return;
				}
				// The next request is issued only from the callback of this one, so GATT
				// operations never overlap.
				mGatt.writeCharacteristic(characteristic);
			}

			// Reading MANY SENSORS
			private void readNextSensor() {
				BluetoothGattCharacteristic characteristic;
				switch (mState) {
				case 0:
					characteristic = accelSensor.getDataC();
					break;
				case 1:
					characteristic = gyroSensor.getDataC();
					break;
				case 2:
					characteristic = tempSensor.getDataC();
					break;
				case 3:
					characteristic = magSensor.getDataC();
					break;
				default:
					return;
				}

				mGatt.readCharacteristic(characteristic);
			}

			// Notification Listener
			private void setNotifyNextSensor() {
				BluetoothGattCharacteristic characteristic;
				switch (mState) {
				case 0:
					characteristic = accelSensor.getDataC();
					break;
				case 1:
					characteristic = gyroSensor.getDataC();
					break;
				case 2:
					characteristic = tempSensor.getDataC();
					break;
				case 3:
					characteristic = magSensor.getDataC();
					break;
				default:
					return;
				}

				// Enabling local notifications
				mGatt.setCharacteristicNotification(characteristic, true);

				// Enabling remote notifications
				BluetoothGattDescriptor desc = characteristic
						.getDescriptor(CONFIG_DESCRIPTOR);
				desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mGatt.writeDescriptor(desc);
			}

			// Tag Connection
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				if (newState == BluetoothGatt.STATE_CONNECTED) { // Connected
					Log.i("BLEXX STATE", bDevice.getName() + ": Connected");
					isTagConnected = true;
					mGatt.discoverServices();

				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) { // Disconnected
					Log.i("BLEXX STATE", bDevice.getName() + ": Disconnected");
					isTagConnected = false;
					mGatt.close();
					// Schedules a scan for the tag while running, as a scan that found none does.
					stopLEScan(false);
				}
			}

			// Setting Services up
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				// Each recognised service replaces the matching sensor field; a service whose UUID
				// matches none is only logged.
				for (BluetoothGattService service : mGatt.getServices()) {
					if (AccelSensor.isAccel(service.getUuid().toString())) {
						accelSensor = new AccelSensor(service);
					} else if (GyroSensor.isGyro(service.getUuid().toString())) {
						gyroSensor = new GyroSensor(service);
					} else if (IRTempSensor.isIRTemp(service.getUuid()
							.toString())) {
						tempSensor = new IRTempSensor(service);
					} else if (MagSensor.isMag(service.getUuid().toString())) {
						magSensor = new MagSensor(service);
					} else {
						Log.w("TAG WARNING", "Unknown Service");
					}
				}

				// Enabling ALL SENSORS
				reset();
				// Starts the chain at step 0, the accelerometer.
				enableNextSensor();

				// Start Sensor Publisher
				mPublisherService = new PublisherService();
				// Runs alongside the setup chain; sensors whose data characteristic has no value
				// yet are left out of the JSON.
				mPublisherService.start();
			}

			// Enabling Reading..
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				// Status is not checked; the chain moves on whether or not the read succeeded.
				setNotifyNextSensor();
			}

			// After SENSOR ACTIV... // ASk for contents..
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				readNextSensor();
			}

			// After Reading ASK for FUTURE UPDATES...
			@Override
			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				// Moves to the next sensor only after its notification descriptor has been
				// written.
				advance();
				enableNextSensor();
			}
		};

		// Stored in mGatt, which the callback uses instead of its gatt parameter; autoConnect
		// false asks for a direct connection.
		mGatt = bDevice.connectGatt(this.context, false, mGattCallback);
	}

	// ------------------ PUBLISHER SERVICE ------------------
	private class PublisherService extends Thread {

		@Override
		public void run() {

			// Runs until the disconnect callback clears isTagConnected, or a reconnection starts
			// another publisher.
			while (isTagConnected && mPublisherService == this) {

				// Prepare JSON in Memory
				JSONObject data = new JSONObject();

				// Put Accel Data
				if (accelSensor.getDataC().getValue() != null) {
					// Each present sensor adds one nested object, for example
					// {"AccelData":{"X":..,"Y":..,"Z":..}}.
					JSONObject accel = new JSONObject();
					Point3D p3d = accelSensor.getData();
					try {
						accel.put("X", p3d.x);
						accel.put("Y", p3d.y);
						accel.put("Z", p3d.z);
						data.put("AccelData", accel);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Put Gyro Data
				if (gyroSensor.getDataC().getValue() != null) {
					JSONObject gyro = new JSONObject();
					Point3D p3d = gyroSensor.getData();
					try {
						gyro.put("X", p3d.x);
						gyro.put("Y", p3d.y);
						gyro.put("Z", p3d.z);
						data.put("GyroData", gyro);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Put Temperature Data
				if (tempSensor.getDataC().getValue() != null) {
					JSONObject temp = new JSONObject();
					Point3D p3d = tempSensor.getData();
					try {
						// Temperature reuses Point3D, with x as ambient and y as target; z is not
						// sent.
						temp.put("Ambient", p3d.x);
						temp.put("Target", p3d.y);
						data.put("TempData", temp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Put Mag Data
				if (magSensor.getDataC().getValue() != null) {
					JSONObject mag = new JSONObject();
					Point3D p3d = magSensor.getData();
					try {
						mag.put("X", p3d.x);
						mag.put("Y", p3d.y);
						mag.put("Z", p3d.z);
						data.put("MagData", mag);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Empty until at least one data characteristic holds a value, so no update is sent
				// before the first reading.
				if (data.length() > 0) { // Is JSON Filled??
					listener.onSensorTagUpdate(data.toString());
				}

				// Sleeping
				try {
					Thread.sleep(notifyPeriod);
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short; the loop condition alone decides
					// whether publishing goes on.
					e.printStackTrace();
				}
			}
		}
	}
}
