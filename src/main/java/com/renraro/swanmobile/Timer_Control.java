package com.renraro.swanmobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * Runs the timers that the managers start ("startTimer"): when one ends and its preference is still
 * set, the preference is cleared and the timer is broadcast on TIMER_CONTROL as "stopTimer". A new
 * timer with the same Identifier replaces the running one.
 */
public class Timer_Control extends Service {

	private final Handler handler = new Handler();
	private final HashMap<String, Runnable> timers = new HashMap<String, Runnable>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without startTimer, changes nothing.
		final Timer_Message timer = (intent == null) ? null : intent.<Timer_Message>getParcelableExtra("startTimer");

		if (timer != null) {
			// Cancelling the earlier callback means only the newest timer of an Identifier fires.
			Runnable previous = timers.remove(timer.Identifier);
			if (previous != null) {
				handler.removeCallbacks(previous);
			}

			Runnable onTimeout = new Runnable() {
				@Override
				public void run() {
					// The map holds only timers that have not fired yet.
					timers.remove(timer.Identifier);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

					// If the preference was already cleared elsewhere, the timer ends without a
					// broadcast.
					if (prefs.getBoolean(timer.Preference, false)) {
						prefs.edit().putBoolean(timer.Preference, false).commit();

						Intent stop = new Intent();
						stop.setAction("com.renraro.swanmobile.TIMER_CONTROL");
						stop.putExtra("stopTimer", timer);
						sendBroadcast(stop);

						if (LogService.LOG_DEBUG) {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Timer expired: " + timer.Identifier);
						}
					}
				}
			};
			timers.put(timer.Identifier, onTimeout);
			// Timeout is in seconds. The long factor keeps large values from overflowing int: 3
			// gives 3000 ms.
			handler.postDelayed(onTimeout, timer.Timeout * 1000L);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// No timeout fires once the service is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
