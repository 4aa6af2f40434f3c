/*
 * Flat Parcelable snapshot of a DeviceInfo, so that device state can travel through an Android
 * Parcel. The DeviceInfo constructor flattens each nested parameter group into public fields.
 * convert2Info rebuilds a DeviceInfo from those fields, and convert2HostInfo produces a minimal
 * HostInfo. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, because a Parcel carries no field names.
 */
package com.calretec.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeviceStatus implements Parcelable {
	public String strName;
	public String strmac;
	public boolean isOn;
	public boolean temperature_ison;
	public boolean temperature_isHeatMode;
	public int temperature_high;
	public int temperature_low;
	public boolean temperature_warning_ison;
	public int temperature_warning_high;
	public int temperature_warning_low;
	
	public boolean clock_isOn;
	public int clock_type;
	public int clock_startHour;
	public int clock_startMinute;
	public int clock_endHour;
	public int clock_endMinute;
	
	public boolean warning_light_ison;
	public boolean warning_monitor_ison;
	public boolean warning_beep_ison;
	public int beep_duration;
	
	public boolean monitor_ison;
	public int monitor_type;
	public int monitor_startHour;
	public int monitor_startMinute;
	public int monitor_endHour;
	public int monitor_endMinute;
	
	/**
	 * The Android Parcelable mechanism looks up this static field by name to rebuild instances.
	 * Removing it or renaming it breaks unparceling.
	 */
	public static final Parcelable.Creator<DeviceStatus> CREATOR = new Parcelable.Creator<DeviceStatus>() {  
        // 实现从source中创建出类的实例的功能  
        @Override  
        public DeviceStatus createFromParcel(Parcel pc) {  
            return new DeviceStatus(pc);  
        }  
        // 创建一个类型为T，长度为size的数组，仅一句话即可  
        @Override  
        public DeviceStatus[] newArray(int size) {  
            return new DeviceStatus[size];  
        }  
  
    }; 
    
    /**
     * getMac must return a non-null value here, because toUpperCase is called on it. A null MAC
     * throws NullPointerException. The MAC is stored in upper case, so later comparisons see the
     * upper-case form. Online state, temperature text, delay settings and unread count are not
     * copied.
     */
    public DeviceStatus(DeviceInfo info) {
    	strmac = info.getMac().toUpperCase();
    	strName = info.getName();
    	isOn = info.isOn();
    	
    	temperature_ison = info.getTemperatureCfg().isOn;
    	temperature_isHeatMode = info.getTemperatureCfg().isHeatMode;
    	temperature_high = info.getTemperatureCfg().high;
    	temperature_low = info.getTemperatureCfg().low;
    	temperature_warning_ison = info.getTemperatureCfg().warning_On;
    	temperature_warning_high = info.getTemperatureCfg().warning_high;
    	temperature_warning_low = info.getTemperatureCfg().warning_low;
    	
    	clock_isOn = info.getClockParam().clockIsOn;
    	clock_type = info.getClockParam().clocktype;
    	clock_startHour = info.getClockParam().startHour;
    	clock_startMinute = info.getClockParam().startMinute;
    	clock_endHour = info.getClockParam().EndHour;
    	clock_endMinute = info.getClockParam().EndMinute;
    	
    	warning_light_ison = info.getWarningParam().LightWarningIsOn;
    	warning_monitor_ison = info.getWarningParam().isMonitor;
    	warning_beep_ison = info.getWarningParam().BeepWarningIsON;
    	beep_duration = info.getWarningParam().beep_duration;
    	
    	monitor_ison = info.getMonitorParam().isON;
    	monitor_type = info.getMonitorParam().MonitorType;
    	monitor_startHour = info.getMonitorParam().startHour;
    	monitor_startMinute = info.getMonitorParam().startMinute;
    	monitor_endHour = info.getMonitorParam().EndHour;
    	monitor_endMinute = info.getMonitorParam().EndMinute;
    }
    
    /**
     * setMac runs before setOn because setOn passes the stored MAC to the login call. A fresh
     * DeviceInfo still has temperature "NA", so every rebuild triggers
     * HomeServerSocket.getInstance().Login with strmac. The rebuilt object keeps DeviceInfo's
     * defaults for online, delay and unread.
     */
    public DeviceInfo convert2Info() {
    	DeviceInfo info = new DeviceInfo();
    	info.setMac(strmac);
    	info.setName(strName);
    	info.setOn(isOn);
    	info.setTemperatureCfgParam(temperature_isHeatMode, temperature_ison, temperature_high, temperature_low);
    	info.setTemperatureWarningParam(temperature_warning_ison, temperature_warning_high, temperature_warning_low);
    	info.setClockParam(clock_isOn, clock_type, clock_startHour, clock_startMinute, clock_endHour, clock_endMinute);
    	info.setLightWarning(warning_light_ison);
    	info.setMonitor(warning_monitor_ison);
    	info.setBeepWarning(warning_beep_ison, beep_duration);
    	info.setMonitorparam(monitor_ison, monitor_type, monitor_startHour, monitor_startMinute,
    			monitor_endHour, monitor_endMinute);
    	return info;
    }
    
    /**
     * Copies only the MAC and name. The other fields are fixed: bNotify true, HostId 0 and an
     * empty terminal list, whatever the source device held.
     */
    public HostInfo convert2HostInfo() {
    	HostInfo info = new HostInfo();
    	info.strMac = strmac;
    	info.strName = strName;
    	info.bNotify = true;
    	info.HostId = 0;
    	info.mTerminals = new ArrayList<>();
    	return info;
    }
    
	/**
	 * Reads values in exactly the order writeToParcel writes them: two strings, then 24 ints. For
	 * a boolean, only the value 1 becomes true, and any other int reads as false.
	 */
	public DeviceStatus(Parcel pc) {
		strmac = pc.readString();
		strName = pc.readString();
		if (pc.readInt() == 1) {
			isOn = true;
		}
		else {
			isOn = false;
		}
		
		if (pc.readInt() == 1) {
			temperature_ison = true;
		}
		else {
			temperature_ison = false;
		}
		
		if (pc.readInt() == 1) {
			temperature_isHeatMode = true;
		}
		else {
			temperature_isHeatMode = false;
		}
		
		temperature_high = pc.readInt();
		temperature_low = pc.readInt();
		
		if (pc.readInt() == 1) {
			temperature_warning_ison = true;
		}
		else {
			temperature_warning_ison = false;
		}
		temperature_warning_high = pc.readInt();
		temperature_warning_low = pc.readInt();
		
		if (pc.readInt() == 1) {
			clock_isOn = true;
		}
		else {
			clock_isOn = false;
		}
		
		clock_type = pc.readInt();
		clock_startHour = pc.readInt();
		clock_startMinute = pc.readInt();
		clock_endHour = pc.readInt();
		clock_endMinute = pc.readInt();
		
		if (pc.readInt() == 1) {
			warning_light_ison = true;
		}
		else {
			warning_light_ison = false;
		}
		
		if (pc.readInt() == 1) {
			warning_monitor_ison = true;
		}
		else {
			warning_monitor_ison = false;
		}
		
		if (pc.readInt() == 1) {
			warning_beep_ison = true;
		}
		else {
			warning_beep_ison = false;
		}
		
		beep_duration = pc.readInt();
		
		if (pc.readInt() == 1) {
			monitor_ison = true;
		}			
		else {
			monitor_ison = false;
		}
		
		monitor_type = pc.readInt();
		monitor_startHour = pc.readInt();
		monitor_startMinute = pc.readInt();
		monitor_endHour = pc.readInt();
		monitor_endMinute = pc.readInt();
	}
	
	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each boolean is written as the int 1 or 0. A new field must be added at the same position
	 * here and in the Parcel constructor, or every later value is read into the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(strmac);
		dest.writeString(strName);
		if (isOn) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		
		if (temperature_ison) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		
		if (temperature_isHeatMode) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		
		dest.writeInt(temperature_high);
		dest.writeInt(temperature_low);
		
		if (temperature_warning_ison) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		dest.writeInt(temperature_warning_high);
		dest.writeInt(temperature_warning_low);
		
		if (clock_isOn) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		
		dest.writeInt(clock_type);
		dest.writeInt(clock_startHour);
		dest.writeInt(clock_startMinute);
		dest.writeInt(clock_endHour);
		dest.writeInt(clock_endMinute);
		
		if (warning_light_ison) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		
		if (warning_monitor_ison) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		
		if (warning_beep_ison) {
			dest.writeInt(1);
		}
		else {
			dest.writeInt(0);
		}
		
		dest.writeInt(beep_duration);
		
		if (monitor_ison) {
			dest.writeInt(1);
		}			
		else {
			dest.writeInt(0);
		}
		
		dest.writeInt(monitor_type);
		dest.writeInt(monitor_startHour);
		dest.writeInt(monitor_startMinute);
		dest.writeInt(monitor_endHour);
		dest.writeInt(monitor_endMinute);
	}
}
