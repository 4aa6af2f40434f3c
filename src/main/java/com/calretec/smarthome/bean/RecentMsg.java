/*
 * Holds three strings, account, mac and history, exactly as given; history is a single string, not
 * a list.
 */
package com.calretec.smarthome.bean;

public class RecentMsg {
	String account;
	String mac;
	String history;
	
	public void setAccount(String accountName) {
		this.account = accountName;
	}
	public String getAccount() {
		return account;
	}
	public void setMac(String macAddress) {
		this.mac = macAddress;
	}
	public String getMac() {
		return mac;
	}

	public void setHistory(String historyText) {
		history = historyText;
	}
	public String getHistory() {
		return history;
	}
}
