/*
 * Keeps one TCP connection from the app to a device server and turns app actions into text
 * commands shaped like "<mac>#<code>#...". setServer starts a ServerThread, which connects and
 * sends a login line with the account and the stored device MACs. It then starts a two-minute
 * heartbeat and reads replies in a loop, splitting them into JSON items with parseJsons and
 * applying them to the shared devices list and to the registered listeners. Each outgoing command
 * is written from its own short-lived thread through the shared output stream, so nothing is sent
 * until the reader thread has opened the socket. Results reach the UI through the Handler given to
 * setHandler and through callback fields that the read loop checks as replies arrive.
 */
package com.calretec.smarthome.bean;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.calretec.smart.ClientPreference;
import com.calretec.smarthome.utils.Alarm;
import com.calretec.smarthome.utils.CommandResult;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.QueryResult;
import com.calretec.smarthome.utils.Sensor;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Switch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeServerSocket {
	
	/**
	 * Sensor kinds as single-bit values. DelSensor addresses any type below SENSOR_UNION_TYPE as
	 * "host_id,id", and the 0x04 host reply maps its param back to SENSOR_NORMAL_TYPE or
	 * SENSOR_EMERGENCY_TYPE.
	 */
	public static final int LIGHT_SENSOR_TYPE = 0x10;
	public static final int SENSOR_REMOTE_CTRL_TYPE = 0x08;
	public static final int SENSOR_UNION_TYPE = 0x04;
	public static final int SENSOR_EMERGENCY_TYPE = 0x02;
	public static final int SENSOR_NORMAL_TYPE = 0x01;
	
	/**
	 * Module numbers sent after "#98#" by syncModule and handed back through iSyncModuleCallBack.
	 * The read loop requests SYNC_POWER_MODULE when a delay warning starts and reports
	 * SYNC_WARN_MODULE for alarm types 4, 6 and 7.
	 */
	public static final int SYNC_POWER_MODULE = 0;
	public static final int SYNC_TEMP_MODULE = 1;
	public static final int SYNC_CLOCK_MODULE = 2;
	public static final int SYNC_WARN_MODULE = 3;
	
	/**
	 * Receives a device MAC and the history text of a RecentMsg reply. While one is set through
	 * setMsgCb, history is passed to it instead of being saved to ClientPreference.
	 */
	public interface RecentMsgCallBack {
		void UpdateRecentMsg(String mac, String json);
	}
	
	/**
	 * Status values passed to ITemperatureMonitor. The read loop reports OPEN when temperature
	 * warning data arrives, as a query entry or a 0x02 result, and CLOCK when clock query data or
	 * a 0x0b result arrives.
	 */
	public static final int TEMPERATURE_MONITOR_NONE = 0;
	public static final int TEMPERATURE_MONITOR_OPEN = 1;
	public static final int TEMPERATURE_MONITOR_CLOCK = 2;
	
	/**
	 * Called on whichever thread made the change, after the devices list or a device's fields
	 * change. The read loop calls it from the ServerThread, so an implementation runs on that
	 * background thread.
	 */
	public interface iDeviceUpdateCb {
		void onUpdate();
	}
	
	/**
	 * Called for a MAC queued by regDevice when the first command, query or host reply carrying
	 * that MAC comes back from the server.
	 */
	public interface iRegDeviceCb {
		void regDevice(String sn);
	}
	
	/**
	 * Called after a SyncModule reply has been applied to the matching device, and also with
	 * SYNC_WARN_MODULE for alarm types 4, 6 and 7.
	 */
	public interface iSyncModuleCallBack {
		void SyncModule(String sn, int module);
	}
	
	/**
	 * Success is called on the worker thread right after the command is flushed. Failure is posted
	 * to mHandler, so with no Handler set a failure goes unreported.
	 */
	public interface iTimezoneCb {
		void onSetTimeZoneSuccess(String tz);
		void onSetTimeZoneFail();
	}
	
	/**
	 * Pairing outcomes come from three places: a sensor notify (success or failure), a 0x03 host
	 * reply (failure), or the two-minute wait in pairSensor (timeout). Deletion outcomes come from
	 * host replies 0x04, 0x06 and 0x09.
	 */
	public interface IPairSensorCallBack {
		void PairSensorSuccess(int type, int id, String name);
		void PairSensorFailure(int type, int id, String name);
		void PairSensorTimeout(int type, int id, String name);
		void DeleteSensorsSuccess(int type, int id);
		void DeleteSensorFailure(int type, int id);
	}
	
	/**
	 * Called when a reply containing "operator" parses to an AppCmdFailure whose operator is 0.
	 */
	public interface iCmdFailureCallback {
		void onCmdFailure();
	}
	
	public interface ITemperatureMonitor {
		void updateTempMonitorStatus(String sn, int nStatus);
	}
	
	/**
	 * Called once per entry of an author notify, with the name stored by ApplyToUse for that MAC
	 * and whether the entry's result is 1.
	 */
	public interface IAuthorCallBack {
		void AuthorResult(String sn, String Name, boolean bsuccess);
	}
	
	/**
	 * onQuery carries the device and online value of a "query_device" answer requested by
	 * queryDevice. onDone runs just before the AuthorResult calls of an author notify.
	 */
	public interface IAuthorUiCallBack {
		void onQuery(String sn, int nStatus);
		void onDone();
	}
	
	/**
	 * Called after the server sends clear_user 1 for a device, with the name the device had before
	 * it was removed from the list.
	 */
	public interface ClearDataCallback {
		void clearDevice(String sn, String strName);
	}
	
	/**
	 * When true, pairSensor and DelSensor send nothing and report success to their callback after
	 * 500 ms.
	 */
	boolean DEBUG_SERVER = false;
	private boolean isForeground = false;
	Socket mSocket = null;
	ServerThread mThread = null;
	/**
	 * Listeners told about offline state, device results, notifies and online changes. add and
	 * remove do not filter duplicates, so a listener added twice is told twice.
	 */
	ArrayList<IDeviceInfoCallBack> mCallbacks = new ArrayList<>();
	/**
	 * MAC-to-name entries written by ApplyToUse and removed when the author notify for that MAC
	 * arrives. They supply the name given to AuthorResult.
	 */
	Map<String, String> mAuthormaps = new HashMap<>();
	ArrayList<ClearDataCallback> mClearCb = new ArrayList<>(); 
	IAuthorCallBack mAuthorCb = null;
	IAuthorUiCallBack mUiCb = null;
	private static HomeServerSocket instance = null;
	/**
	 * Device list shared by UI callers and the reader thread. Lookups mix comparisons:
	 * getDeviceInfo and deleteDevice uppercase the argument, while many read-loop matches use
	 * exact equals, so stored MACs are expected in uppercase.
	 */
	ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	ArrayList<DeviceInfo> slaveDevices = new ArrayList<DeviceInfo>();
	/**
	 * Holds every ServerResult with command, query or host data, except the first one after the
	 * reader thread starts, which is taken as the login answer.
	 */
	ArrayList<ServerResult> cmdResults = new ArrayList<>();
	/**
	 * Notifies with a body, except author replies consumed by mAuthorCb; read back by
	 * getServerNotify.
	 */
	ArrayList<NotifyResult> notifies = new ArrayList<NotifyResult>();
	/**
	 * MACs waiting for their first server reply. regDevice skips a MAC that is already queued.
	 */
	ArrayList<String> mRegs = new ArrayList<>();
	iSyncModuleCallBack mModuleCb = null;
	/**
	 * Callback of the pending pair or delete. pairSensor, DelSensor and removeAllSensor replace
	 * it, and the sensor notify or a pairSensor write failure sets it back to null.
	 */
	IPairSensorCallBack mPairSensorCb = null;
	ITemperatureMonitor mMonitor = null;
	iCmdFailureCallback mCmdFailureCb = null;
	RecentMsgCallBack mMsgCb = null;
	iDeviceUpdateCb mDeviceCb = null;
	iRegDeviceCb mRegCb = null;
	
	boolean isClockCmd = false;
	boolean isTemperatureCmd = false;
	/**
	 * Type, id and name of the pairing in progress. pairSensor fills it only when it is null, so a
	 * second call while one is pending keeps the first values. Host replies 0x03 (failure), 0x04,
	 * 0x08 and 0x09, the sensor notify and the pairing timeout are among the paths that clear it.
	 */
	PairSensorParam mPairSensorParam = null;
	/**
	 * Streams of the current socket, shared by all command threads. The reader replaces them on
	 * reconnect and closes and nulls them when its loop ends.
	 */
	OutputStream os = null;
	InputStream is = null;
	/**
	 * Receives DEVICE_SOCKET_ERROR, START_DELAY_STATUS, SHOW_DEBUG_INFO and GOT_NOTIFY_MSG.
	 * DEVICE_SOCKET_ERROR carries the exception text, or "" when not connected. The Handler also
	 * runs posted Runnables that call the listeners on its own thread.
	 */
	Handler mHandler = null;
	
	public void switchApp2Foreground() {
		isForeground = true;
	}

	public void switchApp2Background() {
		isForeground = false;
	}
	
	/**
	 * Null is ignored. Registered callbacks are told when the server clears a device's user.
	 */
	public void addClearCb(ClearDataCallback cb) {
		if (cb != null) {
			mClearCb.add(cb);
		}
	}
	
	public void setCmdFailureCb(iCmdFailureCallback f) {
		mCmdFailureCb = f;
	}
	
	public void setMonitor(ITemperatureMonitor m) {
		mMonitor = m;
	}

	public void removeClearCb(ClearDataCallback cb) {
		if (cb != null) {
			mClearCb.remove(cb);
		}
	}
	
	/**
	 * Snapshot of pairSensor's arguments. The pairing results are reported with these values
	 * rather than with data from the reply.
	 */
	class PairSensorParam {
		String mac;
		int type;
		int id;
		String name;
	}
	
	private boolean has_login = false;
	/**
	 * Creates the shared instance on first use; the static isRunning also reads it.
	 */
	public static HomeServerSocket getInstance() {
		if (instance == null) {
			instance = new HomeServerSocket();
		}
		return instance;
	}
	
	/**
	 * The MAC match ignores case. The first match is renamed and onUpdate fires once; with no
	 * match nothing happens.
	 */
	public void changeDeviceName(String strmac, String name) {
		for (int i=0; i<devices.size(); i++) {
			if (devices.get(i).getMac().equalsIgnoreCase(strmac)) {
				devices.get(i).setName(name);
				if (mDeviceCb != null) {
					mDeviceCb.onUpdate();
				}
				break;
			}
		}
	}
	
	public void setDeviceUpdateCallback(iDeviceUpdateCb cb) {
		mDeviceCb = cb;
	}
	
	/**
	 * Sends a single heartbeat byte 0x01 on a new thread. Socket.isConnected stays true once a
	 * connect has succeeded, even after the link drops, so a dead link usually shows up as an
	 * exception from write. That exception is reported as DEVICE_SOCKET_ERROR with its message; a
	 * missing socket is reported with an empty message.
	 */
	public void checkConnectState() {
		new Thread() {
			@Override
			public void run() {
				// send heart beat
				if (mSocket != null && mSocket.isConnected()) {
					try {
						if (os != null) {
							byte[] bHeartbeat = new byte[1];
							bHeartbeat[0] = 0x01;
							os.write(bHeartbeat);
							os.flush();
						}
					} catch (Exception e) {
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				} else if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.obj = "";
					msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	public boolean setServer(String strIp, int port) {
		if (mThread == null || !mThread.isRunning) {
			if (strIp != null && strIp.length() > 7 && port > 1000) {
				mThread = new ServerThread(strIp, port);
				mThread.start();
			} else {
				return false;
			}
		}
		return true;
	}
	
	public void setHandler(Handler h) {
		mHandler = h;
	}
	
	public void addCallback(IDeviceInfoCallBack cb) {
		if (cb != null) {
			mCallbacks.add(cb);
		}
	}
	
	public void removeCallback(IDeviceInfoCallBack cb) {
		if (cb != null) {
			mCallbacks.remove(cb);
		}
	}
	
	/**
	 * Only the offline case does anything: each listener gets updateOffline. Going online is left
	 * to the reader's replies.
	 */
	public void updateConnectState(boolean isOnline) {
		if (!isOnline) {
			for (int j=0; j<mCallbacks.size(); j++) {
				mCallbacks.get(j).updateOffline();
			}
			return;
		}
	}
	
	/**
	 * Clears each callback only when the caller passes the instance now registered, so removing a
	 * stale callback does not drop a newer one.
	 */
	public void removeAuthorCb(IAuthorCallBack cb, IAuthorUiCallBack uiCb) {
		if (mAuthorCb != null && mAuthorCb == cb) {
			mAuthorCb = null;
		}
		
		if (uiCb == mUiCb) {
			mUiCb = null;
		}
	}
	
	/**
	 * The MAC must be exactly 12 characters and the name non-empty; otherwise nothing is stored or
	 * sent. The name is kept in mAuthormaps for the later AuthorResult, and "<mac>#9#<name>" is
	 * written. For MAC "A1B2C3D4E5F6" and name "Kitchen" that is "A1B2C3D4E5F6#9#Kitchen", and the
	 * answer arrives as an author notify in the read loop.
	 */
	public void ApplyToUse(final String strmac, final String strName, IAuthorCallBack cb, IAuthorUiCallBack uiCb) {
		if (strmac == null || strmac.length() != 12 || strName == null || strName.length() <= 0) {
			return;
		}
		mAuthorCb = cb;
		mUiCb = uiCb;
		mAuthormaps.put(strmac, strName);
		new Thread() {
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#9#" + strName;
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Returns the stored command results whose MAC equals the argument exactly, case-sensitive. A
	 * null MAC or one that is not 12 characters gives an empty list.
	 */
	public ArrayList<ServerResult> getServerCmdResult(String strMac) {
		ArrayList<ServerResult> result = new ArrayList<>();
		if (strMac == null || strMac.length() != 12) {
			return result;
		}
		for (int j=0; j<cmdResults.size(); j++) {
			if (cmdResults.get(j).getMac().equals(strMac)) {
				result.add(cmdResults.get(j));
			}
		}
		return result;
	}
	
	/**
	 * A null MAC returns every stored notify. Any other MAC that is not 12 characters gives an
	 * empty list, and a 12-character MAC returns the exact matches.
	 */
	public ArrayList<NotifyResult> getServerNotify(String strMac) {
		ArrayList<NotifyResult> result = new ArrayList<>();
		if (strMac == null || strMac.length() != 12) {
			if (strMac == null) {
				result.addAll(notifies);
			}
			return result;
		}
		for (int j=0; j<notifies.size(); j++) {
			if (notifies.get(j).getMac().equals(strMac)) {
				result.add(notifies.get(j));
			}
		}
		return result;
	}
	/**
	 * The argument is uppercased before comparison, so "a1b2c3d4e5f6" finds a device stored as
	 * "A1B2C3D4E5F6" but not one stored in lowercase.
	 */
	public DeviceInfo getDeviceInfo(String strMac) {
		if (strMac == null || strMac.length() <= 0) {
			return null;
		}
		for (int i=0; i<devices.size(); i++) {
			if (devices.get(i).getMac().equals(strMac.toUpperCase())) {
				return devices.get(i);
			}
		}
		return null;
	}
	
	public void setSyncModuleCallBack(iSyncModuleCallBack cb) {
		mModuleCb = cb;
	}
	
	/**
	 * Writes "<mac>#98#<module>", for example "A1B2C3D4E5F6#98#0" for SYNC_POWER_MODULE. The reply
	 * is a SyncModule JSON applied by the read loop; write errors are only printed.
	 */
	public void syncModule(final String strMac, final int nModule) {
		if (strMac == null || strMac.length() != 12)
			return;
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strMac + "#98#" + nModule;
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Unlike the device commands, the MAC comes second: "#998#<mac>#<tz>#". Success is recorded in
	 * ClientPreference and reported as soon as the bytes are flushed, without waiting for a server
	 * answer.
	 */
	public void syncTimeZone(final String strMac, final String tz, final iTimezoneCb cb) {
		if (strMac == null || strMac.length() != 12)
			return;
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = "#998#" + strMac + "#" + tz + "#";
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
						ClientPreference.getInstance(null).setTimeZoneSuccess(strMac);
						if (cb != null) {
							cb.onSetTimeZoneSuccess(tz);
						}
					} catch (Exception e) {
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								public void run() {
									if (cb != null) {
										cb.onSetTimeZoneFail();
									}
								}
							});
						}
					}
				} else if(mHandler != null) {
					mHandler.post(new Runnable() {
						public void run() {
							if (cb != null) {
								cb.onSetTimeZoneFail();
							}
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Removes sensors in one command, "<mac>#6#1#<host_id>,0#", where 0x01 is appended as the
	 * decimal text "1". With host_id 3 this is "A1B2C3D4E5F6#6#1#3,0#". The callback is stored
	 * before the MAC check, so it is replaced even when nothing is sent.
	 */
	public void removeAllSensor(final String strMac, final int host_id, final IPairSensorCallBack cb) {
		mPairSensorCb = cb;
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strMac == null || strMac.length() != 12)
			return;
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strMac + "#6#" + 0x01 + "#" + host_id + ",0#";
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Builds "<mac>#2#3#01" followed by four two-hex-digit fields: on/off ("01"/"00"), mode (heat
	 * "00", otherwise "01"), high and low. On, heat, high 30 and low 18 give
	 * "<mac>#2#3#0101001e12#".
	 */
	public void setTemperatureConfig(
			final String strmac,
			final boolean isOn,
			final boolean isHeatmode,
			final int high,
			final int low
			) {
		isClockCmd = false;
		isTemperatureCmd = true;
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#2#3#01";
					// on/off
					if (isOn) {
						strCommand += "01";
					} else {
						strCommand += "00";
					}
					// mode
					if (isHeatmode) {
						strCommand += "00";
					} else {
						strCommand += "01";
					}
					String strH = String.format("%02x", high);
					String strL = String.format("%02x", low);
					// %02x of a negative int prints eight hex digits, so only the last two are
					// kept: -5 gives "fffffffb" and is sent as "fb", its low byte. Values above
					// 255 are not trimmed and make the field longer.
					if (high < 0) {
						strH = strH.substring(strH.length() - 2);
					}
					
					if (low < 0) {
						strL = strL.substring(strL.length() - 2);
					}
					strCommand += strH+strL+"#";
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	
	public void showGcmMessage(String strMac) {
		
	}
	
	/**
	 * Same layout as setTemperatureConfig but with subcode "02" and no mode field. On, high 35 and
	 * low 5 give "<mac>#2#3#02012305#".
	 */
	public void setTemperatureWarning(
			final String strmac,
			final boolean isOn,
			final int high,
			final int low
			){
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#2#3#02";
					// on/off
					if (isOn) {
						strCommand += "01";
					} else {
						strCommand += "00";
					}
					
					String strH = String.format("%02x", high);
					String strL = String.format("%02x", low);
					if (high < 0) {
						strH = strH.substring(strH.length() - 2);
					}
					
					if (low < 0) {
						strL = strL.substring(strL.length() - 2);
					}
					strCommand += strH+strL+"#";
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Subcode "03" with the on/off field, then type, start hour, start minute, end hour and end
	 * minute as two hex digits each. On, type 1, 07:30 to 22:00 gives "<mac>#2#3#030101071e1600#".
	 * Negative values are not trimmed here.
	 */
	public void setClock(
			final String strmac,
			final boolean isOn,
			final int type,
			final int startH,
			final int startM,
			final int endH,
			final int endM
			) {
		isClockCmd = true;
		isTemperatureCmd = true;
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#2#3#03";
					// on/off
					if (isOn) {
						strCommand += "01";
					} else {
						strCommand += "00";
					}
					String strType = String.format("%02x", type);
					String sH = String.format("%02x", startH);
					String sL = String.format("%02x", startM);
					String mH = String.format("%02x", endH);
					String mL = String.format("%02x", endM);
					
					strCommand += (strType+sH+sL+mH+mL + "#");
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Same fields and encoding as setClock, sent under subcode "04".
	 */
	public void setMonitorClock(
			final String strmac,
			final boolean isOn,
			final int type,
			final int startH,
			final int startM,
			final int endH,
			final int endM
			) {
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#2#3#04";
					// on/off
					if (isOn) {
						strCommand += "01";
					} else {
						strCommand += "00";
					}
					String strType = String.format("%02x", type);
					String sH = String.format("%02x", startH);
					String sL = String.format("%02x", startM);
					String mH = String.format("%02x", endH);
					String mL = String.format("%02x", endM);
					
					strCommand += (strType+sH+sL+mH+mL + "#");
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Subcode "05" with only the on/off field, for example "<mac>#2#3#0501#" to turn it on.
	 */
	public void setMonitorWarning(final String strmac, final boolean isOn) {
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#2#3#05";
					// on/off
					if (isOn) {
						strCommand += "01#";
					} else {
						strCommand += "00#";
					}
					
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Subcode "06" with only the on/off field, in the same form as setMonitorWarning.
	 */
	public void setLightWarning(final String strmac, final boolean isOn) {
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#2#3#06";
					// on/off
					if (isOn) {
						strCommand += "01#";
					} else {
						strCommand += "00#";
					}
					
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Subcode "07" with on/off followed by value as two hex digits. On with value 10 gives
	 * "<mac>#2#3#07010a#".
	 */
	public void setBeepWarning(final String strmac, final boolean isOn, final int value) {
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				
				String strValue = String.format("%02x", value);
				
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strmac + "#2#3#07";
					// on/off
					if (isOn) {
						strCommand += "01" + strValue + "#";
					} else {
						strCommand += "00" + strValue + "#";
					}
					
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * Writes "<mac>#5#<type>#<host_id>,<id>#<name>#" and then keeps this thread asleep for two
	 * minutes. The success or failure answer comes through the read loop as a sensor notify or a
	 * 0x03 host reply. The sensor notify sets mPairSensorCb to null, which stops the timeout below
	 * from firing.
	 */
	public void pairSensor(final String strMac, final int type, final int host_id,
			final int id, final String name, final IPairSensorCallBack cb) {
		isClockCmd = false;
		isTemperatureCmd = false;
		mPairSensorCb = cb;
		
		if (mPairSensorParam == null) {
			mPairSensorParam = new PairSensorParam();
			mPairSensorParam.mac = strMac;
			mPairSensorParam.type = type;
			mPairSensorParam.id = id;
			mPairSensorParam.name = name;
		}
		if (DEBUG_SERVER) {
			new Thread() {
				public void run() {
					try {
						this.sleep(500);
					} catch (InterruptedException e) {
					}
					if (mPairSensorCb != null) {
						mPairSensorCb.PairSensorSuccess(type, id, name);
						mPairSensorCb = null;
					}
				}
			}.start();
			return;
		}
		
		if (strMac == null || strMac.length() != 12)
			return;
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strMac + "#5#" + type + 
							"#" + host_id + "," + id +"#" + name + "#";
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mPairSensorCb != null) {
							mPairSensorCb.PairSensorFailure(type, id, name);
							mPairSensorCb = null;
						}
						mPairSensorParam = null;
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
					
					// The timeout checks the shared field, so whatever callback is registered
					// after the two minutes gets PairSensorTimeout with this call's values. A
					// write failure above has already cleared the callback, so it gets no timeout.
					try {
						Thread.sleep(1000*120);
					} catch (Exception e) {
						
					}
					if (mPairSensorCb != null) {
						mPairSensorParam = null;
						mPairSensorCb.PairSensorTimeout(type, id, name);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Sensor types below SENSOR_UNION_TYPE are addressed as "host_id,id" with id 1 to 10; other
	 * types send "0" as the target. Type 1, host 2, id 5 gives "A1B2C3D4E5F6#6#1#2,5#", and type 8
	 * gives "A1B2C3D4E5F6#6#8#0#". The outer check lets id 0 through, but for types 1 to 3 the
	 * thread then returns without sending.
	 */
	public void DelSensor(final String strMac, 
			final int type, 
			final int host_id,
			final int id,
			final IPairSensorCallBack cb) {
		isClockCmd = false;
		mPairSensorCb = cb;
		isTemperatureCmd = false;
		if (DEBUG_SERVER) {
			new Thread() {
				public void run() {
					try {
						this.sleep(500);
					} catch (InterruptedException e) {
					}
					if (mPairSensorCb != null) {
						mPairSensorCb.DeleteSensorsSuccess(type, id);
						mPairSensorCb = null;
					}
				}
			}.start();
			return;
		}
		
		if (strMac == null || strMac.length() != 12) {
			return;
		}
		if (type < HomeServerSocket.SENSOR_UNION_TYPE && (id < 0 || id > 10)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strMac + "#6#" + type + "#";
					if (type >= SENSOR_NORMAL_TYPE && type < SENSOR_UNION_TYPE) {
						if (id < 1 || id > 10) return;
						strCommand = strCommand + host_id + "," + id + "#";
					} else {
						strCommand = strCommand + "0#";
					}
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * Sends "<mac>#7#", then the in-use digit, the on digit, the minutes padded to three digits
	 * and "#". In use, turn on, 15 minutes gives "A1B2C3D4E5F6#7#11015#"; minutes above 999 widen
	 * the field.
	 */
	public void delayToTurnOnOrTurnOff (
			 final String strMac, 
			 final int nMinute,
			 final boolean isUsed,
			 final boolean isOn) {
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strMac == null || strMac.length() != 12) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = String.format("%s#7#%d%d%03d#", strMac, 
							isUsed?1:0,
							isOn?1:0,
							nMinute);
					try {
						byte []bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Null is ignored, and a device whose MAC exactly matches a stored one (case-sensitive) is not
	 * added again. onUpdate runs only when the list changed.
	 */
	public void addDevice(DeviceInfo info) {
		if (info == null) return;
		String curMac = info.getMac().toUpperCase();
		curMac = info.getMac();
		int sz = devices.size();
		for (int i=0; i<sz; i++) {
			String smac = devices.get(i).getMac();
			if (smac.equals(curMac)) {
				return;
			}
		}
		devices.add(info);
		if (mDeviceCb != null) {
			mDeviceCb.onUpdate();
		}
	} 
	
	public void setRegCb(iRegDeviceCb cb) {
		mRegCb = cb;
	}
	
	/**
	 * Queues a MAC so that mRegCb is called when the server first answers for it.
	 */
	public void regDevice(String strMac) {
		if (!mRegs.contains(strMac)) {
			mRegs.add(strMac);
		}
	}
	
	/**
	 * Sets the count on every entry with an exactly equal MAC; unknown MACs are ignored.
	 */
	public void setDeviceUnreadMsgCount(String strMac, int ncount) {
		int sz = devices.size();
		for (int i=0; i<sz; i++) {
			if (devices.get(i).getMac().equals(strMac)) {
				devices.get(i).setUnreadCount(ncount);
			}
		}
	}
	
	/**
	 * The argument must be 12 characters. It is uppercased before matching, and only the first
	 * match is removed.
	 */
	public void deleteDevice(String strmac) {
		if (strmac == null || strmac.length() != 12) {
			return;
		}
		for (int i=0; i<devices.size(); i++) {
			if (devices.get(i).getMac().equals(strmac.toUpperCase())) {
				devices.remove(i);
				if (mDeviceCb != null) {
					mDeviceCb.onUpdate();
				}
				break;
			}
		}
	}
	
	/**
	 * Writes "<mac>#1#", the same per-device line used in the login string and sent by sendCmd
	 * after each command. Returns true at once, before the thread runs, so failures only reach
	 * mHandler as DEVICE_SOCKET_ERROR.
	 */
	public boolean Login(String strMac) {
		new Thread() {
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					ClientPreference.getInstance(null).getCurrentAccount();
					ClientPreference.getInstance(null).getNickName();
					String strDevice = strMac + "#1#";
					
					byte []bytes = strDevice.getBytes();
					try {
						os.write(bytes);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
						if (mHandler != null) {
							String strMsg = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strMsg;
							msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
							mHandler.sendMessage(msg);
						}
					}
				} else if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.obj = "";
					msg.what = Constants.MSG.DEVICE_SOCKET_ERROR;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
		return true;
	}
	
	/**
	 * Listeners are told at once; the socket close and thread interrupt run on a helper thread.
	 * Clearing mThread lets a later setServer start a new ServerThread. Unlike Logout, the device
	 * list is kept.
	 */
	public void offLine() {
		for (int j=0; j<mCallbacks.size(); j++) {
			mCallbacks.get(j).updateOffline();
		}
		new Thread() {
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					try {
						mSocket.close();
					} catch (IOException e) {
					}
					mSocket = null;
				}
				if (mThread != null) {
					mThread.interrupt();
					mThread = null;
				}
				exit = true;
			}
		}.start();
	}
	
	/**
	 * Clears the device lists and fires onUpdate before anything else, so the UI shows an empty
	 * list at once. The helper thread closes the socket before closeHeartBeat because the
	 * heartbeat loop ends only once the socket is closed or a write fails. It then waits for the
	 * reader thread to finish.
	 */
	public boolean Logout() {
		
		devices.clear();
		slaveDevices.clear();
		
		if (mDeviceCb != null) {
			mDeviceCb.onUpdate();
		}
		
		new Thread() {
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					try {
						mSocket.close();
					} catch (IOException e) {
					}
					mSocket = null;
				}
				if (mThread != null) {
					mThread.closeHeartBeat();
					if (mThread != null) {
						mThread.interrupt();
					}
					try {
						mThread.join();
					} catch (Exception e) {
						
					}
					mThread = null;
				}
				exit = true;
			}
		}.start();
		
		return true;
	}
	
	/**
	 * Sends the byte 0x01 every 120 seconds while the shared socket is open, and stops after the
	 * first failed write. It reads mSocket and os from the outer object, so after a reconnect it
	 * writes to the new stream. An interrupt only cuts the sleep short and sends a beat early; the
	 * loop ends when the socket is closed or set to null, or a write fails.
	 */
	class HeartBeatThread extends Thread {
		public void run() {
			boolean ok = true;
			while (mSocket != null 
					&& !mSocket.isClosed()
					&& mSocket.isConnected()
					&& ok
					) {
				try {
					this.sleep(1000*120);
				} catch (Exception e) {
				
				}
				try {
					if (os != null) {
						byte[] bHeartbeat = new byte[1];
						bHeartbeat[0] = 0x01;
						os.write(bHeartbeat);
						os.flush();
					}
				} catch (Exception e) {
					ok = false;
				}
			}
		}
	}
	
	/**
	 * Owns the connection: connects, logs in, runs the heartbeat, reads and dispatches replies,
	 * reconnects after failed reads and closes the streams when it stops.
	 */
	class ServerThread extends Thread {
		String strIp = null;
		/**
		 * Stored from setServer but not used for the connection; run() connects to port 18080
		 * directly.
		 */
		int port = 18080;
		/**
		 * Starts true, so setServer treats a thread that is still connecting as running. run sets
		 * it false when connecting fails or the read loop ends.
		 */
		boolean isRunning = true;
		HeartBeatThread mHeartThread = null;
		
		public boolean isRunning() {
			return isRunning;
		}
		
		/**
		 * Interrupts and joins the heartbeat thread, blocking the caller until its loop ends. The
		 * socket must be closed first for that loop to end; see HeartBeatThread.
		 */
		public void closeHeartBeat() {
			if (mHeartThread != null) {
				try {
					mHeartThread.interrupt();
					mHeartThread.join();
				} catch (Exception e){
					
				}
				mHeartThread = null;
			}
		}
		
		/**
		 * Made a daemon so this thread alone does not keep the JVM alive.
		 */
		public ServerThread(String ip, int port) {
			strIp = ip;
			this.port = port;
			this.setDaemon(true);
		}

		public void run() {
			try {
			    // The host comes from ClientPreference, falling back to
			    // Constants.url.DEVICE_SERVER when the preference is unavailable or empty.
			    String strServer = Constants.url.DEVICE_SERVER;
			    if (ClientPreference.getInstance(null) != null) {
			    	strServer = ClientPreference.getInstance(null).getHostServer();
			    }
			    if (strServer.length() == 0) {
			    	strServer = Constants.url.DEVICE_SERVER;
			    }
			    // The Socket constructor blocks until connected or throws. Any exception here ends
			    // the thread with isRunning false and no heartbeat.
			    mSocket = new Socket(strServer, 18080);
			    
			    if (mSocket != null && mSocket.isConnected()) {
			    	// TCP_NODELAY sends the small command writes without Nagle buffering.
			    	// SO_LINGER 0 makes close drop unsent data and reset the connection instead of
			    	// waiting. setPerformancePreferences ranks bandwidth over latency over
			    	// connection time.
			    	mSocket.setTcpNoDelay(true);
			    	mSocket.setPerformancePreferences(1, 2, 3);
			    	mSocket.setSoLinger(true, 0);
			    	mSocket.setKeepAlive(true);
			    	mSocket.setTrafficClass(0x14);
			    	os = mSocket.getOutputStream();
			    	is = mSocket.getInputStream();
			    }
			    
			} catch (Exception e) {
				e.printStackTrace();
				isRunning = false;
				return;
			}
			
			if (mSocket == null || !mSocket.isConnected()) {
				isRunning = false;
				return;
			} else {
				isRunning = true;
				mHeartThread = new HeartBeatThread();
				mHeartThread.start();
			}
			
			// The login line is "<account>\t<account>\t\t" followed by "<mac>#1#" for each stored
			// device, separated by ";". Account "u" with two devices gives
			// "u\tu\t\tAAAA#1#;BBBB#1#". With no devices only the account part is sent.
			String strAccount = ClientPreference.getInstance(null).getCurrentAccount();
			String strNick = strAccount;
			String strLogin = strAccount + "\t" + strNick+ "\t\t";
			
			for (int i=0; i<devices.size(); i++) {
				if (i > 0) {
					strLogin += ";";
				}
				strLogin += (devices.get(i).getMac() + "#1#");
			}
			
			byte []bs = strLogin.getBytes();
			try {
				os.write(bs);
				os.flush();
			}  catch (Exception e) {
				e.printStackTrace();
			}
			
			// times counts reconnects since the last successful read, and isLogin marks that the
			// next ServerResult is the login answer. szBuf holds up to 20 KB per read, and
			// start_delay_notify flips on each type-6 warning.
			int times = 0;
			boolean isLogin = true;
			byte []szBuf = new byte[1024 * 20];
			boolean start_delay_notify = false;
			// Socket.isConnected stays true once a connect has succeeded, so in practice the loop
			// runs while mSocket is non-null. run ends through the break below, an exception while
			// reconnecting, or mSocket being set to null by offLine or Logout.
			while ( 
					mSocket != null && 
					(mSocket.isConnected() || (mSocket != null && !mSocket.isConnected() && times < 5))
					) {
				
				try {
					int nrec = -1;
					try {
						// A read error is only printed and leaves nrec at -1, so it is handled
						// like end of stream.
						nrec = is.read(szBuf);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (nrec <= 0) {
						// connection lost: reconnect and log in again
						if (times <= 5) {
							try {
								Thread.sleep(1000);
								if (mSocket != null) {
									try {
										mSocket.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
									mSocket = null;
								}
								try {
								    String strServer = Constants.url.DEVICE_SERVER;
								    if (ClientPreference.getInstance(null) != null) {
								    	strServer = ClientPreference.getInstance(null).getHostServer();
								    }
								    if (strServer.length() == 0) {
								    	strServer = Constants.url.DEVICE_SERVER;
								    }
									
									// If opening the new socket throws, the catch below returns
									// from run at once with isRunning false.
									mSocket = new Socket(strServer, 18080);
									
								    if (mSocket != null && mSocket.isConnected()) {
								    	
								    	os = mSocket.getOutputStream();
								    	is = mSocket.getInputStream();
								    	// The login line is rebuilt from the current device list,
								    	// so devices added since the thread started are included.
								    	strLogin = strAccount + "\t" + strNick+ "\t\t";
								    	for (int i=0; i<devices.size(); i++) {
								    		if (i > 0) {
								    			strLogin += ";";
								    		}
								    		strLogin += (devices.get(i).getMac() + "#1#");
								    	}
								    	byte []bs1 = strLogin.getBytes();
								    	try {
								    		os.write(bs1);
								    		os.flush();
								    	}  catch (Exception e) {
								    		e.printStackTrace();
								    	}
								    }
								} catch (Exception e) {
									e.printStackTrace();
									isRunning = false;
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							times++;
						} else {
							break;
						}
						continue;
					}
					
					// Any data resets the reconnect count, so six more attempts are allowed after
					// the next loss.
					times = 0;
					boolean notifyAll = true;
					String strJson = new String(szBuf, 0, nrec, "UTF-8");
					
					String strRemain = "";
					
					// A chunk that does not end in "}" is taken as cut off, and one more blocking
					// read is appended to it. If the extra text holds the start of a new account
					// object, only the part before it completes this text and the rest is parsed
					// separately. Reading '{"account":"u","x":1' then '}{"account":"u"}' gives
					// strJson '{"account":"u","x":1}' and strRemain '{"account":"u"}'.
					if (!strJson.endsWith("}")) {
						int nr = is.read(szBuf);
						if (nr > 0) {
							String strNew = new String(szBuf, 0, nr, "UTF-8");
							
							if (strNew != null && strNew.length() > 0) {
								String matchKey = "{\"account\":";
								if (strNew.contains(matchKey)) {
									int pos = strNew.indexOf(matchKey);
									String strTemp = strNew.substring(0, pos);
									strJson += strTemp;
									strRemain = strNew.substring(pos);
								} else {
									strJson += strNew;
								}
							}
						}
					}
					
					// Items of the completed text come first, then those of the remainder, so
					// replies are handled in arrival order.
					ArrayList<String> jsons = parseJsons(strJson);
					
					if (strRemain != null && strRemain.length() > 0) {
						ArrayList<String> appends = parseJsons(strRemain);
						if (appends != null && appends.size() > 0) {
							jsons.addAll(appends);
						}
					}
					if (jsons == null || jsons.size() < 0) continue;
					
					// Each item is dispatched by content. "operator" means a command failure.
					// Otherwise the item may be a ServerResult, a SyncModule or a query_device
					// answer, or, when no ServerResult fields are set, a notify, a recent-message
					// history or an online report.
					for (int ii=0; ii<jsons.size(); ii++) {
						String jsonItem = jsons.get(ii);
						Gson gson = new Gson();
						
						//operator
						if (jsonItem.contains("operator")) {
							try {
								final AppCmdFailure failure = gson.fromJson(jsonItem, AppCmdFailure.class);
								
								if (failure != null && failure.getOperator() == 0) {
									if (mCmdFailureCb != null) {
										mCmdFailureCb.onCmdFailure();
									}
								}
							} catch (Exception e) {
							}
						} else {
							// A parse failure leaves temp null, so the item is not handled as a
							// ServerResult.
							ServerResult temp = null;
							try {
								temp = gson.fromJson(jsonItem, ServerResult.class);
							} catch (Exception e) {
							}
							try {
								// The same item is also tried as a SyncModule; when it has
								// queries, temp is dropped so it is not processed twice. For each
								// query entry, only the first non-null field in the order below is
								// applied to the device with the exact MAC, and onUpdate fires per
								// applied entry. If no device matches, the entries are skipped but
								// mModuleCb is still called.
								final SyncModule module = gson.fromJson(jsonItem, SyncModule.class);
								if (module != null && module.getSyncmodule() >= 0 && module.getQueries() != null) {
									temp = null;
									QueryResult[] queries = module.getQueries();
									int dev_index = -1;
									for (int i=0; i<devices.size(); i++) {
										if (dev_index == -1) {
											if (devices.get(i).getMac().equals(module.getMac())) {
												dev_index = i;
												break;
											}
										}
									}
									for (int i=0; i<module.getQueries().length; i++) {
										if (dev_index >= 0) {
											if (queries[i].getTemperature() != null) {
												if (mMonitor != null) {
													mMonitor.updateTempMonitorStatus(module.getMac(), TEMPERATURE_MONITOR_OPEN);
												}
												devices.get(dev_index).setTemperatureWarningParam(
														queries[i].getTemperature().getIs_on()==1,
														queries[i].getTemperature().getHigh(),
														queries[i].getTemperature().getLow());
												if (mDeviceCb != null)
													mDeviceCb.onUpdate();
											} else if (queries[i].getTemperature_config() != null) {
												devices.get(dev_index).setTemperatureCfgParam(
														queries[i].getTemperature_config().getMode()==0,
														queries[i].getTemperature_config().getIs_on()==1,
														queries[i].getTemperature_config().getHigh(),
														queries[i].getTemperature_config().getLow());
												if (mDeviceCb != null)
													mDeviceCb.onUpdate();
											} else if (queries[i].getClock() != null) {
												if (mMonitor != null) {
													mMonitor.updateTempMonitorStatus(module.getMac(), TEMPERATURE_MONITOR_CLOCK);
												}
												devices.get(dev_index).setClockParam(
														queries[i].getClock().getIs_on()==1,
														queries[i].getClock().getType(),
														queries[i].getClock().getStart_hour(),
														queries[i].getClock().getStart_minute(),
														queries[i].getClock().getEnd_hour(),
														queries[i].getClock().getEnd_minute());
												if (mDeviceCb != null)
													mDeviceCb.onUpdate();
												
											} else if (queries[i].getPublish() != null) {
												devices.get(dev_index).setMonitor(
														queries[i].getPublish().getIs_on()==1);
												if (mDeviceCb != null)
													mDeviceCb.onUpdate();
												
											} else if (queries[i].getLight() != null) {
												devices.get(dev_index).setLightWarning(
														queries[i].getLight().getIs_on()==1);
												if (mDeviceCb != null)
													mDeviceCb.onUpdate();
												
											} else if (queries[i].getBeep() != null) {
												devices.get(dev_index).setBeepWarning(
														queries[i].getBeep().getIs_on()==1, 
														queries[i].getBeep().getDuration());
												if (mDeviceCb != null)
													mDeviceCb.onUpdate();
												
											} else if (queries[i].getPublish_timer() != null) {
												devices.get(dev_index).setMonitorparam(
														queries[i].getPublish_timer().getIs_on()==1,
														queries[i].getPublish_timer().getType(),
														queries[i].getPublish_timer().getStart_hour(),
														queries[i].getPublish_timer().getStart_minute(),
														queries[i].getPublish_timer().getEnd_hour(),
														queries[i].getPublish_timer().getEnd_minute());
												
												if (mDeviceCb != null){
													mDeviceCb.onUpdate();
												}
												
											} else if (queries[i].getDelay() != null) {
												devices.get(dev_index).setDelay(
														queries[i].getDelay().is_use,
														queries[i].getDelay().status,
														queries[i].getDelay().on_delay,
														queries[i].getDelay().off_delay);
												if (mDeviceCb != null) {
													mDeviceCb.onUpdate();
												}
											} else if (queries[i].getManual_notify() != null) {
												devices.get(dev_index).setMonitor(
														queries[i].getManual_notify().getIs_on()==1);
												if (mDeviceCb != null)
													mDeviceCb.onUpdate();
											}
										}
									}
									if (mModuleCb != null) {
										mModuleCb.SyncModule(module.getMac(), module.getSyncmodule());
									}
								}
							} catch (Exception e) {
							}
							
							// A "query_device" answer is never treated as a ServerResult. It is
							// parsed twice: as QueryDevice for the UI callback, and as
							// DeviceOfflineNotify to update online state.
							if (jsonItem.contains("query_device")) {
								temp = null;
								try {
									final QueryDevice query = gson.fromJson(jsonItem, QueryDevice.class);
									
									if (query != null && mUiCb != null) {
										mUiCb.onQuery(query.getQuery_device(), query.getOnline());
									}
								} catch (Exception e) {
								}
								
								try {
									final DeviceOfflineNotify state = gson.fromJson(jsonItem, DeviceOfflineNotify.class);
									if (state != null) {
										for (int i=0; i<devices.size(); i++) {
											if (devices.get(i).getMac().equals(state.getMac())) {
												devices.get(i).setOnLine(state.getOnline() == 1);
											}
											// Re-sends the timezone saved for the reporting device
											// whenever one is stored, using syncTimeZone with no
											// callback.
											final String strTz = ClientPreference.getInstance(null).getTimezone(state.getMac());
											if (strTz != null && strTz.length() > 0) {
												final String dev_mac = state.getMac();
												new Thread() {
													public void run(){
														HomeServerSocket.getInstance().syncTimeZone(dev_mac, strTz, null);
													}
												}.start();
											}
											for (int kk=0; kk<mCallbacks.size(); kk++) {
												mCallbacks.get(kk).updateDeviceOnline(state.getMac(), state.getOnline()==1);
											}
											
										}
										if (mDeviceCb != null) {
											mDeviceCb.onUpdate();
										}
									}
								} catch (Exception e) {
								}
							}
							
							final ServerResult result = temp;
							// Only results carrying command, query or host data take this branch;
							// anything else goes to the notify branch below.
							if (result != null && (result.getCommand() != null || result.getQuery() != null || result.getHostCmd() != null)) {
								if (result.getMac() != null) {
									
									// The first reply for a MAC queued by regDevice completes that
									// registration.
									if (mRegs.size() > 0 && mRegs.contains(result.getMac())) {
										mRegs.remove(result.getMac());
										if (mRegCb != null) {
											mRegCb.regDevice(result.getMac());
										}
									}
									for (int i=0; i<devices.size(); i++) {
										// The stored MAC is uppercased before comparing, so a
										// stored lowercase MAC still matches an uppercase reply.
										if (devices.get(i).getMac() != null && devices.get(i).getMac().toUpperCase().equals(result.getMac())) {
											if (!devices.get(i).isRegister()) 
												devices.get(i).setOnLine(true);
											
											if (result.getQuery() != null) {
												QueryResult[] query = result.getQuery();
												// The first query entry carries the host's
												// temperature and on-state, and the delay settings.
												if (query != null && query.length > 0) {
													if (query[0].getHost() != null) {
														devices.get(i).setTemperature("" + query[0].getHost().temperature);
														devices.get(i).setOn(query[0].getHost().is_on == 1);
													}
													if (query[0].getDelay() != null) {
														devices.get(i).setDelay(
																query[0].getDelay().is_use, 
																query[0].getDelay().status, 
																query[0].getDelay().on_delay,
																query[0].getDelay().off_delay);
													}
												}
											}
											
											// Command results by id: 0x01 on/off, 0x02 temperature
											// warning, 0x03 clock, 0x05 temperature config, 0x0b
											// monitor flag, 0x0d monitor timer.
											if (result.getCommand() != null) {
												if (result.getCommand().length > 0) {
													for (int jj = 0; jj< result.getCommand().length; jj++) {
														
														CommandResult[] cmds = result.getCommand();
														// On/off is applied only when result is 1, with
														// param 1 meaning on. notifyAll is reset per read,
														// so after an on/off result no later item from the
														// same read triggers updateDevices.
														if (cmds[jj].getId() == 0x01) {
															if (cmds[jj].getResult() == 1) {
																if (cmds[jj].getParam() == 1) {
																	HomeServerSocket.getInstance().getDevices().get(i).setOn(true);
																} else {
																	HomeServerSocket.getInstance().getDevices().get(i).setOn(false);
																}
															}
															notifyAll = false;
														} else if (cmds[jj].getId() == 0x02) {
															if (mMonitor != null) {
																mMonitor.updateTempMonitorStatus(result.getMac(), TEMPERATURE_MONITOR_OPEN);
															}
															devices.get(i).setTemperatureWarningParam(
																	cmds[jj].getParam() == 1,
																	cmds[jj].getParam1(),
																	cmds[jj].getParam2());
														} else if (cmds[jj].getId() == 0x03) {
															devices.get(i).setClockParam(
																	cmds[jj].getParam() == 1, 
																	cmds[jj].getParam1(), 
																	cmds[jj].getParam2(),
																	cmds[jj].getParam3(),
																	cmds[jj].getParam4(),
																	cmds[jj].getParam5());
														} else if (cmds[jj].getId() == 0x05) {
															// Mode 0 means heat, matching the "00" that
															// setTemperatureConfig sends for heat mode. A getter
															// failure leaves all three values at zero.
															int mode=0;
															int h=0;
															int l=0;
															try {
																mode = cmds[jj].getParam1();
																h = cmds[jj].getParam2();
																l = cmds[jj].getParam3();
															} catch (Exception e) {
																mode = 0;
																h = 0;
																l = 0;
															}
															devices.get(i).setTemperatureCfgParam(
																	mode == 0,
																	cmds[jj].getParam() == 1,
																	h, l);
														} else if (cmds[jj].getId() == 0x03) {
															if (mMonitor != null) {
																mMonitor.updateTempMonitorStatus(result.getMac(), TEMPERATURE_MONITOR_CLOCK);
															}
															devices.get(i).setClockParam(
																	cmds[jj].getParam() == 1, 
																	cmds[jj].getParam1(), 
																	cmds[jj].getParam2(),
																	cmds[jj].getParam3(),
																	cmds[jj].getParam4(),
																	cmds[jj].getParam5());
														} else if (cmds[jj].getId() == 0x0b) {
															if (mMonitor != null) {
																mMonitor.updateTempMonitorStatus(result.getMac(), TEMPERATURE_MONITOR_CLOCK);
															}
															devices.get(i).setMonitor(
																	cmds[jj].getParam() == 1);
														} else if (cmds[jj].getId() == 0x0d) {
															// If a parameter getter throws, the mode and both
															// times fall back to zero.
															int mode=0;
															int sh=0;
															int sm=0;
															int eh=0;
															int em=0;
															try {
																mode = cmds[jj].getParam1();
																sh = cmds[jj].getParam2();
																sm = cmds[jj].getParam3();
																eh = cmds[jj].getParam4();
																em = cmds[jj].getParam5();
															} catch (Exception e) {
																mode = 0;
																sh = 0;
																sm = 0;
																eh = 0;
																em = 0;
															}
															devices.get(i).setMonitorparam(
																	cmds[jj].getParam() == 1,
																	mode, 
																	sh,
																	sm,
																	eh,
																	em);
														}
													}
												}
											} else if (result.getHostCmd() != null) {
												// Host replies by id: 0x03 is the pairing result,
												// and 0x04, 0x06 and 0x09 are deletion results for
												// normal or emergency, remote-control and union
												// sensors. 0x07 is a state change passed to
												// listeners, 0x08 ends a pending pairing, and 0x0a
												// is a delay countdown.
												HostCmd[] cmds = result.getHostCmd();
												for (int k=0; k<cmds.length; k++) {
													switch (cmds[k].id) {
														case 0x03:
															if (mPairSensorCb != null) {
																// Only a failure is reported here; pairing success
																// comes from the sensor notify.
																if (cmds[k].result != 1) {
																	if (mPairSensorParam != null) {
																		mPairSensorCb.PairSensorFailure(
																				mPairSensorParam.type, 
																				mPairSensorParam.id, 
																				mPairSensorParam.name);
																	}
																	mPairSensorParam = null;
																}
															}
															break;
														case 0x04:
															if (mPairSensorCb != null) {
																int param = cmds[k].getParam();
																// Params 1 to 5 are reported as normal sensors and
																// others as emergency: param 3 gives
																// SENSOR_NORMAL_TYPE, param 7 gives
																// SENSOR_EMERGENCY_TYPE. The callback stays
																// registered afterwards.
																int type = HomeServerSocket.SENSOR_NORMAL_TYPE;
																if (param < HomeServerSocket.SENSOR_NORMAL_TYPE 
																		 || param > (HomeServerSocket.SENSOR_UNION_TYPE+1)) {
																	type = HomeServerSocket.SENSOR_EMERGENCY_TYPE;
																}
																if (cmds[k].result == 1) {
																	mPairSensorCb.DeleteSensorsSuccess(type, cmds[k].param); 
																} else {
																	mPairSensorCb.DeleteSensorFailure(type, cmds[k].param);
																}
																mPairSensorParam = null;
															}
															break;
														case 0x06:
															if (mPairSensorCb != null) {
																if (cmds[k].result == 1) {
																	mPairSensorCb.DeleteSensorsSuccess(HomeServerSocket.SENSOR_REMOTE_CTRL_TYPE, cmds[k].param); 
																} else {
																	mPairSensorCb.DeleteSensorFailure(HomeServerSocket.SENSOR_REMOTE_CTRL_TYPE, cmds[k].param);
																}
															}
															break;
														case 0x07:
															if (mHandler != null && notifyAll) {
																mHandler.post(new Runnable() {
																	public void run() {
																	if (devices != null 
																			&& devices.size() > 0) {
																		
																		for (int j=0; j<mCallbacks.size(); j++) {
																			mCallbacks.get(j).updateDevices(result);
																		}
																	}
																	}
																});
															}
															break;
														case 0x08:
															if (mPairSensorCb != null) {
																// Drops the pending pairing values without telling
																// the callback.
																mPairSensorParam = null;
															}
															break;
														case 0x09:
															if (mPairSensorCb != null) {
																if (cmds[k].result == 1) {
																	mPairSensorCb.DeleteSensorsSuccess(HomeServerSocket.SENSOR_UNION_TYPE, cmds[k].param); 
																} else {
																	mPairSensorCb.DeleteSensorFailure(HomeServerSocket.SENSOR_UNION_TYPE, cmds[k].param);
																}
																mPairSensorParam = null;
															}
															break;
														case 0x0a:
															// On success the device stores the three params, and
															// the UI gets START_DELAY_STATUS with param2 as the
															// seconds; param2 600 sends seconds 600.
															if (cmds[k].result == 1) {
																int param = cmds[k].getParam();
																int param1 = cmds[k].getParam1();
																int param2 = cmds[k].getParam2();
																devices.get(i).setDelayStatus(param, param1, param2);
																if (mHandler != null) {
																	Message msg = new Message();
																	msg.what = Constants.MSG.START_DELAY_STATUS;
																	DelayMessageObject delay_param = new DelayMessageObject();
																	delay_param.seconds = param2;
																	delay_param.strSn = result.getMac();
																	msg.obj = delay_param;
																	mHandler.sendMessage(msg);
																}
															}
															break;
													}
												}
											}
											
											// Every query entry is applied here by its first
											// non-null field, in the same order the SyncModule
											// path uses but without a per-entry onUpdate.
											if (result.getQuery() != null) {
												QueryResult[] queries = result.getQuery();
												if (queries != null) {
													for (int j=0; j<queries.length; j++) {
														if (queries[j].getTemperature() != null) {
															if (mMonitor != null) {
																mMonitor.updateTempMonitorStatus(result.getMac(), TEMPERATURE_MONITOR_OPEN);
															}
															devices.get(i).setTemperatureWarningParam(
																	queries[j].getTemperature().getIs_on() == 1,
																	queries[j].getTemperature().getHigh(),
																	queries[j].getTemperature().getLow());
														} else if (queries[j].getTemperature_config() != null) {
															devices.get(i).setTemperatureCfgParam(
																	queries[j].getTemperature_config().getMode()==0,
																	queries[j].getTemperature_config().getIs_on() == 1,
																	queries[j].getTemperature_config().getHigh(),
																	queries[j].getTemperature_config().getLow());
														} else if (queries[j].getClock() != null) {
															if (mMonitor != null) {
																mMonitor.updateTempMonitorStatus(result.getMac(), TEMPERATURE_MONITOR_CLOCK);
															}
															devices.get(i).setClockParam(
																	queries[j].getClock().getIs_on()==1,
																	queries[j].getClock().getType(),
																	queries[j].getClock().getStart_hour(),
																	queries[j].getClock().getStart_minute(),
																	queries[j].getClock().getEnd_hour(),
																	queries[j].getClock().getEnd_minute());
														} else if (queries[j].getPublish() != null) {
															devices.get(i).setMonitor(
																	queries[j].getPublish().getIs_on()==1);
														} else if (queries[j].getLight() != null) {
															devices.get(i).setLightWarning(
																	queries[j].getLight().getIs_on()==1);
														} else if (queries[j].getBeep() != null) {
															devices.get(i).setBeepWarning(
																	queries[j].getBeep().getIs_on()==1, 
																	queries[j].getBeep().getDuration());
														} else if (queries[j].getPublish_timer() != null) {
															devices.get(i).setMonitorparam(
																	queries[j].getPublish_timer().getIs_on()==1,
																	queries[j].getPublish_timer().getType(),
																	queries[j].getPublish_timer().getStart_hour(),
																	queries[j].getPublish_timer().getStart_minute(),
																	queries[j].getPublish_timer().getEnd_hour(),
																	queries[j].getPublish_timer().getEnd_minute());
														} 
													}
												}
											}
										}
									}
									
									// One onUpdate per result with a MAC, after the matching
									// devices were updated.
									if (mDeviceCb != null)
										mDeviceCb.onUpdate();
								}
								
								// The first result after the thread starts is the login answer and
								// is not kept in cmdResults; later ones are.
								if (isLogin) {
									isLogin = false;
								} else {
									cmdResults.add(result);
								}
								
								// The listener update runs on the Handler thread and is skipped
								// when the device list is empty.
								if (mHandler != null && notifyAll) {
									mHandler.post(new Runnable() {
										public void run() {
										if (devices != null 
												&& devices.size() > 0) {
											
											for (int j=0; j<mCallbacks.size(); j++) {
												mCallbacks.get(j).updateDevices(result);
											}
										}
										}
									});
								}
								
							} else {
								// Items without command, query or host data are tried as notifies.
								// A parse failure leaves notify null, and only the history and
								// online checks below apply.
								NotifyResult notify = null;
								try {
									notify = gson.fromJson(jsonItem, NotifyResult.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// clear_user 1 removes the device and tells mClearCb, using the
								// name read before removal. continue skips the rest of the
								// handling for this item.
								if (notify!= null && notify.getClear_user() == 1) {
									for (int kkk=0; kkk<devices.size(); kkk++) {
										if (devices.get(kkk).getMac().equals(notify.getMac())) {
											String strName = devices.get(kkk).getName();
											devices.remove(kkk);
											for (int m=0; m<mClearCb.size(); m++) {
												mClearCb.get(m).clearDevice(notify.getMac(), strName);
											}
											break;
										}
									}
									continue;
								}
								
								if (notify != null && notify.getNotify() != null) {
									notify.setJsons(jsonItem);
									
									final NotifyResult noti = notify;
									// An author notify is handled here only while mAuthorCb is
									// set: onDone, then one AuthorResult per entry, then both
									// callbacks are cleared and continue skips storing the notify.
									// Without mAuthorCb it is handled as an ordinary notify.
									if (noti.getNotify() != null && noti.getNotify().getAuthor() != null) {
										if (mAuthorCb != null) {
											Author[] authors = noti.getNotify().getAuthor();
											if (authors != null && authors.length > 0) {
												if (mUiCb != null) {
													mUiCb.onDone();
												}
												String strName = mAuthormaps.get(noti.getMac());	
												for (int jjj=0; jjj<authors.length; jjj++) {
													mAuthorCb.AuthorResult(
															noti.getMac(), 
															strName, 
															authors[jjj].getResult() == 1 ? true : false);
												}
												mAuthormaps.remove(noti.getMac());
											}
											mUiCb = null;
											mAuthorCb = null;
											continue;
										}
									}
									
									// When ClientPreference is available, each non-author notify
									// with a body asks the server, through getAllMsg, for messages
									// newer than the last stored time for that MAC.
									String item_mac = notify.getMac();
									if (ClientPreference.getInstance(null) != null) {
										long time = ClientPreference.getInstance(null).getLastMsgTime(item_mac);
										HomeServerSocket.getInstance().getAllMsg(item_mac, time);
									}
									
									// The first sensor's id decides the pairing outcome: 0 or more
									// is success, negative is failure. Both outcomes clear the
									// param and the callback, which also stops pairSensor's
									// timeout.
									if (noti.getNotify() != null && noti.getNotify().getSensor() != null && noti.getNotify().getSensor().length > 0) {
										if (mPairSensorCb != null) {
											Sensor[] sensors = noti.getNotify().getSensor();
											if (sensors.length > 0) {
												if (sensors[0].getSensor_id() >= 0) {
													if (mPairSensorParam != null) {
														mPairSensorCb.PairSensorSuccess(
																mPairSensorParam.type, 
																mPairSensorParam.id, 
																mPairSensorParam.name);
													}
												} else {
													if (mPairSensorParam != null) {
														mPairSensorCb.PairSensorFailure(
																mPairSensorParam.type, 
																mPairSensorParam.id, 
																mPairSensorParam.name);
													}
												}
												mPairSensorParam = null;
												mPairSensorCb = null;
											}
										}
									} else if (notify != null && notify.getNotify() != null && notify.getNotify().getHeartbeat() != null && notify.getNotify().getHeartbeat().length > 0) {
										HeartBeat[] heart = notify.getNotify().getHeartbeat();
										if (heart != null && heart.length > 0) {
											for (int i=0; i<devices.size(); i++) {
												if (devices.get(i).getMac().equals(notify.getMac())) {
													devices.get(i).setOnLine(true);
													devices.get(i).setTemperature("" + heart[0].getTemperature());
													devices.get(i).setOn(heart[0].getIsOn() == 1);
												}
											}
											if (mDeviceCb != null)
												mDeviceCb.onUpdate();
										}
									} else if (notify != null && notify.getNotify() != null && notify.getNotify().getWarning() != null && notify.getNotify().getWarning().length > 0) {
										// Type-6 warnings flip start_delay_notify, so only the
										// 1st, 3rd, 5th and so on start the countdown thread.
										if (notify.getNotify().getWarning()[0].getType() == 6) {
											final String strTempMac = notify.getMac();
											if (start_delay_notify) {
												start_delay_notify = false;
											} else {
												start_delay_notify = true;
											}
											final boolean isStart = start_delay_notify;
											if (isStart) {
												new Thread() {
													@Override
													public void run() {
														// syncModule only starts a thread, so the delay read
														// below holds the device's values from before the
														// sync answer. The seconds use on_delay, falling
														// back to off_delay when on_delay is 0 or less:
														// on_delay 0 and off_delay 300 give 300.
														syncModule(strTempMac, SYNC_POWER_MODULE);
														
														Message msg = new Message();
														msg.what = Constants.MSG.START_DELAY_STATUS;
														DelayMessageObject delay_param = new DelayMessageObject();
														DeviceInfo dev = getDeviceInfo(strTempMac);
														int second = dev.getDelay().on_delay;
														if (second <= 0) second = dev.getDelay().off_delay;
														delay_param.seconds = second;
														delay_param.strSn = strTempMac;
														msg.obj = delay_param;
														mHandler.sendMessage(msg);
													}
												}.start();
											}
										}
										if (notify.getNotify().getWarning()[0].getType() != 4
												&& notify.getNotify().getWarning()[0].getType() != 6) {
											notify.getNotify().getWarning()[0].getType();
										}
									} else if (notify != null && notify.getNotify() != null && notify.getNotify().getAlarams() != null && notify.getNotify().getAlarams().length > 0) {
										// Only the first alarm is checked. Types 4 and 7 set the
										// monitor flag from alarm_status, and types 4, 6 and 7
										// report SYNC_WARN_MODULE and request new messages.
										Alarm[] alarms = notify.getNotify().getAlarams();
										
										if (alarms != null && alarms.length > 0) {
											for (int i=0; i<devices.size(); i++) {
												if (devices.get(i).getMac().equals(notify.getMac())) {
													if (alarms[0].getType() == 4 || alarms[0].getType() == 7) {
														devices.get(i).setMonitor(alarms[0].getAlarm_status() == 1);
													}
													if (alarms[0].getType() == 4 || alarms[0].getType() == 6 
															|| alarms[0].getType() == 7) {
														if (mModuleCb != null) {
															mModuleCb.SyncModule(notify.getMac(), SYNC_WARN_MODULE);
														}
														String mac = notify.getMac();
														if (ClientPreference.getInstance(null) != null) {
															long time = ClientPreference.getInstance(null).getLastMsgTime(mac);
															HomeServerSocket.getInstance().getAllMsg(mac, time);
														}
													}
												}
											}
										}
										
										if (mDeviceCb != null)
											mDeviceCb.onUpdate();
									
									} else if (notify != null && notify.getNotify() != null && notify.getNotify().getSwitchor() != null && notify.getNotify().getSwitchor().length > 0) {
										// Acts only when the notify holds exactly one switch entry
										// and the device matches. Events 1, 3 and 7 turn off the
										// device's clock and temperature config and request new
										// messages; other events change nothing.
										Switch[] sws = notify.getNotify().getSwitchor();
										for (int j=0; j<sws.length; j++) {
											for (int i=0; i<devices.size(); i++) {
												if (sws.length == 1 && devices.get(i).getMac().equals(notify.getMac())) {
													if (sws[0].getEvent_id() == 1) {
														devices.get(i).closeClock();
														devices.get(i).closeTemperatureCfg();
														String mac = notify.getMac();
														if (ClientPreference.getInstance(null) != null) {
															long time = ClientPreference.getInstance(null).getLastMsgTime(mac);
															HomeServerSocket.getInstance().getAllMsg(mac, time);
														}
													} else if (sws[0].getEvent_id() == 2) {
														
													} else if (sws[0].getEvent_id() == 3) {
														String mac = notify.getMac();
														if (ClientPreference.getInstance(null) != null) {
															long time = ClientPreference.getInstance(null).getLastMsgTime(mac);
															HomeServerSocket.getInstance().getAllMsg(mac, time);
														}
														devices.get(i).closeClock();
														devices.get(i).closeTemperatureCfg();
													} else if (sws[0].getEvent_id() == 4) {
														
													} else if (sws[0].getEvent_id() == 5) {
														
													} else if (sws[0].getEvent_id() == 6) {
														
													} else if (sws[0].getEvent_id() == 7) {
														String mac = notify.getMac();
														if (ClientPreference.getInstance(null) != null) {
															long time = ClientPreference.getInstance(null).getLastMsgTime(mac);
															HomeServerSocket.getInstance().getAllMsg(mac, time);
														}
														devices.get(i).closeClock();
														devices.get(i).closeTemperatureCfg();
													}
												}
											}
										}
										
										if (mDeviceCb != null)
											mDeviceCb.onUpdate();
									} else if (notify != null && notify.getNotify() != null && notify.getNotify().getPowerless_alarm() != null && notify.getNotify().getPowerless_alarm().length > 0) {
										PowerLess[] powerless = notify.getNotify().getPowerless_alarm();
										if (powerless != null && powerless.length > 0) {
											for (int i=0; i<devices.size(); i++) {
												devices.get(i).getMac().equals(notify.getMac());
											}
										}
									}
									
									// The notify is stored and, on the Handler thread, passed to
									// listeners when devices exist. GOT_NOTIFY_MSG follows after
									// 100 ms in either case.
									notifies.add(noti);
									if (mHandler != null) {
										mHandler.post(new Runnable() {
											public void run() {
												if (devices != null 
														&& devices.size() > 0) {
													
													for (int i=0; i<mCallbacks.size(); i++) {
														mCallbacks.get(i).notifyDevices(noti.getMac(), noti.getNotify());
													}
													
												}
												mHandler.sendEmptyMessageDelayed(Constants.MSG.GOT_NOTIFY_MSG, 100);
											}
										});
									}
								}
								
								// Non-result items that reach this point are also tried as
								// recent-message history. With mMsgCb set the history goes to the
								// callback; otherwise it is saved through ClientPreference.
								RecentMsg history = null;
								try {
									history = gson.fromJson(jsonItem, RecentMsg.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (history != null && history.getMac() != null && history.getHistory() != null) {
									if (mMsgCb != null) {
										mMsgCb.UpdateRecentMsg(history.getMac(), history.getHistory());
									} else {
										ClientPreference.getInstance(null).saveRecentMsg(
												history.getMac(), history.getHistory(), 0L, false, "");
									}
								} else {
									// Items that are neither history nor notifies with a body are
									// checked for an "online" key and, if present, applied as an
									// online or offline report. For these items onUpdate runs
									// whether or not such a report was found.
									if (notify == null || (notify != null && notify.getNotify() == null)) {
										DeviceOfflineNotify offline = null;
										try {
											if (jsonItem.contains("\"online\"")) {
												offline = gson.fromJson(jsonItem, DeviceOfflineNotify.class);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (offline != null) {
											boolean isOnline = (offline.getOnline() == 1)? true:false;
											String mac = offline.getMac();
											for (int i=0; i<devices.size(); i++) {
												if (devices.get(i).getMac().equals(mac)) {
													devices.get(i).setOnLine(isOnline);
												}
											}
											if (mHandler != null) {
												mHandler.post(new Runnable() {
													public void run() {
													if (devices != null 
															&& devices.size() > 0) {
														
														for (int i=0; i<mCallbacks.size(); i++) {
															mCallbacks.get(i).updateDeviceOnline(mac, isOnline);
														}
													}
												}});
											}
										}
										if (mDeviceCb != null)
											mDeviceCb.onUpdate();
									}
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// After the loop, isRunning is set false so setServer can start a new thread. The
			// streams are closed, which also closes the socket, and set to null, and the heartbeat
			// is stopped.
			isRunning = false;
			
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				os = null;
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = null;
			}
			
			if (mHeartThread != null) {
				try {
					mHeartThread.interrupt();
					mHeartThread.join();
				} catch (Exception e) {
					
				}
				mHeartThread = null;
			}
			
		}
	}
	
	public static class MsgInfo {
		public ServerResult result = null;
		public NotifyResult notify = null;
		public long time;
	}
	
	private boolean exit = false;
	
	public void setMsgCb(RecentMsgCallBack cb) {
		mMsgCb = cb;
	}
	/**
	 * Requests messages newer than time as "<mac>#99#<time>#", only for a MAC found by exact match
	 * in the device list. Returns true once the sending thread is started, not once the request is
	 * written.
	 */
	public boolean getAllMsg(String strMac, final long time) {
		if (strMac == null || strMac.length() <= 0) return false;
		boolean found = false;
		for (int i=0; i<devices.size(); i++) {
			if (devices.get(i).getMac().equals(strMac)) {
				found = true;
				break;
			}
		}
		if (found) {
			new Thread() {
				public void run() {
					if (mSocket != null && mSocket.isConnected()) {
						String strCommand = strMac + "#99#" + time + "#";
						byte []bs = strCommand.getBytes();
						try {
							os.write(bs);
							os.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
			return true;
		}
		return false;
	}
	
	/**
	 * Toggles the device: when the stored state is on it sends "<mac>#2#0#", otherwise
	 * "<mac>#2#1#". If several entries share the MAC, the last one decides. The stored state is
	 * not changed here; the read loop updates it from replies. Each outcome is reported as
	 * SHOW_DEBUG_INFO text: empty MAC, unknown device, no connection, write result, and whether
	 * the reader runs.
	 */
	public boolean switchDeviceStatus(final String strMac) {
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strMac == null || strMac.length() <= 0) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = Constants.MSG.SHOW_DEBUG_INFO;
				msg.obj = "mac为空";
				mHandler.sendMessage(msg);
			}
			return false;
		}
		boolean found = false;
		boolean isOn = false;
		int i = 0;
		for (i=0; i<devices.size(); i++) {
			
			if (devices.get(i).getMac().equals(strMac)) {
				found = true;
				if (devices.get(i).isOn()) isOn = true;
				else isOn = false;
			}
		}
		final boolean bstate = isOn;
		if (found) {
			new Thread() {
				public void run() {
					if (mSocket != null && mSocket.isConnected()) {
						String strCommand = strMac + "#1#";
						try {
							if (bstate) {
								strCommand = strMac + "#2#0#";
							} else {
								strCommand = strMac + "#2#1#";
							}
							
							byte []bs = strCommand.getBytes();
							os.write(bs);
							os.flush();
							if (mHandler != null && mThread != null && mThread.isRunning()) {
								Message msg = new Message();
								msg.what = Constants.MSG.SHOW_DEBUG_INFO;
								msg.obj = "网络通讯正常";
								mHandler.sendMessage(msg);
							} else if (mHandler != null && (mThread == null || !mThread.isRunning())) {
								Message msg = new Message();
								msg.what = Constants.MSG.SHOW_DEBUG_INFO;
								msg.obj = "server没有运行";
								mHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = Constants.MSG.SHOW_DEBUG_INFO;
								msg.obj = "网络通讯异常";
								mHandler.sendMessage(msg);
							}
						}
					} else {
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = Constants.MSG.SHOW_DEBUG_INFO;
							msg.obj = "网络状态异常";
							mHandler.sendMessage(msg);
						}
					}
				}
			}.start();
			return true;
		} else if (mHandler != null) {
			Message msg = new Message();
			msg.what = Constants.MSG.SHOW_DEBUG_INFO;
			msg.obj = "没有该设备";
			mHandler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Writes "#999#<mac>" with no MAC check. The "query_device" answer reaches the stored mUiCb
	 * through onQuery.
	 */
	public boolean queryDevice(final String strMac, IAuthorUiCallBack cb) {
		mUiCb = cb;
		new Thread() {
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = "#999#" + strMac;
					byte []bs = strCommand.getBytes();
					try {
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}
		}.start();
		return true;
	}
	
	/**
	 * strCmd is appended right after the MAC, so it supplies its own "#" separators, as in
	 * sendCmd("A1B2C3D4E5F6", "#2#1#"). After 400 ms the "<mac>#1#" line is sent as well. A null
	 * or empty argument returns false without sending.
	 */
	public boolean sendCmd(final String strMac, final String strCmd) {
		isClockCmd = false;
		isTemperatureCmd = false;
		if (strMac == null || strMac.length() == 0) {
			return false;
		}
		if (strCmd == null || strCmd.length() == 0) {
			return false;
		}
		
		new Thread() {
			public void run() {
				if (mSocket != null && mSocket.isConnected()) {
					String strCommand = strMac + strCmd;
					byte []bs = strCommand.getBytes();
					try {
						os.write(bs);
						os.flush();
						this.sleep(400);
						strCommand = strMac + "#1#";
						bs = strCommand.getBytes();
						os.write(bs);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		
		return true;
	}
	
	/**
	 * Returns the field itself, not a copy, so changes by the caller are seen by the reader
	 * thread.
	 */
	public ArrayList<DeviceInfo> getDevices() {
		return devices;
	}
	
	/**
	 * Splits received text into JSON items at each '{"account":' marker, which is 11 characters,
	 * so text of 22 characters or fewer skips the split. Text before the first marker becomes its
	 * own item: 'x{"account":1}{"account":2}' gives "x", '{"account":1}' and '{"account":2}'.
	 */
	ArrayList<String> parseJsons(String strJson) {
		ArrayList<String> ret = new ArrayList<>();
		String matchKey = "{\"account\":";
		if (strJson.length() > matchKey.length() * 2) {
			int findIndex = -1;
			int matchIndex = 0;
			// Each match closes the item that began at the previous match. After the last match
			// indexOf returns -1, and the tail from the last match is added, which also ends the
			// loop.
			while (matchIndex >= 0) {
				matchIndex = strJson.indexOf(matchKey, matchIndex);
				if (matchIndex >= 0) {
					if (matchIndex != 0) {
						if (findIndex == -1) {
							findIndex = 0;
						}
						String strItem = strJson.substring(findIndex,
								matchIndex);
						ret.add(strItem);
					}
					findIndex = matchIndex;
					matchIndex += matchKey.length();
					if (matchIndex > strJson.length())
						break;
					
				} else {
					if (findIndex >= 0) {
						String strLast = strJson.substring(findIndex);
						ret.add(strLast);
					}
				}
			}
		}
		// Without markers, falls back to '{"mac":"' objects, which are 8 characters, hence start +
		// 8. The first item runs from the start of the text to that object's closing "}". A second
		// is taken only when more than 13 characters follow, so this path yields at most two
		// items, and none when no mac object is found.
		if (ret.size() == 0) {
			
			if (strJson.contains("{\"mac\":\"")) {
				int start = strJson.indexOf("{\"mac\":\"");
				int end = strJson.indexOf("}", start + 8);
				
				if (start >= 0 && end >= 0 && end > start) {
					String strOnline = strJson.substring(0, end + 1);
					ret.add(strOnline);
					
					if (end < strJson.length() - 13) {
						start = strJson.indexOf("{\"mac\":\"", end);
						
						if (start > 0) {
							end = strJson.indexOf("}", start + 8);
							if (end > start) {
								strOnline = strJson.substring(start, end + 1);
								ret.add(strOnline);
							}
						}
					}
				}
			}
		} else {
			// A mac object found inside an item after its start is moved into its own item right
			// after it: '{"account":"u"}{"mac":"X","online":1}' becomes two items. The inserted
			// item starts with the object, so its start is 0 and it is not split again.
			for (int i=0; i<ret.size(); i++) {
				String strItem = ret.get(i);
				if (strItem != null && strItem.length() > 0) {
					if (strItem.contains("{\"mac\":\"")) {
						int start = strItem.indexOf("{\"mac\":\"");
						int end = strItem.indexOf("}", start + 8);
						
						if (start > 0 && end >= 0 && end > start) {
							ret.add(i + 1, strItem.substring(start, end + 1));
							strItem = strItem.substring(0, start);
							ret.set(i, strItem);
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * False when there is no instance yet or no ServerThread; otherwise the thread's isRunning
	 * flag.
	 */
	public static boolean isRunning() {
		ServerThread t = instance == null ? null : instance.mThread;
		return t != null && t.isRunning;
	}
}
