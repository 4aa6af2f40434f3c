/*
 * Holds one switch event: an event id, a parameter and a state, all plain ints that default to 0.
 */
package com.calretec.smarthome.utils;

public class Switch {
	private int event_id;
	private int param;
	private int state;
	
	public void setState(int s){state = s;}
	public void setEvent_id(int id){event_id = id;}
	public void setParam(int p){param = p;}
	
	public int getState(){return state;}
	public int getEvent_id(){return event_id;}
	public int getParam(){return param;}
}
