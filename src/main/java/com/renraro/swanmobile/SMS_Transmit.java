/*
 * Queues outgoing SMS_Message objects handed in by start intents and sends them one at a time as
 * text messages. onStartCommand reads the "outSMS" extra and, unless the message's
 * LocalConfigured[0] flag is set, sendSMS appends it to pSMS_TX_Array. A runnable on hSendSMS
 * first runs 100 ms after onCreate and then reposts itself every 1000 ms. Each run takes the head
 * of the queue and hands it to a worker thread that sends it through SmsManager as a multipart
 * message. Two receivers registered in onCreate and unregistered in onDestroy log the result codes
 * of the sent and delivered broadcasts.
 */
package com.renraro.swanmobile;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SMS_Transmit extends Service {
	
	//Service related members
	private ArrayList<SMS_Message> pSMS_TX_Array = new ArrayList<SMS_Message>();
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * the service.
	 */
	private Handler hSendSMS = new Handler();
	
	private BroadcastReceiver sendReceiver;
	private BroadcastReceiver deliveredReceiver;
	
	/**
	 * Action strings for the per-part PendingIntents; they must match the IntentFilters registered
	 * in onCreate or the receivers never fire.
	 */
	private String SENT = "SMS_SENT";
	private String DELIVERED = "SMS_DELIVERED";
	
	private Runnable rSendSMS = new Runnable() {

		@Override
		public void run() {
			// Reposting first keeps the one-second loop alive even if the code below throws; only
			// removeCallbacks in onDestroy stops it. At most one message leaves per tick, so a
			// queue of five drains in about five seconds.
			hSendSMS.postDelayed(rSendSMS, 1000);
			
			if(!pSMS_TX_Array.isEmpty())
			{
				// Captured as final so the worker thread keeps its reference after the message is
				// removed from the queue below.
				final SMS_Message pSMS_Message = pSMS_TX_Array.get(0);
	
				Thread sms_send_thread = new Thread(new Runnable() { 
					
					@Override
					public void run() {
						SmsManager smsManager = SmsManager.getDefault();
						
						// divideMessage splits the body into chunks that each fit one SMS; a short
						// body yields a single part.
						ArrayList<String> parts = smsManager.divideMessage(pSMS_Message.Messagebody);
						int numParts = parts.size();
				        
						// The multipart API pairs these intents with the parts by index, so each
						// list gets exactly one entry per part.
						ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(numParts);
				        ArrayList<PendingIntent> deliverIntents = new ArrayList<PendingIntent>(numParts);
	
						// The parts are joined back together only for the debug log line.
						String message = "";
						for (int i = 0; i < numParts; i++) {
							sentIntents.add(PendingIntent.getBroadcast(SMS_Transmit.this, 0, new Intent(SENT), 0));
				            deliverIntents.add(PendingIntent.getBroadcast(SMS_Transmit.this, 0, new Intent(DELIVERED), 0));
				            message += parts.get(i);
				        }
						
						try {
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", 
										"SMS Transmitting: " + pSMS_Message.Sender + ": " + message);
							}

							// The send happens only when SEND_SMS is granted; otherwise nothing is
							// sent or logged, and the message is gone because it was already
							// dequeued.
							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS) ==
								PackageManager.PERMISSION_GRANTED) {
								
							// The destination is the message's Sender field. Only the sent intents
							// are passed, so the sent results are reported to sendReceiver.
							smsManager.sendMultipartTextMessage(pSMS_Message.Sender, null, parts, sentIntents, null);
							
							if (LogService.LOG_DEBUG) {
								// This log means the call returned without throwing, not that the
								// network accepted the message.
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send succes");
							}
						}
						} catch (Exception e) {
							// Any exception from logging, the permission check or the send ends
							// here; the message is not requeued.
							LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS send failed :" + e.getMessage());
						}
						
					}
					
				});
				sms_send_thread.start();
				
				// Dequeued as soon as the worker starts, whatever the send outcome, so a failed
				// message is never retried.
				pSMS_TX_Array.remove(0);
			}
		}
	};
	
	@Override
	public void onCreate() {
			
		// Clears any earlier post so only one polling loop runs; the first tick comes after 100
		// ms, then each tick reposts after 1000 ms.
		hSendSMS.removeCallbacks(rSendSMS);
		hSendSMS.postDelayed(rSendSMS, 100);

		//*---when the SMS has been sent---*
	    sendReceiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // getResultCode holds the outcome set for the broadcast; codes not listed here are
	            // ignored without a log line.
	            switch (getResultCode())
	            {
	                case Activity.RESULT_OK:
	                	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_OK");
	                    break;
	                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_GENERIC_FAILURE");
	                    break;
	                case SmsManager.RESULT_ERROR_RADIO_OFF:
	                	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_RADIO_OFF");
	                    break;
	                case SmsManager.RESULT_ERROR_NULL_PDU:
	                	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_NULL_PDU");
	                    break;
	                case SmsManager.RESULT_ERROR_NO_SERVICE:
	                	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS send result RESULT_ERROR_NO_SERVICE");
	                    break;
	            }
	        }
	    };
	    
        // Receives the SENT action fired by the sentIntents built in the worker thread.
        registerReceiver(sendReceiver, new IntentFilter(SENT));
        
		//---when the SMS has been delivered---
        deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                    	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS delivered result RESULT_OK");
                        break;
                    case Activity.RESULT_CANCELED:
                    	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS delivered result RESULT_CANCELED");
                        break;
                }
            }
        };
        
        // Listens for the DELIVERED action used by the deliverIntents.
        registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
        
        if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Transmit service created");
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the loop discards any queued messages still waiting in the list.
		hSendSMS.removeCallbacks(rSendSMS);
		
		unregisterReceiver(sendReceiver);
		unregisterReceiver(deliveredReceiver);
		
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Transmit service stopped");
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		try {

			// If the intent or its "outSMS" extra is missing, the exception is caught below and
			// logged as a start error.
			SMS_Message pSMS_OutMessage = intent.getExtras().getParcelable("outSMS");
			
			// A true LocalConfigured[0] marks a locally initiated message, which is only logged
			// and never queued.
			if (!pSMS_OutMessage.LocalConfigured[0]) {
				sendSMS(pSMS_OutMessage);
				
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS put on SMS out queue and send");
				}
			} else {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS not send - locally initiated");
				}
			}
			
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Transmit service started/restarted");
			}
				
			} catch (Exception e) {
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting SMS Transmit service: " + e.getMessage());
			}
		
		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// the polling loop in onCreate.
		return START_STICKY;
	}
	
	/**
	 * Only enqueues; the actual send happens on the next rSendSMS tick, up to about a second
	 * later.
	 */
	private void sendSMS(SMS_Message pSMS_Message) {
	
		pSMS_TX_Array.add(pSMS_Message);
		
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS added to SMS TX queue");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Binding is refused, so clients reach this service only through startService.
		return null;
	}
}
