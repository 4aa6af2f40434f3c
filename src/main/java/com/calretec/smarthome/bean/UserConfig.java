/*
 * Keeps one user's account and server settings plus three lists: hosts, each holding its own
 * terminals, licenses the user has granted, and hosts licensed to the user. Host methods find
 * entries by MAC, id or name, using case-sensitive equals. Getters return null rather than an
 * empty array.
 */
package com.calretec.smarthome.bean;

import android.annotation.SuppressLint;

import com.calretec.smarthome.utils.Constants;

import java.util.ArrayList;

public class UserConfig {
	/**
	 * Starts at Constants.url.DEVICE_SERVER and port 18080 until a caller overwrites them.
	 */
	public String strServer = Constants.url.DEVICE_SERVER;
	public int serverPort = 18080;
	public String strAccount;
	public String strEnPwd;
	private ArrayList<HostInfo> mHosts = new ArrayList<HostInfo>();
	private ArrayList<LicensedHost> mLicensedHost = new ArrayList<>();
	private ArrayList<HostLicense> mLicenses = new ArrayList<>();
	public boolean bNot_notify_after_10pm=false; //是否10点以后禁止接收推送信息

	@Override
	public String toString() {
		// Joins fields with tabs and writes the flag as 1 or 0, then adds an extra tab. For
		// example, account "a", strEnPwd "p", server "s", port 18080 and flag true give
		// "a\tp\ts\t18080\t1\t\t".
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(strAccount+"\t");
		sBuilder.append(strEnPwd+"\t");
		sBuilder.append(strServer+"\t");
		sBuilder.append(serverPort + "\t");
		if (bNot_notify_after_10pm) {
			sBuilder.append("1\t");
		} else {
			sBuilder.append("0\t");
		}

		sBuilder.append("\t");
		return sBuilder.toString();
	}

	/**
	 * Only the first host with this MAC is updated, and an unknown MAC changes nothing.
	 */
	public void switchHostNotify(String strmac,boolean b){
		for (int nloop = 0; nloop < mHosts.size(); nloop++) {
			if (mHosts.get(nloop).strMac.equals(strmac)) {
				mHosts.get(nloop).bNotify = b;
				break;
			}
		}
	}

	/**
	 * Returns false when no host has this MAC.
	 */
	public boolean shouldNotifyPowerStatus(String strMac){
		boolean bRet = false;
		for (int nloop = 0; nloop < mHosts.size(); nloop++) {
			if (mHosts.get(nloop).strMac.equals(strMac)) {
				bRet = mHosts.get(nloop).bNotify;
				break;
			}
		}

		return bRet;
	}

	/**
	 * Has no break, so every host with this MAC is renamed.
	 */
	public void changeName(String strMac, String strName) {
		for (int nloop = 0; nloop < mHosts.size(); nloop++) {
			if (mHosts.get(nloop).strMac.equals(strMac)) {
				mHosts.get(nloop).strName = strName;
			}
		}
	}

	/**
	 * Rejects a null or empty name and a MAC that is not exactly 12 characters. A host whose id
	 * already exists is kept unchanged. The MAC is stored upper-case, so a later lookup with
	 * "aabbccddeeff" fails the equals check.
	 */
	@SuppressLint("NewApi")
	public void addHost(int id, String strName, String strMac, boolean notify) {
		if (strName == null || strName.isEmpty() || strMac == null
				|| strMac.isEmpty() || strMac.length() != 12)
			return;
		if (mHosts != null && mHosts.size() > 0) {
			for (int i = 0; i < mHosts.size(); i++) {
				if (mHosts.get(i).HostId == id)
					return;
			}
		}
		HostInfo info = new HostInfo();
		info.HostId = id;
		info.strName = strName;
		info.strMac = strMac.toUpperCase();
		info.bNotify = notify;
		mHosts.add(info);
	}

	/**
	 * Removes only the first matching host and, unlike delHost, does not notify HomeServerSocket.
	 */
	public void reset(String strMac){
		for(int i=0;i<mHosts.size();i++){
			if(mHosts.get(i).strMac.equals(strMac)){
				mHosts.remove(i);
				break;
			}
		}
	}

	/**
	 * strMac is only checked for null and is not passed on; the terminal is added to every host
	 * with this name.
	 */
	@SuppressLint("NewApi")
	public void addTerminalByName(int id, int index, String strHostName,
			String strName, String strMac) {
		if (strHostName == null || strHostName.isEmpty() || strName == null
				|| strName.isEmpty() || strMac == null)
			return;
		for (int nloop = 0; nloop < mHosts.size(); nloop++) {
			if (mHosts.get(nloop).strName.equals(strHostName)) {
				mHosts.get(nloop).addTerminal(id, index, strName);
			}
		}
	}

	/**
	 * Adds the terminal to every host with this exact MAC; strMac must be non-empty but is not
	 * used further.
	 */
	@SuppressLint("NewApi")
	public void addTerminalByMac(int id, int index, String strHostMac,
			String strName, String strMac) {
		if (strHostMac == null || strHostMac.isEmpty() || strName == null
				|| strName.isEmpty() || strMac == null || strMac.isEmpty())
			return;
		for (int nloop = 0; nloop < mHosts.size(); nloop++) {
			if (mHosts.get(nloop).strMac.equals(strHostMac)) {
				mHosts.get(nloop).addTerminal(id, index, strName);
			}
		}
	}

	/**
	 * Calls HostInfo.removeTerminal on every host with this id.
	 */
	public void delTerminal(int host_id,int index){
		for (int nloop = 0; nloop < mHosts.size(); nloop++) {
			if(mHosts.get(nloop).HostId == host_id){
				mHosts.get(nloop).removeTerminal(index);
			}
		}

	}

	/**
	 * Clears the terminals of every host that matches either the id or the MAC.
	 */
	public void clearTerminal(String Mac,int host_id){
		for (int nloop = 0; nloop < mHosts.size(); nloop++) {
			if(mHosts.get(nloop).HostId == host_id || mHosts.get(nloop).strMac.equals(Mac)){
				mHosts.get(nloop).mTerminals.clear();
			}
		}

	}

	public void setNotNotifyAfter10pm(boolean b){
		bNot_notify_after_10pm = b;
	}

	public boolean isNotNotifyAfter10pm(){
		return bNot_notify_after_10pm;
	}

	// 获取strHostMac主机下的所有终端
	public TerminalInfo[] getTerminal(String strHostMac) {
		// Returns null for a null or empty MAC, no matching host, or a matching host with no
		// terminals. The loop breaks only after a non-empty match, and the array holds the same
		// TerminalInfo objects.
		TerminalInfo[] info = null;

		if (strHostMac != null && strHostMac.length() > 0) {
			for (int i = 0; i < mHosts.size(); i++) {
				if (mHosts.get(i).strMac.equals(strHostMac)) {
					int nCount = mHosts.get(i).mTerminals.size();
					if (nCount > 0) {
						info = new TerminalInfo[nCount];
						for (int j = 0; j < nCount; j++) {
							info[j] = mHosts.get(i).mTerminals.get(j);
						}
						break;
					}
				}
			}
		}
		return info;
	}

	// 获取终端主机
	public HostInfo[] getHost() {
		HostInfo[] info = null;

		if (mHosts != null && mHosts.size() > 0) {
			info = new HostInfo[mHosts.size()];
			for (int i = 0; i < mHosts.size(); i++) {
				info[i] = mHosts.get(i);
			}
		}
		return info;
	}

	/**
	 * 设置授权终端主机信息
     */
	public void setLicenses(HostLicense[] licenses){
		if(licenses !=null){
			for(int j =0;j<licenses.length;j++){
				mLicenses.add(licenses[j]);
			}
		}

	}

	// 删除终端主机
	public void delHost(String strmac){
		if(mHosts != null && mHosts.size() > 0) {

			for (int i = 0; i < mHosts.size(); i++) {
				if (mHosts.get(i).strMac.equals(strmac)) {
					mHosts.remove(i);
					// Tells the HomeServerSocket singleton to drop the device as well.
					HomeServerSocket.getInstance().deleteDevice(strmac);
					// Moves i past the end so the loop stops after the first removal.
					i = (mHosts.size() +10);
				}
			}
		}

	}

	// 删除主机被授权用户
	public void delLicense(String strid){
        for(int i=0;i < mLicenses.size();i++){
            if(mLicenses.get(i).getShouquan_id().equals(strid)){
                mLicenses.remove(i);
                // Pushes i past the end so that only the first license with this id is removed.
                i = (mLicenses.size() +10);
            }
        }
    }

	public HostLicense[] getLicenses(){
		HostLicense[] licenses =  null;
		if(mLicenses.size() >0){
			licenses = new HostLicense[mLicenses.size()];

			for(int i=0;i<mLicenses.size();i++){
				licenses[i] = mLicenses.get(i);
			}
		}

		return licenses;
	}

	/**
	 * 设置被授权用户的终端主机信息
     */
	public void setLicensedHosts(LicensedHost[] hosts){
		if(hosts !=null){
			for(int j =0;j<hosts.length;j++){
				// Appends without checking for duplicates.
				mLicensedHost.add(hosts[j]);
			}
		}
	}

	public LicensedHost[] getLicensedHosts(){
		LicensedHost[] hosts =  null;
		if(mLicensedHost.size() >0){
			hosts = new LicensedHost[mLicensedHost.size()];

			for(int i=0;i<mLicensedHost.size();i++){
				hosts[i] = mLicensedHost.get(i);
			}
		}

		return hosts;
	}

	public void clearHosts() {
		// Empties only the host list; licenses and licensed hosts stay.
		mHosts.clear();
	}
}
