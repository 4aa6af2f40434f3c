/*
 * Process-wide singleton that keeps a list of IDeviceManagerCallBack listeners. It sends
 * add-success and delete-success events to each listener in the order they were registered.
 */
package com.calretec.smarthome.base;

import java.util.ArrayList;

public class DevicesManager {
	private static DevicesManager instance = null;
	private ArrayList<IDeviceManagerCallBack> mCbs = new ArrayList<IDeviceManagerCallBack>();
	/**
	 * 获取管理类对象实例
	 */
	public static DevicesManager getInstance(){
		if(instance == null){
			instance = new DevicesManager();
		}
		return instance;
	}

	/**
	 * 添加监听
	 */
	public void add(IDeviceManagerCallBack cb){
		if(cb != null){
			// Duplicates are not checked, so a listener added twice gets each event twice.
			mCbs.add(cb);
		}
	}
	/**
	 * 移除监听
	 */
	public void remove(IDeviceManagerCallBack cb){
		if(cb != null){
			mCbs.remove(cb);
		}
	}
	/**
	 * 添加成功,回调
	 */
	public void updateAddDeviceSuccess(){
		// The size is read on each pass, so the loop follows changes a callback makes to the list.
		for(int i=0;i<mCbs.size();i++){
			mCbs.get(i).addMasterDeviceSuccess();
		}
	}
	/**
	 * 删除 设备成功，回调
	 */
	public void updateDeleteDeviceSuccess(){
		for(int i=0;i<mCbs.size();i++){
			mCbs.get(i).deleteMasterDeviceSuccess();
		}
	}
}
