/*
 * Wraps one Notify together with a mac string, the raw JSON text and an integer clear_user value.
 * time records the moment of construction in epoch milliseconds and has no setter.
 */
package com.calretec.smarthome.utils;

public class NotifyResult {
	  String mac;
	  private Notify notify;
	  /**
	   * Stays null until setJsons is called; getJsonString is its reader.
	   */
	  private String strJson = null;

	  int clear_user;
	  long time = System.currentTimeMillis();
	  
	  public void setNotify(Notify n){
			notify = n;
		}
	  
	  public Notify getNotify(){ 
			return notify;
		}
	  
	  public void setMac(String strMac){mac = strMac;}

	  public String getMac(){return mac;}

	  public long getTime(){return time;}

	  public void setJsons(String str){
		  strJson = str;
	  }
	  public String getJsonString(){
		  return strJson;
	  }
	  
	  public int getClear_user(){return clear_user;}
	  public void setClear_user(int value){clear_user = value;}
}
