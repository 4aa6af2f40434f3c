/*
 * Walks the user through putting a device that broadcasts its own access point (SSID starting with
 * "WiFi_Socket") onto a home Wi-Fi network and a chosen server. The user enters a server IP and
 * can check it with testServer. The SmartLink button starts connectAIAp, whose scan thread finds
 * and joins the device network. A receiver or a direct call then runs connect2AIAP, which sends
 * the server address and the Wi-Fi credentials over TCP and reads back a MAC for the naming
 * dialog. Worker threads report back through mHandler, and they share used_ap_mode, mSocket and
 * the thread fields, which onDetach winds down.
 */
package com.calretec.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.espressif.iot.esptouch.EspWifiAdminSimple;
import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.base.DevicesManager;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.WifiAdmin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetIpFragment extends BaseFragment {

	private EditText mServerIp = null;
	private EditText mApDev_mac = null;
	private Button mTestServer = null;
	/**
	 * MAC text parsed from the device's configuration reply; it is set on the UI thread before
	 * showManualAddDialog copies it into the read-only MAC field.
	 */
	String strDevMac = "";
	
	Button mAddBtn = null;
	
	private View mRootView = null;
	
	private AlertDialog mManualAddDialog = null;
	String mstrAddName 	= "";
	String mstrAddmac 	= "";
	
	private EspWifiAdminSimple mWifiAdmin;
	
	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if( container == null ) {
			mServerIp.requestFocus();
			return null;
		}
		
		// Inflated only once and kept, so later onCreateView calls return the same view tree.
		if( mRootView == null ) {
			mRootView = inflater.inflate(R.layout.set_ip_fragment,
					container, false);
			
		}

		// Cleared here and set again below only if the current scan list already shows an SSID
		// with the device prefix.
		used_ap_mode	= false;
		
		mWifiAdmin = new EspWifiAdminSimple(mActivity);
		
		initActionBar();
		
		mButtonSmartLink = (Button)mRootView.findViewById(R.id.buttonSmartLink);
		mButtonSmartLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Once testServer has succeeded the IP field is locked, so the format check is
				// skipped.
				if( !server_is_avaible ) {
					String strServer = mServerIp.getText().toString();
					if( strServer.trim().length() == 0 || !isIP( strServer ) ) {
						mServerIp.requestFocus();
						mActivity.showAppMsg(R.string.input_server, 200);
						return;
					}
				}

				
				if(cur_wifi_is5G)
				{
					showWifi5GPrompt();
				}
				mActivity.showAppMsg(R.string.connect_prompt,500);
				connectAIAp();
			}
		});
		mEditTextSSID = (EditText)mRootView.findViewById(R.id.editTextSSID);
		mEditTextPassword = (EditText)mRootView.findViewById(R.id.editTextPassword);
		String strSSid = mWifiAdmin.getWifiConnectedSsid();
		WifiAdmin wifiMgr = WifiAdmin.getInstance(mActivity);
		if( wifiMgr != null )
		{
			java.util.List<ScanResult> result	= wifiMgr.getWifiList();
			if( result != null )
			{
				for(int i=0;i<result.size();i++ )
				{
					ScanResult item	= result.get(i);
					if( item != null && item.SSID != null )
					{
						if( item.SSID.startsWith("WiFi_Socket") )
						{
							// find new device
							if (item.SSID.startsWith("AI-THINKER_")) {
								isAiThinker = true;
							}

							used_ap_mode = true;
						}
					}
				}
			}
		}
		if(strSSid != null && strSSid.length() > 0)
		{
			mEditTextSSID.setText(strSSid);
			if(mWifiAdmin.is5GWifi())
			{
				// The 5 GHz warning is posted to run 200 ms later instead of during view creation.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						showWifi5GPrompt();	
					}
				}, 200);
				
			}
		}
	
		// The server IP field is looked up after the SmartLink listener is attached; the listener
		// reads it only on click, by which time it is set.
		mServerIp	= (EditText)mRootView.findViewById(R.id.new_server_ip);
	
		mTestServer	= (Button)mRootView.findViewById(R.id.test_server);
		if( mTestServer != null ) {
			mTestServer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					testServer();
				}
			});
		}
	
		return mRootView;

	}
	
	boolean isIP(String addr)
	{ 
		if(addr.length() < 7 || addr.length() > 15 || "".equals(addr))
		{ 
			return false; 
		} 
		/**
		 * 判断IP格式和范围
		 */ 
		String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}"; 
		
		Pattern pat = Pattern.compile(rexp); 
		
		Matcher mat = pat.matcher(addr); 
		
		boolean matched = mat.find(); 
		if( matched )
		{
			String ips[]	= addr.split("\\.");
			if( ips.length != 4 ) {
				return false;
			}
			
			try {
				for(String ip : ips) {
					if( Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255 ) {
						return false;
					}
				}
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}
		return matched; 
		
	} 
	
	void testServer() {
		final String strServer	= mServerIp.getText().toString();
		if( strServer.trim().length() == 0 || !isIP( strServer ) ) {
			mServerIp.requestFocus();
			mActivity.showAppMsg(R.string.input_server, 200);
		}
		else {
			// Stays disabled until the TEST_SERVER_MSG handler re-enables it, which happens for
			// both outcomes.
			mTestServer.setEnabled(false);
			new Thread( ) {
				public void run() {
					
					try {
						// Both ports must accept a TCP connection, 18080 first and then 6666. A
						// refused or unreachable connection throws and posts false, while success
						// posts true to the UI thread.
						Socket socket18080 = new Socket( strServer, 18080 );
						if( socket18080 != null && socket18080.isConnected() ) {
							socket18080.close();
							
							Socket socket6666 = new Socket( strServer, 6666 );
							if( socket6666 != null && socket6666.isConnected() ) {
								socket6666.close();

								Message msg = new Message();
								msg.what	= Constants.MSG.TEST_SERVER_MSG;
								msg.obj		= true;
								mHandler.sendMessage(msg);
							}
						}
					}
					catch (Exception e) {
						Message msg = new Message();
						msg.what	= Constants.MSG.TEST_SERVER_MSG;
						msg.obj		= false;
						mHandler.sendMessage(msg);
					}
					
				}
			}.start();
		}
	}
	
	void showAddResult(boolean result) {
		if( result && mActivity != null ) {
			if( getUserVisibleHint() ) {
				mActivity.showAppMsg(R.string.add_device_success, 200);
			}
			DevicesManager.getInstance().updateAddDeviceSuccess();
		}
		else {
			if( getUserVisibleHint() ) {
				mActivity.showAppMsg(R.string.add_device_failure, 200);
			}
		}
		// Whatever the outcome, UI_BACK follows 100 ms later and the handler calls
		// mActivity.back().
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(Constants.MSG.UI_BACK);
			}
		}, 100);
	}
	
	public void registerReceiver()
	{
		// The null check keeps the receiver from being registered twice; unregisterReceiver nulls
		// it so a later call can register again.
		if( mReceiver == null )
		{
			mReceiver	= new WLANBroadcastReceiver();
			IntentFilter filter	= new IntentFilter();
			filter.addAction("android.net.wifi.STATE_CHANGE");
			mActivity.registerReceiver(mReceiver, filter );
		}
		
	}
	
	public void unregisterReceiver() {
		if( mReceiver != null )
		{
			mActivity.unregisterReceiver(mReceiver);
		}
		
		mReceiver	= null;
	}
	
	public void showWifi5GPrompt() 
	{
		if(mActivity != null)
		{
			mActivity.showAppMsg(R.string.wifi5g_prompt, 800);
		}
	}
	
	
	public void onBack()
	{
		
	}
	final int TIMES_COUNT = 3;
	@Override
	public void onDetach() {
		// used_ap_mode is cleared first so the scan loop's condition fails and its thread can end.
		// The receiver is removed before the workers are joined, so it cannot start a new
		// communication thread meanwhile.
		used_ap_mode	= false;
		unregisterReceiver();
		closeAiApConnect();
		super.onDetach();
	}
	
	private void initActionBar() {
		if(mActivity != null) {
			mActivity.hideAddTv();
			mActivity.setLeftTitle( mActivity.getString(R.string.pop_search_local_device) );
			mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					if( mActivity != null ) {
						mActivity.back();
					}
				}
			});
		}
	}
	
	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}	
	
	/**
	 * Replaces any open dialog with one whose MAC field is fixed to strDevMac and whose add button
	 * saves the server IP and passes the MAC and name to the activity. Any exception while
	 * building it is swallowed, and then no dialog appears.
	 */
	void showManualAddDialog(boolean isApMode) {
		if( mManualAddDialog != null ) {
			try {
				mManualAddDialog.dismiss();
			}
			catch (Exception e) {
			}
			mManualAddDialog	= null;
		}
		
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
			mManualAddDialog = dialog.create();
			mManualAddDialog.show();
			// The content view is set on the window after show(), and clearing the focus flags
			// lets the soft keyboard appear for the name field.
			mManualAddDialog.getWindow().setContentView(R.layout.register_device_dialog);
			mManualAddDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
			mManualAddDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);  
			
			final Button add 	= (Button) mManualAddDialog.findViewById(R.id.add_terminal);
			
			Button cancel 		= (Button) mManualAddDialog.findViewById(R.id.cancel);
			final EditText name	= (EditText) mManualAddDialog.findViewById(R.id.device_title);
			
			final EditText mac	= (EditText)mManualAddDialog.findViewById(R.id.device_mac);

			
			mac.setEnabled(false);
			mac.setText(strDevMac);
			mac.setVisibility(View.VISIBLE);
			add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {
					String strName = "";
					if( mac != null && name != null )
					{
						strName = name.getText().toString();
						if( strName.isEmpty() )
						{
							name.requestFocus();
							return;
						}
					}
					
					if( mManualAddDialog != null ) {
						try {
							mManualAddDialog.dismiss();
						}
						catch (Exception e) {
						}
						mManualAddDialog = null;
					}
					// Needs exactly 12 hex digits after upper-casing: "5ccf7f0a1b2c" becomes
					// "5CCF7F0A1B2C" and passes. Anything else returns silently, with the dialog
					// already dismissed.
					String strMac = mac.getText().toString().toUpperCase();
					
					if( strMac.length() != 12 )
					{
						return;
					}
					for(int i=0;i<12;i++ )
					{
						char c	= strMac.charAt(i);
						if( (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') )
						{
							
						}
						else
						{
							return;
						}
						
					}
					// The tested server IP is stored before the add request, so the preference
					// holds the address that was sent to the device.
					ClientPreference.getInstance(mActivity).setHostServer(mServerIp.getText().toString());
					mActivity.addHost2ServerWhenConnected(strMac, strName);
					
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if( mManualAddDialog != null ) {
						try {
							mManualAddDialog.dismiss();
						}
						catch (Exception e) {
						}
						mManualAddDialog = null;
					}
				}
			});
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Created on the thread that builds the fragment and turns worker results into UI changes.
	 * TEST_SERVER_MSG carries a Boolean in obj; on success it locks the IP field and sets
	 * server_is_avaible.
	 */
	Handler mHandler	= new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constants.MSG.ADD_HOST_MSG:
				showAddResult((Boolean)msg.obj);
				
				break;
			case Constants.MSG.TEST_SERVER_MSG:
				mTestServer.setEnabled(true);
				if( (Boolean)msg.obj ) {
					server_is_avaible	= true;
					mServerIp.setEnabled(false);
					mActivity.showAppMsg(R.string.server_connect_success,200);
				}
				else {
					server_is_avaible	= false;
					mActivity.showAppMsg(R.string.netwok_exception,200);
				}
				break;
			case Constants.MSG.UI_BACK:
				mActivity.back();
				break;
			}
		};
	};	
	
	private Button mButtonSmartLink = null;
	private EditText mEditTextSSID = null;
	private EditText mEditTextPassword = null;
	/**
	 * Volatile because the UI thread writes it and the scan thread polls it; false makes the scan
	 * loop stop.
	 */
	volatile boolean used_ap_mode	= true;
	boolean isAiThinker 			= false;
	Thread mApSetWiFiThread			= null;
	Thread mCommunicationThread		= null;
	WLANBroadcastReceiver mReceiver	= null;
	/**
	 * Volatile so that closeAiApConnect on the UI thread sees the socket opened by the
	 * communication thread and can close it.
	 */
	volatile Socket mSocket			= null;
	/**
	 * BSSID of the device access point, taken from the current connection or from the last
	 * matching scan result.
	 */
	String wifi_mac					= "";
	boolean cur_wifi_is5G			= false;
	boolean server_is_avaible		= false;
	
	
	/**
	 * Checks the SSID and password fields, then starts a thread that finds the device access
	 * point. It either joins that network, after which the receiver starts the exchange, or, if
	 * already joined, runs connect2AIAP directly.
	 */
	public void connectAIAp() {
		if( mEditTextSSID == null || mEditTextPassword == null )
		{
			return;
		}
		final String strSsid			= mEditTextSSID.getText().toString();
		final String strPwd		= mEditTextPassword.getText().toString();
		
		if( strSsid == null || strSsid.trim().length()==0 )
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mActivity.showAppMsg(R.string.blank_ssid,200);
				}
			});
			return;
		}
		if( strPwd == null || strPwd.trim().length()==0 )
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mActivity.showAppMsg(R.string.blank_pwd,200);
				}
			});
			return;
		}
		used_ap_mode	= true;
		mApSetWiFiThread	= new Thread() {
			
			public void run() {
				
				boolean has_found_ap		= false;
				boolean has_connected_ap	= false;
				boolean timeout				= false;
				WifiAdmin wifiMgr	= WifiAdmin.getInstance(mActivity);
				if( wifiMgr == null ) {
					return;
				}
				if( !wifiMgr.isWifiEnabled() ) {
					wifiMgr.openWifi();
				}
				// A receiver left from an earlier attempt is removed before scanning; it is
				// registered again only when a join is needed.
				unregisterReceiver();
				wifiMgr.startScan();
				
				String strAp		= "";
				String strApBssid		= "";
				String strCap		= "";
				String strcurAp		= wifiMgr.getConnectionSSID();
				String strCurBSSID	= wifiMgr.getConnectionBSSID();
				long timeout_value	= 60*1000;
				// Already on the device network: the scan loop is skipped and the exchange starts
				// at once.
				if( strcurAp != null && strcurAp.startsWith("WiFi_Socket") ) {
					has_connected_ap	= true;		
					wifi_mac = strCurBSSID;
				} else {
					wifi_mac = "";
				}

				long start = System.currentTimeMillis();
				// Polls the scan list about every 120 ms until a match, a 60-second timeout, or
				// used_ap_mode being cleared. The inner loop walks the whole list, so the last
				// matching entry wins.
				while( used_ap_mode && !has_found_ap && !has_connected_ap && !timeout ) {
					try {
						sleep(100);
					}
					catch (Exception e) {
					}
					
					java.util.List<ScanResult> result	= wifiMgr.getWifiList();
					if( result != null && result.size() > 0)
					{
						for(int i=0;i<result.size();i++ )
						{
							ScanResult item	= result.get(i);
							if( item != null && item.SSID != null )
							{   
								if( item.SSID.startsWith("WiFi_Socket") ) {
									// find new device
									has_found_ap	= true;
									strAp			= item.SSID;
									strApBssid		= item.BSSID;
									wifi_mac = item.BSSID;
									strCap			= item.capabilities;
								}
							}
						}
					}

					try {
						sleep(20);
					}
					catch (Exception e) {
					}
					if( System.currentTimeMillis() - start >= timeout_value )
					{
						timeout	= true;						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mActivity.showAppMsg(R.string.time_out,500);
							}
						});
					}
				}
				// The receiver is registered before the join so that the CONNECTED broadcast for
				// the device network is caught. The current network is dropped only when its SSID
				// differs from the device's.
				if( has_found_ap && !has_connected_ap ) {
					registerReceiver();
					if( wifiMgr == null ) {
						wifiMgr	= WifiAdmin.getInstance(mActivity);

					}
					if( strcurAp != null && !strcurAp.equals(strAp ) ) {
						wifiMgr.disCurConnection();
					}
					wifiMgr.connectBSSID(strAp, strApBssid, strCap, "");
				}
				else if( has_connected_ap && used_ap_mode )
				{
					// If the loop ended because used_ap_mode was cleared, no exchange is started.
					mCommunicationThread	= new Thread() {
						public void run() {
							connect2AIAP(strSsid, strPwd);
						};
					};
					mCommunicationThread.start();
				}
			}
		};
		mApSetWiFiThread.start();
		return;
	}
	
	/**
	 * Each join blocks until its worker ends; interrupt only cuts a sleep short, so the device
	 * socket is closed to end a blocked read.
	 */
	void closeAiApConnect() {
		if( mApSetWiFiThread != null ) {
			mApSetWiFiThread.interrupt();
			try {
				// join waits for the scan thread, so used_ap_mode must already be false or the
				// loop keeps running until its timeout.
				mApSetWiFiThread.join();
			} catch (InterruptedException e) {
			}
			mApSetWiFiThread = null;
		}
		if( mCommunicationThread != null ) {
			mCommunicationThread.interrupt();
			try {
				if( mSocket != null ) {
					mSocket.close();
				}
				mCommunicationThread.join();
			} catch (Exception e) {
			}
			mCommunicationThread = null;
		}
	}
	/**
	 * Starts the device exchange when Wi-Fi reports CONNECTED and the current SSID has the device
	 * prefix. It reads the SSID and password fields at that moment and replaces
	 * mCommunicationThread with the new thread.
	 */
	private class WLANBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent != null && intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(info.getState().equals(NetworkInfo.State.CONNECTED)) {
					WifiAdmin wifiMgr	= WifiAdmin.getInstance(mActivity);
					if( wifiMgr != null ) {
						String strCur	= wifiMgr.getConnectionSSID();
						if( strCur != null && strCur.startsWith("WiFi_Socket") ) {
							mCommunicationThread	= new Thread() {
								public void run() {
									if(mEditTextSSID != null && mEditTextPassword != null) {
										String strSsid	= mEditTextSSID.getText().toString();
										String strPwd	= mEditTextPassword.getText().toString();
										connect2AIAP(strSsid, strPwd);
									}
								};
							};
							mCommunicationThread.start();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs on a worker thread: it repeats the blank checks, then talks to the device over TCP.
	 * After a complete reply it hands the parsed MAC to the UI thread for the naming dialog.
	 */
	void connect2AIAP(String strSsid,String strPwd) {
		if( strSsid == null || strSsid.trim().length()==0 )
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mActivity.showAppMsg(R.string.blank_ssid,200);
				}
			});
			return;
		}
		
		
		if( strPwd == null || strPwd.trim().length()==0 )
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mActivity.showAppMsg(R.string.blank_pwd,200);
				}
			});
			return;
		}
			
		try {
			Thread.sleep(600);
		}
		catch (Exception e) {
			// interrupted: the screen is being left
			return;
		}
		
		OutputStream os	= null;
		InputStream is	= null;
		try {
			String strServer	= mServerIp.getText().toString();
			// the device's own access point
			mSocket = new Socket(System.getProperty("smart.plug_ap", "192.168.4.1"),1998);
			if( mSocket != null && mSocket.isConnected() )
			{
				os		= mSocket.getOutputStream();
				is		= mSocket.getInputStream();
				String strSend	= "+SERVER:"+strServer+";";
				byte bs[]	= strSend.getBytes();
				os.write(bs);
				os.flush();
				byte rec[]	= new byte[1024];
				int nrec	= is.read(rec);
				if( nrec > 0 )
				{
					try {
						String strRec	= new String(rec,0,nrec,"utf-8");
						if(strRec != null && strRec.equals("OK\r\n"+strServer+";\r\n"))
						{

							// The credentials go out comma-separated, with a trailing comma and
							// CRLF.
							String strConfig	= "+CONFIG:"+strSsid+","+strPwd+",\r\n";
							bs	= strConfig.getBytes();
							os.write(bs);
							os.flush();
							rec	= new byte[1024];
							nrec	= is.read(rec);
							if( nrec > 0 )
							{
								strRec	= new String(rec,0,nrec,"utf-8");
								if(strRec != null)
								{
									// The MAC follows a status prefix, "W230 OK\r\n" or "OK\r\n".
									// For example, "OK\r\n5CCF7F0A1B2C\r\n" loses its 4-character
									// prefix and every CRLF, giving "5CCF7F0A1B2C".
									String strValue = "W230 OK\r\n";

									if (strRec.startsWith(strValue) || strRec.startsWith("OK\r\n")) {
										if (strRec.startsWith("OK\r\n"))
										{
											strValue = "OK\r\n";
										}

									}

	                                final String strMac = strRec.substring(strValue.length()).replaceAll("\r\n","");
									if( mHandler != null ) {

											// The field update and the dialog must run on the UI
											// thread, so they are posted to mHandler.
											mHandler.post(new Runnable() {
												
												@Override
												public void run() {
													strDevMac	= strMac;
													if(mApDev_mac != null){
														mApDev_mac.setText(strDevMac);
													}
													showManualAddDialog(true);
												}
											});
									}
								}
							}
						}
					}
					catch (Exception e) {
						// a malformed reply is ignored
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closing either socket stream also closes mSocket.
			if( os != null ) {
				try {
					os.close();
				}
				catch (Exception e) {
				}
			}
			if( is != null ) {
				try {
					is.close();
				}
				catch (Exception e) {
				}
			}
			
		}
	}
	
}
