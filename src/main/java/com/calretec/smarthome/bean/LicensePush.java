/*
 * A plain holder for a pushed message with an int id, an int message type, and action and title
 * strings, each set and read without checks.
 */
package com.calretec.smarthome.bean;

public class LicensePush {
	int id;
	int message_type;
	String action;
	String title;
	
	public void setMessage_type(int type) {
		message_type = type;
	}
	
	public int getMessage_type() {
		return message_type;
	}
	
	public void setAction(String actionName) {
		action = actionName;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setId(int license_id) {
		id = license_id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setTitle(String titleText) {
		title = titleText;
	}
	
	public String getTitle() {
		return title;
	}
}
