/*
 * Drives SMS handling end to end on the host set up by AppHost. Each test feeds inbound texts
 * through deliver or starts a manager service with an intent, then runs the scheduler with run or
 * runFor. It then checks the shared preferences, the last broadcast of an action and the last
 * outgoing message. Commands are built from the S separator, a category and fields, so a missing
 * or empty field changes how a command is parsed. Preferences persist between steps inside a test,
 * so the order of deliveries within each test matters.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

public class SmsTest extends AppHost {

	/**
	 * Logging settings belong to the single LogService instance, so after each test they are reset
	 * to seven false flags; without this, the settings stored by the LOG command would carry into
	 * later tests.
	 */
	@After
	public void quietLog() {
		LogService.getInstance().updateSettings(new boolean[7]);
	}

	@Test
	public void incomingSmsIsDispatchedByCategoryAndOrdinarySmsPassesOn() {
		// The assertions expect deliver to return false for a CONTACT command. The two body parts
		// are joined before the name is stored, so split text still arrives as one name, and a
		// hide status is broadcast for the contact dialog.
		assertFalse(deliver("+4511111111", S + "CONTACT" + S + "Jane", " Doe"));
		assertEquals("Jane Doe", prefs.getString("CONTACT_NAME", null));
		assertEquals(Contact.DialogStatus.HIDE_GETCONTACT, lastBroadcast("com.renraro.swanmobile.CONTACT_CONTROL").getSerializableExtra("CshowDialog"));

		// Text without a category prefix returns true, passing on as an ordinary SMS; the stored
		// name stays as it was and no reply is queued.
		assertTrue(deliver("+4511111111", "Dinner at ", "six?"));
		assertEquals("Jane Doe", prefs.getString("CONTACT_NAME", null));
		assertTrue(outbox.isEmpty());

		// A CONTACT command with nothing after its separator removes the stored name rather than
		// storing an empty one.
		assertFalse(deliver("+4511111111", S + "CONTACT" + S));
		assertNull(prefs.getString("CONTACT_NAME", null));
	}

	@Test
	public void smsTransmitSendsQueuedSmsButNotLocalOnes() throws Exception {
		// One service instance is created and given two commands through startCommand, so both
		// messages go through the same object.
		ServiceController<SMS_Transmit> transmit = Robolectric.buildService(SMS_Transmit.class).create();
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// The phone's SIM: Robolectric has no SMS service to name the default subscription
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);

		// A message flagged in LocalConfigured[0] must not reach the radio, so no multipart send
		// may be recorded for it.
		SMS_Message local = new SMS_Message();
		local.Sender = "+4512121212";
		local.Messagebody = "local";
		local.LocalConfigured[0] = true;
		transmit.withIntent(new Intent().putExtra("outSMS", local)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Wall-clock pause for any sending done off the main looper, which idleFor does not
		// advance; without it the null check could pass before a send had a chance to happen.
		Thread.sleep(200);
		assertNull(radio.getLastSentMultipartTextMessageParams());

		SMS_Message sms = new SMS_Message();
		sms.Sender = "+4512121212";
		sms.Messagebody = S + "GRP" + S + "MYNOT";
		transmit.withIntent(new Intent().putExtra("outSMS", sms)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Polls for up to five seconds because the send happens off the test thread. The body is
		// compared after joining the multipart parts, so splitting into parts still passes.
		long deadline = System.currentTimeMillis() + 5000;
		while (radio.getLastSentMultipartTextMessageParams() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals("+4512121212", radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(S + "GRP" + S + "MYNOT", String.join("", radio.getLastSentMultipartTextMessageParams().getParts()));
		transmit.destroy();
	}

	@Test
	public void systemCommandsStoreTheirSettings() {
		// PHO stores the new system phone and marks a system request as made. It sends the licence
		// request to that new number, not to the sender.
		deliver("+4500000001", S + "SYS" + S + "PHO" + S + "+4522222222");
		assertEquals("+4522222222", prefs.getString(System_Message.SYSTEM_REQUEST_SYSTEM_PHONE, ""));
		assertTrue(prefs.getBoolean(System_Message.SYSTEM_REQUEST, false));
		assertEquals(S + "LIC" + S + "SwanMobilePda", lastSms().Messagebody);
		assertEquals("+4522222222", lastSms().Sender);

		deliver("+4500000001", S + "SYS" + S + "SAM" + S + "ON");
		assertTrue(prefs.getBoolean(System_Message.SYSTEM_ALARM_SIMPLE_MODE, false));
		// SAT stores a timeout; the test expects 30 to be stored as 30 but 5 to be stored as 600.
		deliver("+4500000001", S + "SYS" + S + "SAT" + S + "30");
		assertEquals(30, prefs.getInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, 0));
		deliver("+4500000001", S + "SYS" + S + "SAT" + S + "5");
		assertEquals(600, prefs.getInt(System_Message.SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, 0));
		deliver("+4500000001", S + "SYS" + S + "SUB" + S + "ON");
		assertTrue(prefs.getBoolean(System_Message.SYSTEM_TESTSUBSCRIPTION_MODE, false));
	}

	@Test
	public void malformedSystemCommandsAreAnsweredWithTheErrorReply() {
		// A CON command with too few fields is answered to the sender with an error that names the
		// phone from its first field.
		deliver("+4500000001", S + "SYS" + S + "CON" + S + "+4533333333" + S + "1.2.3.4");
		assertEquals("Configuration error from +4533333333", lastSms().Messagebody);
		assertEquals("+4500000001", lastSms().Sender);

		// A LOG command carrying one flag instead of seven is rejected before anything is written,
		// so the global log key stays absent.
		deliver("+4500000001", S + "SYS" + S + "LOG" + S + "127.0.0.1" + S + "514" + S + "ON");
		assertEquals("Error - Log settings not updated", lastSms().Messagebody);
		assertFalse(prefs.contains(Settings.SETTINGS_LOG_GLOBAL_ENABLED));

		// An empty SYS body is built directly rather than through deliver. Constructing the
		// System_Message is enough to handle it, and with no phone field the error reply names it
		// unknown.
		SMS_Message empty = new SMS_Message();
		empty.Sender = "+4500000001";
		empty.Messagebody = "";
		empty.Category = SMS_Message.SMSCategory.SYS;
		new System_Message(empty, app);
		run();
		assertEquals("Configuration error from unknown", lastSms().Messagebody);
	}

	@Test
	public void logCommandSendsLinesToTheFileAndToSyslog() throws Exception {
		// Port 0 lets the system pick a free loopback port, which then goes into the LOG command.
		// The five-second timeout makes receive throw instead of hanging if no datagram arrives.
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			syslog.setSoTimeout(5000);
			// The full form carries host, port and seven ON/OFF flags; the reply text is matched
			// exactly, spelling included.
			deliver("+4500000001", S + "SYS" + S + "LOG" + S + "127.0.0.1" + S + syslog.getLocalPort() + S + "ON" + S + "ON" + S + "ON" + S + "OFF" + S + "OFF" + S + "OFF" + S + "OFF");
			assertEquals("Log settings updated succesfully", lastSms().Messagebody);
			assertTrue(prefs.getBoolean(Settings.SETTINGS_SYSLOG_ENABLED, false));

			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "battery low");

			String datagram = "";
			// Other log lines may arrive first, so datagrams are read until one ends with the
			// logged text.
			while (!datagram.endsWith("battery low")) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				syslog.receive(packet);
				datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			}
			// The <11> prefix is the syslog priority for facility 1 (user) and severity 3 (error):
			// 1 × 8 + 3 = 11, matching the ERROR level.
			assertTrue(datagram, datagram.startsWith("<11>") && datagram.endsWith("ERROR SwanMobile: battery low"));
		}
		// The same line also reaches the log file in the app's files directory.
		String file = new String(Files.readAllBytes(new File(app.getFilesDir(), LogService.LOG_FILE).toPath()), StandardCharsets.UTF_8);
		assertTrue(file.contains("SwanMobile: battery low"));
	}

	@Test
	public void configurationCommandStartsSmsModeOrIpMode() {
		// Shared prefix of a CON command: the doubled separators leave fields empty, and each case
		// appends the mode and the licence field.
		String config = S + "SYS" + S + "CON" + S + "+4533333333" + S + S + "8888" + S + "TCP" + S + "7777" + S + "+4544444444" + S + S + S + S + S + "DHCP_ON" + S;

		// SMS mode with LIC_OFF marks the licence valid at once and sends the setup request to the
		// number carried in the configuration.
		deliver("+4500000001", config + "SMS" + S + "LIC_OFF");
		assertTrue(prefs.getBoolean(Settings.SETTINGS_LICENSE_VALID, false));
		assertEquals("Swansetup", lastSms().Messagebody);
		assertEquals("+4544444444", lastSms().Sender);

		// Preferences are cleared so the valid licence from the previous step cannot hide the
		// LIC_ON result.
		prefs.edit().clear().commit();
		deliver("+4500000001", config + "SMS" + S + "LIC_ON");
		assertFalse(prefs.getBoolean(Settings.SETTINGS_LICENSE_VALID, false));
		assertEquals(S + "LIC" + S + "SwanMobilePda", lastSms().Messagebody);

		// IP mode stores the mode and the port and broadcasts SMS_CON_IP; the success reply names
		// the phone from the command.
		deliver("+4500000001", config + "IP" + S + "LIC_ON");
		assertEquals("IP", prefs.getString(Settings.SETTINGS_USE_IP_SMS, ""));
		assertEquals(8888, prefs.getInt(Settings.SETTINGS_SYSTEM_IP_PORT, 0));
		assertEquals(System_Message.SystemRequest.SMS_CON_IP, lastBroadcast("com.renraro.swanmobile.SYSTEM_REQUEST").getSerializableExtra("System_Request"));
		assertEquals("Configuration stored succesfully from +4533333333", lastSms().Messagebody);
	}

	@Test
	public void licenceRequestIsRefusedAndEndsByTheTimer() {
		// A licence request sends the LIC request, shows the licence dialog and marks the request
		// pending.
		app.startService(new Intent(app, Settings_Manager.class).putExtra("getLicense", "+4522222222"));
		run();
		assertEquals(S + "LIC" + S + "SwanMobilePda", lastSms().Messagebody);
		assertEquals(Settings.DialogStatus.SHOW_LICENSE, lastBroadcast("com.renraro.swanmobile.SETTINGS_CONTROL").getSerializableExtra("SshowDialog"));
		assertTrue(prefs.getBoolean(Settings.SETTINGS_LICENSE_PENDING, false));

		// A NO answer leaves the licence invalid but keeps the pending flag set; it is the timer
		// run below that clears it.
		deliver("+4522222222", S + "LIC" + S + "NO");
		assertFalse(prefs.getBoolean(Settings.SETTINGS_LICENSE_VALID, false));
		assertTrue(prefs.getBoolean(Settings.SETTINGS_LICENSE_PENDING, false));

		// Runs the scheduler long enough for the licence timer to fire, which clears the pending
		// flag and broadcasts the timeout dialog status.
		runFor(121);
		assertFalse(prefs.getBoolean(Settings.SETTINGS_LICENSE_PENDING, false));
		assertFalse(prefs.getBoolean(Settings.SETTINGS_LICENSE_VALID, false));
		assertEquals(Settings.DialogStatus.HIDE_TIMEOUT, lastBroadcast("com.renraro.swanmobile.SETTINGS_CONTROL").getSerializableExtra("SshowDialog"));
	}

	@Test
	public void setupRequestIsAnsweredBySetupSms() {
		// The stored setup phone matches the requester. The request is started twice, and the test
		// checks only the last SMS sent.
		prefs.edit().putString(Settings.PREF_SETUP_PHONE, "+4555555555").commit();
		app.startService(new Intent(app, Settings_Manager.class).putExtra("getSettings", "+4555555555"));
		app.startService(new Intent(app, Settings_Manager.class).putExtra("getSettings", "+4555555555"));
		run();
		assertEquals("Swansetup", lastSms().Messagebody);
		assertEquals("+4555555555", lastSms().Sender);

		// A SETUP answer with only two fields is not applied, so no PIN is stored.
		deliver("+4555555555", S + "SETUP" + S + "30" + S + "30");
		assertNull(prefs.getString(Settings.SETTINGS_PIN, null));

		// The full answer carries ten fields: the second becomes the alive tick, the last becomes
		// the PIN, and the requester becomes the system phone.
		deliver("+4555555555", S + "SETUP" + S + "30" + S + "60" + S + "0#" + S + "1#" + S + "1" + S + "+4511" + S + "+4522" + S + "1" + S + "5" + S + "4321");
		assertEquals("4321", prefs.getString(Settings.SETTINGS_PIN, null));
		assertEquals("60", prefs.getString(Settings.SETTINGS_ALIVE_TICK, null));
		assertEquals("+4555555555", prefs.getString(Settings.SETTINGS_SYSTEM_PHONE, ""));
		assertTrue(prefs.getLong(Settings.SETTINGS_LAST_SETUP_RECEIVED, 0) > 0);
		assertFalse(prefs.getBoolean(Settings.SETTINGS_SETUP_PENDING, true));
		assertEquals(Settings.DialogStatus.HIDE_SETUP, lastBroadcast("com.renraro.swanmobile.SETTINGS_CONTROL").getSerializableExtra("SshowDialog"));
		// Once the answer is applied, the latest wake lock must no longer be held.
		assertFalse("the wake lock stays held", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Starts Group_Manager with the command by name and the groups as parcelable GroupItems, then
	 * runs the scheduler so any SMS or broadcast is in place before the caller asserts.
	 */
	private void groupCommand(Group.COMMAND command, String... groups) {
		ArrayList<GroupItem> list = new ArrayList<GroupItem>();
		for (String group : groups) {
			list.add(new GroupItem(group));
		}
		app.startService(new Intent(app, Group_Manager.class).putExtra("cmdGroups", command.name()).putParcelableArrayListExtra("listGroup", list));
		run();
	}

	@Test
	public void groupsAreRefreshedJoinedAndLeftBySms() {
		// A system phone and SMS mode are set so that group requests go out by SMS to that phone.
		prefs.edit().putString(Settings.SETTINGS_SYSTEM_PHONE, "+4566666666").putString(Settings.SETTINGS_USE_IP_SMS, "SMS").commit();

		groupCommand(Group.COMMAND.REFRESH);
		assertEquals(S + "GRP" + S + "MYNOT", lastSms().Messagebody);
		assertEquals("+4566666666", lastSms().Sender);
		assertTrue(prefs.getBoolean("GROUP_PENDING", false));

		// The MY and NOT answers set the two counts (two names and one). The pending flag clears,
		// the dialog hides and one notification sound is counted.
		deliver("+4566666666", S + "GRP" + S + "MY" + S + "Day" + S + "Night");
		deliver("+4566666666", S + "GRP" + S + "NOT" + S + "Weekend");
		assertEquals(2, prefs.getInt("MYGROUP_COUNT", 0));
		assertEquals(1, prefs.getInt("NOTGROUP_COUNT", 0));
		assertFalse(prefs.getBoolean("GROUP_PENDING", true));
		assertEquals(Group.DialogStatus.HIDE_GETGROUP, lastBroadcast("com.renraro.swanmobile.GROUP_CONTROL").getSerializableExtra("GshowDialog"));
		assertEquals(1, notifySounds());

		groupCommand(Group.COMMAND.GET_MY);
		// The test expects index 1 of the broadcast list to hold the second name from the MY
		// answer.
		GroupList mine = lastBroadcast("com.renraro.swanmobile.GROUP_CONTROL").getParcelableExtra("groups");
		assertEquals("Night", mine.Groups.get(1).GroupName);

		// ADD_REFRESH sends the ADDMYNOT form with the group and a trailing NO, leaving an update
		// pending.
		groupCommand(Group.COMMAND.ADD_REFRESH, "Weekend");
		assertEquals(S + "GRP" + S + "ADDMYNOT" + S + "Weekend" + S + "NO", lastSms().Messagebody);
		int sent = outbox.size();
		// While that update is pending, a DEL_REFRESH sends nothing, which the unchanged outbox
		// size shows.
		groupCommand(Group.COMMAND.DEL_REFRESH, "Day");
		assertEquals("a pending update refuses another", sent, outbox.size());

		// The group timer expires with no answer, so pending clears and the dialog hides; after
		// that the same DEL_REFRESH goes out.
		runFor(241);
		assertFalse(prefs.getBoolean("GROUP_PENDING", true));
		assertEquals(Group.DialogStatus.HIDE_GETGROUP, lastBroadcast("com.renraro.swanmobile.GROUP_CONTROL").getSerializableExtra("GshowDialog"));

		groupCommand(Group.COMMAND.DEL_REFRESH, "Day");
		assertEquals(S + "GRP" + S + "DELMYNOT" + S + "Day" + S + "NO", lastSms().Messagebody);
	}
}
