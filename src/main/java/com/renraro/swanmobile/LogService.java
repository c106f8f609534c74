/*
 * A process-wide singleton that components reach through getInstance().writeToLog. Every line goes
 * to logcat. File and syslog output depend on the settings array, which LogServiceSetContext loads
 * from preferences and updateSettings replaces. Until a context is set, lines go only to logcat.
 * File writes run on the calling thread under the object lock; syslog datagrams go out on one
 * background thread, so network work never blocks the caller.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide log: every line goes to logcat; with global logging on it also goes to a file in the
 * app's files folder (file logging) and as a syslog UDP datagram (syslog logging).
 */
public class LogService {

	/**
	 * A compile-time constant; callers wrap their debug lines in if (LOG_DEBUG).
	 */
	public static final boolean LOG_DEBUG = true;
	public static final String LOG_FILE = "swanmobile.log";

	private static final LogService instance = new LogService();

	/**
	 * One thread sends datagrams in the order the calls were made; it is never shut down and lasts
	 * as long as the process.
	 */
	private final ExecutorService syslogSender = Executors.newSingleThreadExecutor();
	private Context context;

	// global, syslog, file, alarm-handler tick, sensor, phone, memory
	private final boolean[] settings = new boolean[7];

	private LogService() {}

	public static LogService getInstance() {
		return instance;
	}

	public synchronized void LogServiceSetContext(Context context) {
		// Keeps the application context, so holding it does not keep an activity alive.
		this.context = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		updateSettings(new boolean[] {
				prefs.getBoolean(Settings.SETTINGS_LOG_GLOBAL_ENABLED, false),
				prefs.getBoolean(Settings.SETTINGS_SYSLOG_ENABLED, false),
				prefs.getBoolean(Settings.SETTINGS_FILELOG_ENABLED, false),
				prefs.getBoolean(Settings.SETTINGS_AHLOG_ENABLED, false),
				prefs.getBoolean(Settings.SETTINGS_SENSORLOG_ENABLED, false),
				prefs.getBoolean(Settings.SETTINGS_PHONELOG_ENABLED, false),
				prefs.getBoolean(Settings.SETTINGS_MEMORYLOG_ENABLED, false) });
	}

	public synchronized void updateSettings(boolean[] log_settings) {
		// Copies exactly seven flags; a shorter array throws, and entries past seven are ignored.
		System.arraycopy(log_settings, 0, settings, 0, settings.length);
	}

	public synchronized void writeToLog(String level, String tag, String text) {
		if (level.equals("ERROR")) {
			// String.valueOf turns a null text into "null" before it reaches Log.
			Log.e(tag, String.valueOf(text));
		} else {
			Log.d(tag, String.valueOf(text));
		}

		// Both the global flag and a context are needed for file or syslog output.
		if (!settings[0] || (context == null)) {
			return;
		}

		String line = Alarm_Message.DateFormat.format(new Date()) + " " + level + " " + tag + ": " + text;

		if (settings[2]) {
			// Append mode; the file is opened and closed for each line.
			try (FileWriter writer = new FileWriter(context.getFileStreamPath(LOG_FILE), true)) {
				writer.write(line + "\n");
			} catch (Exception e) {
				Log.e(tag, "Log file write failed: " + e.getMessage());
			}
		}

		if (settings[1]) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String host = prefs.getString(Settings.SETTINGS_SYSLOG_IPADDRESS, "");
			// 514 is the standard syslog UDP port.
			int port = prefs.getInt(Settings.SETTINGS_SYSLOG_PORT, 514);
			// Facility user (1), severity error (3) or debug (7)
			byte[] datagram = ("<" + (level.equals("ERROR") ? 11 : 15) + ">" + line).getBytes(StandardCharsets.UTF_8);
			// Priority is facility × 8 + severity: 8 + 3 = 11, 8 + 7 = 15. An empty host skips the
			// send.
			if (!host.equals("")) {
				// The host name is resolved on the sender thread, so a slow lookup delays only
				// later datagrams.
				syslogSender.execute(() -> {
					try (DatagramSocket socket = new DatagramSocket()) {
						socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName(host), port));
					} catch (Exception e) {
						Log.e(tag, "Syslog send failed: " + e.getMessage());
					}
				});
			}
		}
	}
}
