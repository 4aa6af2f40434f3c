package com.calretec.smarthome.bean;

/**
 * Holds an on flag and a temperature as ints. Both are stored unchanged.
 */
public class Host {
	int is_on;
	int temperature;
	public void setIs_on(int on) {
		is_on = on;
	}
	public int getIs_on() {
		return is_on;
	}
	public void setTemperature(int t) {
		temperature = t;
	}
	public int getTemperature() {
		return temperature;
	}
}
