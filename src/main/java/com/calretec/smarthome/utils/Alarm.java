/*
 * Plain holder for one alarm record: a type, a status code, a cause code and a time string, each
 * stored and returned unchanged.
 */
package com.calretec.smarthome.utils;

public  class Alarm {
	    /**
	     * Any field that is never set reads as 0, or as null for time.
	     */
	    private int type;
	    private int alarm_status;
	    private int alarm_cause;
	    private String time;
	    public void setType(int s){type = s;}
	    public int getType(){return type;}
	    
	    public void setAlarm_status(int s){alarm_status = s;}
	    public void setAlarm_cause(int c){alarm_cause = c;}
	    public void setTime(String t){time=t;}
	    
	    public int getAlarm_status(){return alarm_status;}
	    public int getAlarm_cause(){return alarm_cause;}
	    public String getTime(){return time;}
	    
}
