package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Stand-in for the cloud server. A plain stand-in: the real one is a server that commands other
 * machines (the plugs). It keeps accounts, hosts, licences, plug states and each plug's events in
 * memory, starting from a JSON data file (see stubs/sample-data.json), and answers from them:
 * TCP 18080 the HomeServerSocket protocol (CloudSocket), TCP 6666 accept only (SetIpFragment's
 * server test), HTTP 80 POST /sh.php (CloudHttp; anything else gets 200), HTTP 8080 /register and
 * /unregister (GCM app-server registration).
 */
public class CloudServer {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	// ---- kept state (the data file has the same shape) ----
	static class Data {
		List<Account> accounts = new ArrayList<>();
		List<Plug> plugs = new ArrayList<>();
		List<String> gcm_ids = new ArrayList<>();
		List<JsonObject> exceptions = new ArrayList<>();
	}

	static class Account {
		String account;
		String password;
		String nickname = "";
		List<Host> hosts = new ArrayList<>();
		List<JsonObject> licences = new ArrayList<>();
	}

	static class Host {
		String host_id;
		String mac;
		String name;
		int notify = 1;
	}

	static class Plug {
		String mac;
		int online;
		int is_on;
		int temperature = 25;
		Delay delay = new Delay();
		Range temperature_warning = new Range();
		Thermostat temperature_config = new Thermostat();
		Schedule clock = new Schedule();
		Schedule publish_timer = new Schedule();
		int publish;
		int light;
		Beep beep = new Beep();
		List<Sensor> sensors = new ArrayList<>();
		String timezone = "";
		List<Event> events = new ArrayList<>();
	}

	static class Delay {
		int is_use;
		int status;
		int on_delay;
		int off_delay;
	}

	static class Range {
		int is_on;
		int high = 35;
		int low = 5;
	}

	static class Thermostat {
		int is_on;
		int mode;
		int high = 26;
		int low = 18;
	}

	static class Schedule {
		int is_on;
		int type;
		int start_hour;
		int start_minute;
		int end_hour;
		int end_minute;
	}

	static class Beep {
		int is_on;
		int delay = 5;
	}

	static class Sensor {
		int type;
		int id;
		String name;
	}

	static class Event {
		long time;
		String user;
		String nick;
		String content;
	}

	final Data data;
	final List<CloudSocket> conns = new ArrayList<>();
	private final List<Socket> held = new ArrayList<>();
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final List<Thread> acceptors = new ArrayList<>();
	private final List<HttpServer> https = new ArrayList<>();
	private ScheduledExecutorService timers;
	final Map<String, ScheduledFuture<?>> delays = new HashMap<>();
	private long nextId = 100;

	public CloudServer(String dataFile) throws IOException {
		this(new FileReader(dataFile, StandardCharsets.UTF_8));
	}

	public CloudServer(Reader reader) throws IOException {
		try (Reader r = reader) {
			data = GSON.fromJson(r, Data.class);
		}
	}

	public synchronized void start(String bindHost) throws IOException {
		InetAddress addr = InetAddress.getByName(bindHost);
		timers = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "cloud-timer");
			t.setDaemon(true);
			return t;
		});
		listen(addr, 18080, true);
		listen(addr, 6666, false);
		HttpServer web = HttpServer.create(new InetSocketAddress(addr, 80), 0);
		web.createContext("/", new CloudHttp(this)::handle);
		web.start();
		https.add(web);
		HttpServer gcm = HttpServer.create(new InetSocketAddress(addr, 8080), 0);
		gcm.createContext("/", new CloudHttp(this)::handleGcm);
		gcm.start();
		https.add(gcm);
	}

	private void listen(InetAddress addr, int port, final boolean app) throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(addr, port));
		listeners.add(ss);
		Thread t = new Thread("cloud-accept-" + port) {
			public void run() {
				while (!ss.isClosed()) {
					try {
						Socket s = ss.accept();
						if (app) {
							CloudSocket c = new CloudSocket(CloudServer.this, s);
							synchronized (CloudServer.this) {
								conns.add(c);
							}
							c.begin();
						} else {
							hold(s);
						}
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		acceptors.add(t);
	}

	// port 6666: keep the connection until the peer closes it
	private void hold(final Socket s) {
		synchronized (this) {
			held.add(s);
		}
		Thread t = new Thread("cloud-hold") {
			public void run() {
				try {
					InputStream in = s.getInputStream();
					byte[] b = new byte[256];
					while (in.read(b) >= 0) {
					}
					s.close();
				} catch (IOException e) {
				}
				synchronized (CloudServer.this) {
					held.remove(s);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		List<HttpServer> web;
		List<CloudSocket> cs;
		List<Socket> hs;
		List<Thread> ts;
		synchronized (this) {
			for (ServerSocket ss : listeners) {
				try {
					ss.close();
				} catch (IOException e) {
				}
			}
			listeners.clear();
			ts = new ArrayList<>(acceptors);
			acceptors.clear();
			if (timers != null) {
				timers.shutdownNow();
			}
			web = new ArrayList<>(https);
			https.clear();
			cs = new ArrayList<>(conns);
			conns.clear();
			hs = new ArrayList<>(held);
			held.clear();
		}
		// a socket closed while another thread accepts on it is released when that thread leaves
		for (Thread t : ts) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
		for (HttpServer h : web) {
			h.stop(0);
		}
		for (CloudSocket c : cs) {
			c.close();
		}
		for (Socket s : hs) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Called by the plug stand-in once the plug is provisioned. */
	public void plugOnline(String mac) {
		final String m = mac.toUpperCase();
		synchronized (this) {
			final Plug p = plug(m);
			if (p == null) {
				return;
			}
			p.online = 1;
			toWatchers(m, c -> c.online(p));
			toWatchers(m, c -> c.query(p, true));
		}
	}

	/** The plug dropped its connection to the server. */
	public synchronized void plugOffline(String mac) {
		final Plug p = plug(mac);
		if (p != null) {
			p.online = 0;
			toWatchers(p.mac, c -> c.online(p));
		}
	}

	public synchronized String dump() {
		return GSON.toJson(data);
	}

	// ---- helpers used by CloudSocket and CloudHttp (callers hold the lock) ----

	Plug plug(String mac) {
		for (Plug p : data.plugs) {
			if (p.mac.equalsIgnoreCase(mac)) {
				return p;
			}
		}
		return null;
	}

	Account account(String name) {
		for (Account a : data.accounts) {
			if (a.account.equals(name)) {
				return a;
			}
		}
		return null;
	}

	Host host(Account a, String mac) {
		for (Host h : a.hosts) {
			if (h.mac.equalsIgnoreCase(mac)) {
				return h;
			}
		}
		return null;
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	void event(Plug p, String user, String content) {
		Event e = new Event();
		e.time = System.currentTimeMillis();
		e.user = user == null ? "" : user;
		Account a = user == null ? null : account(user);
		e.nick = a == null || a.nickname.isEmpty() ? e.user : a.nickname;
		e.content = content;
		p.events.add(e);
	}

	/** Sends to every connection that listed or used the MAC, or whose account owns it. */
	void toWatchers(String mac, Function<CloudSocket, String> msg) {
		for (CloudSocket c : conns) {
			Account a = c.account == null ? null : account(c.account);
			if (c.macs.contains(mac) || (a != null && host(a, mac) != null)) {
				c.send(msg.apply(c));
			}
		}
	}

	ScheduledFuture<?> later(Runnable r, long seconds) {
		return timers.schedule(r, seconds, TimeUnit.SECONDS);
	}

	synchronized void dropped(CloudSocket c) {
		conns.remove(c);
	}

	public static void main(String[] args) throws Exception {
		CloudServer s = new CloudServer(args[0]);
		s.start(args.length > 1 ? args[1] : "127.0.0.1");
		Thread.currentThread().join();
	}
}
