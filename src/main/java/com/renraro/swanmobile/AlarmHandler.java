/*
 * Turns each alarm SMS into a stored record and a visible notification. onStartCommand parses the
 * body with the current time, hands the result to AlarmDbService, keeps it as latestAlarm and
 * posts it; an unreadable body is only logged. A receiver registered in onCreate and removed in
 * onDestroy lets other components show latestAlarm again or cancel the notification. All alarms
 * share one notification id, so each new alarm replaces the one before.
 */
package com.renraro.swanmobile;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

/**
 * Takes the alarms that SMS_Receive hands on ("SMS_NewAlarm"): stores each through AlarmDbService
 * and shows it as a notification that opens AlarmDetailsMain, with the notify sound when sound is
 * on. ALARMHANDLER_EXTRA_INFO ("Alarm_Update") shows the latest alarm again or removes it.
 */
public class AlarmHandler extends Service {

	/**
	 * Read with valueOf from the "Alarm_Update" string extra, so a sender must pass one of these
	 * exact names; null or any other text throws.
	 */
	public enum AlarmVisibility {
		SHOW_PENDING_WITHSOUND,
		REMOVE_PENDING,
		REMOVE_WITHSOUND
	}

	/**
	 * Kept in memory only; after the service is recreated, SHOW_PENDING_WITHSOUND does nothing
	 * until a new alarm arrives.
	 */
	private Alarm_Message latestAlarm;
	private MediaPlayer mediaPlayer;

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (AlarmVisibility.valueOf(intent.getStringExtra("Alarm_Update"))) {
				case SHOW_PENDING_WITHSOUND:
					if (latestAlarm != null) {
						showAlarm(latestAlarm);
					}
					break;
				case REMOVE_PENDING:
					Notification.getNotificationManager(context).cancel(SwanMobile.SWANMOBILE_ALARM_NOTIFICATION_ID);
					break;
				case REMOVE_WITHSOUND:
					Notification.getNotificationManager(context).cancel(SwanMobile.SWANMOBILE_ALARM_NOTIFICATION_ID);
					playSound();
					break;
			}
		}
	};

	@Override
	public void onCreate() {
		registerReceiver(updateReceiver, new IntentFilter("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts can deliver a null intent, hence this check.
		SMS_Message sms = (intent == null) ? null : intent.<SMS_Message>getParcelableExtra("SMS_NewAlarm");

		if (sms != null) {
			Alarm_Message alarm = Alarm_Message.parse(sms.Messagebody, System.currentTimeMillis());

			if (alarm == null) {
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Alarm not readable: " + sms.Messagebody);
			} else {
				Intent store = new Intent(this, AlarmDbService.class);
				store.putExtra("storeAlarm", alarm);
				startService(store);

				latestAlarm = alarm;
				showAlarm(alarm);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, which keeps the
		// update receiver registered.
		return START_STICKY;
	}

	private void showAlarm(Alarm_Message alarm) {
		Intent details = new Intent(this, AlarmDetailsMain.class);
		details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm. The
		// details screen reloads everything from the database, so it needs no per-alarm extras.
		PendingIntent open = PendingIntent.getActivity(this, 0, details, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SwanMobile.SWANMOBILE_ALARM_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.alert);
		builder.setContentTitle(alarm.Name);
		builder.setContentText(alarm.Address + ": " + alarm.Text);
		builder.setContentIntent(open);
		Notification.getNotificationManager(this).notify(SwanMobile.SWANMOBILE_ALARM_NOTIFICATION_ID, builder.build());

		playSound();
	}

	private void playSound() {
		// Sound counts as on when the preference was never set.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Settings.PREF_SOUND_CHK_BOX, true)) {
			return;
		}
		try {
			if (mediaPlayer != null) {
				// Releasing the old player first keeps at most one player alive; a sound still
				// playing is cut off.
				mediaPlayer.release();
			}
			// MediaPlayer.create returns null when it fails; start then throws, and the catch
			// below logs it.
			mediaPlayer = MediaPlayer.create(this, R.raw.notify);
			mediaPlayer.start();
		} catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(updateReceiver);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
