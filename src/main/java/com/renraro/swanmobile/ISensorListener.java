/*
 * Callbacks that take a battery level and whether power is plugged in.
 */
package com.renraro.swanmobile;

public interface ISensorListener {

	void onBatteryChanged(int level, boolean plugged);

	void onBatteryLevelChanged(int level, boolean plugged);
}
