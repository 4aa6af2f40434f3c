/*
 * Holds a temperature setting: an int on flag and high and low integer values, each stored as
 * given.
 */
package com.calretec.smarthome.utils;

public class Temperature {
     private int is_on;
	 private int high;
	 private int low;
	 public void setIs_on(int on){is_on = on;}
	 public void setHigh(int h){high = h;}
	 public void setLow(int l){low = l;}
	 
	 public int getIs_on(){return is_on;}
	 public int getHigh(){return high;}
	 public int getLow(){return low;}

}
