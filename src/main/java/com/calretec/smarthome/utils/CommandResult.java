/*
 * Holds the outcome of one command: an id, a result code and up to six integer parameters, with
 * isSuccess treating only a result of 1 as success.
 */
package com.calretec.smarthome.utils;

public class CommandResult {
	int id;
	int result;
	int param;
	/**
	 * param1 to param5 start at -1 while param starts at 0, so reading -1 means the setter was not
	 * called or was given -1.
	 */
	int param1 = -1;
	int param2 = -1;
	int param3 = -1;
	int param4 = -1;
	int param5 = -1;
	
	public void setId(int i) {id = i;}
	public void setResult(int s){result = s;}
	public int getId(){return id;}
	public int getResult(){return result;}
	/**
	 * Any other result, including the default 0, reports failure.
	 */
	public boolean isSuccess(){ if(result == 1) return true; else return false;} 
	public int getParam(){return param;}
	public void setParam(int i){param = i;}
	public int getParam1() {return param1;}
	public void setParam1(int param1) {this.param1 = param1;}
	public int getParam2() {return param2;}
	public void setParam2(int param2) {this.param2 = param2;}
	public int getParam3() {return param3;}
	public void setParam3(int param3) {this.param3 = param3;}
	public int getParam4() {return param4;}
	public void setParam4(int param4) {this.param4 = param4;}
	public int getParam5() {return param5;}
	public void setParam5(int param) {this.param5 = param;}
	
	

}
