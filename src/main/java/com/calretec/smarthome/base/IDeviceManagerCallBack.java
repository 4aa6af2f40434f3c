package com.calretec.smarthome.base;

/**
 * Told by DevicesManager when a master host has been added to or deleted from the account.
 */
public interface IDeviceManagerCallBack {

	void addMasterDeviceSuccess();

	void deleteMasterDeviceSuccess();
}
