package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A setup received by SMS: §SETUP§ keep-alive tick § alive tick § cancel code § postpone code §
 * vibrate § task phone § contact phone § sound reminder § sound duration § PIN. The values are
 * stored and Settings_Manager is told to finish the setup.
 */
public class Setting_Message {

	/**
	 * These keys follow the field order: KEYS[i] takes fields[i + 1], because fields[0] is SETUP.
	 */
	private static final String[] KEYS = {
			Settings.SETTINGS_KEEPALIVE_TICK,
			Settings.SETTINGS_ALIVE_TICK,
			Settings.SETTINGS_CANCEL_CODE,
			Settings.SETTINGS_POSTPONE_CODE,
			Settings.SETTINGS_VIBRATE,
			Settings.SETTINGS_TASK_PHONE,
			Settings.SETTINGS_CONTACT_PHONE,
			Settings.SETTINGS_SOUND_REMIND,
			Settings.SETTINGS_SOUND_DURATION,
			Settings.SETTINGS_PIN };

	public Setting_Message(SMS_Message incomingMessage, Context context) {
		String[] fields = SMS_Message.fields(incomingMessage.Messagebody);

		// The body needs SETUP plus all ten values, and extra fields are ignored. A shorter body
		// stores nothing and sends no broadcast.
		if (fields.length < KEYS.length + 1) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Setup incomplete: " + incomingMessage.Messagebody);
			return;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putString(KEYS[i], fields[i + 1]);
		}
		// commit writes before the broadcast goes out, so its receiver reads the new values.
		editor.commit();

		Intent intent = new Intent();
		intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		intent.putExtra("newSetup", true);
		context.sendBroadcast(intent);
	}
}
