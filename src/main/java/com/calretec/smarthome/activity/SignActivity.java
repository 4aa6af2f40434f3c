/*
 * Shows a sign-in screen that prefills the last account and its stored password, checks what the
 * user typed, and passes a valid pair to HomeUtils.Login together with mHandler. The outcome comes
 * back as messages on the main thread. isLogining blocks a second attempt while one is pending,
 * and both a failed check and each handled reply clear it. A successful reply opens MainActivity
 * and finishes this screen. onGlobalLayout compares the root and content heights to tell whether
 * the soft keyboard is open, then hides or shows the logo and moves the account field.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.LoginResult;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;
import com.calretec.smarthome.utils.HttpUtils;
import com.calretec.smarthome.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignActivity extends Activity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Both values are set in onCreate. keyHeight is a third of the display height and is the
	 * threshold onGlobalLayout uses; a 1920 px display gives 640.
	 */
	private int screenHeight = 0;
	private int keyHeight = 0;
	
	View mContent = null;
	EditText mAccount = null;
	EditText mPassword = null;
	EditText mHostServer = null;
	/**
	 * login sets this before it checks any input, so a fast second tap is ignored; it stays true
	 * until a check fails or the handler gets a reply.
	 */
	boolean isLogining = false;
	
	/**
	 * Created as a field, so it binds to the main thread's looper and its callbacks may touch
	 * views. Only these four codes clear isLogining; any other code leaves it set.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg != null) {
				if (msg.what == Constants.MSG.LOGIN_MSG) {
					isLogining = false;
					if (msg.obj != null) {
						// obj must be a Boolean or the cast throws; false leaves the user here
						// with the fields unchanged.
						boolean success = (Boolean) msg.obj;
						showLoginInfo(success);
					}
				}else if (msg.what == Constants.MSG.NETWORK_EXCEPTION) {
					isLogining = false;
					showNetworkExeption();
				}else if (msg.what == Constants.MSG.DETAIL_EXCEPTION) {
					isLogining = false;
				}else if (msg.what == Constants.MSG.ELSE_EXCEPTION) {
					isLogining = false;
					if (msg.obj != null) {
						String strInfo = (String) msg.obj;
						showInfo(strInfo);
					}
				}
			}
			return;
		}
	};
	
	void showInfo(String strInfo) {
		Toast.makeText(this, strInfo, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * finish removes this screen, so going back from MainActivity does not return to it.
	 */
	void showLoginInfo(boolean result) {
		if (result) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}
	
	void showNetworkExeption() {
		Toast.makeText(this, getString(R.string.netwok_exception), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		
		mContent = findViewById(R.id.content);
		if (mContent != null) {
			mContent.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
		
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		keyHeight = screenHeight/3;

		mAccount = (EditText) findViewById(R.id.account);
		mPassword = (EditText) findViewById(R.id.password);
		mHostServer = (EditText) findViewById(R.id.host_server);
		// Only the account and password fields are read by login.
		mHostServer.setVisibility(View.GONE);
		
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_signin).setOnClickListener(this);
		
		// Runs after the EditText lookups because it writes into them.
		initData();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	private void initData() {
		String strAccount = ClientPreference.getInstance(SignActivity.this).getCurrentAccount();
		// The password is looked up only for a non-empty stored account, since it is keyed by that
		// account.
		if (strAccount != null && strAccount.length() > 0) {
			mAccount.setText(strAccount);
			
			String strPwd = ClientPreference.getInstance(SignActivity.this).getPassword(strAccount);
			if (strPwd != null) {
				mPassword.setText(strPwd);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_signin) {
			login();
		} else if (v.getId() == R.id.btn_register) {
			startActivity(new Intent(this, RegisterActivity.class));
		}
	}
	
	void testgcm() {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mac", "gcmtestmac"));
		params.add(new BasicNameValuePair("message", "gcm test message"));
		params.add(new BasicNameValuePair("title", "gcm test title"));
		// The request runs on its own thread; only a null or empty response reaches the handler,
		// as NETWORK_EXCEPTION.
		new Thread() {
			@Override
			public void run() {
				
				String strResult = HttpUtils.getHttpThread("http://smarthome.example/smarthome_t.php", params);
				if (strResult != null && strResult.length() > 0) {
					Gson gson = new Gson();
					LoginResult result = null;
					try {
						result = gson.fromJson(strResult, LoginResult.class);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				else {
					mHandler.sendEmptyMessage(Constants.MSG.NETWORK_EXCEPTION);
				}
				return;
			}
		}.start();
	}
	
	@SuppressLint("NewApi")
	void login(){
		if (!isLogining) {
			isLogining = true;
			
			String strAccount = mAccount.getText().toString();
			String strPwd = mPassword.getText().toString();
			
			// Checks in order: an empty account or one that fails Utils.isMobileNumber focuses the
			// account field, and an empty password focuses the password field; each clears
			// isLogining so the next tap can retry.
			if (strAccount != null && !strAccount.isEmpty()) {
				if (!Utils.isMobileNumber(strAccount)) {
					mAccount.requestFocus();
					isLogining = false;
				}
				else if (strPwd == null || strPwd.isEmpty()) {
					mPassword.requestFocus();
					isLogining = false;
				}
				else {
					// isLogining stays true here until mHandler receives the reply.
					HomeUtils.Login(this, strAccount, strPwd, mHandler);
				}
			}
			else {
				mAccount.requestFocus();
				isLogining = false;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		// Example: a root of 1920 and content of 1100 give 820, which is above a keyHeight of 640,
		// so the keyboard counts as open.
		final int heightDiff = mContent.getRootView().getHeight() - mContent.getHeight();
		// A difference exactly equal to keyHeight matches neither branch and changes nothing.
		if (heightDiff > keyHeight) {
			// key board has opened
			findViewById(R.id.logo).setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.account).getLayoutParams();
			if (lp!=null){
				// removeRule needs API 17, hence the NewApi suppression; without the BELOW rule
				// the account field no longer sits under the hidden logo.
				lp.removeRule(RelativeLayout.BELOW);
			}
		}
		else if (heightDiff < keyHeight) {
			// key board has closed
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.account).getLayoutParams();
			if (lp!=null){
				lp.addRule(RelativeLayout.BELOW, R.id.logo);
			}
		}
	}

	
}
