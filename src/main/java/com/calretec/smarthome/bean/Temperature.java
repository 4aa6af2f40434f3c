/*
 * Holds an int on flag and low and high int bounds; nothing checks that low stays below high.
 */
package com.calretec.smarthome.bean;

public class Temperature {

	int is_on;
	int low;
	int high;

	public void setIs_on(int on){
		is_on = on;
	}
	public int getIs_on(){
		return is_on;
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
