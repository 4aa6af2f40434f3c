/*
 * Groups an int module value, an array of QueryResult entries, a MAC, an account and a nickname,
 * each reached through its own setter and getter.
 */
package com.calretec.smarthome.bean;

import com.calretec.smarthome.utils.QueryResult;

public class SyncModule {

	/**
	 * Holds -1 until setSyncmodule is called.
	 */
	int syncmodule = -1;
	/**
	 * The array passed to setQueries is stored by reference, so getQueries returns that same
	 * array.
	 */
	QueryResult[] queries;
	String mac; //同步模块的MAC地址
	String account;
	String nickname;

	public void setSyncmodule(int module){
		syncmodule = module;
	}
	public int getSyncmodule(){
		return syncmodule;
	}

	public void setQueries(QueryResult[] queries){
		this.queries = queries;
	}
	public QueryResult[] getQueries(){
		return queries;
	}

	public void setAccount(String account){
		this.account = account;
	}
	public String getAccount(){
		return account;
	}

	public void setNick(String nick){
		nickname = nick;
	}
	public String getNick(){
		return nickname;
	}


	public void setMac(String mac){
		this.mac = mac;
	}
	public String getMac(){
		return mac;
	}
}
