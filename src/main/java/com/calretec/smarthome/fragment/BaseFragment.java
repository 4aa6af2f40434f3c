package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.calretec.smarthome.activity.MainActivity;

public class BaseFragment extends Fragment {

	MainActivity mActivity;
	private View mRootView = null;
	boolean isHide=false;
	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This is the only place mActivity is set. It stays null until attach, and the cast throws
		// unless the host is a MainActivity.
		mActivity = (MainActivity) activity;
	}


	/** support-v4 r7's Fragment has no getContext(): the host activity serves as it. */
	public Context getContext() {
		return getActivity();
	}

	/** support-v4 wraps a fragment's view: a kept root view leaves the old wrapper, to be shown again. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (getView() instanceof ViewGroup)
			((ViewGroup) getView()).removeAllViews();
	}

	public String getDeviceMac() {
		return "";
	}
	public void onReShow(){
		isHide=false;
	}
	public void onHide(){
		isHide=true;
	}
	public String getStr(int resid){
		// Returns null when the fragment is not attached or the id is not positive.
		if(mActivity==null||resid<=0)return null;
		return mActivity.getString(resid);
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}
}
