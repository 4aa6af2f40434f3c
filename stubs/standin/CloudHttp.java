package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CloudServer.Account;
import standin.CloudServer.Host;
import standin.CloudServer.Plug;
import standin.CloudServer.Sensor;

/**
 * Part of the cloud server stand-in (see CloudServer): HTTP POST /sh.php (form-encoded, field
 * "action") on port 80, any other request answered 200; and the GCM app-server registration
 * (/register, /unregister with field regId) on port 8080.
 */
class CloudHttp {

	private final CloudServer server;

	CloudHttp(CloudServer server) {
		this.server = server;
	}

	void handle(HttpExchange ex) throws IOException {
		String reply = "";
		if (ex.getRequestURI().getPath().equals("/sh.php") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> f = form(ex);
			JsonObject o;
			synchronized (server) {
				try {
					o = action(f);
				} catch (RuntimeException e) {
					o = refuse("bad request");
				}
			}
			reply = CloudServer.GSON.toJson(o);
		}
		answer(ex, reply);
	}

	void handleGcm(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		String id = f.get("regId");
		String path = ex.getRequestURI().getPath();
		synchronized (server) {
			if (id != null && path.equals("/register") && !server.data.gcm_ids.contains(id)) {
				server.data.gcm_ids.add(id);
			} else if (id != null && path.equals("/unregister")) {
				server.data.gcm_ids.remove(id);
			}
		}
		answer(ex, "");
	}

	private JsonObject action(Map<String, String> f) {
		String action = f.getOrDefault("action", "");
		if (action.equals("login")) {
			return login(f);
		}
		if (action.equals("submit_exception")) {
			JsonObject e = new JsonObject();
			for (Map.Entry<String, String> kv : f.entrySet()) {
				e.addProperty(kv.getKey(), kv.getValue());
			}
			server.data.exceptions.add(e);
			return ok();
		}
		Account a = server.account(f.getOrDefault("account", ""));
		if (a == null || !a.password.equals(f.get("password"))) {
			return refuse("wrong account or password");
		}
		String mac = f.getOrDefault("host_mac", "").toUpperCase();
		Host h = server.host(a, mac);
		switch (action) {
		case "add_host":
			if (server.plug(mac) == null) {
				return refuse("unknown device");
			}
			if (h == null) {
				h = new Host();
				h.host_id = server.newId();
				h.mac = mac;
				a.hosts.add(h);
			}
			h.name = f.getOrDefault("host_name", "");
			return ok();
		case "reset_device":
			for (Account other : server.data.accounts) {
				other.hosts.removeIf(x -> x.mac.equals(mac));
			}
			return ok();
		case "delete_host":
			if (h == null) {
				return refuse("no such host");
			}
			a.hosts.remove(h);
			return ok();
		case "change_host_name":
			if (h == null) {
				return refuse("no such host");
			}
			h.name = f.getOrDefault("host_name", "");
			return ok();
		case "switch_notify":
			if (h == null) {
				return refuse("no such host");
			}
			h.notify = "1".equals(f.get("need_push_notice_switch_op")) ? 1 : 0;
			return ok();
		case "add_license":
			return addLicence(a, JsonParser.parseString(f.getOrDefault("license", "{}")).getAsJsonObject());
		case "update_license": {
			JsonObject l = licence(a, f.get("shouquan_id"));
			if (l == null) {
				return refuse("no such licence");
			}
			if (time(f.get("slave_end")).compareTo(time(f.get("slave_start"))) < 0) {
				return refuse("the end is before the start");
			}
			l.addProperty("shouquanshu", f.getOrDefault("slave_count", "1"));
			l.addProperty("start_time", time(f.get("slave_start")));
			l.addProperty("end_time", time(f.get("slave_end")));
			return ok();
		}
		case "delete_license": {
			JsonObject l = licence(a, f.get("shouquan_id"));
			if (l == null) {
				return refuse("no such licence");
			}
			a.licences.remove(l);
			return ok();
		}
		case "add_slave_host":
			return redeem(a, f.getOrDefault("auth_code", ""), f.getOrDefault("auth_pwd", ""));
		}
		return refuse("unknown action");
	}

	// also RegisterActivity's request, with a nickname
	private JsonObject login(Map<String, String> f) {
		String acc = f.getOrDefault("account", "");
		String pwd = f.getOrDefault("password", "");
		String nick = f.get("nickname");
		Account a = server.account(acc);
		if (a == null) {
			// a new registration, or the device-id login (account == password)
			if (acc.isEmpty() || (nick == null && !acc.equals(pwd))) {
				return refuse("account does not exist");
			}
			a = new Account();
			a.account = acc;
			a.password = pwd;
			a.nickname = nick != null ? nick : acc;
			server.data.accounts.add(a);
		} else if (!a.password.equals(pwd)) {
			return refuse("wrong password");
		}
		JsonObject o = ok();
		o.addProperty("user_id", String.valueOf(server.data.accounts.indexOf(a) + 1));
		o.addProperty("socket_key", a.account);
		o.addProperty("nickname", a.nickname);
		JsonArray hosts = new JsonArray();
		for (Host h : a.hosts) {
			Plug p = server.plug(h.mac);
			JsonObject j = new JsonObject();
			j.addProperty("host_id", h.host_id);
			j.addProperty("host_name", h.name);
			j.addProperty("host_mac", h.mac);
			j.addProperty("host_time_zone", p == null ? "" : p.timezone);
			j.addProperty("need_push_notice_switch_op", String.valueOf(h.notify));
			j.add("terminals", terminals(p, false));
			hosts.add(j);
		}
		o.add("master_hosts", hosts);
		JsonArray given = new JsonArray();
		for (JsonObject l : a.licences) {
			given.add(l);
		}
		o.add("shouquan", given);
		// the licences this account redeemed
		JsonArray got = new JsonArray();
		for (Account owner : server.data.accounts) {
			for (JsonObject l : owner.licences) {
				String joined = joined(l, a.account);
				if (joined == null) {
					continue;
				}
				JsonObject b = new JsonObject();
				b.addProperty("bsq_id", l.get("shouquan_id").getAsString());
				b.addProperty("bsq_start_time", l.get("start_time").getAsString());
				b.addProperty("bsq_end_time", l.get("end_time").getAsString());
				b.addProperty("bsq_jieru_time", joined);
				JsonArray bh = new JsonArray();
				for (Host h : licensedHosts(owner, l)) {
					JsonObject j = new JsonObject();
					j.addProperty("bsq_host_id", h.host_id);
					j.addProperty("bsq_host_name", h.name);
					j.addProperty("bsq_host_mac", h.mac);
					j.add("bsq_terminals", new JsonArray());
					bh.add(j);
				}
				b.add("bsq_hosts", bh);
				got.add(b);
			}
		}
		o.add("beishouquan", got);
		return o;
	}

	// the plug's sensors in slots 1-10 as terminals (terminal_index is the 0-based slot)
	private static JsonArray terminals(Plug p, boolean forLicence) {
		JsonArray a = new JsonArray();
		for (int i = 0; p != null && i < p.sensors.size(); i++) {
			Sensor s = p.sensors.get(i);
			if (s.type >= 4) {
				continue;
			}
			JsonObject t = new JsonObject();
			t.addProperty("terminal_id", String.valueOf(s.id));
			if (!forLicence) {
				t.addProperty("terminal_index", String.valueOf(s.id - 1));
			}
			t.addProperty("terminal_name", s.name);
			t.addProperty("terminal_mac", String.format("%s%02d", p.mac, s.id));
			a.add(t);
		}
		return a;
	}

	// license: {"slave_name","slave_pwd","slave_count","slave_start","slave_end","slave_hosts":[{"host_id","terminal_ids":[]}]}
	private JsonObject addLicence(Account a, JsonObject in) {
		if (time(str(in, "slave_end")).compareTo(time(str(in, "slave_start"))) < 0) {
			return refuse("the end is before the start");
		}
		JsonObject l = new JsonObject();
		l.addProperty("shouquan_id", server.newId());
		l.addProperty("slave_name", str(in, "slave_name"));
		l.addProperty("shouquanshu", str(in, "slave_count"));
		l.addProperty("auth_code", String.format("%06d", Math.abs(l.get("shouquan_id").getAsString().hashCode()) % 1000000));
		l.addProperty("password", str(in, "slave_pwd"));
		l.addProperty("start_time", time(str(in, "slave_start")));
		l.addProperty("end_time", time(str(in, "slave_end")));
		l.add("yijieru_users", new JsonArray());
		JsonArray hosts = new JsonArray();
		if (in.has("slave_hosts")) {
			for (JsonElement e : in.getAsJsonArray("slave_hosts")) {
				JsonObject h = new JsonObject();
				h.addProperty("shouquan_host_id", str(e.getAsJsonObject(), "host_id"));
				JsonArray ts = new JsonArray();
				if (e.getAsJsonObject().has("terminal_ids")) {
					for (JsonElement t : e.getAsJsonObject().getAsJsonArray("terminal_ids")) {
						JsonObject tj = new JsonObject();
						tj.addProperty("terminal_id", t.getAsString());
						ts.add(tj);
					}
				}
				h.add("shouquan_terminals", ts);
				hosts.add(h);
			}
		}
		l.add("shouquan_hosts", hosts);
		a.licences.add(l);
		return ok();
	}

	// add_slave_host: the licence with that code and password; its hosts join the account
	private JsonObject redeem(Account a, String code, String pwd) {
		for (Account owner : server.data.accounts) {
			for (JsonObject l : owner.licences) {
				if (!code.equals(str(l, "auth_code")) || !pwd.equals(str(l, "password"))) {
					continue;
				}
				JsonArray users = l.getAsJsonArray("yijieru_users");
				if (joined(l, a.account) == null) {
					int max = 1;
					try {
						max = Integer.parseInt(str(l, "shouquanshu"));
					} catch (NumberFormatException e) {
					}
					if (users.size() >= max) {
						return refuse("licence used up");
					}
					if (str(l, "end_time").compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
						return refuse("licence expired");
					}
					JsonObject u = new JsonObject();
					u.addProperty("slave_account", a.account);
					u.addProperty("slave_nickname", a.nickname);
					u.addProperty("jieru_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					users.add(u);
				}
				JsonArray out = new JsonArray();
				for (Host h : licensedHosts(owner, l)) {
					if (server.host(a, h.mac) == null) {
						Host mine = new Host();
						mine.host_id = h.host_id;
						mine.mac = h.mac;
						mine.name = h.name;
						a.hosts.add(mine);
					}
					JsonObject j = new JsonObject();
					j.addProperty("host_id", h.host_id);
					j.addProperty("host_name", h.name);
					j.add("terminals", terminals(server.plug(h.mac), true));
					out.add(j);
				}
				JsonObject info = new JsonObject();
				info.addProperty("shouquan_id", str(l, "shouquan_id"));
				info.addProperty("start_time", str(l, "start_time"));
				info.addProperty("end_time", str(l, "end_time"));
				info.add("shouquan_hosts", out);
				JsonObject o = ok();
				o.addProperty("message", "");
				o.addProperty("user_id", String.valueOf(server.data.accounts.indexOf(a) + 1));
				o.addProperty("socket_key", a.account);
				o.add("shouquan_info", info);
				return o;
			}
		}
		return refuse("wrong code or password");
	}

	private static JsonObject licence(Account a, String id) {
		for (JsonObject l : a.licences) {
			if (str(l, "shouquan_id").equals(id)) {
				return l;
			}
		}
		return null;
	}

	// the owner's hosts a licence covers
	private List<Host> licensedHosts(Account owner, JsonObject l) {
		List<Host> hosts = new ArrayList<>();
		for (JsonElement e : l.getAsJsonArray("shouquan_hosts")) {
			String id = str(e.getAsJsonObject(), "shouquan_host_id");
			for (Host h : owner.hosts) {
				if (h.host_id.equals(id)) {
					hosts.add(h);
				}
			}
		}
		return hosts;
	}

	// the time the account redeemed the licence, or null
	private static String joined(JsonObject l, String account) {
		for (JsonElement u : l.getAsJsonArray("yijieru_users")) {
			if (str(u.getAsJsonObject(), "slave_account").equals(account)) {
				return str(u.getAsJsonObject(), "jieru_time");
			}
		}
		return null;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	// "yyyy-MM-dd" as stored: "yyyy-MM-dd HH:mm:ss"
	private static String time(String day) {
		return day == null ? "" : day.length() == 10 ? day + " 00:00:00" : day;
	}

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("result", "true");
		return o;
	}

	private static JsonObject refuse(String why) {
		JsonObject o = new JsonObject();
		o.addProperty("result", "false");
		o.addProperty("message", why);
		return o;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			body = q + "&" + body;
		}
		Map<String, String> f = new HashMap<>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty()) {
				continue;
			}
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String v = eq < 0 ? "" : kv.substring(eq + 1);
			f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return f;
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
