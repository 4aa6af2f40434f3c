package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CloudServer.Account;
import standin.CloudServer.Event;
import standin.CloudServer.Host;
import standin.CloudServer.Plug;
import standin.CloudServer.Schedule;
import standin.CloudServer.Sensor;

/**
 * Part of the cloud server stand-in (see CloudServer): one app connection on port 18080, speaking
 * HomeServerSocket's protocol. The app's writes merge without delimiters, so commands are cut out
 * of the stream by pattern; 0x01 heartbeat bytes are dropped. Replies are compact JSON, one object
 * per write, first key "account". The connection stays open until the app closes it or stop().
 */
class CloudSocket {

	private static final int CI = Pattern.CASE_INSENSITIVE;
	private static final Pattern LOGIN = Pattern.compile(
			"([^\\t]*)\\t([^\\t]*)\\t\\t((?:[0-9A-F]{12}#1#)(?:;[0-9A-F]{12}#1#)*)?", CI);
	private static final Pattern QUERY_DEVICE = Pattern.compile("#999#([0-9A-F]{12})", CI);
	private static final Pattern TIME_ZONE = Pattern.compile("#998#([0-9A-F]{12})#([^#]*)#", CI);
	private static final Pattern CMD = Pattern.compile("([0-9A-F]{12})#(1#|2#[01]#|2#3#[0-9A-F]+#"
			+ "|5#\\d+#-?\\d+,-?\\d+#[^#]*#|6#\\d+#(?:-?\\d+,-?\\d+|0)#|7#\\d+#|98#\\d|99#-?\\d+#)", CI);
	private static final Pattern AUTHOR = Pattern.compile(
			"([0-9A-F]{12})#9#(.*?)(?=[0-9A-F]{12}#|#99[89]#|\\z)", CI | Pattern.DOTALL);
	private static final Pattern[] FIRST = {LOGIN, QUERY_DEVICE, TIME_ZONE, CMD, AUTHOR};
	private static final Pattern[] LATER = {QUERY_DEVICE, TIME_ZONE, CMD, AUTHOR};
	private static final int MAX_HISTORY = 100;

	private final CloudServer server;
	private final Socket socket;
	private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
	private Thread reader;
	private Thread writer;
	// both guarded by the server lock
	String account;
	final Set<String> macs = new HashSet<>();

	CloudSocket(CloudServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	void begin() {
		reader = new Thread("cloud-read") {
			public void run() {
				read();
			}
		};
		writer = new Thread("cloud-write") {
			public void run() {
				write();
			}
		};
		reader.setDaemon(true);
		writer.setDaemon(true);
		writer.start();
		reader.start();
	}

	void send(String msg) {
		out.add(msg);
	}

	void close() {
		try {
			socket.shutdownOutput();
		} catch (IOException e) {
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		if (writer != null) {
			writer.interrupt();
		}
	}

	private void write() {
		try {
			OutputStream os = socket.getOutputStream();
			while (true) {
				os.write(out.take().getBytes(StandardCharsets.UTF_8));
				os.flush();
			}
		} catch (InterruptedException | IOException e) {
		}
	}

	private void read() {
		try {
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder buf = new StringBuilder();
			char[] cb = new char[4096];
			int n;
			while ((n = in.read(cb)) > 0) {
				for (int i = 0; i < n; i++) {
					if (cb[i] != 1) {
						buf.append(cb[i]);
					}
				}
				tokens(buf);
			}
		} catch (IOException e) {
		}
		// the app closed its side
		server.dropped(this);
		close();
	}

	private void tokens(StringBuilder buf) {
		while (buf.length() > 0) {
			Matcher m = null;
			boolean more = false;
			for (Pattern p : account == null ? FIRST : LATER) {
				Matcher t = p.matcher(buf);
				if (t.lookingAt()) {
					m = t;
					break;
				}
				more |= t.hitEnd();
			}
			if (m == null) {
				if (more && buf.length() < 256) {
					return; // wait for the rest
				}
				buf.deleteCharAt(0);
				continue;
			}
			String[] g = new String[m.groupCount() + 1];
			for (int i = 0; i < g.length; i++) {
				g[i] = m.group(i);
			}
			Pattern p = m.pattern();
			buf.delete(0, m.end());
			synchronized (server) {
				try {
					if (p == LOGIN) {
						login(g[1], g[3]);
					} else if (p == QUERY_DEVICE) {
						queryDevice(g[1].toUpperCase());
					} else if (p == TIME_ZONE) {
						Plug plug = server.plug(g[1]);
						if (plug != null) {
							plug.timezone = g[2];
						}
					} else if (p == AUTHOR) {
						author(g[1].toUpperCase(), g[2]);
					} else {
						command(g[1].toUpperCase(), g[2]);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ---- commands (the server lock is held) ----

	private void login(String acc, String list) {
		account = acc;
		if (list == null) {
			return;
		}
		for (String item : list.split(";")) {
			String mac = item.substring(0, 12).toUpperCase();
			macs.add(mac);
			Plug p = server.plug(mac);
			if (p != null) {
				server.event(p, acc, mac + "#0#1");
				send(online(p));
				if (p.online == 1) {
					send(query(p, true));
				}
			}
		}
	}

	private void queryDevice(String mac) {
		macs.add(mac);
		Plug p = server.plug(mac);
		JsonObject o = new JsonObject();
		o.addProperty("account", name());
		o.addProperty("query_device", mac);
		o.addProperty("mac", mac);
		o.addProperty("online", p == null ? -1 : p.online);
		send(str(o));
	}

	private void author(String mac, String name) {
		macs.add(mac);
		Plug p = server.plug(mac);
		Account a = account == null ? null : server.account(account);
		if (p != null && a != null) {
			Host h = server.host(a, mac);
			if (h == null) {
				h = new Host();
				h.host_id = server.newId();
				h.mac = mac;
				a.hosts.add(h);
			}
			h.name = name;
		}
		JsonObject au = new JsonObject();
		au.addProperty("result", p != null ? 1 : 0);
		au.addProperty("time", String.valueOf(System.currentTimeMillis()));
		send(notify(mac, "author", au));
	}

	private void command(final String mac, String cmd) {
		boolean first = macs.add(mac);
		final Plug p = server.plug(mac);
		if (p == null) {
			return;
		}
		String[] f = cmd.split("#", -1);
		if (f[0].equals("99")) {
			history(p, Long.parseLong(f[1]));
			return;
		}
		if (f[0].equals("98")) {
			int n = Integer.parseInt(f[1]);
			if (n == 0 && p.online == 1) {
				send(query(p, false)); // HSS reads host only from a query
			}
			send(sync(p, n));
			return;
		}
		if (f[0].equals("1")) {
			server.event(p, account, mac + "#0#1"); // the app logs in to one plug
		}
		if (p.online == 0) {
			send(online(p)); // an offline plug carries nothing out
			return;
		}
		switch (f[0]) {
		case "1":
			if (first) {
				send(online(p)); // a plug the login line did not list: as the login line does
			}
			send(query(p, true));
			break;
		case "2":
			if (f[1].equals("3")) {
				setting(p, f[2].toLowerCase());
			} else {
				p.is_on = Integer.parseInt(f[1]);
				server.event(p, account, mac + "#1#" + p.is_on);
				server.toWatchers(mac, c -> c.query(p, false));
				server.toWatchers(mac, c -> c.switchor(p, 1));
			}
			break;
		case "5":
			pair(p, Integer.parseInt(f[1]), Integer.parseInt(f[2].substring(f[2].indexOf(',') + 1)), f[3]);
			break;
		case "6": {
			int type = Integer.parseInt(f[1]);
			int id = f[2].contains(",") ? Integer.parseInt(f[2].substring(f[2].indexOf(',') + 1)) : 0;
			if (type == 8 || type == 4) {
				p.sensors.removeIf(s -> s.type == type);
				send(hostCmd(p, type == 8 ? 6 : 9, 0, 0, 0));
			} else {
				p.sensors.removeIf(s -> s.type < 4 && (id == 0 || s.id == id));
				send(hostCmd(p, 4, id, 0, 0));
			}
			break;
		}
		case "7":
			delay(p, f[1]);
			break;
		}
	}

	// #2#3#: sub-code, then the fields setTemperatureConfig ... setBeepWarning build, in hex
	private void setting(Plug p, String h) {
		int on = hex(h, 2);
		switch (hex(h, 0)) {
		case 1:
			p.temperature_config.is_on = on;
			p.temperature_config.mode = hex(h, 4);
			p.temperature_config.high = (byte) hex(h, 6);
			p.temperature_config.low = (byte) hex(h, 8);
			send(command(p, cmd(5, on, p.temperature_config.mode, p.temperature_config.high,
					p.temperature_config.low), null));
			send(sync(p, 1));
			break;
		case 2:
			p.temperature_warning.is_on = on;
			p.temperature_warning.high = (byte) hex(h, 4);
			p.temperature_warning.low = (byte) hex(h, 6);
			send(command(p, cmd(2, on, p.temperature_warning.high, p.temperature_warning.low), null));
			break;
		case 3:
			schedule(p.clock, h);
			send(command(p, cmd(3, on, p.clock.type, p.clock.start_hour, p.clock.start_minute,
					p.clock.end_hour, p.clock.end_minute), null));
			break;
		case 4:
			schedule(p.publish_timer, h);
			Schedule s = p.publish_timer;
			send(command(p, cmd(13, on, s.type, s.start_hour, s.start_minute, s.end_hour, s.end_minute), null));
			break;
		case 5:
			p.publish = on;
			send(command(p, cmd(11, on), null));
			break;
		case 6:
			p.light = on;
			JsonArray q = new JsonArray();
			q.add(one("light", isOn(on)));
			JsonObject o = head(p.mac);
			o.add("query", q);
			send(str(o));
			break;
		case 7:
			p.beep.is_on = on;
			p.beep.delay = hex(h, 4);
			JsonArray bq = new JsonArray();
			bq.add(one("beep", CloudServer.GSON.toJsonTree(p.beep)));
			send(command(p, cmd(7, on, p.beep.delay), bq));
			break;
		}
	}

	private static void schedule(Schedule s, String h) {
		s.is_on = hex(h, 2);
		s.type = hex(h, 4);
		s.start_hour = hex(h, 6);
		s.start_minute = hex(h, 8);
		s.end_hour = hex(h, 10);
		s.end_minute = hex(h, 12);
	}

	private void pair(Plug p, int type, int id, String name) {
		if (type == 4 || type == 8) {
			id = 0;
			for (Sensor s : p.sensors) {
				if (s.type == type && s.id >= id) {
					id = s.id + 1;
				}
			}
		} else {
			final int slot = id;
			p.sensors.removeIf(s -> s.type < 4 && s.id == slot);
		}
		Sensor s = new Sensor();
		s.type = type;
		s.id = id;
		s.name = name;
		p.sensors.add(s);
		JsonObject o = new JsonObject();
		o.addProperty("sensor_type", type);
		o.addProperty("sensor_id", id);
		o.addProperty("sensor_mac", "");
		o.addProperty("time", String.valueOf(System.currentTimeMillis()));
		send(notify(p.mac, "sensors", o));
	}

	// uoNNN: u used, o switch on (1) or off (0), NNN seconds
	private void delay(final Plug p, String d) {
		int u = d.charAt(0) - '0';
		final int o = d.charAt(1) - '0';
		int secs = Integer.parseInt(d.substring(2));
		p.delay.is_use = u;
		p.delay.status = o;
		if (o == 1) {
			p.delay.on_delay = secs;
		} else {
			p.delay.off_delay = secs;
		}
		ScheduledFuture<?> old = server.delays.remove(p.mac);
		if (old != null) {
			old.cancel(false);
		}
		if (u == 1) {
			server.delays.put(p.mac, server.later(() -> {
				synchronized (server) {
					server.delays.remove(p.mac);
					p.is_on = o;
					p.delay.is_use = 0;
					server.event(p, "", p.mac + "#10#" + o); // done by the device
					server.toWatchers(p.mac, c -> c.query(p, false));
					server.toWatchers(p.mac, c -> c.switchor(p, 3));
				}
			}, secs));
		}
		send(hostCmd(p, 10, u, o, secs));
	}

	// history: a JSON array of {time, user, nick, content} in a string (ClientPreference.saveRecentMsg)
	private void history(Plug p, long after) {
		List<Event> evs = p.events;
		JsonArray a = new JsonArray();
		for (int i = Math.max(0, evs.size() - MAX_HISTORY); i < evs.size(); i++) {
			if (evs.get(i).time > after) {
				a.add(CloudServer.GSON.toJsonTree(evs.get(i)));
			}
		}
		if (a.size() == 0) {
			return;
		}
		JsonObject o = head(p.mac);
		o.addProperty("history", CloudServer.GSON.toJson(a));
		send(str(o));
	}

	// ---- messages ----

	String online(Plug p) {
		JsonObject o = head(p.mac);
		o.addProperty("online", p.online);
		return str(o);
	}

	/** Status query: host and delay in element 0, then (all) one element per module. */
	String query(Plug p, boolean all) {
		JsonObject first = new JsonObject();
		JsonObject host = new JsonObject();
		host.addProperty("is_on", p.is_on);
		host.addProperty("temperature", p.temperature);
		first.add("host", host);
		first.add("delay", CloudServer.GSON.toJsonTree(p.delay));
		JsonArray q = new JsonArray();
		q.add(first);
		if (all) {
			q.add(one("temperature", CloudServer.GSON.toJsonTree(p.temperature_warning)));
			q.add(one("temperature_config", CloudServer.GSON.toJsonTree(p.temperature_config)));
			q.add(one("clock", CloudServer.GSON.toJsonTree(p.clock)));
			q.add(one("publish_timer", CloudServer.GSON.toJsonTree(p.publish_timer)));
			q.add(one("publish", isOn(p.publish)));
			q.add(one("light", isOn(p.light)));
			q.add(one("beep", CloudServer.GSON.toJsonTree(p.beep)));
		}
		JsonObject o = head(p.mac);
		o.add("query", q);
		return str(o);
	}

	String switchor(Plug p, int eventId) {
		JsonObject s = new JsonObject();
		s.addProperty("event_id", eventId);
		s.addProperty("param", 0);
		s.addProperty("state", p.is_on);
		return notify(p.mac, "switchor", s);
	}

	/** SyncModule n: 0 power, 1 temperature, 2 clock, 3 warning. */
	private String sync(Plug p, int n) {
		JsonArray q = new JsonArray();
		if (n == 0) {
			JsonObject host = new JsonObject();
			host.addProperty("is_on", p.is_on);
			host.addProperty("temperature", p.temperature);
			q.add(one("host", host));
			q.add(one("delay", CloudServer.GSON.toJsonTree(p.delay)));
		} else if (n == 1) {
			q.add(one("temperature", CloudServer.GSON.toJsonTree(p.temperature_warning)));
			q.add(one("temperature_config", CloudServer.GSON.toJsonTree(p.temperature_config)));
		} else if (n == 2) {
			q.add(one("clock", CloudServer.GSON.toJsonTree(p.clock)));
			q.add(one("publish_timer", CloudServer.GSON.toJsonTree(p.publish_timer)));
		} else if (n == 3) {
			q.add(one("publish", isOn(p.publish)));
			q.add(one("light", isOn(p.light)));
			q.add(one("beep", CloudServer.GSON.toJsonTree(p.beep)));
		}
		JsonObject o = head(p.mac);
		o.addProperty("syncmodule", n);
		o.add("queries", q);
		return str(o);
	}

	private String command(Plug p, JsonObject cmd, JsonArray query) {
		JsonArray a = new JsonArray();
		a.add(cmd);
		JsonObject o = head(p.mac);
		o.add("command", a);
		if (query != null) {
			o.add("query", query);
		}
		return str(o);
	}

	private String hostCmd(Plug p, int id, int param, int param1, int param2) {
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("result", 1);
		c.addProperty("param", param);
		c.addProperty("param1", param1);
		c.addProperty("param2", param2);
		JsonArray a = new JsonArray();
		a.add(c);
		JsonObject o = head(p.mac);
		o.add("hostCmd", a);
		return str(o);
	}

	private String notify(String mac, String key, JsonObject item) {
		JsonArray a = new JsonArray();
		a.add(item);
		JsonObject n = new JsonObject();
		n.add(key, a);
		JsonObject o = head(mac);
		o.add("notify", n);
		return str(o);
	}

	private static JsonObject cmd(int id, int... params) {
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("result", 1);
		for (int i = 0; i < params.length; i++) {
			c.addProperty(i == 0 ? "param" : "param" + i, params[i]);
		}
		return c;
	}

	private JsonObject head(String mac) {
		JsonObject o = new JsonObject();
		o.addProperty("account", name());
		o.addProperty("mac", mac);
		return o;
	}

	private String name() {
		return account == null ? "" : account;
	}

	private static JsonObject one(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static JsonObject isOn(int on) {
		JsonObject o = new JsonObject();
		o.addProperty("is_on", on);
		return o;
	}

	private static int hex(String h, int at) {
		return Integer.parseInt(h.substring(at, at + 2), 16);
	}

	private static String str(JsonObject o) {
		return CloudServer.GSON.toJson(o);
	}
}
