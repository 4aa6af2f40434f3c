/*
 * Holds a query_device string, an int online value, an account and a nickname, each read and
 * written through accessors that check nothing.
 */
package com.calretec.smarthome.bean;

public class QueryDevice {
	String query_device;
	int online;
	String account;
	String nickname;
	
	public void setQuery_device(String strmac) {
		query_device = strmac;
	}
	
	public void setOnline(int onlineState) {
		online = onlineState;
	}

	public String getQuery_device() {
		return query_device;
	}
	
	public int getOnline() {
		return online;
	}

	public void setAccount(String value) {
		account = value;
	}

	public void setNickname(String value) {
		nickname = value;
	}


	/**
	 * Spelled getNickName with a capital N, so callers must use that name.
	 */
	public String getNickName() {
		return nickname;
	}

	public String getAccount() {
		return account;
	}
	
}
