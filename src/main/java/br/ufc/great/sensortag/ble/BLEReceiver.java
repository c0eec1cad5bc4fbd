/*
 * Turns Bluetooth adapter state broadcasts into BLEEvent callbacks. receiveItself registers this
 * receiver on the given context for ACTION_STATE_CHANGED. onReceive then passes only the settled
 * ON and OFF states to the handler.
 */
package br.ufc.great.sensortag.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import br.ufc.great.sensortag.ble.BLEEventHandler.BLEEvent;

// Hands the adapter's ON and OFF states to the handler
public class BLEReceiver extends BroadcastReceiver {

	private BLEEventHandler handler;

	public BLEReceiver(BLEEventHandler handler) {
		this.handler = handler;
	}

	// Register for the adapter's state changes
	public void receiveItself(Context context) {
		context.registerReceiver(this, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the extra reads as ERROR and, like STATE_TURNING_ON and
		// STATE_TURNING_OFF, calls nothing, so the handler never sees a transition state.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_ON) {
			handler.onBLEEvent(BLEEvent.BT_TURNED_ON);
		} else if (state == BluetoothAdapter.STATE_OFF) {
			handler.onBLEEvent(BLEEvent.BT_TURNED_OFF);
		}
	}
}
