/*
 * Wraps a NotifyResult with a read flag and makes the pair Parcelable, writing the notification's
 * JSON and then 1 or 0 for the flag. The Parcel constructor reads the same two values in the same
 * order and rebuilds the NotifyResult with Gson, giving it back its JSON string.
 */
package com.calretec.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.calretec.smarthome.utils.NotifyResult;

public class LocalNotify implements Parcelable{
	private NotifyResult notify;
	private boolean isRead = false;
	
	public LocalNotify(NotifyResult result) {
		notify = result;
		isRead = false;
	}
	
	public LocalNotify(Parcel pc) {		
		//读取Notify
		String strJson = pc.readString();
		// JSON of 10 characters or fewer is skipped, and so is JSON that fails to parse, leaving
		// notify null; the int flag is still read afterwards.
		if(strJson != null && strJson.length() > 10) {
			try{
				Gson gson = new Gson();
				notify = gson.fromJson(strJson, NotifyResult.class);
				notify.setJsons(strJson);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
		//读取Read Or not
		int dValue = pc.readInt();
		if(dValue == 0) {
			isRead = false;
		} else {
			isRead = true;
		}
	}
	
	public static final Parcelable.Creator<LocalNotify> CREATOR 
	= new Parcelable.Creator<LocalNotify>() 
	{
		@Override
		public LocalNotify createFromParcel(Parcel pc) {
			return  new LocalNotify(pc);
		}

		@Override
		public LocalNotify[] newArray(int size) {
			return new LocalNotify[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(notify.getJsonString());
		if(isRead) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
	}

	public NotifyResult getNotify() {
		return notify;
	}
	
	public boolean isRead() {
		return isRead;
	}
	
	public void setRead() {
		this.isRead = true;
	}
	
	/**
	 * A null argument is ignored, so the current notification stays.
	 */
	public void setNotify(NotifyResult newNotify) {
		if(newNotify != null) {
			this.notify = newNotify;
		}
	}
	
	public void readNotify() {
		isRead = true;
	}
	
}
