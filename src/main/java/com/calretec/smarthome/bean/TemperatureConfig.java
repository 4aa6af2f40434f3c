/*
 * Holds an int on flag, low and high bounds and an int mode. Setters store values unchecked and
 * getters return them unchanged.
 */
package com.calretec.smarthome.bean;

public class TemperatureConfig {

	int is_on;
	int low;
	int high;
	int mode;

	public void setIs_on(int on){
		is_on = on;
	}
	public int getIs_on(){
		return is_on;
	}

	public void setMode(int mode){
		this.mode = mode;
	}
	public int getMode(){
		return mode;
	}

	public void setLow(int low){
		this.low = low;
	}
	public int getLow(){
		return low;
	}

	public void setHigh(int high){
		this.high = high;
	}
	public int getHigh(){
		return high;
	}
}
