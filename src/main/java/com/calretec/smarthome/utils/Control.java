/*
 * Holds one control reply: an integer result and a time string.
 */
package com.calretec.smarthome.utils;

public class Control {
	private int result;
	private String time;
	public void setResult(int s){result = s;}
	public void setTime(String t){time = t;}
	
	public int getResult(){return result;}
	public String getTime(){return time;}
}
