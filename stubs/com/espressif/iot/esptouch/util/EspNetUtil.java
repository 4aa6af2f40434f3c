package com.espressif.iot.esptouch.util;

/**
 * Stand-in replacement for the esptouch library: BSSID parsing.
 */
public class EspNetUtil {

	/** "aa:bb:cc:dd:ee:ff" to 6 bytes; null (not on Wi-Fi) gives 6 zero bytes. */
	public static byte[] parseBssid2bytes(String bssid) {
		byte[] bytes = new byte[6];
		if (bssid == null) {
			return bytes;
		}
		String[] parts = bssid.split(":");
		for (int i = 0; i < 6 && i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
