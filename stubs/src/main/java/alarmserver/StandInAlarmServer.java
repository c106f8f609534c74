/*
 * Stand-in for the alarm server at the other end of SwanMobile's IP link (the real server is a host
 * program that is not rebuilt here). It speaks the link's text lines over TCP (one phone at a time)
 * or UDP, asks a phone that connects for its setup request, answers setup and group requests from
 * its own my/other group sets, and records every line it receives (NFC scans, raised alarms). It asks
 * for the setup request until it has answered one.
 *
 *   java -cp target/classes alarmserver.StandInAlarmServer tcp <port> [extraButton]
 *   java -cp target/classes alarmserver.StandInAlarmServer udp <phone host> <phone udp port> [extraButton]
 */
package alarmserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class StandInAlarmServer {

	private static final String S = "\u00a7";

	public final TreeSet<String> myGroups = new TreeSet<String>();
	public final TreeSet<String> otherGroups = new TreeSet<String>();
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final int extraButton;
	private ServerSocket serverSocket;
	private volatile Socket client;
	private DatagramSocket datagramSocket;
	private volatile SocketAddress udpPhone;
	private volatile boolean setupAnswered;

	public StandInAlarmServer(int extraButton, String... otherGroupNames) {
		this.extraButton = extraButton;
		Collections.addAll(otherGroups, otherGroupNames);
	}

	/** Listens on 127.0.0.1:port (0 picks a free port); returns the port. */
	public int startTcp(int port) throws Exception {
		serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		thread(() -> {
			while (!serverSocket.isClosed()) {
				try (Socket socket = serverSocket.accept()) {
					client = socket;
					if (!setupAnswered) {
						send(S + "SETUP" + S + "REQ");
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						handle(line);
					}
				} catch (Exception e) {
					log("connection ended: " + e.getMessage());
				}
			}
		});
		return serverSocket.getLocalPort();
	}

	/** Sends the setup request to the phone's UDP port (again each half second until answered) and answers whoever sends. */
	public void startUdp(String phoneHost, int phonePort) throws Exception {
		datagramSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		udpPhone = new InetSocketAddress(phoneHost, phonePort);
		thread(() -> {
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
					datagramSocket.receive(packet);
					udpPhone = packet.getSocketAddress();
					handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
				}
			} catch (Exception e) {
				log("UDP ended: " + e.getMessage());
			}
		});
		thread(() -> {
			while (!setupAnswered && !datagramSocket.isClosed()) {
				send(S + "SETUP" + S + "REQ");
				Thread.sleep(500);
			}
		});
	}

	private synchronized void handle(String line) throws Exception {
		log("received " + line);
		received.add(line);
		String[] fields = line.substring(1).split(S, -1);

		if (line.equals(S + "SETUP" + S + "GET")) {
			setupAnswered = true;
			send(S + "SETUP" + S + "ANS" + S + "Stand-in alarm server" + S + extraButton);
		} else if (fields[0].equals("GRP") && fields[1].equals("ADD")) {
			otherGroups.remove(fields[2]);
			myGroups.add(fields[2]);
		} else if (fields[0].equals("GRP") && fields[1].equals("DEL")) {
			myGroups.remove(fields[2]);
			otherGroups.add(fields[2]);
		} else if (line.equals(S + "GRP" + S + "MYNOT")) {
			send(S + "GRP" + S + "MY" + S + String.join(S, myGroups));
			send(S + "GRP" + S + "NOT" + S + String.join(S, otherGroups));
		}
	}

	private synchronized void send(String line) throws Exception {
		log("sending " + line);
		byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
		if (datagramSocket != null) {
			datagramSocket.send(new DatagramPacket(data, data.length, udpPhone));
		} else if (client != null) {
			OutputStream out = client.getOutputStream();
			out.write(data);
			out.flush();
		}
	}

	/** Whether a phone is connected over TCP. */
	public boolean connected() {
		return (client != null) && !client.isClosed();
	}

	/** Closes the phone's TCP connection, as a server restart would. */
	public void dropClient() throws Exception {
		if (client != null) {
			client.close();
		}
	}

	public void stop() throws Exception {
		if (serverSocket != null) {
			serverSocket.close();
		}
		dropClient();
		if (datagramSocket != null) {
			datagramSocket.close();
		}
	}

	private interface Work {
		void run() throws Exception;
	}

	private static void thread(Work work) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
				log(e.getMessage());
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void log(String text) {
		System.out.println("[alarm server] " + text);
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && args[0].equals("tcp")) {
			StandInAlarmServer server = new StandInAlarmServer(args.length > 2 ? Integer.parseInt(args[2]) : 1, "Day shift", "Night shift");
			log("listening on 127.0.0.1:" + server.startTcp(Integer.parseInt(args[1])));
		} else if (args.length >= 3 && args[0].equals("udp")) {
			StandInAlarmServer server = new StandInAlarmServer(args.length > 3 ? Integer.parseInt(args[3]) : 1, "Day shift", "Night shift");
			server.startUdp(args[1], Integer.parseInt(args[2]));
		} else {
			System.out.println("usage: tcp <port> [extraButton] | udp <phone host> <phone udp port> [extraButton]");
			return;
		}
		Thread.currentThread().join();
	}
}
