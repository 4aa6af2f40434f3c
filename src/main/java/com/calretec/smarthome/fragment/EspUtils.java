package com.calretec.smarthome.fragment;

import android.net.wifi.WifiInfo;

import java.nio.charset.StandardCharsets;

/**
 * Wi-Fi helpers for the esptouch screens.
 */
public class EspUtils {

	/** The SSID's UTF-8 bytes without the surrounding quotes, or null when there is none. */
	public static byte[] getOriginalSsidBytes(WifiInfo info) {
		String ssid = info.getSSID();
		if (ssid == null) {
			return null;
		}
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid.getBytes(StandardCharsets.UTF_8);
	}
}
