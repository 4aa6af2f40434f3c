/*
 * A plain holder for a bsq_ record: an id, four time values kept as strings, and an array of
 * LicensedInfo hosts, each with its own terminal array. Nothing here parses or validates a value,
 * so times and ids stay in whatever text form they were set with.
 */
package com.calretec.smarthome.bean;

public class LicensedHost {
	private String bsq_id;
	private String bsq_start_time;
	private String bsq_end_time;
	private String bsq_setup_time;
	private String bsq_jieru_time;
	/**
	 * The setter and getter pass the same array reference, so edits made after setBsq_hosts are
	 * visible through getBsq_hosts.
	 */
	private LicensedInfo[] bsq_hosts;
	
	/**
	 * Holds one terminal id; despite the same simple name it is separate from
	 * HostLicense.LicensedTerminalInfo, so imports must pick the right one.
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
	
	/**
	 * One host entry; bsq_terminals is also kept by reference and stays null until set.
	 */
	public static class LicensedInfo {
		String bsq_host_id;
		String bsq_host_name;
		String bsq_host_mac;
		String bsq_host_reg_time;
		/**
		 * Time zone, country and city are free strings with no format enforced here.
		 */
		String bsq_host_time_zone;
		String bsq_host_country;
		String bsq_host_city;
		LicensedTerminalInfo[] bsq_terminals;
		
		public void setBsq_host_id(String id) {
			bsq_host_id = id;
		}
		public String getBsq_host_id() {
			return bsq_host_id;
		}
		
		public void setBsq_host_name(String name) {
			bsq_host_name = name;
		}
		public String getBsq_host_name() {
			return bsq_host_name;
		}
		
		public void setBsq_host_mac(String mac) {
			bsq_host_mac = mac;
		}
		public String getBsq_host_mac() {
			return bsq_host_mac;
		}
		
		public void setBsq_host_reg_time(String reg) {
			bsq_host_reg_time = reg;
		}
		public String getBsq_host_reg_time() {
			return bsq_host_reg_time;
		}
		
		public void setBsq_host_time_zone(String zone) {
			bsq_host_time_zone = zone;
		}
		public String getBsq_host_time_zone() {
			return bsq_host_time_zone;
		}
		
		public void setBsq_host_country(String country) {
			bsq_host_country = country;
		}
		public String getBsq_host_country() {
			return bsq_host_country;
		}
		
		public void setBsq_host_city(String city) {
			bsq_host_city = city;
		}
		public String getBsq_host_city() {
			return bsq_host_city;
		}
		
		public void setBsq_terminals(LicensedTerminalInfo[] terminals) {
			bsq_terminals = terminals;
		}
		public LicensedTerminalInfo[] getBsq_terminals() {
			return bsq_terminals;
		}	
	}
		
	public void setBsq_id(String id) {
		bsq_id = id;
	}
	public String getBsq_id() {
		return bsq_id;
	}
	
	public void setBsq_start_time(String start) {
		bsq_start_time = start;
	}
	public String getBsq_start_time() {
		return bsq_start_time;
	}

	public void setBsq_end_time(String end) {
		bsq_end_time = end;
	}
	public String getBsq_end_time() {
		return bsq_end_time;
	}
	
	public void setBsq_setup_time(String setup) {
		bsq_setup_time = setup;
	}
	public String getBsq_setup_time() {
		return bsq_setup_time;
	}
	
	public void setBsq_jieru_time(String join) {
		bsq_jieru_time = join;
	}
	public String getBsq_jieru_time() {
		return bsq_jieru_time;
	}	
	
	
	public void setBsq_hosts(LicensedInfo[] hosts) {
		bsq_hosts = hosts;
	}
	public LicensedInfo[] getBsq_hosts() {
		return bsq_hosts;
	}
}
