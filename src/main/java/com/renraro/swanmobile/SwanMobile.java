/*
 * Runs the app's main screen and ties its background parts together. On first creation it asks for
 * runtime permissions one after another, starts the startup service, posts an ongoing
 * notification, resets pending group and contact flags in shared preferences, and registers four
 * broadcast receivers for connection, dialog, system and NFC events. In IP mode it binds
 * ctClientSwanMobileService, registers itself for that service's callbacks and opens a UDP or TCP
 * link. onConnected and onDisconnected keep the isConnected flag that the group refresh and the
 * NFC status reply read. Each resume merges managed restrictions into preferences and enables or
 * disables the buttons.
 */
package com.renraro.swanmobile;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class SwanMobile extends Activity implements View.OnClickListener, IctLinkServerSink, IctClientSwanMobileService, ISensorListener, IPhoneStateListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Extra key that carries isDimmed to Settings; isDimmed is true when any known managed
	 * restriction key was present on the last resume.
	 */
	public static final String IS_DIMMED = "IS_DIMMED";
	public static final String LOG_TAG = "SwanMobile";
	public static final boolean USE_CTLINK = true;
	public static final boolean DELIVERY_REPORT = false;
	/**
	 * When true, batteryIconUpdate shows the battery icon in IP mode; when false the icon stays
	 * hidden in every mode.
	 */
	public static final boolean SHOW_BATTERY_ICON = true;
	/**
	 * Preference key that records whether the startup PIN was passed: AskForPIN clears it each
	 * time it runs, a correct PIN or a disabled PIN check sets it, and onDestroy clears it again
	 * when the PIN check is on.
	 */
	public static final String ACCESS_PIN_GRANTED = "access_pin_granted";
	/**
	 * One ID shared by the posts in onCreate and onServiceDisconnected, so a second post replaces
	 * the existing ongoing notification instead of adding another.
	 */
	public static final int SWANMOBILE_RUNNING_NOTIFICATION_ID = 1;
	public static final String SWANMOBILE_CONNECTION_CHANNEL_ID = "SWANMOBILE_CONNECTION_CHANNEL_ID";
    public static final int SWANMOBILE_ALARM_NOTIFICATION_ID = 2;
    public static final String SWANMOBILE_ALARM_CHANNEL_ID = "SWANMOBILE_ALARM_CHANNEL_ID";
    public static final int SWANMOBILE_HIGH_ALARM_NOTIFICATION_ID = 3;
    public static final String SWANMOBILE_HIGH_ALARM_CHANNEL_ID = "SWANMOBILE_HIGH_ALARM_CHANNEL_ID";
	/**
	 * Request codes that tell onRequestPermissionsResult which step of the permission chain just
	 * answered; they only need to differ from each other.
	 */
	private static final int ACCESS_COARSE_LOCATION_REQUEST_CODE = 2124;
	private static final int CALL_PHONE_REQUEST_CODE = 2125;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 2123;
	private static final int READ_PHONE_STATE_REQUEST_CODE = 2122;
	private static final int SMS_REQUEST_CODE = 2121;
	/**
	 * Passed to the startup service as the "bootStartup" extra from onCreate.
	 */
	private static int DELAY_RESTART_TIMEOUT = 2;
    public static final float VOLUME_MIN_SET = 0.1f;
    public static final float VOLUME_SET = 0.75f;
    public static final float VOLUME_SET_ALARM = 1.0f;
    public static final int VOLUME_ALARM_STEP_TIMEOUT = 8000;

	/**
	 * Travels as the serializable "connectionUpdate" extra on IP_CONNECT_CONTROL broadcasts;
	 * connect_receiver acts on the CONNECT, DISCONNECT, CONNECT_NOW and DISCONNECT_NOW requests,
	 * and this class broadcasts CONNECTED as the reply.
	 */
	public enum ConnectionState
	{
		CONNECT,
		DISCONNECT,
		CONNECTED,
		CONNECT_NOW,
		DISCONNECT_NOW
	};
	
	public static String STATIC_PIN_CODE = "87935000";
	/**
	 * Fallback for the "settings_pin" preference when onActivityResult checks the startup PIN
	 * (request 2345).
	 */
	public static String STATIC_PIN_CODE_START = "1234";
	private PhoneStateMonitor phoneState;
	private SharedPreferences prefs;
	private Resources res;
	private Vibrator pVibrator;
	private Button alarmButton;
	private Button alarmdetailButton;
	private Button alarmgroupButton;
	private Button contactpersonButton;
	private Intent intent;
	/**
	 * Boxed flag set on every onResume from whether a system phone number exists or simple SMS
	 * mode is on; the HIDE_TIMEOUT branch of status_receiver reuses it to decide whether to enable
	 * the UI.
	 */
	private Boolean configured;
	private BroadcastReceiver status_receiver;
	private BroadcastReceiver system_receiver;
	private BroadcastReceiver connect_receiver;
	private BroadcastReceiver nfc_discovered_receiver;
	private SharedPreferences.Editor editor;
	private ctClientSwanMobileService ctLinkClientService;
	private IntentFilter intentFilter;
	private IntentFilter nfcIntentFilter;
	private IntentFilter connectionIntentFilter;
	private IntentFilter system_intentFilter;
	/**
	 * True after EnableUI and false after DisableUI; while it is false, batteryIconUpdate shows
	 * the unknown battery image.
	 */
	private boolean uiEnabled;
    private SensorMonitor sensorMonitor;
    /**
     * Last level received in onBatteryChanged; batteryIconUpdate treats 0 as unknown.
     */
    private int batteryLevel;
    private ImageView battery_icon;
    /**
     * Set when a CONNECT broadcast started the connection; onConnected then broadcasts CONNECTED
     * instead of refreshing groups, and clears it.
     */
    private boolean groupConnectRequest;
    /**
     * True between onConnected and onDisconnected; GetGroups needs it in IP mode and the NFC
     * status reply reports it.
     */
    private boolean isConnected;
    
    /**
     * The handler, state, alarm counter and intent below serve only the rTest sequence; state 10
     * makes the next run send a new alarm.
     */
    private Handler hTest = new Handler();
    private int state = 10; 
    private int alarm_no = 1;
    private Intent itest;
    
    /**
     * Reset to false and then set by getAppRestrictions whenever a known restriction key is
     * present; forwarded to Settings under IS_DIMMED.
     */
    private boolean isDimmed = false;

	/**
	 * Boxed flag: onCreate sets it to false before ctConnect runs, because ctConnect,
	 * stopctClientSwanMobile_Service and onDestroy unbox it, and unboxing null would throw a
	 * NullPointerException.
	 */
	private Boolean mIsBound; // indicates if Swanmobile is bound to ctLinkSwanMobile services
	
	// **********
	// ON SERVICE CONNECTED/DISCONNECTED
	// called when SwanMobile is bound or disbound to/from ctLinkSwanMobile service 
	// **********
	private ServiceConnection connection = new ServiceConnection()
	{
	    // The binder is cast to ctClientSwanMobileService.ServiceBinder, so this connection works
	    // only with that service. The reference must be stored before the listener registrations
	    // and before ctLinkConnect, which calls straight into it. The logging flag is copied so
	    // the service follows the PREF_LOG_ENABLED_CHK_BOX setting from the start.
	    @Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Connecting SwanMobile to ctLinkSwanMobile service");
			mIsBound = true;
			ctClientSwanMobileService.ServiceBinder binder = (ctClientSwanMobileService.ServiceBinder)service;
			ctLinkClientService = binder.getService();
			
			// enable listeners of the 2 notifications from ctLinkSwanMobile
			ctLinkClientService.addctClientSwanMobileServerSinkListener(SwanMobile.this);
			ctLinkClientService.addctClientServiceListener(SwanMobile.this);
			ctLinkClientService.setLogging(prefs.getBoolean("PREF_LOG_ENABLED_CHK_BOX", false));
			
			ctLinkConnect(); // connect to ctLinkServer
		}

		// Besides the framework's call when the service process goes away, this class calls it
		// directly right after unbindService, because a normal unbind does not trigger it. It
		// dereferences ctLinkClientService, so it must run while that reference is still set; it
		// then clears the reference and posts the ongoing notification again.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Disconnecting SwanMobile from ctLinkSwanMobile service");
			// Disable listeners of the notifications from ctLinkSwanMobile
			ctLinkClientService.delctClientSwanMobileServerSinkListener(SwanMobile.this);
			ctLinkClientService.delctClientServiceListener(SwanMobile.this);
			
			// Cleared so the null checks in the NFC receiver, the alarm button, the about menu,
			// getLocalIpAddress and ctConnect see that no service is available.
			ctLinkClientService = null;
			
			// Ongoing notification that brings SwanMobile back to front
			Intent restart_swanmobile = new Intent(getApplicationContext(), SwanMobile.class);
			// ACTION_MAIN with the launcher category, plus SINGLE_TOP and BROUGHT_TO_FRONT, makes
			// a tap resume the running task rather than push another copy; a copy that is not the
			// task root finishes itself in onCreate anyway.
			restart_swanmobile.setAction(Intent.ACTION_MAIN);
            restart_swanmobile.addCategory(Intent.CATEGORY_LAUNCHER);
            restart_swanmobile.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Same request code 0 and target as the PendingIntent built in onCreate, so
            // FLAG_UPDATE_CURRENT reuses and updates that one.
            PendingIntent swanmobileIntent = PendingIntent.getActivity(getApplicationContext(), 0, restart_swanmobile, PendingIntent.FLAG_UPDATE_CURRENT);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), SWANMOBILE_CONNECTION_CHANNEL_ID);
			builder.setSmallIcon(R.drawable.tunstall_started);
			builder.setContentTitle(getApplicationContext().getString(R.string.notification_content_title));
			builder.setContentText(getApplicationContext().getString(R.string.notification_content_swanmobile));
			// Ongoing and low priority keep this as a persistent status entry that the user cannot
			// swipe away.
			builder.setOngoing(true);
			builder.setPriority(NotificationCompat.PRIORITY_LOW);
			builder.setContentIntent(swanmobileIntent);
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(SWANMOBILE_RUNNING_NOTIFICATION_ID, builder.build()); 
		}
		 
	};
	
    
    
	// **********
	// ON CREATE
	// **********
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Prevent more activities of SwanMobile
		
	    if (!isTaskRoot())
	    {
	    	// A second instance started into an existing task closes at once. It still sets the
	    	// log context, and returning here skips every registration, which is why onDestroy
	    	// tears down only when isTaskRoot is true.
	    	this.finish();
	    	LogService.getInstance().LogServiceSetContext(getApplicationContext());
	        return;
	    }
	    
	    // ask for SMS permissions if not granted
	    
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) // SEND_SMS and RECEIVE_SMS are in one dialog
		{
			// Permissions are asked one at a time in a fixed order: SMS, phone state, call,
			// storage, coarse location. Only the first missing one is requested here, and
			// onRequestPermissionsResult resumes the chain from the step that answered, so both
			// nested ladders must keep the same order.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, SMS_REQUEST_CODE);
	    }
		else // SEND_SMS and RECEIVE_SMS are granted an we can ask for READ_PHONE_STATE
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
			}
			else // READ_PHONE_STATE is granted and we can ask for CALL_PHONE
			{
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_REQUEST_CODE);
				}
				else // CALL_PHONE is granted and we can ask for WRITE_EXTERNAL_STORAGE
				{
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
					}
					else // WRITE_EXTERNAL_STORAGE is granted and we can ask for ACCESS_COARSE_LOCATION
					{
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						{
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
						}
					}
				}
			}
	    }

        // Start system services needed for SwanMobile
		
        Intent swanmobile_start = new Intent(this, Start_SwanMobile_Service.class);
        swanmobile_start.putExtra("bootStartup", DELAY_RESTART_TIMEOUT);
        swanmobile_start.putExtra("startContext", false);
		swanmobile_start.setAction("com.renraro.swanmobile.SWANMOBILE_STARTUP");
        // From API 29 the start uses startForegroundService; a service started that way must call
        // startForeground within a few seconds, or the system raises an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
        	startForegroundService(swanmobile_start);
        else
        	startService(swanmobile_start);

 		// Set up shared preferences  
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // prefs must be assigned before anything below reads it, including onServiceConnected once
	    // ctConnect binds; the listener lets onSharedPreferenceChanged forward logging changes to
	    // the bound service.
	    prefs.registerOnSharedPreferenceChangeListener(this);
		
	    // Ask the user to enable NFC if it is required but disabled
	    
		if (prefs.getBoolean("PREF_NFC_REQUIRED_CHK_BOX", true))
	    {
	    	// A device without NFC returns null and skips the prompt; the preference defaults to
	    	// true, so the check runs unless NFC has been marked as not required.
	    	NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		    if (nfcAdapter != null)
		    {
		    	if (!nfcAdapter.isEnabled())
		    	{
		    		// Shows an alert whose result (request 9876) opens the system NFC settings in
		    		// onActivityResult.
		    		showNfcSettings();
		    	}
		    }
	    }
	    
		LogService.getInstance().LogServiceSetContext(getApplicationContext());

        // Setup notification which starts when SwanMobile activity starts the first time
        
        Intent restart_swanmobile = new Intent(this, SwanMobile.class);
        // Same notification as the one onServiceDisconnected posts; keep both builders matching,
        // since they share an ID.
        restart_swanmobile.setAction(Intent.ACTION_MAIN);
        restart_swanmobile.addCategory(Intent.CATEGORY_LAUNCHER);
        restart_swanmobile.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent swanmobileIntent = PendingIntent.getActivity(this, 0, restart_swanmobile, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), SWANMOBILE_CONNECTION_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.tunstall_started);
		builder.setContentTitle(getString(R.string.notification_content_title));
		builder.setContentText(getString(R.string.notification_content_swanmobile));
		builder.setOngoing(true);
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		builder.setContentIntent(swanmobileIntent);
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(SWANMOBILE_RUNNING_NOTIFICATION_ID, builder.build()); 

		groupConnectRequest = false;
		
		// Initialised before ctConnect below, which unboxes it when a service reference already
		// exists.
		mIsBound = false;
		
		// Must come before every findViewById call below, which would return null without the
		// layout.
		setContentView(R.layout.main);
		
        // Battery status indicator
        
        battery_icon = (ImageView)findViewById(R.id.battery_status);
		battery_icon.setImageResource(R.drawable.battery_unknown); 
		// Hidden until batteryIconUpdate, called from EnableUI or DisableUI, sets the real image
		// and visibility.
		battery_icon.setVisibility(View.INVISIBLE);

		// Stays false until onResume calls EnableUI.
		uiEnabled = false;
		
		batteryLevel = 0;
		
		// This activity is passed as both context and listener, so the sensor and phone-state
		// callbacks implemented further down arrive here; onDestroy stops both monitors.
		sensorMonitor = new SensorMonitor(this, this);
		phoneState = new PhoneStateMonitor(this, this);
		
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile ...");

		if (LogService.LOG_DEBUG)
	    LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile created ...");
		
		if (LogService.LOG_DEBUG)
		    LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile version is " + getSoftwareVersion());
		
		isConnected = false;
		
		// ctConnect returns without binding unless a system phone number or "system_request"
		// exists, the transport is IP, coarse location is granted and DHCP use is on. When
		// location is not yet granted, the last step of the permission chain calls it again.
		ctConnect();

		// AskForPIN clears the granted flag. Once setup data exists, it either starts the PIN
		// activity (request 2345) or grants access and requests a group refresh.
		AskForPIN(); // ask for PIN if pin set in settings and forces reading of groups
		
		// check if we have to use simple alarm mode
		
		if (prefs.getBoolean("system_alarm_simple_mode", false))
		{
			if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile in simple alarm mode");
		}
		else
		{
			if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile in normal alarm mode");
		}
			
		// Read only for the debug log; 600 is used when the preference is unset.
		int simple_alarm_timeout = prefs.getInt("system_alarm_simple_mode_timeout", 600);
		
		if (LogService.LOG_DEBUG)
		LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Simple alarm mode timeout = " + Integer.toString(simple_alarm_timeout));
		
		// Reset Group and Contact registry data
		
		SharedPreferences.Editor editor = prefs.edit();
		// Pending flags and counts from a previous run are cleared on each fresh start, so
		// UpdateGroupStatus and later requests begin from a known state. commit writes
		// synchronously, so onResume already reads the reset values. This local editor shadows the
		// editor field.
		editor.putBoolean("GROUP_PENDING", false);
		editor.putInt("GROUP_PENDING_COUNT", 0);
		editor.putInt("MYGROUP_COUNT", 0);
		editor.putInt("NOTGROUP_COUNT", 0);
		editor.putBoolean("settings_license_pending", false);
		editor.putBoolean("settings_setup_pending", false);
		editor.putBoolean("CONTACT_PENDING", false);
		editor.commit();

		// Each button reports to onClick, which dispatches on the view id.
		alarmdetailButton = (Button) findViewById(R.id.alarmdetails);
		alarmdetailButton.setOnClickListener(this);
		
		alarmgroupButton = (Button) findViewById(R.id.alarmgroups);
		alarmgroupButton.setOnClickListener(this);

		contactpersonButton = (Button) findViewById(R.id.contact_person);
		contactpersonButton.setOnClickListener(this);
		
		// alarmButton must be assigned before updateAlarmVisibility, which dereferences it.
		alarmButton = (Button) findViewById(R.id.alarmbutton);
		updateAlarmVisibility();
		alarmButton.setOnClickListener(this);

		// Test
		findViewById(R.id.continue_button).setOnClickListener(this);
		findViewById(R.id.about_button).setOnClickListener(this);
		findViewById(R.id.exit_button).setOnClickListener(this);
		findViewById(R.id.new_button).setOnClickListener(this);
		// end of test
		
		connect_receiver = new BroadcastReceiver()
        {
            // Handles IP_CONNECT_CONTROL requests. CONNECT and DISCONNECT act only when the
            // transport is IP and group updates via data are enabled; otherwise CONNECT is
            // answered at once with CONNECTED, so the sender gets a reply either way. CONNECT_NOW
            // and DISCONNECT_NOW need only IP transport. This receiver also hears the CONNECTED
            // reply it sends, and that value falls to default.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // getSerializableExtra returns null when the extra is absent, and the following
                // check then skips the switch.
                ConnectionState connection_update = (ConnectionState)intent.getSerializableExtra("connectionUpdate");
                
                if (connection_update != null)
                {
                	switch (connection_update) {
                	
	                	case CONNECT:
	                		
	                		// Example: "IP" transport with PREF_GROUPUPDATE_VIA_DATA_CHK_BOX true
	                		// sets groupConnectRequest and calls ctConnect; the CONNECTED reply is
	                		// then sent from onConnected once the link is up, not from here.
	                		if (prefs.getString("settings_use_ip_sms", "").equals("IP") && prefs.getBoolean("PREF_GROUPUPDATE_VIA_DATA_CHK_BOX", false))
	                		{
	                			groupConnectRequest = true;
		                		ctConnect();
	                		}
	                		else
	                		{
	        		        	Intent ipConnect = new Intent();
	        		        	ipConnect.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
	        		        	ipConnect.putExtra("connectionUpdate", ConnectionState.CONNECTED);
	        		        	sendBroadcast(ipConnect);
	                		}
	                	    break;
	                	
	                	case DISCONNECT:
				        	if (prefs.getString("settings_use_ip_sms", "").equals("IP") && prefs.getBoolean("PREF_GROUPUPDATE_VIA_DATA_CHK_BOX", false))
				        	{
				        		// Unbinds if bound and stops the service.
				        		stopctClientSwanMobile_Service();
				        	}
	                	    break;
                	   
	                	case CONNECT_NOW:
				        	if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
				        	{
				        		ctConnect();
				        	}
	                	    break;
                	   
	                	case DISCONNECT_NOW:
				        	if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
				        	{
				        		stopctClientSwanMobile_Service();
				        	}
	                	    break;
	                	    
	                	default:
	                	    break;
	                	}
                	}
            }
        };
        // Registered for the whole activity lifetime; the root instance unregisters it in
        // onDestroy.
        connectionIntentFilter = new IntentFilter(); 
        connectionIntentFilter.addAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
        registerReceiver(connect_receiver, connectionIntentFilter);
		
		status_receiver = new BroadcastReceiver()
        {
            // Serves GROUP_CONTROL, CONTACT_CONTROL and SETTINGS_CONTROL. The three extras are
            // checked independently, so one intent may carry more than one. For groups and
            // contacts, show and hide both just refresh the status on the main screen.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each cast yields null when its extra is missing, so an intent for one action
                // leaves the other two switches idle.
                Group.DialogStatus groupshowDialog = (Group.DialogStatus)intent.getSerializableExtra("GshowDialog");
                Contact.DialogStatus contactshowDialog = (Contact.DialogStatus)intent.getSerializableExtra("CshowDialog");
                Settings.DialogStatus settingsshowDialog = (Settings.DialogStatus)intent.getSerializableExtra("SshowDialog");

                if (groupshowDialog != null)
                {
                	switch (groupshowDialog) {
                	case SHOW_GETGROUP:
                	    UpdateGroupStatus();
                		break;
                	case HIDE_GETGROUP:
                	    UpdateGroupStatus();
                		break;
                	default:
                		break;
                	}
                }
                
                if (contactshowDialog != null)
                {
                	switch (contactshowDialog) {
                	case SHOW_GETCONTACT:
                	    UpdateContactPersonStatus();
                		break;
                	case HIDE_GETCONTACT:
                	    UpdateContactPersonStatus();
                		break;
                	default:
                		break;
                	}
                }
                
                if (settingsshowDialog != null)
                {
                	switch (settingsshowDialog) {
                	case SHOW_SETUP:
                		// The UI is disabled while the setup dialog is showing.
                		DisableUI();
                		updateAlarmVisibility();
                		break;
                	// When setup closes in SMS mode, the IP service is dropped. Then the UI is
                	// re-enabled and AskForPIN runs again, which resets the granted flag and may
                	// ask for the PIN before refreshing groups.
                	case HIDE_SETUP:
        	        	//check if we only need to connect over SMS and not over IP
                		if (prefs.getString("settings_use_ip_sms", "").equals("SMS"))
                		{
                			stopctClientSwanMobile_Service();
                		}
			        	EnableUI();
			        	AskForPIN();
			        	UpdateGroupStatus();
                		updateAlarmVisibility();
                		break;
                	// Repeats the decision made in onResume, reusing configured from the last
                	// resume rather than re-reading the system number.
                	case HIDE_TIMEOUT:
	            		if (configured &&
	        				!(prefs.getBoolean("settings_setup_pending", false)))
	            		{
	            		    EnableUI();
	                		updateAlarmVisibility();
	            		    UpdateGroupStatus();
	    		            UpdateContactPersonStatus();
	            		}
	            		else
	            		{
	            		    DisableUI();
	                		updateAlarmVisibility();
	            		}
                		break;
                	default:
                		break;
                	}
                }
            }
        };
        // One receiver serves all three control actions.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.GROUP_CONTROL");
        intentFilter.addAction("com.renraro.swanmobile.CONTACT_CONTROL");
        intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
        registerReceiver(status_receiver, intentFilter);
        
		system_receiver = new BroadcastReceiver()
        {
            // Only SMS_CON_IP is acted on. ctConnect then binds, or, when a service is already
            // bound, unbinds, stops and rebinds it, so the link is set up again from the current
            // preferences.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The cast yields null when "System_Request" is absent, and the check below then
                // ignores the broadcast.
                System_Message.SystemRequest systemRequest = (System_Message.SystemRequest)intent.getSerializableExtra("System_Request");

                if (systemRequest != null)
                {
		        	switch (systemRequest) {
		        	
		        	case SMS_CON_IP:
		        		ctConnect();
		        		break;

		        	default:
		        		break;
		        	}
                }
            }
        };
        system_intentFilter = new IntentFilter();
        system_intentFilter.addAction("com.renraro.swanmobile.SYSTEM_REQUEST");
        registerReceiver(system_receiver, system_intentFilter);
        
        nfc_discovered_receiver = new BroadcastReceiver()
        {
            // Answers two NFC actions. "nfc_scanned" forwards the tag UID to the bound service in
            // IP mode, or otherwise sends it by SMS to the system phone number.
            // "nfc_get_connection_status" replies with nfc_connection_status: in IP mode it is
            // true when the link is up, in SMS mode when a system number is set.
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	// Read once per broadcast and shared by both branches; an empty value means no
            	// system number is set.
            	String phoneNumber = prefs.getString("settings_system_phone", "");
            	
            	if (intent.getAction().equals("nfc_scanned"))
            	{
	                String nfc_uid = (String)intent.getSerializableExtra("nfc_uid");
	
	            	if (nfc_uid != null)
	                {
			        	if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
			        	{
							// In IP mode the UID is dropped when no service is bound.
							if (ctLinkClientService != null)			        		
								ctLinkClientService.onNfcDiscoveredNotification(nfc_uid);
			        	}
			        	else
			        	{
							if (!phoneNumber.equals("") && phoneNumber != null)
							{	
								Intent transmit_intent = new Intent(context, SMS_Transmit.class);
								// The message body is the NFC marker followed by the UID,
								// addressed to the system number and handed to SMS_Transmit under
								// "outSMS".
								SMS_Message sms = new SMS_Message();
								sms.Sender = phoneNumber;
								sms.Messagebody = "§NFC§" + nfc_uid; 
								sms.Category = SMS_Message.SMSCategory.NFC;
								sms.LocalConfigured[0] = false;
								transmit_intent.putExtra("outSMS", sms);
								startService(transmit_intent);							
							}
			        	}
	                }
            	}
		       	// A separate if, not an else, so each action is tested on its own.
		       	if (intent.getAction().equals("nfc_get_connection_status"))
		       	{
		           	Intent nfc_status_update = new Intent();
		            nfc_status_update.setAction("nfc_connection_status");
		            
		        	if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
		        	{
			            nfc_status_update.putExtra("nfc_connection", isConnected);
		        	}
		        	else
		        	{
						if (!phoneNumber.equals("") && phoneNumber != null)
						{	
				        	nfc_status_update.putExtra("nfc_connection", true);
						}
						else
						{
				        	nfc_status_update.putExtra("nfc_connection", false);
						}
		        	}
		            sendBroadcast(nfc_status_update);
		       	}
            }
        };
        // Plain action names without the package prefix; the senders must use exactly these
        // strings.
        nfcIntentFilter = new IntentFilter();
        nfcIntentFilter.addAction("nfc_scanned");
        nfcIntentFilter.addAction("nfc_get_connection_status");
        registerReceiver(nfc_discovered_receiver, nfcIntentFilter);
        // END NFC
	}
	
	
	// **********
	// ON REQUEST PERMISSIONS RESULT
	// **********
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Continues the chain from onCreate. A granted step checks the remaining permissions in
        // the same order and requests the first missing one; a denial or a cancelled dialog (empty
        // grantResults) finishes the activity. Example: SMS granted, phone state already granted,
        // call missing: CALL_PHONE is requested with its own code, and that result picks up at
        // storage. Within this method only the coarse location step calls ctConnect, since
        // ctConnect returns early without that permission.
        switch (requestCode)
        {
        
        	case SMS_REQUEST_CODE:
        	{
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
        			// For the SMS request only the first result is examined, which belongs to
        			// SEND_SMS, the first permission in that request.
        			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        			{
        				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
        			}
        			else
        			{
        				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        				{
        					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_REQUEST_CODE);
        				}
        				else
        				{
        					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        					{
        						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        					}
        					else
        					{
        						if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        						{
        							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
        						}
        					}	
        				}
        			}
                } 
                else
                {
                	finish();
                }
        		break;
        	}
        	            	
			case (READ_PHONE_STATE_REQUEST_CODE):
			{
				//If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
        			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        			{
        				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_REQUEST_CODE);
        			}
        			else
        			{
        				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        				{
        					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        				}
        				else
        				{
        					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        					{
        						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
        					}
        				}
        			}
                }
                else
                {
                	finish();
                }
				break;
			}
				
			case (CALL_PHONE_REQUEST_CODE):
			{
				//If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
        			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        			{
        				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        			}
        			else
        			{
        				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        				{
        					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
        				}
        			}
                }
                else
                {
                	finish();
                }
				break;
			}
				
			case (WRITE_EXTERNAL_STORAGE_REQUEST_CODE):
			{
				//If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
        			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        			{
        				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
        			}
                }
                else
                {
                	finish();
                }
				break;
			}
				
			case (ACCESS_COARSE_LOCATION_REQUEST_CODE):
			{
				//If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	// With location granted, ctConnect can pass its permission check and bind the
                	// service.
                	ctConnect();
                }
                else
                {
                	finish();
                }
				break;
			}
				
			default:
			{
				break;
			}
        }
    }
	
    
    
	// **********
	// ON STOP
	// **********
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (LogService.LOG_DEBUG)
		LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile stopped ...");
	}
	
	
	
	// **********
	// ON RESUME
	// **********
	
	@Override
	public void onResume()
	{
		super.onResume();

		// res and pVibrator are assigned here rather than in onCreate, so
		// UpdateContactPersonStatus and the alarm button click depend on onResume having run at
		// least once.
		res = getResources();
		pVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Check system phone number
        
        String system_no = prefs.getString("settings_system_phone", "");
        
        // Merges managed restrictions into preferences on every resume, before the UI state is
        // chosen, and refreshes isDimmed.
        getAppRestrictions();
        
        if (LogService.LOG_DEBUG)
        	LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile resuming ...");

        // configured is false only when the system number is empty and simple SMS mode is off; for
        // example, an empty number with simple SMS mode on still counts as configured.
        if (system_no.equals("") && !prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false))
        {
            Toast.makeText(this, getString(R.string.settings_missing_setup), Toast.LENGTH_LONG).show();
            configured = false;
        }
        else
        	configured = true;

        // The buttons are enabled only when the app is configured and no setup is pending; the
        // alarm button's visibility is refreshed in both branches. UpdateGroupStatus must follow
        // EnableUI because it replaces the plain group icon that EnableUI sets.
        if (configured &&
			!(prefs.getBoolean("settings_setup_pending", false)))
		{
		    EnableUI();
    		updateAlarmVisibility();
		    UpdateGroupStatus();
		    UpdateContactPersonStatus();
		}
		else
		{
		    DisableUI();
    		updateAlarmVisibility();
		}
	}
	
	
	
	// **********
	// ON DESTROY
	// **********
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Only the root instance registered receivers and started the link. A duplicate finished
		// early in onCreate skips this block, which matters because unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered.
		if (isTaskRoot())
	    {
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes every notification this app posted, including the ongoing one.
			notificationManager.cancelAll();
	    	
			if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile destroyed ...");
			
			if (sensorMonitor != null)
			{
			   	sensorMonitor.stop();
			}
			
			if(phoneState != null)
			{
				phoneState.stop();
			}

			// check if we also need to clear PIN access granted in shared preferences
			
		    if (prefs.getBoolean("PREF_PIN_CHK_BOX", false))
		    {
		    	// The granted flag is cleared so the next start does not inherit access.
		    	editor = prefs.edit();
			    editor.putBoolean(ACCESS_PIN_GRANTED, false);
			    editor.commit();
		    }
		    
		    // Cancels any pending step of the rTest sequence so it does not run after the activity
		    // is gone.
		    hTest.removeCallbacks(rTest);
	
			if (mIsBound)
			{
				// unbindService does not call onServiceDisconnected, so it is invoked directly to
				// detach this activity's listeners and clear the service reference.
				unbindService(connection);
				connection.onServiceDisconnected(null);
				mIsBound = false;
			}
			
			//Stop services when SwanMobile is exiting (Destroyed)
			
	        stopService(new Intent(this, SMS_Transmit.class));
	        stopService(new Intent(this, AlarmHandler.class));
	        stopService(new Intent(this, Timer_Control.class));
	        stopService(new Intent(this, Settings_Manager.class));
	        stopService(new Intent(this, Group_Manager.class));
	        stopService(new Intent(this, Contact_Manager.class));
	        stopService(new Intent(this, Start_SwanMobile_Service.class));
	        stopService(new Intent(this, AlarmDbService.class));
	        stopService(new Intent(this, ctClientSwanMobileService.class));
			
		    //unregister receivers
			
		    unregisterReceiver(status_receiver);
		    unregisterReceiver(system_receiver);
		    unregisterReceiver(connect_receiver);
		    unregisterReceiver(nfc_discovered_receiver);	    

		    if (LogService.LOG_DEBUG)
		    	LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile is closed");
		}
		else
			if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile is already in activity stack so close this instance");
	}
	
	
	
	// **********
	// ON BACK PRESSED
	// **********
	
	@Override
	public void onBackPressed()
	{
        // Moving the task back keeps this activity alive, so the teardown in onDestroy does not
        // run on Back.
        moveTaskToBack(true);			// Back minimizes app
	}
	
	
	
	// **********
	// ON RESTART
	// **********
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		if (LogService.LOG_DEBUG)
		LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile restarted ...");
	}
	

	
	// **********
	// ON START
	// **********
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (LogService.LOG_DEBUG)
		LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile started ...");
	}
	
	
	
	// **********
	// ON PAUSE
	// **********
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile paused ...");
	}
	
	
	
	// **********
	// ON CREATE OPTIONS MENU
	// **********
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.options, menu);
		// Each item gets an intent, but onOptionsItemSelected handles these ids itself and returns
		// true.
		menu.findItem(R.id.about_menu_item).setIntent(new Intent(this, SwanMobile.class));
		menu.findItem(R.id.settings_menu_item).setIntent(new Intent(this, SwanMobile.class));
		return true;
	}
	
	
	
	// **********
	// ON OPTION ITEMS SELECTED
	// **********
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		// About passes the version, license text, IMSI, IP address and link state as extras.
		// Settings and exit can go through a PIN first, with request codes 8787 and 7878 that
		// onActivityResult checks.
		switch (item.getItemId())
		{
		
		case R.id.about_menu_item:
            
			// pass parameters to activity "about"
			Intent aboutIntent = new Intent(this, About.class);
			
			aboutIntent.putExtra("Version", getSoftwareVersion());       

			// The license text is chosen only by the stored "settings_license_valid" flag.
			if (prefs.getBoolean("settings_license_valid", false))    // License present and valid
			{
				aboutIntent.putExtra("License", getString(R.string.about_license_text2));
			}
			else																				// No valid License
			{
				aboutIntent.putExtra("License", getString(R.string.about_license_text1));
			}
			
			// getIMSI and getLocalIpAddress fall back to placeholder values instead of throwing,
			// so these extras are always present.
			aboutIntent.putExtra("IMSI", getIMSI());

			aboutIntent.putExtra("IP", getLocalIpAddress());
			
			// The link state is reported as false when no service is bound.
			if (ctLinkClientService != null)
			{
				boolean bCTlinkConnected = ctLinkClientService.isConnected();
				aboutIntent.putExtra("CT", bCTlinkConnected);
			}
			else
			{
				aboutIntent.putExtra("CT", false);						
			}
			
			startActivity(aboutIntent);
			break;

		case R.id.settings_menu_item:

			// if pin is enabled in settings then ask for pin
		    
	        if (prefs.getBoolean("PREF_PIN_CHK_SETTINGS_BOX", true))
	        {
				// The PIN result returns as request 8787; onActivityResult compares it with
				// PREF_PIN_SETTINGS and opens Settings on a match.
				Intent settingsPinIntent = new Intent(this, PIN.class);
				
		        Bundle b = new Bundle();
		        
		        b.putBoolean("Allow", true);
		        
		        settingsPinIntent.putExtra("BackPressed", b);
		        
				startActivityForResult(settingsPinIntent, 8787);
			}
			else
			{
				// Without the PIN check, Settings opens directly with the same IS_DIMMED extra.
				Intent settingsIntent = new Intent(this, Settings.class);
				
				// pass whether Setup UI is locked or not
				
				settingsIntent.putExtra(IS_DIMMED, isDimmed);
				
				startActivity(settingsIntent);
			}
			break;

		case R.id.exit_menu_item:
			
			// if pin is enabled in settings
		    
	        if (prefs.getBoolean("PREF_PIN_CHK_EXIT_BOX", true))
	        {
				// The exit PIN result returns as request 7878; only a match finishes the activity.
				Intent exitPinIntent = new Intent(this, PIN.class);
				
		        Bundle b = new Bundle();
		        
		        b.putBoolean("Allow", true);
		        
		        exitPinIntent.putExtra("BackPressed", b);
		        
	            startActivityForResult(exitPinIntent, 7878);
			}
			else
				finish();
			
			break;

		default:
			break;
		}
		return true;
	}
	
	
	
	// **********
	// ON CLICK
	// **********
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.alarmbutton:
			
			// pVibrator is set in onResume. A 40 ms vibration confirms the press, and the alarm is
			// raised only when the service is bound; otherwise the button only vibrates.
			pVibrator.vibrate(40);		
			
			if (ctLinkClientService != null)
				ctLinkClientService.onRaiseAlarmNotification();				
			break;
			
		case R.id.alarmdetails:
			
			intent = new Intent(this, AlarmDetailsMain.class);
			startActivity(intent);
			break;
			
		case R.id.alarmgroups:
			
			intent = new Intent(this, Group.class);
			startActivity(intent);
			break;
			
		case R.id.contact_person:
			
			intent = new Intent(this, Contact.class);
			startActivity(intent);
			break;
			
			
			// Test
			
		case R.id.new_button:
			// Restarts the rTest sequence from a new first alarm: state 10 and alarm_no 1. Any
			// pending run is cancelled before the next one is posted 1 second later.
			state = 10;
			alarm_no = 1;
			hTest.removeCallbacks(rTest);
			hTest.postDelayed(rTest, 1000);
			break;
			
		case R.id.about_button:
		{
			// Builds a locally configured SYS-category message and hands it, with this activity,
			// to System_Message; the next two buttons do the same with other fixed bodies.
			SMS_Message sms = new SMS_Message();
			sms.Sender = "+4500000001";
			sms.Messagebody = "§SYS§PHO§+4500000002";
			sms.Category = SMS_Message.SMSCategory.SYS;
			sms.LocalConfigured[0] = true;
			new System_Message(sms, this);
			break;
		}

		case R.id.continue_button:
		{
			SMS_Message sms = new SMS_Message();
			sms.Sender = "+4500000001";
			sms.Messagebody = "§SYS§CON§+4500000001§192.168.127.250§8888§UDP§7777§+4500000004§192.168.127.100§255.255.255.0§192.168.127.1§ExampleNet§DHCP_ON§IP§LIC_OFF";
			sms.Category = SMS_Message.SMSCategory.SYS;
			sms.LocalConfigured[0] = true;
			new System_Message(sms, this);
			break;
		}

		case R.id.exit_button:
		{
			SMS_Message sms = new SMS_Message();
			sms.Sender = "+4500000001";
			sms.Messagebody = "§SYS§CON§+4500000001§192.168.1.1§8888§UDP§7777§+4500000002§192.168.1.100§255.255.255.0§192.168.1.1§Wireless§DHCP_ON§IP§LIC_OFF";
			sms.Category = SMS_Message.SMSCategory.SYS;
			sms.LocalConfigured[0] = true;
			new System_Message(sms, this);
			break;
		}
		// end of test
		}
	}
	
	
	
	// **********
	// ON ACTIVITY RESULT
	// **********
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 2345 is the startup PIN, 7878 the exit PIN and 8787 the settings PIN. Each is
		// acted on only with RESULT_OK, so a cancelled PIN dialog changes nothing. Request 9876 is
		// the NFC prompt and is handled whatever the result code.
		super.onActivityResult(requestCode, resultCode, data);

		// Access PIN at startup

		if (resultCode == RESULT_OK && requestCode == 2345)
		{
			String pin_setup_input = data.getStringExtra("PIN");
			
			// Empty input, or an empty stored "settings_pin", counts as wrong. A wrong startup PIN
			// closes the PIN screen and then this activity.
			if (pin_setup_input.equals("") || prefs.getString("settings_pin", STATIC_PIN_CODE_START).equals(""))
			{
				Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
				finishActivity(2345);
				finish();
			}
			else
			if (prefs.getString("settings_pin", STATIC_PIN_CODE_START).equals(pin_setup_input))
			{
				// Correct PIN: the granted flag is committed and groups are refreshed, the same
				// path AskForPIN takes when no PIN is needed.
				editor = prefs.edit();
				editor.putBoolean(ACCESS_PIN_GRANTED, true);
				editor.commit();
	    		
				GetGroups();
			}
			else
			{
				Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
				finishActivity(2345);
				finish();
			}
		}

		// PIN for exit
		
		if (resultCode == RESULT_OK && requestCode == 7878)
        {
			// The exit and settings PINs are compared with PREF_PIN_SETTINGS (default
			// Settings.DEFAULT_PIN), a different key from the "settings_pin" used for the startup
			// PIN. A wrong or empty exit PIN only shows a toast and keeps the app running.
			String pin_setup_input = data.getStringExtra("PIN");
			
			if (pin_setup_input.equals(""))
			{
				Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
				finishActivity(7878);
			}
			else
			{
				String pref_pin_settings = prefs.getString("PREF_PIN_SETTINGS", Settings.DEFAULT_PIN);

				if (pref_pin_settings.equals(pin_setup_input))
				{
					// A matching exit PIN closes the PIN screen and this activity, which leads to
					// the teardown in onDestroy.
					finishActivity(7878);
					finish();
				}
				else
				{
					Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
					finishActivity(7878);
				}
			}
        }
		
		// PIN for settings
		
		if (resultCode == RESULT_OK && requestCode == 8787)
        {
			// A wrong or empty settings PIN only shows a toast; a match opens Settings with the
			// IS_DIMMED extra.
			String pin_setup_input = data.getStringExtra("PIN");
			
			if (pin_setup_input.equals(""))
			{
				Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
				finishActivity(8787);
			}
			else
			{
				String pref_pin_settings = prefs.getString("PREF_PIN_SETTINGS", Settings.DEFAULT_PIN);

				if (pref_pin_settings.equals(pin_setup_input))
				{
					// finishActivity closes the PIN screen if it is still open before Settings
					// starts.
					finishActivity(8787);

					intent = new Intent(this, Settings.class);
					
					// pass whether Setup UI is locked or not
					
					intent.putExtra(IS_DIMMED, isDimmed);
					
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
					finishActivity(8787);
				}
			}
        }
		
        // Any outcome of the NFC alert, accepted or not, opens settings: the NFC panel on API 16
        // and later, otherwise the wireless settings.
        if (requestCode == 9876) 
        {
            // Activate NFC
           
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  
            {
            	startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
            } 
            else 
            {
            	startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
            }
        }
	}
	

	
	// **********
	// FUNCTIONS
	// **********
	
	// Get local IP address

	private String getLocalIpAddress()
	{
        // Falls back to Settings.DEFAULT_IP when no service is bound or the call throws; the
        // exception is discarded.
        String localIp = Settings.DEFAULT_IP;
        
    	try
    	{
    		if (ctLinkClientService != null)
    			localIp = ctLinkClientService.getIPAddress();
   		}
    	catch (Exception e)
    	{
    		
    	}
    	
    	return localIp;
	}
	
	
	
	// Start a service

	private void StartService(Intent intent)
	{
		// Thin wrapper used by rTest, whose anonymous Runnable calls it to start AlarmHandler.
		startService(intent);
	}
	
	
	
	private void UpdateGroupStatus()
	{
	    // Icon priority: simple SMS mode shows a disabled button. Otherwise a pending request
	    // shows the refresh icon, then a MYGROUP_COUNT above 0 shows the plus icon, and anything
	    // else the minus icon. Example: pending false and count 2 gives the plus icon; onCreate
	    // resets both values, so right after it the minus icon appears.
	    boolean groupPending = prefs.getBoolean("GROUP_PENDING", false);
	    int 	isInMyGroup = prefs.getInt("MYGROUP_COUNT", 0);
        
        if (prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false))
		{
			alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
            alarmgroupButton.setEnabled(false);
        	alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
		}
		else
		{
			if (groupPending)
		    	alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrprefresh, 0, 0);
		    else
		    if (isInMyGroup > 0)
		    	alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpplus, 0, 0);
		    else
		    	alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpminus, 0, 0);

		    alarmgroupButton.setEnabled(true);
	    	alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));
		}
	}
	
	
	/**
	 * Each known restriction key that is present sets isDimmed. The value restrictions are
	 * compared with a mirror preference (a pref_restriction_key_* resource key) holding the last
	 * applied value. Only when they differ are the working preference and the mirror written, so a
	 * user's own edit of the working preference stays until the restriction itself changes. The
	 * *_enabled restrictions compare directly with their working key, which defaults to true.
	 */
	private void getAppRestrictions()
	{
		// RestrictionsManager exists from API 21; the bundle holds values set through device
		// management.
		RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
	    Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
	    // Local editor that shadows the field; it is applied only when writeEditor is set.
	    SharedPreferences.Editor editor = prefs.edit();
	    boolean writeEditor = false;
	    // Reset on each call, so isDimmed ends false when no known key is present.
	    isDimmed = false;
	    
        if (appRestrictions != null)
        {
        	if (appRestrictions.containsKey(getString(R.string.restriction_key_pinRequired)))
	        {
                isDimmed = true;
		        if (prefs.getBoolean(getString(R.string.pref_restriction_key_pinRequired), true) != appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired)))
		        {
                	writeEditor = true;
                	editor.putBoolean("PREF_PIN_CHK_SETTINGS_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired)));
		        	editor.putBoolean(getString(R.string.pref_restriction_key_pinRequired), appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired)));
		        }
	        }
        	
        	if (appRestrictions.containsKey(getString(R.string.restriction_key_pinRequired_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_PIN_REQUIRED_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired_enabled)))
                {
    		        writeEditor = true;
                    editor.putBoolean("PREF_PIN_REQUIRED_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired_enabled)));
                }
	        }
        	
        	if (appRestrictions.containsKey(getString(R.string.restriction_key_pinCode)))
	        {
                isDimmed = true;
        		if (!(prefs.getString(getString(R.string.pref_restriction_key_pinCode), Settings.DEFAULT_PIN).equals(appRestrictions.getString(getString(R.string.restriction_key_pinCode)))))
	        	{
        			writeEditor = true;
                	// The pin code restriction writes PREF_PIN_SETTINGS, the key that the exit and
                	// settings PIN checks use.
                	editor.putString("PREF_PIN_SETTINGS", appRestrictions.getString(getString(R.string.restriction_key_pinCode)));
        			editor.putString(getString(R.string.pref_restriction_key_pinCode), appRestrictions.getString(getString(R.string.restriction_key_pinCode)));
	        	}
	        }
        	
        	if (appRestrictions.containsKey(getString(R.string.restriction_key_ownPhoneNumber)))
	        {
                isDimmed = true;
        		if (!(prefs.getString(getString(R.string.pref_restriction_key_ownPhoneNumber), "").equals(appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber)))))
	        	{
        			writeEditor = true;
                	// One phone number restriction fills both PREF_OWN_PHONE and
                	// settings_unit_phone.
                	editor.putString("PREF_OWN_PHONE", appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber)));
                	editor.putString("settings_unit_phone", appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber)));
        			editor.putString(getString(R.string.pref_restriction_key_ownPhoneNumber), appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber)));
	        	}
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_ownPhoneNumber_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_OWN_PHONE_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_ownPhoneNumber_enabled)))
                {
    		        writeEditor = true;
                    editor.putBoolean("PREF_OWN_PHONE_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_ownPhoneNumber_enabled)));
                }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_systemIPAddress)))
	        {
                isDimmed = true;
        		if (!(prefs.getString(getString(R.string.pref_restriction_key_systemIPAddress), Settings.DEFAULT_IP).equals(appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress)))))
	        	{
        			writeEditor = true;
                	editor.putString("PREF_CTLINK_IPADDRESS", appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress)));
        			editor.putString(getString(R.string.pref_restriction_key_systemIPAddress), appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress)));
        			if (appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress)).equals("0.0.0.0"))
        				editor.putString("settings_udp_tcp", "UDP");
        			else
        				editor.putString("settings_udp_tcp", "TCP");
	        	}
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_systemIPAddress_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_SYSTEM_IP_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_systemIPAddress_enabled)))
                {
    		        writeEditor = true;
                    editor.putBoolean("PREF_SYSTEM_IP_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_systemIPAddress_enabled)));
                }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_systemPort)))
	        {
                isDimmed = true;
        		// The mirror stores the port as text and is parsed with Integer.parseInt, which
        		// throws NumberFormatException for a non-numeric value. The new port is written as
        		// text to PREF_CTLINK_PORT and the mirror, and as an int to
        		// settings_system_ip_port.
        		if (!(Integer.parseInt(prefs.getString(getString(R.string.pref_restriction_key_systemPort), "8888"))== (appRestrictions.getInt(getString(R.string.restriction_key_systemPort)))))
	        	{
        			writeEditor = true;
                	editor.putString("PREF_CTLINK_PORT", Integer.toString(appRestrictions.getInt(getString(R.string.restriction_key_systemPort))));
                	editor.putInt("settings_system_ip_port", appRestrictions.getInt(getString(R.string.restriction_key_systemPort)));
        			editor.putString(getString(R.string.pref_restriction_key_systemPort), Integer.toString(appRestrictions.getInt(getString(R.string.restriction_key_systemPort))));
	        	}
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_systemPort_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_PORT_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_systemPort_enabled)))
                {
    		        writeEditor = true;
                    editor.putBoolean("PREF_PORT_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_systemPort_enabled)));
                }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_emergencyAlarm)))
	        {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_emergencyAlarm), false) != appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm)))
                {
    		        writeEditor = true;
                    editor.putBoolean("PREF_ASSISTANCE_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm)));
            		editor.putBoolean(getString(R.string.pref_restriction_key_emergencyAlarm), appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm)));
                }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_emergencyAlarm_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_SHOW_AS_EMERGENCY_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm_enabled)))
                {
                	writeEditor = true;
                    editor.putBoolean("PREF_SHOW_AS_EMERGENCY_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm_enabled)));
	            }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_nfcRequired)))
	        {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_nfcRequired), true) != appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired)))
                {
                	writeEditor = true;
                	editor.putBoolean("PREF_NFC_REQUIRED_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired)));
                	editor.putBoolean(getString(R.string.pref_restriction_key_nfcRequired), appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired)));
                }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_nfcRequired_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_NFC_REQUIRED_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired_enabled)))
                {
                	writeEditor = true;
                    editor.putBoolean("PREF_NFC_REQUIRED_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired_enabled)));
	            }
	        }
        	
        	if (appRestrictions.containsKey(getString(R.string.restriction_key_logging)))
	        {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_logging), false) != appRestrictions.getBoolean(getString(R.string.restriction_key_logging)))
                {
                	writeEditor = true;
                    // Writing PREF_LOG_ENABLED_CHK_BOX also reaches onSharedPreferenceChanged,
                    // which forwards the value to the bound service.
                    editor.putBoolean("PREF_LOG_ENABLED_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_logging)));
                    editor.putBoolean(getString(R.string.pref_restriction_key_logging), appRestrictions.getBoolean(getString(R.string.restriction_key_logging)));
	            }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_logging_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_LOG_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_logging_enabled)))
                {
                	writeEditor = true;
                    editor.putBoolean("PREF_LOG_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_logging_enabled)));
                    // LogService is given the application context again when the logging-enabled
                    // restriction changes.
                    LogService.getInstance().LogServiceSetContext(getApplicationContext());
	            }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_use_notification)))
	        {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_use_notification), true) != appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification)))
                {
                	writeEditor = true;
                	editor.putBoolean("PREF_USE_NOTIFICATION_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification)));
                	editor.putBoolean(getString(R.string.pref_restriction_key_use_notification), appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification)));
                }
	        }

        	if (appRestrictions.containsKey(getString(R.string.restriction_key_use_notification_enabled)))
	        {
                isDimmed = true;
                if (prefs.getBoolean("PREF_USE_NOTIFICATION_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification_enabled)))
                {
                	writeEditor = true;
                    editor.putBoolean("PREF_USE_NOTIFICATION_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification_enabled)));
	            }
	        }
        }
        
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the reads later in onResume already see the new values.
        if (writeEditor)
        	editor.apply();
	}


	private void UpdateContactPersonStatus()
	{
	    // res is set in onResume; the idle text is shown when no CONTACT_NAME is stored.
	    String contactname = prefs.getString("CONTACT_NAME", res.getString(R.string.contact_person_idle));

	    TextView contactPersonText = (TextView) findViewById(R.id.contact_person_text);
	    contactPersonText.setText(contactname);
	}
	
	
	
	private void EnableUI()
	{
		// uiEnabled is set before batteryIconUpdate, which reads it at the end of this method.
		uiEnabled = true;
		
		alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmdetailButton.setEnabled(true);
    	alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_focus));
        
		// In simple SMS mode, groups and contacts stay disabled even with the UI enabled; alarm
		// details and the alarm button are enabled in both modes.
		if (prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false))
		{
			alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
            alarmgroupButton.setEnabled(false);
        	alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
            
    		contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main1, 0, 0);
    		contactpersonButton.setEnabled(false);
    		contactpersonButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
		}
		else
		{
			alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main, 0, 0);
    		alarmgroupButton.setEnabled(true);
	    	alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));
            
			contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main, 0, 0);
			contactpersonButton.setEnabled(true);
			contactpersonButton.setTextColor(getResources().getColor(R.color.stt_focus));
		}
		
		Drawable button_enable = getResources().getDrawable(R.drawable.button_red_color_selector_main_test);
	    alarmButton.setBackgroundDrawable(button_enable);
		alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmButton.setEnabled(true);
        alarmButton.setTextColor(getResources().getColor(R.color.white));
        
	    batteryIconUpdate();        
	}
	
	
	
	private void DisableUI()
	{
		// uiEnabled is cleared before batteryIconUpdate, so the icon shows as unknown.
		uiEnabled = false;
		
		alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmdetailButton.setEnabled(false);
    	alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
        alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
        alarmgroupButton.setEnabled(false);
    	alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
		contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main1, 0, 0);
		contactpersonButton.setEnabled(false);
		contactpersonButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
		
		Drawable button_disable = getResources().getDrawable(R.drawable.button_red_color_selector_main_test1);
	    alarmButton.setBackgroundDrawable(button_disable);
		alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmButton.setEnabled(false);
    	alarmButton.setTextColor(getResources().getColor(R.color.stt_unfocus));

	    batteryIconUpdate();        
	}
	
	
	
	
	/**
	 * Asks Group_Manager for a REFRESH only when the transport is SMS or the IP link is up, and
	 * not in simple SMS mode. Example: with IP transport before onConnected it does nothing;
	 * onConnected calls it again once connected, unless the connection came from a CONNECT
	 * broadcast.
	 */
	private void GetGroups()
	{
		// check if we are connected to server to decide if we use direct IP or via SMS
		
		if ((prefs.getString("settings_use_ip_sms", "").equals("SMS")) || isConnected)
		{
			if (!prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false))
			{
				Intent getGroupsIntent = new Intent(this, Group_Manager.class);
				getGroupsIntent.putExtra("cmdGroups", Group.COMMAND.REFRESH.name());
				getGroupsIntent.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
				startService(getGroupsIntent);
			}
		}
	}
	
	
	
	// Function to ask for PIN

	private void AskForPIN()
	{
		// Registry Management
	    
		editor = prefs.edit();

		// reset marker PIN granted
	    
		editor.putBoolean(ACCESS_PIN_GRANTED, false);
	    // The granted flag is committed as false before the PIN decision, so access must be earned
	    // again each time this runs.
	    editor.commit();
	    
	    // only ask for PIN when SwanMobile has been set up
	    
	    if (prefs.getLong("settings_setup_received", 0) != 0 || prefs.getLong("settings_ctlink_setup_received", 0) != 0 || prefs.getBoolean("PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX", false))
	    {
		    // Setup counts as received when either setup timestamp is non-zero or simple SMS mode
		    // is on. Without it, neither the PIN dialog nor the group refresh happens, and the
		    // flag stays false.
		    if (prefs.getBoolean("PREF_PIN_CHK_BOX", false))
		    {
			    // The result returns as request 2345 and is checked against "settings_pin" in
			    // onActivityResult.
			    intent = new Intent(this, PIN.class);
			    Bundle b = new Bundle();
		        b.putBoolean("Allow", true);
		        intent.putExtra("BackPressed", b);
			    startActivityForResult(intent, 2345);
			}
		    else
		    {
		    	editor = prefs.edit();
			    editor.putBoolean(ACCESS_PIN_GRANTED, true);
			    editor.commit();
		    	
    			// In IP mode this does nothing until connected; onConnected covers that case.
    			GetGroups();
		    }
	    }
	}
	
	
	
	// Get Software Version
	private String getSoftwareVersion()
	{
	    // Returns the manifest versionName, or an empty string when the package lookup fails.
	    PackageManager manager = this.getPackageManager();
	    PackageInfo info;
	    String name = "";
		try
		{
			info = manager.getPackageInfo(this.getPackageName(), 0);
			name = info.versionName;
			
			if (LogService.LOG_DEBUG)
		        LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Package name is: " + name);

		}
		catch (PackageManager.NameNotFoundException e)
		{
		    LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Package name not found");
		}
	    
		return name;
	}
	
	
	
	// Get IMSI
	private String getIMSI()
	{
		// "n/a" is returned when the subscriber ID is null or reading it throws, for example a
		// SecurityException when the phone permission it needs is missing.
		String imsi = "n/a";

		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			try
			{
				String result = telephonyManager.getSubscriberId();
				
				if (result != null)
				imsi = result;
			}
			catch(SecurityException e)
			{
				
			}
		}
		catch (Exception e)
		{

		}

		return imsi;
	}
	

	
	/**
	 * Guards run in this order: a system phone number or the "system_request" flag, IP transport,
	 * granted coarse location, then "settings_use_dhcp" (default true). Any failed guard returns
	 * without binding. With no service yet it binds; with a bound service it tears that one down
	 * and binds a fresh one.
	 */
	private void ctConnect()
	{
    	// Anything to connect to ?
    	
    	if ((prefs.getString("settings_system_phone", "").equals("")) && !prefs.getBoolean("system_request", false))
			return;
    	
    	// Are we setup for connection at all?
    	
    	if (!prefs.getString("settings_use_ip_sms", "").equals("IP"))
    		return;
    	
    	// Check permission for IP address
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;
    	
    	// Is DHCP enabled
    	
    	if (prefs.getBoolean("settings_use_dhcp", true) == true)
    	{
	    	if (ctLinkClientService == null)
			{
				// BIND_AUTO_CREATE creates the service when needed; onServiceConnected then stores
				// the reference and starts the link.
				bindService(new Intent(this, ctClientSwanMobileService.class), connection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				if (mIsBound == true)
				{
					// Order matters: unbind, detach the listeners manually, stop the service so
					// the next bind gets a new instance, then bind again.
					unbindService(connection);
					connection.onServiceDisconnected(null);
					mIsBound = false;

					stopService(new Intent(this, ctClientSwanMobileService.class));
					ctLinkClientService = null;
					
			    	bindService(new Intent(this, ctClientSwanMobileService.class), connection, Context.BIND_AUTO_CREATE);
				}
			}
    	}
	}
	
	
	
	/**
	 * Called only from onServiceConnected, after ctLinkClientService is set. "UDP", also the
	 * default when unset, passes an empty address; any other value passes "settings_system_ip".
	 */
	private void ctLinkConnect()
	{
		// Set up the ctLink server connection
		if (prefs.getString("settings_udp_tcp", "UDP").equals("UDP"))
		{
			//	UDP uses no fixed server address
			ctLinkClientService.ctSetupConnection("");
		}
		else
		{
			ctLinkClientService.ctSetupConnection(prefs.getString("settings_system_ip", "127.0.0.1"));
		}
	}
	
	
	private void updateAlarmVisibility()
	{
		// Shown only when "settings_extra_button" is 1 and the transport is IP; for example, 1
		// with SMS transport hides it. INVISIBLE keeps its layout space.
		if (prefs.getInt("settings_extra_button", 0) == 1 && prefs.getString("settings_use_ip_sms", "").equals("IP"))
			alarmButton.setVisibility(View.VISIBLE);
		else
			alarmButton.setVisibility(View.INVISIBLE);
	}
	
	
    private void stopctClientSwanMobile_Service()
	{
		// Unbinds only when bound but stops the service in every case, so a running unbound
		// instance is stopped too.
		if (mIsBound == true)
		{
			unbindService(connection);
			connection.onServiceDisconnected(null);
			mIsBound = false;
		}
		stopService(new Intent(this, ctClientSwanMobileService.class));
	}
	

	
    /**
     * Empty: the link and sensor interfaces require these callbacks, and this activity acts only
     * on connection, battery and preference events.
     */
    public void onAliveAckResponse(String SN)
    {
    }

    
    public void onConnected()
    {
    	// isConnected is set first because GetGroups checks it.
    	isConnected = true;

        // get the latest group list
            
        if (!groupConnectRequest)
        	GetGroups();
        else
        {
        	// For a connection started by a CONNECT broadcast, the requester is told CONNECTED
        	// instead of groups being refreshed; connect_receiver hears this too and ignores it.
        	Intent ipConnected = new Intent();
	        ipConnected.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
	        ipConnected.putExtra("connectionUpdate", ConnectionState.CONNECTED);
	        sendBroadcast(ipConnected);
    	}
        
        // Cleared after either branch, so later reconnects refresh groups again.
        groupConnectRequest = false;
    }

    
    public void onDisconnected()
    {
    	isConnected = false;
    }

    
    public void onGroupUpdateResponse(GroupList MyGroups, GroupList NotMyGroups)
    {
    }

    
	public void onPhoneStatusRequest(String SN)
	{
	}
    
    
	public void onAlarmRequestNotification(Alarm_Message alarm)
	{
	}
	
    
    public void onServiceStateChanged(int newState)
	{
	}
	
	
    public void onRSSIChanged(String rssi)
    {
    }
    
    public void onLocationChanged(String latitude, String longitude)
    {
    }
    
	public void onArchivedAlarmResponse(String sn, int ack, int receivedCount, Archived_Data[] Archived)
	{
	}
	
	public void onSetupResponse(String sn, int ctlinkSerial, String simpleAlarmNumber, String ip, String port, String udpTcp, String gateway, String mask, int archive, int onOff, int alarmSim)
	{
	}
    
   
    public void onContactPersonResponse(String sn, int ctlinkSerial, String contact)
    {
    }
    
    public void onProximityChanged(float distance)
    {
    }
    
    
    public void onLightChanged(float light)
    {
    }
    
    
    public void onTemperatureChanged(float temperature)
    {
    }
    
    
    public void onBatteryChanged(int level, boolean plugged)
    {
    	// The level is stored so that EnableUI and DisableUI can redraw the icon later.
    	batteryLevel = level;
	    batteryIconUpdate();        
    }
    
    /**
     * Outside IP mode the icon is hidden. In IP mode a disabled UI shows unknown; otherwise the
     * four threshold tests run in order and the last match wins, then level 0 overrides to
     * unknown. Example, with thresholds ok 60, warning 30 and low 15 read from preferences: 45
     * gives the full image, 20 the warning image, 10 the critical image and 0 unknown.
     */
    private void batteryIconUpdate()
    {
        if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
        {
        	if (!uiEnabled)
        		battery_icon.setImageResource(R.drawable.battery_unknown); 
		    else
		    {
    			if (batteryLevel >= prefs.getInt("settings_ok_batt_level", Settings.BATTERY_OK))         			// Set OK level if enabled
    			{
    				battery_icon.setImageResource(R.drawable.battery_ok_full); 
    			}

    			if (batteryLevel >= prefs.getInt("settings_warning_batt_level", Settings.BATTERY_WARNING) && 
    				batteryLevel < prefs.getInt("settings_ok_batt_level", Settings.BATTERY_OK))					// Set Warning level if enabled				
    			{
    				battery_icon.setImageResource(R.drawable.battery_ok_full); 
    			}

    			if (batteryLevel >= prefs.getInt("settings_low_batt_level", Settings.BATTERY_LOW) &&
    				batteryLevel < prefs.getInt("settings_warning_batt_level", Settings.BATTERY_WARNING))		// Set Low level if enabled				
    			{
    				battery_icon.setImageResource(R.drawable.battery_warning_full); 
    			}

    			if (batteryLevel < prefs.getInt("settings_low_batt_level", Settings.BATTERY_LOW))			// Set Critical level if enabled				
    			{
    				battery_icon.setImageResource(R.drawable.battery_critical_full); 
    			}
    			
        		if (batteryLevel == 0)
    				battery_icon.setImageResource(R.drawable.battery_unknown); 
            }
    			

			// Only for debug reasons - use true for release
			
			if (SHOW_BATTERY_ICON)
        		battery_icon.setVisibility(View.VISIBLE);
			else
        		battery_icon.setVisibility(View.INVISIBLE);
        }
    	else
    		battery_icon.setVisibility(View.INVISIBLE);
    }
    
    
    public void onBatteryLevelChanged(int level, boolean plugged)
    {
	    // Logs only, writing the level in base 10 together with the charging state.
	    if (plugged)
	    {
			if (LogService.LOG_DEBUG)
		        LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Batterylevel = " + Integer.toString(level, 10) + " and charging");
	    }
	    else
	    {
			if (LogService.LOG_DEBUG)
		        LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Batterylevel = " + Integer.toString(level, 10) + " and on battery");
	    }
    }


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Also fires for this class's own writes, such as getAppRestrictions changing
		// PREF_LOG_ENABLED_CHK_BOX, so both user and managed changes reach a bound service. When
		// no service is bound, onServiceConnected copies the value at bind time.
		if (key.equals("PREF_LOG_ENABLED_CHK_BOX"))
		{
			// Synchronize local and ctLinkClientService log enable settings
			
			if (ctLinkClientService != null)
				ctLinkClientService.setLogging(prefs.getBoolean("PREF_LOG_ENABLED_CHK_BOX", false));				
		}
	}



	// **********
	// NFC TEST
	// **********
	
	private void showNfcSettings()
	{
	    // Options passed to Alertbox under the "alertMessage" extra; the result returns as request
	    // 9876, which opens the NFC settings.
	    Bundle b = new Bundle();
	    b.putInt("Alert_Icon", R.drawable.alert);
	    b.putString("Alert_Text", getString(R.string.nfc_activate_text));
	    b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
	    b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
	    b.putBoolean("Alert_Accept_Vibrate", false);
	    b.putBoolean("Alert_Reject_Vibrate", false);
	    b.putInt("Alert_ShowTime", 3);					// seconds
	    b.putBoolean("Alert_HideButtons", true);
	    b.putInt("Alert_NewAlarm", 0);

		Intent nfcDialogIntent = new Intent(this,Alertbox.class);			
	    nfcDialogIntent.putExtra("alertMessage", b);
	    startActivityForResult(nfcDialogIntent, 9876);							
	}	
	
	// **********
	// NFC TEST - END
	// **********
    
    private Runnable rTest = new Runnable()
    {
	// Drives a timed sequence through state. From state 10, set by the new button, it sends three
	// alarms: after alarm 1 the next run follows in 7 s, after alarm 2 in 5 s, and after alarm 3
	// the callbacks are removed and state becomes 11, which matches no case. States 0 and 1
	// broadcast alarm handler visibility changes 3 s apart, and state 1 moves to 3, which also
	// matches no case.
	@Override
	public void run()
	{
		String alarm_source1 = "3";
		String alarm_source2 = "1";
		String alarm_no_str = "4";
		
		switch(state)
	    {
	    case 0:
			itest = new  Intent();
			itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");															
			itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString());
			sendBroadcast(itest);	    	    
	    	hTest.postDelayed(rTest, 3000);
	    	state = 1;
	    	break;
	    case 1:
			itest = new  Intent();
			itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");															
			itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString());
			sendBroadcast(itest);	    	    
	    	hTest.postDelayed(rTest, 3000);
	    	state = 3;
	    	break;
	    case 2:
			itest = new  Intent();
			itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");															
			itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_WITHSOUND.toString());
			sendBroadcast(itest);	    	    
	    	// State 2 broadcasts a removal, cancels pending runs and falls through into 10, which
	    	// sends a new alarm and posts the next run.
	    	hTest.removeCallbacks(rTest);
	    	state = 0;
	    	// fall through and send a new alarm
	    case 10:
	    	// Send new alarm
	    		    	
	    	if (alarm_no == 1)
	    		alarm_source1 = "3";
	    	else
	    		alarm_source1 = "1";

	    	// Trace: alarm 1 gets source "3", copied from alarm_source1; alarms 2 and 3 get "1".
	    	// Only alarm_source2 goes into the message.
	    	if (alarm_no == 2)
	    		alarm_source2 = "1";
	    	else
	    		alarm_source2 = alarm_source1;

	    	if (alarm_no == 3)
	    		alarm_source2 = "1";

	    	alarm_no_str = Integer.toString(alarm_no);

			SMS_Message sms = new SMS_Message();
			sms.Sender = "+4500000001";
			sms.Messagebody = "§" + alarm_no_str + "§" + alarm_source2 + "§Anders Nielsen§Eksempelvej 1 DK-0000 Eksempelby§+4500000003§Anders skal have hjælp til toiletbesøg. Alarm nummer: " + alarm_no_str;
			sms.Category = SMS_Message.SMSCategory.ALARM;
			sms.LocalConfigured[0] = false;
			// Delivered straight to AlarmHandler with the SMS_RECEIVE action, as an ALARM-category
			// message under "SMS_NewAlarm".
			Intent alarm_intent = new Intent(getApplicationContext(), AlarmHandler.class);
			alarm_intent.setAction("com.renraro.swanmobile.SMS_RECEIVE");
			alarm_intent.putExtra("SMS_NewAlarm", sms);
			StartService(alarm_intent);

			alarm_no++;
			
	    	// alarm_no has already been incremented here, so 3 means alarm 2 was just sent and the
	    	// wait is 5 s; otherwise it is 7 s.
	    	if (alarm_no == 3)
	    	{
    			hTest.removeCallbacks(rTest);
        		hTest.postDelayed(rTest, 5000);
	    	}
	    	else
	    	{
    			hTest.removeCallbacks(rTest);
        		hTest.postDelayed(rTest, 7000);
	    	}

	    	// After the third alarm the queued run is removed again, and state 11 ends the
	    	// sequence.
	    	if (alarm_no == 4)
	    	{
    			hTest.removeCallbacks(rTest);
    			state = 11;
	    	}	    	
	    	break;
	    default:
	    	break;
	    }
	}
    };
}
