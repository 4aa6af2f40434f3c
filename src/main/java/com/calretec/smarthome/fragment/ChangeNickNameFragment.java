/*
 * Edits the user's nickname: the field starts with the name stored in ClientPreference, and Submit
 * saves a non-empty entry there and returns to the previous screen. The action bar gets a back
 * icon and title unless the fragment is marked hidden.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;

public class ChangeNickNameFragment extends BaseFragment {

	private View mRootView = null;
	private EditText mNickName = null;
	private Button mSubmit = null;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		}

	};
	

	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		// Views and the submit listener are built only on first creation, so the field keeps its
		// text across later rebuilds instead of reloading the stored name.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.nickname_fragment, container,false);
			mNickName = (EditText) mRootView.findViewById(R.id.nickname_edt);
			mNickName.setText(ClientPreference.getInstance(mActivity).getNickName());
			mNickName.requestFocus();
			mSubmit = (Button) mRootView.findViewById(R.id.submit);
			if(mSubmit!=null){
				mSubmit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String strName=mNickName.getText().toString();
						// Only a zero-length entry is refused; a name of spaces alone has length
						// above zero and is saved.
						if(strName.length()==0){
							mActivity.showAppMsg(R.string.blank_name, 200);
							mNickName.requestFocus();
							return ;
						}
						ClientPreference.getInstance(mActivity).setNickName(strName);
						mActivity.back();
					}
				});
			}
			
		}
		initActionBar();
		
		return mRootView;
	}
	private void initActionBar(){
		
		// isHide is set by BaseFragment.onHide and cleared by onReShow, so a hidden fragment
		// leaves the host's action bar alone.
		if(mActivity!=null&&!isHide){
			mActivity.showAddTv(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			mActivity.setLeftIcon(R.drawable.back, new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mActivity!=null){
						mActivity.back();
					}
				}
			});
			mActivity.setLeftTitle(getString(R.string.change_nickname));
		}
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}
}
