/*
 * Shows one device, named by the "dev_name" and "dev_mac" arguments, with its on/off state from
 * HomeServerSocket and the terminals ClientPreference stores for that MAC. The fragment registers
 * as a HomeServerSocket callback from onAttach until onDetach. While visible to the user,
 * updateDevices refreshes the state text, and updateOffline and updateDeviceOnline rewrite the
 * activity title. Tapping the state text asks HomeServerSocket to switch the device. The
 * activity's add control opens a dialog that collects a name and MAC and hands them to
 * addTerminal2Host.
 */
package com.calretec.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.bean.TerminalInfo;
import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.ServerResult;

import java.util.ArrayList;

public class OfficeFragment extends BaseFragment implements OnClickListener, IDeviceInfoCallBack {
	private View mRootView;
	private View mOfficeView;
	private View blankView = null;
	private ListView mListView = null;
	private String deviceName = "";
	private String deviceMac = "";
	private TextView mState = null;
	private TextView mPublish = null;

	private TerminalAdapter mAdapter = null;
	/**
	 * Backs TerminalAdapter. initData clears and refills it.
	 */
	private ArrayList<TerminalInfo> terminals = new ArrayList<TerminalInfo>();

	/**
	 * Kept while the dialog is in use so showAddDialog can show it again. The add and cancel
	 * buttons dismiss it and set this to null, so the next open builds a fresh dialog with empty
	 * fields.
	 */
	private AlertDialog mAddDialog = null;

	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Paired with removeCallback in onDetach, so the socket reports to this fragment only
		// while it is attached.
		HomeServerSocket.getInstance().addCallback(this);
	}

	@Override
	public void onDetach() {
		HomeServerSocket.getInstance().removeCallback(this);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		// Unlike the other fragments, the view is inflated again on every call and not cached.
		mRootView = inflater.inflate(R.layout.fragment_office, container, false);

		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getString returns null for a missing key. A null MAC leads initData to show
			// the blank view.
			deviceName = args.getString("dev_name");
			deviceMac = args.getString("dev_mac");
		}
		// The order matters. initViews must run first because initData uses mState, blankView and
		// mListView, and the adapter is attached after initData has filled terminals.
		initViews(mRootView);
		initData();
		mAdapter = new TerminalAdapter();
		mListView.setAdapter(mAdapter);
		return mRootView;
	}

	void initData() {
		terminals.clear();
		// With a null or empty MAC, no device lookup happens: the blank view replaces the list and
		// the state text is left as laid out.
		if (deviceMac != null && deviceMac.length() > 0) {
			if (mState != null) {
				DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
				if (dev != null) {
					// The state text is set only when HomeServerSocket knows the device.
					if (dev.isOn()) {
						mState.setText(getString(R.string.on));
					}else {
						mState.setText(getString(R.string.off));
					}
				}
			}

			TerminalInfo [] infos = null;
			// The stored terminals are copied into the list. The empty-placeholder view is shown
			// instead of the list when there are none.
			infos = ClientPreference.getInstance(getActivity()).getTerminals(deviceMac);
			if (infos != null && infos.length > 0) {
				for (int i=0; i<infos.length; i++) {
					terminals.add(infos[i]);
				}
				blankView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}else {
				blankView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		}else {
			blankView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	private void initViews(View layout) {
		mOfficeView = layout.findViewById(R.id.office_layout_office);
		mOfficeView.setOnClickListener(this);

		blankView = layout.findViewById(R.id.no_terminal);

		mState = (TextView) layout.findViewById(R.id.office_tv_state);
		mPublish = (TextView) layout.findViewById(R.id.host_monitor);

		if (mState != null){
			mState.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only sends the switch request. The text changes later, when updateDevices
					// receives a result for this MAC.
					if (deviceMac != null && deviceMac.length() > 0) {
						HomeServerSocket.getInstance().switchDeviceStatus(deviceMac);
					}
				}
			});
		}
		if (mPublish != null) {
			mPublish.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {}
			});
		}
		mListView = (ListView) layout.findViewById(R.id.terminals_listview);
		// Sets the title to the device name and makes the activity's add control open the
		// add-terminal dialog.
		if (mActivity != null ) {
			mActivity.setLeftTitle(deviceName);
			mActivity.showAddTv(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showAddDialog();
				}});
		}
	}

	@Override
	public void onClick(View v) {
	}

	void switchStatus() {
		if (deviceMac != null) {
			deviceMac.length();
		}
	}

	class TerminalAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return terminals.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < terminals.size()) {
				return terminals.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows reuse devicelist_item with the MAC field hidden, so only the terminal name
			// shows. Out-of-range positions return null.
			if (position >= 0 && position < terminals.size()) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mActivity).inflate(R.layout.devicelist_item, null);
				}
				TerminalInfo info = terminals.get(position);
				TextView title = (TextView) convertView.findViewById(R.id.device_title);
				TextView mac = (TextView) convertView.findViewById(R.id.device_mac);
				mac.setVisibility(View.GONE);
				title.setText(info.strName);
				return convertView;
			}
			return null;
		}
	}

	void showAddDialog() {
		if (mAddDialog != null) {
			mAddDialog.show();
		}else {
			try {
				// The dialog is shown before setContentView is applied to its window, and the
				// buttons and fields are looked up afterwards from add_terminal_dialog. Any
				// exception during this setup is caught and ignored.
				Builder dialog = new Builder(mActivity);
				mAddDialog = dialog.create();
				mAddDialog.show();
				mAddDialog.getWindow().setContentView(R.layout.add_terminal_dialog);
				Button add = (Button) mAddDialog.findViewById(R.id.add_terminal);
				Button cancel = (Button) mAddDialog.findViewById(R.id.cancel);
				final EditText name = (EditText) mAddDialog.findViewById(R.id.device_title);
				final EditText mac = (EditText) mAddDialog.findViewById(R.id.device_mac);
				add.setOnClickListener(new OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						String strMac="";
						String strName="";
						// An empty MAC moves focus to the MAC field and keeps the dialog open. The
						// MAC is checked before the name.
						if ( mac != null && name != null) {
							strMac = mac.getText().toString();
							strName = name.getText().toString();
							if (strMac.isEmpty()) {
								mac.requestFocus();
								return;
							}
							if (strName.isEmpty()) {
								name.requestFocus();
								return;
							}
						}
						if (mAddDialog != null) {
							mAddDialog.dismiss();
							mAddDialog = null;
						}
						addTerminal2Host(strName, strMac);
					}
				});
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAddDialog != null) {
							mAddDialog.dismiss();
							mAddDialog = null;
						}
					}
				});
			}catch(Exception e) {}
		}
	}

	void addTerminal2Host(String strName, String strMac)
	{

	}

	public void updateDevices(ServerResult result) {
		// Acts only while the user-visible hint is set, and only for a result whose MAC equals
		// this fragment's deviceMac.
		if (getUserVisibleHint()) {
			if (result != null && result.getMac() != null && result.getMac().equals(deviceMac) && mState != null){
				DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
				if (dev != null) {
					if (dev.isOn()) {
						mState.setText(getString(R.string.on));
					}else {
						mState.setText(getString(R.string.off));
					}
				}
			}
		}
	}

	@Override
	public void updateStatus(String strMac, int temperature, boolean isMonitor) {
	}

	@Override
	public void notifyDevices(String strMac, Notify no) {
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}

	@Override
	public void updateOffline() {
		if (getUserVisibleHint()) {
			// Appends the phone-offline text in parentheses to the device name in the title.
			mActivity.setLeftTitle(deviceName+"("+getString(R.string.phone_offline)+")");
		}
	}

	@Override
	public void updateDeviceOnline(String strMac, boolean isON) {
		// Only for this device while visible. true restores the plain name, and false appends the
		// device-offline text.
		if (deviceMac != null && deviceMac.equals(strMac) && getUserVisibleHint()) {
			if (isON) {
				mActivity.setLeftTitle(deviceName);
			}else {
				mActivity.setLeftTitle(deviceName+"("+getString(R.string.device_offline)+")");
			}
		}
	}

	public String getDeviceMac() {
		return deviceMac;
	}
}
