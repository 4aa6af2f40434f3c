/*
 * Holds one host's details as strings plus a ServerTerminal array, next to a separate public
 * mTerminals list of TerminalInfo. Nothing in this class copies between the array and the list, so
 * each has to be filled on its own.
 */
package com.calretec.smarthome.bean;

import java.util.ArrayList;

public class ServerHost {
	private String host_id;
	private String host_name;
	private String host_mac;
	private String host_reg_time;
	private String host_ip;
	private String host_time_zone;
	private String host_country;
	private String host_city;
	/**
	 * Starts as "1" rather than null, so a record whose setter is never called still reports "1".
	 */
	private String need_push_notice_switch_op ="1";

	/**
	 * Kept by reference and null until setTerminals runs.
	 */
	private ServerTerminal[] terminals;
	/**
	 * Created empty with each instance and public, so callers add to it directly.
	 */
	public ArrayList<TerminalInfo> mTerminals = new ArrayList<TerminalInfo>();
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
	
	public void setHost_mac(String mac) {
		host_mac = mac;
	}
	
	public String getHost_mac() {
		return host_mac;
	}
	
	public void setHost_reg_time(String reg_time) {
		this.host_reg_time = reg_time;
	}
	
	public String getHost_reg_time() {
		return host_reg_time;
	}
	
	public void setHost_ip(String ip) {
		host_ip = ip;
	}
	
	public String getHost_ip() {
		return  host_ip;
	}
	
	public void setHost_time_zone(String time_zone) {
		host_time_zone = time_zone;
	}
	
	public String getHost_time_zone() {
		return host_time_zone;
	}
	
	public void setHost_country(String country) {
		host_country = country;
	}
	
	public String getHost_country() {
		return host_country;
	}
	
	public void setHost_city(String city) {
		host_city = city;
	}
	
	public String getHost_city() {
		return host_city;
	}
	
	public void setTerminals(ServerTerminal[] ts) {
		terminals = ts;
	}
	
	public ServerTerminal[] getTerminals() {
		return terminals;
	}
	
	public void setNeed_push_notice_switch_op(String str) {
		need_push_notice_switch_op = str;
	}
	
	public String getNeed_push_notice_switch_op() {
		return need_push_notice_switch_op;
	}
}
