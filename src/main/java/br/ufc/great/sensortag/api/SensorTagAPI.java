/*
 * Entry points for starting and stopping tag readings and setting their update period.
 */
package br.ufc.great.sensortag.api;

import android.content.Context;

import br.ufc.great.sensortag.callbacks.SensorTagListener;

public interface SensorTagAPI {
    public void start(Context context, SensorTagListener listener);

    public void stop();

    public void setPeriod(int millis);
}
