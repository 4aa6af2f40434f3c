/*
 * Declares the app's bridge to the native smartApi library, which is loaded once when the class is
 * first used. Each native method covers one device operation, such as connecting by address,
 * alarms, a phone number, temperature and power monitors, light and signal settings,
 * notifications, or closing the device. All of them return a boolean except closeDevice.
 * onNotification is an ordinary Java method that only logs.
 */
package com.calretec.smart;

import android.util.Log;

public class ClientApi {

	static {
		// If the library cannot be found, class initialization fails with UnsatisfiedLinkError, so
		// no method here can be used.
		System.loadLibrary("smartApi");
	}

	public native boolean connectDevice(String ipaddr);

	public native boolean setAlarm(boolean inquire, int alarm_num, int hour, int min, int sec, int date, int month, int year);


	public native boolean setMobileNumber(String phoneNumber, boolean inquire, int alarm_num);


	public native boolean temperatureCtrlMonitor(boolean inquire, int temp_deg, int interval, int round_num);


	public native boolean temperatureChangeMonitor(boolean inquire, int min, int sec);
	public native boolean outOfPowerWarning(boolean inquire);

	public native boolean temperatureWarning(boolean inquire, int up_temp, int low_temp);

	public native boolean lightEnabled(boolean inquire);

	public native void closeDevice();

	public native boolean signalWarning(boolean inquire);
	public native boolean NotifyAll(boolean Alarm);


	/**
	 * Ignores all four arguments and writes the same debug line every time.
	 */
	public void onNotification(int event, int result, int cnt,int mainsOn){
		Log.d("dd", "success");
	}
}
