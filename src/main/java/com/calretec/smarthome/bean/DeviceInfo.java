/*
 * Mutable per-device model holding name, icon, MAC, power and online flags, temperature text,
 * delay settings and four nested parameter groups: temperature, clock, warning and monitor. Each
 * group object is created once per DeviceInfo, and its getter returns that same object, so callers
 * share and can change live state. A few methods have side effects. setOn can trigger a login
 * through HomeServerSocket, getMac can fill an empty MAC from ClientPreference, and setOnLine
 * clears the registration flag. DeviceStatus copies this state out and rebuilds it.
 */
package com.calretec.smarthome.bean;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.calretec.smart.ClientPreference;

public class DeviceInfo {
	private int icon;
	private String name;
	/**
	 * setOn checks for this exact "NA" value. Once setTemperature replaces it, setOn stops logging
	 * in. If it is set to null, setOn also stops logging in.
	 */
	private String temperature = "NA";
	private boolean isOnLine = false;
	private boolean isOn = false;
	private String mStrMac = null;
	private boolean isLocal;
	private Handler mHandler = null;
	private boolean isSlave = false;
	int userCount = 1;
	private String strTerminals = "";
	/**
	 * Set only by setRegister and cleared by every setOnLine call. Registration must therefore be
	 * marked after the online state is updated.
	 */
	boolean isRegister = false;
	
	private String strAddr;
	private int mPort = 6665;
	
	DelayConfig mDelay = new DelayConfig();
	private int nUnread = 0;
	
	/**
	 * Inner, non-static classes, so each instance is bound to its DeviceInfo. The four group
	 * objects below are the only instances, and the setters overwrite their fields in place.
	 */
	public class TemperatureParam {
		public boolean warning_On;
		public int warning_high;
		public int warning_low;
		
		public boolean isHeatMode;
		public boolean isOn;
		public int high;
		public int low;
	}
	
	public class MonitorParam {
		public boolean isON;
		public int MonitorType;
		public int startHour;
		public int startMinute;
		public int EndHour;
		public int EndMinute;
	}
	
	public class WarningParam {		
		public boolean LightWarningIsOn;
		public boolean isMonitor;
		public boolean BeepWarningIsON;
		public int beep_duration;
	}
	
	public class ClockParam {
		public boolean clockIsOn;
		public int clocktype;
		public int startHour;
		public int startMinute;
		public int EndHour;
		public int EndMinute;
	}
	
	private TemperatureParam tParam = new TemperatureParam();
	private ClockParam cParam = new ClockParam();
	private WarningParam wParam = new WarningParam();
	private MonitorParam mParam = new MonitorParam(); 
	
	/**
	 * Overwrites all six monitor fields at once. No value is range-checked.
	 */
	public void setMonitorparam(boolean isOn, int type,
			int startHour, int startMinute,
			int endHour, int endMinute) {
		mParam.isON = isOn;
		mParam.MonitorType = type;
		mParam.startHour = startHour;
		mParam.EndHour = endHour;
		mParam.startMinute = startMinute;
		mParam.EndMinute = endMinute;
	}
	
	/**
	 * Any isUse other than 1 marks the delay unused. Both delays are overwritten.
	 */
	public void setDelay(int isUse, int status, int on_duration, int off_duration) {
		if (isUse == 1) {
			mDelay.is_use = 1;
		}
		else {
			mDelay.is_use = 0;
		}
		
		mDelay.status = status;
		mDelay.on_delay = on_duration;
		mDelay.off_delay = off_duration;
	}
	
	public void setRegister() {
		isRegister = true;
	}
	
	public boolean isRegister() {
		return isRegister;
	}
	
	/**
	 * Updates only the delay that matches status and leaves the other untouched. Example:
	 * setDelayStatus(1, 0, 30) sets is_use=1, status=0 and off_delay=30, and keeps the old
	 * on_delay.
	 */
	public void setDelayStatus(int isUse, int status, int delay) {
		if (isUse == 1) {
			mDelay.is_use = 1;
		}
		else {
			mDelay.is_use = 0;
		}
		mDelay.status = status;
		if (status == 1) {
			mDelay.on_delay = delay;
		}
		else {
			mDelay.off_delay = delay;
		}
	}
	/**
	 * Returns the live DelayConfig, not a copy, so a caller that edits it changes this device.
	 */
	public DelayConfig getDelay() {
		return mDelay;
	}
	
	public WarningParam getWarningParam() {
		return wParam;
	}
	public void setMonitor(boolean b) {
		wParam.isMonitor = b;
	}
	public void setLightWarning(boolean isOn) {
		wParam.LightWarningIsOn = isOn;
	}
	/**
	 * Sets the beep flag and duration together. A duration passed with isOn false is still stored.
	 */
	public void setBeepWarning(boolean isOn, int duration) {
		wParam.BeepWarningIsON = isOn;
		wParam.beep_duration = duration;
	}
	public ClockParam getClockParam() {
		return cParam;
	}
	public MonitorParam getMonitorParam() {
		return mParam;
	}
	
	public void closeTemperatureCfg() {
		
	}
	public void closeClock() {
		
	}
	public void setTerminals(String terminals) {
		strTerminals = terminals;
	}
	public String getTerminals() {
		return strTerminals;
	}
	
	public int getUserCount() {
		return userCount;
	}
	public void setUserCount(int count) {
		userCount = count;
	}
	public void setClockParam(boolean isOn, int type,
			int startHour, int startMinute,
			int endHour, int endMinute) {
		cParam.clockIsOn = isOn;
		cParam.clocktype = type;
		cParam.startHour = startHour;
		cParam.startMinute = startMinute;
		cParam.EndHour = endHour;
		cParam.EndMinute = endMinute;
	}
	public void setTemperatureWarningParam(boolean Warning_on, int warning_high, int warning_low) {
		tParam.warning_On = Warning_on;
		tParam.warning_high = warning_high;
		tParam.warning_low = warning_low;
	}
	public void setTemperatureCfgParam(boolean isHeatMode, boolean isOn, int high, int low) {
		tParam.isHeatMode = isHeatMode;
		tParam.isOn = isOn;
		tParam.high = high;
		tParam.low = low;
	}
	public TemperatureParam getTemperatureCfg() {
		return tParam;
	}
	public void setHandler(Handler h) {
		mHandler = h;
	}
	public boolean isOn() {
		return isOn;
	}
	public void setSlave(boolean b) {
		isSlave = b;
	}
	/**
	 * Inverse of the slave flag. Because isSlave starts false, a new DeviceInfo reports itself as
	 * master until setSlave(true) is called.
	 */
	public boolean isMaster() {
		return !isSlave;
	}
	/**
	 * The login check runs on every call, whether on is true or false. It passes mStrMac directly
	 * rather than calling getMac, so a null or empty MAC is not filled from preferences first.
	 * Callers should set the MAC before calling this.
	 */
	public void setOn(boolean on) {
		isOn = on;
		// No temperature reported yet: log the device in
		if ((this.temperature != null) && this.temperature.equals("NA")) {
			HomeServerSocket.getInstance().Login(mStrMac);
		}
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTemperature() {
		return temperature;
	}
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	public boolean isOnLine() {
		return isOnLine;
	}
	/**
	 * Any change to the online flag, including setting the same value again, also resets
	 * isRegister to false.
	 */
	public void setOnLine(boolean isOnLine) {
		this.isOnLine = isOnLine;
		this.isRegister = false;
	}
	public void setMac(String strMac) {
		mStrMac = strMac;
	}
	/**
	 * Lazily falls back to the MAC from ClientPreference when none is set, and caches it in
	 * mStrMac. If that value is also empty, the next call asks ClientPreference again.
	 */
	@SuppressLint("NewApi")
	public String getMac() {
		if ((mStrMac == null) || (mStrMac.isEmpty())) {
			mStrMac = ClientPreference.getInstance(null).getMac();
		}
		return mStrMac;
	}
	public void setUnreadCount(int n) {
		this.nUnread = n;
	}
	public int getUnreadCount() {
		return this.nUnread;
	}
}
