/*
 * Robolectric tests of the app's screens without an IP link: the start-up permission chain and
 * notifications, the menu and its PIN guard, the PIN screen, the Settings preferences and volume
 * slider, and the group, contact, NFC, battery and managed-restriction behaviour. startMain marks
 * the IP client service as unbindable, so every main screen here runs without a network link. Most
 * tests first write a setup into the shared preferences and then start the screen, because
 * start-up reads them. Outgoing messages are checked with lastSms, and replies from the system are
 * fed in with deliver using the same system phone.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScreensTest extends AppHost {

	private SwanMobile startMain() {
		// Declaring the IP client service unbindable makes any bind to it fail, so no test here
		// opens a network link.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, ctClientSwanMobileService.class));
		SwanMobile main = Robolectric.buildActivity(SwanMobile.class).setup().get();
		run();
		return main;
	}

	private void setUpBySms(String phone) {
		// commit writes at once, so the values are in place before the activity reads them; a
		// last-setup time of 1000 marks a setup as received.
		prefs.edit().putString(Settings.SETTINGS_SYSTEM_PHONE, phone).putString(Settings.SETTINGS_USE_IP_SMS, "SMS")
				.putLong(Settings.SETTINGS_LAST_SETUP_RECEIVED, 1000L).commit();
	}

	private static int icon(android.graphics.drawable.Drawable drawable) {
		// Returns the resource id the drawable was created from, so tests can compare icons with
		// R.drawable ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static int topIcon(Activity activity, int button) {
		// getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon drawn
		// above the button's text.
		return icon(((Button) activity.findViewById(button)).getCompoundDrawables()[1]);
	}

	/** The next activity started, past the PIN and prompt screens. */
	private static Intent nextScreen(ShadowActivity shadow) {
		Intent next = shadow.getNextStartedActivity();
		// PIN and Alertbox screens are skipped; intents that carry only an action and no component
		// are returned as they are, and null means nothing else was started.
		while ((next != null) && (next.getComponent() != null)
				&& (next.getComponent().getClassName().equals(PIN.class.getName()) || next.getComponent().getClassName().equals(Alertbox.class.getName()))) {
			next = shadow.getNextStartedActivity();
		}
		return next;
	}

	private Settings startSettings(Intent intent) {
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	private static void click(Settings settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** Answers the last permission request the way the system hands the answer back. */
	private void answerPermission(ShadowActivity shadow, String permission, int result) {
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		// Only the first permission of the request is checked, which matches the app asking for
		// one permission at a time.
		assertEquals(permission, request.requestedPermissions[0]);
		if (result == PackageManager.PERMISSION_GRANTED) {
			// A granted permission is also granted on the application, so later permission checks
			// by the app see it.
			shadowOf(app).grantPermissions(permission);
		}
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		// The "@android:requestPermissions:" key is the route Activity uses for permission
		// answers, so the activity's permission callback receives the names and results.
		shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
	}

	@Test
	public void freshInstallAsksForPermissionsInTurnAndShowsTheDisabledMainScreen() {
		// All three are denied at first, so the app must ask for each; answerPermission checks
		// they come in the order SMS, phone state, call.
		shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
		SwanMobile main = startMain();
		ShadowActivity shadow = shadowOf(main);

		answerPermission(shadow, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
		answerPermission(shadow, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
		assertFalse(main.isFinishing());
		// Refusing the last permission makes the main screen finish, while granting the first two
		// kept it open.
		answerPermission(shadow, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_DENIED);
		assertTrue(main.isFinishing());

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertNotNull(notifications.getNotificationChannel(SwanMobile.SWANMOBILE_CONNECTION_CHANNEL_ID));
		assertNotNull(notifications.getNotificationChannel(SwanMobile.SWANMOBILE_ALARM_CHANNEL_ID));
		// "android.text" is the extra that holds a notification's content text; the running
		// notification is posted even though the screen is finishing.
		assertEquals(app.getString(R.string.notification_content_swanmobile),
				shadowOf(notifications).getNotification(SwanMobile.SWANMOBILE_RUNNING_NOTIFICATION_ID).extras.getCharSequence("android.text").toString());

		// Without a setup a toast says so, the three main buttons are disabled and the group
		// button keeps its plain icon.
		assertEquals(app.getString(R.string.settings_missing_setup), ShadowToast.getTextOfLatestToast());
		assertFalse(main.findViewById(R.id.alarmdetails).isEnabled());
		assertFalse(main.findViewById(R.id.alarmgroups).isEnabled());
		assertFalse(main.findViewById(R.id.contact_person).isEnabled());
		assertEquals(R.drawable.group_main1, topIcon(main, R.id.alarmgroups));
	}

	@Test
	public void notificationHelperRegistersItsChannelAndSharesOneBuilder() {
		// getInstance must hand back the same helper each time, and the builder is one object
		// shared by all callers.
		Notification helper = Notification.getInstance(app);
		assertSame(helper, Notification.getInstance(app));
		assertSame(Notification.getNotificationBuilder(), Notification.getNotificationBuilder());
		assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class).getNotificationChannel("SWANMOBILE_CHANNEL_ID").getImportance());

		// A notification built from the shared builder is posted on the helper's channel; id 5 is
		// only the id used to look it up.
		Notification.getNotificationManager(app).notify(5, Notification.getNotificationBuilder().setSmallIcon(R.drawable.alert).setContentText("x").build());
		assertEquals("SWANMOBILE_CHANNEL_ID", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5).getChannelId());
	}

	@Test
	public void setUpMainScreenFetchesGroupsAndShowsTheirState() {
		setUpBySms("+4566666666");
		SwanMobile main = startMain();
		assertTrue(main.findViewById(R.id.alarmgroups).isEnabled());
		// After an SMS setup the main screen asks at once for both group lists, and the group icon
		// shows a refresh while the answer is awaited.
		assertEquals(S + "GRP" + S + "MYNOT", lastSms().Messagebody);
		assertEquals(R.drawable.alertsgrprefresh, topIcon(main, R.id.alarmgroups));
		assertEquals(app.getString(R.string.contact_person_idle), ((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());

		// One reply lists the joined groups and the other the rest; with "Day" joined and "Night"
		// free, the icon becomes the plus icon.
		deliver("+4566666666", S + "GRP" + S + "MY" + S + "Day");
		deliver("+4566666666", S + "GRP" + S + "NOT" + S + "Night");
		assertEquals(R.drawable.alertsgrpplus, topIcon(main, R.id.alarmgroups));

		RoboMenu menu = new RoboMenu(app);
		main.onCreateOptionsMenu(menu);
		// The menu holds the about, settings and exit items.
		assertEquals(3, menu.size());
	}

	@Test
	public void menuOpensAboutAndGuardsSettingsAndExitWithThePin() {
		SwanMobile main = startMain();
		ShadowActivity shadow = shadowOf(main);

		shadow.clickMenuItem(R.id.about_menu_item);
		Intent about = shadow.getNextStartedActivity();
		assertEquals("1.0", about.getStringExtra("Version"));
		assertEquals(app.getString(R.string.about_license_text1), about.getStringExtra("License"));
		// The default of true makes this check prove the flag is sent as false.
		assertFalse(about.getBooleanExtra("CT", true));
		String shown = ((TextView) content(Robolectric.buildActivity(About.class, about).setup().get())).getText().toString();
		assertTrue(shown, shown.contains("Version: 1.0") && shown.contains("IP: 0.0.0.0") && shown.contains("Connected: false"));

		shadow.clickMenuItem(R.id.settings_menu_item);
		ShadowActivity.IntentForResult pin = shadow.getNextStartedActivityForResult();
		assertEquals(PIN.class.getName(), pin.intent.getComponent().getClassName());
		shadow.receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", "0000"));
		// A wrong PIN shows a toast and opens nothing.
		assertEquals(app.getString(R.string.settings_wrong_pin), ShadowToast.getTextOfLatestToast());
		assertNull(nextScreen(shadow));

		shadow.clickMenuItem(R.id.settings_menu_item);
		pin = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", SwanMobile.STATIC_PIN_CODE));
		assertNull("the fixed code opens the settings", nextScreen(shadow));

		shadow.clickMenuItem(R.id.settings_menu_item);
		pin = shadow.getNextStartedActivityForResult();
		// With no PIN stored, "1234" is accepted and Settings starts.
		shadow.receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", "1234"));
		assertEquals(Settings.class.getName(), nextScreen(shadow).getComponent().getClassName());

		shadow.clickMenuItem(R.id.exit_menu_item);
		pin = shadow.getNextStartedActivityForResult();
		// An empty PIN leaves the app running; the accepted PIN closes it.
		shadow.receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", ""));
		assertFalse(main.isFinishing());
		shadow.clickMenuItem(R.id.exit_menu_item);
		pin = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", "1234"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pinScreenAnswersWithTheTypedPinOrWithoutOne() {
		Bundle allow = new Bundle();
		// The "Allow" flag inside the "BackPressed" bundle is what lets the back key close the PIN
		// screen.
		allow.putBoolean("Allow", true);
		PIN pin = Robolectric.buildActivity(PIN.class, new Intent(app, PIN.class).putExtra("BackPressed", allow)).setup().get();
		LinearLayout layout = (LinearLayout) content(pin);
		((TextView) layout.getChildAt(0)).setText("4321");
		layout.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertEquals("4321", shadowOf(pin).getResultIntent().getStringExtra("PIN"));

		PIN back = Robolectric.buildActivity(PIN.class, new Intent(app, PIN.class).putExtra("BackPressed", allow)).setup().get();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		// Backing out still sets a result intent, but without a PIN.
		assertNull(shadowOf(back).getResultIntent().getStringExtra("PIN"));

		PIN locked = Robolectric.buildActivity(PIN.class).setup().get();
		locked.onBackPressed();
		// Without the bundle, back is ignored and the screen stays open.
		assertFalse(locked.isFinishing());
	}

	@Test
	public void startUpPinGrantsAccessOrClosesTheApp() {
		setUpBySms("+4566666666");
		// With the PIN box checked and "4321" stored, start-up must ask for the PIN before it
		// sends anything.
		prefs.edit().putBoolean(Settings.PREF_PIN_CHK_BOX, true).putString(Settings.SETTINGS_PIN, "4321").commit();
		SwanMobile main = startMain();
		ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
		// 2345 is the request code of the start-up PIN check.
		assertEquals(2345, pin.requestCode);
		assertTrue(outbox.isEmpty());
		shadowOf(main).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", "4321"));
		run();
		// The correct PIN stores the grant and lets the delayed group request go out.
		assertTrue(prefs.getBoolean(SwanMobile.ACCESS_PIN_GRANTED, false));
		assertEquals(S + "GRP" + S + "MYNOT", lastSms().Messagebody);

		// A wrong answer to the same check closes the app.
		shadowOf(main).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", "1111"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsSetupUpdateAsksForTheLicenceFirstAndShowsTheWait() {
		Settings settings = startSettings(new Intent(app, Settings.class));
		click(settings, Settings.PREF_SETUP_UPDATE);
		// Without a setup phone number, the update only shows a toast.
		assertEquals(app.getString(R.string.settings_missing_setup_toast), ShadowToast.getTextOfLatestToast());

		((EditTextPreference) settings.findPreference(Settings.PREF_SETUP_PHONE)).setText("+4555555555");
		click(settings, Settings.PREF_SETUP_UPDATE);
		run();
		// Without a valid licence the update asks for the licence first and shows a wait dialog
		// with the licence message.
		assertEquals(S + "LIC" + S + "SwanMobilePda", lastSms().Messagebody);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals(app.getString(R.string.settings_get_license), shadowOf((ProgressDialog) wait).getMessage().toString());

		// 121 seconds of clock time with no reply is enough for the wait dialog to close on its
		// own.
		runFor(121);
		assertFalse(wait.isShowing());

		prefs.edit().putBoolean(Settings.SETTINGS_LICENSE_VALID, true).commit();
		// Once the licence is valid, the update asks for the setup and shows the same dialog again
		// with the setup message.
		click(settings, Settings.PREF_SETUP_UPDATE);
		run();
		assertEquals("Swansetup", lastSms().Messagebody);
		assertTrue(wait.isShowing());
		assertEquals(app.getString(R.string.settings_get_setup), shadowOf((ProgressDialog) wait).getMessage().toString());
	}

	@Test
	public void settingsIpSetupNeedsEachFieldAndStoresIpMode() {
		Settings settings = startSettings(new Intent(app, Settings.class));
		String[] fields = { Settings.PREF_CTLINK_IPADDRESS, Settings.PREF_CTLINK_PORT, Settings.PREF_OWN_PHONE };
		int[] toasts = { R.string.settings_missing_ipsetup_toast, R.string.settings_missing_portsetup_toast, R.string.settings_missing_ownphone_toast };
		String[] values = { "10.1.1.1", "9000", "+4577777777" };
		// Each pass taps update with one field still empty, expects that field's toast, then fills
		// it, so the fields are checked in the order address, port, own phone.
		for (int i = 0; i < fields.length; i++) {
			click(settings, Settings.PREF_CTLINK_UPDATE);
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			((EditTextPreference) settings.findPreference(fields[i])).setText(values[i]);
		}
		click(settings, Settings.PREF_CTLINK_UPDATE);
		run();
		// Once all three are filled, IP mode with TCP is stored along with the port and address.
		assertEquals("IP", prefs.getString(Settings.SETTINGS_USE_IP_SMS, ""));
		assertEquals("TCP", prefs.getString(Settings.SETTINGS_UDP_TCP, ""));
		assertEquals(9000, prefs.getInt(Settings.SETTINGS_SYSTEM_IP_PORT, 0));
		assertEquals("10.1.1.1", prefs.getString(Settings.SETTINGS_SYSTEM_IP, ""));
		assertTrue(lastSms().LocalConfigured[0]);

		((EditTextPreference) settings.findPreference(Settings.PREF_CTLINK_IPADDRESS)).setText("0.0.0.0");
		click(settings, Settings.PREF_CTLINK_UPDATE);
		assertEquals("UDP", prefs.getString(Settings.SETTINGS_UDP_TCP, ""));
		assertEquals(9000, prefs.getInt(Settings.SETTINGS_SYSTEM_UDP_PORT, 0));
	}

	@Test
	public void settingsSimpleSmsModeAppliesALocalSetupAndClearsIt() {
		Settings settings = startSettings(new Intent(app, Settings.class));
		CheckBoxPreference simple = (CheckBoxPreference) settings.findPreference(Settings.PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);

		// The box is checked before its listener is called, since calling the listener directly
		// does not toggle it.
		simple.setChecked(true);
		click(settings, Settings.PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
		run();
		// Simple SMS mode writes a local setup: system phone, PIN "1234" and a valid licence,
		// disables the IP setup and sends no message.
		assertEquals("+4512345678", prefs.getString(Settings.SETTINGS_SYSTEM_PHONE, ""));
		assertEquals("1234", prefs.getString(Settings.SETTINGS_PIN, ""));
		assertTrue(prefs.getBoolean(Settings.SETTINGS_LICENSE_VALID, false));
		assertFalse(settings.findPreference(Settings.PREF_CTLINK_UPDATE).isEnabled());
		assertTrue(outbox.isEmpty());

		simple.setChecked(false);
		// Turning it off clears the phone and the licence, enables the IP setup again and resets
		// the setup phone's summary.
		click(settings, Settings.PREF_ENABLE_SIMPLE_SMS_MODE_CHK_BOX);
		assertNull(prefs.getString(Settings.SETTINGS_SYSTEM_PHONE, null));
		assertFalse(prefs.getBoolean(Settings.SETTINGS_LICENSE_VALID, true));
		assertTrue(settings.findPreference(Settings.PREF_CTLINK_UPDATE).isEnabled());
		assertEquals(app.getString(R.string.settings_setup_phone_summary), settings.findPreference(Settings.PREF_SETUP_PHONE).getSummary().toString());
	}

	@Test
	public void settingsBoxesActOnTheirChange() {
		prefs.edit().putBoolean(Settings.PREF_PIN_CHK_BOX, true).putLong(Settings.SETTINGS_LAST_SETUP_RECEIVED, 2000000L).commit();
		Settings settings = startSettings(new Intent(app, Settings.class));
		// The update preference's summary shows the stored last-setup time formatted with
		// Alarm_Message.DateFormat.
		assertEquals(app.getString(R.string.settings_update_time_summary) + " " + Alarm_Message.DateFormat.format(new java.util.Date(2000000L)),
				settings.findPreference(Settings.PREF_SETUP_UPDATE).getSummary().toString());

		CheckBoxPreference data = (CheckBoxPreference) settings.findPreference(Settings.PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
		data.setChecked(true);
		// Checking the data box broadcasts DISCONNECT_NOW, and unchecking it broadcasts
		// CONNECT_NOW.
		click(settings, Settings.PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
		assertEquals(SwanMobile.ConnectionState.DISCONNECT_NOW, lastBroadcast("com.renraro.swanmobile.IP_CONNECT_CONTROL").getSerializableExtra("connectionUpdate"));
		data.setChecked(false);
		click(settings, Settings.PREF_GROUPUPDATE_VIA_DATA_CHK_BOX);
		assertEquals(SwanMobile.ConnectionState.CONNECT_NOW, lastBroadcast("com.renraro.swanmobile.IP_CONNECT_CONTROL").getSerializableExtra("connectionUpdate"));

		CheckBoxPreference pinBox = (CheckBoxPreference) settings.findPreference(Settings.PREF_PIN_CHK_BOX);
		// Unchecking the PIN box asks for the PIN with request code 4321; a cancel puts the tick
		// back.
		pinBox.setChecked(false);
		ShadowActivity.IntentForResult pin = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(4321, pin.requestCode);
		shadowOf(settings).receiveResult(pin.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(pinBox.isChecked());
		pinBox.setChecked(false);
		pin = shadowOf(settings).getNextStartedActivityForResult();
		// An accepted PIN lets the box stay unchecked.
		shadowOf(settings).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", "1234"));
		assertFalse(pinBox.isChecked());

		((CheckBoxPreference) settings.findPreference(Settings.PREF_LOG_ENABLED_CHK_BOX)).setChecked(true);
		// The log box sets both the global and the file logging flags.
		assertTrue(prefs.getBoolean(Settings.SETTINGS_LOG_GLOBAL_ENABLED, false));
		assertTrue(prefs.getBoolean(Settings.SETTINGS_FILELOG_ENABLED, false));
		LogService.getInstance().updateSettings(new boolean[7]);

		((CheckBoxPreference) settings.findPreference(Settings.PREF_USE_NOTIFICATION_CHK_BOX)).setChecked(false);
		// Unchecking the notification box sends the user to the overlay permission screen.
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void volumeSliderStoresTheVolumeThatTheGroupSoundUses() {
		Settings settings = startSettings(new Intent(app, Settings.class));
		SliderPreference volume = (SliderPreference) settings.findPreference(Settings.PREF_VOLUME_SETTING);
		// onClick is private, so it is called by reflection to open the slider dialog; the slider
		// field is then set and the OK button pressed.
		ReflectionHelpers.callInstanceMethod(volume, "onClick");
		((android.widget.SeekBar) ReflectionHelpers.getField(volume, "slider")).setProgress(3);
		((android.app.AlertDialog) volume.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		// The chosen level is stored under the preference's own key.
		assertEquals(3, prefs.getInt(Settings.PREF_VOLUME_SETTING, 0));

		setUpBySms("+4566666666");
		// A REFRESH command to the group service sends the group request; the replies below answer
		// it.
		app.startService(new Intent(app, Group_Manager.class).putExtra("cmdGroups", Group.COMMAND.REFRESH.name()));
		run();
		deliver("+4566666666", S + "GRP" + S + "MY" + S + "Day");
		deliver("+4566666666", S + "GRP" + S + "NOT");
		// After the group replies arrive, the music stream sits at the stored level of 3.
		assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void groupScreenListsTheGroupsAndJoinsOne() {
		setUpBySms("+4566666666");
		startMain();
		deliver("+4566666666", S + "GRP" + S + "MY" + S + "Day" + S + "Night");
		deliver("+4566666666", S + "GRP" + S + "NOT" + S + "Weekend");

		Group group = Robolectric.buildActivity(Group.class).setup().get();
		run();
		LinearLayout layout = (LinearLayout) content(group);
		// Child 1 is the joined-groups list and child 3 the list of other groups.
		ListView mine = (ListView) layout.getChildAt(1);
		ListView others = (ListView) layout.getChildAt(3);
		assertEquals(2, mine.getAdapter().getCount());
		assertEquals("Weekend", others.getAdapter().getItem(0).toString());

		others.performItemClick(null, 0, 0);
		run();
		// Joining "Weekend" sends an ADDMYNOT request for it.
		assertEquals(S + "GRP" + S + "ADDMYNOT" + S + "Weekend" + S + "NO", lastSms().Messagebody);

		deliver("+4566666666", S + "GRP" + S + "MY" + S + "Day" + S + "Night" + S + "Weekend");
		deliver("+4566666666", S + "GRP" + S + "NOT");
		// The same adapters reflect the next replies, so the lists refresh without rebuilding the
		// screen.
		assertEquals(3, mine.getAdapter().getCount());
		assertEquals(0, others.getAdapter().getCount());
	}

	@Test
	public void contactScreenAsksForTheContactPerson() {
		setUpBySms("+4566666666");
		SwanMobile main = startMain();
		Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
		run();
		// Opening the contact screen asks the system phone for the contact person and marks the
		// request pending.
		assertEquals(S + "CONTACT" + S + "GET", lastSms().Messagebody);
		assertEquals("+4566666666", lastSms().Sender);
		assertTrue(prefs.getBoolean("CONTACT_PENDING", false));

		deliver("+4566666666", S + "CONTACT" + S + "Jane Doe");
		TextView shown = (TextView) content(contact);
		assertEquals("Jane Doe", shown.getText().toString());
		// The reply is shown both on the contact screen and on the main screen.
		assertEquals("Jane Doe", ((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());

		Robolectric.buildActivity(Contact.class).setup();
		run();
		assertTrue(prefs.getBoolean("CONTACT_PENDING", false));
		// A second request with no reply stops being pending after 121 seconds, and the app
		// broadcasts that the wait dialog should hide.
		runFor(121);
		assertFalse(prefs.getBoolean("CONTACT_PENDING", true));
		assertEquals(Contact.DialogStatus.HIDE_GETCONTACT, lastBroadcast("com.renraro.swanmobile.CONTACT_CONTROL").getSerializableExtra("CshowDialog"));
	}

	@Test
	public void nfcScansGoBySmsAndNfcMustBeOn() {
		setUpBySms("+4566666666");
		// NFC is present but turned off, so start-up shows a prompt with request code 9876.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
		SwanMobile main = startMain();
		ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9876, prompt.requestCode);
		Alertbox box = Robolectric.buildActivity(Alertbox.class, prompt.intent).setup().get();
		// The prompt closes itself within three seconds of clock time.
		runFor(3);
		assertTrue(box.isFinishing());
		shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
		// Cancelling the prompt opens the system NFC settings.
		assertEquals(android.provider.Settings.ACTION_NFC_SETTINGS, nextScreen(shadowOf(main)).getAction());

		app.sendBroadcast(new Intent("nfc_scanned").putExtra("nfc_uid", "04AABB"));
		run();
		// In SMS mode a scanned tag goes out as an NFC message, and the link counts as up.
		assertEquals(S + "NFC" + S + "04AABB", lastSms().Messagebody);
		app.sendBroadcast(new Intent("nfc_get_connection_status"));
		run();
		assertTrue(lastBroadcast("nfc_connection_status").getBooleanExtra("nfc_connection", false));
	}

	@Test
	public void batteryIconFollowsTheLevelInIpMode() {
		// IP mode with no link is where the battery icon is used.
		prefs.edit().putString(Settings.SETTINGS_SYSTEM_PHONE, "+4566666666").putString(Settings.SETTINGS_USE_IP_SMS, "IP").commit();
		SwanMobile main = startMain();
		ImageView battery = main.findViewById(R.id.battery_status);
		int[][] levels = { { 10, R.drawable.battery_critical_full }, { 30, R.drawable.battery_warning_full }, { 60, R.drawable.battery_ok_full } };
		for (int[] level : levels) {
			// The broadcast is sticky, so it stays available to receivers registered later; levels
			// 10, 30 and 60 out of 100 map to the critical, warning and ok icons.
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level[0]).putExtra(BatteryManager.EXTRA_SCALE, 100));
			run();
			assertEquals(level[1], icon(battery.getDrawable()));
		}
		assertTrue(battery.isShown());
	}

	@Test
	public void managedRestrictionsAreCopiedAndDimTheSettings() {
		Bundle restrictions = new Bundle();
		restrictions.putString(app.getString(R.string.restriction_key_ownPhoneNumber), "+4588888888");
		restrictions.putBoolean(app.getString(R.string.restriction_key_ownPhoneNumber_enabled), false);
		restrictions.putString(app.getString(R.string.restriction_key_pinCode), "9999");
		// Managed restrictions supply the own phone number, lock its field and set the PIN.
		shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

		SwanMobile main = startMain();
		// Start-up copies the restriction values into the app's own preferences.
		assertEquals("+4588888888", prefs.getString(Settings.PREF_OWN_PHONE, ""));
		assertEquals("9999", prefs.getString(Settings.PREF_PIN_SETTINGS, ""));

		shadowOf(main).clickMenuItem(R.id.settings_menu_item);
		ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
		// The PIN from the restrictions is accepted, and the Settings intent carries the dimmed
		// flag.
		shadowOf(main).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("PIN", "9999"));
		Intent open = nextScreen(shadowOf(main));
		assertTrue(open.getBooleanExtra(SwanMobile.IS_DIMMED, false));
		Settings settings = startSettings(open);
		// Only the locked field is disabled; the port field stays editable.
		assertFalse(settings.findPreference(Settings.PREF_OWN_PHONE).isEnabled());
		assertTrue(settings.findPreference(Settings.PREF_CTLINK_PORT).isEnabled());
	}
}
