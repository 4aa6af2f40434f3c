/*
 * Holds one server reply for a mac and an account: a nickname plus arrays of command results,
 * query results and HostCmd entries, each null until set. time records the moment of construction
 * in epoch milliseconds.
 */
package com.calretec.smarthome.utils;

import com.calretec.smarthome.bean.HostCmd;

public class ServerResult {
	  String mac;
	  String account;
	  String nickname;
	  CommandResult[] command;
	  QueryResult[] query;
	  HostCmd[] hostCmd;

	  long time = System.currentTimeMillis();


	  public void setMac(String mac){this.mac = mac;}

	  public String getMac(){return mac;}

	  public void setAccount(String strA){account = strA;}

	  public String getAccount() { return account;}

	  /**
	   * setNick and getNick reach the nickname field.
	   */
	  public void setNick(String strN){nickname = strN;}

	  public String getNick(){return nickname;}

	  public void setCommand(CommandResult[] cmd){command = cmd;}

	  public void setQuery(QueryResult[] query) {this.query = query;}
	  public CommandResult[] getCommand(){return command;}
	  public QueryResult[] getQuery(){return query;}

	  public long getTime(){return time;}

	  public void  setHostCmd(HostCmd[] cmds) { hostCmd = cmds; }
	  public HostCmd[] getHostCmd() { return hostCmd; }

}
