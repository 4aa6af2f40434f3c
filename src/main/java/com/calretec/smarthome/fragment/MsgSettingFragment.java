/*
 * Shows one on/off setting backed by ClientPreference's isNotNotifyAfter10pm flag. onCreateView
 * reads the flag, draws the switch image to match, and wires the label and the switch image to the
 * same toggle. Each toggle flips the field, writes it back to ClientPreference and redraws the
 * switch image.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;

public class MsgSettingFragment extends BaseFragment {
	private View mRootView = null;
	private TextView mReceive_msg_notify = null;
	private ImageView mReceive_msg_switch = null;
	/**
	 * Holds the current value of the preference. onCreateView refreshes it from ClientPreference,
	 * and either click handler flips it. After any click, the switch image matches it.
	 */
	boolean bNotNotifyAfter10pm = false;

	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		// The flag is read again on every call, before the check for a cached view, so the field
		// follows the stored preference even when mRootView is reused.
		bNotNotifyAfter10pm = ClientPreference.getInstance(mActivity).isNotNotifyAfter10pm();
		// The layout is inflated and the listeners attached only on the first call. Later calls
		// return the same mRootView.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.msg_settings, container, false);
			mReceive_msg_notify = (TextView) mRootView.findViewById(R.id.msg_settings_first);
			mReceive_msg_switch = (ImageView) mRootView.findViewById(R.id.msg_receive_switch);
			if (mReceive_msg_notify != null) {
				// A tap on the label does exactly what a tap on the switch does: it flips the
				// flag, saves it and swaps the image.
				mReceive_msg_notify.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						bNotNotifyAfter10pm = !bNotNotifyAfter10pm;
						ClientPreference.getInstance(mActivity).setNotNotifyAfter10pm(bNotNotifyAfter10pm);
						if (bNotNotifyAfter10pm == false) {
							mReceive_msg_switch.setImageResource(R.drawable.switch_off);
						}else {
							mReceive_msg_switch.setImageResource(R.drawable.switch_on);
						}
					}
				});
			}

			if (mReceive_msg_switch != null) {
				if (bNotNotifyAfter10pm == false) {
					mReceive_msg_switch.setImageResource(R.drawable.switch_off);
				}else {
					mReceive_msg_switch.setImageResource(R.drawable.switch_on);
				}
				mReceive_msg_switch.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						bNotNotifyAfter10pm = !bNotNotifyAfter10pm;
						ClientPreference.getInstance(mActivity).setNotNotifyAfter10pm(bNotNotifyAfter10pm);
						if (bNotNotifyAfter10pm == false) {
							mReceive_msg_switch.setImageResource(R.drawable.switch_off);
						}else {
							mReceive_msg_switch.setImageResource(R.drawable.switch_on);
						}
					}
				});
			}
		}
		// The action bar is configured on every call, including when the cached view is reused.
		initActionBar();
		return mRootView;
	}

	private void initActionBar(){
		// Runs only while an activity is attached and isHide is false. It hides the add control,
		// sets a back icon that calls mActivity.back(), and sets the title.
		if (mActivity != null&&!isHide) {
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back, new OnClickListener(){
				@Override
				public void onClick(View v){
					if ( mActivity != null) {
						mActivity.back();
					}
				}
			});
			mActivity.setLeftTitle(getString(R.string.messge_setting));
		}
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}
}
