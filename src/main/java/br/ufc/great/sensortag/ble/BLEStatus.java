package br.ufc.great.sensortag.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class BLEStatus {

	private static BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

	// TRUE if BlueTooth is ON and FALSE, other way
	public static boolean isBTturnedOn() {
		return btAdapter.isEnabled();
	}

	// Not on already? Ask to turn it on!
	public static boolean checkAndEnableBT(Context context) {
		// When off, this only asks the user to enable Bluetooth and returns false.
		if (!isBTturnedOn()) {
			Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Needed when the context is not an Activity.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
			return false;
		}
		return true;
	}
}
