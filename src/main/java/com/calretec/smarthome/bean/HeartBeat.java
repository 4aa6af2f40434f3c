/*
 * Holds a temperature and an on flag as ints. Both are stored unchanged.
 */
package com.calretec.smarthome.bean;

public class HeartBeat {
	int temperature;
	int isOn;
	
	public void setTemperature(int t) {
		temperature = t;
	}
	
	public int getTemperature() {
		return temperature;
	}
	
	public void setIsOn(int o) {
		isOn = o;
	}
	
	public int getIsOn() {
		return isOn;
	}		
}
