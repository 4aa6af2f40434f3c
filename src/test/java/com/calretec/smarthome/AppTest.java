package com.calretec.smarthome;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.GCMIntentService;
import com.calretec.smart.R;
import com.calretec.smarthome.base.DevicesManager;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.LocalNotifyManager;
import com.calretec.smarthome.fragment.SmartFragmentManager;
import com.calretec.smarthome.utils.WifiAdmin;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.PlugDevice;

/**
 * Test helpers: the stand-ins on the test host (127.0.0.1) from stubs/sample-data.json, a phone's setup, and waits
 * that run the main looper while the app's threads talk to the stand-ins. Each test class runs in
 * its own JVM (see the pom); within a class, freshProcess() empties the app's singletons.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	public static final String DEVICE_ID = "860000000000001";
	static CloudServer cloud;
	static PlugDevice plug;

	/** Each test is a fresh app process: the app's singletons start empty. */
	@Before
	public void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] {ClientPreference.class, HomeServerSocket.class, LocalNotifyManager.class,
				SmartFragmentManager.class, DevicesManager.class, WifiAdmin.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		GCMIntentService.isRunning = false;
	}

	/** Closes this test's socket to the cloud stand-in. */
	@After
	public void closeSocket() {
		HomeServerSocket.getInstance().Logout();
	}

	/** Starts the cloud and plug stand-ins, once per JVM. */
	public static void startStandIns() throws Exception {
		if (cloud == null) {
			cloud = new CloudServer("stubs/sample-data.json");
			cloud.start(System.getProperty("smart.device_server"));
			plug = new PlugDevice(Arrays.asList("A0B1C2000004", "A0B1C2000005"));
			plug.onProvisioned = cloud::plugOnline;
			plug.start(System.getProperty("smart.plug_ap"));
		}
	}

	public static void stopStandIns() {
		if (cloud != null) {
			cloud.stop();
			plug.stop();
			cloud = null;
		}
	}

	/** What a phone gives the app: a device id, READ_PHONE_STATE granted (the network is connected by default). */
	public static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
	}

	/** Runs the main looper, in steps of 20 ms of its clock and of real time, until cond holds. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for ms milliseconds. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Launches WelcomeActivity as the launcher does and follows it to the MainActivity it starts. */
	public static MainActivity launch() {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent[] next = new Intent[1];
		waitFor("WelcomeActivity to start MainActivity", () -> (next[0] = shadowOf(welcome.get()).getNextStartedActivity()) != null);
		return follow(next[0], MainActivity.class);
	}

	/** Starts the activity the app asked for with that intent. */
	public static <T extends Activity> T follow(Intent it, Class<T> cls) {
		if (!cls.getName().equals(it.getComponent().getClassName()))
			fail("expected " + cls.getSimpleName() + " but the app started " + it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** The device list's rows as they are drawn: name, online text, state text. */
	public static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.device_lv_contents);
		List<String> rows = new ArrayList<>();
		if (lv == null || lv.getAdapter() == null)
			return rows;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v;
			try {
				v = lv.getAdapter().getView(i, null, lv);
			} catch (IndexOutOfBoundsException e) { // the socket thread shortened the list meanwhile: read it again
				return rows(a);
			}
			rows.add(text(v, R.id.item_tv_name) + " | " + text(v, R.id.online_state) + " | " + text(v, R.id.item_tv_state).trim());
		}
		return rows;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps row pos of the list with that id. */
	public static void tapRow(Activity a, int listId, int pos) {
		ListView lv = (ListView) a.findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		run(50);
	}

	/** From the device list: the host in that row, then DetailFragment's settings icon. */
	public static void openSettings(Activity main, int row) {
		tapRow(main, R.id.device_lv_contents, row);
		main.findViewById(R.id.actionbar_tv_add).performClick();
		run(50);
	}
}
