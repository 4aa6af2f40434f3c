/*
 * Holds an int result code and a time string. Both are stored unchanged.
 */
package com.calretec.smarthome.bean;

public class Author {
	int result;
	String time;
	
	public void setResult(int code) {
		result = code;
	}
	public int getResult() {
		return result;
	}
	public void setTime(String t) {
		time = t;
	}
	public String getTime() {
		return time;
	}
}
