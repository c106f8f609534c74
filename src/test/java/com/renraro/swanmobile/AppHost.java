package com.renraro.swanmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the part of Android for the tests: runs the services the app starts, delivers SMS as the
 * radio would (real GSM PDUs), and keeps the SMS the app hands to SMS_Transmit in an outbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	/** The separator of the system's message fields. */
	protected static final String S = "\u00a7";

	protected Application app;
	protected SharedPreferences prefs;
	protected final List<SMS_Message> outbox = new ArrayList<SMS_Message>();
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<Class<? extends Service>> bindables = new ArrayList<Class<? extends Service>>();
	private int startId;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Gives every media source info, so players for the app's sounds can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Every player is recorded for notifySounds.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		// As on a device, unbindService does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Service> T service(Class<T> type) {
		// One instance per service class, created on first use and kept until the app stops it.
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Lets the app bind these services, as the system would. */
	@SafeVarargs
	protected final void bindable(Class<? extends Service>... types) {
		for (Class<? extends Service> type : types) {
			if (!bindables.contains(type)) {
				bindables.add(type);
			}
			// Binds get the binder of that same instance.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
					new ComponentName(app, type), service(type).onBind(null));
		}
	}

	/** Runs the main thread and the services the app starts or stops, until nothing more happens. */
	protected void run() {
		while (true) {
			// Posted work runs first, and it may start or stop services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent stopped;
			while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
					// A stopped service the app may bind is registered again, so a later bind gets
					// a fresh instance.
					if (bindables.contains(controller.get().getClass())) {
						bindable(controller.get().getClass());
					}
				}
			}
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) {
				return;
			}
			String name = started.getComponent().getClassName();
			// SMS_Transmit is not run. The SMS it would send goes to the outbox.
			if (name.equals(SMS_Transmit.class.getName())) {
				outbox.add(started.getParcelableExtra("outSMS"));
				continue;
			}
			try {
				service(Class.forName(name).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Each start gets a new, growing startId, as it would from the system.
			services.get(name).withIntent(started).startCommand(0, ++startId);
		}
	}

	/** Lets the given time pass on the main thread. */
	protected void runFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		run();
	}

	/** Runs the app until the condition holds (work on other threads included), at most 10 s. */
	protected void await(BooleanSupplier condition) throws InterruptedException {
		// This uses wall-clock time, since work on other threads does not follow the paused main
		// looper.
		long deadline = System.currentTimeMillis() + 10000;
		run();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			run();
		}
	}

	/** How many times the notify sound was started. */
	protected int notifySounds() {
		int started = 0;
		for (ShadowMediaPlayer player : players) {
			// A notify player past PREPARED counts as started.
			if ((player.getSourceResId() == R.raw.notify) && (player.getState() != ShadowMediaPlayer.State.PREPARED)) {
				started++;
			}
		}
		return started;
	}

	/** The view an activity set as its content. */
	protected static android.view.View content(android.app.Activity activity) {
		return ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected SMS_Message lastSms() {
		// Fails when nothing was sent.
		return outbox.get(outbox.size() - 1);
	}

	protected Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/**
	 * Delivers an SMS in parts, as the radio does (ordered, to the app and then to the phone's own
	 * SMS app); returns whether it reached the phone's own SMS app.
	 */
	protected boolean deliver(String sender, String... parts) {
		final boolean[] reached = new boolean[1];
		BroadcastReceiver smsApp = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reached[0] = true;
			}
		};
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// Priority 0 puts this receiver after the app's. If the app aborts the ordered broadcast,
		// it is never reached.
		filter.setPriority(0);
		app.registerReceiver(smsApp, filter);

		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(sender, parts[i]);
		}
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", pdus);
		// 3gpp makes the PDUs read as GSM.
		intent.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(intent, null);
		run();
		app.unregisterReceiver(smsApp);
		return reached[0];
	}

	/** A GSM SMS-DELIVER PDU in the 7-bit default alphabet. */
	private static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = sender.replace("+", "");
		// No service centre address, then the first octet of an SMS-DELIVER.
		out.write(0x00);
		out.write(0x04);
		// The address length counts digits, not octets.
		out.write(digits.length());
		// 0x91 marks an international number, 0x81 one without a leading +.
		out.write(sender.startsWith("+") ? 0x91 : 0x81);
		// Digits go two to an octet, low nibble first, with an odd count padded by F: "123" gives
		// 0x21, 0xF3.
		String padded = (digits.length() % 2 == 0) ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		// Protocol identifier 0 and data coding 0, the 7-bit default alphabet.
		out.write(0x00);
		out.write(0x00);
		// A fixed seven-octet timestamp.
		out.write(new byte[] { 0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00 }, 0, 7);
		// The length counts characters (septets), not octets.
		out.write(text.length());
		int bits = 0;
		int count = 0;
		for (char c : text.toCharArray()) {
			// § and _ have their own GSM codes. Other characters go in as their ASCII value, which
			// matches the GSM alphabet for letters, digits and space.
			bits |= (c == '\u00a7' ? 0x5F : c == '_' ? 0x11 : c) << count;
			// Each character takes 7 bits, and whole octets are written as they fill: "hi" gives
			// 0xE8, 0x34.
			count += 7;
			while (count >= 8) {
				out.write(bits & 0xFF);
				bits >>>= 8;
				count -= 8;
			}
		}
		// Leftover bits go out zero-padded.
		if (count > 0) {
			out.write(bits & 0xFF);
		}
		return out.toByteArray();
	}
}
