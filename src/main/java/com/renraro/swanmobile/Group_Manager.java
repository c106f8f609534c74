/*
 * Bound and started Android service that sends group list requests (refresh, add, add-and-refresh,
 * delete-and-refresh) through the bound link client service or by SMS, then tracks the replies
 * until the request is done. A start intent carries a command, which startGroupManagerService
 * checks against the pending preferences and hands to SendRequest; that method marks the request
 * pending, starts a timeout timer and takes a wake lock. Replies and timeouts arrive as broadcasts
 * at one receiver, which stores the latest MY and NOT lists and counts down GROUP_PENDING_COUNT in
 * shared preferences. When the count is done, the receiver hides the dialog, releases the wake
 * lock and plays a sound. isIPConnected, set by the listener methods, chooses link or SMS
 * behaviour throughout.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Group_Manager extends Service implements IctLinkServerSink
{
	/**
	 * Handed out by onBind; a client must call its getService with the link client service before
	 * the listener methods or any IP request touch ctLinkClientService.
	 */
	private final groupManagerBinder binder = new groupManagerBinder();
	private ctClientSwanMobileService ctLinkClientService;

	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	private BroadcastReceiver timeout_receiver;
	private IntentFilter intentFilter;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	/**
	 * Latest lists received for the MY and NOT subcategories; they stay null until the first
	 * update and are broadcast as they are for GET_MY and GET_NOT.
	 */
	private GroupList my_groups;
	private GroupList not_groups;

	private MediaPlayer pMediaPlayer;
	private AudioManager audioManager;
	/**
	 * Set while a sound plays, so a second call to playnotification does nothing until the
	 * completion listener clears it.
	 */
	private boolean isPlayingNotification;
	
	private int volume_org;
	
	private boolean isIPConnected;
	
	/**
	 * Counts list replies on the IP path; when it reaches 2 with nothing pending, the receiver
	 * hides the dialog and broadcasts a disconnect.
	 */
	private int groupUpdateCount;

	@Override
	public IBinder onBind(Intent intent) 
	{
		return binder;
	}
		
	public class groupManagerBinder extends Binder
	{
		public Group_Manager getService(ctClientSwanMobileService service)
		{
			// Stores the caller's link client service before returning this instance.
			ctLinkClientService = service;
			return Group_Manager.this;
		}
	}
	
	@Override
	public void onCreate() 
	{
		isIPConnected = false;

		isPlayingNotification = false;
		
		groupUpdateCount = 0;
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		powermanager = (PowerManager)getSystemService(POWER_SERVICE);
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_GM");
		// With reference counting, each acquire in SendRequest needs its own release; the receiver
		// and onDestroy each release once, and only when the lock is held.
		wakelock.setReferenceCounted(true);

		// Handles TIMER_CONTROL timeouts and GROUPLIST_UPDATE replies. Example over IP after a
		// REFRESH: the pending count is 2, and one broadcast carries a MY newGroup
		// (groupUpdateCount 1) and a NOT newGroup1 (pending 1, groupUpdateCount 2). The later
		// decrement makes pending 0, so the dialog is hidden and, with the count at 2, a
		// disconnect is broadcast.
		timeout_receiver = new BroadcastReceiver ()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Timer_Message timer_msg = intent.getParcelableExtra("stopTimer");
				GroupList newGroup = intent.getParcelableExtra("newGroup");
				GroupList newGroup1 = intent.getParcelableExtra("newGroup1");

				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				editor = prefs.edit();
				
				int pending_count = prefs.getInt("GROUP_PENDING_COUNT", 0);
				
				// Only the timer started by SendRequest carries this identifier; other
				// TIMER_CONTROL broadcasts are ignored unless they also hold a newGroup.
				boolean isTimeOut = ((timer_msg != null) && (timer_msg.Identifier.equals("OnTimeout_Groups")));
				if (isTimeOut)
				{
					// Forcing the count to 2 lets the IP branch below finish even when no replies
					// came.
					groupUpdateCount = 2;
				}
		
				if ((isTimeOut == true)||(newGroup != null))
				{
					if (newGroup != null)
					{
						if (newGroup.SubCategory.equals("MY"))
						{
							groupUpdateCount++;
							my_groups = newGroup;
						}

						if (newGroup.SubCategory.equals("NOT"))
						{
							groupUpdateCount++;
							not_groups = newGroup;
						}
					}
					
					// newGroup1 is only sent by onGroupUpdateResponse and brings its own decrement
					// on top of the one below, so a single IP reply holding both lists clears a
					// count of 2.
					if (newGroup1 != null)
					{
						if(newGroup1.SubCategory.equals("NOT"))
						{
							pending_count--;
							groupUpdateCount++;
							not_groups = newGroup1;
						}
					}
					
					// A timeout drops whatever was pending; any other handled broadcast counts as
					// one reply, so over SMS two separate list messages bring the count from 2 to
					// 0.
					if (isTimeOut == true)
					{
						pending_count = 0;
					}
					else
					{
						pending_count--;
					}

					if (pending_count <= 0) 
					{
						// Clamps a negative count from extra replies, so the stored value never
						// drops below zero.
						pending_count = 0;
						
						editor.putBoolean("GROUP_PENDING", false);
						
						// Over SMS the dialog is hidden as soon as nothing is pending; over IP it
						// also waits until both lists have arrived.
						if(isIPConnected ==false)
						{
							Intent hideDialogIntent = new Intent();
							hideDialogIntent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
							hideDialogIntent.putExtra("GshowDialog", Group.DialogStatus.HIDE_GETGROUP);
							sendBroadcast(hideDialogIntent);
						}
						else
						{
							if(groupUpdateCount >= 2)
							{
								groupUpdateCount = 0;
								
								Intent hideDialogIntent = new Intent();
								hideDialogIntent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
								hideDialogIntent.putExtra("GshowDialog", Group.DialogStatus.HIDE_GETGROUP);
								sendBroadcast(hideDialogIntent);

								Intent ipIntent = new Intent();
								ipIntent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
								ipIntent.putExtra("connectionUpdate", SwanMobile.ConnectionState.DISCONNECT);
								sendBroadcast(ipIntent);
							}
						}
						
						if(wakelock.isHeld())
						{
							wakelock.release();
							if(LogService.LOG_DEBUG)
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock released");
						}
						
						// A pure timeout plays no sound, and the sound preference defaults to on.
						if(newGroup != null)
						{
							if(prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
							{
								playnotification(R.raw.notify);
							}
						}
					}

					// Committed on every handled broadcast, so startGroupManagerService sees
					// GROUP_PENDING cleared before it accepts the next command.
					editor.putInt("GROUP_PENDING_COUNT", pending_count);

					if(my_groups != null)
						editor.putInt("MYGROUP_COUNT", my_groups.Groups.size());
					if(not_groups != null)
						editor.putInt("NOTGROUP_COUNT", not_groups.Groups.size());
					editor.commit();
				}
			}
		};

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
		intentFilter.addAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(timeout_receiver, intentFilter);
		
		if(LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service created");
	}

	@Override
	public void onDestroy() 
	{
		// Frees the player and any held wake lock before unregistering the receiver, so neither
		// outlives the service.
		if (pMediaPlayer != null)
		{
			pMediaPlayer.release();
			pMediaPlayer = null;
		}

		if(wakelock.isHeld())
		{
			wakelock.release();
			if(LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock released");
		}
		
		unregisterReceiver(timeout_receiver);
		isIPConnected = false;
		
		if(LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service stopped");
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service started/restarted");
		startGroupManagerService(intent);
	    // START_STICKY lets the system restart the service; a restart with a null intent makes
	    // getExtras throw inside the try in startGroupManagerService, which logs it.
	    return START_STICKY;
	}
	
	public void addGroupManagerEventListener(IctLinkServerSource ctLinkServerSource)
	{
		// Marks the link path active, so later requests use the link client and the short timeout
		// instead of SMS.
		isIPConnected = true;
		ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
	}

	public void delGroupManagerEventListener(IctLinkServerSource ctLinkServerSource)
	{
		isIPConnected = false;
		ctLinkClientService.delctClientSwanMobileServerSinkListener(this);	
	}

	@Override
	public void onAliveAckResponse(String responseCode)
	{
	}

	@Override
	public void onContactPersonResponse(String responseCode, int errorCode, String reason) 
	{	
	}

	@Override
	public void onSetupResponse(String responseCode, int softwareVersion, String displayName,
								String myDbUrl, String systemDbUrl, String archiveDbUrl,
								String archiveDbUsername, String ArchiveDbPassword,
								int unitNumber, int districtId, int systemId)
	{
	}

	/**
	 * Rebroadcasts link replies as GROUPLIST_UPDATE, so they pass through the same receiver and
	 * pending count as SMS replies.
	 */
	@Override
	public void onGroupUpdateResponse(GroupList myGroups, GroupList notGroups)
	{
		Intent groupListIntent = new Intent();
		groupListIntent.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
		groupListIntent.putExtra("newGroup",myGroups);
		groupListIntent.putExtra("newGroup1",notGroups);
		sendBroadcast(groupListIntent);
	}
	
	@Override
	public void onArchivedAlarmResponse(String responseCode,
									  int errorCode, int numAlarms, 
									  Archived_Data[] archiveData)
	{
	}

	@Override
	public void onAlarmRequestNotification(Alarm_Message newAlarm)
	{
	}

	@Override
	public void onPhoneStatusRequest(String category)
	{
	}
	
	private void SendRequest(String phonenumber, ArrayList<GroupItem> group1, ArrayList<GroupItem> group2, Group.COMMAND command)
	{
		String sms_body = "";
		
		Timer_Message timer_message = new Timer_Message();
		timer_message.Identifier = "OnTimeout_Groups";
		timer_message.Preference = "GROUP_PENDING";

		// The timer's timeout is 15 on the link path and 240 otherwise.
		if(isIPConnected)
			timer_message.Timeout = 15;
		else
			timer_message.Timeout = 240;
		
		// start timer
		Intent timerIntent = new Intent(this, Timer_Control.class);
		timerIntent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		timerIntent.putExtra("startTimer", timer_message);
		startService(timerIntent);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Intent smsIntent = new Intent(this, SMS_Transmit.class);
		SMS_Message sms_message = new SMS_Message();
		// REFRESH is called with null lists, so only ADD, ADD_REFRESH and DEL_REFRESH loop over
		// group1.
		switch(command)
		{
			case REFRESH:
				sms_body = "\u00A7GRP\u00A7MYNOT";

				editor = prefs.edit();
				editor.putBoolean("GROUP_PENDING", true);
				// Two replies are expected, one for the MY list and one for the NOT list, matching
				// the receiver's countdown.
				editor.putInt("GROUP_PENDING_COUNT", 2);
				editor.commit();

				Intent refreshDialogIntent = new Intent();
				refreshDialogIntent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
				refreshDialogIntent.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
				sendBroadcast(refreshDialogIntent);

				if(isIPConnected)
					ctLinkClientService.onGroupUpdateNotification(1, 1, true, null, null);
				break;
					
			// ADD sets no pending state and shows no dialog, yet it still starts the timer above
			// and takes the wake lock below.
			case ADD:	sms_body = "\u00A7GRP\u00A7ADD";
			
				for(int i = 0; i < group1.size(); i++)
				{
					sms_body = sms_body + "\u00A7" + group1.get(i).GroupName;
				}
		  
				sms_body = sms_body + "\u00A7NO";
				break;

			case ADD_REFRESH:
				sms_body = "\u00A7GRP\u00A7ADDMYNOT";
				
				for(int i = 0; i < group1.size(); i++)
				{
					sms_body = sms_body + "\u00A7" + group1.get(i).GroupName;
				}
		  
				sms_body = sms_body + "\u00A7NO";

				editor = prefs.edit();
				editor.putBoolean("GROUP_PENDING", true);
				editor.putInt("GROUP_PENDING_COUNT", 2);
				editor.commit();
				
				Intent addRefreshDialogIntent = new Intent();
				addRefreshDialogIntent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
				addRefreshDialogIntent.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
				sendBroadcast(addRefreshDialogIntent);

				if(isIPConnected)
					ctLinkClientService.onGroupUpdateNotification(0, 1, true, group1, group2);
				break;
					
			case DEL_REFRESH:
				sms_body = "\u00A7GRP\u00A7DELMYNOT";
				
				for(int i = 0; i < group1.size(); i++)
				{
					sms_body = sms_body + "\u00A7" + group1.get(i).GroupName;
				}
		  
				sms_body = sms_body + "\u00A7NO";

				editor = prefs.edit();
				editor.putBoolean("GROUP_PENDING", true);
				editor.putInt("GROUP_PENDING_COUNT", 2);
				editor.commit();

				Intent delRefreshDialogIntent = new Intent();
				delRefreshDialogIntent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
				delRefreshDialogIntent.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
				sendBroadcast(delRefreshDialogIntent);
				
				if(isIPConnected)
					ctLinkClientService.onGroupUpdateNotification(0, 1, true, group2, group1);
				break;
		}
		
		if(isIPConnected ==false)
		{
			if(prefs.getString("settings_use_ip_sms","").equals("SMS"))
			{
				sms_message.Sender = phonenumber;
				sms_message.Category = SMS_Message.SMSCategory.GRP;
				sms_message.Messagebody = sms_body;
				smsIntent.putExtra("outSMS", sms_message);
				startService(smsIntent);
			}
		}
		
		// Taken after the request is sent; the receiver releases it when the pending count reaches
		// zero or the timer fires.
		wakelock.acquire();
		if(LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock acquired");
	}
	
	/**
	 * Plays a raw resource once on the music stream at the app volume, capped at 75% of the
	 * maximum. With a maximum of 15 and a setting of 15, the ratio 1.0 is above 0.75, so the
	 * volume becomes (int) 11.25 = 11. It reads prefs, which the receiver sets before calling it.
	 */
	private void playnotification(int notification)
	{
		try
		{
			// Read before the volume change, so the completion listener can restore the device
			// volume.
			int dev_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			if (!isPlayingNotification)
			{
				isPlayingNotification = true;
				
				audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				
				int maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int appvolume = prefs.getInt("PREF_VOLUME_SETTING", 
						audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				
				float ratio = appvolume / (float) maxvolume;
				if(ratio > 0.75f)
					appvolume = (int) (maxvolume * 0.75f);
				
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, appvolume, 0);
				
				// Free up and resources held by MediaPlayer.
				if (pMediaPlayer != null)
				{
					pMediaPlayer.release();
					pMediaPlayer = null;
				}

				// Create a new MediaPlayer.
				pMediaPlayer = MediaPlayer.create(this, notification);
				pMediaPlayer.setLooping(false);
				
				// Play the sound file
				pMediaPlayer.start();
				pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        // restore the volume read at the start of this call
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, dev_volume, 0);
                        isPlayingNotification = false;
                        
                        if(LogService.LOG_DEBUG)
                        	LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Sound notification completed");
                    }
				});
			}
		}
		catch(Exception e)
		{
			// Failures in creating or starting the player are only logged, and the caller carries
			// on.
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: "+e.getMessage());
		}
	}
	
	//handles the group command passed in the start intent
	private void startGroupManagerService(Intent intent)
	{
		try 
		{
			Bundle extras = intent.getExtras();
	        if (extras != null) 
	        {
	        	// valueOf throws for a missing or unknown command name and the catch below logs
	        	// it, so the null check that follows never sees null.
	        	Group.COMMAND cmdGroups = Group.COMMAND.valueOf(extras.getString("cmdGroups"));
	        	
	        	ArrayList<GroupItem> groupList = extras.getParcelableArrayList("listGroup");
	        	ArrayList<GroupItem> groupList1= extras.getParcelableArrayList("listGroup1");
	        		        		
				if(cmdGroups != null)
				{
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

					String phonenumber = prefs.getString("settings_system_phone", "");
					boolean group_pending  = prefs.getBoolean("GROUP_PENDING",false);
					boolean setup_pending  = prefs.getBoolean("settings_setup_pending",false);
					boolean license_pending  = prefs.getBoolean("settings_license_pending",false);

					// Any command, GET_MY and GET_NOT included, is dropped without feedback when
					// no system phone is set or a group, setup or license request is still
					// pending; this keeps at most one group request in flight.
					if(!phonenumber.equals("") && !group_pending && !setup_pending && !license_pending)
					{
						switch(cmdGroups)
						{
							case REFRESH  	:	SendRequest(phonenumber, null, null, Group.COMMAND.REFRESH );
												break;
							case ADD   		:	SendRequest(phonenumber, groupList, groupList1, Group.COMMAND.ADD);
										 		break;
							case ADD_REFRESH:	SendRequest(phonenumber, groupList, groupList1, Group.COMMAND.ADD_REFRESH);
										 		break;
							case DEL_REFRESH:	SendRequest(phonenumber, groupList, groupList1, Group.COMMAND.DEL_REFRESH);
										 		break;
							// GET_MY and GET_NOT send no request; they broadcast the cached list,
							// which is null before any update.
							case GET_MY		:	Intent myGroupsIntent = new Intent();
												myGroupsIntent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
												myGroupsIntent.putExtra("groups", my_groups);
												sendBroadcast(myGroupsIntent);
												
												break;
							case GET_NOT	:	Intent notGroupsIntent = new Intent();
												notGroupsIntent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
												notGroupsIntent.putExtra("groups", not_groups);
												sendBroadcast(notGroupsIntent);
												break;
						}
					}
				}
			}
	     } 
		catch (Exception e) 
	    {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Group Manager service: "+e.getMessage());
		}
	}
}
