/*
 * Acts as a launch screen that chooses where the user goes next. onCreate reads any push-message
 * extras and checks whether the connected Wi-Fi SSID is "WiFi_Socket". It stores the telephony
 * device ID as the device token and starts GCM registration and a heartbeat alarm when the Google
 * Play services package is installed. It then probes the network on a background thread. If the
 * probe succeeds, login runs after one second with the device token as both account and password,
 * and mHandler's reply opens MainActivity or SignActivity. If Wi-Fi is "WiFi_Socket" or the probe
 * fails, the current user is cleared and MainActivity opens logged out after one second.
 */
package com.calretec.smarthome.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.espressif.iot.esptouch.EspWifiAdminSimple;
import com.google.android.gcm.GCMRegistrar;
import com.calretec.smart.ClientPreference;
import com.calretec.smart.CommonUtilities;
import com.calretec.smart.GCMIntentService;
import com.calretec.smart.R;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;
import com.calretec.smarthome.utils.Utils;

import java.net.Socket;

public class WelcomeActivity extends Activity{
	
	private static boolean DEBUG = false;
	
	// sign in ?
	private boolean isSignIn;
	/**
	 * login is the only place that sets this and nothing clears it, so one activity instance sends
	 * at most one login request.
	 */
	private boolean isLogining = false;
	
	/**
	 * is_wifi_socket is set in onCreate before the ping thread starts, and pingNet reads it there.
	 */
	boolean network_enabled = false;
	boolean is_wifi_socket = false;
	
	/**
	 * Taken from the launch intent in onCreate; strMac becomes null when the host_mac extra is
	 * absent, which the forwarding checks allow for.
	 */
	private boolean isPush_msg = false;
	private String strMac = "";
	
	/**
	 * Every route to MainActivity passes host_mac and from_push_msg only when started from a push
	 * message with a non-empty MAC. Code 1 with a Boolean sets has_login to it. Codes 1 without an
	 * object, 153 and 256 go on with has_login false.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg != null) {
				if (msg.what == Constants.MSG.LOGIN_MSG) {
					if (msg.obj != null) {
						// true stores has_login and opens MainActivity; false sends the user to
						// SignActivity for a manual sign-in.
						boolean status = (Boolean) msg.obj;
						ClientPreference.getInstance(WelcomeActivity.this).has_login = status;
						showLoginInfo(status);
					}
					else {
						Intent it = new Intent(WelcomeActivity.this, MainActivity.class);
						ClientPreference.getInstance(WelcomeActivity.this).has_login = false;
						if (isPush_msg && strMac != null && strMac.length() > 0) {
							it.putExtra("host_mac", strMac);
							it.putExtra("from_push_msg", true);
						}
						startActivity(it);
						finish();
					}
				}
				else if (msg.what == Constants.MSG.NETWORK_EXCEPTION) {
					Intent it = new Intent(WelcomeActivity.this, MainActivity.class);
					ClientPreference.getInstance(WelcomeActivity.this).has_login = false;
					if (isPush_msg && strMac != null && strMac.length() > 0) {
						it.putExtra("host_mac", strMac);
						it.putExtra("from_push_msg", true);
					}
					startActivity(it);
					finish();
				}else if(msg.what == Constants.MSG.DETAIL_EXCEPTION){
					// For this code obj is cast to String and shown before moving on.
					Toast.makeText(WelcomeActivity.this, (String)msg.obj, 300).show();
					ClientPreference.getInstance(WelcomeActivity.this).has_login = false;
					Intent it = new Intent(WelcomeActivity.this, MainActivity.class);
					if (isPush_msg && strMac != null && strMac.length() > 0) {
						it.putExtra("host_mac", strMac);
						it.putExtra("from_push_msg", true);
					}
					startActivity(it);
					finish();
				}
				else if(msg.what == Constants.MSG.SHOW_GCM_INFO) {
					
					String strGcmToken = (String) msg.obj;
					if (strGcmToken != null && strGcmToken.length() > 0) {
						showGcmInfo(strGcmToken);
					}
					else {
						showGcmInfo("没有信息");
					}
				}
			}
			return;
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor and setNavigationBarColor take effect only with
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent flags cleared; the layout
		// flags let the content draw under both bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
		}
		
		setContentView(R.layout.activity_welcome);
		// If reading the extras throws, isPush_msg stays false and strMac stays empty, so nothing
		// is forwarded.
		try {
			isPush_msg = getIntent().getBooleanExtra("from_push_msg", false);
			strMac = getIntent().getStringExtra("host_mac");
		}catch (Exception e){
			e.printStackTrace();
		}
		
		WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
			EspWifiAdminSimple mWifiAdmin = new EspWifiAdminSimple(this);
			String strSSid = mWifiAdmin.getWifiConnectedSsid();
			// Exact, case-sensitive match; when it matches, pingNet skips the probe and takes the
			// logged-out route.
			if (strSSid != null && strSSid.equals("WiFi_Socket")) {
				is_wifi_socket = true;
			}
		}
		
		// Registered here and unregistered in onDestroy; it receives the gcm_register broadcast
		// that startGcm sends.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("gcm_register"));
		TelephonyManager aTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// This device ID becomes the token that login later sends as both account and password.
		String strToken = aTelephonyManager.getDeviceId();
		ClientPreference.getInstance(WelcomeActivity.this).setDeviceToken(strToken);
		
		if (Utils.hasInstalledPackage(this, "com.google.android.gms")) {
			startGcm();
		}
		
		// The probe opens a blocking socket, so it runs here; Android throws
		// NetworkOnMainThreadException for such I/O on the main thread.
		new Thread(){
			@Override
			public void run() {
				pingNet();
			}
		}.start();
	}
	
	void pingNet(){
		if (!is_wifi_socket) {
			Socket s;
			try {
				// The host comes from the smart.probe_host system property or the default, on port
				// 80. Connecting and closing only tests reachability; on success, login is posted
				// to the main thread after 1000 ms and the logged-out route below is skipped.
				s = new Socket(System.getProperty("smart.probe_host", "14.215.177.39"), 80);
				s.close();
				network_enabled = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						login();
					}
				}, 1000);
				return;
			}catch(Exception e){
				String strE = e.getLocalizedMessage();
				System.out.println(strE);
				network_enabled = false;
			}
		}
		
		// Clears the current user on this background thread before posting the delayed switch to
		// MainActivity.
		ClientPreference.getInstance(WelcomeActivity.this).switch2User(null, null);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(WelcomeActivity.this, MainActivity.class);
				ClientPreference.getInstance(WelcomeActivity.this).has_login = false;
				if (isPush_msg && strMac != null && strMac.length() > 0) {
					it.putExtra("host_mac", strMac);
					it.putExtra("from_push_msg", true);
				}
				startActivity(it);
				finish();
			}
		}, 1000);
	}
	
	private final BroadcastReceiver mHandleMessageReceiver =
	            new BroadcastReceiver() {
	                @Override
	                public void onReceive(Context context, Intent intent) {
	                    // Reads registerId and, if it is missing or empty, falls back to the error
	                    // extra.
	                    String newMessage = intent.getExtras().getString("registerId");
	                    if (newMessage == null || newMessage.length() <= 0){
	                    	newMessage = intent.getExtras().getString("error");
	                    	if (newMessage!=null) {
	                    		newMessage.length();
	                    	}
	                    }
	                }
	            };
	
	void startGcm(){
		new Thread(){
			public void run() {
				try {
					// Registration is skipped while GCMIntentService.isRunning is true. An
					// exception from any GCMRegistrar call is caught below and ends this thread.
					if(!GCMIntentService.isRunning)
					{
						GCMRegistrar.checkDevice(WelcomeActivity.this);
						GCMRegistrar.checkManifest(WelcomeActivity.this);
						String regId = GCMRegistrar.getRegistrationId(WelcomeActivity.this);
						// An empty id starts an asynchronous registration; a non-empty id is
						// broadcast, stored as the GCM token and marked as registered on the
						// server. A null id does nothing.
						if (regId != null && regId.isEmpty()) {
							
							GCMRegistrar.register(WelcomeActivity.this, CommonUtilities.SENDER_ID);
							
							Message msg = new Message();
							msg.what = Constants.MSG.SHOW_GCM_INFO;
							msg.obj = "gcm token为空";
							mHandler.sendMessage(msg);
						}
						else if (regId != null){
							Intent intent = new Intent("gcm_register");
							intent.putExtra("registerId", regId);
							// Limiting the broadcast to this package means only receivers in this
							// app, such as mHandleMessageReceiver, get it.
							intent.setPackage(getPackageName());
							Message msg = new Message();
							msg.what = Constants.MSG.SHOW_GCM_INFO;
							msg.obj = "gcm token不为空"+regId+", 已经复制好了";
							mHandler.sendMessage(msg);
							sendBroadcast(intent);
							
							ClientPreference.getInstance(WelcomeActivity.this).setGcmToken(regId);
							
							GCMRegistrar.setRegisteredOnServer(WelcomeActivity.this,true);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return ;
			}
		}.start();
		
		// Cancels any earlier heartbeat alarm, waits 5000 ms, then schedules a new one; an
		// interrupted sleep is ignored and scheduling still follows.
		new Thread(){
			public void run() {
				cancleAlarmManager();
				try {
					sleep(5000);
				}catch(Exception e){}
				invokeTimerPOIService();
				return ;
			}
		}.start();
	}
	//定时服务
	public void invokeTimerPOIService() {
		final long now = System.currentTimeMillis(); // 当前时间
		Intent startIntent = new Intent(this, GHeartBeatService.class); // 开启GHeartBeatService
		startIntent.setAction("com.calretec.smarthome.activity.GHeartBeatService.action");
		PendingIntent alarmSender = null;
		try{
			alarmSender = PendingIntent.getService(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch(Exception e) {
			Log.i("ServiceUtil-AlarmManager", "failed to start " + e.toString());
		}
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// 1000*60*5 is 300000 ms. The first run is due now, RTC_WAKEUP wakes the device, and the
		// inexact timing lets the system batch runs.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, now, 1000*60*5, alarmSender);//每5分钟执行一次
	}
	
	public void cancleAlarmManager(){
		try{
			Intent intent = new Intent(this, GHeartBeatService.class);
			intent.setAction("com.calretec.smarthome.activity.GHeartBeatService.action");
			// This matches the scheduled alarm because it uses the same component, action and
			// request code 0; PendingIntent matching ignores extras.
			PendingIntent pendingIntent = PendingIntent
			.getService(this, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pendingIntent);
		}catch(Exception e){
			
		}
	}
	
	void login(){
		if (!isLogining) {
			isLogining = true;
			String strToken = ClientPreference.getInstance(WelcomeActivity.this).getDeviceToken();
			// The token is fetched again only when the stored one is the empty string.
			if (strToken != null && strToken.length() == 0) {
				TelephonyManager aTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				strToken = aTelephonyManager.getDeviceId();
				ClientPreference.getInstance(WelcomeActivity.this).setDeviceToken(strToken);
			}
			HomeUtils.Login(this, strToken, strToken, mHandler);
		}
	}
	
	void showLoginInfo(boolean result) {
		if (result) {
			Intent it = new Intent(this, MainActivity.class);
			if (isPush_msg && strMac != null && strMac.length() > 0) {
				it.putExtra("host_mac", strMac);
				it.putExtra("from_push_msg", true);
			}
			startActivity(it);
			finish();
		} else {
			startActivity(new Intent(this, SignActivity.class));
			finish();
		}
	}
	
	void showNetworkExeption() {
		Toast.makeText(this, getString(R.string.netwok_exception), 200).show();
	}
	
	void showGcmInfo(String strInfo) {
		
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver from onCreate. Removing every pending callback and message
		// stops the one-second delayed runnables from starting activities after destruction.
		unregisterReceiver(mHandleMessageReceiver);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	
}
