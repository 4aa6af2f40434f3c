/*
 * Carries a terminal's id, index and name so Android can pass it between components as a
 * Parcelable. writeToParcel flattens the fields, and CREATOR rebuilds an object through the Parcel
 * constructor.
 */
package com.calretec.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TerminalInfo implements Parcelable{
	public String strName;
	public int index;
	public int id;

	public TerminalInfo(){}


	/**
	 * Reads in the same order writeToParcel writes (id, index, then name); changing only one of
	 * the two orders mixes up the fields.
	 */
	public TerminalInfo(Parcel in){
		id = in.readInt();
		index = in.readInt();
		strName = in.readString();
	}

	public static final Creator<TerminalInfo> CREATOR = new Creator<TerminalInfo>() {
		@Override
		public TerminalInfo createFromParcel(Parcel pc) {
			return new TerminalInfo(pc);
		}

		@Override
		public TerminalInfo[] newArray(int size) {
			return new TerminalInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(id);
		dest.writeInt(index);
		dest.writeString(strName);

	}

}
