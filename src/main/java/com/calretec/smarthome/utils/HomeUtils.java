package com.calretec.smarthome.utils;

import android.content.Context;
import android.os.Handler;

import com.calretec.smart.ClientPreference;
import com.calretec.smarthome.bean.AddLicensedHostResult;
import com.calretec.smarthome.bean.LoginResult;
import com.google.gson.Gson;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the cloud server: each runs on its own thread, POSTs a form with an "action" to
 * Constants.url.LOGIN_URL and answers on the Handler (Constants.MSG codes):
 * no reply -> 153 with the request code (Integer); unreadable reply -> 256 with a text;
 * otherwise the request code with the Boolean result ("result":"true").
 * Every request but login also carries the current account and password.
 */
public class HomeUtils {

	public static class TermainalOperationResult {
		public boolean result;
		public int index;
		public String strName;
		public int terminal_id;
	}

	public static void Login(Context ctx, String strAccount, String strPwd, Handler h) {
		login(ctx, strAccount, strPwd, h, true, true);
	}

	// the switch-account login: the reply is kept, and the account becomes current only when the
	// screen switches to it (MainActivity.switchUser)
	public static void loginForSwitch(Context ctx, String strAccount, String strPwd, Handler h) {
		login(ctx, strAccount, strPwd, h, true, false);
	}

	/**
	 * Logs the stored account in again to refresh its hosts, terminals and licences; 1 with
	 * false when there is no stored account or the server refuses.
	 */
	public static void autoLogin(Context ctx, boolean b, Handler h) {
		ClientPreference cp = ClientPreference.getInstance(ctx);
		String strAccount = cp.getCurrentAccount();
		String strPwd = cp.getPassword(strAccount);
		if (strAccount.length() == 0 || strPwd == null) {
			send(h, Constants.MSG.LOGIN_MSG, Boolean.FALSE);
			return;
		}
		login(ctx, strAccount, strPwd, h, false, true);
	}

	/**
	 * The login behind Login, loginForSwitch and autoLogin; tellRefusal: a refusal also sends its
	 * text (257) first; makeCurrent: a success makes the account current.
	 */
	private static void login(final Context ctx, final String strAccount, final String strPwd, final Handler h,
			final boolean tellRefusal, final boolean makeCurrent) {
		new Thread() {
			public void run() {
				ClientPreference cp = ClientPreference.getInstance(ctx);
				HttpUtils.NetResult r = postLogin(cp, strAccount, strPwd);
				if (r.strResult == null) {
					send(h, Constants.MSG.NETWORK_EXCEPTION, Integer.valueOf(Constants.MSG.LOGIN_MSG));
					return;
				}
				LoginResult result = parse(r.strResult, LoginResult.class);
				if (result == null) {
					send(h, Constants.MSG.DETAIL_EXCEPTION, badReply(r));
					return;
				}
				if (result.isSuccess()) {
					cp.saveHosts(strAccount, strPwd, r.strResult, result, makeCurrent);
					cp.has_login = true;
				} else if (tellRefusal) {
					send(h, Constants.MSG.ELSE_EXCEPTION, refusal(result, "login failed"));
				}
				send(h, Constants.MSG.LOGIN_MSG, Boolean.valueOf(result.isSuccess()));
			}
		}.start();
	}

	// binds a host to the account; only success is answered (3, or 24 for a registration)
	public static void addMastHost(Context ctx, String strMac, String strName, boolean isRegister, Handler h) {
		request(ctx, h, isRegister ? Constants.MSG.REG_HOST_MSG : Constants.MSG.ADD_HOST_MSG, true, true,
				"add_host", "host_mac", strMac == null ? "" : strMac.toUpperCase(), "host_name", strName,
				"is_register", isRegister ? "1" : "0");
	}

	// the host was cleared on the device; 18 on success (the app restarts)
	public static void reset_device(Context ctx, String strMac, Handler h) {
		request(ctx, h, Constants.MSG.RESET_HOST, false, true,
				"reset_device", "host_mac", strMac.toUpperCase());
	}

	// redeems a licence someone granted: its auth code and password
	public static void AddSlaveHost(final Context ctx, final String strCode, final String strPwd, final Handler h) {
		new Thread() {
			public void run() {
				HttpUtils.NetResult r = post(ctx, "add_slave_host", "auth_code", strCode, "auth_pwd", strPwd);
				if (r.strResult == null) {
					send(h, Constants.MSG.NETWORK_EXCEPTION, Integer.valueOf(Constants.MSG.ADD_LICENSED_HOST));
					return;
				}
				AddLicensedHostResult result = parse(r.strResult, AddLicensedHostResult.class);
				if (result == null) {
					send(h, Constants.MSG.DETAIL_EXCEPTION, badReply(r));
					return;
				}
				if (result.isSuccess()) {
					refresh(ctx);
				}
				send(h, Constants.MSG.ADD_LICENSED_HOST, Boolean.valueOf(result.isSuccess()));
			}
		}.start();
	}

	// strJson: {"slave_name","slave_pwd","slave_count","slave_start","slave_end","slave_hosts":[...]}
	public static void addLicense(Context ctx, String strJson, Handler h) {
		request(ctx, h, Constants.MSG.ADD_LICENSED, true, false, "add_license", "license", strJson);
	}

	public static void updateLicense(Context ctx, String strId, String strCount, String strStart,
			String strEnd, Handler h) {
		request(ctx, h, Constants.MSG.UPDATE_LICENSE, false, false, "update_license", "shouquan_id", strId,
				"slave_count", strCount, "slave_start", strStart, "slave_end", strEnd);
	}

	public static void deleteLicense(Context ctx, String strId, Handler h) {
		request(ctx, h, Constants.MSG.DELETE_LICENSE, false, false, "delete_license", "shouquan_id", strId);
	}

	// false (nothing sent) without a host id or MAC
	public static boolean deleteMastHost(Context ctx, String strHostId, String strMac, Handler h) {
		if (strHostId == null || strHostId.length() == 0 || strMac == null || strMac.length() == 0) {
			return false;
		}
		request(ctx, h, Constants.MSG.DELETE_HOST, false, false, "delete_host", "host_id", strHostId,
				"host_mac", strMac.toUpperCase());
		return true;
	}

	public static void changeDeviceName(Context ctx, String strMac, String strName, Handler h) {
		request(ctx, h, Constants.MSG.CHANGE_DEVICE_NAME, false, false, "change_host_name",
				"host_mac", strMac.toUpperCase(), "host_name", strName);
	}

	public static void swtichDeviceNotifyStatus(Context ctx, String strMac, boolean notify, Handler h) {
		request(ctx, h, Constants.MSG.SWITCH_NOTIFY, false, false, "switch_notify",
				"host_mac", strMac.toUpperCase(), "need_push_notice_switch_op", notify ? "1" : "0");
	}

	// an error report; no answer
	public static void submitException(final String strTag, final String strMsg, final long time) {
		new Thread() {
			public void run() {
				post(null, "submit_exception", "tag", strTag, "message", strMsg, "time", String.valueOf(time));
			}
		}.start();
	}

	/**
	 * A request answered with {"result":"true"|"false","message","error"}. refresh: log in again
	 * after success so the stored hosts/licences follow; onlySuccess: a refusal is answered with
	 * 256 and the server's message instead of the code with false.
	 */
	private static void request(final Context ctx, final Handler h, final int what, final boolean refresh,
			final boolean onlySuccess, final String action, final String... fields) {
		new Thread() {
			public void run() {
				HttpUtils.NetResult r = post(ctx, action, fields);
				if (r.strResult == null) {
					send(h, Constants.MSG.NETWORK_EXCEPTION, Integer.valueOf(what));
					return;
				}
				LoginResult result = parse(r.strResult, LoginResult.class);
				if (result == null) {
					send(h, Constants.MSG.DETAIL_EXCEPTION, badReply(r));
					return;
				}
				if (result.isSuccess() && refresh) {
					refresh(ctx);
				}
				if (!result.isSuccess() && onlySuccess) {
					send(h, Constants.MSG.DETAIL_EXCEPTION, refusal(result, action + " failed"));
				} else {
					send(h, what, Boolean.valueOf(result.isSuccess()));
				}
			}
		}.start();
	}

	// logs the current account in again, quietly
	private static void refresh(Context ctx) {
		ClientPreference cp = ClientPreference.getInstance(ctx);
		String strAccount = cp.getCurrentAccount();
		String strPwd = cp.getPassword(strAccount);
		if (strAccount.length() == 0 || strPwd == null) {
			return;
		}
		HttpUtils.NetResult r = postLogin(cp, strAccount, strPwd);
		LoginResult result = parse(r.strResult, LoginResult.class);
		if (result != null && result.isSuccess()) {
			cp.saveHosts(strAccount, strPwd, r.strResult, result);
		}
	}

	private static HttpUtils.NetResult postLogin(ClientPreference cp, String strAccount, String strPwd) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "login"));
		params.add(new BasicNameValuePair("account", strAccount == null ? "" : strAccount));
		params.add(new BasicNameValuePair("password", strPwd == null ? "" : strPwd));
		params.add(new BasicNameValuePair("token", cp.getDeviceToken()));
		params.add(new BasicNameValuePair("login_type", "android"));
		return HttpUtils.getHttpThread2(Constants.url.LOGIN_URL, params);
	}

	// fields: name, value, name, value...
	private static HttpUtils.NetResult post(Context ctx, String action, String... fields) {
		ClientPreference cp = ClientPreference.getInstance(ctx);
		String strAccount = cp == null ? "" : cp.getCurrentAccount();
		String strPwd = cp == null ? null : cp.getPassword(strAccount);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", action));
		params.add(new BasicNameValuePair("account", strAccount));
		params.add(new BasicNameValuePair("password", strPwd == null ? "" : strPwd));
		for (int i = 0; i + 1 < fields.length; i += 2) {
			params.add(new BasicNameValuePair(fields[i], fields[i + 1] == null ? "" : fields[i + 1]));
		}
		return HttpUtils.getHttpThread2(Constants.url.LOGIN_URL, params);
	}

	private static <T> T parse(String strJson, Class<T> c) {
		if (strJson == null) {
			return null;
		}
		try {
			return new Gson().fromJson(strJson, c);
		} catch (Exception e) {
			return null;
		}
	}

	// the server's message, else its error, else the fallback
	private static String refusal(LoginResult result, String fallback) {
		String strInfo = result.getMessage() != null ? result.getMessage() : result.getError();
		return strInfo != null ? strInfo : fallback;
	}

	private static String badReply(HttpUtils.NetResult r) {
		return "invalid server reply: " + r.strResult;
	}

	private static void send(Handler h, int what, Object obj) {
		if (h != null) {
			h.sendMessage(h.obtainMessage(what, obj));
		}
	}
}
