/*
 * Tests run the app's activities and services under Robolectric and check the message history,
 * push registration, the heartbeat alarm, boot handling and how incoming pushes are stored and
 * notified. Most tests first call startStandIns(), phone() and launch(). The test then plays the
 * system's part itself, starting each service the app asks for through serveNext. Checks poll with
 * waitFor until a condition holds, comparing the saved messages and the JSON from cloud.dump()
 * with the rows the message list draws. pushRules changes the default time zone and restores it in
 * a finally block.
 */
package com.calretec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.CommonUtilities;
import com.calretec.smart.GCMIntentService;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.GHeartBeatService;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.activity.WelcomeActivity;
import com.calretec.smarthome.fragment.MsgMgrFragment;
import com.calretec.smarthome.fragment.SmartFragmentManager;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** J22-J25: message history, GCM registration, heartbeat and boot, push messages; and the rules they rest on. */
public class MessageTest extends AppTest {
	/**
	 * Both are 12 characters, which is the length push() cuts from the front of a command as its
	 * mac, so commands built as MAC + "#..." carry exactly these.
	 */
	static final String MAC1 = "A0B1C2000001", MAC2 = "A0B1C2000002";

	@Test
	public void historyShowsOwnAndOthersEventsAndClears() throws Exception {
		startStandIns();
		phone();
		MainActivity main = launch();
		waitFor("the hosts", () -> rows(main).toString().contains("19°C"));
		open(main, 0);
		main.findViewById(R.id.power_off_btn).performClick();
		// The events array's JSON text ends with the newest event's command, then its closing
		// quote, brace and bracket, so this matches only once the latest MAC1 event is a #1#0
		// command.
		waitFor("the plug switched off", () -> events(MAC1).toString().endsWith("#1#0\"}]"));
		try (Socket alice = new Socket(System.getProperty("smart.device_server"), 18080)) {
			OutputStream os = alice.getOutputStream();
			// These commands come over a second connection, and the expected rows below show them
			// under the host name "Living room" rather than as Me.
			os.write(("13800138000\tAlice\t\t" + MAC1 + "#1#" + MAC1 + "#2#1#").getBytes());
			os.flush();
			waitFor("Alice's switch", () -> events(MAC1).toString().endsWith("\"" + MAC1 + "#1#1\"}]"));
			JsonArray ev = events(MAC1);
			int n = ev.size();
			// The last four cloud events are this session's sign-in and switch-off, then the other
			// connection's sign-in and switch-on. Their times are read from the cloud's own
			// records, so the rows must match to the second.
			List<String> want = Arrays.asList("Me | Signed in | " + time(ev, n - 4), "Me | Plug turned off | " + time(ev, n - 3),
					"Living room | Signed in | " + time(ev, n - 2), "Living room | Plug turned on | " + time(ev, n - 1));
			main.findViewById(R.id.msg_mgr).performClick();
			// Only the last four rows are compared, so older history may sit above them.
			waitFor("the history on screen", () -> msgRows(main).size() >= 4
					&& msgRows(main).subList(msgRows(main).size() - 4, msgRows(main).size()).equals(want));
		}
		// On the message screen, confirming this dialog must empty MAC1's saved messages and leave
		// the message screen.
		main.findViewById(R.id.actionbar_tv_add).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		assertEquals(0, ClientPreference.getInstance(main).ReadRecentMsg(MAC1).size());
		assertFalse(SmartFragmentManager.getInstance().getCurrentFragment() instanceof MsgMgrFragment);
	}

	@Test
	public void registrationReachesTheServer() throws Exception {
		startStandIns();
		phone();
		gms();
		launch();
		// GCMIntentService must be the next service the app starts; running it is what reports the
		// id to the server.
		serveNext(GCMIntentService.class);
		waitFor("the on-server flag", () -> GCMRegistrar.isRegisteredOnServer(app()));
		String id = GCMRegistrar.getRegistrationId(app());
		// The pattern includes the opening bracket, so the id must be the first entry of gcm_ids.
		assertTrue(cloud.dump(), cloud.dump().contains("\"gcm_ids\":[\"" + id + "\""));
		// the id and the texts shown go to this app only
		waitFor("the registration shown", () -> broadcasts().stream().anyMatch(i -> "Registered on server".equals(i.getStringExtra(CommonUtilities.EXTRA_MESSAGE))));
		// Every intent that carries a registerId, or has the display action, must be addressed to
		// this app's package. toUri(0) prints the whole intent on failure.
		for (Intent i : broadcasts())
			if (i.hasExtra("registerId") || CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction()))
				assertEquals(i.toUri(0), app().getPackageName(), i.getPackage());
	}

	@Test
	public void heartbeatAlarmAndBoot() throws Exception {
		startStandIns();
		phone();
		gms();
		launch();
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		waitFor("the heartbeat alarm", () -> shadowOf(am).peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The repeat interval is 5 × 60 × 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, alarm.interval);
		// Clearing this list lets serveNext see only the service started by the alarm.
		shadowOf(app()).clearStartedServices();
		// Fires the alarm's pending intent the way the alarm manager would.
		alarm.operation.send();
		serveNext(GHeartBeatService.class);
		waitFor("the heartbeat broadcasts", () -> actions().containsAll(Arrays.asList(
				"com.google.android.intent.action.GTALK_HEARTBEAT", "com.google.android.intent.action.MCS_HEARTBEAT")));
		shadowOf(app()).clearStartedServices();
		// A boot broadcast must start GCMIntentService with a REGISTRATION action.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run(100);
		Intent reg = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), reg.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", reg.getAction());
	}

	@Test
	public void pushNotificationOpensThePlugsMessages() throws Exception {
		startStandIns();
		phone();
		// This is a minute in the past, so the expected row's time is the push's own time and not
		// the moment it arrived.
		long t = System.currentTimeMillis() - 60000;
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", push(MAC1 + "#1#1", t, "Living room on")));
		serveNext(GCMIntentService.class);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Living room on", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// This is the intent the notification would fire when tapped. WelcomeActivity must then
		// start MainActivity, and next[0] lets the lambda hand that intent out.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, tap).setup().get();
		Intent[] next = new Intent[1];
		waitFor("MainActivity", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		MainActivity main = follow(next[0], MainActivity.class);
		waitFor("the plug's messages", () -> SmartFragmentManager.getInstance().getCurrentFragment() instanceof MsgMgrFragment
				&& msgRows(main).contains("Plug | Plug turned on | " + fmt(t)));
		assertEquals(MAC1, ((MsgMgrFragment) SmartFragmentManager.getInstance().getCurrentFragment()).getDeviceMac());
	}

	@Test
	public void pushRules() throws Exception {
		ClientPreference cp = ClientPreference.getInstance(app());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// These are a null extra, non-JSON text, a JSON array, an empty object and a msg_content
		// that is not valid JSON. None of them may notify or be stored.
		for (String bad : new String[] {null, "not json", "[1]", "{}", "{\"title\":\"x\",\"msg_content\":\"{broken\"}"})
			message(bad);
		assertEquals(0, shadowOf(nm).size());
		assertEquals(0, cp.ReadRecentMsg(MAC1).size());
		message(push(MAC1 + "#16#1", 1000, "Living room offline"));
		assertEquals(1, shadowOf(nm).size());
		// The stored record prints its fields separated by two tabs, starting with an empty field.
		// After the replacement it reads the title, the command, then the time 1000.
		assertEquals("  Living room offline  " + MAC1 + "#16#1  1000", cp.ReadRecentMsg(MAC1).get(0).toString().replace("\t\t", "  "));
		assertEquals(1, cp.getUnreadMsgCount(MAC1));
		// This #16 push is stored and counted unread, yet the last message time stays 0.
		assertEquals(0, cp.getLastMsgTime(MAC1));
		TimeZone tz = TimeZone.getDefault();
		try {
			// With the setting on, a push at 22:00 local time is not notified (the count stays 1)
			// but a noon push is. With the setting off, 22:00 notifies again.
			cp.setNotNotifyAfter10pm(true);
			at(22);
			message(push(MAC1 + "#1#0", 2000, "late"));
			assertEquals(1, shadowOf(nm).size());
			at(12);
			message(push(MAC1 + "#1#1", 3000, "noon"));
			assertEquals(2, shadowOf(nm).size());
			cp.setNotNotifyAfter10pm(false);
			at(22);
			message(push(MAC1 + "#1#1", 4000, "late, allowed"));
			assertEquals(3, shadowOf(nm).size());
		} finally {
			TimeZone.setDefault(tz);
		}
		// All four pushes are stored and unread, including the one that raised no notification.
		assertEquals(4, cp.ReadRecentMsg(MAC1).size());
		assertEquals(4, cp.getUnreadMsgCount(MAC1));
	}

	@Test
	public void historyItemsAndUnreadCounting() throws Exception {
		startStandIns();
		phone();
		MainActivity main = launch();
		waitFor("the hosts", () -> rows(main).toString().contains("19°C"));
		ClientPreference cp = ClientPreference.getInstance(main);
		// One hour ahead, so these items are the newest and the last message time becomes t +
		// 4000.
		long t = System.currentTimeMillis() + 3600000;
		int before = cp.getUnreadMsgCount(MAC2);
		JsonArray a = new JsonArray();
		a.add(item(DEVICE_ID, MAC2 + "#0#0", t));
		a.add(item("13800138000", MAC2 + "#2#2#1", t + 1000));
		// An exact duplicate of the item before it. The five rows checked below show it drawn only
		// once.
		a.add(item("13800138000", MAC2 + "#2#2#1", t + 1000));
		a.add(item("", MAC2 + "#11#30", t + 2000));
		a.add(item("", MAC2 + "#12#&Door&", t + 3000));
		a.add(item("", MAC2 + "#17", t + 4000));
		cp.saveRecentMsg(MAC2, a.toString(), 0, false, "");
		cp.saveRecentMsg(MAC2, MAC2 + "#16#1", 0, false, "");
		// Six items (one a duplicate) plus a plain #16 command together add five to the unread
		// count.
		assertEquals(before + 5, cp.getUnreadMsgCount(MAC2));
		assertEquals(t + 4000, cp.getLastMsgTime(MAC2));
		open(main, 1);
		main.findViewById(R.id.msg_mgr).performClick();
		// Opening the message screen resets the plug's unread count to zero.
		assertEquals(0, cp.getUnreadMsgCount(MAC2));
		List<String> rows = msgRows(main);
		assertEquals(Arrays.asList("Me | Signed out | " + fmt(t), "Bedroom | Temperature alarm: too high | " + fmt(t + 1000),
				"Plug | Turned on by temperature at 30°C | " + fmt(t + 2000), "Plug | Alarm from sensor  'Door' ! | " + fmt(t + 3000),
				"Plug |  | " + fmt(t + 4000)), rows.subList(rows.size() - 5, rows.size()));
		assertTrue(rows.toString(), rows.toString().contains("Plug | offline | "));
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What a phone with Google services has installed. */
	static void gms() {
		// Makes the package manager report the Google services package as installed.
		shadowOf(app().getPackageManager()).addPackage("com.google.android.gms");
	}

	/** Plays the system's part: runs the service the app asked to start next. */
	static Service serveNext(Class<? extends Service> cls) {
		Intent[] it = new Intent[1];
		// The one-slot array lets the lambda hand out the intent it polled.
		waitFor("the app to start " + cls.getSimpleName(), () -> (it[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(cls.getName(), it[0].getComponent().getClassName());
		// The intent is delivered as the service's start command, with flags 0 and start id 1.
		return Robolectric.buildService(cls, it[0]).create().startCommand(0, 1).get();
	}

	/** A GCM message intent handed to GCMIntentService, waiting until it has been handled. */
	static void message(String msg) {
		Intent it = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", msg);
		Service s = Robolectric.buildService(GCMIntentService.class, it).create().startCommand(0, 1).get();
		// An IntentService stops itself once its queued intents are handled, so this waits until
		// the message has gone through onHandleIntent.
		waitFor("the message handled", () -> shadowOf(s).isStoppedBySelf());
	}

	static String push(String cmd, long time, String title) {
		JsonObject msg = new JsonObject(), content = new JsonObject(), m = new JsonObject();
		// The command must have at least 12 characters, or substring throws.
		msg.addProperty("mac", cmd.substring(0, 12));
		msg.addProperty("cmdstr", cmd);
		msg.addProperty("time", time);
		content.addProperty("host_name", "Living room");
		content.add("msg", msg);
		m.addProperty("msg_type", "1");
		m.addProperty("title", title);
		// msg_content holds the inner object as JSON text, not as a nested object, so the app
		// parses it a second time.
		m.addProperty("msg_content", content.toString());
		return m.toString();
	}

	static JsonObject item(String user, String content, long time) {
		JsonObject o = new JsonObject();
		o.addProperty("user", user);
		o.addProperty("content", content);
		o.addProperty("time", time);
		return o;
	}

	/** Sets the default time zone so that the wall clock now shows that hour. */
	static void at(int hour) {
		// h is the current UTC hour, since the epoch count starts at UTC midnight. For hour 22 and
		// h = 3: ((19 % 24) + 36) % 24 = 7, and 7 − 12 = −5, giving GMT-05:00, where 3 − 5 wraps
		// to 22. The offset always falls in −12..+11, and %+03d prints it with a sign and two
		// digits.
		int h = (int) (System.currentTimeMillis() / 3600000 % 24);
		int off = ((hour - h) % 24 + 36) % 24 - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
	}

	static List<String> actions() {
		List<String> l = new ArrayList<>();
		for (Intent i : broadcasts())
			l.add(i.getAction());
		return l;
	}

	static List<Intent> broadcasts() {
		try {
			// The copy gives callers a snapshot, so they iterate outside the live list.
			return new ArrayList<>(shadowOf(app()).getBroadcastIntents());
		} catch (ConcurrentModificationException e) {
			// the service is still sending: waitFor reads again
			return new ArrayList<>();
		}
	}

	/** Taps the device list row and waits for its detail screen. */
	static void open(MainActivity main, int row) {
		ListView lv = (ListView) main.findViewById(R.id.device_lv_contents);
		// The row index serves as both position and id.
		lv.performItemClick(lv.getChildAt(row), row, row);
		waitFor("the detail screen", () -> main.findViewById(R.id.msg_mgr) != null);
	}

	static JsonArray events(String mac) {
		// The dump is a JSON object whose "plugs" array holds objects with "mac" and "events". The
		// method returns null when no plug has this mac.
		for (JsonElement p : JsonParser.parseString(cloud.dump()).getAsJsonObject().getAsJsonArray("plugs"))
			if (p.getAsJsonObject().get("mac").getAsString().equals(mac))
				return p.getAsJsonObject().getAsJsonArray("events");
		return null;
	}

	static String time(JsonArray ev, int i) {
		return fmt(ev.get(i).getAsJsonObject().get("time").getAsLong());
	}

	static String fmt(long t) {
		// Formats in the default time zone at the moment of the call, with the pattern the message
		// rows show.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/** The message screen's rows as drawn: nickname, text, time. */
	static List<String> msgRows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_message);
		List<String> rows = new ArrayList<>();
		// A missing list or adapter gives an empty list rather than an error, so waitFor keeps
		// polling until the message screen is up.
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row view for every index.
			View v = lv.getAdapter().getView(i, null, lv);
			rows.add(text(v, R.id.nickname) + " | " + text(v, R.id.msg_title) + " | " + text(v, R.id.msg_time));
		}
		return rows;
	}
}
