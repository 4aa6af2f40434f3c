/*
 * Stores a single int is_on; any value passes through unchanged.
 */
package com.calretec.smarthome.bean;

public class PowerConfig {
	int is_on;
	
	public void setIs_on(int on) {
		is_on = on;
	}
	
	public int getIs_on() {
		return is_on;
	}
}
