/*
 * Defines the app's settings screen, loaded from an XML preference resource, and the public key
 * strings and battery thresholds that go with it. onCreate loads the screen and sets which
 * preferences are enabled from stored flags. It also wires click handlers that send SMS setup or
 * license requests, build a local IP setup message, switch a simple SMS mode on or off, or
 * broadcast connect and disconnect commands. A receiver registered for the activity's whole life
 * listens for SETTINGS_CONTROL broadcasts and shows or dismisses one shared progress dialog,
 * wait_dialog, which the three Show*Dialog methods also reuse. Between onResume and onPause the
 * activity listens for preference changes and routes each changed key to summary refreshes, a PIN
 * check activity, logging flags or an overlay permission request.
 */
package com.renraro.swanmobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Date;

/**
 * The activity is its own SharedPreferences change listener, but only while resumed. The public
 * constants are key strings and limits that this class reads and writes, and their public
 * visibility lets other classes share the same keys.
 */
public class Settings  extends PreferenceActivity 
						implements SharedPreferences.OnSharedPreferenceChangeListener
{
		
	// Settings identifiers - Internal
	public static final String 		SETTINGS_USE_VOIP					= "settings_use_voip";
	public static final String 		SETTINGS_USE_DHCP					= "settings_use_dhcp";
	public static final String 		SETTINGS_CRYPTO						= "settings_crypto";
	public static final String 		SETTINGS_WLAN_SSID					= "settings_wlan_ssid";
	public static final String 		SETTINGS_OWN_IP						= "settings_own_ip";
	public static final String 		SETTINGS_OWN_MASK					= "settings_own_mask";
	public static final String 		SETTINGS_OWN_DEFAULT_GATEWAY		= "settings_own_default_gateway";
	public static final String 		SETTINGS_USE_LICENSING				= "settings_use_licensing";
	public static final String 		SETTINGS_PIN						= "settings_pin";
	public static final String 		SETTINGS_SIP_USERNAME				= "settings_sip_username";
	public static final String 		SETTINGS_SIP_PASSWORD				= "settings_sip_password";
	public static final String 		SETTINGS_SIP_DOMAIN					= "settings_sip_domain";
	public static final String 		SETTINGS_SIP_DEFAULT_GATEWAY		= "settings_sip_default_gateway";	
	public static final String 		SETTINGS_UNIT_PHONE					= "settings_unit_phone";
	public static final String 	 	SETTINGS_SETUP   					= "settings_setup";
	public static final String 	 	SETTINGS_MENU   					= "settings_menu";
	public static final String      SETTINGS_KEEPALIVE_TICK   			= "settings_keepalive_tick";	
	public static final String      SETTINGS_NATIVE_ALIVE_TICK   		= "settings_native_alive_tick";	
	public static final String      SETTINGS_ALIVE_TICK   				= "settings_alive_tick";
	public static final String      SETTINGS_VIBRATE					= "settings_vibrate";
	public static final String      SETTINGS_HANG						= "settings_hang";
	public static final String      SETTINGS_SOUND_REMIND				= "settings_soundrem";
	public static final String      SETTINGS_SOUND_DURATION				= "settings_sounddur";
	public static final String      SETTINGS_LOW_BATT_LEVEL				= "settings_low_batt_level";
	public static final String      SETTINGS_WARNING_BATT_LEVEL			= "settings_warning_batt_level";
	public static final String      SETTINGS_OK_BATT_LEVEL				= "settings_ok_batt_level";
	
	// Defaults
	public static final String DEFAULT_PIN								= "1234";	
	/**
	 * This is the same literal that GetIPSetup compares the entered system address against when it
	 * picks between its two message layouts.
	 */
	public static final String DEFAULT_IP								= "0.0.0.0";	
	
	// KEEPALIVE 
	public static final String      SETTINGS_SYSTEM_PHONE				= "settings_system_phone";
	public static final String      SETTINGS_SYSTEM_IP					= "settings_system_ip";	
	public static final String      SETTINGS_SYSTEM_IP_PORT				= "settings_system_ip_port";	
	public static final String      SETTINGS_SYSTEM_UDP_PORT			= "settings_system_udp_port";	
	
	
	// Logging
	public static final String      SETTINGS_FILELOG_ENABLED			= "settings_filelog_enabled";	
	public static final String      SETTINGS_AHLOG_ENABLED				= "settings_ahlog_enabled";	
	public static final String      SETTINGS_MEMORYLOG_ENABLED			= "settings_memorylog_enabled";	
	public static final String      SETTINGS_PHONELOG_ENABLED			= "settings_phonelog_enabled";	
	public static final String      SETTINGS_SENSORLOG_ENABLED			= "settings_sensorlog_enabled";	
	
	public static final String      SETTINGS_LOG_GLOBAL_ENABLED			= "settings_log_global_enabled";
	
	public static final String      SETTINGS_LOCATION_TYPE				= "settings_location_type";	
	public static final String      SETTINGS_UDP_TCP					= "settings_udp_tcp";	
	public static final String      SETTINGS_CANCEL_CODE 				= "settings_ccode";
	public static final String      SETTINGS_POSTPONE_CODE 				= "settings_pcode";
		
	
	public static final String      SETTINGS_SETUP_PHONE 				= "settings_sphone";
	public static final String      SETTINGS_TASK_PHONE 				= "settings_tphone";
	public static final String      SETTINGS_CONTACT_PHONE				= "settings_cphone";	
	public static final String      SETTINGS_CONTACT_PIN				= "settings_contact_pin";	
	
	
	/**
	 * Stored as a millisecond timestamp. A value of 0, or a missing key, makes
	 * UpdateSetupReceivedTime show a fixed string instead of a date, and leaving simple mode
	 * writes 0 here on purpose.
	 */
	public static final String      SETTINGS_LAST_SETUP_RECEIVED		= "settings_setup_received";
	public static final String      SETTINGS_LAST_CTLINK_SETUP_RECEIVED	= "settings_ctlink_setup_received";
	/**
	 * Decides whether a setup click calls GetSetup (true) or GetLicense (false or missing).
	 * Turning simple SMS mode on writes true; turning it off writes false.
	 */
	public static final String      SETTINGS_LICENSE_VALID 				= "settings_license_valid";
	/**
	 * While this flag or SETTINGS_SETUP_PENDING is true, a setup click re-shows the waiting dialog
	 * instead of sending a new request, and onResume reopens that dialog.
	 */
	public static final String      SETTINGS_LICENSE_PENDING			= "settings_license_pending";
	public static final String      SETTINGS_SETUP_PENDING				= "settings_setup_pending";
	public static final String      SETTINGS_IP_SETUP_PENDING			= "settings_setup_pending";
	
	/**
	 * Holds "IP" or "SMS". onResume and the dialog receiver test only for an exact "IP", so any
	 * other value, or a missing key, is handled as SMS mode.
	 */
	public static final String    	SETTINGS_USE_IP_SMS					= "settings_use_ip_sms";
	public static final String      SETTINGS_EXTRA_BUTTON 				= "settings_extra_button";
	
	// SysLog 
	public static final String      SETTINGS_SYSLOG_ENABLED				= "settings_syslog_enabled";	
	public static final String      SETTINGS_SYSLOG_IPADDRESS			= "settings_syslog_ipadress";	
	public static final String      SETTINGS_SYSLOG_PORT				= "settings_syslog_port";		
	
	
	// Battery defaults
	public static final int		    BATTERY_LOW 						= 20;
	public static final int		    BATTERY_WARNING 					= 40;
	public static final int		    BATTERY_OK 							= 90;
	public static final int		    BATTRY_FULL 						= 100;
	
	
	// PreferencesIdentifiers - external
	public static final String PREF_PIN_CHK_SETTINGS_BOX				= "PREF_PIN_CHK_SETTINGS_BOX";							
	/**
	 * Each key passed to findPreference here must match a preference key in the settings XML
	 * resource. Otherwise the lookup returns null and the setEnabled, setSummary or getText call
	 * that follows throws.
	 */
	public static final String PREF_LOG_ENABLED 						= "PREF_LOG_ENABLED";								
	public static final String PREF_CTLINK_IPADDRESS					= "PREF_CTLINK_IPADDRESS";							
	public static final String PREF_CTLINK_PORT							= "PREF_CTLINK_PORT";								
	public static final String PREF_CTLINK_UPDATE		        		= "PREF_CTLINK_UPDATE";								
	public static final String PREF_SETUP_UPDATE		        		= "PREF_SETUP_UPDATE";								
	public static final String PREF_DISCONNECT_VIBRATE_SLEEP			= "PREF_DISCONNECT_VIBRATE_SLEEP";					
	public static final String PREF_DISCONNECT_VIBRATE_OFF				= "PREF_DISCONNECT_VIBRATE_OFF";					
	public static final String PREF_DISCONNECT_VIBRATE_OK_BUTTON		= "PREF_DISCONNECT_VIBRATE_OK_BUTTON";				
	public static final String PREF_DISCONNECT_VIBRATE_ON				= "PREF_DISCONNECT_VIBRATE_ON";						
	public static final String PREF_DISCONNECT_NOTIFICATION_DELAY		= "PREF_DISCONNECT_NOTIFICATION_DELAY";				
	public static final String PREF_OWN_PHONE 							= "PREF_OWN_PHONE";								
	public static final String PREF_NFC_REQUIRED_ENABLED 				= "PREF_NFC_REQUIRED_ENABLED";						
	public static final String PREF_NFC_REQUIRED_CHK_BOX				= "PREF_NFC_REQUIRED_CHK_BOX";						
	public static final String PREF_GROUPUPDATE_VIA_DATA_CHK_BOX		= "PREF_GROUPUPDATE_VIA_DATA_CHK_BOX";				
	public static final String PREF_ASSISTANCE_CHK_BOX					= "PREF_ASSISTANCE_CHK_BOX";						
	public static final String PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX		= "PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX";							
	public static final String PREF_SYSTEM_IP_ENABLED 					= "PREF_SYSTEM_IP_ENABLED";						
	public static final String PREF_SHOW_AS_EMERGENCY_ENABLED			= "PREF_SHOW_AS_EMERGENCY_ENABLED";					
	public static final String PREF_PORT_ENABLED 						= "PREF_PORT_ENABLED";								
	public static final String PREF_LOG_ENABLED_CHK_BOX					= "PREF_LOG_ENABLED_CHK_BOX";						
	public static final String PREF_USE_NOTIFICATION_ENABLED			= "PREF_USE_NOTIFICATION_ENABLED";					
	public static final String PREF_USE_NOTIFICATION_CHK_BOX			= "PREF_USE_NOTIFICATION_CHK_BOX";					
	public static final String PREF_VOLUME_SETTING						= "PREF_VOLUME_SETTING";							
	public static final String PREF_SOUND_CHK_BOX						= "PREF_SOUND_CHK_BOX";							
	public static final String PREF_PIN_CHK_BOX							= "PREF_PIN_CHK_BOX";								
	public static final String PREF_SETUP_PHONE							= "PREF_SETUP_PHONE";								
	public static final String PREF_PIN_SETTINGS		        		= "PREF_PIN_SETTINGS";								
	/**
	 * Like the other keys that dimmPreferences reads, this one defaults to true, so its preference
	 * stays enabled until a stored false says otherwise.
	 */
	public static final String PREF_PIN_REQUIRED_ENABLED				= "PREF_PIN_REQUIRED_ENABLED";						
	public static final String PREF_OWN_PHONE_ENABLED					= "PREF_OWN_PHONE_ENABLED";						
	
	
	/**
	 * The application's default shared preferences. onCreate sets this before dimmPreferences
	 * runs, because that method reads flags from it.
	 */
	private SharedPreferences 	prefs;
	/**
	 * Reassigned from prefs.edit() at each write site. Each batch is committed or applied at once
	 * and never held across calls.
	 */
	private SharedPreferences.Editor editor;
	private IntentFilter 		intentFilter;
	
	/**
	 * Holds the last PIN check intent built in UpdatePreferenceSummary.
	 */
	private Intent				intent;
	
	/**
	 * Static, so the value set from the IS_DIMMED extra in the latest onCreate is shared by every
	 * instance and outlives this activity.
	 */
	private static boolean 		isPreferenceDimmed;
	
	/**
	 * Created by the first Show*Dialog call and reused after that, never reset to null. The click
	 * handlers treat null, or a dialog that is not showing, as no request in progress.
	 */
	private ProgressDialog 		wait_dialog;

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy, so broadcasts are handled
	 * even while the activity is paused.
	 */
	private BroadcastReceiver  	timeout_receiver;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Must run before any findPreference call in this class, since every lookup depends on the
        // loaded screen.
        addPreferencesFromResource(R.xml.settings);
        
        // If dimmed flag, then dimm preferences
        boolean use_dimming = getIntent().getBooleanExtra("IS_DIMMED",false);
        isPreferenceDimmed = use_dimming;
        // With no IS_DIMMED extra the argument is false, so the PIN field starts enabled. The
        // other preferences that dimmPreferences touches ignore this argument.
        dimmPreferences(use_dimming);
        
        /**
         * Hide and remove PIN preference !!!!!
         **/
        EditTextPreference editTextPINPreference = (EditTextPreference) findPreference(PREF_PIN_SETTINGS);
        // dimmPreferences has already run above while this preference was still attached, so
        // its lookup found it.
        getPreferenceScreen().removePreference(editTextPINPreference);
        /*
         * Hide PIN preference done!!!
         */
        (this.findPreference(PREF_SETUP_UPDATE)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
           // Sends nothing unless the setup phone field holds text. With no request pending and no
           // visible dialog, it sends a setup request if a license is stored as valid, or a
           // license request first if not. If a request is pending, it only brings back that
           // request's dialog. Returning true marks the click as handled.
           public boolean onPreferenceClick(Preference preference) 
           {
        	   
        	   EditTextPreference editTextPreferenceSetupPhone  = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);  
        	   
        	   // The null test comes before equals so an unset field cannot throw. Text made only
        	   // of spaces still passes.
        	   if ((editTextPreferenceSetupPhone.getText() != null) && !(editTextPreferenceSetupPhone.getText().equals("")))
        	   {
        		   if (!prefs.getBoolean(SETTINGS_SETUP_PENDING, false) && !prefs.getBoolean(SETTINGS_LICENSE_PENDING, false))
        		   {
        			   // A dialog that was never created and one that was dismissed both allow a
        			   // new request. While the dialog is visible the click does nothing, so one
        			   // request cannot be sent twice by tapping.
        			   if (wait_dialog == null)
        			   {
        				   // Example: with SETTINGS_LICENSE_VALID stored true the phone text goes
        				   // to GetSetup. With it false or missing, the same text goes to
        				   // GetLicense.
        				   if (prefs.getBoolean(SETTINGS_LICENSE_VALID, false) == true)
        				   {
        					   GetSetup(editTextPreferenceSetupPhone.getText());
        				   }
        				   else
        				   {
        					   GetLicense(editTextPreferenceSetupPhone.getText());
        				   }
        			   }
        			   // Else check dialog is showing
        			   else
        			   {
        				   if (wait_dialog.isShowing() == false)
        				   {
            				   if (prefs.getBoolean(SETTINGS_LICENSE_VALID, false) == true)
            				   {
            					   GetSetup(editTextPreferenceSetupPhone.getText());
            				   }
            				   else
            				   {
            					   GetLicense(editTextPreferenceSetupPhone.getText());
            				   }
        				   }
        			   }
        		   }
        		   // Different UI for setup & license
        		   else
        		   {
        			   // Both flags can be true at once. Then both dialogs run on the same
        			   // wait_dialog, and the license message, set last, is the one left on
        			   // screen.
        			   if (prefs.getBoolean(SETTINGS_SETUP_PENDING, false) == true)
        				   ShowSetupDialog();
        			   
        			   if (prefs.getBoolean(SETTINGS_LICENSE_PENDING, false) == true)
        				   ShowLicenseDialog();
        		   }
        	   }
        	   // Throw toast - missing Phone
        	   else
        	   {
        		   ShowMissingPhoneToast();
        	   }
        	   
        	   return true;        	   
           }
        });
        (this.findPreference(PREF_CTLINK_UPDATE)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
           // Requires the system address, port and own phone to be non-empty, checked in that
           // order, so only the first missing field gets a toast. Unlike the setup click, only
           // SETTINGS_SETUP_PENDING is checked here, so a pending license request does not block
           // an IP setup.
           public boolean onPreferenceClick(Preference preference) 
           {
        	   
        	   EditTextPreference editTextPreferenceIP_Ad  	 	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
        	   EditTextPreference editTextPreferenceIP_Port  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
        	   EditTextPreference editTextPreferenceOwnPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);        	 
        	   
        	   if ((editTextPreferenceIP_Ad.getText() != null) && !(editTextPreferenceIP_Ad.getText().equals("")))
        	   {
        		   if ((editTextPreferenceIP_Port.getText() != null) && !(editTextPreferenceIP_Port.getText().equals("")))
            	   {
        			   if ((editTextPreferenceOwnPhone.getText() != null) && !(editTextPreferenceOwnPhone.getText().equals("")))
                	   {
	            		   if (!prefs.getBoolean(SETTINGS_SETUP_PENDING, false))
	            		   {
	            			   if (wait_dialog == null)
	            			   {
	            				   // The own phone number is sent as both the sender and a field
	            				   // inside the message body; see GetIPSetup for the two layouts.
	            				   GetIPSetup(editTextPreferenceOwnPhone.getText(),editTextPreferenceIP_Ad.getText(),editTextPreferenceIP_Port.getText());
	            			   }
	            			   // Else check dialog is showing
	            			   else
	            			   {
	            				   if (wait_dialog.isShowing() == false)
	            				   {
	            					   GetIPSetup(editTextPreferenceOwnPhone.getText(),editTextPreferenceIP_Ad.getText(),editTextPreferenceIP_Port.getText());
	            				   }
	            			   }
	            		   }
	            		   // Setup already pending
	            		   else
	            		   {
	            			   if (prefs.getBoolean(SETTINGS_SETUP_PENDING, false) == true)
	            				   ShowIPSetupDialog();
	            		   }
                	   }
        			   else
        			   {
        				   ShowMissingOwnPhoneToast();
        			   }
            	   }
        		   // Throw toast - missing Port
        		   else
        		   {
        			   ShowMissingPortToast();
        		   }
        	   }
        	   // Throw toast - missing IP
        	   else
        	   {
        		   ShowMissingIPAddressToast();
        	   }
        	   
        	   return true;
           }
        });
        
        (this.findPreference(PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
        	// Android toggles a checkbox before it calls its click listener, so isChecked below
        	// already gives the new state the user just chose.
        	public boolean onPreferenceClick(Preference preference) 
            {
        		CheckBoxPreference chk_box = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
      	   
        		// Turning the mode on posts an ongoing notification and disables the six group
        		// setup preferences. It then stores fixed SMS-mode values, stops Settings_Manager,
        		// and hands a locally built SETUP message to Setting_Message, so no remote setup
        		// exchange is needed.
        		if (chk_box.isChecked())
	      	   {
        			// Notification opening SwanMobile
	      		    Intent notificationIntent = new Intent(getApplicationContext(), SwanMobile.class);
	      		    // The MAIN action and LAUNCHER category make a tap reopen the app's launcher
	      		    // activity, and SINGLE_TOP keeps a second copy from starting if that activity
	      		    // is already on top.
	      		    notificationIntent.setAction(Intent.ACTION_MAIN);
	      		    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	      		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    			// The fixed request code 0 with FLAG_UPDATE_CURRENT means turning the mode on
	    			// again reuses the same PendingIntent instead of creating another one.
	    			PendingIntent pending_intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    			
	    		   	// Issue notification 
		    		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),SwanMobile.SWANMOBILE_CONNECTION_CHANNEL_ID);
		    		builder.setSmallIcon(R.drawable.tunstall_started);
		    		builder.setContentTitle(getApplicationContext().getString(R.string.notification_content_title));
		    		builder.setContentText(getApplicationContext().getString(R.string.notification_content_swanmobile));
		    		// Ongoing, so the user cannot swipe the notification away while simple mode is
		    		// on.
		    		builder.setOngoing(true);
		    		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		    		builder.setContentIntent(pending_intent); 
		    		
		    		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    	   	
		    		// The running notification's id. Checking the box again replaces this notification
		    		// rather than adding a second one. onDestroy clears it with cancelAll().
		    		mNotificationManager.notify(SwanMobile.SWANMOBILE_RUNNING_NOTIFICATION_ID, builder.build());
	      		  	
		    		// Dimm all Group preferences
		    		EditTextPreference editTextPreferenceSetupPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
		    		// onResume disables these same six preferences whenever the checkbox is
		    		// checked. Keep the two lists in step, or a preference will be enabled again
		    		// after the activity resumes.
		    		editTextPreferenceSetupPhone.setEnabled(false);
		    		
		    		Preference setupUpdate  	 = findPreference(PREF_SETUP_UPDATE);
		    		setupUpdate.setEnabled(false);
		    		
		    		EditTextPreference editTextPreferenceCTLINK_IpAdress  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
		    		editTextPreferenceCTLINK_IpAdress.setEnabled(false);
		    		
		    		EditTextPreference editTextPreferenceCTLINK_Port  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
		    		editTextPreferenceCTLINK_Port.setEnabled(false);
		    		
		    		EditTextPreference editTextPreferenceOwnPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
		    		editTextPreferenceOwnPhone.setEnabled(false);
		    		
		    		Preference ctlink_update  	 = findPreference(PREF_CTLINK_UPDATE);
		    		ctlink_update.setEnabled(false);
		    		
		    		// Simple SMS mode defaults
		    		editor = prefs.edit();
		    		
		    		// The phone number stored below is the same literal used as the sender of the
		    		// local setup message, so the message's sender matches the stored system
		    		// phone.
		    		editor.putString(SETTINGS_USE_IP_SMS,"SMS");
				    editor.putString(SETTINGS_SYSTEM_PHONE,"+4512345678");
				    // Marks the license valid and clears the pending flag, so no license request
				    // is needed and a pending license dialog cannot come back in this mode. The
				    // access_pin_granted key is used here as a bare literal, with no constant.
				    editor.putBoolean(SETTINGS_LICENSE_VALID,true);
				    editor.putBoolean(SETTINGS_LICENSE_PENDING,false);
				    editor.putBoolean("access_pin_granted",true);
				    
				    // commit writes synchronously, so these values are stored before the service
				    // stop and the local setup message that follow.
				    editor.commit();
				    
				    // Simulate that the setup was received - stop the settings manager
				    Settings.this.stopService(new Intent(getApplicationContext(), Settings_Manager.class));
				    
				    // Here we are sending setup to ourself
	        		SMS_Message message 			= new SMS_Message();
	        		message.Sender 					= "+4512345678";
	        		// Fields are separated by §. The leading § makes the body begin with an empty
	        		// field, and ten values follow the SETUP tag.
	        		message.Messagebody 			= "§SETUP§" + 
	        										  "30§" +
	        										  "30§" +
	        										  "0#§" + 
	        										  "1#§" + 
	        										  "1§" + 
	        										  "+4512345678§" + 
	        										  "+4512345678§" +
	        										  "1§" +
	        										  "1§" +
	        										  "1234";
		    		message.Category				= SMS_Message.SMSCategory.SETUP;
		    		// Sets the same flag that GetIPSetup sets on its SYS message before handing it
		    		// on.
		    		message.LocalConfigured[0]		= true;
		    		
		    		// Fire it up
		    		new Setting_Message(message, Settings.this.getApplicationContext());
		    		
	      		}
	      		else
	      		{
	      			// Allow all preferences
	      			EditTextPreference editTextPreferenceSetupPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
		    		editTextPreferenceSetupPhone.setEnabled(true);
		    		// Clearing the text leaves the field empty, so its summary falls back to the
		    		// default resource string once refreshed below.
		    		editTextPreferenceSetupPhone.setText(null);
		    		
		    		Preference setupUpdate  	 = findPreference(PREF_SETUP_UPDATE);
		    		setupUpdate.setEnabled(true);
		    		
		    		EditTextPreference editTextPreferenceCTLINK_IpAdress  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
		    		editTextPreferenceCTLINK_IpAdress.setEnabled(true);
		    		editTextPreferenceCTLINK_IpAdress.setText(null);
		    		
		    		EditTextPreference editTextPreferenceCTLINK_Port  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
		    		editTextPreferenceCTLINK_Port.setEnabled(true);
		    		editTextPreferenceCTLINK_Port.setText(null);
		    		
		    		EditTextPreference editTextPreferenceOwnPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
		    		editTextPreferenceOwnPhone.setEnabled(true);
		    		editTextPreferenceOwnPhone.setText(null);
		    		
		    		Preference ctlink_update  	 = findPreference(PREF_CTLINK_UPDATE);
		    		ctlink_update.setEnabled(true);
		    		
		    		// Set default stuff
		    		editor = prefs.edit();
		    		
		    		editor.putString(SETTINGS_USE_IP_SMS,"SMS");
				    
				    // Passing null to putString removes the key, so later reads get their
				    // defaults. For example, SETTINGS_SYSTEM_PHONE then reads as whatever default
				    // each caller supplies.
				    editor.putString(SETTINGS_SYSTEM_PHONE,null);
				    editor.putString(Settings.PREF_SETUP_PHONE,null);
				    // Resetting both timestamps to 0 makes the two update preferences show the
				    // fixed string instead of a received date.
				    editor.putLong(SETTINGS_LAST_SETUP_RECEIVED,0);
				    
				    editor.putString(Settings.PREF_CTLINK_IPADDRESS,null);
				    editor.putString(Settings.PREF_CTLINK_PORT,null);
				    editor.putString(Settings.PREF_OWN_PHONE,null);
				    editor.putLong(SETTINGS_LAST_CTLINK_SETUP_RECEIVED,0);
				    
				    // With the license marked invalid, the next setup click in SMS mode goes
				    // through GetLicense before any setup request is sent.
				    editor.putBoolean(SETTINGS_LICENSE_VALID,false);
				    editor.putBoolean(SETTINGS_LICENSE_PENDING,false);
				    
				    editor.commit();
				    
				    // Run after commit so the summary methods read the cleared texts and each
				    // falls back to its default summary string.
				    UpdateSetupSummary();
				    UpdateSetupIPAddressSummary();
				    UpdateSetupIPPortSummary();
				    UpdateSetupOwnPhoneSummary();
	      		}
	      		
        	   return true;
            }
        });
        
        (this.findPreference(PREF_GROUPUPDATE_VIA_DATA_CHK_BOX)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
        	// Broadcasts a connection command on IP_CONNECT_CONTROL: DISCONNECT_NOW when the box
        	// has just been checked, CONNECT_NOW when it has just been unchecked. onResume enables
        	// this checkbox only in IP mode.
        	public boolean onPreferenceClick(Preference preference) 
            {
        		CheckBoxPreference chk_box = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
      	   
        		if (chk_box.isChecked())
	      	   	{
        			// Tell SwanMobile to disconnect now
	    		   	Intent intent = new Intent();
					intent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
					// The enum value travels as a Serializable extra, so a receiver has to read it
					// with getSerializableExtra under the key connectionUpdate.
					intent.putExtra("connectionUpdate", SwanMobile.ConnectionState.DISCONNECT_NOW);
					sendBroadcast(intent);
	      	   	}
	      	   	else
	      	   	{
	      	   	 	// Tell SwanMobile to connect now
	    		   	Intent intent = new Intent();
					intent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
					intent.putExtra("connectionUpdate", SwanMobile.ConnectionState.CONNECT_NOW);
					sendBroadcast(intent);
	      	   	}
      	   	
        		return true;
            }
        });
        
        // Receiver for settings dialog control
    	timeout_receiver = new BroadcastReceiver() 
    	{
    	  // Reads the SshowDialog extra, spelled exactly so. The sender must use the same key, and
    	  // anything that is not a DialogStatus, including a missing extra, is ignored. The four
    	  // HIDE cases put the setup phone field back to its mode state and dismiss the dialog.
    	  // The two SHOW cases reopen it only if the matching pending flag is stored true.
    	  @Override
    	  public void onReceive(Context context, Intent intent) 
    	  {
    		  Serializable showDialog = intent.getSerializableExtra("SshowDialog");
    		  EditTextPreference editTextPreferenceSetupPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
    		  
    		  // instanceof is false for null, so a broadcast without the extra reaches no case.
    		  if (showDialog instanceof DialogStatus)
    		  {
    			  switch ((DialogStatus)showDialog)
    			  {
    			  		case HIDE_ALL:
    			  			
    			  			// Restore setup phone state
    			  			if (prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
    	    				{
    	    					editTextPreferenceSetupPhone.setEnabled(false);
    	    				}
    	    				else
    	    				{
    	    					editTextPreferenceSetupPhone.setEnabled(true);
    	    				}
    			  			
    			  			if (wait_dialog != null)
	        			 	{
    			  				// Dismissing leaves the field non-null, so later clicks find a
    			  				// dialog that is not showing and are free to send again.
    			  				wait_dialog.dismiss();
	        			 	}
    			  			break;
    			  			
    			  		case HIDE_LICENSE:
    			  			
    			  			// Restore setup phone state
    			  			if (prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
    	    				{
    	    					editTextPreferenceSetupPhone.setEnabled(false);
    	    				}
    	    				else
    	    				{
    	    					editTextPreferenceSetupPhone.setEnabled(true);
    	    				}
    			  			
    			  			if (wait_dialog != null)
	        			 	{
    			  				wait_dialog.dismiss();
	        			 	}
    			  			break;
    			  			
    			  		 case HIDE_SETUP:
    			  			 
    			  			// Restore setup phone state
    			  			 if (prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
     			  			{
     			  				editTextPreferenceSetupPhone.setEnabled(false);
     			  			}
     			  			else
     			  			{
     			  				editTextPreferenceSetupPhone.setEnabled(true);
     			  			}
    			  			
    			  			if (wait_dialog != null)
	        			 	{
    			  				wait_dialog.dismiss();
	        			 	}
    			  			
    			  			// Only HIDE_SETUP also closes the settings screen. It dismisses the
    			  			// dialog first so it is not left attached to a finishing activity, and
    			  			// onDestroy then unregisters this receiver.
    			  			Settings.this.finish();
    			  			break;
    			  			
    			  		 case HIDE_TIMEOUT:
    			  			 
    			  			// Restore setup phone state
    			  			 if (prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
      			  			{
      			  				editTextPreferenceSetupPhone.setEnabled(false);
      			  			}
      			  			else
      			  			{
      			  				editTextPreferenceSetupPhone.setEnabled(true);
      			  			}
    			  			if (wait_dialog != null)
	        			 	{
    			  				wait_dialog.dismiss();
	        			 	}
    			  			break;
    			  			
    			  		 case SHOW_LICENSE:
    			  			 
    			  			// Shows nothing unless SETTINGS_LICENSE_PENDING is already stored true
    			  			// when the broadcast arrives.
    			  			ShowLicenseDialog();
    			  			break;
    			  			
    			  		 case SHOW_SETUP:
    			  			 ShowSetupDialog();
    			  			break;
    			  }
    		  }
    	  }
    	};
    	
    	intentFilter = new IntentFilter();
    	intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
    	
    	// From API 33 on, a receiver registered at runtime must declare whether it is exported.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    	{
    		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from being delivered to this
    		// receiver.
    		registerReceiver(timeout_receiver, intentFilter, RECEIVER_NOT_EXPORTED);
    	}
    	else
    	{
    		registerReceiver(timeout_receiver, intentFilter);
    	}
    }
    
    /**
     * Only the PIN field follows the dimmed argument. The other seven preferences follow stored
     * flags that default to true. All eight lookups must succeed, so this has to run while the PIN
     * preference is still on the screen.
     */
    private void dimmPreferences(boolean dimmed) 
    {
    	EditTextPreference editTextPIN 							= (EditTextPreference)getPreferenceScreen().findPreference(PREF_PIN_SETTINGS);
    	CheckBoxPreference checkBoxUseSettingsPIN 						= (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_PIN_CHK_SETTINGS_BOX);
    	EditTextPreference editTextPreferenceOwnPhone 			= (EditTextPreference)getPreferenceScreen().findPreference(PREF_OWN_PHONE);
    	EditTextPreference editTextPreferenceSystemIPAdress 	= (EditTextPreference)getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
    	EditTextPreference editTextPreferenceSystemPort 		= (EditTextPreference)getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
    	CheckBoxPreference checkBoxAssistance 					= (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_ASSISTANCE_CHK_BOX);
    	CheckBoxPreference checkBoxLog 							= (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_LOG_ENABLED_CHK_BOX);
    	CheckBoxPreference checkBoxUseNotification 				= (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_USE_NOTIFICATION_CHK_BOX);
    	
    	// Invert stuff
    	editTextPIN.setEnabled(!dimmed);
    	// The flag names don't always match the preference they control. For example, the settings
    	// PIN checkbox follows PREF_PIN_REQUIRED_ENABLED and the log checkbox follows
    	// PREF_LOG_ENABLED.
    	checkBoxUseSettingsPIN.setEnabled(prefs.getBoolean(PREF_PIN_REQUIRED_ENABLED,true));
    	editTextPreferenceOwnPhone.setEnabled(prefs.getBoolean(PREF_OWN_PHONE_ENABLED,true));
    	editTextPreferenceSystemIPAdress.setEnabled(prefs.getBoolean(PREF_SYSTEM_IP_ENABLED,true));
    	editTextPreferenceSystemPort.setEnabled(prefs.getBoolean(PREF_PORT_ENABLED,true));
    	checkBoxAssistance.setEnabled(prefs.getBoolean(PREF_SHOW_AS_EMERGENCY_ENABLED,true));
    	checkBoxLog.setEnabled(prefs.getBoolean(PREF_LOG_ENABLED,true));
    	checkBoxUseNotification.setEnabled(prefs.getBoolean(PREF_USE_NOTIFICATION_ENABLED,true));
    }
    
    /**
     * Each of these four helpers shows a long toast naming one missing input. The click handlers
     * call at most one of them per click.
     */
    private void ShowMissingPhoneToast()
    {
    	Toast.makeText(Settings.this, getString(R.string.settings_missing_setup_toast), Toast.LENGTH_LONG).show();
    }
    
    private void ShowMissingIPAddressToast()
    {
    	Toast.makeText(Settings.this, getString(R.string.settings_missing_ipsetup_toast), Toast.LENGTH_LONG).show();
    }
    
    private void ShowMissingPortToast()
    {
    	Toast.makeText(Settings.this, getString(R.string.settings_missing_portsetup_toast), Toast.LENGTH_LONG).show();
    }
    
    private void ShowMissingOwnPhoneToast()
    {
    	Toast.makeText(Settings.this, getString(R.string.settings_missing_ownphone_toast), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Does nothing unless SETTINGS_SETUP_PENDING is stored true. In that case it disables the
     * setup phone field and shows the shared dialog with the setup message. onResume calls this so
     * a pending request's dialog comes back after the user returns to the screen.
     */
    private void ShowSetupDialog()
    {
    	if (prefs.getBoolean(SETTINGS_SETUP_PENDING, false) == true)
        {
            // Editpreference
            EditTextPreference editTextPreference  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
         
            // Disable setup update
            editTextPreference.setEnabled(false);
        	
        	// Show Dialog UI
			if (wait_dialog == null)
			{
				wait_dialog = new ProgressDialog(Settings.this);
			}
			
			wait_dialog.setMessage(getString(R.string.settings_get_setup));
			wait_dialog.setIndeterminate(false);
			// Cancelable, so the back key closes the dialog without clearing the pending flag. The
			// next setup click then brings the dialog back instead of sending a new request.
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
        }
    }
    
    /**
     * Same steps as ShowSetupDialog, but it is gated on SETTINGS_LICENSE_PENDING and sets the
     * license message on the shared dialog.
     */
    private void ShowLicenseDialog()
    {
    	if (prefs.getBoolean(SETTINGS_LICENSE_PENDING, false) == true)
        {
            // Editpreference
            EditTextPreference editTextPreference  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
         
            // Disable setup update
            editTextPreference.setEnabled(false);
        	
        	// Show Dialog UI
			if (wait_dialog == null)
			{
				wait_dialog = new ProgressDialog(Settings.this);
			}
			
			wait_dialog.setMessage(getString(R.string.settings_get_license));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
        }
    }
    
    /**
     * Gated on the same setup pending flag and shows the same setup message as ShowSetupDialog. It
     * also disables the SMS setup phone field while the IP request waits.
     */
    private void ShowIPSetupDialog()
    {
    	if (prefs.getBoolean(SETTINGS_SETUP_PENDING, false) == true)
        {
            // Editpreference
            EditTextPreference editTextPreference  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
         
            // Disable setup update
            editTextPreference.setEnabled(false);
        	
        	// Show Dialog UI
			if (wait_dialog == null)
			{
				wait_dialog = new ProgressDialog(Settings.this);
			}
			
			wait_dialog.setMessage(getString(R.string.settings_get_setup));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
        }
    }
    
    /**
     * Builds a SYS message locally, with the owner phone as its sender, and hands it to
     * System_Message instead of sending it over the network. The two bodies differ only in the
     * fields after the address, and both end with the same trailing fields.
     */
    private void GetIPSetup(String owner_phone, String system_ip, String system_port)
    {
    	SMS_Message message 	= new SMS_Message();
		message.Sender 			= owner_phone;
		
		// system_ip is non-null here because the click handler checks it first. Only this exact
		// literal selects the UDP layout, which puts 8888 where the other layout puts the entered
		// port.
		if (system_ip.equals("0.0.0.0"))
		{
	    	message.Messagebody 	= "§SYS§CON§" + 
		    						owner_phone + "§" + 
		    						system_ip + "§" +
		    						"8888§" + 
		    						"UDP§" +
		    						system_port + "§" +
		    						owner_phone +
		    						"§§§§§DHCP_ON§IP§LIC_OFF";
			
		}
		else
		{
			message.Messagebody 	= "§SYS§CON§" + 
									owner_phone + "§" + 
		    						system_ip + "§" +
		    						system_port +"§" +
		    						"TCP§" + 
		    						"7777§" +
		    						owner_phone +
		    						"§§§§§DHCP_ON§IP§LIC_OFF";
		}
		
		message.Category		= SMS_Message.SMSCategory.SYS;
		message.LocalConfigured[0]		= true;
		
		// Fire it up
		new System_Message(message, Settings.this);
    }
    
    
    /**
     * GetSetup and GetLicense differ only in the extra name, getSettings or getLicense, that
     * carries the setup phone number to the Settings_Manager service.
     */
    private void GetSetup(String text)
    {
		Intent settingsManagerIntent = new Intent(this, Settings_Manager.class);
		settingsManagerIntent.putExtra("getSettings", text);
		startService(settingsManagerIntent); 
    }
    
    private void GetLicense(String text)
    {
		Intent settingsManagerIntent = new Intent(this, Settings_Manager.class);
		settingsManagerIntent.putExtra("getLicense", text);
		startService(settingsManagerIntent); 
    }
    
      //Override function for BackButton
	  @Override 
	  public void onBackPressed() 
	  { 
		   // Finishing here ends the activity, so its onDestroy cleanup runs: the receiver is
		   // unregistered, the dialog dismissed and notifications cancelled.
		   finish(); 
	  } 
    
    @Override
    public void onResume() 
    {
    	 EditTextPreference editTextPreferenceSetupPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
    	 Preference setupUpdate  	 = findPreference(PREF_SETUP_UPDATE);
    	  
    	 super.onResume();
    	
    	 // This first pass is overridden by the mode block below, which enables the field in SMS
    	 // mode even while a request is pending. The Show*Dialog calls at the end are what disable
    	 // it again in that case, so that order must stay.
    	 if (!prefs.getBoolean(SETTINGS_SETUP_PENDING, false) && !prefs.getBoolean(SETTINGS_LICENSE_PENDING, false))
	     {
    		 editTextPreferenceSetupPhone.setEnabled(true);
	     }
    	 else
    	 {
    		 editTextPreferenceSetupPhone.setEnabled(false);
    	 }
    	 
    	
    	
    	 // Preferences based on IP/SMS mode - Also initial load stuff
    	 CheckBoxPreference chk_box = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
		 
		 // IP mode disables SMS setup and enables the data group-update checkbox. SMS mode, the
		 // default when nothing is stored, does the reverse.
		 if (prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
		 {
			editTextPreferenceSetupPhone.setEnabled(false);
			setupUpdate.setEnabled(false);
			
			chk_box.setEnabled(true);
		 }
		 else
		 {
			 editTextPreferenceSetupPhone.setEnabled(true);
			 setupUpdate.setEnabled(true);
			 
			 chk_box.setEnabled(false);
		 }
		 
		 // Preferences based on chkBox for simplemode
		 chk_box = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
		 
		 // Simple SMS mode overrides both earlier passes by disabling the same six preferences
		 // that the checkbox's click handler disables.
		 if (chk_box.isChecked())
		 {
			 // Dimm all Group preferences
			 EditTextPreference editTextPreferenceSetupPhone_ 	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
			 editTextPreferenceSetupPhone_.setEnabled(false);
			 
			 Preference setupUpdate_  	 = findPreference(PREF_SETUP_UPDATE);
			 setupUpdate_.setEnabled(false);
    		
			 EditTextPreference editTextPreferenceCTLINK_IpAdress  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
			 editTextPreferenceCTLINK_IpAdress.setEnabled(false);
    		
			 EditTextPreference editTextPreferenceCTLINK_Port  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
			 editTextPreferenceCTLINK_Port.setEnabled(false);
    		
			 EditTextPreference editTextPreferenceOwnPhone  	 = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
			 editTextPreferenceOwnPhone.setEnabled(false);
			 
			 Preference ctlink_update  	 = findPreference(PREF_CTLINK_UPDATE);
			 ctlink_update.setEnabled(false);
		 }
		 
    	 // Updat preferencesSummary
		 UpdatePreferenceSummary("",prefs);
		 
		 // Register listener
		 getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		 
		 // Brings back the waiting dialog for a request still pending, for example after the
		 // activity was recreated.
		 ShowSetupDialog();
		 ShowLicenseDialog();
    }
    
    @Override
    protected void onPause() 
    {
    	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Preference paused ..."); 
       	super.onPause();
        // Unregistered here to match the registration in onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onDestroy()
    {
    	if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Preference destroyed ..."); 

    	//Disable broadcast
    	unregisterReceiver(timeout_receiver);
    	
    	// Dismissing keeps the dialog's window from outliving the activity.
    	if (wait_dialog != null) wait_dialog.dismiss();
    	
    	// Remove notifications
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // cancelAll removes every notification this app has posted, not only the simple-mode one.
	    notificationManager.cancelAll();
    	
    	// Then call super
    	super.onDestroy();
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	{
		// The parameter shadows the prefs field. Both refer to the default shared preferences
		// whose changes this activity listens to.
		UpdatePreferenceSummary(key,prefs);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		 
		 // Request 4321 is the PIN check that starts when the PIN checkbox is unchecked. The box
		 // stays unchecked only when a non-empty entered PIN equals a non-empty stored PIN. A null
		 // PIN, an empty one or a mismatch checks the box again and shows a wrong-PIN toast.
		 // Example: with 5678 stored, entering 5678 keeps PIN off, while entering 1111 turns it
		 // back on. Other request codes, including 47122, go to the default case.
		 super.onActivityResult(requestCode, resultCode, data);
		
		 switch(requestCode)
		 {
		 	case 4321: 
		 		
		 		 String PIN 	   		= data.getStringExtra("PIN");
		 		 
		 		 if (PIN != null)
				 {
		 			 // Check PIN 
		 			if ((PIN.equals("")) || prefs.getString(SETTINGS_PIN,SwanMobile.STATIC_PIN_CODE_START).equals(""))
					{
		 				CheckBoxPreference checkBoxUsePIN = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
		 				// This result arrives before onResume registers the listener again, so
		 				// setting the box here doesn't reach onSharedPreferenceChanged and doesn't
		 				// start the PIN activity a second time.
		 				checkBoxUsePIN.setChecked(true);
		 				Toast.makeText(Settings.this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
		 				return;
					}
					
					 // Existing PIN must match entered PIN
					 if (prefs.getString(SETTINGS_PIN,SwanMobile.STATIC_PIN_CODE_START).equals(PIN))
					 {
						 // Entered PIN is correct
					 }
					 else
					 {
						 // We cannot remove PIN - wrong PIN entered have to accept
						 CheckBoxPreference checkBoxUsePIN = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
						 checkBoxUsePIN.setChecked(true);
						 Toast.makeText(Settings.this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
					 }
				 }
		 		 else
		 		 {
					CheckBoxPreference checkBoxUsePIN = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
	 				checkBoxUsePIN.setChecked(true);
	 				Toast.makeText(Settings.this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
	 				return;
		 		}
		 		
		 	  break;
		 	  
		 	 default:
	             break;
		 }
	}
	
	/**
	 * Both update timestamps are refreshed on every call. An empty key means a full refresh.
	 * Otherwise each key test runs on its own, and at most one matches a real key.
	 */
	private void UpdatePreferenceSummary(String key, SharedPreferences preferences)
	{
		UpdateSetupReceivedTime();
		UpdateIPSetupReceivedTime();
		
		if (key.equals(""))
		{
			UpdateSetupSummary();
			UpdateSetupIPAddressSummary();
			UpdateSetupIPPortSummary();
			UpdateSetupOwnPhoneSummary();
		}
		else
		{
			// UPDATE STUFF FROM SETUPs
			
			if (key.equals(PREF_SETUP_PHONE))
			 {
				 UpdateSetupSummary();
			 }
			
			// Only unchecking needs a PIN. The PIN activity gets a bundle under BackPressed with
			// Allow set to true, and its answer comes back to onActivityResult as request 4321.
			if (key.equals(PREF_PIN_CHK_BOX))
			{
				if (!prefs.getBoolean(PREF_PIN_CHK_BOX, false))
				{
					// PIN needs to match - if it does - allow changing.
					intent = new Intent(Settings.this, PIN.class);
					Bundle bundle_PIN = new Bundle();
					bundle_PIN.putBoolean("Allow", true);
					intent.putExtra("BackPressed", bundle_PIN);
					    		   					    		   					
					startActivityForResult(intent, 4321);
				}
				
			}
			if (key.equals(PREF_SOUND_CHK_BOX))
			{
				if (!prefs.getBoolean(PREF_SOUND_CHK_BOX, false))
				{
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Sound disabled by user");
				}
				else
				{
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Sound enabled by user");
				}
			}
			
			if (key.equals(PREF_VOLUME_SETTING))
			{
				DialogPreference volume = (DialogPreference) getPreferenceScreen().findPreference(PREF_VOLUME_SETTING);
				preferences.getInt(PREF_VOLUME_SETTING,0);
				// The title is set back to the fixed slider string on each volume change, whatever
				// the stored value is.
				volume.setTitle(getString(R.string.settings_slider_title));
			}
			
			
			if (key.equals(PREF_CTLINK_IPADDRESS))
			{
				UpdateSetupIPAddressSummary();
			}
			
			if (key.equals(PREF_CTLINK_PORT))
			{
				UpdateSetupIPPortSummary();
			}
			
			if (key.equals(PREF_OWN_PHONE))
			{
				UpdateSetupOwnPhoneSummary();
			}
			
			// Update logging to file
			if (key.equals(PREF_LOG_ENABLED_CHK_BOX))
			{
				// Mirrors the log checkbox into two internal keys. Writing them while the listener
				// is registered triggers this method again for those keys, but they match none of
				// the tests here.
				editor = prefs.edit();
				
				if (preferences.getBoolean(PREF_LOG_ENABLED_CHK_BOX,false))
				{
					editor.putBoolean(SETTINGS_LOG_GLOBAL_ENABLED,true);
					editor.putBoolean(SETTINGS_FILELOG_ENABLED,true);
				}
				else
				{
					editor.putBoolean(SETTINGS_LOG_GLOBAL_ENABLED,false);
					editor.putBoolean(SETTINGS_FILELOG_ENABLED,false);
				}
				
				// Store asynchronously
				editor.apply();
				
				// Update LogService with preferences
				LogService.getInstance().LogServiceSetContext(getApplicationContext());
			}
			
			// Ask for permission to display on top
			if (key.equals(Settings.PREF_USE_NOTIFICATION_CHK_BOX)) 
			{
				// The overlay permission screen opens only when the notification box has just been
				// turned off and the app cannot yet draw overlays. The box defaults to true when
				// unset.
				if (prefs.getBoolean(Settings.PREF_USE_NOTIFICATION_CHK_BOX,true) == false)
				{
			        if(!android.provider.Settings.canDrawOverlays(Settings.this)) 
			        {
			            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 47122);
			        }
				}
			}
		}
	}
	
	/**
	 * A null text shows the default summary resource. Any other text, including an empty string,
	 * is shown as is. The three methods that follow use the same rule for the address, port and
	 * own phone fields.
	 */
	private void UpdateSetupSummary()
	{
		EditTextPreference editTextPreferenceSetupPhone  = (EditTextPreference) getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
		             
		if (editTextPreferenceSetupPhone.getText() == null)
		{
			editTextPreferenceSetupPhone.setSummary(getString(R.string.settings_setup_phone_summary));
		}
		else
		{
			editTextPreferenceSetupPhone.setSummary(editTextPreferenceSetupPhone.getText());    	
		}
	}
	
	private void UpdateSetupIPAddressSummary()
	{
		EditTextPreference editTextPreferenceCTLINK_IPAddress  = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
		             
		if (editTextPreferenceCTLINK_IPAddress.getText() == null)
		{
			editTextPreferenceCTLINK_IPAddress.setSummary(getString(R.string.settings_ctlink_ipaddress_summary));
		}
		else
		{
			editTextPreferenceCTLINK_IPAddress.setSummary(editTextPreferenceCTLINK_IPAddress.getText());    	
		}
	}
	
	private void UpdateSetupIPPortSummary()
	{
		EditTextPreference editTextPreferenceCTLINK_IPPort  = (EditTextPreference) getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
		             
		if (editTextPreferenceCTLINK_IPPort.getText() == null)
		{
			editTextPreferenceCTLINK_IPPort.setSummary(getString(R.string.settings_ctlink_port_summary));
		}
		else
		{
			editTextPreferenceCTLINK_IPPort.setSummary(editTextPreferenceCTLINK_IPPort.getText());    	
		}
	}
	
	private void UpdateSetupOwnPhoneSummary()
	{
		EditTextPreference editTextPreferenceSetupOwnPhone  = (EditTextPreference) getPreferenceScreen().findPreference(PREF_OWN_PHONE);
		
		if (editTextPreferenceSetupOwnPhone.getText() == null)
		{
			editTextPreferenceSetupOwnPhone.setSummary(getString(R.string.settings_own_phone_summary));
		}
		else
		{
			editTextPreferenceSetupOwnPhone.setSummary(editTextPreferenceSetupOwnPhone.getText()); 
		}
	}
	
	/**
	 * The summary is a fixed prefix, a space, and then either the fixed never-received string when
	 * the stored value is 0, or the stored time formatted by Alarm_Message.DateFormat.
	 */
	private void UpdateSetupReceivedTime()
	{
		Preference setupUpdate  		= findPreference(PREF_SETUP_UPDATE);
        
        // Get stored value
        long last_received = prefs.getLong(SETTINGS_LAST_SETUP_RECEIVED, 0);
        
        if (last_received == 0)
        {
        	setupUpdate.setSummary(getString(R.string.settings_update_time_summary) + " " + getString(R.string.settings_update_time_summary_1));
        }
        else
        {
	    	Date lastset 	= new Date(last_received);
			setupUpdate.setSummary(getString(R.string.settings_update_time_summary) + " " + Alarm_Message.DateFormat.format(lastset));
        }
	}
	
	/**
	 * Same rule as UpdateSetupReceivedTime, with its own prefix and timestamp key. Both methods
	 * share the same zero-case suffix string.
	 */
	private void UpdateIPSetupReceivedTime()
	{
		Preference setupUpdate  		= findPreference(PREF_CTLINK_UPDATE);
        
        // Get stored value
        long last_received = prefs.getLong(SETTINGS_LAST_CTLINK_SETUP_RECEIVED, 0);
        
        if (last_received == 0)
        {
        	setupUpdate.setSummary(getString(R.string.settings_ctlink_update_summary) + " " + getString(R.string.settings_update_time_summary_1));
        }
        else
        {
	    	Date lastset 	= new Date(last_received);
			setupUpdate.setSummary(getString(R.string.settings_ctlink_update_summary) + " " + Alarm_Message.DateFormat.format(lastset));
        }
	}
	
	/**
	 * These values travel as a Serializable extra in SETTINGS_CONTROL broadcasts. SHOW values
	 * reopen the waiting dialog when its flag is pending, HIDE values dismiss it, and HIDE_SETUP
	 * also closes the screen.
	 */
	public enum DialogStatus 
	{
			SHOW_SETUP,
			SHOW_LICENSE,
			HIDE_SETUP,
			HIDE_LICENSE,
			HIDE_ALL,
			HIDE_TIMEOUT
	}
	
}
