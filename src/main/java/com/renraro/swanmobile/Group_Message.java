/*
 * All the work happens in the constructor. It parses the body with GroupList.parse and broadcasts
 * MY or NOT lists on GROUPLIST_UPDATE as "newGroup"; any other subcategory is only logged.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

/**
 * A group list received by SMS (§GRP§MY§… or §GRP§NOT§…), handed to Group_Manager.
 */
public class Group_Message {

	public Group_Message(SMS_Message incomingMessage, Context context) {
		GroupList groups = GroupList.parse(incomingMessage.Messagebody);

		if (groups.SubCategory.equals("MY") || groups.SubCategory.equals("NOT")) {
			Intent intent = new Intent();
			intent.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
			intent.putExtra("newGroup", groups);
			context.sendBroadcast(intent);
		} else {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Unknown group message: " + incomingMessage.Messagebody);
		}
	}
}
