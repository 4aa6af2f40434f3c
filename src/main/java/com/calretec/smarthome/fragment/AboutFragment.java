/*
 * Shows the about screen: the layout is inflated once and reused, and whenever the fragment is not
 * hidden the activity's action bar gets a back arrow, the about title and a hidden add control.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calretec.smart.R;

public class AboutFragment extends BaseFragment {

	private View mRootView = null;

	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.activity_about, container,
					false);
		}
		if(!isHide){
			initActionBar();
		}
		return mRootView;

	}

	private void initActionBar() {
		if (mActivity != null) {
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// mActivity is read again when the click happens, not when the listener was
					// set up, so a null activity at that point is simply skipped.
					if (mActivity != null) {
						mActivity.back();
					}
				}
			});
			mActivity.setLeftTitle(getString(R.string.about_title));
		}
	}

	public String toString() {
		return DeviceFragment.class.getName();
	}
}
