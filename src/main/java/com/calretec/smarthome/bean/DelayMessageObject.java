package com.calretec.smarthome.bean;

/**
 * A delayed on/off reported by a host: its MAC and the delay's seconds.
 */
public class DelayMessageObject {
	public String strSn;
	public int seconds;
}
