/*
 * Exercises adding plugs from MainActivity: by name and MAC through the scan entry of the add
 * popup, and by SmartConfig through its local-search entry. It also covers each refusal and the
 * Wi-Fi picker's filtering. Its static helpers set the phone's Wi-Fi state through Robolectric
 * shadows, answer the app's naming and message dialogs, and search the cloud server's dump for
 * what reached the account; ApModeTest imports them statically. A typical path is start, then
 * popup to open an add screen, then typing and a click, then waitFor a row in rows(main), and
 * finally onAccount.
 */
package com.calretec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.TimeZone;

/** J12 (add by name and MAC), J13 (SmartConfig) and the rules they rest on; helpers for ApModeTest. */
public class AddPlugTest extends AppTest {

	static MainActivity start() throws Exception {
		startStandIns();
		phone();
		MainActivity main = launch();
		// Waiting for a temperature text, not just any row, means host state has reached the list
		// before the test continues.
		waitFor("the hosts", () -> rows(main).toString().contains("19°C"));
		return main;
	}

	/** Opens the device list's add popup and taps one of its entries. */
	static void popup(MainActivity main, int id) {
		main.findViewById(R.id.actionbar_tv_add).performClick();
		// The popup is looked up after the click, because the click creates it, and
		// getLatestPopupWindow returns the newest one.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pw.getContentView().findViewById(id).performClick();
		// run(100) lets the chosen add screen open before the caller types into it.
		run(100);
	}

	static void type(MainActivity main, int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	static String toast() {
		// String.valueOf turns a missing toast into the text "null", so callers can call equals on
		// the result without a null check.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The phone's Wi-Fi: connected to ssid, and the networks a scan finds. */
	static void wifi(String ssid, int freq, ScanResult... scan) {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Builds a WifiInfo with a fixed BSSID, the scan results, and a connected Wi-Fi
		// NetworkInfo, so the app sees the phone on ssid at freq.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:11:22:33:44:55");
		shadowOf(info).setFrequency(freq);
		shadowOf(wm).setConnectionInfo(info);
		// With no ScanResult arguments, the scan list is empty.
		shadowOf(wm).setScanResults(Arrays.asList(scan));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static ScanResult ap(String ssid, int freq) {
		// The BSSID's last digit is the SSID length mod 10. For example, "HomeNet" (7 characters)
		// gives 02:aa:bb:cc:dd:07 and "WiFi_Socket_4F2A" (16) gives ...:06, so names of different
		// lengths get different BSSIDs.
		return ShadowScanResult.newInstance(ssid, "02:aa:bb:cc:dd:0" + ssid.length() % 10, "[WPA2-PSK-CCMP][ESS]", -50, freq);
	}

	/** The phone joins the plug's AP once the app asks for it, and says so. */
	static void joinPlugAp() {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The last enabled network is set once the app enables a network; its first element is the
		// network id used below to fetch the configuration.
		waitFor("the app to join the plug's AP", () -> shadowOf(wm).getLastEnabledNetwork() != null);
		WifiConfiguration c = shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first);
		// WifiConfiguration SSIDs are wrapped in double quotes, so the prefix check includes the
		// opening quote.
		assertTrue(c.SSID, c.SSID.startsWith("\"WiFi_Socket"));
		// The quotes are stripped before the plug's SSID is reused as both the connected network
		// and the only scan result, on 2412 MHz.
		wifi(c.SSID.replace("\"", ""), 2412, ap(c.SSID.replace("\"", ""), 2412));
		// The broadcast is sent by hand because changing shadow state does not notify the app's
		// receivers.
		Intent it = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		it.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(it);
	}

	/** Names the plug in the app's naming dialog; the MAC the dialog shows. */
	static String name(String name) {
		// Requiring device_title tells the naming dialog apart from other dialogs, such as
		// progress dialogs, that may be the latest one shown.
		waitFor("the naming dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.device_title) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.device_title)).setText(name);
		// The MAC is read before the click so the caller can look it up on the account afterwards.
		String mac = ((TextView) d.findViewById(R.id.device_mac)).getText().toString();
		d.findViewById(R.id.add_terminal).performClick();
		return mac;
	}

	/** Waits for the app's message dialog to say msg, then taps its Done button. */
	static void dialogSays(String msg) {
		// Matches only a showing ProgressDialog whose message equals msg; String.valueOf keeps a
		// null message from throwing.
		waitFor("the dialog: " + msg, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
				&& msg.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static boolean onAccount(String mac, String name) {
		// This relies on the server dump writing mac immediately followed by name, with no space
		// between them.
		return cloud.dump().contains("\"mac\":\"" + mac + "\",\"name\":\"" + name + "\"");
	}

	@Test
	public void j12AddByNameAndMac() throws Exception {
		// a zone whose short name is an abbreviation (IST): the plug is sent its offset
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		MainActivity main = start();
		popup(main, R.id.pop_tv_scan);
		type(main, R.id.edit_name, "Kitchen");
		type(main, R.id.edit_mac, "a0b1c2000003");
		main.findViewById(R.id.button_add_device).performClick();
		// The message is checked right after the click, with no looper run, so the progress dialog
		// must appear synchronously.
		assertEquals(main.getString(R.string.please_press_the_button), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor("the new plug listed", () -> rows(main).toString().contains("Kitchen | Online | 22°C"));
		// The MAC was typed in lower case, and the account holds it upper-cased.
		assertTrue(onAccount("A0B1C2000003", "Kitchen"));
		// (?s) lets . match across line breaks, and the lazy .*? finds the timezone that follows
		// this plug's mac, here +05:30 for Asia/Kolkata.
		assertTrue(cloud.dump().matches("(?s).*\"mac\":\"A0B1C2000003\".*?\"timezone\":\"\\+05:30\".*"));
		// setDefault(null) makes Java take the default zone from the system again.
		TimeZone.setDefault(null);
	}

	@Test
	public void j13SmartConfig() throws Exception {
		// HomeNet at 2437 MHz is a 2.4 GHz channel, so the screen fills in the SSID itself.
		wifi("HomeNet", 2437, ap("HomeNet", 2437));
		MainActivity main = start();
		popup(main, R.id.pop_tv_search_local);
		assertEquals("HomeNet", ((TextView) main.findViewById(R.id.editTextSSID)).getText().toString());
		type(main, R.id.editTextPassword, "secret12");
		main.findViewById(R.id.buttonSmartLink).performClick();
		String mac = name("Desk lamp");
		waitFor("the new plug listed", () -> rows(main).toString().contains("Desk lamp | Online"));
		assertTrue(onAccount(mac, "Desk lamp"));
	}

	@Test
	public void wrongMacKnownMacUnknownAndOfflinePlugRefused() throws Exception {
		MainActivity main = start();
		popup(main, R.id.pop_tv_scan);
		type(main, R.id.edit_name, "Lamp");
		// An 11-character MAC and one containing the non-hex G are both refused locally with the
		// same toast.
		for (String mac : new String[] {"A0B1C200000", "A0B1C200000G"}) {
			type(main, R.id.edit_mac, mac);
			main.findViewById(R.id.button_add_device).performClick();
			assertEquals(main.getString(R.string.input_device_mac), toast());
		}
		// The next three MACs are expected to be refused in turn: as already added, as unknown to
		// the server, and as offline.
		type(main, R.id.edit_mac, "a0b1c2000001");
		main.findViewById(R.id.button_add_device).performClick();
		assertEquals(main.getString(R.string.device_has_added), toast());
		type(main, R.id.edit_mac, "A0B1C2FFFFFF");
		main.findViewById(R.id.button_add_device).performClick();
		dialogSays(main.getString(R.string.device_is_not_exist));
		type(main, R.id.edit_mac, "A0B1C2000005");
		main.findViewById(R.id.button_add_device).performClick();
		dialogSays(main.getString(R.string.device_offline_to_reg));
		// the server refuses the authorization: no success shown, nothing added
		ShadowToast.reset();
		// Calls the result handler directly with false, as a refused authorization reply from the
		// server would.
		main.AuthorResult("A0B1C2000005", "Lamp", false);
		run(300);
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(rows(main).toString().contains("Lamp"));
		assertFalse(cloud.dump().contains("\"name\":\"Lamp\""));
		// a host already waiting for its registration is not queued again
		main.addHost2ServerWhenConnected("a0b1c2000004", "Porch");
		main.addHost2ServerWhenConnected("a0b1c2000004", "Porch");
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void pickerSkips5GhzAndBlankSsidRefused() throws Exception {
		// The phone is on a 5180 MHz network; the scan holds one 2.4 GHz home AP, that 5 GHz AP
		// and a plug AP.
		wifi("Home5G", 5180, ap("HomeNet", 2437), ap("Home5G", 5180), ap("WiFi_Socket_4F2A", 2412));
		MainActivity main = start();
		popup(main, R.id.pop_tv_search_local);
		waitFor("the 5 GHz prompt", () -> toast().equals(main.getString(R.string.wifi5g_prompt)));
		main.findViewById(R.id.editTextSSID).performClick();
		waitFor("the picker", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.wifi_ap_list) != null);
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.wifi_ap_list);
		assertEquals("HomeNet", list.getAdapter().getItem(0));
		// Only HomeNet remains in the picker: the 5 GHz AP and the WiFi_Socket AP are left out.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals("HomeNet", ((TextView) main.findViewById(R.id.editTextSSID)).getText().toString());
		// AP mode (a WiFi_Socket AP is in sight): SSID and password must not be blank
		((TextView) main.findViewById(R.id.editTextSSID)).setText("");
		type(main, R.id.editTextPassword, "secret12");
		main.findViewById(R.id.buttonSmartLink).performClick();
		// run(50) gives the click's handling time to show its toast before it is read.
		run(50);
		assertEquals(main.getString(R.string.blank_ssid), toast());
		((TextView) main.findViewById(R.id.editTextSSID)).setText("HomeNet");
		// A single space counts as a blank password.
		type(main, R.id.editTextPassword, " ");
		main.findViewById(R.id.buttonSmartLink).performClick();
		run(50);
		assertEquals(main.getString(R.string.blank_pwd), toast());
	}
}
