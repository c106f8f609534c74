/*
 * Decodes a system SMS whose fields are separated by '§' and applies it to the app. The
 * constructor calls parseSMS, which fills the instance fields from the message text and returns
 * whether the required parameters were valid. It then dispatches on the subcategory: it writes
 * default shared preferences and, depending on the request, starts Settings_Manager, updates
 * LogService, broadcasts a system request, or starts SMS_Transmit with a reply. All of this
 * happens inside the constructor, so creating an instance is the whole action, and the fields only
 * carry parsed values from parseSMS to the handlers. A message that fails parsing gets an error
 * reply and changes no preferences.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class System_Message {

	/**
	 * Preference key set to true by the PHO and CON handlers; nothing in this class sets it back
	 * to false.
	 */
	public static final String SYSTEM_REQUEST = "system_request";
	/**
	 * Preference key for a phone number string: PHO stores the setup phone here, CON stores the
	 * system phone number.
	 */
	public static final String SYSTEM_REQUEST_SYSTEM_PHONE = "system_request_system_phone";
	/**
	 * Boolean preference written by the SAM handler, true for ON and false for OFF.
	 */
	public static final String SYSTEM_ALARM_SIMPLE_MODE = "system_alarm_simple_mode";
	/**
	 * Integer preference written by the SAT handler; the stored value is always between 15 and
	 * 1200, because parseSMS replaces anything else with 600.
	 */
	public static final String SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT = "system_alarm_simple_mode_timeout";
	/**
	 * Boolean preference written by the SUB handler from its ON/OFF parameter.
	 */
	public static final String SYSTEM_TESTSUBSCRIPTION_MODE = "system_testsubscription_mode";
	
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Simple alarm mode parsed from the SAM parameter; it stays false unless the parameter is ON.
	 */
	private boolean mode;
	private String AlarmMode;
	private String TimeOut;
	private String Subcategory;
	private String SubscriptionMode;
	private boolean test_subscription;
	private String SetupPhone;
	private String unit_phonenumber;
	private String system_ip_addr;
	private String ip_port;
	/**
	 * Port from CON step 4, or 8888 when that field is not a decimal integer; udp_port_no works
	 * the same way with 7777.
	 */
	private int ip_port_no;
	private String udp_port;
	private int udp_port_no;
	private String udp_tcp;
	private String own_ip_addr;
	private String own_ip_mask;
	private String own_default_gateway;	
	private String system_phonenumber;
	private boolean use_dhcp;
	private String ip_sms;
	private String wlan_ssid;	
	private boolean use_licensing;
	
	private Intent sms_intent;
	private SMS_Message sms_msg;
	/**
	 * SAT timeout after range checking in parseSMS, so it is 15 to 1200 or the 600 fallback.
	 */
	private int sam_timeout;
	private String syslog_ip;
	private int syslog_port;
	private boolean log_global_enabled;
	private boolean log_syslog_enabled;
	private boolean log_file_enabled;
	private boolean log_ah_tick_enabled;
	private boolean log_sensor_enabled;
	private boolean log_phone_enabled;
	private boolean log_memory_enabled;
	
	/**
	 * Sent as the serializable System_Request extra of the SYSTEM_REQUEST broadcast; the CON
	 * handler in IP mode sends SMS_CON_IP.
	 */
	public enum SystemRequest {
		SMS_CON_IP,
		SMS_CON_SMS,
		SMS_SAM,
		SMS_SAT,
		SMS_PHO,
	}	
	
	/**
	 * Processes the message at once; a message whose Category is not SYS is ignored with no reply.
	 * After a successful parse, exactly one subcategory block below runs, because parseSMS returns
	 * true only for PHO, SAM, SAT, SUB, LOG or CON.
	 */
	public System_Message(SMS_Message incomingMessage, Context context) {
		
		// Decode incoming SMS
		if (incomingMessage.Category == SMS_Message.SMSCategory.SYS) {
			// parseSMS must run first, since every handler below reads the fields it fills.
			if (parseSMS(incomingMessage)) {

				// Check and process received SMS request
				if (Subcategory.equals("PHO")) {

					// Set system_phone variable
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();		
					
					// Store incoming SMS variable
					editor.putString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, SetupPhone);
					editor.putBoolean(System_Message.SYSTEM_REQUEST, true);
					// commit writes synchronously, so the phone and flag are stored before the
					// service below is started.
					editor.commit();
					
					// Start Settings Manager Service
					Intent intent = new Intent(context, Settings_Manager.class);
					intent.putExtra("getLicense", SetupPhone);
					context.startService(intent);
					
					// End of handling
					if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","New License/Setup request received");}	
				}
				
				if (Subcategory.equals("SAM")) {
						
					// Set simple mode state
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();		
					
					// Store new alarm mode status
					editor.putBoolean(System_Message.SYSTEM_ALARM_SIMPLE_MODE, mode);
					editor.commit();
					

					// Debug logging
					if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","Simple Alarm Mode state updated");}	
				}	
				
				if (Subcategory.equals("SAT")) {
					
					// Set simple mode timeout
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();	
					
					// No range check is needed here; parseSMS has already clamped sam_timeout.
					editor.putInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, sam_timeout);
					editor.commit();				
					
					// Debug logging
					if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","Simple Alarm Mode Timeout updated");}	
				}
				
				// If subscription request detected
				if (Subcategory.equals("SUB")) {
					// Set test_subscription enabled/disabled status
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();		
					
					// Store new test subscription status
					editor.putBoolean(System_Message.SYSTEM_TESTSUBSCRIPTION_MODE, test_subscription);
					editor.commit();
					
					// Debug logging
					if (test_subscription) {
						if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","Test subscription enabled");}
					}
					else {
						if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","Test subscription disabled");}
					}
				}
				
				// If logging settings request detected
				if (Subcategory.equals("LOG")) {
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();						
					
					// Update new config in preferences
					editor.putString("settings_syslog_ipadress", syslog_ip);
					editor.putInt("settings_syslog_port", syslog_port);
					editor.putBoolean("settings_log_global_enabled", log_global_enabled);
					editor.putBoolean("settings_syslog_enabled", log_syslog_enabled);
					editor.putBoolean("settings_filelog_enabled", log_file_enabled);
					editor.putBoolean("settings_ahlog_enabled", log_ah_tick_enabled);
					editor.putBoolean("settings_sensorlog_enabled", log_sensor_enabled);
					editor.putBoolean("settings_phonelog_enabled", log_phone_enabled);
					editor.putBoolean("settings_memorylog_enabled", log_memory_enabled);
					editor.commit();
					
					// Apply settings to log service
					boolean[] log_settings = new boolean[7];
					log_settings[0] = log_global_enabled;
					log_settings[1] = log_syslog_enabled;
					log_settings[2] = log_file_enabled;
					log_settings[3] = log_ah_tick_enabled;
					log_settings[4] = log_sensor_enabled;
					log_settings[5] = log_phone_enabled;
					log_settings[6] = log_memory_enabled;
					// Applies the flags to the running log service after the preferences were
					// committed, so both reflect the same SMS.
					LogService.getInstance().updateSettings(log_settings);
					
					// Send SMS back as indication
					sms_intent = new Intent(context, SMS_Transmit.class);
					// The reply goes back to the sender with category UNKNOWN and the incoming
					// LocalConfigured[0] copied through; SMS_Transmit receives it as the outSMS
					// extra.
					sms_msg = new SMS_Message();
					sms_msg.Sender = incomingMessage.Sender;
					sms_msg.Messagebody = "Log settings updated succesfully";
					sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
					sms_msg.LocalConfigured[0] = incomingMessage.LocalConfigured[0];
					sms_intent.putExtra("outSMS", sms_msg);
					
					// Start SMS Service
					context.startService(sms_intent);
					
					if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","LOG settings updated");}
				}   
				
				
				// If configuration request detected
				if (Subcategory.equals("CON")) {
			    			
					// Save SMS config settings to Shared Preferences
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// Stores all CON fields, including ones parseSMS does not validate, such as
					// addresses, mask, gateway and SSID.
					editor = prefs.edit();	
					
					// Put settings to shared prefs
					editor.putString("settings_unit_phone", unit_phonenumber);
					editor.putString("settings_system_ip", system_ip_addr);
					editor.putString("settings_udp_tcp", udp_tcp);
					editor.putInt("settings_system_ip_port", ip_port_no);
					editor.putInt("settings_system_udp_port", udp_port_no);
					editor.putString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, system_phonenumber);			
					editor.putString("settings_own_ip", own_ip_addr);
					editor.putString("settings_own_mask", own_ip_mask);	
					editor.putString("settings_own_default_gateway", own_default_gateway);
					editor.putString("settings_wlan_ssid", wlan_ssid);
					editor.putBoolean("settings_use_dhcp", use_dhcp);
					editor.putString("settings_use_ip_sms", ip_sms);
					editor.putBoolean("settings_use_licensing", use_licensing);
					editor.putBoolean(System_Message.SYSTEM_REQUEST, true);
					editor.commit();
					
					// Start according to selected mode
					if (ip_sms.equals("SMS"))
					{
						// Start license/credits collecting service for SMS case
						if (use_licensing) {
							// Start Settings Manager Service
							Intent intent = new Intent(context, Settings_Manager.class);
							// With licensing on, Settings_Manager is asked for a license for the
							// system phone number, and the license flags are left unchanged.
							intent.putExtra("getLicense", system_phonenumber);
							context.startService(intent);							
						}
						else {							
							// Mark license as valid
							editor = prefs.edit();
							editor.putBoolean("settings_license_valid", true);
							editor.putBoolean("settings_license_pending", false);
							editor.commit();						
							
							// Start Settings Manager Service
							Intent intent = new Intent(context, Settings_Manager.class);
							intent.putExtra("getSettings", system_phonenumber);
							context.startService(intent);							
						}						

						// Debug logging
						if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","SMS mode configured and started");}						
					}
					
					if (ip_sms.equals("IP"))
					{
						// Set licensing flag to valid
						editor = prefs.edit();
						// IP mode marks the license valid whether the SMS said LIC_ON or LIC_OFF;
						// use_licensing is still stored above.
						editor.putBoolean("settings_license_valid", true);
						editor.putBoolean("settings_license_pending", false);
						editor.commit();					
						
						
						// Broadcast system request
						Intent intent = new Intent();
						intent.setAction("com.renraro.swanmobile.SYSTEM_REQUEST");
						intent.putExtra("System_Request", SystemRequest.SMS_CON_IP);
						context.sendBroadcast(intent);
						
						// Send SMS back as indication
						sms_intent = new Intent(context, SMS_Transmit.class);
						sms_msg = new SMS_Message();
						sms_msg.Sender = incomingMessage.Sender;
						// Names the unit phone from CON step 2; for example, a field of 12345
						// gives "Configuration stored succesfully from 12345".
						sms_msg.Messagebody = "Configuration stored succesfully from " + unit_phonenumber;
						sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
						sms_msg.LocalConfigured[0] = incomingMessage.LocalConfigured[0];
						sms_intent.putExtra("outSMS", sms_msg);
						
						// Start SMS Service
						context.startService(sms_intent);					

						// Debug logging
						if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","IP mode configured and started");}						
					}	

					// End of handling
					if (LogService.LOG_DEBUG) { LogService.getInstance().writeToLog("DEBUG","SwanMobile","Configuration SMS received and handled");}					
				}				
			}
			else {

				// Send SMS back as indication
				sms_intent = new Intent(context, SMS_Transmit.class);
				sms_msg = new SMS_Message();
				sms_msg.Sender = incomingMessage.Sender;
				// unit_phonenumber is set only when a CON message got as far as step 2; otherwise
				// it is null here and the reply reads "Configuration error from unknown". An empty
				// field stays empty.
				if (unit_phonenumber == null) unit_phonenumber = "unknown";
				// Log settings have their own error text
				if ("LOG".equals(Subcategory))	sms_msg.Messagebody = "Error - Log settings not updated";	
				else sms_msg.Messagebody = "Configuration error from " + unit_phonenumber;
				sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
				// Unlike the success replies, LocalConfigured[0] is forced to false rather than
				// copied from the incoming message.
				sms_msg.LocalConfigured[0] = false;
				sms_intent.putExtra("outSMS", sms_msg);
				
				// Start SMS Service
				context.startService(sms_intent);		
			}			
		}	
	}
	
	/**
	 * Splits the body on '§' and returns true only when the subcategory's required parameters are
	 * valid. step_count numbers the fields: step 0 closes the first field, which is skipped; step
	 * 1 is the subcategory; step 2 onward are parameters. Example: body "§X§SAM§ON" becomes
	 * "§X§SAM§ON§", with delimiters at 2, 6 and 9 for steps 0, 1 and 2. That gives Subcategory SAM
	 * and AlarmMode ON, so mode becomes true and the method returns true.
	 */
	private boolean parseSMS(SMS_Message incomingMessage) {
		
		// The return value stays false unless a step-2 handler or CON step 14 sets it, so a
		// message that ends before its parameters returns false.
		boolean check = false;
		boolean dhcp_parsed = false;
		int start_pos = 0;
		// Scanning starts after index 0, which must hold the leading delimiter checked below.
		int end_pos = 1;
		int step_count = 0;
		
		try {
			// The appended delimiter closes the last field, so the loop needs no special end case.
			// A null body becomes "null§" and fails the leading-delimiter check.
			String t_Message = incomingMessage.Messagebody + "§";
			if (t_Message.substring(0,1).equals("§") == false) return false;
			
			// Counts the six validated CON fields at step 14; only CON uses it.
			int parsedElements = 0;
			
			// Parse message
			while (end_pos < t_Message.length() ) {
				// Each delimiter closes the field between start_pos and end_pos. The handler for
				// the current step reads substring(start_pos+1, end_pos) and moves start_pos to
				// this delimiter.
				if (t_Message.substring(end_pos, end_pos+1).equals("§")) {
					if (step_count == 0) {
						start_pos = end_pos;
					}
					
					if (step_count == 1) {
						// If the message has only one field, this step is never reached,
						// Subcategory stays null and false is returned.
						Subcategory = t_Message.substring(start_pos+1, end_pos);
						start_pos = end_pos;
					}
					
					if (step_count == 2) {
						// Parameters after step 2 are ignored for every subcategory except CON,
						// which reads further steps below.
						if (Subcategory.equals("PHO")) {
							// Any text, even empty, is accepted as the setup phone.
							SetupPhone = t_Message.substring(start_pos+1, end_pos);
							// 1 Parameter present - OK
							check = true;
							start_pos = end_pos;
						}
						
						if (Subcategory.equals("SAM")) {
							AlarmMode = t_Message.substring(start_pos+1, end_pos);
							if (AlarmMode.equals("ON")) mode = true;
							if (AlarmMode.equals("OFF")) mode = false;
							// ON or OFF present - OK
							check = AlarmMode.equals("ON") || AlarmMode.equals("OFF");
							start_pos = end_pos;
						}	
						
						if (Subcategory.equals("SAT")) {
							TimeOut = t_Message.substring(start_pos+1, end_pos);
							try {
								sam_timeout = Integer.parseInt(TimeOut, 10);
								// Out-of-range or unparsable values fall back to 600 instead of
								// failing: 10 or 5000 become 600, while 15 and 1200 are kept.
								if ((sam_timeout < 15) || (sam_timeout > 1200)) sam_timeout = 600;
							} catch (Exception ex) {
								sam_timeout = 600;
								LogService.getInstance().writeToLog("ERROR","SwanMobile",ex.getMessage());
							}
							// 1 Parameter present - OK
							check = true;
							start_pos = end_pos;
						}	
						
						if (Subcategory.equals("SUB")) {
							SubscriptionMode = t_Message.substring(start_pos+1, end_pos);
							if (SubscriptionMode.equals("ON")) test_subscription = true;
							if (SubscriptionMode.equals("OFF")) test_subscription = false;
							// ON or OFF present - OK
							check = SubscriptionMode.equals("ON") || SubscriptionMode.equals("OFF");
							start_pos = end_pos;							
						}
						
						if (Subcategory.equals("LOG")) {
							// Entire settings in string
							String log_settings = t_Message.substring(start_pos+1, t_Message.length()-1);
							try {
								// Parse settings
								int a_pos = 0;
								// A missing delimiter makes indexOf return -1 and the next
								// substring throw; a non-numeric port throws too. The catch below
								// turns both into false.
								int b_pos = log_settings.indexOf("§",a_pos);
								int parsedElementsCount = 0;
								
								// Get SysLog IP address
								syslog_ip = log_settings.substring(a_pos, b_pos);
								a_pos = b_pos + 1;
								b_pos = log_settings.indexOf("§",a_pos);
								
								// Get SysLog IP Port
								syslog_port = Integer.parseInt(log_settings.substring(a_pos, b_pos));
								a_pos = b_pos + 1;
								b_pos = log_settings.indexOf("§",a_pos);
								
								
								// Get global log enabled
								String setting_global = log_settings.substring(a_pos, b_pos);
								if (setting_global.equals("ON")) {
									log_global_enabled = true;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								if (setting_global.equals("OFF")) {
									log_global_enabled = false;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								a_pos = b_pos + 1;
								b_pos = log_settings.indexOf("§",a_pos);
								
								// Get syslog enabled
								String setting_syslog = log_settings.substring(a_pos, b_pos);
								
								if (setting_syslog.equals("ON")) {
									log_syslog_enabled = true;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								if (setting_syslog.equals("OFF")) {
									log_syslog_enabled = false;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								a_pos = b_pos + 1;
								b_pos = log_settings.indexOf("§",a_pos);
								
								// Get file log setting
								String setting_file = log_settings.substring(a_pos, b_pos);
								
								if (setting_file.equals("ON")) {
									log_file_enabled = true;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								if (setting_file.equals("OFF")) {
									log_file_enabled = false;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								a_pos = b_pos + 1;
								b_pos = log_settings.indexOf("§",a_pos);
								
								// Get ahtick log setting
								String setting_ahtick = log_settings.substring(a_pos, b_pos);
								
								if (setting_ahtick.equals("ON")) {
									log_ah_tick_enabled = true;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								if (setting_ahtick.equals("OFF")) {
									log_ah_tick_enabled = false;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								a_pos = b_pos + 1;
								b_pos = log_settings.indexOf("§",a_pos);
								
								// Get sensor log setting
								String setting_sensor = log_settings.substring(a_pos, b_pos);
								
								if (setting_sensor.equals("ON")) {
									log_sensor_enabled = true;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								if (setting_sensor.equals("OFF")) {
									log_sensor_enabled = false;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								a_pos = b_pos + 1;
								b_pos = log_settings.indexOf("§",a_pos);	
								
								// Get phone log setting
								String setting_phone = log_settings.substring(a_pos, b_pos);
								
								if (setting_phone.equals("ON")) {
									log_phone_enabled = true;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								if (setting_phone.equals("OFF")) {
									log_phone_enabled = false;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								// The memory flag is the last field, so it runs to the end of the
								// string. Any extra field would be attached to it and fail the
								// ON/OFF check.
								a_pos = b_pos + 1;
								
								
								// Get memory log setting
								String setting_memory = log_settings.substring(a_pos, log_settings.length());
								
								if (setting_memory.equals("ON")) {
									log_memory_enabled = true;
									// Parameter present - OK
									parsedElementsCount++;									
								}
								if (setting_memory.equals("OFF")) {
									log_memory_enabled = false;
									// Parameter present - OK
									parsedElementsCount++;									
								}							
								
								// Total parameter check
								if (parsedElementsCount != 7) {
									// Return false when not all elements are found
									return false;
								}
								
								// All parameters present - OK
								check = true;
								// Only the seven flags are counted; the syslog IP is not
								// validated. The outer loop keeps scanning the remaining
								// delimiters, but no later step does anything for LOG.
								start_pos = end_pos;								
								
								
							}
							catch (Exception ex) {
								// Something went wrong; log and return false
								LogService.getInstance().writeToLog("ERROR","SwanMobile",ex.getMessage());
								// Fields assigned before the failure stay set, but the constructor
								// ignores them when false is returned.
								return false;
							}							
						}	
						
						if (Subcategory.equals("CON")) {
							// Unit phone number; it must be non-empty for CON validation at step
							// 14.
							unit_phonenumber = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}

					}
							
					// CON steps 3 to 14 are read here; step 2 matches none of these branches, so
					// no field is read twice.
					if ((step_count > 1) && Subcategory.equals("CON"))
					{
						if (step_count == 3) {
							system_ip_addr = t_Message.substring(start_pos+1, end_pos);
							if (system_ip_addr.equals("")) system_ip_addr = "127.0.0.1";
							start_pos = end_pos;
						}
						
						if (step_count == 4) {
							ip_port = t_Message.substring(start_pos+1, end_pos);
							// 8888 is kept when the field does not parse, for example when it is
							// empty; the error is logged but the message can still be accepted.
							ip_port_no = 8888;
							try {
								ip_port_no = Integer.parseInt(ip_port,10); 
							}
							catch (Exception e) {
								LogService.getInstance().writeToLog("ERROR","SwanMobile",e.getMessage());
							}							
							start_pos = end_pos;
						}
						
						if (step_count == 5) {
							udp_tcp = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}
						
						if (step_count == 6) {
							udp_port = t_Message.substring(start_pos+1, end_pos);
							// Same fallback rule as the IP port, with 7777.
							udp_port_no = 7777;
							try {
								udp_port_no = Integer.parseInt(udp_port,10); 
							}
							catch (Exception e) {
								LogService.getInstance().writeToLog("ERROR","SwanMobile",e.getMessage());
							}								
							start_pos = end_pos;
						}	

						if (step_count == 7) {
							system_phonenumber = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}	
						
						if (step_count == 8) {
							own_ip_addr = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}
						
						if (step_count == 9) {
							own_ip_mask = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}	
						
						if (step_count == 10) {
							own_default_gateway = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}	
						
						if (step_count == 11) {
							wlan_ssid = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}							
						
						if (step_count == 12) {
							String dhcp_mode = t_Message.substring(start_pos+1, end_pos);
							// dhcp_parsed records whether the text was exactly DHCP_ON or
							// DHCP_OFF; anything else leaves use_dhcp false and makes validation
							// fail.
							use_dhcp = false;
							if (dhcp_mode.equals("DHCP_ON")) {
								use_dhcp = true;
								// 12th Parameter present - OK
								dhcp_parsed = true;
							}
							if (dhcp_mode.equals("DHCP_OFF")) { 
								use_dhcp = false;
								// 12th Parameter present - OK
								dhcp_parsed = true;
							}
							start_pos = end_pos;
						}
						
						if (step_count == 13) {
							ip_sms = t_Message.substring(start_pos+1, end_pos);
							start_pos = end_pos;
						}
						
						if (step_count == 14) {
							String license_mode = t_Message.substring(start_pos+1, end_pos);
							// An unrecognised value leaves use_licensing true, but it also fails
							// the LIC_ON/LIC_OFF check below.
							use_licensing = true;
							if (license_mode.equals("LIC_ON")) use_licensing = true;
							if (license_mode.equals("LIC_OFF")) use_licensing = false;
							
							// Check all parsed elements
							if (unit_phonenumber.equals("") == false) parsedElements = parsedElements + 1;
							if ((udp_tcp.equals("TCP")) || (udp_tcp.equals("UDP"))) parsedElements = parsedElements + 1;
							if (system_phonenumber.equals("") == false) parsedElements = parsedElements + 1;
							if (dhcp_parsed == true) parsedElements = parsedElements + 1;
							if ((ip_sms.equals("IP")) || (ip_sms.equals("SMS"))) parsedElements = parsedElements + 1;
							if ((license_mode.equals("LIC_ON")) || (license_mode.equals("LIC_OFF"))) parsedElements = parsedElements + 1;
							
							// Check if correct number of elements are parsed OK
							if (parsedElements == 6) check = true;
							start_pos = end_pos;
						}	
					}							

					
					// step_count advances only on delimiters, so it numbers fields, not
					// characters.
					step_count = step_count + 1;	
		   		}			
					end_pos = end_pos + 1;				
			}

			
			// Extra CON fields after step 14 are ignored; the result set at step 14 is returned.
			return check;
		} 
		catch (Exception ex) {
			// Any unexpected exception returns the result reached so far instead of propagating to
			// the constructor.
			return check;
		}
	}
}
