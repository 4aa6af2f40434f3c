/*
 * Target type for Gson in GcmMSg.parseMessage. The field names host_name, title and msg are the
 * JSON keys, and msg is parsed into a nested GcmMsgDetail.
 */
package com.calretec.smarthome.bean;

public class GcmMessage {
	String host_name;
	String title;
	GcmMsgDetail msg;
	
	public void setHostname(String name) {
		host_name = name;
	}
	public String getHostname() {
		return host_name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String t) {
		title = t;
	}
	public void setMsg(GcmMsgDetail detail) {
		msg = detail;
	}
	public GcmMsgDetail getMsg() {
		return msg;
	}
}
