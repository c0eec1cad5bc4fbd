package br.ufc.great.sensortag.callbacks;

// Implemented by the app to receive the tag's readings
public interface SensorTagListener {

	/**
	 * Receives each published update as a JSON string.
	 */
	public void onSensorTagUpdate(String json);
}
