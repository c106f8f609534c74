/*
 * Shows the stored CONTACT_NAME preference, or the idle text when none is stored. It rereads the
 * preference whenever a CONTACT_CONTROL broadcast arrives, whatever extras that broadcast carries.
 * Starting Contact_Manager in onCreate asks for a new contact on each creation.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Shows the contact person and asks Contact_Manager for the current one.
 */
public class Contact extends Activity {

	/**
	 * Sent in the "CshowDialog" extra by Contact_Manager and Contact_Message; this activity
	 * refreshes its text without reading that value.
	 */
	public enum DialogStatus {
		SHOW_GETCONTACT,
		HIDE_GETCONTACT
	}

	private TextView contactText;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showContact();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contactText = new TextView(this);
		setContentView(contactText);
		showContact();

		// Registered in onCreate and removed in onDestroy, so only a live activity is updated.
		registerReceiver(receiver, new IntentFilter("com.renraro.swanmobile.CONTACT_CONTROL"));
		startService(new Intent(this, Contact_Manager.class));
	}

	private void showContact() {
		contactText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("CONTACT_NAME", getString(R.string.contact_person_idle)));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
