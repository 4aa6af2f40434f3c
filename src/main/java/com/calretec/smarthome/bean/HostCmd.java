/*
 * Holds a command id, a result code and three int parameters, all stored and returned unchanged.
 * Each value defaults to 0, so an unset parameter cannot be told apart from an explicit 0.
 */
package com.calretec.smarthome.bean;

public class HostCmd {
	int id;
	int result;
	int param;
	int param1;
	int param2;
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setResult(int r) {
		result = r;
	}
	
	public int getResult() {
		return result;
	}
	
	public void setParam(int r) {
		param = r;
	}
	
	public int getParam() {
		return param;
	}
	
	public void setParam1(int r) {
		param1 = r;
	}
	
	public int getParam1() {
		return param1;
	}
	
	public void setParam2(int r) {
		param2 = r;
	}
	
	public int getParam2() {
		return param2;
	}
}
