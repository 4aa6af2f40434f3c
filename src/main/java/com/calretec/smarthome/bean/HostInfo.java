/*
 * Holds a host's id, MAC, name and notify flag, along with a terminal list that addTerminal fills
 * and removeTerminal trims.
 */
package com.calretec.smarthome.bean;

import java.util.ArrayList;

public class HostInfo {
	public int HostId;
	public String strMac;
	public String strName;
	public boolean bNotify;
	public ArrayList<TerminalInfo> mTerminals;
	
	public HostInfo() {
		super();
		
		mTerminals = new ArrayList<TerminalInfo>();
	}
	
	public void addTerminal(int id, int index, String strName) {
		// Nothing is added when the name is empty or strMac is not set yet, so strMac must be set
		// first; duplicate ids or indexes are not checked.
		if (strName == null || strName.isEmpty() 
				|| strMac == null || strMac.isEmpty()) {
			return;
		}
		
		TerminalInfo t = new TerminalInfo();
		t.id = id;
		t.index = index;
		t.strName = strName;
		mTerminals.add(t);
	}
	
	public void removeTerminal(int index) {
		// Removes only the first terminal whose index matches, and does nothing when none does.
		for(int i = 0; i < mTerminals.size(); ++i) {
			if(mTerminals.get(i).index == index) {
				mTerminals.remove(i);
				break;
			}
		}
	}
}
