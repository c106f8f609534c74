/*
 * Callbacks through which PhoneStateMonitor forwards service state and signal level.
 */
package com.renraro.swanmobile;

public interface IPhoneStateListener {

	void onServiceStateChanged(int newState);

	void onRSSIChanged(String rssi);
}
