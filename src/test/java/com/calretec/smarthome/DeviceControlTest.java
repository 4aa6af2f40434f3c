/*
 * Drives MainActivity through the device list, the Bedroom plug's detail screen and its four
 * function screens, and checks each action twice: in the views, and in what the cloud server keeps
 * for the plug. Every test first calls launchList, which fills the shared field main. open then
 * taps the Bedroom row and, if asked, a function row. The helpers click, type, show and icon all
 * act on main's views. Results are read back in three ways: from cloud.dump() through bed and
 * kept, from the latest toast, and from HomeServerSocket's DeviceInfo through info. freshStandIns
 * logs the socket singleton out after each test, so its state does not reach the next launch.
 */
package com.calretec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.fragment.DetailFragment;
import com.calretec.smarthome.fragment.SmartFragmentManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** J4-J11: the device list, the detail screen and its four function screens, against the stand-ins. */
public class DeviceControlTest extends AppTest {
	/**
	 * MAC strings that bed matches against the dump's "plugs" entries. The j4 row checks show
	 * Living room at list row 0 and Bedroom at row 1 until a host is cleared.
	 */
	static final String BED = "A0B1C2000002", LIVING = "A0B1C2000001";
	/**
	 * Positions in the detail screen's terminals_listview, passed to open and tapRow. Each value
	 * must match that list's order, or the tap opens a different function screen.
	 */
	static final int POWER = 0, TEMPERATURE = 1, CLOCK = 2, WARNING = 3;
	/**
	 * Set only by launchList. Every view helper reads it, so launchList must run before any of
	 * them.
	 */
	MainActivity main;

	/** Each test starts from the sample data. */
	@After
	public void freshStandIns() {
		// The singleton outlives a test. Logging it out drops the plug data it holds (j9 and j10
		// rely on the same effect), so the next test does not start from this one's state.
		HomeServerSocket.getInstance().Logout();
		stopStandIns();
	}

	void launchList() throws Exception {
		startStandIns();
		phone();
		main = launch();
		// The list counts as loaded only once a row shows "19°C", which is Bedroom's temperature
		// in the sample data. Rows drawn before the states arrive do not match.
		waitFor("the rows", () -> rows(main).toString().contains("19°C"));
	}

	/** From the list: Bedroom's detail screen, then the function screen op (-1: none). */
	void open(int op) {
		// Row 1 of the device list is Bedroom. An op of 0 to 3 then opens the POWER, TEMPERATURE,
		// CLOCK or WARNING screen.
		tapRow(main, R.id.device_lv_contents, 1);
		if (op >= 0)
			tapRow(main, R.id.terminals_listview, op);
	}

	void back() {
		click(R.id.actionbar_tv_back);
	}

	String show(int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	void click(int id) {
		main.findViewById(id).performClick();
		// Each click is followed by run(50), so work the click posts can happen before the next
		// check reads the views or toasts.
		run(50);
	}

	void type(int id, String s) {
		((EditText) main.findViewById(id)).setText(s);
	}

	int icon(int id) {
		// Compares icons by the resource id Robolectric records for the drawable. Asserts
		// therefore name a resource such as R.drawable.checked_checkbox.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	View sensorRow(int pos) {
		ListView lv = (ListView) main.findViewById(R.id.sensor_listview);
		// Binds a new view for pos with no recycled view. It reflects the adapter's current data
		// whether or not that row is laid out, and each call returns a different view.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** What the cloud stand-in keeps for Bedroom. */
	static JsonObject bed() {
		// Parses the whole dump on every call, so each read sees the server's current state. It
		// returns null when no plug has BED's mac, and callers then fail with a
		// NullPointerException.
		for (JsonElement e : JsonParser.parseString(cloud.dump()).getAsJsonObject().getAsJsonArray("plugs"))
			if (e.getAsJsonObject().get("mac").getAsString().equals(BED))
				return e.getAsJsonObject();
		return null;
	}

	static int kept(String module, String field) {
		// For example, kept("delay", "on_delay") reads Bedroom's delay.on_delay as an int. It
		// throws if the module object or the field is absent.
		return bed().getAsJsonObject(module).get(field).getAsInt();
	}

	static String toast() {
		// String.valueOf turns "no toast yet" (null) into "null", so equals comparisons inside
		// waitFor never throw.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(50);
	}

	void refused(int button, String msg) {
		// Clearing the toasts first means the assertion can only match a toast raised by this
		// click. The toast must appear within click's run(50), with no waiting.
		ShadowToast.reset();
		click(button);
		assertEquals(msg, toast());
	}

	static DeviceInfo info() {
		// The app-side copy of Bedroom's state, as parsed from the socket. bed() holds the cloud's
		// copy.
		return HomeServerSocket.getInstance().getDeviceInfo(BED);
	}

	@Test
	public void j4ListFollowsTheSocket() throws Exception {
		launchList();
		// Counted before the other connection writes, so the later difference proves its message
		// raised exactly one toast.
		int toasts = ShadowToast.shownToastCount();
		// A second connection to the device server on port 18080 writes a raw message built around
		// BED's MAC. The app's list must then show Bedroom as On.
		try (Socket other = new Socket(System.getProperty("smart.device_server"), 18080)) {
			OutputStream os = other.getOutputStream();
			os.write(("other\tother\t\t" + BED + "#1#" + BED + "#2#1#").getBytes());
			waitFor("the switch from another phone", () -> rows(main).get(1).endsWith("On"));
			// Keeps the connection open for another 300 ms, so any extra toasts arrive before the
			// count is compared.
			run(300);
		}
		assertEquals("\"Bedroom\" turned on ", toast());
		assertEquals(1, ShadowToast.shownToastCount() - toasts);
		ListView lv = (ListView) main.findViewById(R.id.device_lv_contents);
		// The badge is read from a freshly bound row view, so it reflects the adapter's data after
		// the switch message.
		waitFor("the unread badge", () -> lv.getAdapter().getView(1, null, lv).findViewById(R.id.unread_count).getVisibility() == View.VISIBLE);
		// Cloud-side offline and online changes must reach the list row now, and the detail
		// screen's title later.
		cloud.plugOffline(BED);
		waitFor("the row offline", () -> rows(main).get(1).startsWith("Bedroom | Offline"));
		cloud.plugOnline(BED);
		waitFor("the row online", () -> rows(main).get(1).startsWith("Bedroom | Online"));
		open(-1);
		// open(-1) stops on the detail screen, so the current fragment must be a DetailFragment.
		assertTrue(SmartFragmentManager.getInstance().getCurrentFragment() instanceof DetailFragment);
		assertEquals("Bedroom", show(R.id.actionbar_tv_title));
		assertEquals("Manual control", show(R.id.control_mode));
		cloud.plugOffline(BED);
		waitFor("the offline title", () -> show(R.id.actionbar_tv_title).equals("Bedroom(offline)"));
		cloud.plugOnline(BED);
		waitFor("the plain title", () -> show(R.id.actionbar_tv_title).equals("Bedroom"));
	}

	/** J4 when the server splits or batches its messages, clears a host, resets or keeps closing the connection. */
	@Test
	public void j4ListFollowsSplitMessagesAndDrops() throws Exception {
		launchList();
		// Swaps the 127.0.0. prefix for 127.0.1., so the test can bind its own listener on port
		// 18080 beside the device server. If the property lacks that prefix, fake equals it
		// unchanged.
		String fake = System.getProperty("smart.device_server").replaceFirst("^127\\.0\\.0\\.", "127.0.1.");
		try (ServerSocket server = new ServerSocket(18080, 50, InetAddress.getByName(fake))) {
			// Each accept waits at most 5 s; after that a SocketTimeoutException fails the test.
			server.setSoTimeout(5000);
			// The app is pointed at fake and the servers are stopped. From then on, the app's
			// connection to this listener is the only source of Bedroom's state.
			ClientPreference.getInstance(main).setHostServer(fake);
			stopStandIns();
			Socket c = server.accept();
			say(c, online(BED, 0));
			waitFor("Bedroom offline", () -> rows(main).get(1).startsWith("Bedroom | Offline"));
			String on = online(BED, 1);
			// online(BED, 1) is 47 characters. Cutting at 30 stops the first write after eight of
			// the MAC's twelve characters, so the app must join two reads before it can parse the
			// object.
			say(c, on.substring(0, 30));
			run(300);
			say(c, on.substring(30));
			waitFor("a message in two reads", () -> rows(main).get(1).startsWith("Bedroom | Online"));
			say(c, online(LIVING, 0));
			waitFor("Living room offline", () -> rows(main).get(0).startsWith("Living room | Offline"));
			// Two objects written back to back with no separator must both be applied: Bedroom
			// goes offline and Living room comes online.
			say(c, "{\"mac\":\"" + BED + "\",\"online\":0}{\"mac\":\"" + LIVING + "\",\"online\":1}");
			waitFor("two online objects in one read", () -> rows(main).get(0).startsWith("Living room | Online")
					&& rows(main).get(1).startsWith("Bedroom | Offline"));
			// clear_user on LIVING removes its row and leaves one. Bedroom is then row 0, so the
			// later checks use get(0).
			say(c, "{\"account\":\"a\",\"mac\":\"" + LIVING + "\",\"clear_user\":1}");
			waitFor("the host cleared", () -> rows(main).size() == 1);
			say(c, online(BED, 1));
			waitFor("a message after the clear", () -> rows(main).get(0).startsWith("Bedroom | Online"));
			// A linger time of 0 makes close send a TCP reset instead of a normal close. The app
			// must still connect again afterwards.
			c.setSoLinger(true, 0);
			c.close();
			c = server.accept();
			say(c, online(BED, 0));
			waitFor("a message after a reset", () -> rows(main).get(0).startsWith("Bedroom | Offline"));
			// Each pass half-closes, then closes, the current connection. Passes 0 to 5 first
			// accept the app's next connection; pass 6 does not, so c ends null after seven
			// connections have closed in a row.
			for (int i = 0; i < 7; i++) {
				c.shutdownOutput();
				Socket next = i < 6 ? server.accept() : null;
				c.close();
				c = next;
			}
			// The app is not left to reconnect alone. setServer is called before each 200 ms
			// accept, for up to 50 tries (about 10 s), until a connection arrives.
			server.setSoTimeout(200);
			for (int i = 0; c == null && i < 50; i++) {
				HomeServerSocket.getInstance().setServer(fake, 18080);
				try {
					c = server.accept();
				} catch (SocketTimeoutException e) {
				}
			}
			assertNotNull("connected again after six closed connections", c);
			say(c, online(BED, 1));
			waitFor("a message after connecting again", () -> rows(main).get(0).startsWith("Bedroom | Online"));
			c.close();
		}
	}

	/**
	 * For example, online(BED, 0) gives {"account":"a","mac":"A0B1C2000002","online":0}.
	 */
	static String online(String mac, int on) {
		return "{\"account\":\"a\",\"mac\":\"" + mac + "\",\"online\":" + on + "}";
	}

	static void say(Socket c, String msg) throws Exception {
		// Encodes as UTF-8 and flushes at once, so each say call reaches the app as it was
		// written.
		c.getOutputStream().write(msg.getBytes("UTF-8"));
		c.getOutputStream().flush();
	}

	@Test
	public void j5SwitchOnAndOff() throws Exception {
		launchList();
		open(-1);
		// Bedroom starts switched off in the sample data.
		assertEquals("Off", show(R.id.office_tv_state));
		click(R.id.power_on_btn);
		// The view changes only when the app receives the new state. Only after that is the
		// cloud's is_on checked.
		waitFor("the echoed state", () -> show(R.id.office_tv_state).equals("On"));
		assertEquals(1, bed().get("is_on").getAsInt());
		tapRow(main, R.id.terminals_listview, POWER);
		// On the power screen, turn_off_checkbox must switch the plug off in the cloud, raise the
		// "turned off" toast and leave its own icon checked.
		click(R.id.turn_off_checkbox);
		waitFor("the plug off", () -> bed().get("is_on").getAsInt() == 0 && toast().equals("\"Bedroom\" turned off "));
		assertEquals(R.drawable.checked_checkbox, icon(R.id.turn_off_checkbox));
	}

	@Test
	public void j6DelayedOn() throws Exception {
		launchList();
		open(POWER);
		type(R.id.delay_turn_on_minute, "5");
		// Ticking the checkbox with 5 in the field sends the on-delay. The cloud keeps on_delay 5
		// with is_use 1 until the timer fires.
		click(R.id.delay_turn_on_checkbox);
		back();
		waitFor("the delay icon", () -> icon(R.id.delay_icon) == R.drawable.small_delay_icon);
		assertEquals(5, kept("delay", "on_delay"));
		assertEquals(1, kept("delay", "is_use"));
		// The expected text has two spaces before "turned", as the app writes it.
		waitFor("the switch by the delay", () -> toast().equals("\"Bedroom\"  turned on by delay timer"));
		// Once the timer has fired, the state reads On, the delay icon is blanked, and the cloud
		// resets is_use to 0.
		waitFor("the state and icon", () -> show(R.id.office_tv_state).equals("On") && icon(R.id.delay_icon) == R.drawable.blank);
		assertEquals(1, bed().get("is_on").getAsInt());
		assertEquals(0, kept("delay", "is_use"));
	}

	@Test
	public void j7PairAndDeleteUnionsAndRemoteControls() throws Exception {
		launchList();
		open(POWER);
		// Pairing from the power screen adds one union entry (type 4), then one remote entry (type
		// 8), in that order.
		click(R.id.match_terminal);
		waitFor("the union paired", () -> toast().equals("Union sensor paired"));
		click(R.id.match_remote_ctrl);
		waitFor("the remote control paired", () -> toast().equals("Remote control paired"));
		assertEquals("[{\"type\":4,\"id\":0,\"name\":\"union\"},{\"type\":8,\"id\":0,\"name\":\"remote_ctrl\"}]", bed().get("sensors").toString());
		// Delete-all on the power screen, once confirmed, removes only the union entry and leaves
		// the remote control.
		click(R.id.del_all_terminals);
		confirm();
		waitFor("the unions deleted", () -> toast().equals("Sensor deleted"));
		assertEquals("[{\"type\":8,\"id\":0,\"name\":\"remote_ctrl\"}]", bed().get("sensors").toString());
		back();
		// The warning screen's pairing adds a second remote control, and the dialog it showed must
		// be closed afterwards.
		tapRow(main, R.id.terminals_listview, WARNING);
		click(R.id.match_controls);
		waitFor("the second remote control", () -> toast().equals("Sensor remote control paired"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, bed().getAsJsonArray("sensors").size());
		// Clearing the toasts lets the second "Sensor deleted" be told apart from the first.
		ShadowToast.reset();
		// remove_controls, confirmed, deletes both remote controls, leaving no sensors.
		click(R.id.remove_controls);
		confirm();
		waitFor("the remote controls deleted", () -> toast().equals("Sensor deleted"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, bed().getAsJsonArray("sensors").size());
	}

	@Test
	public void j8ThermostatAndAlarm() throws Exception {
		launchList();
		open(TEMPERATURE);
		// 26 is the sample data's high bound. refusedInputKeepsThePlug checks the same defaults in
		// the cloud.
		assertEquals("26", show(R.id.hottest_temperature));
		type(R.id.hottest_temperature, "30");
		type(R.id.most_cold_temperature, "20");
		// Saved while off: the kept state stays off, as sent (read before the reply can come).
		main.findViewById(R.id.save_clock_block).performClick();
		assertFalse(info().getTemperatureCfg().isOn);
		waitFor("the bounds saved", () -> kept("temperature_config", "high") == 30 && toast().equals("Command done"));
		ShadowToast.reset();
		// Turning the thermostat on after saving must keep the saved bounds of 30 and 20.
		click(R.id.turn_on_standar_temperature_checkbox);
		waitFor("the thermostat on", () -> kept("temperature_config", "is_on") == 1 && toast().equals("Command done"));
		assertEquals(30, kept("temperature_config", "high"));
		assertEquals(20, kept("temperature_config", "low"));
		// A mode change keeps the thermostat on and sets the kept mode.
		for (int mode : new int[] {R.id.turn_on_cold_mode, R.id.turn_on_hot_mode}) {
			// performClick without run means isOn and isHeatMode are read as set locally, before
			// any reply. The cloud then keeps mode 0 for hot and 1 for cold.
			main.findViewById(mode).performClick();
			assertTrue(info().getTemperatureCfg().isOn);
			assertEquals(mode == R.id.turn_on_hot_mode, info().getTemperatureCfg().isHeatMode);
			waitFor("the mode kept", () -> kept("temperature_config", "mode") == (mode == R.id.turn_on_hot_mode ? 0 : 1));
		}
		type(R.id.warning_hottest_temperature, "40");
		// Saved without running the looper, so the local warning switch is still read as off.
		main.findViewById(R.id.save_warning_block).performClick();
		assertFalse(info().getTemperatureCfg().warning_On);
		// The plug's answer is awaited without running the screen, as a user is slower than the
		// reports of the mode changes: one shown in between would refill the typed fields.
		for (long end = System.nanoTime() + 20_000_000_000L; info().getTemperatureCfg().warning_high != 40
				&& System.nanoTime() < end;)
			Thread.sleep(20);
		assertEquals(40, kept("temperature_warning", "high"));
		ShadowToast.reset();
		click(R.id.turn_on_warning_checkbox);
		waitFor("the alarm on", () -> kept("temperature_warning", "is_on") == 1 && toast().equals("Command done"));
		assertEquals(40, kept("temperature_warning", "high"));
		// Writes the device states to ClientPreference and reads them back. The warning fields
		// must survive that round trip. saved stays null, and the test fails with a
		// NullPointerException, if BED is missing.
		ClientPreference.getInstance(main).saveDeviceStatus();
		DeviceInfo saved = null;
		for (DeviceInfo d : ClientPreference.getInstance(main).readLocalDeviceStatus())
			if (d.getMac().equals(BED))
				saved = d;
		assertTrue(saved.getTemperatureCfg().warning_On);
		assertEquals(40, saved.getTemperatureCfg().warning_high);
		assertEquals(kept("temperature_warning", "low"), saved.getTemperatureCfg().warning_low);
		back();
		// Back on the detail screen, the control mode must now name the thermostat.
		waitFor("the thermostat mode", () -> show(R.id.control_mode).endsWith("Temperature"));
	}

	@Test
	public void j9Schedules() throws Exception {
		launchList();
		open(CLOCK);
		click(R.id.turn_on_mode);
		// Picks item 1 of the dialog that turn_on_mode opens. The kept clock then has type 1, and
		// reopening the screen shows Monday.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(R.id.clock_start_time);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker is set to 7:05 and confirmed, giving start_hour 7 and start_minute 5. The end
		// fields stay 0.
		d.updateTime(7, 5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(R.id.turn_on_checkbox);
		waitFor("the schedule kept", () -> kept("clock", "is_on") == 1);
		assertEquals("{\"is_on\":1,\"type\":1,\"start_hour\":7,\"start_minute\":5,\"end_hour\":0,\"end_minute\":0}", bed().get("clock").toString());
		click(R.id.turn_on_defence);
		waitFor("the defence schedule kept", () -> kept("publish_timer", "is_on") == 1);
		back();
		waitFor("the schedule mode", () -> show(R.id.control_mode).endsWith("Schedule"));
		tapRow(main, R.id.terminals_listview, CLOCK);
		// After reopening, the screen is taken as synced once the defence checkbox is drawn
		// checked. The start time then shows zero-padded as 07:05.
		waitFor("the synced schedules", () -> icon(R.id.turn_on_defence) == R.drawable.checked_checkbox);
		assertEquals("07:05", show(R.id.clock_start_time));
		assertEquals("Monday", show(R.id.loop_title));
		// A stored defence time with a one-digit hour, opened with the plug's data gone (socket logged out).
		ClientPreference.getInstance(main).setMonitorStart(BED, "7:30");
		back();
		HomeServerSocket.getInstance().Logout();
		tapRow(main, R.id.terminals_listview, CLOCK);
		// The stored one-digit hour must still be shown as two digits, and the defence checkbox
		// must toggle without plug data.
		assertEquals("07:30", show(R.id.defence_start_time));
		click(R.id.turn_on_defence);
		assertEquals(R.drawable.checked_checkbox, icon(R.id.turn_on_defence));
	}

	@Test
	public void j10ArmLightBeep() throws Exception {
		launchList();
		open(WARNING);
		click(R.id.defence_checkbox);
		// Arming must reach the cloud's publish flag and raise the "Alarm armed" toast.
		waitFor("armed", () -> bed().get("publish").getAsInt() == 1 && toast().equals("Alarm armed"));
		click(R.id.turn_on_lightwarning);
		waitFor("the light alarm", () -> bed().get("light").getAsInt() == 1);
		type(R.id.beep_duration, "8");
		// The typed 8 is sent with the beep. The toast and the cloud's beep.delay both carry it.
		click(R.id.beep_warning_on);
		waitFor("the beep", () -> kept("beep", "is_on") == 1 && toast().equals("Beep on,8 seconds"));
		assertEquals(8, kept("beep", "delay"));
		back();
		// On reopening, the warning screen must show the kept armed state, the beep switch and its
		// duration.
		tapRow(main, R.id.terminals_listview, WARNING);
		assertEquals(R.drawable.checked_checkbox, icon(R.id.defence_checkbox));
		assertEquals(R.drawable.checked_checkbox, icon(R.id.beep_warning_on));
		assertEquals("8", show(R.id.beep_duration));
		// With the plug's data gone (socket logged out) the taps still take.
		HomeServerSocket.getInstance().Logout();
		click(R.id.undefence_checkbox);
		click(R.id.turn_on_lightwarning);
		click(R.id.beep_warning_off);
		assertEquals(R.drawable.checked_checkbox, icon(R.id.undefence_checkbox));
		assertEquals(R.drawable.checked_checkbox, icon(R.id.beep_warning_off));
	}

	@Test
	public void j11HostSensors() throws Exception {
		launchList();
		open(WARNING);
		// Slot 5 goes first, then slot 0. Naming a row and tapping its del_icon pairs a sensor in
		// that slot, and the cloud keeps id as slot + 1: slot 5 gives id 6 (type 2, Door) and slot
		// 0 gives id 1 (type 1, Window).
		for (int slot : new int[] {5, 0}) {
			View row = sensorRow(slot);
			String name = slot == 5 ? "Door" : "Window";
			((EditText) row.findViewById(R.id.sensor_name)).setText(name);
			row.findViewById(R.id.del_icon).performClick();
			waitFor("the sensor paired", () -> toast().equals("Sensor " + name + " paired"));
		}
		assertEquals("[{\"type\":2,\"id\":6,\"name\":\"Door\"},{\"type\":1,\"id\":1,\"name\":\"Window\"}]", bed().get("sensors").toString());
		// Once the list reloads from the plug, the name fields of paired rows are disabled.
		waitFor("the list reloaded", () -> !sensorRow(5).findViewById(R.id.sensor_name).isEnabled()
				&& !sensorRow(0).findViewById(R.id.sensor_name).isEnabled());
		assertEquals("Door", text(sensorRow(5), R.id.sensor_name));
		assertEquals("Emergency sensor", text(sensorRow(5), R.id.sensor_type_name));
		// The del_icon of a paired row asks first. Dismissing with back must delete nothing, so
		// Window stays.
		sensorRow(0).findViewById(R.id.del_icon).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		run(50);
		// Confirming on row 5 leaves one sensor. After a further 100 ms, row 5's name is empty and
		// row 0 still reads Window.
		sensorRow(5).findViewById(R.id.del_icon).performClick();
		confirm();
		waitFor("one deleted", () -> bed().getAsJsonArray("sensors").size() == 1 && toast().equals("Sensor deleted"));
		run(100);
		assertEquals("", text(sensorRow(5), R.id.sensor_name));
		assertEquals("Window", text(sensorRow(0), R.id.sensor_name));
		ShadowToast.reset();
		// Delete-all, confirmed, empties the cloud list and row 0's name.
		click(R.id.del_all_sensor);
		confirm();
		waitFor("all deleted", () -> bed().getAsJsonArray("sensors").size() == 0 && toast().equals("Sensor deleted"));
		run(100);
		assertEquals("", text(sensorRow(0), R.id.sensor_name));
	}

	@Test
	public void refusedInputKeepsThePlug() throws Exception {
		launchList();
		open(POWER);
		// A snapshot of the delay settings, compared at the end to prove that no refused input
		// reached the plug.
		String delay = bed().get("delay").toString();
		// 3601 is one past the allowed upper bound of 3600.
		type(R.id.delay_turn_on_minute, "3601");
		refused(R.id.delay_turn_on_checkbox, "Enter a value from 0 to 3600");
		type(R.id.delay_turn_off_minute, "");
		refused(R.id.delay_turn_off, "Enter a value from 0 to 3600");
		// A value beyond the int range must be refused with the same message, not overflow.
		type(R.id.delay_turn_off_minute, "99999999999");
		refused(R.id.delay_turn_off, "Enter a value from 0 to 3600");
		back();
		tapRow(main, R.id.terminals_listview, TEMPERATURE);
		// Each pair breaks one rule: 101 is above 100, -51 is below -50, 25.5 is not a whole
		// number, and "-" is a sign with no digits.
		for (String[] v : new String[][] {{"101", "20"}, {"30", "-51"}, {"25.5", "20"}, {"30", "-"}}) {
			type(R.id.hottest_temperature, v[0]);
			type(R.id.most_cold_temperature, v[1]);
			refused(R.id.save_clock_block, "Enter temperatures from -50 to 100");
		}
		type(R.id.warning_hottest_temperature, "35.5");
		type(R.id.warning_most_cold_temperature, "5");
		refused(R.id.turn_on_warning_checkbox, "Enter temperatures from -50 to 100");
		back();
		tapRow(main, R.id.terminals_listview, WARNING);
		type(R.id.beep_duration, "");
		refused(R.id.save_beep_blcok, "Enter the beep time in seconds");
		// Gives any command that might have gone out 500 ms to reach the cloud before the
		// unchanged state is asserted.
		run(500);
		assertEquals(delay, bed().get("delay").toString());
		// The sample data's thermostat: off, mode 0, bounds 26 and 18. The beep is off with delay
		// 5.
		assertEquals("{\"is_on\":0,\"mode\":0,\"high\":26,\"low\":18}", bed().get("temperature_config").toString());
		assertEquals(0, kept("temperature_warning", "is_on"));
		assertEquals("{\"is_on\":0,\"delay\":5}", bed().get("beep").toString());
	}

	@Test
	public void boundsAcceptedAndRepliesParsed() throws Exception {
		launchList();
		open(TEMPERATURE);
		// Exactly 100 and -50 are accepted. Choosing cold mode sends them, and the cloud keeps low
		// -50 with mode 1.
		type(R.id.hottest_temperature, "100");
		type(R.id.most_cold_temperature, "-50");
		click(R.id.turn_on_cold_mode);
		waitFor("the thermostat kept", () -> kept("temperature_config", "low") == -50);
		assertEquals(1, kept("temperature_config", "mode"));
		// The app must also parse the plug's reply: low -50, not heat mode, high 100.
		waitFor("the reply parsed", () -> info().getTemperatureCfg().low == -50);
		assertFalse(info().getTemperatureCfg().isHeatMode);
		assertEquals(100, info().getTemperatureCfg().high);
		back();
		tapRow(main, R.id.terminals_listview, POWER);
		// 3600 is the largest accepted delay. It must be kept as off_delay and parsed back with
		// is_use 1.
		type(R.id.delay_turn_off_minute, "3600");
		click(R.id.delay_turn_off);
		waitFor("the delay kept", () -> kept("delay", "off_delay") == 3600);
		waitFor("the delay parsed", () -> info().getDelay().getOff_delay() == 3600 && info().getDelay().getIs_use() == 1);
	}
}
