/*
 * A plain holder for a license record made of string fields, an array of JoinerInfo entries and an
 * array of LicenseInfo entries, each of which carries its own LicensedTerminalInfo array. No
 * method checks or converts a value, so any string, null included, is kept exactly as set.
 */
package com.calretec.smarthome.bean;

public class HostLicense {
	String shouquan_id;
	String slave_name;
	String shouquanshu;
	/**
	 * Array setters in this class store the caller's own array, so later edits to that array show
	 * through the matching getter.
	 */
	JoinerInfo[] yijieru_users;
	String auth_code;
	String password;
	String start_time;
	String end_time;
	LicenseInfo[] shouquan_hosts;
	
	/**
	 * One entry of yijieru_users, holding an account, a nickname and jieru_time, all as raw
	 * strings.
	 */
	public static class JoinerInfo {
		String slave_account;
		String slave_nickname;
		String jieru_time;
		
		public String getSlave_account() {
			return slave_account;
		}
		public String getSlave_nickname() {
			return slave_nickname;
		}
		public String getJieru_time() {
			return jieru_time;
		}
		
		public void setSlave_account(String value) {
			slave_account = value;
		}
		public void setSlave_nickname(String value) {
			slave_nickname = value;
		}
		public void setJieru_time(String value) {
			jieru_time = value;
		}
	}
	
	/**
	 * One entry of shouquan_hosts, holding a host id string and the terminal array listed under
	 * it.
	 */
	public static class LicenseInfo {
		String shouquan_host_id;
		LicensedTerminalInfo[] shouquan_terminals;
		
		public void setShouquan_host_id(String id) {
			shouquan_host_id = id;
		}
		public String getShouquan_host_id() {
			return shouquan_host_id;
		}
		public void setShouquan_terminals(LicensedTerminalInfo[] teriminals) {
			shouquan_terminals = teriminals;
		}
		public LicensedTerminalInfo[] getShouquan_terminals() {
			return shouquan_terminals;
		}
	}
	
	/**
	 * Holds one terminal id string; it is a different type from LicensedHost.LicensedTerminalInfo,
	 * so the two cannot be swapped.
	 */
	public static class LicensedTerminalInfo {
		String terminal_id;
		
		public void setTerminal_id(String id) {
			terminal_id = id;
		}
		public String getTerminal_id() {
			return terminal_id;
		}
	}
	
	public void setShouquan_id(String id) {
		shouquan_id = id;
	}
	public String getShouquan_id() {
		return shouquan_id;
	}

	public void setSlave_name(String name) {
		slave_name = name;
	}
	public String getSlave_name() {
		return slave_name;
	}
	
	/**
	 * shouquanshu is stored as a String, not a number, so callers parse it themselves.
	 */
	public void setShouquanshu(String count) {
		shouquanshu = count;
	}
	public String getShouquanshu() {
		return shouquanshu;
	}
	
	public void setYijieru_users(JoinerInfo[] joins) {
		yijieru_users = joins;
	}
	public JoinerInfo[] getYijieru_users() {
		return yijieru_users;
	}
	
	public void setAuth_code(String code) {
		auth_code = code;
	}
	public String getAuth_code() {
		return auth_code;
	}
	
	public void setPassword(String passwordText) {
		password = passwordText;
	}
	public String getPassword() {
		return password;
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
	
	public void setShouquan_hosts(LicenseInfo[] infos) {
		shouquan_hosts = infos;
	}
	public LicenseInfo[] getShouquan_hosts() {
		return shouquan_hosts;
	}	
}
