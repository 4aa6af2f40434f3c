/*
 * A message entry that can travel in a Parcel; writeToParcel and the Parcel constructor handle
 * user, nick, content and time in the same order, and the two must stay matched.
 */
package com.calretec.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RecentMsgItem implements Parcelable{
	public String user;
	public String nick;
	public String content;
	public String Command;
	public long time;
	
	public RecentMsgItem () {
		user = "";
		nick = "";
		content = "";
		Command = "";
		time = 0;
	}
	
	public RecentMsgItem (Parcel pc) {
		// Command is neither written nor read, so an item rebuilt from a Parcel has Command null;
		// a null Parcel leaves every string null and time 0.
		if(pc != null) {
			user = pc.readString();
			nick = pc.readString();
			content = pc.readString();
			time = pc.readLong();
		}
	}
	
	@Override
	public String toString(){
		return user + "\t\t" + nick + "\t\t" + content + "\t\t" + time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(nick);
		dest.writeString(content);
		dest.writeLong(time);
	}
	
	public static final Parcelable.Creator<RecentMsgItem> CREATOR 
	= new Parcelable.Creator<RecentMsgItem>() 
	{
		@Override
		public RecentMsgItem createFromParcel(Parcel pc) {
			return  new RecentMsgItem(pc);
		}

		@Override
		public RecentMsgItem[] newArray(int size) {
			return new RecentMsgItem[size];
		}
	};
}
