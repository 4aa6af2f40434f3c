/*
 * start launches MainActivity with the servers up, prints the device list rows to standard output
 * and checks both rows' name, state, temperature and switch. probeFailureOpensMainWithoutLogin
 * logs in once so the hosts are stored, then stops the servers and starts a fresh process. The
 * relaunch must open without login and show the stored hosts as offline.
 */
package com.calretec.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretec.smart.ClientPreference;
import com.calretec.smarthome.activity.MainActivity;

import org.junit.Test;

import java.util.List;

/** J1: launch and auto-login. Also the start command (see README), which prints the device list. */
public class LaunchTest extends AppTest {

	@Test
	public void start() throws Exception {
		startStandIns();
		phone();
		MainActivity main = launch();
		waitFor("the hosts with their states", () -> rows(main).toString().contains("19°C"));
		List<String> rows = rows(main);
		System.out.println("Device list:");
		for (String row : rows)
			System.out.println("  " + row);
		assertEquals(2, rows.size());
		// " +" accepts one or more spaces before the switch state.
		assertTrue(rows.toString(), rows.get(0).matches("Living room \\| Online \\| 24°C +On"));
		assertTrue(rows.toString(), rows.get(1).matches("Bedroom \\| Online \\| 19°C +Off"));
	}

	@Test
	public void probeFailureOpensMainWithoutLogin() throws Exception {
		startStandIns();
		phone();
		MainActivity first = launch();
		waitFor("the first login's hosts", () -> rows(first).size() == 2);
		// The first activity is finished and the servers stopped before the new process, so the
		// relaunch cannot reach them.
		first.finish();
		stopStandIns();
		freshProcess();

		MainActivity main = launch();
		assertFalse(ClientPreference.getInstance(main).has_login);
		waitFor("the stored hosts", () -> rows(main).size() == 2);
		assertTrue(rows(main).toString(), rows(main).get(0).startsWith("Living room | Offline"));
	}
}
