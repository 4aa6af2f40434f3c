/*
 * Keeps the app's accounts, per-device settings and message history in one process-wide instance
 * built from the application context. The constructor reads every stored account line and then
 * restores the last current account, rebuilding its hosts from its stored login reply; without one
 * it starts an anonymous session. The current config mCurrent serves all host, terminal and
 * licence calls, and only switch2User and saveHosts replace it. Per-device values sit under key +
 * "_" + upper-case MAC. Message files and unread counts are kept per MAC, and each count change is
 * passed on to HomeServerSocket and to the registered callbacks.
 */
package com.calretec.smart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.DeviceStatus;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.HostInfo;
import com.calretec.smarthome.bean.HostLicense;
import com.calretec.smarthome.bean.LoginResult;
import com.calretec.smarthome.bean.RecentMsgItem;
import com.calretec.smarthome.bean.ServerHost;
import com.calretec.smarthome.bean.ServerTerminal;
import com.calretec.smarthome.bean.TerminalInfo;
import com.calretec.smarthome.bean.UserConfig;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.Utils;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * App settings over the "smartHome" preferences. One UserConfig per account: its line
 * (UserConfig.toString) is kept under "accounts", the server's last login reply under
 * "login_<account>" and rebuilt into hosts, terminals and licences. The device snapshot and
 * each host's messages are Parcel files, written the way LocalNotifyManager writes ln.dat.
 */
public class ClientPreference {

	/**
	 * setUnread calls a callback when its followed MAC equals the changed MAC ignoring case, is
	 * "all", or is null; the call runs on whichever thread changed the count.
	 */
	public interface IUnreadCountCb {
		void updateUnreadCount();

		// the MAC this callback follows, or "all"
		String getFollowedMac();
	}

	/**
	 * Followed by the account name; the value is the raw JSON of that account's last successful
	 * login reply, which setCurrent parses again.
	 */
	private static final String KEY_LOGIN = "login_";
	private static final String KEY_GCM_TOKEN = "gcm_token"; // Constants.key.SP_GCM_TOKEN equals SP_DEVICE_TOKEN
	private static final String KEY_LANGUAGE = "language";
	/**
	 * Followed by the account name, so each account keeps its own in-app nickname.
	 */
	private static final String KEY_NICKNAME = "nickname_";
	/**
	 * The full key is "edit_hint_" + upper-case MAC + "_" + view id, e.g. MAC "ab:cd" and view 7
	 * give "edit_hint_AB:CD_7".
	 */
	private static final String KEY_EDIT_HINT = "edit_hint";
	/**
	 * Stored in the app's private files directory through openFileOutput.
	 */
	private static final String STATUS_FILE = "device_status.dat";

	private static ClientPreference instance = null;

	/**
	 * Set to true by HomeUtils after a successful interactive or automatic login; nothing here
	 * resets it.
	 */
	public boolean has_login = false;

	private Context mCtx;
	private SharedPreferences mSp;
	/**
	 * Entries are replaced at their own index by setCurrent and saveHosts, so the stored account
	 * order is kept.
	 */
	private ArrayList<UserConfig> mUsers = new ArrayList<UserConfig>();
	/**
	 * Never null after construction: either a member of mUsers or an anonymous config that is not
	 * in the list.
	 */
	private UserConfig mCurrent;
	/**
	 * Nickname from the last login reply; getNickName uses it only when no nickname was set in the
	 * app.
	 */
	private String mNickName = "";
	private ArrayList<IUnreadCountCb> mUnreadCbs = new ArrayList<IUnreadCountCb>();

	private ClientPreference(Context ctx) {
		mCtx = ctx;
		mSp = ctx.getSharedPreferences(Constants.key.SP_NAME_SMART_HOME, Context.MODE_PRIVATE);
		// Must run before findUser, because the lookup only searches mUsers; setCurrent also needs
		// cfg to be in that list.
		loadAccounts();
		String strAcc = mSp.getString(Constants.key.SP_ACCOUNT, "");
		UserConfig cfg = findUser(strAcc);
		if (cfg != null) {
			setCurrent(cfg);
		} else {
			mCurrent = anonymous();
		}
	}

	/**
	 * The first non-null context creates the instance; with null it returns the existing one,
	 * which is null before the first call with a context.
	 */
	public static synchronized ClientPreference getInstance(Context ctx) {
		if (instance == null && ctx != null) {
			// The application context is kept so that the singleton does not hold on to the
			// activity that created it.
			Context app = ctx.getApplicationContext();
			instance = new ClientPreference(app != null ? app : ctx);
		}
		return instance;
	}

	public void addUnreadCb(IUnreadCountCb cb) {
		synchronized (mUnreadCbs) {
			if (cb != null && !mUnreadCbs.contains(cb)) {
				mUnreadCbs.add(cb);
			}
		}
	}

	public void removeUnReadCb(IUnreadCountCb cb) {
		synchronized (mUnreadCbs) {
			mUnreadCbs.remove(cb);
		}
	}

	// ---- accounts ----

	public String getCurrentAccount() {
		// The anonymous session has the account "", so callers get "" rather than null.
		return mCurrent.strAccount == null ? "" : mCurrent.strAccount;
	}

	/**
	 * Returns the plain password by Base64-decoding the stored value; null for an unknown account
	 * or an undecodable value.
	 */
	public String getPassword(String acc) {
		UserConfig cfg = findUser(acc);
		if (cfg == null || cfg.strEnPwd == null) {
			return null;
		}
		return decode(cfg.strEnPwd);
	}

	public String[] getOtherAccounts() {
		ArrayList<String> others = new ArrayList<String>();
		for (UserConfig cfg : mUsers) {
			// In an anonymous session no stored account equals "", so every account is returned.
			if (!cfg.strAccount.equals(getCurrentAccount())) {
				others.add(cfg.strAccount);
			}
		}
		return others.toArray(new String[others.size()]);
	}

	// a nickname set in the app wins over the one the server sent
	public String getNickName() {
		return mSp.getString(KEY_NICKNAME + getCurrentAccount(), mNickName);
	}

	public void setNickName(String strName) {
		mSp.edit().putString(KEY_NICKNAME + getCurrentAccount(), strName).commit();
	}

	/**
	 * (null, null) starts an anonymous session without hosts; the stored accounts are kept.
	 */
	public synchronized void switch2User(String user, String pwd) {
		// An anonymous session is not added to mUsers and saveAccounts is not called, so the
		// stored current account stays and is restored on the next start.
		if (user == null || user.length() == 0) {
			mCurrent = anonymous();
			mNickName = "";
			return;
		}
		UserConfig cfg = findUser(user);
		// A new account is added even with a null password, which encodes to ""; for a known
		// account a null password keeps the stored one.
		if (cfg == null) {
			cfg = new UserConfig();
			cfg.strAccount = user;
			cfg.strEnPwd = encode(pwd);
			mUsers.add(cfg);
		} else if (pwd != null) {
			cfg.strEnPwd = encode(pwd);
		}
		// The account's hosts come from its stored login reply; a first-time account has none
		// until saveHosts runs.
		setCurrent(cfg);
		saveAccounts();
	}

	public synchronized void saveHosts(String acc, String pwd, String strJson, LoginResult result) {
		saveHosts(acc, pwd, strJson, result, true);
	}

	/**
	 * Keeps a successful login reply: with makeCurrent (or for the current account) the account
	 * becomes current with the reply's hosts, terminals, licences and nickname; otherwise only
	 * switch2User makes it current. Pending registrations of hosts now listed are dropped.
	 */
	public synchronized void saveHosts(String acc, String pwd, String strJson, LoginResult result,
			boolean makeCurrent) {
		if (acc == null || result == null) {
			return;
		}
		UserConfig old = findUser(acc);
		// Only the 10 pm flag is carried over from the old entry; the password is replaced by the
		// one just used to log in.
		UserConfig cfg = build(acc, encode(pwd), old != null && old.bNot_notify_after_10pm, result);
		if (old != null) {
			mUsers.set(mUsers.indexOf(old), cfg);
		} else {
			mUsers.add(cfg);
		}
		if (makeCurrent || acc.equals(getCurrentAccount())) {
			mCurrent = cfg;
			mNickName = result.getNickname() == null ? "" : result.getNickname();
		}
		// The raw reply is stored so that setCurrent can rebuild the hosts after a restart without
		// a new login.
		mSp.edit().putString(KEY_LOGIN + acc, strJson).commit();
		saveAccounts();

		// drop pending registrations the server now lists
		StringBuilder sb = new StringBuilder();
		// Keeps only items with at least a MAC and a name whose MAC is not a host of the current
		// account, e.g. "AA,Lamp;BB,Fan" with host BB leaves "AA,Lamp". An empty string splits
		// into one "" item, which is dropped.
		for (String item : getRegisterString().split(";")) {
			String[] fs = item.split(",");
			if (fs.length >= 2 && findHost(fs[0]) == null) {
				if (sb.length() > 0) {
					sb.append(";");
				}
				sb.append(item);
			}
		}
		mSp.edit().putString(Constants.key.REGISTER_STRING, sb.toString()).commit();
	}

	public String getDeviceToken() {
		return mSp.getString(Constants.key.SP_DEVICE_TOKEN, "");
	}

	public void setDeviceToken(String strToken) {
		mSp.edit().putString(Constants.key.SP_DEVICE_TOKEN, strToken).commit();
	}

	public void setGcmToken(String strToken) {
		mSp.edit().putString(KEY_GCM_TOKEN, strToken).commit();
	}

	public String getMac() {
		return mSp.getString(Constants.key.MAC, "");
	}

	// ---- server ----

	public String getHostServer() {
		String strServer = mSp.getString(Constants.key.SERVER, "");
		// An empty stored server falls back to Constants.url.DEVICE_SERVER.
		if (strServer == null || strServer.length() == 0) {
			strServer = Constants.url.DEVICE_SERVER;
		}
		return strServer;
	}

	public void setHostServer(String strServer) {
		mSp.edit().putString(Constants.key.SERVER, strServer).commit();
		// Only mCurrent is updated; other accounts pick up the new server the next time build runs
		// for them.
		mCurrent.strServer = getHostServer();
		saveAccounts();
	}

	public int getServerPort() {
		// 18080 is returned when no port was ever stored.
		return mSp.getInt(Constants.key.SERVER_PORT, 18080);
	}

	// ---- language ----

	public String getCurrentLanguage() {
		String strLan = mSp.getString(KEY_LANGUAGE, "EN");
		// An empty stored value also falls back to "EN".
		return strLan == null || strLan.length() == 0 ? "EN" : strLan;
	}

	public void setCurrentLanguage(String strLan) {
		mSp.edit().putString(KEY_LANGUAGE, strLan).commit();
	}

	// ---- hosts, terminals, licences of the current account ----

	public HostInfo[] getHosts() {
		return mCurrent.getHost();
	}

	public int getHostId(String strMac) {
		HostInfo info = findHost(strMac);
		// 0 when the MAC is not among the current account's hosts.
		return info == null ? 0 : info.HostId;
	}

	/**
	 * Order matters: the host is removed from the account and from the socket before the snapshot
	 * is rewritten, so the saved snapshot no longer contains it.
	 */
	public void deleteHost(String strMac) {
		if (strMac == null) {
			return;
		}
		mCurrent.delHost(strMac.toUpperCase());
		HomeServerSocket.getInstance().deleteDevice(strMac);
		saveDeviceStatus();

		// a deleted host is not registered again
		StringBuilder sb = new StringBuilder();
		for (String item : getRegisterString().split(";")) {
			// The comma in the prefix stops a longer MAC from matching, so deleting "AA" removes
			// "aa,Lamp" but keeps "AA1,Fan".
			if (item.length() > 0 && !item.toUpperCase().startsWith(strMac.toUpperCase() + ",")) {
				if (sb.length() > 0) {
					sb.append(";");
				}
				sb.append(item);
			}
		}
		mSp.edit().putString(Constants.key.REGISTER_STRING, sb.toString()).commit();
	}

	public void changeName(String strMac, String strName) {
		mCurrent.changeName(upper(strMac), strName);
		HomeServerSocket.getInstance().changeDeviceName(strMac, strName);
	}

	public void switchHostNotify(String strMac, boolean notify) {
		mCurrent.switchHostNotify(upper(strMac), notify);
	}

	public boolean shouldNotifyPowerStatus(String strMac) {
		return mCurrent.shouldNotifyPowerStatus(upper(strMac));
	}

	public TerminalInfo[] getTerminals(String strMac) {
		return mCurrent.getTerminal(upper(strMac));
	}

	public void addTerminalByName(int id, int index, String strHostName, String strName, String strMac) {
		mCurrent.addTerminalByName(id, index, strHostName, strName, strMac);
	}

	public void delTerminal(int hostId, int index) {
		mCurrent.delTerminal(hostId, index);
	}

	public void clearTerminal(String strMac, int hostId) {
		mCurrent.clearTerminal(upper(strMac), hostId);
	}

	public HostLicense[] getLicenses() {
		return mCurrent.getLicenses();
	}

	public void delLicense(String strId) {
		if (strId != null) {
			mCurrent.delLicense(strId);
		}
	}

	public boolean isNotNotifyAfter10pm() {
		return mCurrent.isNotNotifyAfter10pm();
	}

	public void setNotNotifyAfter10pm(boolean notAfter10pm) {
		// The flag is stored in the account line, and saveHosts and setCurrent carry it over when
		// they rebuild the config.
		mCurrent.setNotNotifyAfter10pm(notAfter10pm);
		saveAccounts();
	}

	// ---- pending registrations "MAC,name;MAC,name" ----

	public String getRegisterString() {
		String str = mSp.getString(Constants.key.REGISTER_STRING, "");
		return str == null ? "" : str;
	}

	/**
	 * Any entry for the same MAC (ignoring case) is removed and the new one appended, e.g.
	 * "AA,Lamp;BB,Fan" plus ("aa", "Desk") gives "BB,Fan;aa,Desk". Null MAC or name changes
	 * nothing.
	 */
	public synchronized void addRegisterString(String strMac, String strName) {
		if (strMac == null || strName == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String item : getRegisterString().split(";")) {
			if (item.length() > 0 && !item.toUpperCase().startsWith(strMac.toUpperCase() + ",")) {
				sb.append(item).append(";");
			}
		}
		sb.append(strMac).append(",").append(strName);
		mSp.edit().putString(Constants.key.REGISTER_STRING, sb.toString()).commit();
	}

	// ---- device snapshot ----

	public void saveDeviceStatus() {
		ArrayList<DeviceStatus> status = new ArrayList<DeviceStatus>();
		try {
			// The device list is copied before iterating; any exception returns before writing, so
			// the previous snapshot file stays.
			for (DeviceInfo info : new ArrayList<DeviceInfo>(HomeServerSocket.getInstance().getDevices())) {
				if (info != null && info.getMac() != null) {
					status.add(new DeviceStatus(info));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// With no devices an empty array is written, which readLocalDeviceStatus returns as an
		// empty list rather than null.
		writeParcelables(STATUS_FILE, status.toArray(new Parcelable[status.size()]));
	}

	public ArrayList<DeviceInfo> readLocalDeviceStatus() {
		Parcelable[] array = readParcelables(STATUS_FILE, DeviceStatus.class.getClassLoader());
		if (array == null) {
			// null means no snapshot file or an unreadable one.
			return null;
		}
		ArrayList<DeviceInfo> infos = new ArrayList<DeviceInfo>();
		for (Parcelable p : array) {
			infos.add(((DeviceStatus) p).convert2Info());
		}
		return infos;
	}

	// ---- messages ----

	/**
	 * content is either a JSON array of {user, nick, content, time(ms)} (the socket's history)
	 * or one plain content such as "MAC#1#1" (a push; user "", nick = title). Items already
	 * stored are skipped; new ones not sent by the current account count as unread.
	 */
	public synchronized void saveRecentMsg(String strMac, String strContent, long time,
			boolean fromPush, String strTitle) {
		if (strMac == null || strContent == null || strContent.trim().length() == 0) {
			return;
		}
		String mac = strMac.toUpperCase();
		ArrayList<RecentMsgItem> items = new ArrayList<RecentMsgItem>();
		String s = strContent.trim();
		// A failure to parse the array drops the whole batch, so nothing is stored and no unread
		// count changes.
		if (s.startsWith("[")) {
			try {
				RecentMsgItem[] array = new Gson().fromJson(s, RecentMsgItem[].class);
				for (int i = 0; array != null && i < array.length; i++) {
					if (array[i] != null && array[i].content != null) {
						items.add(array[i]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else {
			RecentMsgItem item = new RecentMsgItem();
			item.content = s;
			item.nick = strTitle == null ? "" : strTitle;
			item.time = time;
			items.add(item);
		}

		// The stored history is read first so that incoming items can be checked against it.
		ArrayList<RecentMsgItem> list = ReadRecentMsg(mac);
		long last = getLastMsgTime(mac);
		int nNew = 0;
		for (RecentMsgItem item : items) {
			if (item.user == null) {
				item.user = "";
			}
			if (item.nick == null) {
				item.nick = "";
			}
			// Items without a time get the current time, so they sort at the end of the list.
			if (item.time <= 0) {
				item.time = System.currentTimeMillis();
			}
			boolean known = false;
			for (RecentMsgItem old : list) {
				// An item counts as already stored when time, content and sender all match; nick
				// is not compared.
				if (old.time == item.time && item.content.equals(old.content) && item.user.equals(old.user)) {
					known = true;
					break;
				}
			}
			if (known) {
				continue;
			}
			list.add(item);
			// a push does not move the history mark
			if (!fromPush && item.time > last) {
				last = item.time;
			}
			// Counts items whose sender is not the current account, and every item with an empty
			// sender (a push). With current account "bob" and senders "bob", "amy" and "", nNew
			// becomes 2.
			if (!item.user.equals(getCurrentAccount()) || item.user.length() == 0) {
				nNew++;
			}
		}
		// Sorts by time in ascending order; the sort is stable, so items with equal times keep
		// their arrival order.
		Collections.sort(list, new Comparator<RecentMsgItem>() {
			@Override
			public int compare(RecentMsgItem a, RecentMsgItem b) {
				return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
			}
		});
		// The whole merged list replaces the file; the history mark is stored even when it did not
		// move.
		writeParcelables(msgFile(mac), list.toArray(new Parcelable[list.size()]));
		mSp.edit().putLong(macKey(Constants.key.LAST_MSG_TIME, mac), last).commit();
		if (nNew > 0) {
			// Adds to the stored count, e.g. 3 unread plus 2 new gives 5, and notifies through
			// setUnread.
			setUnread(mac, getUnreadMsgCount(mac) + nNew);
		}
	}

	public ArrayList<RecentMsgItem> ReadRecentMsg(String strMac) {
		ArrayList<RecentMsgItem> list = new ArrayList<RecentMsgItem>();
		if (strMac == null) {
			return list;
		}
		// msgFile upper-cases the MAC, so the case of strMac does not matter; a missing file
		// yields an empty list.
		Parcelable[] array = readParcelables(msgFile(strMac), RecentMsgItem.class.getClassLoader());
		for (int i = 0; array != null && i < array.length; i++) {
			list.add((RecentMsgItem) array[i]);
		}
		return list;
	}

	public synchronized void clearRecentMsg(String strMac) {
		if (strMac == null) {
			return;
		}
		// Only the file and the unread count are cleared; the last-message time stays.
		mCtx.deleteFile(msgFile(strMac));
		setUnread(strMac, 0);
	}

	public long getLastMsgTime(String strMac) {
		// 0 until a history batch has been saved for this MAC.
		return mSp.getLong(macKey(Constants.key.LAST_MSG_TIME, strMac), 0);
	}

	public int getUnreadMsgCount(String strMac) {
		return mSp.getInt(macKey(Constants.key.UNREAD_COUNT, strMac), 0);
	}

	public void clearUnreadMsgCount(String strMac) {
		setUnread(strMac, 0);
	}

	// ---- per-device screens ----

	public int getClockMode(String strMac) {
		return mSp.getInt(macKey(Constants.key.CLOCK_MODE_KEY, strMac), 0);
	}

	public void setClockMode(String strMac, int mode) {
		mSp.edit().putInt(macKey(Constants.key.CLOCK_MODE_KEY, strMac), mode).commit();
	}

	public String getClockStart(String strMac) {
		return getTime(Constants.key.CLOCK_START_KEY, strMac);
	}

	public void setClockStart(String strMac, String strTime) {
		setTime(Constants.key.CLOCK_START_KEY, strMac, strTime);
	}

	public String getClockEnd(String strMac) {
		return getTime(Constants.key.CLOCK_END_KEY, strMac);
	}

	public void setClockEnd(String strMac, String strTime) {
		setTime(Constants.key.CLOCK_END_KEY, strMac, strTime);
	}

	public int getMonitorMode(String strMac) {
		return mSp.getInt(macKey(Constants.key.MONITOR_MODE_KEY, strMac), 0);
	}

	public void setMonitorMode(String strMac, int mode) {
		mSp.edit().putInt(macKey(Constants.key.MONITOR_MODE_KEY, strMac), mode).commit();
	}

	public String getMonitorStart(String strMac) {
		return getTime(Constants.key.MONITOR_START_KEY, strMac);
	}

	public void setMonitorStart(String strMac, String strTime) {
		setTime(Constants.key.MONITOR_START_KEY, strMac, strTime);
	}

	public String getMonitorEnd(String strMac) {
		return getTime(Constants.key.MONITOR_END_KEY, strMac);
	}

	public void setMonitorEnd(String strMac, String strTime) {
		setTime(Constants.key.MONITOR_END_KEY, strMac, strTime);
	}

	public int getDelayTurnOnValue(String strMac) {
		return mSp.getInt(macKey(Constants.key.DELAY_TURN_ON_KEY, strMac), 0);
	}

	public void setDelayTurnOnValue(String strMac, int minutes) {
		mSp.edit().putInt(macKey(Constants.key.DELAY_TURN_ON_KEY, strMac), minutes).commit();
	}

	public int getDelayTurnOffValue(String strMac) {
		return mSp.getInt(macKey(Constants.key.DELAY_TURN_OFF_KEY, strMac), 0);
	}

	public void setDelayTurnOffValue(String strMac, int minutes) {
		mSp.edit().putInt(macKey(Constants.key.DELAY_TURN_OFF_KEY, strMac), minutes).commit();
	}

	// seconds, as text
	public String getBeepDuration(String strMac) {
		// "5" is returned when no duration was stored for the device.
		return mSp.getString(macKey(Constants.key.BEEP_DURATION_KEY, strMac), "5");
	}

	public void setBeepDuration(String strMac, String strSeconds) {
		mSp.edit().putString(macKey(Constants.key.BEEP_DURATION_KEY, strMac), strSeconds).commit();
	}

	// null when nothing was typed for this field
	public String getEditHint(String strMac, int viewId) {
		// The key is per MAC and per view id, so each field keeps its own value.
		return mSp.getString(macKey(KEY_EDIT_HINT, strMac) + "_" + viewId, null);
	}

	public void setEditHint(String strMac, int viewId, String strValue) {
		mSp.edit().putString(macKey(KEY_EDIT_HINT, strMac) + "_" + viewId, strValue).commit();
	}

	// ---- time zone to send to a device ----

	public void setDeviceSyncTimeZone(String strMac) {
		// Stores the phone's current offset as pending; setTimeZoneSuccess removes it again.
		mSp.edit().putString(macKey(Constants.key.TIMEZONE, strMac), Utils.getTimeZoneOffset()).commit();
	}

	// "" once the device confirmed
	public String getTimezone(String strMac) {
		return mSp.getString(macKey(Constants.key.TIMEZONE, strMac), "");
	}

	public void setTimeZoneSuccess(String strMac) {
		mSp.edit().remove(macKey(Constants.key.TIMEZONE, strMac)).commit();
	}

	// ---- helpers ----

	private static String upper(String strMac) {
		return strMac == null ? null : strMac.toUpperCase();
	}

	private static String macKey(String key, String strMac) {
		// A null MAC gives key + "_"; e.g. ("unread", "ab:cd") gives "unread_AB:CD".
		return key + "_" + (strMac == null ? "" : strMac.toUpperCase());
	}

	private static String msgFile(String strMac) {
		// Throws on a null MAC; the public callers check for null before calling it.
		return "msg_" + strMac.toUpperCase() + ".dat";
	}

	private String getTime(String key, String strMac) {
		String str = mSp.getString(macKey(key, strMac), "00:00");
		// An empty stored value also falls back to "00:00".
		return str == null || str.length() == 0 ? "00:00" : str;
	}

	private void setTime(String key, String strMac, String strTime) {
		mSp.edit().putString(macKey(key, strMac), strTime).commit();
	}

	private void setUnread(String strMac, int n) {
		// The count is stored first, then passed to the socket, then callbacks are called from a
		// copy, so a callback may add or remove itself during the loop.
		mSp.edit().putInt(macKey(Constants.key.UNREAD_COUNT, strMac), n).commit();
		HomeServerSocket.getInstance().setDeviceUnreadMsgCount(strMac.toUpperCase(), n);
		ArrayList<IUnreadCountCb> cbs;
		synchronized (mUnreadCbs) {
			cbs = new ArrayList<IUnreadCountCb>(mUnreadCbs);
		}
		for (IUnreadCountCb cb : cbs) {
			String strFor = cb.getFollowedMac();
			if (strFor == null || strFor.equals("all") || strFor.equalsIgnoreCase(strMac)) {
				cb.updateUnreadCount();
			}
		}
	}

	private HostInfo findHost(String strMac) {
		HostInfo[] hosts = mCurrent.getHost();
		for (int i = 0; strMac != null && hosts != null && i < hosts.length; i++) {
			// Searches only the current account's hosts and ignores case.
			if (hosts[i].strMac.equalsIgnoreCase(strMac)) {
				return hosts[i];
			}
		}
		return null;
	}

	private UserConfig findUser(String acc) {
		if (acc == null || acc.length() == 0) {
			return null;
		}
		for (UserConfig cfg : mUsers) {
			// Account names match case-sensitively; null or "" never match.
			if (acc.equals(cfg.strAccount)) {
				return cfg;
			}
		}
		return null;
	}

	private static UserConfig anonymous() {
		UserConfig cfg = new UserConfig();
		cfg.strAccount = "";
		cfg.strEnPwd = "";
		return cfg;
	}

	// makes cfg current, rebuilt from its stored login reply
	private void setCurrent(UserConfig cfg) {
		LoginResult result = null;
		try {
			// An empty or unreadable reply leaves result null, and the account is rebuilt without
			// hosts, terminals or licences.
			result = new Gson().fromJson(mSp.getString(KEY_LOGIN + cfg.strAccount, ""), LoginResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		UserConfig built = build(cfg.strAccount, cfg.strEnPwd, cfg.bNot_notify_after_10pm, result);
		// indexOf needs cfg to be in mUsers; the constructor and switch2User only pass members of
		// the list.
		mUsers.set(mUsers.indexOf(cfg), built);
		mCurrent = built;
		mNickName = (result == null || result.getNickname() == null) ? "" : result.getNickname();
	}

	/**
	 * Always builds a new config; server and port come from the current preferences, not from the
	 * stored account line.
	 */
	private UserConfig build(String acc, String strEnPwd, boolean notAfter10pm, LoginResult result) {
		UserConfig cfg = new UserConfig();
		cfg.strAccount = acc;
		cfg.strEnPwd = strEnPwd;
		cfg.strServer = getHostServer();
		cfg.serverPort = getServerPort();
		cfg.bNot_notify_after_10pm = notAfter10pm;
		if (result == null) {
			return cfg;
		}
		ServerHost[] hosts = result.getMaster_hosts();
		for (int i = 0; hosts != null && i < hosts.length; i++) {
			ServerHost h = hosts[i];
			// Hosts without a MAC are skipped together with their terminals; the notify flag is
			// true only for "1".
			if (h == null || h.getHost_mac() == null) {
				continue;
			}
			cfg.addHost(toInt(h.getHost_id()), h.getHost_name(), h.getHost_mac(),
					"1".equals(h.getNeed_push_notice_switch_op()));
			ServerTerminal[] ts = h.getTerminals();
			for (int j = 0; ts != null && j < ts.length; j++) {
				if (ts[j] != null) {
					cfg.addTerminalByMac(toInt(ts[j].getTerminal_id()), toInt(ts[j].getTerminal_index()),
							h.getHost_mac().toUpperCase(), ts[j].getTerminal_name(), ts[j].getTerminal_mac());
				}
			}
		}
		cfg.setLicenses(result.getShouquan());
		cfg.setLicensedHosts(result.getBeishouquan());
		return cfg;
	}

	private static int toInt(String str) {
		try {
			// null, blank or non-numeric text gives 0; " 12 " gives 12.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// the "accounts" value: one UserConfig line per account
	private void loadAccounts() {
		String str = mSp.getString(Constants.key.SP_ACCOUNTS, "");
		for (String line : str.split("\n")) {
			// The -1 limit keeps trailing empty fields, so a line with an empty last field still
			// has five parts; short lines, blank accounts and repeated accounts are skipped, and
			// the first entry wins.
			String[] fs = line.split("\t", -1);
			if (fs.length < 5 || fs[0].length() == 0 || findUser(fs[0]) != null) {
				continue;
			}
			UserConfig cfg = new UserConfig();
			cfg.strAccount = fs[0];
			cfg.strEnPwd = fs[1];
			cfg.strServer = fs[2];
			cfg.serverPort = toInt(fs[3]);
			cfg.bNot_notify_after_10pm = "1".equals(fs[4]);
			mUsers.add(cfg);
		}
	}

	private void saveAccounts() {
		StringBuilder sb = new StringBuilder();
		for (UserConfig cfg : mUsers) {
			sb.append(cfg.toString()).append("\n");
		}
		SharedPreferences.Editor ed = mSp.edit();
		ed.putString(Constants.key.SP_ACCOUNTS, sb.toString());
		// The current account is written only when it is not empty, so an anonymous session keeps
		// the last real account for the next start.
		if (getCurrentAccount().length() > 0) {
			ed.putString(Constants.key.SP_ACCOUNT, getCurrentAccount());
		}
		ed.commit();
	}

	// the password goes into a tab-separated line, so it is kept Base64-encoded
	private static String encode(String pwd) {
		if (pwd == null) {
			return "";
		}
		try {
			// NO_WRAP keeps the encoded value free of line breaks, which would split the stored
			// account line.
			return Base64.encodeToString(pwd.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	private static String decode(String strEnPwd) {
		try {
			return new String(Base64.decode(strEnPwd, Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The whole array is marshalled into one Parcel and written over the file; failures are only
	 * printed, and the Parcel is always recycled.
	 */
	private void writeParcelables(String strFile, Parcelable[] value) {
		FileOutputStream out = null;
		Parcel dest = Parcel.obtain();
		try {
			out = mCtx.openFileOutput(strFile, Context.MODE_PRIVATE);
			dest.writeParcelableArray(value, 0);
			out.write(dest.marshall());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dest.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// null when the file is missing or unreadable
	private Parcelable[] readParcelables(String strFile, ClassLoader loader) {
		InputStream in = null;
		Parcel p = Parcel.obtain();
		try {
			in = mCtx.openFileInput(strFile);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads the whole file into memory before unmarshalling it.
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			byte[] data = bos.toByteArray();
			p.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it is rewound before
			// reading the array.
			p.setDataPosition(0);
			return p.readParcelableArray(loader);
		} catch (Exception e) {
			return null;
		} finally {
			p.recycle();
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
