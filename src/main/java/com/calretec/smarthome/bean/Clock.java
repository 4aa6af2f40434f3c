/*
 * Stores one clock setting as six ints: an on flag, a type, and the start and end hour and minute.
 * None of the values are range-checked, so an hour of 25 or a minute of 99 is kept as given.
 */
package com.calretec.smarthome.bean;

public class Clock {
	/**
	 * Stored as an int, not a boolean. Any value is accepted.
	 */
	int is_on;
	int type;
	int start_hour;
	int start_minute;
	int end_hour;
	int end_minute;
	
	public void setIs_on(int on) {
		is_on = on;
	}
	public int getIs_on() {
		return is_on;
	}
	public void setType(int t) {
		type = t;
	}
	public int getType() {
		return type;
	}
	public void setStart_hour(int hour) {
		start_hour = hour;
	}
	public int getStart_hour() {
		return start_hour;
	}
	public void setStart_minute(int minute) {
		start_minute = minute;
	}
	public int getStart_minute() {
		return start_minute;
	}
	public void setEnd_hour(int hour) {
		end_hour = hour;
	}
	public int getEnd_hour() {
		return end_hour;
	}
	public void setEnd_minute(int minute) {
		end_minute = minute;
	}
	public int getEnd_minute() {
		return end_minute;
	}	
}
