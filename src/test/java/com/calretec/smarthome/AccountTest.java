/*
 * Drives the sign-in, registration and account-switch screens through Robolectric against the test
 * cloud server, checking each accepted path and each refusal. Most tests begin either at
 * signScreen, where WelcomeActivity's device-id login fails and the app starts SignActivity, or at
 * settingsOfFirstHost, which opens the first host's settings list in MainActivity. Each step types
 * into views and clicks, then calls waitFor or run to pump the paused main looper while the app's
 * threads reach the server. Results are read back from ClientPreference, toasts, dialogs, the
 * device list rows and the server's dump.
 */
package com.calretec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.activity.RegisterActivity;
import com.calretec.smarthome.activity.SignActivity;
import com.calretec.smarthome.activity.WelcomeActivity;
import com.calretec.smarthome.base.DevicesManager;
import com.calretec.smarthome.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

/** J2 sign in, J3 register, J17 switch account and exit, and the checks they rest on. */
public class AccountTest extends AppTest {
	/**
	 * Typed as the account in the sign-in and switch dialogs, and set as the phone's device id in
	 * signScreen.
	 */
	static final String ALICE = "13800138000";

	/** A phone whose device-id login the stand-in refuses (its id is Alice's number): Welcome opens SignActivity. */
	static SignActivity signScreen() throws Exception {
		startStandIns();
		phone();
		Context app = RuntimeEnvironment.getApplication();
		// phone() has just set DEVICE_ID, and this call overrides it, so the order matters.
		// Swapped, the device id that logs in would remain, and Welcome would go to MainActivity
		// as it does in launch().
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(ALICE);
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// follow fails the test if the started intent names any class other than SignActivity.
		return follow(next(w, "the sign-in screen"), SignActivity.class);
	}

	static Intent next(Activity a, String what) {
		// A one-element array lets the lambda store the intent it polls, because a local captured
		// by a lambda must be effectively final.
		Intent[] it = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so a later call sees only
		// activities started after this one.
		waitFor(what, () -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
		return it[0];
	}

	/**
	 * Replaces the text without moving focus, so the focus checks in the tests see only focus the
	 * activity itself requests.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * The tests use this to tell which field validation rejected, because they expect the activity
	 * to move focus to the offending field.
	 */
	static boolean focused(Activity a, int id) {
		return a.findViewById(id).isFocused();
	}

	static MainActivity settingsOfFirstHost() throws Exception {
		startStandIns();
		phone();
		MainActivity main = launch();
		// Waiting for exactly two rows ensures the list is filled before openSettings taps row 0.
		waitFor("the hosts", () -> rows(main).size() == 2);
		openSettings(main, 0);
		return main;
	}

	@Test
	public void j2SignIn() throws Exception {
		SignActivity sign = signScreen();
		type(sign, R.id.account, ALICE);
		type(sign, R.id.password, "123456");
		sign.findViewById(R.id.btn_signin).performClick();
		MainActivity main = follow(next(sign, "MainActivity"), MainActivity.class);
		// rows() joins the name and online text with " | ", which gives the row text "Office |
		// Online".
		waitFor("Alice's host online", () -> rows(main).toString().contains("Office | Online"));
		assertEquals(ALICE, ClientPreference.getInstance(main).getCurrentAccount());
	}

	@Test
	public void signInRefusals() throws Exception {
		SignActivity sign = signScreen();
		assertFalse("the refused device login is no login", ClientPreference.getInstance(sign).has_login);
		// With an empty account the click must leave focus on the account field.
		sign.findViewById(R.id.btn_signin).performClick();
		assertTrue(focused(sign, R.id.account));
		type(sign, R.id.account, "12345678901");
		type(sign, R.id.password, "123456");
		// Focus is moved to the password field first, so the next check proves the activity moved
		// it back to the account field for this 11-digit number.
		sign.findViewById(R.id.password).requestFocus();
		sign.findViewById(R.id.btn_signin).performClick();
		assertTrue("not a mobile number", focused(sign, R.id.account));
		type(sign, R.id.account, ALICE);
		type(sign, R.id.password, "");
		sign.findViewById(R.id.btn_signin).performClick();
		assertTrue(focused(sign, R.id.password));
		// The number and password are now well formed, so the request reaches the server, and its
		// refusal comes back as a toast.
		type(sign, R.id.password, "654321");
		sign.findViewById(R.id.btn_signin).performClick();
		waitFor("the refusal", () -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
		// run(100) gives any late reply handling time to start an activity before the null check.
		run(100);
		assertNull(shadowOf(sign).getNextStartedActivity());
		// After a refused login the current account is the empty string.
		assertEquals("", ClientPreference.getInstance(sign).getCurrentAccount());
	}

	@Test
	public void j3Register() throws Exception {
		SignActivity sign = signScreen();
		sign.findViewById(R.id.btn_register).performClick();
		// The intent is read at once, with no wait, so the register tap must start
		// RegisterActivity synchronously.
		RegisterActivity reg = follow(shadowOf(sign).getNextStartedActivity(), RegisterActivity.class);
		// A 10-digit number together with mismatched passwords: the number is checked first, so
		// focus lands on the phone field.
		type(reg, R.id.phone_edt_number, "1390013900");
		type(reg, R.id.register_edt_nickname, "Bob");
		type(reg, R.id.register_edt_psw, "secret");
		type(reg, R.id.register_edt_repsw, "secreT");
		reg.findViewById(R.id.register_edt_repsw).requestFocus();
		reg.findViewById(R.id.register_btn_register).performClick();
		assertTrue("not a mobile number", focused(reg, R.id.phone_edt_number));
		type(reg, R.id.phone_edt_number, "13900139000");
		reg.findViewById(R.id.register_btn_register).performClick();
		// With the number fixed, the mismatch is found next, and focus goes to the first password
		// field.
		assertTrue("mismatch", focused(reg, R.id.register_edt_psw));
		type(reg, R.id.register_edt_psw, "secret2");
		type(reg, R.id.register_edt_repsw, "secret2");
		// a reply that is no server answer (a Wi-Fi sign-in page): the error is shown and register can be tapped again
		HttpServer page = HttpServer.create(new InetSocketAddress(System.getProperty("smart.device_server"), 0), 0);
		page.createContext("/", ex -> {
			byte[] b = "<html><body>Sign in to the Wi-Fi</body></html>".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		page.start();
		String url = Constants.url.LOGIN_URL;
		// LOGIN_URL is static and shared by the whole JVM, so it is pointed at the HTML server
		// only inside try and restored in finally.
		Constants.url.LOGIN_URL = "http://" + System.getProperty("smart.device_server") + ":" + page.getAddress().getPort() + "/sh.php";
		try {
			reg.findViewById(R.id.register_btn_register).performClick();
			waitFor("the error shown", () -> reg.getString(R.string.netwok_exception).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Constants.url.LOGIN_URL = url;
			page.stop(0);
		}
		// A second tap after the error shows the button is usable again; this time the request
		// goes to the restored URL.
		reg.findViewById(R.id.register_btn_register).performClick();
		MainActivity main = follow(next(reg, "MainActivity"), MainActivity.class);
		// The dump must hold these JSON fields adjacent and in this order; on failure the message
		// shows the whole dump.
		assertTrue(cloud.dump(), cloud.dump().contains("\"account\":\"13900139000\",\"password\":\"secret2\",\"nickname\":\"Bob\""));
		assertEquals("13900139000", ClientPreference.getInstance(main).getCurrentAccount());
		assertEquals("Bob", ClientPreference.getInstance(main).getNickName());
		assertTrue(ClientPreference.getInstance(main).has_login);
	}

	@Test
	public void j17SwitchAccountAndExit() throws Exception {
		MainActivity main = settingsOfFirstHost();
		// Settings row 3 opens the switch dialog, with account and password fields.
		tapRow(main, R.id.lv_settings, 3);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.account)).setText(ALICE);
		((EditText) d.findViewById(R.id.password)).setText("123456");
		d.findViewById(R.id.dg_btn_ok).performClick();
		waitFor("Alice's host online", () -> rows(main).toString().contains("Office | Online"));
		assertEquals(ALICE, ClientPreference.getInstance(main).getCurrentAccount());

		// The second switch returns to the device account through the stored-accounts popup.
		openSettings(main, 0);
		tapRow(main, R.id.lv_settings, 3);
		Dialog back = ShadowDialog.getLatestDialog();
		back.findViewById(R.id.more_account).performClick();
		ListView stored = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.account_list);
		// Stored entry 0 is expected to be the device account, and picking it fills the password
		// field with DEVICE_ID.
		stored.performItemClick(stored.getAdapter().getView(0, null, stored), 0, 0);
		assertEquals(DEVICE_ID, ((EditText) back.findViewById(R.id.password)).getText().toString());
		back.findViewById(R.id.dg_btn_ok).performClick();
		waitFor("the device account's hosts", () -> rows(main).toString().contains("Living room"));
		assertEquals(DEVICE_ID, ClientPreference.getInstance(main).getCurrentAccount());

		openSettings(main, 0);
		// Settings row 4 asks for confirmation, and its positive button makes the activity finish.
		tapRow(main, R.id.lv_settings, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// once the system destroys it, the activity no longer hears of added or deleted hosts
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		// Reads DevicesManager's mCbs list by reflection; main must have removed itself from it in
		// onDestroy.
		Field cbs = DevicesManager.class.getDeclaredField("mCbs");
		cbs.setAccessible(true);
		assertFalse(((List<?>) cbs.get(DevicesManager.getInstance())).contains(main));
	}

	@Test
	public void switchAccountRefusals() throws Exception {
		MainActivity main = settingsOfFirstHost();
		tapRow(main, R.id.lv_settings, 3);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dg_btn_ok).performClick();
		// OK with both fields empty is refused at once with the blank_account toast.
		assertEquals(main.getString(R.string.blank_account), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.account)).setText(ALICE);
		((EditText) d.findViewById(R.id.password)).setText("654321");
		d.findViewById(R.id.dg_btn_ok).performClick();
		Dialog spinner = ShadowDialog.getLatestDialog();
		// A wrong password shows a progress dialog until the reply arrives; once it closes, the
		// account must still be DEVICE_ID.
		assertTrue(spinner.isShowing());
		waitFor("the login reply", () -> !spinner.isShowing());
		run(100);
		assertEquals(DEVICE_ID, ClientPreference.getInstance(main).getCurrentAccount());

		// a switch cancelled at its spinner (Back) keeps the account when the reply comes; the
		// stored accounts open from the next switch dialog
		String nickName = ClientPreference.getInstance(main).getNickName();
		tapRow(main, R.id.lv_settings, 3);
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.account)).setText(ALICE);
		((EditText) again.findViewById(R.id.password)).setText("123456");
		again.findViewById(R.id.dg_btn_ok).performClick();
		// cancel() plays the part of Back on the progress dialog while the correct login is still
		// in flight.
		ShadowDialog.getLatestDialog().cancel();
		// getOtherAccounts turning non-empty marks that the login reply was processed, even though
		// its dialog was cancelled.
		waitFor("the login to end", () -> ClientPreference.getInstance(main).getOtherAccounts().length > 0);
		assertEquals(DEVICE_ID, ClientPreference.getInstance(main).getCurrentAccount());
		assertEquals(nickName, ClientPreference.getInstance(main).getNickName());
		tapRow(main, R.id.lv_settings, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.more_account).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}
}
