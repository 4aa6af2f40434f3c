/*
 * Wraps a push message whose content is a JSON string. Call setMsg_content, then parseMessage,
 * which uses Gson to turn the content into a GcmMessage. getGCM returns that GcmMessage, or null
 * until a parse succeeds.
 */
package com.calretec.smarthome.bean;

import com.google.gson.Gson;

public class GcmMSg {
	String msg_type;
	String title;
	String msg_content;
	GcmMessage gcm = null;
	public void setMsg_type(String t) {
		msg_type = t;
	}
	public String getMsg_type() {
		return msg_type;
	}
	public void setMsg_content(String m) {
		msg_content = m;
	}
	
	public void setTitle(String t) {
		title = t;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Null or empty content skips parsing, and gcm keeps its previous value. On a parse exception
	 * the message is printed to standard output and gcm is also left unchanged.
	 */
	public void parseMessage() {
		if ((msg_content != null) && (msg_content.length() > 0)) {
			Gson gson = new Gson();
			try {
				gcm = gson.fromJson(this.msg_content, GcmMessage.class);
			}
			catch (Exception e) {
				String strE = e.getLocalizedMessage();
				System.out.println(strE);
			}
		}
	}
	
	public String getMsg_content() {
		return msg_content;
	}
	
	public GcmMessage getGCM() {
		return gcm;
	}
}
