/*
 * Holds one warning: a byte type and id, a time string, and six int parameters that default to 0.
 */
package com.calretec.smarthome.utils;

public class Warning {
    /**
     * Stored as bytes, type and id range from -128 to 127, so a caller passing a larger int must
     * cast it. For example, (byte) 200 is stored and read back as -56.
     */
    private byte   type;
    private byte   id;
    private String time;
	private int param0;
	private int param1;
	private int param2;
	private int param3;
	private int param4;
	private int param5;

    public void setType(byte s){type = s;}
    public void setId(byte i){id = i;}
    public void setTime(String t){time = t;}
    public byte getType(){return type;}
    public byte getId(){return id;}
         
    public String getTime(){return time;}
	public void   setParam0(int p){param0 = p;}
	public int    getParam0(){return param0;}

	public void   setParam1(int p){param1 = p;}
	public int    getParam1(){return param1;}

	public void   setParam2(int p){param2 = p;}
	public int    getParam2(){return param2;}

	public void   setParam3(int p){param3 = p;}
	public int    getParam3(){return param3;}

	public void   setParam4(int p){param4 = p;}
	public int getParam4(){return param4;}

	public void setParam5(int p){param5 = p;}
	public int getParam5(){return param5;}


}
