/*
 * Holds one sensor event: a type, an id, a mac string and a time string.
 */
package com.calretec.smarthome.utils;

public class Sensor {
    private int sensor_type;
    private int sensor_id;
    private String sensor_mac;
    private String time;
    public void setSensor_type(int s){sensor_type = s;}
    public void setSensor_id(int id){sensor_id = id;}
    public void setSensor_mac(String p){sensor_mac = p;}
    /**
     * The time is set through SetTime, with a capital S, and read back through getTime.
     */
    public void SetTime(String strt){time = strt;}
    
    public int getSensor_type(){return sensor_type;}
    public int getSensor_id(){return sensor_id;}
    public String getSensor_mac(){return sensor_mac;}
    public String getTime(){return time;}
}
