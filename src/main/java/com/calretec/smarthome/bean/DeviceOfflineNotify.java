/*
 * Pairs an int online flag with a device MAC. Both are stored unchanged.
 */
package com.calretec.smarthome.bean;

public class DeviceOfflineNotify {
	int online;
	String mac;
	
	public void setOnline(int on) {
		online = on;
	}
	public int getOnline() {
		return online;
	}
	public void setMac(String strMac) {
		mac = strMac;
	}
	public String getMac() {
		return mac;
	}
}
