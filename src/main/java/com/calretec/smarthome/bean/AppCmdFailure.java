/*
 * Pairs an int operator with a device MAC. Both are stored and read back with no checks.
 */
package com.calretec.smarthome.bean;

public class AppCmdFailure {
	int operator;
	String mac;
	
	public void setOperator(int op) {
		operator = op;
	}
	public int getOperator() {
		return operator;
	}
	public void setMac(String strMac) {
		mac = strMac;
	}
	public String getMac() {
		return mac;
	}
}
