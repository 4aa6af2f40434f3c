/*
 * Detail object parsed by Gson as the msg field of GcmMessage, so its field names are the JSON
 * keys. Status values are kept as strings. time is a long, and temperature is a double.
 */
package com.calretec.smarthome.bean;

public class GcmMsgDetail {
	String mac;
	String status;
	String delay_cmd_status;
	String temperature_status;
	String sensor_alarm;
	String cmdstr;
	
	/**
	 * When built through the default constructor, time starts at 0 and temperature at 0.0. A
	 * missing value therefore reads as zero, not as absent.
	 */
	long time;
	double temperature = 0.0;
	
	public void setMac(String m) {
		mac = m;
	}
	
	public String getMac() {
		return mac;
	}
	
	public void setStatus(String s) {
		status = s;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setDelay_cmd_status(String s) {
		delay_cmd_status = s;
	}
	
	public String getDelay_cmd_status() {
		return delay_cmd_status;
	}
	
	public void setTemperature(double t) {
		temperature = t;
	}
	
	public double getTemperature() {
		return temperature;
	}
	
	public void setTemperature_status(String s) {
		temperature_status = s;
	}
	
	public String getTemperature_status() {
		return temperature_status;
	}
	
	public void setSensor_alarm(String s) {
		sensor_alarm = s;
	}
	
	public String getSensor_alarm() {
		return sensor_alarm;
	}
	
	public void setCmdstr(String str) {
		cmdstr = str;
	}
	public String getCmdstr() {
		return cmdstr;
	}
	
	public void setTime(long t) {
		time = t;
	}
	public long getTime() {
		return time;
	}

}
