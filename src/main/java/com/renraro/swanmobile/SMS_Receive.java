/*
 * Receives incoming SMS PDUs and joins the parts sent by the first part's sender into one
 * SMS_Message. When that message is valid, the receiver stops the broadcast and passes the message
 * on by category. Alarm messages go to the AlarmHandler service in an intent; every other category
 * is handled by building its message class with the context.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMS_Receive extends BroadcastReceiver 
{	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Bundle sms_bundle = intent.getExtras();
		
		SmsMessage[] sms_array = null;
		SMS_Message custom_sms = null;
		
		Object[] pdus = (Object[]) sms_bundle.get("pdus");

		int arraySize = pdus.length;
		sms_array = new SmsMessage[arraySize];
	
		LogService.getInstance().LogServiceSetContext(context);

		try
		{
			for (int i = 0; i < pdus.length; i++)
			{
				sms_array[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}

			SmsMessage[] tmp_sms_array = null;
			// With no sender address no parts are kept, and SMS_Message is built from a null
			// array.
			if((sms_array[0].getDisplayOriginatingAddress() == null) || (sms_array[0].getDisplayOriginatingAddress().equals("")))
			{
				tmp_sms_array = null;
			}
			else
			{
				// Two passes: the first counts the matching parts to size the array, the second
				// copies them in order. With addresses X, X, Y the count is 2 and parts 0 and 1
				// are kept; part 0 always matches itself.
				int count = 0;
				for(int i = 0; i < arraySize; i++)
				{
					if (sms_array[0].getDisplayOriginatingAddress().equals(sms_array[i].getDisplayOriginatingAddress()))
						count++;
				}
				
				tmp_sms_array = new SmsMessage[count];
				count = 0;
				for(int i = 0; i < arraySize; i++)
				{
					if (sms_array[0].getDisplayOriginatingAddress().equals(sms_array[i].getDisplayOriginatingAddress()))
					{
						tmp_sms_array[count] = sms_array[i];
						count++;
					}
				}
			}
			
			custom_sms = new SMS_Message(tmp_sms_array);
		}
		catch(Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS Receive Error: "+e.getMessage());
		}
		
		// An invalid message, or a parse that threw, leaves the broadcast running for other
		// receivers.
		if((custom_sms != null) && (custom_sms.Valid == true))
		{
			// abortBroadcast keeps an ordered SMS broadcast from reaching lower-priority
			// receivers.
			abortBroadcast();
			
			if(LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New SMS Received: "+custom_sms.Sender+": "+custom_sms.Messagebody);
			
			switch(custom_sms.Category)
			{
				case CONTACT: new Contact_Message(custom_sms,context);break;
				case SETUP: new Setting_Message(custom_sms,context);break;
				case GRP: new Group_Message(custom_sms, context);break;
				case LIC: new License_Message(custom_sms, context); break;
				case SYS: new System_Message(custom_sms, context); break;
				case ALARM:	Intent alarmIntent = new Intent(context,AlarmHandler.class);
							alarmIntent.setAction("com.renraro.swanmobile.SMS_RECEIVE");
							alarmIntent.putExtra("SMS_NewAlarm", custom_sms);
							context.startService(alarmIntent);
							break;
			}
		}	
	}
}
