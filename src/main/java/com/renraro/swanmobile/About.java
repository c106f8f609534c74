package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the version, licence, IMSI, IP address and IP link state that SwanMobile passes on.
 */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		TextView text = new TextView(this);
		// A missing string extra shows as the text "null", and a missing CT shows as false.
		text.setText("Version: " + intent.getStringExtra("Version")
				+ "\n" + intent.getStringExtra("License")
				+ "\nIMSI: " + intent.getStringExtra("IMSI")
				+ "\nIP: " + intent.getStringExtra("IP")
				+ "\nConnected: " + intent.getBooleanExtra("CT", false));
		setContentView(text);
	}
}
