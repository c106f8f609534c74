/*
 * Turns the battery broadcast into a whole percentage and a charging flag, and passes both to one
 * listener from construction until stop() is called.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reports the battery level (percent) and whether the phone is charging, from the sticky battery
 * broadcast, until stop().
 */
public class SensorMonitor {

	private final Context context;
	private final BroadcastReceiver batteryReceiver;

	public SensorMonitor(Context context, final ISensorListener listener) {
		this.context = context;
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Level is scaled to percent with integer division, so level 45 of scale 50 gives
				// 90 and 2 of 3 gives 66. A scale of zero or less passes the raw level on
				// unchanged.
				int percent = (scale > 0) ? level * 100 / scale : level;
				// Any nonzero plug type counts as charging, and the default of 0 means unplugged.
				boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

				// Both listener methods receive the same two values, one after the other.
				listener.onBatteryChanged(percent, plugged);
				listener.onBatteryLevelChanged(percent, plugged);
			}
		};
		// The battery action is sticky, so registering delivers the last known battery state soon
		// after construction.
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public void stop() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so
		// stop() can only be called once per monitor.
		context.unregisterReceiver(batteryReceiver);
	}
}
