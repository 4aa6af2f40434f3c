/*
 * Holds one terminal record as five plain strings: id, index, name, MAC and registration time.
 * Each field has its own setter and getter, and values are stored and returned as given, with no
 * checks or conversion.
 */
package com.calretec.smarthome.bean;

//服务器返回的终端对象
public class ServerTerminal {

	private String terminal_id;
	private String terminal_index;
	private String  terminal_name;
	private String terminal_mac;
	private String terminal_reg_time;

	public void setTerminal_id(String id){
		terminal_id = id;
	}
	public String getTerminal_id(){
		return terminal_id;
	}

	public void setTerminal_index(String index){
		terminal_index = index;
	}
	public String getTerminal_index(){
		return terminal_index;
	}

	public void setTerminal_name(String name){
		terminal_name = name;
	}
	public String getTerminal_name(){
		return terminal_name;
	}

	public void setTerminal_mac(String mac){
		terminal_mac = mac;
	}
	public String getTerminal_mac(){
		return terminal_mac;
	}

	public void setTerminal_reg_time(String reg_time){
		terminal_reg_time = reg_time;
	}
	public String getTerminal_reg_time(){
		return terminal_reg_time;
	}
}
