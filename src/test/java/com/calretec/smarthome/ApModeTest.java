/*
 * Covers adding a plug through its own WiFi_Socket access point and pointing a plug at a chosen
 * server, using AddPlugTest's helpers to set Wi-Fi, join the plug's AP and name the plug. The
 * flows click through MainActivity's add popup and let joinPlugAp answer the app's network switch.
 * They then check the cloud server's dump, the server address the plug device recorded, and
 * ClientPreference. The last test swaps the plug device for a socket that reads commands but never
 * answers, to show that the back button does not wait on it.
 */
package com.calretec.smarthome;

import static com.calretec.smarthome.AddPlugTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.fragment.AILinkFragment;
import com.calretec.smarthome.fragment.SmartFragmentManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlugDevice;

/** J14 (provisioning through the plug's AP), J15 (pointing a plug at a server) and their rules. */
public class ApModeTest extends AppTest {

	@Test
	public void j14ProvisionThroughPlugAp() throws Exception {
		// A WiFi_Socket AP in the scan makes the app take the AP path after SmartLink, so
		// joinPlugAp must see it switch to that network.
		wifi("HomeNet", 2437, ap("HomeNet", 2437), ap("WiFi_Socket_4F2A", 2412));
		MainActivity main = AddPlugTest.start();
		popup(main, R.id.pop_tv_search_local);
		type(main, R.id.editTextPassword, "secret12");
		main.findViewById(R.id.buttonSmartLink).performClick();
		joinPlugAp();
		String mac = name("Heater");
		waitFor("the new plug listed", () -> rows(main).toString().contains("Heater | Online"));
		assertTrue(onAccount(mac, "Heater"));
	}

	@Test
	public void j15PointPlugAtServer() throws Exception {
		wifi("HomeNet", 2437, ap("HomeNet", 2437), ap("WiFi_Socket_4F2A", 2412));
		MainActivity main = AddPlugTest.start();
		popup(main, R.id.pop_tv_set_wifi_and_server);
		String ip = System.getProperty("smart.device_server");
		type(main, R.id.new_server_ip, ip);
		main.findViewById(R.id.test_server).performClick();
		// A successful server test disables the IP field, so its disabled state marks that the
		// test has finished.
		waitFor("the server test", () -> !main.findViewById(R.id.new_server_ip).isEnabled());
		assertEquals(main.getString(R.string.server_connect_success), toast());
		type(main, R.id.editTextPassword, "secret12");
		main.findViewById(R.id.buttonSmartLink).performClick();
		joinPlugAp();
		String mac = name("Fan");
		waitFor("the plug on the account", () -> onAccount(mac, "Fan"));
		// Both the plug and the app's stored host server must hold the typed address.
		assertEquals(ip, plug.getServer());
		assertEquals(ip, ClientPreference.getInstance(main).getHostServer());
		// Going back shows the device list, where the new plug must appear.
		main.findViewById(R.id.actionbar_tv_back).performClick();
		waitFor("the new plug listed", () -> rows(main).toString().contains("Fan | Online"));
	}

	@Test
	public void serverAddressTestAndBlankWifiRefused() throws Exception {
		wifi("HomeNet", 2437, ap("HomeNet", 2437));
		MainActivity main = AddPlugTest.start();
		popup(main, R.id.pop_tv_set_wifi_and_server);
		// 300 is out of range for an IPv4 octet. SmartLink and the test button both refuse it with
		// input_server, and the test button stays enabled.
		type(main, R.id.new_server_ip, "300.1.2.3");
		main.findViewById(R.id.buttonSmartLink).performClick();
		assertEquals(main.getString(R.string.input_server), toast());
		main.findViewById(R.id.test_server).performClick();
		assertEquals(main.getString(R.string.input_server), toast());
		assertTrue(main.findViewById(R.id.test_server).isEnabled());
		// A well-formed loopback address that the test expects to fail to connect; the failure
		// re-enables both the button and the field.
		type(main, R.id.new_server_ip, "127.0.0.254");
		main.findViewById(R.id.test_server).performClick();
		waitFor("the failed server test", () -> main.findViewById(R.id.test_server).isEnabled());
		assertEquals(main.getString(R.string.netwok_exception), toast());
		assertTrue(main.findViewById(R.id.new_server_ip).isEnabled());
		type(main, R.id.editTextSSID, "");
		type(main, R.id.editTextPassword, "secret12");
		main.findViewById(R.id.buttonSmartLink).performClick();
		run(50);
		assertEquals(main.getString(R.string.blank_ssid), toast());
		type(main, R.id.editTextSSID, "HomeNet");
		type(main, R.id.editTextPassword, "");
		main.findViewById(R.id.buttonSmartLink).performClick();
		run(50);
		assertEquals(main.getString(R.string.blank_pwd), toast());
	}

	@Test
	public void manualAddOnAiLinkIsNotFollowedByTimeout() throws Exception {
		wifi("HomeNet", 2437, ap("HomeNet", 2437));
		MainActivity main = AddPlugTest.start();
		popup(main, R.id.pop_tv_search_local);
		type(main, R.id.device_name, "Office plug");
		type(main, R.id.device_mac, "A0B1C2000003");
		main.findViewById(R.id.manual_add_dev).performClick();
		waitFor("the plug added", () -> toast().equals(main.getString(R.string.add_device_success)));
		assertTrue(onAccount("A0B1C2000003", "Office plug"));
		// Moving the looper clock 31 s on lets any pending add timeout fire; no timeout toast must
		// appear, and the screen stays AILinkFragment.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(toast().equals(main.getString(R.string.add_device_timeout)));
		assertTrue(SmartFragmentManager.getInstance().getCurrentFragment() instanceof AILinkFragment);
	}

	@Test
	public void leavingWhileThePlugHasNotAnsweredIsAtOnce() throws Exception {
		wifi("HomeNet", 2437, ap("HomeNet", 2437), ap("WiFi_Socket_4F2A", 2412));
		MainActivity main = AddPlugTest.start();
		// a plug that takes the app's command and has not answered it yet
		plug.stop();
		ServerSocket silent = new ServerSocket();
		// setReuseAddress lets the bind succeed even if the stopped listener's port is still
		// lingering.
		silent.setReuseAddress(true);
		silent.bind(new InetSocketAddress(System.getProperty("smart.plug_ap"), PlugDevice.AP_PORT));
		List<Socket> taken = new CopyOnWriteArrayList<>();
		StringBuffer heard = new StringBuffer();
		Thread listen = new Thread(() -> {
			try {
				// Each accepted connection is kept open and only its first read is recorded; the
				// loop ends when close makes accept throw.
				while (true) {
					Socket s = silent.accept();
					taken.add(s);
					byte[] b = new byte[1024];
					int n = s.getInputStream().read(b);
					// Math.max maps a -1 end-of-stream read to an empty string instead of a
					// negative length.
					heard.append(new String(b, 0, Math.max(n, 0)));
				}
			} catch (IOException e) {
				// closed
			}
		});
		listen.start();
		try {
			// J14: +CONFIG sent, no answer yet
			popup(main, R.id.pop_tv_search_local);
			type(main, R.id.editTextPassword, "secret12");
			main.findViewById(R.id.buttonSmartLink).performClick();
			joinPlugAp();
			waitFor("the +CONFIG command", () -> heard.toString().contains("+CONFIG:"));
			assertTrue("AILinkFragment left at once", leaveAtOnce(main, taken));
			// J15: +SERVER sent, no answer yet
			popup(main, R.id.pop_tv_set_wifi_and_server);
			type(main, R.id.new_server_ip, System.getProperty("smart.device_server"));
			type(main, R.id.editTextPassword, "secret12");
			main.findViewById(R.id.buttonSmartLink).performClick();
			waitFor("the +SERVER command", () -> heard.toString().contains("+SERVER:"));
			assertTrue("SetIpFragment left at once", leaveAtOnce(main, taken));
		} finally {
			// Closing the server socket ends the listen loop. The accepted sockets are closed
			// before join, and the plug device is restarted for later tests in this JVM.
			silent.close();
			for (Socket s : taken) {
				s.close();
			}
			listen.join();
			plug.start(System.getProperty("smart.plug_ap"));
		}
	}

	/** Taps back; the silent plug hangs up after 3 s. True if the screen was left before that. */
	static boolean leaveAtOnce(MainActivity main, List<Socket> taken) throws Exception {
		// hangUp closes the accepted sockets after 3 s, which would release an app that was
		// waiting for a reply.
		Thread hangUp = new Thread(() -> {
			try {
				Thread.sleep(3000);
				for (Socket s : taken) {
					s.close();
				}
			} catch (Exception e) {
				// left in time
			}
		});
		hangUp.start();
		long start = System.nanoTime();
		main.findViewById(R.id.actionbar_tv_back).performClick();
		run(100);
		// The 2 s limit is below the 3 s hang-up, so a back press that waited for the socket to
		// close fails this check.
		boolean atOnce = System.nanoTime() - start < 2_000_000_000L;
		// The interrupt ends the sleep early, so the sockets stay open for the next step of the
		// caller.
		hangUp.interrupt();
		hangUp.join();
		return atOnce;
	}
}
