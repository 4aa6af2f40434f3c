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

import java.time.Duration;

/** J14 (provisioning through the plug's AP), J15 (pointing a plug at a server) and their rules. */
public class ApModeTest extends AppTest {

	@Test
	public void j14ProvisionThroughPlugAp() throws Exception {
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
		waitFor("the server test", () -> !main.findViewById(R.id.new_server_ip).isEnabled());
		assertEquals(main.getString(R.string.server_connect_success), toast());
		type(main, R.id.editTextPassword, "secret12");
		main.findViewById(R.id.buttonSmartLink).performClick();
		joinPlugAp();
		String mac = name("Fan");
		waitFor("the plug on the account", () -> onAccount(mac, "Fan"));
		assertEquals(ip, plug.getServer());
		assertEquals(ip, ClientPreference.getInstance(main).getHostServer());
		main.findViewById(R.id.actionbar_tv_back).performClick();
		waitFor("the new plug listed", () -> rows(main).toString().contains("Fan | Online"));
	}

	@Test
	public void serverAddressTestAndBlankWifiRefused() throws Exception {
		wifi("HomeNet", 2437, ap("HomeNet", 2437));
		MainActivity main = AddPlugTest.start();
		popup(main, R.id.pop_tv_set_wifi_and_server);
		type(main, R.id.new_server_ip, "300.1.2.3");
		main.findViewById(R.id.buttonSmartLink).performClick();
		assertEquals(main.getString(R.string.input_server), toast());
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(toast().equals(main.getString(R.string.add_device_timeout)));
		assertTrue(SmartFragmentManager.getInstance().getCurrentFragment() instanceof AILinkFragment);
	}
}
