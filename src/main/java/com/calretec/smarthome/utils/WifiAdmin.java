/*
 * Wraps one process-wide WifiManager taken from the application context. It is created on the
 * first getInstance call that has a context and a Wi-Fi service, and is kept after that. Callers
 * use it to switch Wi-Fi on, start a scan and read the results, read the current SSID and BSSID,
 * and drop the connection. connectBSSID joins a network: it removes any saved network with the
 * same SSID, adds a new configuration and enables it.
 */
package com.calretec.smarthome.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi helpers over WifiManager: scan, current connection, and joining an access point (the
 * plug's "WiFi_Socket" AP) by SSID and BSSID.
 */
public class WifiAdmin {

	private static WifiAdmin instance = null;
	private WifiManager mWifiManager;

	private WifiAdmin(WifiManager wm) {
		mWifiManager = wm;
	}

	// null when the device has no Wi-Fi
	public static synchronized WifiAdmin getInstance(Context ctx) {
		// A later call retries when an earlier one had a null context or got no WifiManager. Once
		// the instance is set, it is returned whatever context is passed.
		if (instance == null && ctx != null) {
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				instance = new WifiAdmin(wm);
			}
		}
		return instance;
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	// SSID without the quotes, null when not connected
	public String getConnectionSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String strSsid = info.getSSID();
		// The platform wraps a readable SSID in double quotes. Only a fully quoted value is
		// stripped, so "\"home\"" becomes "home", while an unquoted value comes back as it is.
		if (strSsid.length() >= 2 && strSsid.startsWith("\"") && strSsid.endsWith("\"")) {
			strSsid = strSsid.substring(1, strSsid.length() - 1);
		}
		return strSsid;
	}

	public String getConnectionBSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getBSSID();
	}

	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	public void disCurConnection() {
		mWifiManager.disconnect();
	}

	/**
	 * Adds a network for ssid/bssid (WPA, WEP or open, from the scan's capabilities) and
	 * connects to it; the result shows later as a NETWORK_STATE_CHANGED broadcast.
	 */
	public boolean connectBSSID(String ssid, String bssid, String capabilities, String pwd) {
		if (ssid == null) {
			return false;
		}
		// WifiConfiguration keeps SSIDs quoted, so the quoted form is used both to match saved
		// networks and for the new entry.
		String strQuoted = "\"" + ssid + "\"";
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		// Every saved entry with the same SSID is removed first, so the security type and password
		// set below are the ones used; a null list skips this step.
		for (int i = 0; configs != null && i < configs.size(); i++) {
			if (strQuoted.equals(configs.get(i).SSID)) {
				mWifiManager.removeNetwork(configs.get(i).networkId);
			}
		}

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = strQuoted;
		if (bssid != null && bssid.length() > 0) {
			config.BSSID = bssid;
		}
		String caps = capabilities == null ? "" : capabilities;
		// The match is on substrings of the scan's capabilities: "[WPA2-PSK-CCMP][ESS]" contains
		// "WPA" and takes the PSK branch. A null or empty string gives an open network.
		if (caps.contains("WPA")) {
			config.preSharedKey = "\"" + (pwd == null ? "" : pwd) + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else if (caps.contains("WEP")) {
			// The WEP key goes in quoted, and both open and shared authentication are allowed.
			config.wepKeys[0] = "\"" + (pwd == null ? "" : pwd) + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		int netId = mWifiManager.addNetwork(config);
		// -1 is addNetwork's failure value, and nothing is enabled in that case.
		if (netId == -1) {
			return false;
		}
		// Passing true disables the other networks so the device turns to this one, and reconnect
		// asks it to connect now. The returned value only says whether enabling was accepted.
		boolean ok = mWifiManager.enableNetwork(netId, true);
		mWifiManager.reconnect();
		return ok;
	}
}
