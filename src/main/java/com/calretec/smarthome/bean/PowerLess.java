/*
 * Pairs an int powerless value with a time kept as an unparsed string.
 */
package com.calretec.smarthome.bean;

public class PowerLess {
	int powerless;
	String time;
	
	public void setPowerless(int value) {
		powerless = value;
	}
	
	public int getPowerless() {
		return powerless;
	}
	
	public void setTime(String t) {
		time = t;
	}
	
	public String getTime() {
		return time;
	}
}
