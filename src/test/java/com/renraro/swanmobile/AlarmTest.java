/*
 * Tests the alarm path through AppHost. Alarm SMS delivered as PDUs are checked in the alarm
 * database, in the alarm notification and in how often the notify sound starts. Alarm update
 * broadcasts hide and re-show that notification, the details screen lists stored alarms newest
 * first, and SwanMobile's test buttons store alarms and apply configurations.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmTest extends AppHost {

	/**
	 * Returns null when no alarm notification is posted.
	 */
	private android.app.Notification alarmNotification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SwanMobile.SWANMOBILE_ALARM_NOTIFICATION_ID);
	}

	private void alarmUpdate(AlarmHandler.AlarmVisibility update) {
		// run() lets the receiver and any services it starts finish before the caller checks the
		// result.
		app.sendBroadcast(new Intent("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO").putExtra("Alarm_Update", update.toString()));
		run();
	}

	@Test
	public void alarmSmsIsStoredAndShownWithSound() {
		// A § plus digits header makes this SMS an alarm, so it must not reach the phone's own SMS
		// app. The later fields reach the stored alarm and the notification as checked below.
		assertFalse(deliver("+4500000001", S + "7" + S + "3" + S + "Anders Nielsen" + S + "Eksempelvej 1" + S + "+4500000003" + S + "Needs help"));

		Alarm_Message stored = AlarmDbService.readAlarms(app).get(0);
		assertEquals("7", stored.AlarmNo);
		assertEquals("Eksempelvej 1", stored.Address);
		assertEquals("Needs help", stored.Text);

		android.app.Notification shown = alarmNotification();
		assertEquals(SwanMobile.SWANMOBILE_ALARM_CHANNEL_ID, shown.getChannelId());
		assertEquals("Anders Nielsen", shown.extras.getCharSequence("android.title").toString());
		// The notification text joins the address and the alarm text with ": ".
		assertEquals("Eksempelvej 1: Needs help", shown.extras.getCharSequence("android.text").toString());
		assertEquals(AlarmDetailsMain.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, notifySounds());

		// With the sound preference off, a second alarm is still stored but the sound count stays
		// at 1.
		prefs.edit().putBoolean(Settings.PREF_SOUND_CHK_BOX, false).commit();
		deliver("+4500000001", S + "8" + S + "3" + S + "Bo" + S + "Vej 2" + S + "+4500000004" + S + "Fell");
		assertEquals(2, AlarmDbService.readAlarms(app).size());
		assertEquals(1, notifySounds());
	}

	@Test
	public void alarmUpdatesShowTheLatestAlarmAgainOrRemoveIt() {
		alarmUpdate(AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND);
		deliver("+4500000001", S + "7" + S + "3" + S + "Anders Nielsen" + S + "Eksempelvej 1" + S + "+4500000003" + S + "Needs help");

		// Removing without sound clears the notification and leaves the count at one sound.
		alarmUpdate(AlarmHandler.AlarmVisibility.REMOVE_PENDING);
		assertNull(alarmNotification());
		assertEquals(1, notifySounds());

		// Showing again reposts the stored alarm and starts the sound a second time.
		alarmUpdate(AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND);
		assertEquals("Anders Nielsen", alarmNotification().extras.getCharSequence("android.title").toString());
		assertEquals(2, notifySounds());

		// REMOVE_WITHSOUND clears the notification and still starts the sound, a third time.
		alarmUpdate(AlarmHandler.AlarmVisibility.REMOVE_WITHSOUND);
		assertNull(alarmNotification());
		assertEquals(3, notifySounds());
	}

	@Test
	public void alarmDetailsListsTheAlarmsNewestFirst() {
		AlarmDetailsMain none = Robolectric.buildActivity(AlarmDetailsMain.class).setup().get();
		// With an empty database, the content view is a single TextView showing the no-alarms
		// text.
		assertEquals(app.getString(R.string.no_alarms), ((TextView) content(none)).getText().toString());

		for (String body : new String[] { S + "1" + S + "3" + S + "Old" + S + "A" + S + "+45" + S + "first", S + "2" + S + "3" + S + "New" + S + "B" + S + "+45" + S + "second" }) {
			// The fixed times of 1000000 and 2000000 ms decide the order in the list.
			Alarm_Message alarm = Alarm_Message.parse(body, body.contains("Old") ? 1000000L : 2000000L);
			app.startService(new Intent(app, AlarmDbService.class).putExtra("storeAlarm", alarm));
		}
		// run starts the queued AlarmDbService commands, so both alarms are stored before the
		// activity reads them.
		run();

		AlarmDetailsMain details = Robolectric.buildActivity(AlarmDetailsMain.class).setup().get();
		ListView list = (ListView) content(details);
		assertEquals(2, list.getAdapter().getCount());
		// Each item is date, name, address and text on separate lines, and the newer alarm comes
		// first.
		assertEquals(Alarm_Message.DateFormat.format(new Date(2000000L)) + "\nNew\nB\nsecond", list.getAdapter().getItem(0));
	}

	@Test
	public void testButtonsSendAlarmsAndApplyConfigurationsLocally() {
		// This makes SwanMobile's bind request to the IP link service return false, so no link is
		// made.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, ctClientSwanMobileService.class));
		SwanMobile main = Robolectric.buildActivity(SwanMobile.class).setup().get();
		run();

		// Both test buttons start hidden, yet performClick still runs their handlers.
		assertFalse("a test button shows", main.findViewById(R.id.new_button).isShown() || main.findViewById(R.id.exit_button).isShown());
		main.findViewById(R.id.new_button).performClick();
		// These steps let the timed main-thread work of the new button run. After them, three
		// alarms are stored and the newest has alarm number 3.
		runFor(1);
		runFor(7);
		runFor(5);
		runFor(7);
		assertEquals(3, AlarmDbService.readAlarms(app).size());
		assertEquals("3", AlarmDbService.readAlarms(app).get(0).AlarmNo);

		// The about button sets one system phone and sends a LIC request as an SMS.
		main.findViewById(R.id.about_button).performClick();
		run();
		assertEquals("+4500000002", prefs.getString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, ""));
		assertEquals(S + "LIC" + S + "SwanMobilePda", lastSms().Messagebody);

		// The continue button switches to IP mode and another system phone. The last SMS must be
		// marked as configured locally.
		main.findViewById(R.id.continue_button).performClick();
		run();
		assertEquals("IP", prefs.getString(Settings.SETTINGS_USE_IP_SMS, ""));
		assertEquals("+4500000004", prefs.getString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, ""));
		assertTrue("the reply is not sent", lastSms().LocalConfigured[0]);

		// The exit button restores the first system phone.
		main.findViewById(R.id.exit_button).performClick();
		run();
		assertEquals("+4500000002", prefs.getString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, ""));
		assertTrue(lastSms().LocalConfigured[0]);
	}
}
