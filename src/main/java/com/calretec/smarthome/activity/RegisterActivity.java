/*
 * Runs a registration screen that collects a phone number, nickname, password and repeated
 * password, checks them on the UI thread, then posts them from a background thread to the login
 * URL. The worker parses the JSON reply into LoginResult, saves the account on success, and
 * reports back through mHandler. The handler clears isRegistering and either opens MainActivity or
 * shows a network toast. A global layout listener compares root and content heights to shrink the
 * top margin while the soft keyboard is up.
 */
package com.calretec.smarthome.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.LoginResult;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HttpUtils;
import com.calretec.smarthome.utils.Utils;
import com.calretec.smarthome.widget.ClearEditText;
import com.calretec.smarthome.widget.PwdEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @ClassName: RegisterActivity
 * @Description: 注册
 *
 */
public class RegisterActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {

	private int screenHeight = 0;// 屏幕高度
	/**
	 * Set in onCreate to one third of the display height, e.g. 1920 px gives 640 px; a larger
	 * height gap is treated as the keyboard being shown.
	 */
	private int keyHeight = 0; // 软件盘弹起后所占高度阀值
	View mContent = null;

	// 账号编辑框
	private ClearEditText mPhone = null;
	private ClearEditText mName = null;
	// 密码编辑框
	private PwdEditText mPassword = null;
	private PwdEditText mRPassword = null;
	private Button mRegisterBtn = null;


	/**
	 * Blocks overlapping requests; register() sets it and every validation exit or handler branch
	 * clears it, all on the main thread.
	 */
	boolean isRegistering = false;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * looper where toasts and startActivity are allowed.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				if ( msg.what == Constants.MSG.LOGIN_MSG) {
					isRegistering = false;
					if (msg.obj != null) {
						// Holds the boxed isSuccess sent by the worker; on false the flag is
						// cleared but nothing is shown and the screen stays.
						boolean success = (Boolean) msg.obj;
						showLoginInfo(success);
					}
				} else if ( msg.what == Constants.MSG.NETWORK_EXCEPTION) {
					isRegistering = false;
					// Both exception kinds show the same toast; any strError placed in obj is not
					// read.
					showNetworkExeption();
				} else if (msg.what == Constants.MSG.DETAIL_EXCEPTION) {
					isRegistering = false;
					showNetworkExeption();
				}
			}
		}
	};

	void showLoginInfo(boolean result) {

		if (result) {
			// Waits 300 ms before leaving this screen.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					swtich2Main();
				}
			}, 300);
		}
	}

	void showNetworkExeption() {
		Toast.makeText(this, getString(R.string.netwok_exception), Toast.LENGTH_SHORT).show();
	}

	void swtich2Main() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes this screen so Back from MainActivity does not return here.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mContent = findViewById(R.id.content);
		// onGlobalLayout dereferences mContent, so it is only registered when the view exists.
		if(mContent != null) {
			mContent.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}

		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		keyHeight = screenHeight / 3;

		// 获取输入框
		mPhone = (ClearEditText) findViewById(R.id.phone_edt_number);
		mName = (ClearEditText) findViewById(R.id.register_edt_nickname);

		mPassword = (PwdEditText) findViewById(R.id.register_edt_psw);
		mRPassword = (PwdEditText) findViewById(R.id.register_edt_repsw);
		mRegisterBtn = (Button) findViewById(R.id.register_btn_register);
		if(mRegisterBtn != null) {
		   mRegisterBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					register();
				}
		    });
		}
	}

	@SuppressLint("NewApi")
	void register() {

		// Ignores taps while a request is in flight.
		if (isRegistering) {
			return;
		}

		isRegistering = true;

		String strPhone = mPhone.getText().toString();
		String strName = mName.getText().toString();
		String strPassword = mPassword.getText().toString();
		String strRePassword = mRPassword.getText().toString();

		String strToken = ClientPreference.getInstance(this).getDeviceToken();

		// Each failed check focuses the offending field and clears the flag so the user can tap
		// again.
		if (strPhone == null || strPhone.isEmpty() || !Utils.isMobileNumber(strPhone)) {
			mPhone.requestFocus();
			isRegistering = false;
			return;
		}

		if (strName == null || strName.isEmpty()) {
			mName.requestFocus();
			isRegistering = false;
			return;
		}

		if (strPassword == null || strPassword.isEmpty() ) {
			mPassword.requestFocus();
			isRegistering = false;
			return;
		}

		if (strRePassword == null || strRePassword.isEmpty() ) {
			mRPassword.requestFocus();
			isRegistering = false;
			return;
		}

		// On a mismatch focus goes to the first password field, not the repeat.
		if (!strRePassword.equals(strPassword)) {
			mPassword.requestFocus();
			isRegistering = false;
			return;
		}

		// 1.prepare the params
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The fields go to LOGIN_URL with action "login", the stored device token and login_type
		// "android".
		params.add(new BasicNameValuePair("action", "login"));
		params.add(new BasicNameValuePair("account", strPhone));
		params.add(new BasicNameValuePair("nickname", strName));
		params.add(new BasicNameValuePair("password", strPassword));
		params.add(new BasicNameValuePair("token", strToken));
		params.add(new BasicNameValuePair("login_type", "android"));

		new Thread() {

			public void run() {
				// Runs on this worker thread because Android throws NetworkOnMainThreadException
				// for network calls on the main thread.
				HttpUtils.NetResult Netresult = HttpUtils.getHttpThread2(Constants.url.LOGIN_URL, params);
				if (Netresult.strResult != null && !Netresult.strResult.isEmpty()) {

					Gson gson = new Gson();

					LoginResult loginresult = null;
					try{
						// A parse failure is only logged, leaves loginresult null and ends in
						// DETAIL_EXCEPTION.
						loginresult = gson.fromJson(Netresult.strResult, LoginResult.class);
					} catch(Exception ex) {
						ex.printStackTrace();
					}

					if (loginresult != null) {
						boolean isSuccess = loginresult.isSuccess();
						Message msg = mHandler.obtainMessage();
						msg.what = Constants.MSG.LOGIN_MSG;
						msg.obj = isSuccess;

						if (isSuccess) {
							// Saved before the message is sent, so MainActivity, started later by
							// the handler, can read the stored account.
							ClientPreference.getInstance(RegisterActivity.this).saveHosts(strPhone, strPassword, Netresult.strResult, loginresult);
							ClientPreference.getInstance(RegisterActivity.this).has_login = true;
						}
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(Constants.MSG.DETAIL_EXCEPTION);
					}
				} else {
					Message msg = mHandler.obtainMessage();
					msg.what = Constants.MSG.DETAIL_EXCEPTION;
					// An empty or null reply passes the error text along.
					msg.obj = Netresult.strError;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onGlobalLayout() {
		// Root height minus content height, e.g. 1920 - 1100 = 820, which exceeds 640, so the
		// keyboard is taken as up and the margin drops to 2dp; a gap exactly equal to keyHeight
		// changes nothing.
		int diffheight = mContent.getRootView().getHeight() - mContent.getHeight();

		if (diffheight > keyHeight) {
			RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) findViewById(R.id.content).getLayoutParams();
			int margin = (int) getResources().getDimension(R.dimen.size_2dp);
			// set only on a change: each set lays out again and calls this again
			if (contentParams != null && contentParams.topMargin != margin) {
				contentParams.topMargin = margin;
				mContent.setLayoutParams(contentParams);
			}
		} else if (diffheight < keyHeight) {
			RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) findViewById(R.id.content).getLayoutParams();
			// With the keyboard hidden the top margin goes back to 50dp.
			int margin = (int) getResources().getDimension(R.dimen.size_50dp);
			if (contentParams != null && contentParams.topMargin != margin) {
				contentParams.topMargin = margin;
				mContent.setLayoutParams(contentParams);
			}
		}
	}
}
