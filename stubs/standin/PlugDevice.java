package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plug device stand-in (a device, so a plain stand-in). One instance plays a list of plugs and
 * hands out the first MAC not yet provisioned.
 * - Access-point protocol on TCP 1998: "+SERVER:<ip>;" is answered "OK\r\n<ip>;\r\n" (the server
 *   is remembered); "+CONFIG:<ssid>,<pwd>,\r\n" is answered "OK\r\n<MAC>\r\n" and provisions.
 * - SmartConfig on UDP 7001: a datagram of the esptouch replacement ("ESPTOUCH", 4-byte task id,
 *   ssid, bssid, password) is answered to its sender with MAC (6 bytes) + IPv4 (4 bytes). All
 *   resends of one task get the same plug.
 * Provisioning calls onProvisioned with the MAC (12 uppercase hex digits).
 */
public class PlugDevice {

	public static final int AP_PORT = 1998;
	public static final int SMARTCONFIG_PORT = 7001;

	/** Set by the starter; told each newly provisioned MAC. */
	public Consumer<String> onProvisioned;

	private final List<String> macs = new ArrayList<>();
	private final Set<String> provisioned = new HashSet<>();
	private final Map<String, String> tasks = new HashMap<>();
	private volatile String server;
	private byte[] ip;
	private ServerSocket tcp;
	private DatagramSocket udp;
	private Thread[] loops = {};

	public PlugDevice(List<String> macs) {
		for (String mac : macs) {
			this.macs.add(mac.replace(":", "").toUpperCase());
		}
	}

	public PlugDevice(String mac) {
		this(Arrays.asList(mac));
	}

	/** The server last set with +SERVER, or null. */
	public String getServer() {
		return server;
	}

	public void start(String host) throws IOException {
		InetAddress addr = InetAddress.getByName(host);
		ip = addr.getAddress();
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(addr, AP_PORT));
		udp = new DatagramSocket(new InetSocketAddress(addr, SMARTCONFIG_PORT));
		loops = new Thread[] {daemon(this::acceptLoop), daemon(this::udpLoop)};
	}

	public void stop() {
		try {
			if (tcp != null) {
				tcp.close();
			}
		} catch (IOException e) {
		}
		if (udp != null) {
			udp.close();
		}
		// a socket closed while another thread waits on it is released when that thread leaves
		for (Thread t : loops) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized String provisionNext() {
		for (String mac : macs) {
			if (provisioned.add(mac)) {
				if (onProvisioned != null) {
					onProvisioned.accept(mac);
				}
				return mac;
			}
		}
		return null;
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = tcp.accept();
				daemon(() -> serve(s));
			}
		} catch (IOException e) {
			// stopped
		}
	}

	// reads commands until the app closes the connection
	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder pending = new StringBuilder();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				while (true) {
					String p = pending.toString();
					int end;
					String reply;
					if (p.startsWith("\r") || p.startsWith("\n")) {
						pending.deleteCharAt(0);
						continue;
					} else if (p.startsWith("+SERVER:") && (end = p.indexOf(';')) > 0) {
						server = p.substring(8, end);
						reply = "OK\r\n" + server + ";\r\n";
						pending.delete(0, end + 1);
					} else if (p.startsWith("+CONFIG:") && (end = p.indexOf("\r\n")) > 0) {
						String mac = provisionNext();
						reply = mac == null ? "ERROR\r\n" : "OK\r\n" + mac + "\r\n";
						pending.delete(0, end + 2);
					} else {
						if (p.length() >= 8 && !p.startsWith("+SERVER:") && !p.startsWith("+CONFIG:")) {
							pending.setLength(0);
						}
						break;
					}
					out.write(reply.getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[512];
		byte[] magic = "ESPTOUCH".getBytes(StandardCharsets.US_ASCII);
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (p.getLength() < 12 || !Arrays.equals(Arrays.copyOf(buf, 8), magic)) {
					continue;
				}
				String task = p.getSocketAddress() + "/" + Arrays.toString(Arrays.copyOfRange(buf, 8, 12));
				String mac;
				synchronized (this) {
					mac = tasks.get(task);
					if (mac == null) {
						mac = provisionNext();
						if (mac == null) {
							continue;
						}
						tasks.put(task, mac);
					}
				}
				byte[] answer = new byte[10];
				for (int i = 0; i < 6; i++) {
					answer[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
				}
				System.arraycopy(ip, 0, answer, 6, Math.min(4, ip.length));
				udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "PlugDevice");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
