/*
 * All the work happens in the constructor. It stores or removes CONTACT_NAME, clears
 * CONTACT_PENDING so Contact_Manager may ask again, and broadcasts HIDE_GETCONTACT on
 * CONTACT_CONTROL, which makes Contact reread the name.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The contact person received by SMS (§CONTACT§<name>); an empty name removes it.
 */
public class Contact_Message {

	public Contact_Message(SMS_Message incomingMessage, Context context) {
		// Drops the 9-character prefix by its length, so "§CONTACT§Desk" gives "Desk". A body
		// shorter than the prefix throws.
		String name = incomingMessage.Messagebody.substring("\u00a7CONTACT\u00a7".length());

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (name.equals("")) {
			editor.remove("CONTACT_NAME");
		} else {
			editor.putString("CONTACT_NAME", name);
		}
		editor.putBoolean("CONTACT_PENDING", false);
		editor.commit();

		Intent intent = new Intent();
		intent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
		intent.putExtra("CshowDialog", Contact.DialogStatus.HIDE_GETCONTACT);
		context.sendBroadcast(intent);
	}
}
