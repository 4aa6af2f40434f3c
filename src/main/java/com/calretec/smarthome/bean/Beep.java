/*
 * Holds an on flag and a duration. setDuration and getDuration use the field named delay.
 */
package com.calretec.smarthome.bean;

public class Beep {
	int is_on;
	int delay;
	public void setIs_on(int on) {
		is_on = on;
	}
	public int getIs_on() {
		return is_on;
	}
	public void setDuration(int d) {
		delay = d;
	}
	public int getDuration() {
		return delay;
	}
}
