/*
 * Runs license and setup requests and reacts when they complete or time out. A request comes from
 * the "getLicense" or "getSettings" start extras or from onSetupRequest. GetLicense and GetSetup
 * each start a 120-unit timer through Timer_Control and set a pending flag in shared preferences.
 * They then send the request by SMS through SMS_Transmit, or in IP mode notify the bound
 * ctLinkClientService, and broadcast SETTINGS_CONTROL to show a dialog. Finally they acquire a
 * partial wake lock. timeout_receiver handles TIMER_CONTROL broadcasts: a new license, a new setup
 * or a stop of either request timer releases the lock, updates preferences and broadcasts the
 * matching hide-dialog status.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Vector;

public class Settings_Manager extends Service implements IsettingsManagerSink {
	
	/**
	 * Managed by the add and delete methods; a Vector keeps duplicates, so adding one listener
	 * twice stores it twice and each remove drops one copy.
	 */
	private Vector<IctLinkServerSource> eventlisteners = new Vector<IctLinkServerSource>();
	
	private settingsManagerBinder binder = new settingsManagerBinder();
	private IntentFilter intentFilter;
	private BroadcastReceiver timeout_receiver;
	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	/**
	 * Number of the most recent license or setup request; when a license arrives, settings are
	 * pulled from this number. It stays null until a request is made.
	 */
	private String phonenumber;
	
	//Binding members
	private ctClientSwanMobileService ctLinkClientService;

	//System related variables
	private SharedPreferences prefs;
	/**
	 * Replaced by a fresh prefs.edit() before each group of writes, then committed.
	 */
	private SharedPreferences.Editor editor;

	public class settingsManagerBinder extends Binder {
        
		/**
		 * Records the caller's client service so GetSetup can notify it in IP mode; until some
		 * client binds this way, IP-mode requests reach no one.
		 */
		public Settings_Manager getService(ctClientSwanMobileService service) {
        	ctLinkClientService = service;
			return Settings_Manager.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}
	
	@Override
	public void onCreate() {
		powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running while a request is pending even if the screen turns
		// off.
		wakelock = powermanager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_SM");

		// Not reference counted, so repeated acquire calls from GetLicense and GetSetup are all
		// undone by a single release.
		wakelock.setReferenceCounted(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        timeout_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
            	// Each flag defaults to false when absent, and stopTimer is null when no timer
            	// stop is carried.
            	Timer_Message stopTimer = intent.getParcelableExtra("stopTimer");
            	boolean setup = intent.getBooleanExtra("newSetup", false);
            	boolean setup_from_ip = intent.getBooleanExtra("newSetupFromIP", false);
            	boolean license = intent.getBooleanExtra("newLicense", false);
            	
            	boolean set_evt_disable = false;
            	
        		// Only stops of the two request timers count; the null check comes first, and any
        		// other timer identifier is ignored.
        		if ((stopTimer != null) && 
        			((stopTimer.Identifier.equals("OnTimeout_Settings")) ||
        			(stopTimer.Identifier.equals("OnTimeout_License")))) {
        			set_evt_disable  = true;
        		}
        		
            	// Nothing happens unless at least one of the three triggers is present.
            	if (set_evt_disable || setup || license) {
            		Intent intentsettings = new Intent();
        			intentsettings.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");

	        		if (wakelock.isHeld()) {
	        			wakelock.release();
	        			if (LogService.LOG_DEBUG) {
	        				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock released");
	        			}
	        		}

            		// A valid license clears the pending state and forces SMS mode, so the
            		// GetSetup call below takes its SMS branch.
            		if (license) {
            			editor = prefs.edit();
            			editor.putBoolean("settings_license_valid", true);
            			editor.putBoolean("settings_license_pending", false);
            			editor.putString("settings_use_ip_sms", "SMS");
            			editor.commit();
            			
            			// intentsettings is reused, and each putExtra replaces SshowDialog, so
            			// every broadcast carries only the latest status.
            			intentsettings.putExtra("SshowDialog", Settings.DialogStatus.HIDE_LICENSE);
            			sendBroadcast(intentsettings);

            			//Pull settings
            			GetSetup(phonenumber);
            			
            			if (LogService.LOG_DEBUG) {
            				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New valid License received");
            			}
            		}
            		
            		if (setup) {         			
            			// The extra chooses which timestamp key onNewSetupReceived records.
            			onNewSetupReceived(context, setup_from_ip);
            		}
            		
            		if (set_evt_disable) {
            			intentsettings.putExtra("SshowDialog", Settings.DialogStatus.HIDE_TIMEOUT);
    					sendBroadcast(intentsettings);
            		}
            	}
            }
        };
        
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");

        // Only broadcasts with the TIMER_CONTROL action reach this receiver; it stays registered
        // until onDestroy.
        registerReceiver(timeout_receiver, intentFilter);
        
        if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager created");
		}
	}

	@Override
	public void onDestroy() {
		
		// Released here so the lock never outlives the service.
		if (wakelock.isHeld()) {
			wakelock.release();
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock released");
			}
		}
		
		unregisterReceiver(timeout_receiver);
		
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager service stopped");
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager service started/restarted");
			}

			// When both keys are present, the license request runs first, then the setup request,
			// and phonenumber ends up holding the setup number.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String pull_license = extras.getString("getLicense");
				String pull_setting = extras.getString("getSettings");
				
				if (pull_license != null) {
					GetLicense(pull_license);
					// Stored after the call, so GetLicense itself never reads the new value.
					phonenumber = pull_license;
				}
				
				if (pull_setting != null) {
					GetSetup(pull_setting);
					phonenumber = pull_setting;
				}
			}
				
		} catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Settings Manager service: " + e.getMessage());
		}
		
		return START_STICKY;
	}
	
    public void addSettingsManagerEventListener(IctLinkServerSource origin) {
    	eventlisteners.add(origin);
    }

    public void delSettingsManagerEventListener(IctLinkServerSource origin) {
    	eventlisteners.remove(origin);
    }

	@Override
	public void onSetupRequest(String sender) {
		GetSetup(sender);
		phonenumber = sender; 
	}
	
	private void GetLicense(String sender) {
		
		//Start timer
		Timer_Message timerMessage = new Timer_Message();
		// Must equal the identifier timeout_receiver checks, or the timer stop would be ignored.
		timerMessage.Identifier = "OnTimeout_License";
		timerMessage.Preference = "settings_license_pending";
		timerMessage.Timeout = 120;
		Intent intent = new Intent(this, Timer_Control.class);
		intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		intent.putExtra("startTimer", timerMessage);
		startService(intent);
		
		//Send request
		Intent iSMS_TX = new Intent(this, SMS_Transmit.class);
 		SMS_Message smsMessage = new SMS_Message();
 		smsMessage.Sender = sender;
 		smsMessage.Messagebody = "\u00a7LIC\u00a7SwanMobilePda";
 		smsMessage.Category = SMS_Message.SMSCategory.LIC;
 		// Cleared so SMS_Transmit queues the message instead of skipping it as locally initiated.
 		smsMessage.LocalConfigured[0] = false;
 		iSMS_TX.putExtra("outSMS", smsMessage);
		startService(iSMS_TX);
		
		//Updating management status
		editor = prefs.edit();
		// Marked pending only after the timer and the request are started; the license branch of
		// timeout_receiver clears it.
		editor.putBoolean("settings_license_pending", true);
		editor.commit();
		
		Intent intentsettings = new Intent();
		intentsettings.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		
		//Show status on dialog
		intentsettings.putExtra("SshowDialog", Settings.DialogStatus.SHOW_LICENSE);
		sendBroadcast(intentsettings);
		
		//Acquire wakelock
		wakelock.acquire();
		
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock acquired");
		}
	}
	
	private void GetSetup(String sender) {
		
		//Start timer
		Timer_Message timerMessage = new Timer_Message();
		// Same identifier as the one timeout_receiver matches for setup timeouts.
		timerMessage.Identifier = "OnTimeout_Settings";
		timerMessage.Preference = "settings_setup_pending";
		timerMessage.Timeout = 120;
		Intent intent = new Intent(this, Timer_Control.class);
		intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		intent.putExtra("startTimer", timerMessage);
		startService(intent);
		
		//Updating management status
		editor = prefs.edit();
		editor.putBoolean("settings_setup_pending", true);
		editor.commit();
		
		//Send request
		if (prefs.getString("settings_use_ip_sms", "SMS").equals("IP")) { 
			if (ctLinkClientService != null) {
				ctLinkClientService.onSetupNotification();
			}
		} else {
			Intent iSMS_TX = new Intent(this, SMS_Transmit.class);
	 		SMS_Message smsMessage = new SMS_Message();
	 		smsMessage.Sender = sender;
	 		smsMessage.Messagebody = "Swansetup";
	 		smsMessage.Category = SMS_Message.SMSCategory.SETUP;
	 		// Cleared so SMS_Transmit sends this message instead of skipping it.
	 		smsMessage.LocalConfigured[0] = false;
	 		iSMS_TX.putExtra("outSMS", smsMessage);
			startService(iSMS_TX);
		
		}

		Intent intentsettings = new Intent();
		intentsettings.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		
		//Show status on dialog
		intentsettings.putExtra("SshowDialog", Settings.DialogStatus.SHOW_SETUP);
		sendBroadcast(intentsettings);
		
		//Acquire wakelock
		wakelock.acquire();
		
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock acquired");
		}
	}
	
	/**
	 * ctlClientSetup picks which timestamp key is written: the client key for a setup from IP,
	 * otherwise the plain key.
	 */
	private void onNewSetupReceived(Context context, boolean ctlClientSetup) {
		Intent intentsettings = new Intent();
		intentsettings.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
	
		//Set flag for valid setup
		editor = prefs.edit();

		//ctLink Client
		if (ctlClientSetup) {
			editor.putLong("settings_ctlink_setup_received", System.currentTimeMillis());
		} else {
			editor.putLong("settings_setup_received", System.currentTimeMillis());
		}
		editor.putBoolean("settings_setup_pending", false);
		
		// A pending system request copies its phone into both the system and setup phone keys and
		// clears the flag; otherwise the system phone is copied from PREF_SETUP_PHONE. Missing
		// values become empty strings.
		if (prefs.getBoolean("system_request", false)) {
			editor.putString("settings_system_phone", prefs.getString("system_request_system_phone", ""));
			editor.putString("PREF_SETUP_PHONE", prefs.getString("system_request_system_phone", ""));
			editor.putBoolean("system_request", false);
		} else {
			editor.putString("settings_system_phone", prefs.getString("PREF_SETUP_PHONE", ""));
		}
		// All the writes above are committed together.
		editor.commit();
		
		//Show status on dialog
		intentsettings.putExtra("SshowDialog", Settings.DialogStatus.HIDE_SETUP);
		sendBroadcast(intentsettings);
		
		// The receiver's context is used because this runs from timeout_receiver's onReceive.
		Toast.makeText(context, context.getString(R.string.settings_new_setup), Toast.LENGTH_LONG).show();
		
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New valid Setup received");
		}
	}
}
