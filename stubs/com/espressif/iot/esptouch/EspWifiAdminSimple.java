package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Stand-in replacement for the esptouch library: the connected Wi-Fi network, read from the
 * system WifiManager / ConnectivityManager.
 */
public class EspWifiAdminSimple {

	private final Context mContext;

	public EspWifiAdminSimple(Context context) {
		mContext = context;
	}

	/** The SSID without quotes, or null when not connected to Wi-Fi. */
	public String getWifiConnectedSsid() {
		WifiInfo info = connectedWifiInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** "aa:bb:cc:dd:ee:ff", or null when not connected to Wi-Fi. */
	public String getWifiConnectedBssid() {
		WifiInfo info = connectedWifiInfo();
		return info == null ? null : info.getBSSID();
	}

	public boolean is5GWifi() {
		WifiInfo info = connectedWifiInfo();
		return info != null && info.getFrequency() > 4900;
	}

	private WifiInfo connectedWifiInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (network == null || !network.isConnected()) {
			return null;
		}
		WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi == null ? null : wifi.getConnectionInfo();
	}
}
