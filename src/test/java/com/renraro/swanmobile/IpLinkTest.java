/*
 * Robolectric tests that drive the app's IP link against a local alarm server holding the groups
 * "Day" and "Night". Each test starts the main screen, fills in the IP setup on the Settings
 * screen and waits until the setup and the group lists are stored in the shared preferences. It
 * then checks the main screen, the link state reported by broadcast and the messages the server
 * received. The server is built fresh before each test and stopped after it, so no test reuses
 * another's link.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import alarmserver.StandInAlarmServer;

public class IpLinkTest extends AppHost {

	/**
	 * Built before each test and stopped after it; its received, myGroups and otherGroups
	 * collections are what the tests check.
	 */
	private StandInAlarmServer server;
	private SwanMobile main;

	@Before
	public void startApp() {
		server = new StandInAlarmServer(1, "Day", "Night");
		// The client service and both managers are made bindable here, unlike the screen tests, so
		// the main screen can bring up a real IP link.
		bindable(ctClientSwanMobileService.class, Group_Manager.class, Settings_Manager.class);
		main = Robolectric.buildActivity(SwanMobile.class).setup().get();
		run();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** The Settings screen's IP setup, as the user fills it in. */
	private void ipSetup(String ip, int port) {
		// The Settings screen is built directly rather than opened from the menu, so no PIN screen
		// stands in the way.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		((EditTextPreference) settings.findPreference(Settings.PREF_CTLINK_IPADDRESS)).setText(ip);
		((EditTextPreference) settings.findPreference(Settings.PREF_CTLINK_PORT)).setText(Integer.toString(port));
		((EditTextPreference) settings.findPreference(Settings.PREF_OWN_PHONE)).setText("+4577777777");
		// Calling the update preference's listener does what a tap would: it checks that the three
		// fields are filled and then stores the IP setup.
		Preference update = settings.findPreference(Settings.PREF_CTLINK_UPDATE);
		update.getOnPreferenceClickListener().onPreferenceClick(update);
	}

	private boolean linkUp() {
		// The app answers this request with an "nfc_connection_status" broadcast; a missing extra
		// reads as false, meaning down.
		app.sendBroadcast(new Intent("nfc_get_connection_status"));
		run();
		return lastBroadcast("nfc_connection_status").getBooleanExtra("nfc_connection", false);
	}

	/** Waits for the setup and the group lists that follow it. */
	private void awaitSetUp() throws Exception {
		// The group flag defaults to true, so a missing key counts as still pending; two
		// not-joined groups are expected because the user starts in neither "Day" nor "Night".
		await(() -> (prefs.getLong(Settings.SETTINGS_LAST_CTLINK_SETUP_RECEIVED, 0) > 0)
				&& !prefs.getBoolean("GROUP_PENDING", true) && (prefs.getInt("NOTGROUP_COUNT", 0) == 2));
	}

	private void setUpOverTcp() throws Exception {
		// startTcp(0) lets the system choose a free port, and the port it returns is the one typed
		// into the settings.
		ipSetup("127.0.0.1", server.startTcp(0));
		awaitSetUp();
	}

	@Test
	public void ipSetupOverTcpFetchesTheSetupAndTheGroups() throws Exception {
		setUpOverTcp();
		assertEquals("+4577777777", prefs.getString(Settings.SETTINGS_SYSTEM_PHONE, ""));
		// The default of -1 makes a missing key fail the check instead of passing as zero.
		assertEquals(0, prefs.getInt("MYGROUP_COUNT", -1));
		assertTrue(main.findViewById(R.id.alarmgroups).isEnabled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.alarmbutton).getVisibility());
		assertTrue(linkUp());

		// The About screen's intent carries the live address and a flag that is true while
		// connected over IP.
		shadowOf(main).clickMenuItem(R.id.about_menu_item);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals("127.0.0.1", about.getStringExtra("IP"));
		assertTrue(about.getBooleanExtra("CT", false));

		// An alarm press followed by a scan must reach the server as both an NFC message with the
		// tag and an ALARM message with the own phone number.
		main.findViewById(R.id.alarmbutton).performClick();
		app.sendBroadcast(new Intent("nfc_scanned").putExtra("nfc_uid", "04AABB"));
		await(() -> server.received.contains(S + "NFC" + S + "04AABB") && server.received.contains(S + "ALARM" + S + "+4577777777"));

		// Once the server drops the client, the reported link state must turn false.
		server.dropClient();
		await(() -> !linkUp());
	}

	@Test
	public void ipSetupOverUdpFetchesTheSetupAndTheGroups() throws Exception {
		int phonePort;
		// A socket bound to port 0 finds a free port and is closed by try-with-resources, leaving
		// the port free for the phone to listen on.
		try (DatagramSocket free = new DatagramSocket(0)) {
			phonePort = free.getLocalPort();
		}
		ipSetup("0.0.0.0", phonePort);
		// Lets the work queued by the setup run before the server starts sending to phonePort.
		run();
		server.startUdp("127.0.0.1", phonePort);
		awaitSetUp();
		assertEquals("UDP", prefs.getString(Settings.SETTINGS_UDP_TCP, ""));
		assertTrue(linkUp());
		shadowOf(main).clickMenuItem(R.id.about_menu_item);
		assertEquals("127.0.0.1", shadowOf(main).getNextStartedActivity().getStringExtra("IP"));
	}

	@Test
	public void groupUpdateOverDataMakesTheLinkForTheUpdateOnly() throws Exception {
		setUpOverTcp();
		// With group updates over data turned on, DISCONNECT_NOW must close the link, and it must
		// stay down until a group change needs it.
		prefs.edit().putBoolean(Settings.PREF_GROUPUPDATE_VIA_DATA_CHK_BOX, true).commit();
		app.sendBroadcast(new Intent("com.renraro.swanmobile.IP_CONNECT_CONTROL").putExtra("connectionUpdate", SwanMobile.ConnectionState.DISCONNECT_NOW));
		await(() -> !server.connected());
		assertFalse("the app dropped the link", linkUp());

		Group group = Robolectric.buildActivity(Group.class).setup().get();
		run();
		LinearLayout layout = (LinearLayout) content(group);
		// Child 3 of the group screen's layout is the list of groups not joined and child 1 is the
		// list of joined ones.
		ListView others = (ListView) layout.getChildAt(3);
		assertEquals("Day", others.getAdapter().getItem(0).toString());
		// Joining "Day" must open the link just long enough for the server to record it, and then
		// close it again.
		others.performItemClick(null, 0, 0);
		await(() -> prefs.getInt("MYGROUP_COUNT", 0) == 1);
		assertTrue(server.myGroups.contains("Day"));
		await(() -> !server.connected());
		assertFalse(linkUp());

		ListView mine = (ListView) layout.getChildAt(1);
		assertEquals("Day", mine.getAdapter().getItem(0).toString());
		mine.performItemClick(null, 0, 0);
		// Leaving "Day" brings the server's not-joined list back to both groups.
		await(() -> prefs.getInt("MYGROUP_COUNT", 1) == 0);
		assertEquals(2, server.otherGroups.size());

		prefs.edit().putBoolean(Settings.PREF_GROUPUPDATE_VIA_DATA_CHK_BOX, false).commit();
		// With data updates off again, CONNECT_NOW must restore a link that stays up.
		app.sendBroadcast(new Intent("com.renraro.swanmobile.IP_CONNECT_CONTROL").putExtra("connectionUpdate", SwanMobile.ConnectionState.CONNECT_NOW));
		int heard = server.received.size();
		await(() -> server.received.size() > heard);
		// The pause and the extra second of clock time give any delayed disconnect a chance to
		// happen before the check.
		Thread.sleep(300);
		runFor(1);
		assertTrue("the link stays up", server.connected());
	}
}
