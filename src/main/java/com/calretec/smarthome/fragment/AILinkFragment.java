/*
 * Adds a smart plug to the home: it gets the plug onto the user's 2.4 GHz Wi-Fi, learns its
 * 12-hex-digit MAC, then registers it with the home server. There are two pairing paths. The
 * smart-link button either runs an ESPTouch broadcast (EsptouchAsyncTask4) or, in AP mode, joins
 * the plug's own access point, whose SSID starts with "WiFi_Socket", and sends the credentials
 * over TCP (connectAIAp, WLANBroadcastReceiver, connect2AIAP). A successful pairing opens
 * showManualAddDialog, which hands name and MAC to the activity. A hand-typed MAC goes through
 * addDevices2Server and the server callbacks onQuery and onDone instead. The flag used_ap_mode,
 * set from the switch and from scans, chooses the path, and background threads reach the UI
 * through mHandler.
 */
package com.calretec.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.espressif.iot.esptouch.EspWifiAdminSimple;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.EspNetUtil;
import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.base.DevicesManager;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.WifiAdmin;
import com.calretec.ui.SwitchView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Implements the server callbacks onQuery and onDone, which are registered by passing this to
 * HomeServerSocket; mActivity and isHide are inherited from BaseFragment.
 */
public class AILinkFragment extends BaseFragment implements HomeServerSocket.IAuthorUiCallBack {
	private Button mButtonSmartLink;
	private TextView mEditTextSSID;
	private EditText mEditTextPassword;
	/**
	 * The ESPTouch run in progress, or null; a new smart-link press cancels and replaces it, a
	 * Wi-Fi drop cancels it, and onPostExecute clears it.
	 */
	private EsptouchAsyncTask4 mTask;
	private EspWifiAdminSimple mWifiAdmin;
	private static final String AES_SECRET_KEY = "1234567890123456";
	private static final boolean AES_ENABLE = false;
	private EditText mDev_name = null;
	private EditText mDev_mac = null;
	private EditText mApDev_mac = null;
	private Button mApCopy_macBtn = null;
	private SwitchView mSwitchAp = null;
	private SwitchView mSwitchSyncTimezone = null;
	private LayoutInflater inflater = null;
	private PopupWindow mPopMenu = null;
	View contentView = null;
	private View mAp_devInfo = null;
	/**
	 * MAC of the device just paired, filled by either path and shown read-only in
	 * showManualAddDialog.
	 */
	String strDevMac = "";
	Button mAddBtn = null;
	View ap_prompt = null;
	private View mRootView = null;
	private AlertDialog mManualAddDialog = null;
	private ProgressDialog mAuthProgressDlg = null;
	/**
	 * Name and upper-cased MAC of the device being added by hand; onQuery sends mstrAddName with
	 * its ApplyToUse request.
	 */
	String mstrAddName = "";
	String mstrAddmac = "";
	/**
	 * Extra ESPTouch attempts EsptouchAsyncTask2 makes after an unsuccessful one.
	 */
	final int TIMES_COUNT = 3;
	/**
	 * Chooses AP mode over ESPTouch; volatile because the scan thread in connectAIAp polls it, so
	 * clearing it in onDetach or from the switch ends that loop.
	 */
	volatile boolean used_ap_mode = false;
	/**
	 * Bound to the time-zone switch, on by default; when set, the add dialog records the MAC in
	 * ClientPreference for time-zone sync.
	 */
	boolean sync_timezone = true;
	Thread mApSetWiFiThread = null;
	// the 30 s authorization timeout, cancelled by onDone
	Runnable mAuthTimeout = null;

	Thread mCommunicationThread = null;
	WLANBroadcastReceiver mReceiver = null;

	/**
	 * Volatile so closeAiApConnect, on the main thread, sees the socket the communication thread
	 * opened and can close it to end a blocking read.
	 */
	volatile Socket mSocket = null;
	/**
	 * BSSID of the device access point as found by connectAIAp, or empty.
	 */
	String wifi_mac = "";
	String strCur_Sel_ap = "";
	/**
	 * Set by onWifiChanged from the connection frequency; when true, the smart-link button shows a
	 * 5 GHz warning before starting.
	 */
	boolean cur_wifi_is5G = false;
	/**
	 * 2.4 GHz SSIDs from the latest scan, minus device access points; backs the SSID popup, whose
	 * item clicks index into it by position.
	 */
	ArrayList<String> m_24gWifis = new ArrayList<String>();

	/**
	 * Runs one ESPTouch broadcast on a background thread. The params are SSID, BSSID, password and
	 * the expected device count as ASCII digits. The activity is held weakly. mLock makes building
	 * mEsptouchTask and the back-press interrupt exclusive, so a back press during setup finds
	 * either no task or the finished one.
	 */
	private class EsptouchAsyncTask4 extends AsyncTask<byte[], Void, List<IEsptouchResult>> {
		private final Object mLock = new Object();
		private WeakReference<MainActivity> mActivity;
		private ProgressDialog mProgressDialog;
		private IEsptouchTask mEsptouchTask;
		private AlertDialog mShowResultDlg;

		EsptouchAsyncTask4(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		/**
		 * Stops the AsyncTask, closes both dialogs and interrupts the ESPTouch task; it is used
		 * before replacing mTask and when Wi-Fi drops.
		 */
		void cancelEsptouch() {
			cancel(true);
			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
			}
			if (null != mShowResultDlg) {
				mShowResultDlg.dismiss();
			}
			if (mEsptouchTask != null) {
				mEsptouchTask.interrupt();
			}
		}

		@Override
		protected void onPreExecute() {
			Activity activity = mActivity.get();
			// The dialog stays up until a result arrives. Touching outside does not cancel it;
			// back does, and that interrupts the task.
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage(activity.getString(R.string.waiting_for_config));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					synchronized (mLock) {
						Log.i("AILINK", "progress dialog back pressed canceled");
						if (mEsptouchTask != null) {
							mEsptouchTask.interrupt();
						}
					}
				}
			});
			// The done button has an empty listener because AlertDialog buttons dismiss the dialog
			// on click by themselves.
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.done),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected List<IEsptouchResult> doInBackground(byte[]... params) {
			MainActivity activity = mActivity.get();
			int taskResultCount;
			synchronized (mLock) {
				byte[] apSsid = params[0];
				byte[] apBssid = params[1];
				byte[] apPassword = params[2];
				byte[] deviceCountData = params[3];
				// An empty count maps to -1; otherwise the digits are parsed, so the "1" sent by
				// the smart-link button gives 1.
				taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
				Context context = activity.getApplicationContext();
				mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, null, context);
				mEsptouchTask.setEsptouchListener(myListener);
			}
			// Blocks outside the lock, so the cancel listener can take the lock and interrupt the
			// task while it waits.
			List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
			return resultList;
		}

		@Override
		protected void onPostExecute(List<IEsptouchResult> result) {
			MainActivity activity = mActivity.get();
			// The button is relabelled and enabled so the user can close the dialog whatever the
			// outcome.
			mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
			mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("OK");
			if (result == null) {
				mTask = null;
				return;
			}
			IEsptouchResult firstResult = result.get(0);
			// check whether the task is cancelled and no results received
			if (firstResult != null && !firstResult.isCancelled()) {
				if (firstResult.isSuc()) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
					}
					mProgressDialog = null;
					if (null != mShowResultDlg) {
						try {
							mShowResultDlg.dismiss();
						} catch (Exception e) {

						}
						mShowResultDlg = null;
					}
					String strMac = null;
					// Takes the first result with a 12-character BSSID; for example "a1b2c3d4e5f6"
					// becomes "A1B2C3D4E5F6".
					for (IEsptouchResult resultInList : result) {
						String bssid = resultInList.getBssid();
						if (bssid != null && bssid.length() == 12) {// 有设备配网成功了就不管其它设备了。
							strMac = bssid;
							break;
						}
					}
					if (strMac == null) {
						mTask = null;
						return;
					}
					strMac = strMac.toUpperCase();
					strDevMac = strMac;
					// A MAC already in the server's device list counts as registered: the success
					// message shows and the add dialog is skipped.
					ArrayList<DeviceInfo> devices = HomeServerSocket.getInstance().getDevices();
					if (devices != null && devices.size() > 0) {
						String strupper = strDevMac.toUpperCase();
						for (int i = 0; i < devices.size(); i++) {
							String strDev = devices.get(i).getMac().toUpperCase();
							if (strDev.equals(strupper)) {
								activity.showAppMsg(R.string.register_device_success, 200);
								return;
							}
						}
					}
					showManualAddDialog(false);
				} else {
					// On failure the dialog stays open with the failure text until the user closes
					// it with the relabelled button.
					mProgressDialog.setMessage(activity.getString(R.string.ailink_failure));
				}
			}
			mTask = null;
		}
	}

	/**
	 * An older ESPTouch runner taking string params: SSID, BSSID, password and "YES"/"NO" for a
	 * hidden SSID. After an unsuccessful attempt it retries up to TIMES_COUNT more times.
	 */
	private class EsptouchAsyncTask2 extends AsyncTask<String, Void, IEsptouchResult> {

		private ProgressDialog mProgressDialog;
		private IEsptouchTask mEsptouchTask;
		private AlertDialog mShowResultDlg;
		int mTimes = 0;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getString(R.string.waiting_for_config));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mEsptouchTask != null) {
						mEsptouchTask.interrupt();
					}
				}
			});
			mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.done),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			mProgressDialog.show();
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}

		@Override
		protected IEsptouchResult doInBackground(String... params) {
			IEsptouchResult result = null;
			String apSsid = params[0];
			String apBssid = params[1];
			String apPassword = params[2];
			String isSsidHiddenStr = params[3];
			boolean isSsidHidden = false;
			if (isSsidHiddenStr.equals("YES")) {
				isSsidHidden = true;
			}
			try {
				mEsptouchTask = new EsptouchTask(ByteUtil.getBytesByString(apSsid), EspNetUtil.parseBssid2bytes(apBssid),
						ByteUtil.getBytesByString(apPassword), null, mActivity);
				IEsptouchResult taskResult = mEsptouchTask.executeForResult();
				// The loop ends on a null, cancelled or successful result, or when mTimes reaches
				// 3, so there are at most four attempts.
				while (taskResult != null && !taskResult.isCancelled() && !taskResult.isSuc()
						&& mTimes < TIMES_COUNT) {
					mTimes++;
					mEsptouchTask = new EsptouchTask(ByteUtil.getBytesByString(apSsid), EspNetUtil.parseBssid2bytes(apBssid),
							ByteUtil.getBytesByString(apPassword), null, mActivity);
					taskResult = mEsptouchTask.executeForResult();
				}
				result = taskResult;
			} catch (Exception e) {

				// The exception becomes the failure text, posted because doInBackground runs off
				// the UI thread; the result stays null.
				if (mHandler != null) {
					e.getLocalizedMessage();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.setMessage(mActivity.getString(R.string.ailink_failure));
						}
					});
				}

			}

			return result;
		}

		@Override
		protected void onPostExecute(IEsptouchResult result) {
			// Same ending as EsptouchAsyncTask4 but with a single result; a BSSID that is not 12
			// characters ends things silently after the dialog is closed.
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK");
			if (result == null) {
				return;
			}
			if (result.isCancelled()) {
				return;
			}

			if (result.isSuc()) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
				if (null != mShowResultDlg) {
					try {
						mShowResultDlg.dismiss();
					} catch (Exception e) {

					}
					mShowResultDlg = null;
				}

				String strMac = result.getBssid();
				if (strMac == null || strMac.length() != 12) {
					return;
				}

				strDevMac = strMac;
				ArrayList<DeviceInfo> devices = HomeServerSocket.getInstance().getDevices();
				if (devices != null && devices.size() > 0) {
					String strupper = strDevMac.toUpperCase();
					for (int i = 0; i < devices.size(); i++) {
						String strDev = devices.get(i).getMac().toUpperCase();
						if (strDev.equals(strupper)) {
							mActivity.showAppMsg(R.string.register_device_success, 200);
							return;
						}
					}
				}
				showManualAddDialog(false);
			} else {
				mProgressDialog.setMessage(mActivity.getString(R.string.ailink_failure));
			}

		}
	}

	/**
	 * Shows the MAC in a custom dialog whose copy button closes it and puts the upper-cased MAC on
	 * the clipboard; returns null if any step throws.
	 */
	AlertDialog showResultDialog(String strMac) {
		AlertDialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			dialog = builder.create();
			// show() comes before setContentView because AlertDialog installs its own content when
			// first shown, which would replace the custom layout.
			dialog.show();
			dialog.getWindow().setContentView(R.layout.show_new_device_dialog);
			// Without builder views, AlertDialog windows keep these flags, which stop fields in
			// the replaced layout from taking focus and the keyboard; clearing them and asking for
			// visible soft input allows it.
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			Button copy = (Button) dialog.findViewById(R.id.copy_mac);
			TextView mac = (TextView) dialog.findViewById(R.id.tx_device_mac);
			mac.setText(strMac.toUpperCase());
			AlertDialog result = dialog;
			copy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						result.dismiss();
					} catch (Exception e) {
					}
					String strMac = mac.getText().toString();
					ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(strMac);
					mActivity.showAppMsg(R.string.has_copy, 200);
				}
			});
		} catch (Exception e) {
			dialog = null;
		}
		return dialog;
	}

	public static String getMacId(InetAddress ip) {
		NetworkInterface ni = null;
		String macId = "";
		try {
			boolean bFindIP = false;
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				// bFindIP stops the outer loop, so ni stays the interface that owns the matched
				// address.
				if (bFindIP) {
					break;
				}
				ni = netInterfaces.nextElement();
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				while (ips.hasMoreElements()) {
					ip = ips.nextElement();
					if (!ip.isLoopbackAddress() && ip.getHostAddress().matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
						bFindIP = true;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		if (ip != null) {
			try {
				macId = getMacFromBytes(ni.getHardwareAddress());
			} catch (SocketException e) {
			}
		}
		return macId;
	}

	/**
	 * Writes each byte as two hex digits, high nibble then low, and upper-cases the result. For
	 * 0xA5, (b & 240) >> 4 = 10 gives "a" and b & 15 = 5 gives "5", so "A5". The mask works on the
	 * int value, so negative bytes also yield 0–15.
	 */
	private static String getMacFromBytes(byte[] bytes) {
		StringBuffer mac = new StringBuffer();
		byte currentByte;
		boolean first = false;
		for (byte b : bytes) {
			if (first) {
				mac.append("-");
			}
			currentByte = (byte) ((b & 240) >> 4);
			mac.append(Integer.toHexString(currentByte));
			currentByte = (byte) (b & 15);
			mac.append(Integer.toHexString(currentByte));
		}
		return mac.toString().toUpperCase();
	}

	/**
	 * Replaces any open add dialog with the register layout, with the MAC fixed to strDevMac. Add
	 * needs a name and then closes the dialog. Only for a 12-hex-digit MAC does it save the
	 * time-zone choice, ask the activity to register the host and go back; otherwise it stops with
	 * the dialog closed.
	 */
	void showManualAddDialog(boolean isApMode) {
		if (mManualAddDialog != null) {
			try {
				mManualAddDialog.dismiss();
			} catch (Exception e) {

			}
			mManualAddDialog = null;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			mManualAddDialog = builder.create();
			mManualAddDialog.show();
			mManualAddDialog.getWindow().setContentView(R.layout.register_device_dialog);
			mManualAddDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			mManualAddDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			Button add = (Button) mManualAddDialog.findViewById(R.id.add_terminal);
			Button cancel = (Button) mManualAddDialog.findViewById(R.id.cancel);
			EditText name = (EditText) mManualAddDialog.findViewById(R.id.device_title);
			EditText mac = (EditText) mManualAddDialog.findViewById(R.id.device_mac);

			mac.setEnabled(false);
			mac.setText(strDevMac);
			mac.setVisibility(View.VISIBLE);

			add.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					String strName = "";

					if (mac != null && name != null) {
						strName = name.getText().toString();

						// An empty name keeps the dialog open and moves focus to the name field.
						if (strName.isEmpty()) {
							name.requestFocus();
							return;
						}
					}
					if (mManualAddDialog != null) {
						try {
							mManualAddDialog.dismiss();
						} catch (Exception e) {

						}
						mManualAddDialog = null;
					}
					String strMac = mac.getText().toString().toUpperCase();

					// For example "A1B2C3D4E5F6" passes; any non-hex character returns without
					// registering.
					if (strMac.length() == 12) {
						char c;
						for (int i = 0; i < 12; i++) {
							c = strMac.charAt(i);
							if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
								continue;
							}
							return;
						}
						if (sync_timezone) {
							ClientPreference.getInstance(mActivity).setDeviceSyncTimeZone(strMac);
						}
						mActivity.addHost2ServerWhenConnected(strMac, strName);
						mActivity.back();
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mManualAddDialog != null) {
						try {
							mManualAddDialog.dismiss();
						} catch (Exception e) {

						}
						mManualAddDialog = null;
					}
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Starts registering a hand-entered MAC. It keeps name and MAC for onQuery and rejects a MAC
	 * already listed. It then queries the server with this as callback and shows the
	 * please_press_the_button prompt unless an auth dialog is already open.
	 */
	@SuppressLint("DefaultLocale")
	void addDevices2Server(String strName, String strMac) {
		mstrAddName = strName;
		mstrAddmac = strMac.toUpperCase();
		ArrayList<DeviceInfo> devices = HomeServerSocket.getInstance().getDevices();
		if (devices != null && devices.size() > 0) {
			String strupper = strMac.toUpperCase();
			for (int i = 0; i < devices.size(); i++) {
				String strDev = devices.get(i).getMac().toUpperCase();
				if (strDev.equals(strupper)) {
					mActivity.showAppMsg(R.string.device_has_added, 200);
					return;
				}
			}
		}

		HomeServerSocket.getInstance().queryDevice(strMac.toUpperCase(), this);

		// Only one auth dialog exists at a time; its cancel and done handlers null the field so
		// the next call builds a fresh one.
		if (mAuthProgressDlg == null) {
			mAuthProgressDlg = new ProgressDialog(mActivity);
			mAuthProgressDlg.setMessage(mActivity.getString(R.string.please_press_the_button));

			mAuthProgressDlg.setCanceledOnTouchOutside(false);
			mAuthProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mAuthProgressDlg != null) {
						try {
							mAuthProgressDlg.dismiss();
						} catch (Exception e) {

						}
					}
					mAuthProgressDlg = null;
				}
			});
			mAuthProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.done),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mAuthProgressDlg != null) {
								try {
									mAuthProgressDlg.dismiss();
								} catch (Exception e) {
								}
							}
							mAuthProgressDlg = null;
						}
					});
			mAuthProgressDlg.show();
			mAuthProgressDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}
	}

	/**
	 * Server answer for a queried MAC, ignored unless it matches the manual MAC field
	 * case-insensitively. For 0 and -1 the wait dialog becomes a message-only dialog for offline
	 * and unknown devices. Any other value sends ApplyToUse with the stored name and starts the
	 * authorization timeout.
	 */
	@Override
	public void onQuery(final String mac, final int online) {
		if (mac == null) {
			return;
		}
		String strSMac = mDev_mac.getText().toString().toUpperCase();
		if (!mac.toUpperCase().equals(strSMac)) {
			return;
		}

		if (online == 0 || online == -1) {
			// Dialog work goes through mHandler so it runs on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						String strTitle = "";
						if (mAuthProgressDlg != null) {
							try {
								mAuthProgressDlg.dismiss();
							} catch (Exception e) {

							}

						}
						mAuthProgressDlg = null;
						// When the fragment is not visible, strTitle stays empty and no new dialog
						// is shown.
						if (online == 0 && getUserVisibleHint()) {
							strTitle = mActivity.getString(R.string.device_offline_to_reg);
						} else if (online == -1 && getUserVisibleHint()) {
							strTitle = mActivity.getString(R.string.device_is_not_exist);
						}
						if (mAuthProgressDlg == null && getUserVisibleHint()) {

							mAuthProgressDlg = new ProgressDialog(mActivity);
							mAuthProgressDlg.setMessage(strTitle);

							mAuthProgressDlg.setCanceledOnTouchOutside(false);
							mAuthProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mAuthProgressDlg != null) {
										try {
											mAuthProgressDlg.dismiss();
										} catch (Exception e) {

										}
									}
									mAuthProgressDlg = null;
								}
							});
							mAuthProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE,
									mActivity.getString(R.string.done), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mAuthProgressDlg != null) {
										try {
											mAuthProgressDlg.dismiss();
										} catch (Exception e) {

										}
									}
									mAuthProgressDlg = null;
								}
							});
							mAuthProgressDlg.show();
							// The spinner is hidden so the dialog reads as a plain message with a
							// done button.
							ProgressBar progress = (ProgressBar) mAuthProgressDlg
									.findViewById(android.R.id.progress);
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
							mAuthProgressDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						}
					} catch (Exception e) {

					}
				}
			});

		} else {
			HomeServerSocket.getInstance().ApplyToUse(mac.toUpperCase(), mstrAddName, mActivity, this);
			// On expiry it drops the wait dialog. If the fragment is still attached, it shows the
			// timeout message when visible and leaves the screen through onBackPressed.
			mAuthTimeout = new Runnable() {
				@Override
				public void run() {
					if (mAuthProgressDlg != null) {
						try {
							mAuthProgressDlg.dismiss();
						} catch (Exception e) {

						}

					}
					mAuthProgressDlg = null;
					if (isAdded()) {
						if (getUserVisibleHint()) {
							mActivity.showAppMsg(R.string.add_device_timeout, 200);
						}
						if (mActivity != null) {
							mActivity.onBackPressed();
						}
					}
				}
			};
			mHandler.postDelayed(mAuthTimeout, 30000);

		}
	}

	@Override
	public void onDone() {
		// Removing the timeout first keeps it from closing the screen after a granted request;
		// success is then shown 50 ms later and the wait dialog is closed.
		mHandler.removeCallbacks(mAuthTimeout);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getUserVisibleHint()) {
					mActivity.showAppMsg(R.string.author_success, 200);
				}

				if (mAuthProgressDlg != null) {
					try {
						mAuthProgressDlg.dismiss();
					} catch (Exception e) {
					}
					mAuthProgressDlg = null;
				}
			}
		}, 50);
	}

	/**
	 * AP-mode entry point from the smart-link button. Once SSID and password are non-blank, it
	 * disables the AP switch and starts a thread that enables Wi-Fi, scans and looks for an access
	 * point with the WiFi_Socket prefix.
	 */
	public void connectAIAp() {
		if (mEditTextSSID == null || mEditTextPassword == null) {
			return;
		}
		final String strSsid = mEditTextSSID.getText().toString();
		final String strPwd = mEditTextPassword.getText().toString();
		if (strSsid == null || strSsid.trim().length() == 0) {
			mHandler.post(new Runnable() {
				public void run() {
					mSwitchAp.setEnabled(true);
					mActivity.showAppMsg(R.string.blank_ssid, 200);
				}
			});
			return;
		}
		if (strPwd == null || strPwd.trim().length() == 0) {
			mHandler.post(new Runnable() {
				public void run() {
					mSwitchAp.setEnabled(true);
					mActivity.showAppMsg(R.string.blank_pwd, 200);
				}
			});
			return;
		}
		mSwitchAp.setEnabled(false);
		mApSetWiFiThread = new Thread() {
			public void run() {
				boolean has_found_ap = false;
				boolean has_connected_ap = false;
				boolean timeout = false;
				WifiAdmin wifiMgr = WifiAdmin.getInstance(mActivity);
				if (wifiMgr == null) {
					return;
				}
				if (!wifiMgr.isWifiEnabled()) {
					wifiMgr.openWifi();
				}
				// The join receiver is dropped first, so only a connection that this run starts
				// can trigger connect2AIAP.
				unregisterReceiver();
				wifiMgr.startScan();
				String strcurAp = wifiMgr.getConnectionSSID();
				String strCurBSSID = wifiMgr.getConnectionBSSID();
				// If the phone is already on a device access point, the search is skipped and the
				// device is contacted at once.
				if (strcurAp != null && strcurAp.startsWith("WiFi_Socket")) {
					has_connected_ap = true;
					wifi_mac = strCurBSSID;
				} else {
					wifi_mac = "";
				}
				String strAp = "";
				String strApBssid = "";
				String strCap = "";

				// 60 000 ms; each pass sleeps about 120 ms, so there are roughly 500 scan reads
				// before the timeout message.
				long timeout_value = 1 * 60 * 1000;
				long start = System.currentTimeMillis();
				while (used_ap_mode && !has_found_ap && !has_connected_ap && !timeout) {
					try {
						sleep(100);
					} catch (Exception e) {
					}
					List<ScanResult> result = wifiMgr.getWifiList();
					if (result != null && result.size() > 0) {
						for (int i = 0; i < result.size(); i++) {
							ScanResult item = result.get(i);
							// If several entries match, the last one in the list wins because the
							// loop keeps overwriting.
							if (item != null && item.SSID != null && item.SSID.startsWith("WiFi_Socket")) {

								has_found_ap = true;
								strAp = item.SSID;
								strApBssid = item.BSSID;
								wifi_mac = item.BSSID;
								strCap = item.capabilities;
							}
						}
					}
					try {
						sleep(20);
					} catch (Exception e) {
					}
					if (System.currentTimeMillis() - start >= timeout_value) {
						timeout = true;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mSwitchAp.setEnabled(true);
								mActivity.showAppMsg(R.string.time_out, 500);
							}
						});

					}
				}
				// Found but not joined: register the receiver, leave the current network if it
				// differs, and join the device BSSID with an empty password; WLANBroadcastReceiver
				// starts connect2AIAP once connected.
				if (has_found_ap && !has_connected_ap) {
					registerReceiver();
					if (wifiMgr == null) {
						wifiMgr = WifiAdmin.getInstance(mActivity);
					}

					if (strcurAp != null && !strcurAp.equals(strAp)) {
						wifiMgr.disCurConnection();
					}
					wifiMgr.connectBSSID(strAp, strApBssid, strCap, "");
				} else if (has_connected_ap && used_ap_mode) {
					mCommunicationThread = new Thread() {
						public void run() {
							connect2AIAP(strSsid, strPwd);
						}
					};
					mCommunicationThread.start();
				}
			}
		};
		mApSetWiFiThread.start();
	}

	/**
	 * Called from onDetach; it interrupts both threads and waits for them. The socket is closed
	 * because a blocked socket read does not respond to Thread.interrupt.
	 */
	void closeAiApConnect() {
		if (mApSetWiFiThread != null) {
			mApSetWiFiThread.interrupt();
			try {
				mApSetWiFiThread.join();
			} catch (InterruptedException e) {
			}
			mApSetWiFiThread = null;
		}

		if (mCommunicationThread != null) {
			mCommunicationThread.interrupt();
			try {
				if (mSocket != null) {
					mSocket.close();
				}
				mCommunicationThread.join();
			} catch (Exception e) {
			}
			mCommunicationThread = null;
		}

	}

	/**
	 * Sends the home Wi-Fi credentials to the device over TCP and reads its reply once, after a
	 * 600 ms pause; blank input re-enables the switch with a message.
	 */
	void connect2AIAP(final String strSsid, final String strPwd) {
		if (strSsid == null || strSsid.trim().length() == 0) {
			mHandler.post(new Runnable() {
				public void run() {
					mSwitchAp.setEnabled(true);
					mActivity.showAppMsg(R.string.blank_ssid, 200);
				}
			});
			return;
		}
		if (strPwd == null || strPwd.trim().length() == 0) {
			mHandler.post(new Runnable() {
				public void run() {
					mSwitchAp.setEnabled(true);
					mActivity.showAppMsg(R.string.blank_pwd, 200);
				}
			});
			return;
		}
		try {
			Thread.sleep(600);
		} catch (Exception e) {
			// interrupted: the screen is being left
			return;
		}
		OutputStream os = null;
		InputStream is = null;
		try {
			mSocket = new Socket(System.getProperty("smart.plug_ap", "192.168.4.1"), 1998);
			if (mSocket != null && mSocket.isConnected()) {

				os = mSocket.getOutputStream();
				is = mSocket.getInputStream();
				// Request format "+CONFIG:<ssid>,<password>,\r\n", e.g.
				// "+CONFIG:Home,secret12,\r\n", encoded with the platform default charset.
				String strSend = "+CONFIG:" + strSsid + "," + strPwd + ",\r\n";

				byte[] bs = strSend.getBytes();
				os.write(bs);
				os.flush();

				byte[] rec = new byte[1024];
				int nrec = is.read(rec);
				// Only a reply starting with "W230 OK\r\n" or "OK\r\n" is acted on.
				if (nrec > 0) {
					try {
						final String strRec = new String(rec, 0, nrec, "utf-8");
						if (strRec != null) {
							String strValue = "W230 OK\r\n";
							if (strRec.startsWith(strValue) || strRec.startsWith("OK\r\n")) {
								// For example, "OK\r\nA1B2C3D4E5F6\r\n" loses the 4-character
								// "OK\r\n" prefix and every CRLF, leaving "A1B2C3D4E5F6".
								String strOK = "";
								if (strRec.startsWith("OK\r\n")) {
									strOK = "OK\r\n";
								} else {
									strOK = strValue;
								}

								// the device answers with its MAC after the OK line
								final String strMac = strRec.substring(strOK.length()).replaceAll("\r\n", "");
								if (mHandler != null) {
									// strDevMac and the views are touched on the main thread, and
									// then the add dialog opens.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											strDevMac = strMac;

											if (mApDev_mac != null) {
												mApDev_mac.setText(strDevMac);
											}
											showManualAddDialog(true);
										}
									});
								}
							}
						}
					} catch (Exception e) {
					}
				}
				return;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// Connection or I/O errors re-enable the switch and show the exception text, but only
			// while the fragment is attached.
			if (mHandler != null && isAdded()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSwitchAp.setEnabled(true);
						mActivity.showAppMessage(e.getLocalizedMessage(), 800);
					}
				});

			}
		} finally {
			// Closing either socket stream also closes the socket, as java.net.Socket specifies.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}

			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}

			}
		}
	}

	private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
		if (result != null && result.getBssid() != null) {
			result.getBssid().length();
		}
	}

	/**
	 * Set as the ESPTouch listener in EsptouchAsyncTask4.doInBackground; each added result is
	 * passed to onEsptoucResultAddedPerform.
	 */
	private IEsptouchListener myListener = new IEsptouchListener() {
		@Override
		public void onEsptouchResultAdded(final IEsptouchResult result) {
			onEsptoucResultAddedPerform(result);
		}
	};

	/**
	 * Handles ADD_HOST_MSG. On success it tells DevicesManager, and it shows a message when
	 * visible. In either case it posts UI_BACK 100 ms later to leave the screen.
	 */
	void showAddResult(boolean isOk) {
		if (isOk && mActivity != null) {
			if (getUserVisibleHint()) {
				mActivity.showAppMsg(R.string.add_device_success, 200);
			}
			DevicesManager.getInstance().updateAddDeviceSuccess();
		} else {
			if (getUserVisibleHint()) {
				mActivity.showAppMsg(R.string.add_device_failure, 200);
			}
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(Constants.MSG.UI_BACK);
			}
		}, 100);
	}

	/**
	 * Registered by connectAIAp before joining and by onCreateView when no SSID is known. When
	 * Wi-Fi reports CONNECTED and the SSID has the device prefix, it starts connect2AIAP on a new
	 * thread with the current field values.
	 */
	private class WLANBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				return;
			}
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info.getState().equals(NetworkInfo.State.CONNECTED)) {

				WifiAdmin wifiMgr = WifiAdmin.getInstance(mActivity);
				if (wifiMgr == null) {
					return;
				}
				String strCur = wifiMgr.getConnectionSSID();
				if (strCur != null && strCur.startsWith("WiFi_Socket")) {
					mCommunicationThread = new Thread() {
						public void run() {
							if (mEditTextSSID == null || mEditTextPassword == null) {
								return;
							}
							final String strSsid = mEditTextSSID.getText().toString();
							final String strPwd = mEditTextPassword.getText().toString();
							connect2AIAP(strSsid, strPwd);
						}
					};
					mCommunicationThread.start();
				}

			}
		}
	}

	/**
	 * Returns early while a receiver is registered, so repeated calls never register twice.
	 */
	public void registerReceiver() {
		if (mReceiver != null) {
			return;
		}
		mReceiver = new WLANBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mActivity.registerReceiver(mReceiver, filter);
	}

	/**
	 * Does nothing when no receiver is registered; the field is cleared either way.
	 */
	public void unregisterReceiver() {
		if (mReceiver != null) {
			mActivity.unregisterReceiver(mReceiver);
		}
		mReceiver = null;
	}

	/**
	 * Stores the host activity and registers mWifiReceiver for the whole attachment; onDetach
	 * unregisters it.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mActivity.registerReceiver(mWifiReceiver, filter);
	}

	private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null || !action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				return;
			}
			// Android supplies EXTRA_WIFI_INFO only for a connected network, so onWifiChanged
			// receives null otherwise.
			WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
			onWifiChanged(wifiInfo);
		}
	};

	/**
	 * null means disconnected, so any running ESPTouch task is cancelled and a dialog says so.
	 * Otherwise the quotes around the SSID are stripped ("\"Home\"" becomes "Home"). On Lollipop
	 * and later, frequencies above 4900 MHz set cur_wifi_is5G; older versions leave it unchanged.
	 */
	private void onWifiChanged(WifiInfo info) {
		if (info == null) {
			if (mTask != null) {
				mTask.cancelEsptouch();
				mTask = null;
				new AlertDialog.Builder(mActivity).setMessage("Wifi disconnected or changed")
						.setNegativeButton(android.R.string.cancel, null).show();
			}
		} else {
			String ssid = info.getSSID();

			if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			EspUtils.getOriginalSsidBytes(info);
			String bssid = info.getBSSID();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int frequency = info.getFrequency();
				cur_wifi_is5G = frequency > 4900;
				if (cur_wifi_is5G) {
					return;
				}
			}
		}
	}

	/**
	 * Inflates the layout once and keeps mRootView for later calls; returns null when there is no
	 * container. It resets used_ap_mode, wires the buttons, fills the SSID field from the current
	 * connection, and turns AP mode on if a scan shows a device access point.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		if (container == null) {
			return null;
		}

		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.ailink_fragment, container, false);
		}

		used_ap_mode = false;
		mWifiAdmin = new EspWifiAdminSimple(mActivity);
		initActionBar();
		mButtonSmartLink = (Button) mRootView.findViewById(R.id.buttonSmartLink);
		mButtonSmartLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In AP mode this goes through connectAIAp. Otherwise the connected BSSID plus the
				// typed SSID and password start a new EsptouchAsyncTask4 for one device, after any
				// running one is cancelled. The 5 GHz prompt only warns and does not stop the run.
				if (used_ap_mode) {
					mActivity.showAppMsg(R.string.connect_prompt, 500);
					connectAIAp();

				} else {
					if (cur_wifi_is5G) {
						showWifi5GPrompt();
					}
					String apSsid = mEditTextSSID.getText().toString();
					String apPassword = mEditTextPassword.getText().toString();
					String apBssid = mWifiAdmin.getWifiConnectedBssid();
					byte[] ssid = ByteUtil.getBytesByString(apSsid);
					byte[] password = ByteUtil.getBytesByString(apPassword);
					byte[] bssid = EspNetUtil.parseBssid2bytes(apBssid);
					byte[] deviceCount = "1".getBytes();

					if (mTask != null) {
						mTask.cancelEsptouch();
					}
					mTask = new EsptouchAsyncTask4(mActivity);
					mTask.execute(ssid, bssid, password, deviceCount);
				}
			}
		});

		Button manualAddBtn = (Button) mRootView.findViewById(R.id.manual_add_dev);
		if (manualAddBtn != null) {
			manualAddBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The manual path checks in order: non-empty name, 12 characters, not already
					// known to the server, all hex. Each failure shows a message and stops.
					if (mDev_name == null || mDev_mac == null) {
						return;
					}
					String name = mDev_name.getText().toString();
					String mac = mDev_mac.getText().toString().toUpperCase();
					if (mac != null && name != null && name.isEmpty()) {
						if (mActivity != null) {
							mActivity.showAppMsg(R.string.input_device_name, 200);
						}
						return;
					}
					if (mManualAddDialog != null) {
						try {
							mManualAddDialog.dismiss();
						} catch (Exception e) {

						}
						mManualAddDialog = null;
					}
					if (mac.length() != 12) {
						mActivity.showAppMsg(R.string.input_device_mac, 200);

						mDev_mac.requestFocus();
						return;
					}
					if (HomeServerSocket.getInstance().getDeviceInfo(mac) != null) {
						mActivity.showAppMsg(R.string.device_has_added, 200);
						mDev_mac.requestFocus();
						return;
					}
					for (int i = 0; i < 12; i++) {
						char c = mac.charAt(i);
						if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
							continue;
						}
						mActivity.showAppMsg(R.string.input_device_mac, 200);
						return;
					}

					addDevices2Server(name, mac);

				}
			});

		}

		mEditTextSSID = (TextView) mRootView.findViewById(R.id.editTextSSID);
		mEditTextPassword = (EditText) mRootView.findViewById(R.id.editTextPassword);
		String strSSid = mWifiAdmin.getWifiConnectedSsid();
		// When the phone is on a device access point, that SSID is not offered as the home
		// network.
		if (mEditTextSSID != null && strSSid != null && strSSid.startsWith("WiFi_Socket")) {
			mEditTextSSID.setText("");
		} else if (mEditTextSSID != null) {
			mEditTextSSID.setText(strSSid);
		}

		// No SSID is known, so Wi-Fi is turned on and the receiver listens for a connection.
		if (strSSid == null || strSSid.length() == 0) {
			WifiAdmin wifiMgr = WifiAdmin.getInstance(mActivity);
			if (wifiMgr != null && !wifiMgr.isWifiEnabled()) {
				wifiMgr.openWifi();
			}
			registerReceiver();
		}
		WifiAdmin wifiMgr = WifiAdmin.getInstance(mActivity);
		if (wifiMgr != null) {
			List<ScanResult> result = wifiMgr.getWifiList();
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					ScanResult item = result.get(i);
					if (item != null && item.SSID != null && item.SSID.startsWith("WiFi_Socket")) {
						used_ap_mode = true;
					}
				}
			}
		}
		if (mEditTextSSID != null) {
			mEditTextSSID.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled while scanning; the popup's onDismiss makes it clickable again.
					mEditTextSSID.setClickable(false);

					Thread t = new Thread() {
						@Override
						public void run() {
							WifiAdmin wifiMgr = WifiAdmin.getInstance(mActivity);
							if (wifiMgr == null) {
								return;
							}

							if (!wifiMgr.isWifiEnabled()) {
								wifiMgr.openWifi();
							}
							wifiMgr.startScan();
							try {
								Thread.sleep(200);
							} catch (InterruptedException e1) {
							}
							ArrayList<String> temp = new ArrayList<String>();
							List<ScanResult> result = wifiMgr.getWifiList();

							for (int i = 0; result != null && i < result.size(); i++) {
								// On Lollipop and later, entries between 4900 and 5900 MHz are
								// skipped (2437 is kept, 5180 is dropped); older versions keep all
								// entries.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									// skip 5 GHz networks
									int frequency = result.get(i).frequency;
									if (frequency >= 4900 && frequency <= 5900) {
										continue;
									}
									temp.add(result.get(i).SSID);
								} else {
									temp.add(result.get(i).SSID);
								}
							}

							if (getUserVisibleHint() && mHandler != null) {
								Message msg = mHandler.obtainMessage();
								msg.what = Constants.MSG.POP_24G_WIFI;
								msg.obj = temp;
								mHandler.sendMessage(msg);
							}
						}
					};
					t.start();
				}
			});
		}

		if (strSSid != null && strSSid.length() > 0 && !strSSid.startsWith("WiFi_Socket")) {
			mEditTextSSID.setText(strSSid);
			// A 5 GHz current network gets a warning 200 ms after the view is built.
			if (mWifiAdmin.is5GWifi()) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						showWifi5GPrompt();
					}
				}, 200);
			}
		}
		mDev_name = (EditText) mRootView.findViewById(R.id.device_name);
		mDev_mac = (EditText) mRootView.findViewById(R.id.device_mac);

		mAp_devInfo = mRootView.findViewById(R.id.dev_info_blcok);
		if (mAp_devInfo != null) {
			mAp_devInfo.setVisibility(View.GONE);
		}
		mApDev_mac = (EditText) mRootView.findViewById(R.id.editTextMac);
		mApCopy_macBtn = (Button) mRootView.findViewById(R.id.copy);
		if (mApCopy_macBtn != null) {
			mApCopy_macBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strMac = mApDev_mac.getText().toString();

					ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(strMac.trim());
					if (mActivity != null) {
						mActivity.showAppMsg(R.string.has_copy, 200);
					}
				}
			});
		}
		mSwitchAp = (SwitchView) mRootView.findViewById(R.id.switch_open_ap);
		if (mSwitchAp != null) {
			mSwitchAp.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				@Override
				public void toggleToOn() {
					mSwitchAp.toggleSwitch(true);
					used_ap_mode = true;
					if (ap_prompt != null) {
						ap_prompt.setVisibility(View.VISIBLE);
					}
					if (mAp_devInfo != null) {
						mAp_devInfo.setVisibility(View.GONE);
					}
				}

				@Override
				public void toggleToOff() {
					if (mAp_devInfo != null) {
						mAp_devInfo.setVisibility(View.GONE);
					}
					mSwitchAp.toggleSwitch(false);
					used_ap_mode = false;
					if (ap_prompt != null) {
						ap_prompt.setVisibility(View.GONE);
					}
				}
			});
		}

		mSwitchSyncTimezone = (SwitchView) mRootView.findViewById(R.id.switch_sync_timezone);
		if (mSwitchSyncTimezone != null) {
			// Time-zone sync starts on, matching the default of sync_timezone.
			mSwitchSyncTimezone.toggleSwitch(true);
			mSwitchSyncTimezone.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
				@Override
				public void toggleToOn() {
					mSwitchSyncTimezone.toggleSwitch(true);
					sync_timezone = true;
				}

				@Override
				public void toggleToOff() {
					mSwitchSyncTimezone.toggleSwitch(false);
					sync_timezone = false;
				}
			});
		}
		// The switch state follows the scan check above; ap_prompt is looked up after the
		// listeners, and they null-check it.
		if (used_ap_mode && mSwitchAp != null) {
			mSwitchAp.toggleSwitch(true);
		} else {
			mSwitchAp.toggleSwitch(false);
		}
		ap_prompt = mRootView.findViewById(R.id.ap_prompt_block);
		// A second check 100 ms later runs on the main thread: it starts a scan, waits 200 ms, and
		// turns AP mode on if a device access point is listed.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				boolean b_canScan = true;
				if (b_canScan) {
					WifiAdmin wifiMgr = WifiAdmin.getInstance(mActivity);
					if (wifiMgr == null) {
						return;
					}
					if (!wifiMgr.isWifiEnabled()) {
						wifiMgr.openWifi();
					}

					wifiMgr.startScan();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
					}
					List<ScanResult> result = wifiMgr.getWifiList();

					for (int i = 0; result != null && i < result.size(); i++) {
						if (result.get(i).SSID != null && result.get(i).SSID.startsWith("WiFi_Socket")) {
							if (!used_ap_mode) {
								used_ap_mode = true;
								mSwitchAp.toggleSwitch(true);
							}
							break;
						}
					}

				}
			}
		}, 100);
		return mRootView;
	}

	/**
	 * Main-thread sink for UI_BACK, POP_24G_WIFI and ADD_HOST_MSG; posted and delayed runnables
	 * from this class also run on it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG.UI_BACK: // go back
				mActivity.back();
				break;
			case Constants.MSG.POP_24G_WIFI: // 2.4 GHz scan list ready
				m_24gWifis.clear();
				@SuppressWarnings("unchecked")
				ArrayList<String> temp = (ArrayList<String>) msg.obj;
				if (temp != null) {
					// Walks backwards so remove(i) never shifts an unvisited item.
					// ["A","WiFi_Socket_1","B"] keeps B, removes index 1 and keeps A, leaving
					// ["A","B"] and turning AP mode on.
					for (int i = temp.size() - 1; i >= 0; i--) {
						if (temp.get(i) != null && temp.get(i).startsWith("WiFi_Socket")) {
							if (!used_ap_mode) {
								used_ap_mode = true;
								mSwitchAp.toggleSwitch(true);
							}
							temp.remove(i);
						}
					}
					m_24gWifis.addAll(temp);
				}
				showPopup();
			break;
			case Constants.MSG.ADD_HOST_MSG:
				showAddResult((Boolean)msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A popup is built from m_24gWifis only when none exists; onDismiss clears mPopMenu, so each
	 * scan result gets a freshly built list.
	 */
	void showPopup() {

		if (mPopMenu == null) {
			initPopup();
		}
		if (mPopMenu != null) {
			mPopMenu.showAsDropDown(mEditTextSSID);
		}
	}

	void initPopup() {
		contentView = inflater.inflate(R.layout.pop_wifi_ap_list, null);
		ListView apList = (ListView) contentView.findViewById(R.id.wifi_ap_list);
		int size = m_24gWifis.size();
		// The adapter gets an array copy; item clicks read m_24gWifis at the same position.
		String[] data = m_24gWifis.toArray(new String[size]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, data);
		apList.setAdapter(adapter);
		apList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mEditTextSSID != null) {
					strCur_Sel_ap = m_24gWifis.get(position);
					mEditTextSSID.setText(m_24gWifis.get(position));
				}
				mPopMenu.dismiss();
			}
		});

		mPopMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Setting a background drawable lets the focusable popup close on outside touches and
		// back.
		Drawable bg = new BitmapDrawable();
		mPopMenu.setBackgroundDrawable(bg);
		mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mEditTextSSID.setClickable(true);
				mPopMenu = null;
			}
		});
	}

	/**
	 * Runs EsptouchAsyncTask2 with the typed SSID and password, the connected BSSID and "NO" for a
	 * hidden SSID.
	 */
	void startSetWifi() {
		String apSsid = mEditTextSSID.getText().toString();
		String apPassword = mEditTextPassword.getText().toString();

		String apBssid = mWifiAdmin.getWifiConnectedBssid();
		EsptouchAsyncTask2 task = new EsptouchAsyncTask2();
		task.execute(apSsid, apBssid, apPassword, "NO");
	}

	public void showWifi5GPrompt() {
		if (mActivity != null) {
			mActivity.showAppMsg(R.string.wifi5g_prompt, 800);
		}
	}

	@Override
	public void onDetach() {
		// used_ap_mode is cleared before closeAiApConnect so the scan loop exits and join does not
		// wait out the 60 s timeout; both receivers are unregistered before that.
		used_ap_mode = false;
		unregisterReceiver();
		mActivity.unregisterReceiver(mWifiReceiver);
		closeAiApConnect();
		super.onDetach();
	}

	public void onBack() {

	}

	/**
	 * Skipped when isHide is set; otherwise it sets the title and a back icon that calls
	 * mActivity.back().
	 */
	private void initActionBar() {
		if (mActivity == null || isHide) {
			return;
		}
		mActivity.hideAddTv();
		mActivity.setLeftTitle(mActivity.getString(R.string.pop_search_local_device));
		mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					mActivity.back();
				}
			}
		});
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}
}
