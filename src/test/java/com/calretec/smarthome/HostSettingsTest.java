/*
 * Tests the screens reached from the device list's settings and back button, each against a cloud
 * server reloaded from stubs/sample-data.json before every test. main() launches and waits for the
 * hosts; the tests then click views directly, without running the looper, and check titles,
 * toasts, ClientPreference values and the device account's hosts in cloud.dump(). Some checks use
 * freshProcess, to prove a value was stored and not just held in memory. The device list's delete
 * paths are covered too, along with a deletion that fails.
 */
package com.calretec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import standin.CloudServer;

/** J16 host settings (and the device list's delete), J18 nickname, J19 language, J20 about and message settings. */
public class HostSettingsTest extends AppTest {

	/** Each test starts from the cloud stand-in's data file. */
	@Before
	public void freshCloud() throws Exception {
		// Replacing cloud with a new CloudServer on the same address gives each test the file's
		// data, not what earlier tests changed.
		startStandIns();
		cloud.stop();
		cloud = new CloudServer("stubs/sample-data.json");
		cloud.start(System.getProperty("smart.device_server"));
		// cloud::plugOnline binds the instance it is evaluated on, so it must be set again for the
		// new server; the old binding would point at the stopped one.
		plug.onProvisioned = cloud::plugOnline;
		phone();
	}

	static MainActivity main() {
		MainActivity main = launch();
		// The hosts count as loaded once a row shows "19°C".
		waitFor("the hosts", () -> rows(main).toString().contains("19°C"));
		return main;
	}

	/** The device account's host with that MAC in the stand-in, or null. */
	static JsonObject host(String mac) {
		// Finds the DEVICE_ID account, then its host with that MAC. It returns null when either is
		// absent, which the delete checks use as proof of removal.
		for (JsonElement a : JsonParser.parseString(cloud.dump()).getAsJsonObject().getAsJsonArray("accounts"))
			if (a.getAsJsonObject().get("account").getAsString().equals(DEVICE_ID))
				for (JsonElement h : a.getAsJsonObject().getAsJsonArray("hosts"))
					if (h.getAsJsonObject().get("mac").getAsString().equals(mac))
						return h.getAsJsonObject();
		return null;
	}

	static String title(MainActivity main) {
		return text(main.getWindow().getDecorView(), R.id.actionbar_tv_title);
	}

	static void yes() {
		// Does not run the looper. Callers follow it with waitFor or run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static boolean toast(MainActivity main, int res) {
		// Compares with the resolved resource string, so it follows the current language. It is
		// false when no toast has been shown (null).
		return main.getString(res).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j16HostSettings() throws Exception {
		MainActivity main = main();
		openSettings(main, 1);
		assertEquals("Bedroom settings", title(main));
		// An unchanged name is refused with a toast that asks for a different name.
		main.findViewById(R.id.change_nick).performClick();
		assertTrue(toast(main, R.string.input_the_difference_name));
		((EditText) main.findViewById(R.id.dev_name)).setText("Kids room");
		// The new name must appear in the settings title, in the cloud host, in the detail title,
		// and in list row 1.
		main.findViewById(R.id.change_nick).performClick();
		waitFor("the new title", () -> title(main).equals("Kids room settings"));
		assertEquals("Kids room", host("A0B1C2000002").get("name").getAsString());
		main.findViewById(R.id.actionbar_tv_back).performClick();
		run(50);
		assertEquals("Kids room", title(main));
		main.findViewById(R.id.actionbar_tv_back).performClick();
		run(50);
		assertTrue(rows(main).get(1).startsWith("Kids room |"));
		openSettings(main, 1);
		assertEquals("Kids room settings", title(main));

		// The notify switch must reach the cloud as notify 0, re-enable itself, and turn off the
		// stored power-status notification for that MAC.
		main.findViewById(R.id.switch_notify).performClick();
		waitFor("notify off", () -> host("A0B1C2000002").get("notify").getAsInt() == 0);
		waitFor("the switch back", () -> main.findViewById(R.id.switch_notify).isEnabled());
		assertFalse(ClientPreference.getInstance(main).shouldNotifyPowerStatus("A0B1C2000002"));

		main.findViewById(R.id.copy).performClick();
		assertTrue(toast(main, R.string.has_copy));
		main.findViewById(R.id.sync_timezone_btn).performClick();
		// The toast starts with "Timezone=GMT". The cloud must then keep a timezone of the form
		// +HH:MM or -HH:MM for this plug.
		waitFor("the time zone", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Timezone=GMT"));
		waitFor("the plug's time zone", () -> cloud.dump().matches("(?s).*\"mac\":\"A0B1C2000002\",\"online\".*?\"timezone\":\"[+-]\\d\\d:\\d\\d\".*"));

		// Deleting the host, once confirmed, leaves one row and removes it from the cloud. The
		// list, checked again after 3 s, must not bring it back.
		main.findViewById(R.id.delete_device).performClick();
		yes();
		waitFor("the device list", () -> rows(main).size() == 1);
		assertTrue(toast(main, R.string.del_host_success));
		assertEquals(null, host("A0B1C2000002"));
		run(3000);
		assertEquals(1, rows(main).size());

		// the device list's swipe menu and the row's delete icon ask too
		ListView lv = (ListView) main.findViewById(R.id.device_lv_contents);
		((ViewGroup) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(1)).getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run(50);
		// The row's own delete icon also asks. Answering yes empties the list and the cloud.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.delete).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		yes();
		waitFor("an empty list", () -> rows(main).isEmpty());
		assertEquals(null, host("A0B1C2000001"));
		// After a fresh process, the launch must still show no hosts.
		closeSocket();
		freshProcess();
		MainActivity again = launch();
		run(1000);
		assertTrue(rows(again).isEmpty());
	}

	@Test
	public void deleteFailureKeepsTheHost() throws Exception {
		MainActivity main = main();
		// another phone of the account deletes the host first
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("smart.device_server") + "/sh.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("action=delete_host&account=" + DEVICE_ID + "&password=" + DEVICE_ID + "&host_id=2&host_mac=A0B1C2000002").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		openSettings(main, 1);
		main.findViewById(R.id.delete_device).performClick();
		yes();
		waitFor("the refusal", () -> toast(main, R.string.del_host_failure));
		// The failure keeps both stored hosts. After two backs, the device list still has two
		// rows.
		assertEquals(2, ClientPreference.getInstance(main).getHosts().length);
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.actionbar_tv_back).performClick();
			run(50);
		}
		assertEquals(2, rows(main).size());
	}

	@Test
	public void j18Nickname() throws Exception {
		MainActivity main = main();
		openSettings(main, 0);
		// The nickname starts as DEVICE_ID.
		assertEquals(DEVICE_ID, text(main.getWindow().getDecorView(), R.id.tv_nickname));
		main.findViewById(R.id.tv_nickname).performClick();
		run(50);
		((EditText) main.findViewById(R.id.nickname_edt)).setText("");
		// An empty nickname is refused with the blank_name toast.
		main.findViewById(R.id.submit).performClick();
		assertTrue(toast(main, R.string.blank_name));
		((EditText) main.findViewById(R.id.nickname_edt)).setText("Carol");
		main.findViewById(R.id.submit).performClick();
		run(50);
		assertEquals("Carol", text(main.getWindow().getDecorView(), R.id.tv_nickname));
		// Read after freshProcess, so "Carol" must come from storage.
		freshProcess();
		assertEquals("Carol", ClientPreference.getInstance(main).getNickName());
	}

	@Test
	public void j19Language() throws Exception {
		MainActivity main = main();
		// Back on the device list opens the language screen.
		main.findViewById(R.id.actionbar_tv_back).performClick();
		run(50);
		assertEquals("Language", title(main));
		String[][] langs = {{"russian_btn", "Язык"}, {"china_btn", "语言"}, {"slovenia_btn", "Jezik"}, {"english_btn", "Language"}};
		for (String[] l : langs) {
			// Buttons are looked up by resource name through getIdentifier. Each must switch the
			// title to that language's word; English is last, so the test ends in English.
			main.findViewById(main.getResources().getIdentifier(l[0], "id", main.getPackageName())).performClick();
			waitFor(l[1], () -> title(main).equals(l[1]));
		}
	}

	@Test
	public void j20AboutAndMessageSettings() throws Exception {
		MainActivity main = main();
		openSettings(main, 0);
		// Rows 1 and 2 of lv_settings open the message settings and the about screen.
		tapRow(main, R.id.lv_settings, 1);
		assertEquals(main.getString(R.string.messge_setting), title(main));
		// The switch must set the stored "no notifications after 10 pm" flag right away, with no
		// looper run.
		main.findViewById(R.id.msg_receive_switch).performClick();
		assertTrue(ClientPreference.getInstance(main).isNotNotifyAfter10pm());
		main.findViewById(R.id.actionbar_tv_back).performClick();
		run(50);
		tapRow(main, R.id.lv_settings, 2);
		assertEquals(main.getString(R.string.about_title), title(main));
		ArrayList<View> found = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view in the window shows the about text.
		assertEquals(1, found.size());
	}
}
