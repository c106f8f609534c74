/*
 * Creates two notification channels that share one display name: a low-importance one for the
 * running notice and a high-importance one for alarms. It then moves the service to the foreground
 * with an ongoing notification that opens SwanMobile when tapped.
 */
package com.renraro.swanmobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Started in the foreground by SwanMobile: registers the notification channels the app posts on and
 * keeps the running notification up while SwanMobile runs.
 */
public class Start_SwanMobile_Service extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists keeps that channel, so repeating this on each
		// start command adds no duplicates.
		manager.createNotificationChannel(new NotificationChannel(SwanMobile.SWANMOBILE_CONNECTION_CHANNEL_ID,
				getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW));
		manager.createNotificationChannel(new NotificationChannel(SwanMobile.SWANMOBILE_ALARM_CHANNEL_ID,
				getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH));

		// ACTION_MAIN with the launcher category matches the intent the launcher uses to start
		// SwanMobile.
		Intent restart_swanmobile = new Intent(this, SwanMobile.class);
		restart_swanmobile.setAction(Intent.ACTION_MAIN);
		restart_swanmobile.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent swanmobileIntent = PendingIntent.getActivity(this, 0, restart_swanmobile, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder pn = new NotificationCompat.Builder(this, SwanMobile.SWANMOBILE_CONNECTION_CHANNEL_ID);
		pn.setSmallIcon(R.drawable.tunstall_started);
		pn.setContentTitle(getString(R.string.notification_content_title));
		pn.setContentText(getString(R.string.notification_content_swanmobile));
		pn.setOngoing(true);
		pn.setPriority(NotificationCompat.PRIORITY_LOW);
		pn.setContentIntent(swanmobileIntent);
		// The notification ID is shared with SwanMobile, so a later notify with the same ID
		// replaces this notice instead of adding another.
		startForeground(SwanMobile.SWANMOBILE_RUNNING_NOTIFICATION_ID, pn.build());

		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SwanMobile services started");
		}
		// START_STICKY asks the system to recreate the service after it is killed and to call this
		// method again with a null intent. The intent is never read here, so that case takes the
		// same path.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
