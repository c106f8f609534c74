/*
 * Asks the configured system phone for the contact person by SMS. The CONTACT_PENDING preference
 * keeps it to one request at a time. Each start, if a number is set and nothing is pending, it
 * sends §CONTACT§GET through SMS_Transmit, sets the flag, broadcasts SHOW_GETCONTACT and starts an
 * OnTimeout_Contact timer through Timer_Control. Contact_Message clears the flag when the reply
 * arrives. When the timer's TIMER_CONTROL broadcast arrives, this service broadcasts
 * HIDE_GETCONTACT.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Asks the system phone for the contact person (§CONTACT§GET) and ends the wait when the answer
 * (Contact_Message) or the timer comes.
 */
public class Contact_Manager extends Service {

	private final BroadcastReceiver timeout_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Timer_Message stopTimer = intent.getParcelableExtra("stopTimer");

			// TIMER_CONTROL also carries other traffic (License_Message sends newLicense on it).
			// Those broadcasts have no stopTimer, and checking the Identifier makes only this
			// service's own timer end the wait.
			if ((stopTimer != null) && stopTimer.Identifier.equals("OnTimeout_Contact")) {
				showDialog(Contact.DialogStatus.HIDE_GETCONTACT);
			}
		}
	};

	@Override
	public void onCreate() {
		registerReceiver(timeout_receiver, new IntentFilter("com.renraro.swanmobile.TIMER_CONTROL"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String phonenumber = prefs.getString(Settings.SETTINGS_SYSTEM_PHONE, "");

		// With no number nothing is sent. While a request is pending, further starts do nothing.
		if (!phonenumber.equals("") && !prefs.getBoolean("CONTACT_PENDING", false)) {
			Intent iSMS_TX = new Intent(this, SMS_Transmit.class);
			SMS_Message smsMessage = new SMS_Message();
			smsMessage.Sender = phonenumber;
			smsMessage.Messagebody = "\u00a7CONTACT\u00a7GET";
			smsMessage.Category = SMS_Message.SMSCategory.CONTACT;
			iSMS_TX.putExtra("outSMS", smsMessage);
			startService(iSMS_TX);

			// commit writes the flag synchronously, so the next onStartCommand already sees it.
			prefs.edit().putBoolean("CONTACT_PENDING", true).commit();
			showDialog(Contact.DialogStatus.SHOW_GETCONTACT);

			Timer_Message timerMessage = new Timer_Message();
			timerMessage.Identifier = "OnTimeout_Contact";
			timerMessage.Preference = "CONTACT_PENDING";
			// The timer is also given the name of the pending flag, through Preference.
			timerMessage.Timeout = 120;
			Intent timer = new Intent(this, Timer_Control.class);
			timer.putExtra("startTimer", timerMessage);
			startService(timer);
		}
		// Not restarted if killed; the pending flag lives in preferences, not in the service.
		return START_NOT_STICKY;
	}

	private void showDialog(Contact.DialogStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
		intent.putExtra("CshowDialog", status);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(timeout_receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
