package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

/**
 * The licence server's answer to §LIC§SwanMobilePda: §LIC§OK grants the licence, anything else
 * refuses it (the licence timer then ends the wait).
 */
public class License_Message {

	public License_Message(SMS_Message incomingMessage, Context context) {
		// Exact match: any extra text or a different case counts as refused.
		if (incomingMessage.Messagebody.equals("\u00a7LIC\u00a7OK")) {
			Intent intent = new Intent();
			intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
			intent.putExtra("newLicense", true);
			context.sendBroadcast(intent);
		} else {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "License refused: " + incomingMessage.Messagebody);
		}
	}
}
