/*
 * Exercises the licence screens. licences() walks from the device list to the first plug, its
 * settings and the licence list, waiting each time for SmartFragmentManager's current fragment to
 * change type. licenceRows renders each list row as a string, and cloudLicences flattens the first
 * account's licences from cloud.dump(), so each step is checked on screen and on the server.
 * Clicks go through checkedPerformClick, which refuses views that are disabled or not shown.
 * holdAdd and pick drive the count's press-and-hold repeat and the date pickers.
 */
package com.calretec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.fragment.AddLicenseFragment;
import com.calretec.smarthome.fragment.DetailFragment;
import com.calretec.smarthome.fragment.LicenseManagerFragment;
import com.calretec.smarthome.fragment.SettingsFragment;
import com.calretec.smarthome.fragment.SmartFragmentManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J21: the licence list, add, edit and delete, and the rules of the licence form. */
@Config(qualifiers = "h640dp")
public class LicenceTest extends AppTest {

	/** The device list → a plug → settings → licences. */
	static MainActivity licences() throws Exception {
		startStandIns();
		phone();
		MainActivity main = launch();
		waitFor("the hosts", () -> rows(main).toString().contains("19°C"));
		// Row 0 is the first plug. The add button in its action bar opens that plug's settings.
		tapRow(main, R.id.device_lv_contents, 0);
		waitFor("the plug's page", () -> top() instanceof DetailFragment);
		tap(main, R.id.actionbar_tv_add);
		waitFor("the settings", () -> top() instanceof SettingsFragment);
		tapRow(main, R.id.lv_settings, 0);
		waitFor("the licence list", () -> top() instanceof LicenseManagerFragment);
		return main;
	}

	static Object top() {
		return SmartFragmentManager.getInstance().getCurrentFragment();
	}

	/** The licence rows as drawn: name | code and password | start - end | count. */
	static List<String> licenceRows(MainActivity main) {
		List<String> rows = new ArrayList<>();
		ListView lv = (ListView) main.findViewById(R.id.lv_message);
		// A missing list gives an empty result, not an exception.
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			rows.add(text(v, R.id.license_name) + " | " + text(v, R.id.check_block) + " | " + text(v, R.id.start)
					+ " - " + text(v, R.id.end) + " | " + text(v, R.id.license_count));
		}
		return rows;
	}

	/** The stand-in's licences of the sample account: name/count/start/end/host ids; */
	static String cloudLicences() {
		StringBuilder sb = new StringBuilder();
		// Reads only accounts[0]. Host ids are joined with no separator, so hosts 1 and 2 give
		// "12".
		for (JsonElement e : JsonParser.parseString(cloud.dump()).getAsJsonObject().getAsJsonArray("accounts").get(0)
				.getAsJsonObject().getAsJsonArray("licences")) {
			JsonObject l = e.getAsJsonObject();
			sb.append(l.get("slave_name").getAsString() + "/" + l.get("shouquanshu").getAsString() + "/"
					+ l.get("start_time").getAsString() + "/" + l.get("end_time").getAsString() + "/");
			for (JsonElement h : l.getAsJsonArray("shouquan_hosts"))
				sb.append(h.getAsJsonObject().get("shouquan_host_id").getAsString());
			sb.append(";");
		}
		return sb.toString();
	}

	static void tap(MainActivity main, int id) {
		click(main.findViewById(id));
	}

	static void click(View v) {
		// Robolectric's checked click throws on a disabled or hidden view. A refused add therefore
		// has to come from the app, not from a dead button.
		shadowOf(v).checkedPerformClick();
	}

	static View row(MainActivity main, int list, int pos) {
		// getChildAt counts laid-out children, not adapter positions, and returns null for a row
		// that is not laid out.
		return ((ListView) main.findViewById(list)).getChildAt(pos);
	}

	static void type(MainActivity main, int id, String s) {
		((EditText) main.findViewById(id)).setText(s);
	}

	static String field(MainActivity main, int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	/** Taps a date field and picks that day in its picker. */
	static void pick(MainActivity main, int field, int y, int m, int d) {
		tap(main, field);
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are 0-based, so pick(…, 2030, 6, 30) sets June 30. The looper is then
		// idled so the field is updated.
		dlg.getDatePicker().updateDate(y, m - 1, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the count's + down until it repeats up to at least min; returns the count. */
	static String holdAdd(MainActivity main, int min) {
		View v = main.findViewById(R.id.add_count);
		long t = SystemClock.uptimeMillis();
		// A DOWN with no UP leaves the button held. UP is sent only once the field reaches min,
		// and the 300 ms run lets the repeat stop, so the returned count can be above min.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor("the count to repeat up to " + min, () -> Integer.parseInt(field(main, R.id.edt_count)) >= min);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		run(300);
		return field(main, R.id.edt_count);
	}

	static String today() {
		// Formatted in the default time zone. The tests expect an untouched start date to be
		// today.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void listAddEditDelete() throws Exception {
		MainActivity main = licences();
		// The sample account's one licence, Guest, with a count of 2.
		assertEquals("[Guest | Check code: 246810---Password: guest1 | 2024-01-01 - 2074-01-01 | 2]", licenceRows(main).toString());

		tap(main, R.id.actionbar_tv_add);
		waitFor("the add page", () -> top() instanceof AddLicenseFragment);
		type(main, R.id.license_name, "Nanny");
		type(main, R.id.license_pwd, "nanny9");
		type(main, R.id.edt_count, "1");
		// The count starts at 1 and is held until it reaches at least 3. The exact result is kept
		// for the later checks.
		String count = holdAdd(main, 3);
		for (int i = 0; i < 2; i++)
			click(row(main, R.id.host_list, i).findViewById(R.id.checkbox));
		pick(main, R.id.end_value, 2030, 6, 30);
		tap(main, R.id.add_license);
		waitFor("the new licence listed", () -> licenceRows(main).size() == 2);
		assertTrue(licenceRows(main).get(1), licenceRows(main).get(1).matches(
				"Nanny \\| Check code: \\d{6}---Password: nanny9 \\| " + today() + " - 2030-06-30 \\| " + count));
		// The cloud keeps dates with a 00:00:00 time, and the start defaults to today.
		assertTrue(cloudLicences(), cloudLicences().endsWith(";Nanny/" + count + "/" + today() + " 00:00:00/2030-06-30 00:00:00/12;"));

		tapRow(main, R.id.lv_message, 1);
		waitFor("the edit page", () -> top() instanceof AddLicenseFragment);
		// The edit page opens with the saved count filled in.
		assertEquals(count, field(main, R.id.edt_count));
		String edited = holdAdd(main, Integer.parseInt(count) + 2);
		pick(main, R.id.end_value, 2031, 12, 31);
		tap(main, R.id.add_license);
		waitFor("the edit listed", () -> licenceRows(main).size() == 2
				&& licenceRows(main).get(1).endsWith(today() + " - 2031-12-31 | " + edited));
		assertTrue(cloudLicences(), cloudLicences().endsWith(";Nanny/" + edited + "/" + today() + " 00:00:00/2031-12-31 00:00:00/12;"));

		// The dialog names the licence. Confirming leaves only Guest, with host id 1.
		click(row(main, R.id.lv_message, 1).findViewById(R.id.delete));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete Nanny license", shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the licence deleted", () -> licenceRows(main).size() == 1);
		assertEquals("Guest/2/2024-01-01 00:00:00/2074-01-01 00:00:00/1;", cloudLicences());
	}

	@Test
	public void passwordCountAndDateRules() throws Exception {
		MainActivity main = licences();
		String before = cloudLicences();
		tap(main, R.id.actionbar_tv_add);
		waitFor("the add page", () -> top() instanceof AddLicenseFragment);
		type(main, R.id.license_name, "Nanny");
		type(main, R.id.edt_count, "1");
		// Only host row 0 is ticked.
		click(row(main, R.id.host_list, 0).findViewById(R.id.checkbox));
		// row 0's view bound again to row 1, as a scrolled list does, leaves row 1 unticked
		ListView hosts = (ListView) main.findViewById(R.id.host_list);
		hosts.getAdapter().getView(1, hosts.getAdapter().getView(0, null, hosts), hosts);
		assertFalse(((CheckBox) hosts.getAdapter().getView(1, null, hosts).findViewById(R.id.checkbox)).isChecked());
		// Three password characters disable add and four enable it. A count of 0 disables it
		// again.
		type(main, R.id.license_pwd, "abc");
		assertFalse(main.findViewById(R.id.add_license).isEnabled());
		type(main, R.id.license_pwd, "abcd");
		assertTrue(main.findViewById(R.id.add_license).isEnabled());
		type(main, R.id.edt_count, "0");
		assertFalse(main.findViewById(R.id.add_license).isEnabled());
		type(main, R.id.edt_count, "1");
		// a quick tap on + (released before its repeat starts) stops repeating
		View add = main.findViewById(R.id.add_count);
		// Three down-up pairs, each with no time between them. The count read after 300 ms must
		// not change over the next 600 ms, so no repeat keeps going.
		for (int i = 0; i < 3; i++) {
			long t = SystemClock.uptimeMillis();
			add.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			add.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		}
		run(300);
		String tapped = field(main, R.id.edt_count);
		run(600);
		assertEquals(tapped, field(main, R.id.edt_count));
		type(main, R.id.edt_count, "1");

		// A start date of 2090-01-01 becomes the end picker's minimum date. The add that follows
		// is refused, and the cloud keeps its licences unchanged.
		pick(main, R.id.start_value, 2090, 1, 1);
		tap(main, R.id.end_value);
		DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2090-01-01").getTime(), end.getDatePicker().getMinDate());
		end.dismiss();
		tap(main, R.id.add_license);
		waitFor("the refusal", () -> main.getString(R.string.add_license_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, cloudLicences());

		tap(main, R.id.actionbar_tv_back);
		waitFor("the list", () -> top() instanceof LicenseManagerFragment);
		tapRow(main, R.id.lv_message, 0);
		waitFor("the edit page", () -> top() instanceof AddLicenseFragment);
		// On the edit page a count of 0 is refused at once, with a toast, and focus moves to the
		// count field.
		type(main, R.id.edt_count, "0");
		tap(main, R.id.add_license);
		assertEquals(main.getString(R.string.count_is_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(main.findViewById(R.id.edt_count).isFocused());
		type(main, R.id.edt_count, "2");
		// With a valid count and a 2080 start, the update is refused and the cloud stays as
		// before.
		pick(main, R.id.start_value, 2080, 1, 1);
		tap(main, R.id.add_license);
		waitFor("the refusal", () -> main.getString(R.string.update_license_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, cloudLicences());
	}
}
