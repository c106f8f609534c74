/*
 * Keeps one IP link to the alarm server: either a TCP socket to a given address, or a UDP socket
 * that waits for a first datagram and then answers whoever sent last. ctSetupConnection opens the
 * socket on a new thread. Once it is open, the main thread marks the link up, binds Group_Manager
 * and Settings_Manager, and starts a reader thread. Each received line is posted to the main
 * thread and held until both managers are bound, then parsed into setup and group events for the
 * sinks. Outgoing lines go through a single-thread executor, and the link is torn down on the main
 * thread when reading ends or the service is destroyed.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The IP link to the alarm server: text lines in the same § form as the SMS bodies, over TCP to the
 * system IP, or over UDP on the system UDP port, answering whoever sends. Once the link is up it
 * binds Group_Manager and Settings_Manager, then tells its listeners; the server's answers go to
 * the sinks. Sockets work off the main thread; everything reaches the app on the main thread.
 */
public class ctClientSwanMobileService extends Service implements IctLinkServerSource {

	/**
	 * Returned from onBind so that clients in the same process can get this instance directly.
	 */
	private final ServiceBinder binder = new ServiceBinder();
	/**
	 * Both listener lists are copied before each loop over them, so a listener can add or remove
	 * itself during a callback.
	 */
	private final Vector<IctLinkServerSink> sinkListeners = new Vector<IctLinkServerSink>();
	private final Vector<IctClientSwanMobileService> serviceListeners = new Vector<IctClientSwanMobileService>();
	/**
	 * Everything except the socket fields is read and written only on the main thread, through
	 * this handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread sends lines in the order send was called and keeps blocking writes off the
	 * main thread.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	private SharedPreferences prefs;
	/**
	 * These are volatile because the connect thread writes them while the reader, sender and main
	 * threads read them.
	 */
	private volatile Socket tcpSocket;
	private volatile DatagramSocket udpSocket;
	private volatile SocketAddress udpPeer;
	/**
	 * This value is reported until a UDP peer is known, and is then replaced by the local address
	 * that routes towards that peer.
	 */
	private volatile String udpLocalAddress = "0.0.0.0";
	private boolean connected;
	private boolean logging;
	private Group_Manager groupManager;
	private Settings_Manager settingsManager;
	/**
	 * Holds the last §GRP§MY list, which is passed as the old list with each NOT update. It is
	 * null until a MY line arrives.
	 */
	private GroupList myGroups;
	/**
	 * Holds lines that arrived before both managers were bound, in arrival order.
	 */
	private final ArrayList<String> waitingLines = new ArrayList<String>();

	public class ServiceBinder extends Binder {
		public ctClientSwanMobileService getService() {
			return ctClientSwanMobileService.this;
		}
	}

	private final ServiceConnection groupConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The manager registers this service as its event source, then onManagerBound checks
			// whether the other manager is bound too.
			groupManager = ((Group_Manager.groupManagerBinder) service).getService(ctClientSwanMobileService.this);
			groupManager.addGroupManagerEventListener(ctClientSwanMobileService.this);
			onManagerBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is cleared, so new lines wait in waitingLines until the manager
			// binds again.
			groupManager = null;
		}
	};

	private final ServiceConnection settingsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			settingsManager = ((Settings_Manager.settingsManagerBinder) service).getService(ctClientSwanMobileService.this);
			settingsManager.addSettingsManagerEventListener(ctClientSwanMobileService.this);
			onManagerBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			settingsManager = null;
		}
	};

	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void addctClientSwanMobileServerSinkListener(IctLinkServerSink listener) {
		sinkListeners.add(listener);
	}

	public void delctClientSwanMobileServerSinkListener(IctLinkServerSink listener) {
		sinkListeners.remove(listener);
	}

	public void addctClientServiceListener(IctClientSwanMobileService listener) {
		serviceListeners.add(listener);
	}

	/** A listener taken off while the link is up hears that the link is down for it. */
	public void delctClientServiceListener(IctClientSwanMobileService listener) {
		// remove returns false for a listener that was never added, so only a registered listener
		// is told the link is down.
		if (serviceListeners.remove(listener) && connected) {
			listener.onDisconnected();
		}
	}

	public void setLogging(boolean enabled) {
		logging = enabled;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getIPAddress() {
		Socket socket = tcpSocket;
		if (socket != null) {
			return socket.getLocalAddress().getHostAddress();
		}
		return udpLocalAddress;
	}

	/**
	 * Makes the link: TCP to ip on the system IP port, or, with an empty ip, UDP on the system UDP
	 * port (up when the first datagram arrives).
	 */
	public void ctSetupConnection(final String ip) {
		// The ports 8888 and 7777 apply only when no value is stored.
		final int tcpPort = prefs.getInt(Settings.SETTINGS_SYSTEM_IP_PORT, 8888);
		final int udpPort = prefs.getInt(Settings.SETTINGS_SYSTEM_UDP_PORT, 7777);

		// Creating the socket and the first UDP read both block, so they run on a new thread. Each
		// call starts another thread and overwrites the socket fields.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final BufferedReader in;
					// A non-empty ip selects TCP, and the empty string selects UDP.
					if (!ip.equals("")) {
						tcpSocket = new Socket(ip, tcpPort);
						in = new BufferedReader(new InputStreamReader(tcpSocket.getInputStream(), StandardCharsets.UTF_8));
					} else {
						in = null;
						udpSocket = new DatagramSocket(udpPort);
						// Over UDP the link counts as up only after the first datagram, which also
						// fixes udpPeer. That first line is queued like any later one.
						received(receiveDatagram());
					}
					onLinkUp(new Runnable() {
						@Override
						public void run() {
							try {
								String line;
								// TCP ends when readLine returns null at end of stream.
								// receiveDatagram never returns null, so UDP reading ends only by
								// an exception, such as the socket being closed.
								while ((line = (in != null) ? in.readLine() : receiveDatagram()) != null) {
									received(line);
								}
							} catch (Exception e) {
								log("IP link read ended: " + e.getMessage());
							}
							// A normal end and an error both bring the link down on the main
							// thread.
							mainHandler.post(linkDown);
						}
					});
				} catch (Exception e) {
					// If the socket cannot be opened, connected stays false and no listener is
					// told; only the log records it.
					LogService.getInstance().writeToLog("ERROR", "SwanMobile", "IP link failed: " + e.getMessage());
				}
			}
		}).start();
	}

	private String receiveDatagram() throws Exception {
		// A datagram longer than 2048 bytes is cut to that length.
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		udpSocket.receive(packet);
		// A datagram from a new address switches the peer, so replies go to the latest sender.
		if (!packet.getSocketAddress().equals(udpPeer)) {
			udpPeer = packet.getSocketAddress();
			// the phone's own address towards the peer, as the system routes it
			DatagramSocket probe = new DatagramSocket();
			// Connecting a UDP socket sends nothing. It only makes the system choose a route,
			// whose local address is then read.
			probe.connect(udpPeer);
			udpLocalAddress = probe.getLocalAddress().getHostAddress();
			probe.close();
		}
		// trim removes the newline that send appends and any surrounding whitespace, so the bytes
		// "§SETUP§REQ\n" give "§SETUP§REQ".
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Binds the managers on the main thread and starts the reader; lines read before both managers
	 * are bound wait until they are.
	 */
	private void onLinkUp(final Runnable reader) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// connected is set before the bindings finish, so isConnected can be true while
				// onConnected has not yet been called.
				connected = true;
				log("IP link up");
				bindService(new Intent(ctClientSwanMobileService.this, Group_Manager.class), groupConnection, BIND_AUTO_CREATE);
				bindService(new Intent(ctClientSwanMobileService.this, Settings_Manager.class), settingsConnection, BIND_AUTO_CREATE);
				// The reader gets its own thread because reads block.
				new Thread(reader).start();
			}
		});
	}

	private void onManagerBound() {
		// This runs after each binding, and only the one that completes the pair calls onConnected
		// and drains the queue.
		if ((groupManager != null) && (settingsManager != null)) {
			for (IctClientSwanMobileService listener : new ArrayList<IctClientSwanMobileService>(serviceListeners)) {
				listener.onConnected();
			}
			// Queued lines are handled before any line posted later, because both run on the main
			// thread.
			for (String line : waitingLines) {
				onLine(line);
			}
			waitingLines.clear();
		}
	}

	/**
	 * Called on socket threads. Posting keeps all parsing and manager calls on the main thread.
	 */
	private void received(final String line) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if ((groupManager != null) && (settingsManager != null)) {
					onLine(line);
				} else {
					waitingLines.add(line);
				}
			}
		});
	}

	private void onLine(String line) {
		log("IP link received: " + line);
		String[] fields = SMS_Message.fields(line);

		// A setup request is passed on with the stored system phone, or with an empty string when
		// none is stored.
		if (fields[0].equals("SETUP") && fields[1].equals("REQ")) {
			settingsManager.onSetupRequest(prefs.getString(Settings.SETTINGS_SYSTEM_PHONE, ""));
		}

		// For "§SETUP§ANS§OK§2", the value 2 is stored as the extra-button number, the sinks get
		// ANS and OK, and every other response slot is empty or 0.
		if (fields[0].equals("SETUP") && fields[1].equals("ANS") && (fields.length >= 4)) {
			prefs.edit().putInt(Settings.SETTINGS_EXTRA_BUTTON, Integer.parseInt(fields[3])).commit();
			for (IctLinkServerSink sink : new ArrayList<IctLinkServerSink>(sinkListeners)) {
				sink.onSetupResponse(fields[1], 0, fields[2], null, null, null, null, null, 0, 0, 0);
			}

			Intent intent = new Intent();
			intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
			intent.putExtra("newSetup", true);
			// This flag is what tells this setup broadcast apart from the one Setting_Message
			// sends, which carries only newSetup.
			intent.putExtra("newSetupFromIP", true);
			sendBroadcast(intent);
		}

		if (fields[0].equals("GRP") && fields[1].equals("MY")) {
			myGroups = GroupList.parse(line);
		}

		if (fields[0].equals("GRP") && fields[1].equals("NOT")) {
			for (IctLinkServerSink sink : new ArrayList<IctLinkServerSink>(sinkListeners)) {
				// Each sink gets the last MY list, or null if none has arrived, together with the
				// newly parsed list.
				sink.onGroupUpdateResponse(myGroups, GroupList.parse(line));
			}
		}
	}

	private final Runnable linkDown = new Runnable() {
		@Override
		public void run() {
			// This check makes teardown happen once per link, even when a read ending and
			// onDestroy both call it.
			if (!connected) {
				return;
			}
			connected = false;
			log("IP link down");

			for (IctClientSwanMobileService listener : new ArrayList<IctClientSwanMobileService>(serviceListeners)) {
				listener.onDisconnected();
			}
			// The service is removed from each manager before unbinding, so the managers stop
			// calling it.
			if (groupManager != null) {
				groupManager.delGroupManagerEventListener(ctClientSwanMobileService.this);
				groupManager = null;
			}
			if (settingsManager != null) {
				settingsManager.delSettingsManagerEventListener(ctClientSwanMobileService.this);
				settingsManager = null;
			}
			// unbindService throws IllegalArgumentException for a connection that is not bound.
			// Both connections were bound in onLinkUp, and connected was true to reach this line.
			unbindService(groupConnection);
			unbindService(settingsConnection);
			close();
		}
	};

	/**
	 * Closing a socket makes a blocked read on it throw, which ends the reader thread. Closing an
	 * already closed socket has no effect.
	 */
	private void close() {
		try {
			if (tcpSocket != null) {
				tcpSocket.close();
			}
			if (udpSocket != null) {
				udpSocket.close();
			}
		} catch (Exception e) {
			log("IP link close: " + e.getMessage());
		}
	}

	/**
	 * TCP is used whenever a socket exists, and UDP only once a peer is known. With neither, the
	 * line is dropped without an error.
	 */
	private void send(final String line) {
		log("IP link sending: " + line);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Each line ends with a newline, which readLine on the other end splits on.
					byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
					if (tcpSocket != null) {
						OutputStream out = tcpSocket.getOutputStream();
						out.write(data);
						out.flush();
					} else if ((udpSocket != null) && (udpPeer != null)) {
						udpSocket.send(new DatagramPacket(data, data.length, udpPeer));
					}
				} catch (Exception e) {
					LogService.getInstance().writeToLog("ERROR", "SwanMobile", "IP link send failed: " + e.getMessage());
				}
			}
		});
	}

	private void log(String text) {
		if (logging) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", text);
		}
	}

	public void onSetupNotification() {
		send("\u00a7SETUP\u00a7GET");
	}

	/**
	 * Joins and leaves groups, then asks for both lists back. The two numbers and the flag are the
	 * request kind that Group_Manager passes; this link always answers with both lists.
	 */
	public void onGroupUpdateNotification(int refresh, int lists, boolean answer, ArrayList<GroupItem> joins, ArrayList<GroupItem> leaves) {
		// With joins A and leaves B, this sends §GRP§ADD§A, then §GRP§DEL§B, then §GRP§MYNOT, in
		// that order on the sender thread.
		if (joins != null) {
			for (GroupItem group : joins) {
				send("\u00a7GRP\u00a7ADD\u00a7" + group.GroupName);
			}
		}
		if (leaves != null) {
			for (GroupItem group : leaves) {
				send("\u00a7GRP\u00a7DEL\u00a7" + group.GroupName);
			}
		}
		send("\u00a7GRP\u00a7MYNOT");
	}

	public void onNfcDiscoveredNotification(String nfc_uid) {
		send("\u00a7NFC\u00a7" + nfc_uid);
	}

	public void onRaiseAlarmNotification() {
		// An empty unit phone still sends the header, as "§ALARM§".
		send("\u00a7ALARM\u00a7" + prefs.getString(Settings.SETTINGS_UNIT_PHONE, ""));
	}

	@Override
	public void onDestroy() {
		// Teardown tells listeners and unbinds, but returns early if the link never came up. close
		// then runs in both cases.
		linkDown.run();
		close();
		// shutdown lets queued lines finish sending but accepts no new ones.
		sender.shutdown();
		super.onDestroy();
	}
}
