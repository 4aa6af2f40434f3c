/*
 * Holds a login reply's status, ids, text fields, a push-token flag and three arrays of host and
 * license records. isSuccess is the only method with logic; every other method stores or returns a
 * field unchanged.
 */
package com.calretec.smarthome.bean;

public class LoginResult{
	private String result; 
	private String user_id;
	private String socket_key;
	private String op_divice;
	private String nickname;
	private String message;
	private String error;
	/**
	 * The three array fields are null until set and keep the given array rather than a copy.
	 */
	private ServerHost[] master_hosts;
	private LicensedHost[] beishouquan;
	private HostLicense[] shouquan;
	private boolean has_push_token;
	
	public boolean isSuccess() {
		// Success only when result is exactly "true": null, "True", "1" or " true" all give false,
		// because equals is case- and space-sensitive.
		if(result == null || !result.equals("true")) {
			return false;
		} else {
			return true;
		}
	}
	
	public void setResult(String strResult) {
		result = strResult;
	}
	
	public String getResult() {
		return result;
	}
	
	public void setUser_id(String id) {
		user_id = id;
	}
	
	public String getUser_id() {
		return user_id;
	}
	
	public void setSocket_key(String key) {
		socket_key = key;
	}
	
	public String getSocket_key() {
		return socket_key;
	}
	
	public void setOp_divice(String op) {
		op_divice = op;
	}
	
	public String getOp_divice() {
		return op_divice;
	}
	
	public void setNickname(String name) {
		nickname = name;
	}
	public String getNickname() {
		return nickname;
	}
	
	public void setMessage(String msg) {
		message = msg;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setError(String errorText) {
		error = errorText;
	}
	
	public String getError() {
		return error;
	}
	
	public void setMaster_hosts(ServerHost[] hs) {
		master_hosts = hs;
	}
	
	public ServerHost[] getMaster_hosts() {
		return master_hosts;
	}
	
	public void setBeishouquan(LicensedHost[] hosts) {
		beishouquan = hosts;
	}
	
	public LicensedHost[] getBeishouquan() {
		return beishouquan;
	}
	
	public void setShouquan(HostLicense[] licenses) {
		shouquan = licenses;
	}
	
	public HostLicense[] getShouquan() {
		return shouquan;
	}
	
	public void setHas_push_token(boolean hasToken) {
		has_push_token = hasToken;
	}

	public boolean getHas_push_token() {
		return has_push_token;
	}
}
