/*
 * Shows a form that creates a license, or edits one kept in ClientPreference, for a name,
 * password, user count, start and end dates and a checked set of cached hosts. onCreateView reads
 * the "host_mac" and "license_index" arguments. An index that points at a cached license puts the
 * form in edit mode, where name and password are shown read-only. Text watchers, host checkboxes
 * and the hold-to-repeat count buttons all end in checkStatus, which enables the submit button.
 * Submitting goes through HomeUtils with mHandler, so results come back as messages; the repeat
 * threads also post their steps to mHandler, which applies them on the thread that created it.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.HostInfo;
import com.calretec.smarthome.bean.HostLicense;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;
import com.calretec.ui.TimePickerView;
import com.calretec.ui.TouchImage;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AddLicenseFragment extends BaseFragment {

	
	private View mRootView = null;
	
	private EditText mName = null;
	private EditText mPwd = null;
	private EditText mUserCount = null;
	
	private TextView mStart = null;
	private TextView mEnd = null;
	
	private ListView mHostList = null;
	private Button mAdd = null;
	
	/**
	 * MAC from the "host_mac" argument; when set, the adapter preselects only the host with this
	 * MAC and ignores the license's own host list.
	 */
	private String mstrMac = null;
	
	private ImageView mStartChange = null;
	private ImageView mEndChange = null;
	private TimePickerView mPickerTm = null;
	/**
	 * Date field that the picker's selection is written into; each date click sets it before the
	 * picker is shown.
	 */
	private TextView mConnectView = null;
	
	private TouchImage mAdd_Count = null;
	private TouchImage mSub_Count = null;
	
	
	/**
	 * Shared by both count buttons and their repeat threads; volatile so a release on the UI
	 * thread is seen by the looping thread.
	 */
	private volatile boolean click_up = false;
	
	
	/**
	 * Position in ClientPreference's license array; stays -1 in add mode and is used again after a
	 * successful update to patch the cached entry.
	 */
	private int HostLicense_index = -1;
	/**
	 * Non-null only when the index matched a cached license; this is what selects edit mode
	 * everywhere below.
	 */
	private HostLicense mLicense = null;
	
	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container nothing is inflated, and null is returned as the fragment's view.
		if (container == null) {
            return null;
        }
		
		// For example, license_index 2 with three cached licenses loads licenses[2]; index 3 or -1
		// leaves mLicense null, so the form opens in add mode.
		if (getArguments() != null) {
			mstrMac = getArguments().getString("host_mac");
			if (getArguments().containsKey("license_index")) {
				HostLicense_index = getArguments().getInt("license_index");
				if (HostLicense_index >= 0) {
					HostLicense[] licenses = ClientPreference.getInstance(mActivity).getLicenses();
					if (licenses != null && licenses.length > HostLicense_index) {
						mLicense = licenses[HostLicense_index];
					}
				}
			}
		}
		
		// The inflated view is kept across calls, so initView and its mode setup run only on the
		// first inflation even though the arguments are read again.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.activity_add_license, container, false);
			initView();
		} 

		initActionBar();
		return mRootView;
	}
	
	private void initActionBar() {
		if (mActivity != null) {
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActivity != null) {
						mActivity.back();
					}
				}
			});
			if (mLicense == null) {
				mActivity.setLeftTitle(getString(R.string.add_license));
			} else {
				mActivity.setLeftTitle(getString(R.string.edit_license));
			}
		}
	}
	
	void initView() {
		
		// Attached only to fields that stay editable in add mode; in edit mode typing into the
		// count field does not recheck the button.
		TextWatcher tvWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkStatus();
			}
		};
		
		mName = (EditText)mRootView.findViewById(R.id.license_name);
		if (mLicense != null) {
			mName.setText(mLicense.getSlave_name());
			mName.setEnabled(false);
		} else {
			mName.addTextChangedListener(tvWatcher);
		}
		
		mPwd = (EditText)mRootView.findViewById(R.id.license_pwd);
		if (mLicense != null) {
			mPwd.setText(mLicense.getPassword());
			mPwd.setEnabled(false);
		} else {
			mPwd.addTextChangedListener(tvWatcher);
		}
		
		mUserCount = (EditText)mRootView.findViewById(R.id.edt_count);
		if (mLicense != null) {
			mUserCount.setText(mLicense.getShouquanshu());
		} else {
			mUserCount.addTextChangedListener(tvWatcher);
		}
		
		mStart = (TextView)mRootView.findViewById(R.id.start_value);
		// Start defaults to today; in edit mode the stored "yyyy-MM-dd HH:mm:ss" value is cut to
		// its date, and a parse failure keeps today.
		SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd");
		Date d = new Date();
		String strDate = df.format(d);
		if (mLicense != null) {
			SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date dd = dformat.parse(mLicense.getStart_time());
				strDate = df.format(dd);
			} catch (ParseException e) {
			}
		}
		mStart.setText(strDate);
		
		mEnd = (TextView)mRootView.findViewById(R.id.end_value);
		
		Calendar calendar = Calendar.getInstance();
		
		// default end date: 50 years from today
		int year = calendar.get(Calendar.YEAR) + 50;
		// Calendar.MONTH counts from 0, so January gives 0 and is printed as 01 after the +1 and
		// the %02d padding below.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		
		strDate = String.format("%d-%02d-%02d", year, month, day);
		if (mLicense != null) {
			SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date dd = dformat.parse(mLicense.getEnd_time());
				strDate = df.format(dd);
			} catch (ParseException e) {
			}
		}
		mEnd.setText(strDate);
		
		mHostList = (ListView)mRootView.findViewById(R.id.host_list);
		// Built after mLicense and mstrMac are set, because the adapter's constructor reads both
		// to preselect rows.
		mAdapter = new LicenseHostAdapter();
		mHostList.setAdapter(mAdapter);
		
		mAdd = (Button)mRootView.findViewById(R.id.add_license);
		if (mAdd != null) {
			// Add mode starts disabled until checkStatus passes; edit mode starts enabled because
			// its fields are already filled.
			mAdd.setEnabled(false);
			if (mLicense != null) {
				mAdd.setEnabled(true);
				mAdd.setText(getString(R.string.edit_license));
			}
		}
		
		mStartChange = (ImageView)mRootView.findViewById(R.id.start_change_icon);
		mEndChange = (ImageView)mRootView.findViewById(R.id.end_change_icon);
		
		mAdd_Count = (TouchImage)mRootView.findViewById(R.id.add_count);
		mSub_Count = (TouchImage)mRootView.findViewById(R.id.decrease_count);
		if (mAdd_Count != null) {
			TouchImage.ITouchCallback add_cb = new TouchImage.ITouchCallback() {
				
				@Override
				public void onClickUp(TouchImage v) {
					click_up = true;
				}
				
				@Override
				public void onClickDown(TouchImage v) {
					// keep incrementing while the button is held down
					click_up = false;
					new Thread() {
						@Override
						public void run() {
							
							// The press resets click_up before the thread starts, so a new press
							// restarts the repeat even though an earlier release set it, and a
							// release that comes before the thread runs still stops it. Each
							// message is handled by mHandler, so the text is changed on the main
							// thread; the first step fires at once and then every 200 ms until
							// onClickUp.
							while (click_up == false) {
								mHandler.sendEmptyMessage(Constants.MSG.ADD_LICENSE_INCREASE);
								try {
									sleep(200);
								} catch (InterruptedException e) {
								}
							}
						}
					}.start();
				}
			};
			
			mAdd_Count.setCallback(add_cb);
		}
		
		if (mSub_Count != null) {
			TouchImage.ITouchCallback sub_cb = new TouchImage.ITouchCallback() {
				
				@Override
				public void onClickUp(TouchImage v) {
					click_up = true;
				}
				
				@Override
				public void onClickDown(TouchImage v) {
					// keep decrementing while the button is held down
					click_up = false;
					// The decrement thread repeats every 180 ms, slightly faster than the 200 ms
					// increment loop.
					new Thread() {
						@Override
						public void run() {
							
							while (click_up == false) {
								mHandler.sendEmptyMessage(Constants.MSG.ADD_LICENSE_DECREASE);
								try {
									sleep(180);
								} catch (InterruptedException e) {
								}
							}
						}
					}.start();
				}
			};
			
			mSub_Count.setCallback(sub_cb);
		}
		
		if (mAdd != null) {
			mAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mLicense != null) {
						editLicense();
					} else {
						addLicense();
					}
				}
			});
		}
		View.OnClickListener start_click = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker is created at the end of initView, before any click can reach this
				// listener.
				mConnectView = mStart;
				String strDate = mStart.getText().toString();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date d = df.parse(strDate);
					mPickerTm.setTime(d);
				} catch (Exception e) {
				}
				
				if (mPickerTm != null && !mPickerTm.isShowing()) {
					mPickerTm.show();
				}
			}
		};
		
		View.OnClickListener end_click = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mConnectView = mEnd;
				// The end picker's minimum is the current start date, so an end earlier than the
				// start cannot be picked; the start picker sets no limit.
				String strD = mStart.getText().toString();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date d = df.parse(strD);
					mPickerTm.setMinDate(d);
				} catch (ParseException e) {
				}
				
				String strDate = mEnd.getText().toString();
				try {
					Date d = df.parse(strDate);
					mPickerTm.setTime(d);
				} catch (Exception e) {
				}
				
				if (mPickerTm != null && !mPickerTm.isShowing()) {
					mPickerTm.show();
				}
			}
		};
		if (mStartChange != null) {
			mStartChange.setOnClickListener(start_click);
		}
		if (mStart != null) {
			mStart.setOnClickListener(start_click);
		}
		
		if (mEndChange != null) {
			mEndChange.setOnClickListener(end_click);
		}
		
		if (mEnd != null) {
			mEnd.setOnClickListener(end_click);
		}

		mPickerTm = new TimePickerView(mActivity, TimePickerView.Type.YEAR_MONTH_DAY);
		mPickerTm.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String strDate = format.format(date);
				if (mConnectView != null) {
					mConnectView.setText(strDate);
				}
			}
		});
		
	}
	
	/**
	 * Notified through mCb when a save succeeds while editing.
	 */
	public interface EditLicenseCallback {
		public void EditLiceseSuccess();
	}
	
	private EditLicenseCallback mCb = null;
	
	/**
	 * Checks name, password and count in that order and stops at the first failure with a message.
	 * It then writes the JSON by hand: name and password go through JSONObject.quote, while count
	 * and both dates are placed inside quotes unescaped.
	 */
	void addLicense() {
		String strName = mName.getText().toString();
		if (strName.length() == 0) {
			mActivity.showAppMsg(R.string.blank_name, 200);
			mName.requestFocus();
			return;
		}
		
		String strPwd = mPwd.getText().toString();
		if (strPwd.length() == 0) {
			mActivity.showAppMsg(R.string.blank_password, 200);
			mName.requestFocus();
			return;
		}
		
		String strCount = mUserCount.getText().toString();
		int count = 0;
		// A non-numeric or empty count leaves 0, which the next check rejects.
		try {
			count = Integer.parseInt(strCount);
		} catch (Exception e) {
		}
		if (mUserCount.length() == 0 || count <= 0) {
			mActivity.showAppMsg(R.string.count_is_wrong, 200);
			mName.requestFocus();
			return;
		}
		
		String strStart = mStart.getText().toString();
		String strEnd = mEnd.getText().toString();
		
		StringBuilder sb = new StringBuilder();
		sb.append("{\"slave_name\":" + JSONObject.quote(strName) + ",");
		sb.append("\"slave_pwd\":" + JSONObject.quote(strPwd) + ",");
		sb.append("\"slave_count\":\"" + strCount + "\",");
		sb.append("\"slave_start\":\"" + strStart + "\",");
		sb.append("\"slave_end\":\"" + strEnd + "\",");
		sb.append("\"slave_hosts\":[");
		
		// Selected hosts with ids 5 and 9 produce
		// "slave_hosts":[{"host_id":"5","terminal_ids":[]},{"host_id":"9","terminal_ids":[]}].
		String[] ids = mAdapter.getSelectHostIds();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("{\"host_id\":\"" + ids[i] + "\",\"terminal_ids\":[]}");
		}
		
		sb.append("]");
		sb.append("}");
		
		// mHandler is passed so the outcome comes back as a message handled below.
		HomeUtils.addLicense(mActivity, sb.toString(), mHandler);
	}
	
	/**
	 * Only count and dates are sent, keyed by the license's id, since name and password cannot be
	 * changed in edit mode.
	 */
	void editLicense() {
		String strCount = mUserCount.getText().toString();
		int count = 0;
		try {
			count = Integer.parseInt(strCount);
		} catch (Exception e) {
		}
		if (mUserCount.length() == 0 || count <= 0) {
			if (mActivity != null) {
				mActivity.showAppMsg(R.string.count_is_wrong, 200);
			}
			mUserCount.requestFocus();
			return;
		}
		
		String strStart = mStart.getText().toString();
		String strEnd = mEnd.getText().toString();
		
		HomeUtils.updateLicense(mActivity, mLicense.getShouquan_id(), strCount, strStart, strEnd, mHandler);
	}
	
	/**
	 * One row of the host list: a cached host and whether its box is checked.
	 */
	public class LicenseDataInfo {
		HostInfo origin;
		boolean isSelected = false;
	}
	
	LicenseHostAdapter mAdapter = null;
	
	class LicenseHostAdapter extends BaseAdapter {
		
		ArrayList<LicenseDataInfo> mdatas = new ArrayList<LicenseDataInfo>();
		
		/**
		 * Builds one row per cached host, in cache order. Rows are preselected by matching MAC
		 * when one was passed; otherwise a row is preselected when its HostId equals a license
		 * host id parsed as an integer. Ids that fail to parse are skipped.
		 */
		public LicenseHostAdapter() {
			HostLicense.LicenseInfo[] licenses = null;
			if (mLicense != null) {
				licenses = mLicense.getShouquan_hosts();
			}
			HostInfo[] hosts = ClientPreference.getInstance(mActivity).getHosts();
			for (int i = 0; hosts != null && i < hosts.length; i++) {
				LicenseDataInfo info = new LicenseDataInfo();
				info.origin = hosts[i];
				if (mstrMac != null) {
					if (hosts[i].strMac.equals(mstrMac)) {
						info.isSelected = true;
					}
				} else {
					if (licenses != null) {
						for (int j = 0; j < licenses.length; j++) {
							try {
								int host_id = Integer.parseInt(licenses[j].getShouquan_host_id());
								if (host_id == hosts[i].HostId) {
									info.isSelected = true;
									break;
								}
							} catch (Exception e) {
							}
						}
					}
				}
				
				mdatas.add(info);
			}
		}
		
		public int getSelectCount() {
			int ncount = 0;
			for (int i = 0; i < mdatas.size(); i++) {
				if (mdatas.get(i).isSelected) {
					ncount++;
				}
			}
			return ncount;
		}
		
		/**
		 * Counts the selected rows first to size the array, then fills it. Rows 0 and 2 selected
		 * with HostIds 11 and 14 give {"11","14"}; when nothing is selected, null is returned.
		 */
		public String[] getSelectHostIds() {
			int ncount = 0;
			for (int i =0; i < mdatas.size(); i++) {
				if (mdatas.get(i).isSelected) {
					ncount++;
				}
			}
			
			if (ncount > 0) {
				String[] ss = new String[ncount];
				int index = 0;
				for (int i = 0; i < mdatas.size(); i++) {
					if (mdatas.get(i).isSelected) {
						ss[index] = new String();
						ss[index] = "" + mdatas.get(i).origin.HostId;
						index++;
					}
				}
				
				return ss;
			}
			
			return null;
		}
		
		/**
		 * A position outside the list changes nothing, but the button state is still rechecked.
		 */
		public void check(int pos) {
			if (pos >= 0 && pos < mdatas.size()) {
				mdatas.get(pos).isSelected = !mdatas.get(pos).isSelected;
			}
			checkStatus();
		}

		@Override
		public int getCount() {
			return mdatas.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= mdatas.size()) {
				return null;
			}
			
			return mdatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.license_host_item, null);
			}
			
			TextView title = (TextView)convertView.findViewById(R.id.license_host_item_title);
			if (title != null) {
				title.setText(mdatas.get(position).origin.strName);
			}
			
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkbox);
			if (cb != null) {
				// Row views are recycled, so the listener reads the current position from the tag
				// instead of capturing it; the old listener is taken off first, so setting the
				// recycled box's state does not toggle the new row.
				cb.setOnCheckedChangeListener(null);
				cb.setTag(Integer.valueOf(position));
				if (mdatas.get(position).isSelected) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Object ob = buttonView.getTag();
						if (ob != null && (ob instanceof Integer)) {
							int index = (Integer)ob;
							mAdapter.check(index);
						}
					}
				});
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Handles both the button repeat steps and the HomeUtils results; message handling runs on the
	 * thread that created this Handler.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.what == Constants.MSG.ADD_LICENSE_INCREASE) {
				if (mUserCount == null) {
					return;
				}
				String strV = mUserCount.getText().toString();
				try {
					// An empty or non-numeric field makes the parse throw, so the step is skipped.
					// The minus button is shown only above 1; for example, 1 becomes 2 and the
					// minus button appears.
					int ncount = Integer.parseInt(strV);
					ncount++;
					mUserCount.setText("" + ncount);
					if (ncount > 1) {
						if (mSub_Count != null) {
							mSub_Count.setVisibility(View.VISIBLE);
						}
					} else {
						if (mSub_Count != null) {
							mSub_Count.setVisibility(View.GONE);
						}
					}
					checkStatus();
				} catch (Exception e) {
				}
			} else if (msg != null && msg.what == Constants.MSG.ADD_LICENSE_DECREASE) {
				if (mUserCount == null) {
					return;
				}
				String strV = mUserCount.getText().toString();
				try {
					int ncount = Integer.parseInt(strV);
					// The count never falls below 1: 3 becomes 2 and minus stays visible; 2
					// becomes 1 and minus is hidden.
					if (ncount > 1) {
						ncount--;
					} else {
						ncount = 1;
					}
					mUserCount.setText("" + ncount);
					if (ncount > 1) {
						if (mSub_Count != null) {
							mSub_Count.setVisibility(View.VISIBLE);
						}
					} else {
						if (mSub_Count != null) {
							mSub_Count.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
				}
				checkStatus();
			} else if (msg != null && msg.what == Constants.MSG.ADD_LICENSED &&  msg.obj != null) {
				// The result flag is carried as a Boolean in msg.obj.
				boolean success = (Boolean)msg.obj;
				showAddLicenseInfo(success);
			} else if (msg != null && msg.what == Constants.MSG.NETWORK_EXCEPTION) {
				showNetworkExeption();
			} else if (msg != null && msg.what == Constants.MSG.UPDATE_LICENSE && msg.obj != null) {
				boolean success = (Boolean)msg.obj;
				showUpdateLicenseInfo(success);
			} else if (msg.what == Constants.MSG.DETAIL_EXCEPTION) {
				mActivity.showAppMessage((String)msg.obj, 200);
			}
		}
	};

	void showUpdateLicenseInfo(boolean success) {
		if (!success) {
			mActivity.showAppMsg(R.string.update_license_failure, 200);
		} else {
			mActivity.showAppMsg(R.string.update_license_success, 200);
			// The index is only valid in edit mode, which is the only mode that sends an update.
			if (HostLicense_index >= 0) {
				String strCount = mUserCount.getText().toString();
				String strStart = mStart.getText().toString();
				String strEnd = mEnd.getText().toString();
				// The cached license is updated in place so the stored list matches the server
				// without reloading; times are kept as the server gives them (yyyy-MM-dd HH:mm:ss).
				ClientPreference.getInstance(mActivity).getLicenses()[HostLicense_index].setShouquanshu(strCount);
				ClientPreference.getInstance(mActivity).getLicenses()[HostLicense_index].setStart_time(strStart + " 00:00:00");
				ClientPreference.getInstance(mActivity).getLicenses()[HostLicense_index].setEnd_time(strEnd + " 00:00:00");
			}
			
			// Leaving is delayed 300 ms so the success message is shown first; mActivity is
			// checked again because the runnable runs later.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mActivity != null) {
						mActivity.back();
					}
				}
			}, 300);
		}
	}

	void showAddLicenseInfo(boolean success) {
		if (!success) {
			if (mActivity != null) {
				mActivity.showAppMsg(R.string.add_license_failure, 200);
			}
		} else {
			if (mActivity != null) {
				mActivity.showAppMsg(R.string.add_license_success,200);
			}
			
			// The callback fires only when a license was being edited.
			if (mCb != null && mLicense != null) {
				mCb.EditLiceseSuccess();
			}
			
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mActivity != null) {
						mActivity.back();
					}
				}
			}, 300);
		}
	}
	
	void showNetworkExeption() {
		mActivity.showAppMsg(R.string.netwok_exception, 200);
	}
	
	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}
	
	/**
	 * Returns true when back only closed an open date picker, so the caller should not navigate
	 * away.
	 */
	public boolean onBack() {
		if (mPickerTm != null && mPickerTm.isShowing()) {
			mPickerTm.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * The button is enabled only with a non-empty name, a password of at least 4 characters, and a
	 * count that parses above 0. At least one checked host is also required. Password "abc" keeps
	 * it disabled; "abcd" with count "2" and one host checked enables it. A null adapter never
	 * enables it.
	 */
	void checkStatus() {
		String strName = mName.getText().toString();
		String strPwd = mPwd.getText().toString();
		String strCount = mUserCount.getText().toString();
		int count = 0;
		try {
			count = Integer.parseInt(strCount);
		} catch (Exception e) {
		}
		if (strName.length() == 0 || strPwd.length() < 4 || strCount.length() == 0 || count <= 0 || (mAdapter != null && mAdapter.getSelectCount() == 0)) {
			if (mAdd != null) {
				mAdd.setEnabled(false);
			}
		} else {
			if (mAdapter != null && mAdd != null) {
				mAdd.setEnabled(true);
			}
		}
	}
}
