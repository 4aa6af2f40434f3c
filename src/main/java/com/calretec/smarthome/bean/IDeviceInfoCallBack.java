package com.calretec.smarthome.bean;

import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.ServerResult;

/**
 * What HomeServerSocket reports to the screens that follow the devices.
 */
public interface IDeviceInfoCallBack {

	void updateOffline();

	void updateDeviceOnline(String strMac, boolean isON);

	void updateDevices(ServerResult result);

	void notifyDevices(String strMac, Notify no);

	void updateStatus(String strMac, int temperature, boolean isMonitor);
}
