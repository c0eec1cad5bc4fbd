package br.ufc.great.sensortag.ble;

// Handle wether Bluetooth is ON or OFF
public interface BLEEventHandler {

	public static enum BLEEvent {
		BT_TURNED_ON, BT_TURNED_OFF, BLE
	};

	/**
	 * Receives Bluetooth adapter on and off state changes.
	 */
	public void onBLEEvent(BLEEvent event);
}
