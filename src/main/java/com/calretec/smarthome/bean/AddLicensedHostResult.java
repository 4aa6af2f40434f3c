/*
 * Plain holder for the result of adding a licensed host, filled and read through setters and
 * getters, with no logic beyond isSuccess. The data forms a tree: this object holds one
 * LicenseInfo in shouquan_info. That LicenseInfo holds an array of LicenseHostInfo in
 * shouquan_hosts, and each LicenseHostInfo holds an array of LicenseHostTerminal in terminals.
 * Callers should check isSuccess before reading the other fields.
 */
package com.calretec.smarthome.bean;

public class AddLicensedHostResult {
	/**
	 * Raw result text. isSuccess reads it, and getResult returns it unchanged.
	 */
	private String result;
	private String message;
	private String error;
	private String user_id;
	private String socket_key;
	
	/**
	 * Leaf of the tree: one terminal under a host. All four values are kept as strings, with no
	 * parsing or validation.
	 */
	public static class LicenseHostTerminal {
		String terminal_id;
		String terminal_name;
		String terminal_mac;
		String terminal_reg_time;
		public void setTerminal_id(String id) {
			terminal_id = id;
		}
		public String getTerminal_id() {
			return terminal_id;
		}
		public void setTerminal_name(String name) {
			terminal_name = name;
		}
		public String getTerminal_name() {
			return terminal_name;
		}
		public void setTerminal_mac(String mac) {
			terminal_mac = mac;
		}
		public String getTerminal_mac() {
			return terminal_mac;
		}
		public void setTerminal_reg_time(String time) {
			terminal_reg_time = time;
		}
		public String getTerminal_reg_time() {
			return terminal_reg_time;
		}
	}
	
	/**
	 * One host entry. The terminals array is stored and returned by reference, so a caller that
	 * edits the returned array changes this object. The array may be null if it was never set.
	 */
	public static class LicenseHostInfo {
		String host_id;
		String host_name;
		String host_reg_time;
		String host_ip;
		String host_time_zone;
		String host_country;
		String host_city;
		LicenseHostTerminal [] terminals;
		public void setHost_id(String id) {
			host_id = id;
		}
		public String getHost_id() {
			return host_id;
		}
		public void setHost_name(String name) {
			host_name = name;
		}
		public String getHost_name() {
			return host_name;
		}
		public void setHost_reg_time(String tm) {
			host_reg_time = tm;
		}
		public String getHost_reg_time() {
			return host_reg_time;
		}
		public void setHost_ip(String ip) {
			host_ip = ip;
		}
		public String getHost_ip() {
			return host_ip;
		}
		public void setHost_time_zone(String zone) {
			host_time_zone = zone;
		}
		public String getHost_time_zone() {
			return host_time_zone;
		}
		public void setHost_country(String strCountry) {
			host_country = strCountry;
		}
		public String getHost_country() {
			return host_country;
		}
		public void setHost_city(String strCity) {
			host_city = strCity;
		}
		public String getHost_city() {
			return host_city;
		}
		public void setTerminals(LicenseHostTerminal[] ts) {
			terminals = ts;
		}
		public LicenseHostTerminal[] getTerminals() {
			return terminals;
		}
	}
	/**
	 * Top of the licence tree. start_time and end_time are kept as plain strings and are never
	 * compared or parsed here.
	 */
	public static class LicenseInfo {
		String shouquan_id;
		String start_time;
		String end_time;
		/**
		 * Stored and returned as the same array reference, with no copy made. It is null until
		 * setShouquan_hosts is called.
		 */
		LicenseHostInfo [] shouquan_hosts;
		public void setShouquan_id(String id) {
			shouquan_id = id;
		}
		public String getShouquan_id() {
			return shouquan_id;
		}
		public void setStart_time(String start) {
			start_time = start;
		}
		public String getStart_time() {
			return start_time;
		}
		public void setEnd_time(String end) {
			end_time = end;
		}
		public String getEnd_time() {
			return end_time;
		}
		public void setShouquan_hosts(LicenseHostInfo[] infos) {
			shouquan_hosts = infos;
		}
		public LicenseHostInfo[] getShouquan_hosts() {
			return shouquan_hosts;
		}
	}
	/**
	 * Null until setShouquan_info is called, so callers must null-check before walking down to the
	 * hosts and terminals.
	 */
	private LicenseInfo shouquan_info;
	
	/**
	 * Only the exact, case-sensitive string "true" counts as success. A null result, "TRUE", "1"
	 * or an empty string all return false.
	 */
	public boolean isSuccess() {
		if ((result != null) && (result.equals("true"))) {
			return true;
		}
		else {
			return false;
		}
	}
	public void setResult(String strResult) {
		result = strResult;
	}
	public String getResult() {
		return result;
	}
	public void setUser_id(String id) {
		user_id = id;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setSocket_key(String key) {
		socket_key = key;
	}
	public String getSocket_key() {
		return socket_key;
	}
	public void setShouquan_info(LicenseInfo info) {
		shouquan_info = info;
	}
	public LicenseInfo getShouquan_info() {
		return shouquan_info;
	}
	public void setMessage(String msg) {
		message = msg;
	}
	public String getMessage() {
		return message;
	}
	public void setError(String e) {
		error = e;
	}
	public String getError() {
		return error;
	}
}
