/*
 * Starts listening in the constructor, so monitoring begins as soon as the object exists. It logs
 * each service-state and signal-strength change, then forwards it to the given
 * IPhoneStateListener. stop() unregisters the same listener instance with LISTEN_NONE.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Reports the phone's service state and signal strength, logged, until stop().
 */
public class PhoneStateMonitor {

	private final TelephonyManager telephonyManager;
	private final PhoneStateListener phoneStateListener;

	public PhoneStateMonitor(Context context, final IPhoneStateListener listener) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Service state: " + serviceState.getState());
				}
				// Forwards the raw ServiceState constant, for example STATE_IN_SERVICE or
				// STATE_OUT_OF_SERVICE.
				listener.onServiceStateChanged(serviceState.getState());
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				// getLevel gives a bar level from 0 to 4, passed on as text, so level 3 becomes
				// "3".
				String rssi = Integer.toString(signalStrength.getLevel());
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Signal level: " + rssi);
				}
				listener.onRSSIChanged(rssi);
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public void stop() {
		// Needs the same listener instance that was registered; LISTEN_NONE stops both callbacks.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
}
