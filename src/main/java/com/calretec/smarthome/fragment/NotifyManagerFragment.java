/*
 * Lists the stored local notifications for one local calendar day. initView takes the selected
 * start time from the horizontal date strip's adapter. NotifyAdapter floors that time to local
 * midnight and keeps only the LocalNotifyManager entries inside that 24-hour window. Each row
 * shows the read state, the device name looked up by MAC, whether the entry is a warning, the
 * local time of day, and text built by getMessage from the switch events or warnings. The
 * IDeviceInfoCallBack methods have empty bodies.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.R;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.bean.LocalNotify;
import com.calretec.smarthome.bean.LocalNotifyManager;
import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Switch;
import com.calretec.smarthome.utils.Warning;
import com.calretec.smarthome.widget.HorizontalListView;
import com.calretec.smarthome.widget.HorizontalListViewAdapter;

import java.util.ArrayList;
import java.util.TimeZone;

public class NotifyManagerFragment extends BaseFragment implements IDeviceInfoCallBack {
	private View mRootView = null;
	HorizontalListView mDateList = null;
	ListView mNotifyList = null;
	private HorizontalListViewAdapter mDateAdapter = null;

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
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.notify_mgr_fragment, container, false);
		}

		// initView runs on every call, so both adapters are built again each time and the list
		// shows the notifications stored at that moment.
		initView();
		initActionBar();
		return mRootView;
	}

	void initView() {
		mDateList = (HorizontalListView) mRootView.findViewById(R.id.datelist);
		mNotifyList = (ListView) mRootView.findViewById(R.id.notify_list);
		if (mDateList != null) {
			mDateAdapter = new HorizontalListViewAdapter(mActivity);
			mDateList.setAdapter(mDateAdapter);
		}
		// With no date strip, time stays 0, and the window becomes the local day that contains
		// time 0.
		long time = 0;
		if (mDateAdapter != null) {
			time = mDateAdapter.getSelectItemStartTime();
		}
		if (mNotifyList != null) {
			mNotifyList.setAdapter(new NotifyAdapter(time));
		}
	}

	private void initActionBar() {
		if (mActivity != null && !isHide) {
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back, new OnClickListener(){
				@Override
				public void onClick(View v){
					if ( mActivity != null) {
						mActivity.back();
					}
				}
			});
			mActivity.setLeftTitle(getString(R.string.push_msg));
		}
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}

	/**
	 * This and the other four callback methods below have empty bodies, so device events do not
	 * refresh the list.
	 */
	@Override
	public void updateOffline() {}

	@Override
	public void updateDeviceOnline(String strMac, boolean isON) {}

	@Override
	public void updateDevices(ServerResult result) {}

	@Override
	public void notifyDevices(String strMac, Notify no) {}

	@Override
	public void updateStatus(String strMac, int temperature, boolean isMonitor) {}

	/**
	 * Caches one row's child views. getView stores it with setTag, so a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder {
		ImageView icon = null;
		TextView name = null;
		TextView type = null;
		TextView time = null;
		TextView msg = null;
		ImageView state = null;
	}

	/**
	 * mItems is a snapshot of the notifications whose time falls in the half-open range [start,
	 * start + one day). It keeps the order returned by getNotifies.
	 */
	class NotifyAdapter extends BaseAdapter {
		ArrayList<LocalNotify> mItems = new ArrayList<LocalNotify>();
		LayoutInflater mInflater = null;
		long start = 0;

		public NotifyAdapter(long start) {
			// DAY_IN_MILLIS = 86,400,000 ms, one day. Subtracting the
			// remainder of the local time floors to local midnight, so in UTC 90,000,000 becomes
			// 86,400,000; the strip's day starts are kept as they are.
			this.start = start - (start + TimeZone.getDefault().getOffset(start)) % DateUtils.DAY_IN_MILLIS;
			// Entries are filtered in the constructor, so the list keeps what was stored when the
			// adapter was built until update() is called.
			ArrayList<LocalNotify> notifies = LocalNotifyManager.getInstance(mActivity).getNotifies();
			for (int i = 0; i < notifies.size(); i++) {
				long tm = notifies.get(i).getNotify().getTime();
				// The upper bound is exclusive. With start 86,400,000, a time of 172,799,999 is
				// kept, and 172,800,000 belongs to the next day.
				if (tm >= this.start && tm < this.start + DateUtils.DAY_IN_MILLIS) {
					mItems.add(notifies.get(i));
				}
			}
			mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Re-filters with the start already floored in the constructor, without flooring again. It
		 * then calls notifyDataSetChanged so the ListView rebinds.
		 */
		public void update() {
			mItems.clear();
			ArrayList<LocalNotify> notifies = LocalNotifyManager.getInstance(mActivity).getNotifies();
			for (int i = 0; i < notifies.size(); i++) {
				long tm = notifies.get(i).getNotify().getTime();
				if (tm >= start && tm < start + DateUtils.DAY_IN_MILLIS) {
					mItems.add(notifies.get(i));
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position outside mItems returns null instead of a row.
			if (position >= 0 && position < mItems.size()) {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.notify_item, null);
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.device_icon);
					holder.name = (TextView) convertView.findViewById(R.id.device_name);
					holder.type = (TextView) convertView.findViewById(R.id.notify_type);
					holder.time = (TextView) convertView.findViewById(R.id.time);
					holder.msg = (TextView) convertView.findViewById(R.id.notify_msg_content);
					holder.state = (ImageView) convertView.findViewById(R.id.read_state);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// A recycled view that carries no tag gets its holder built and attached here.
				if (holder == null){
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.device_icon);
					holder.name = (TextView) convertView.findViewById(R.id.device_name);
					holder.type = (TextView) convertView.findViewById(R.id.notify_type);
					holder.time = (TextView) convertView.findViewById(R.id.time);
					holder.msg = (TextView) convertView.findViewById(R.id.notify_msg_content);
					holder.state = (ImageView) convertView.findViewById(R.id.read_state);
					convertView.setTag(holder);
				}
				NotifyResult notify = mItems.get(position).getNotify();

				// Chooses the read or unread icon from the stored flag on LocalNotify.
				if (mItems.get(position).isRead()) {
					holder.state.setImageResource(R.drawable.read);
				}else {
					holder.state.setImageResource(R.drawable.unread);
				}
				// Looks up the device name through HomeServerSocket by the notification's MAC on
				// every bind.
				holder.name.setText(HomeServerSocket.getInstance().getDeviceInfo(notify.getMac()).getName());
				// Any non-null warning array marks the row as a warning. Everything else shows the
				// other type.
				if (notify.getNotify().getWarning() != null) {
					holder.type.setText(mActivity.getString(R.string.notify_type_warning));
				}else {
					holder.type.setText(mActivity.getString(R.string.notify_type_other));
				}
				// Time of day in ms since local midnight. For example, 3,723,000 formats as
				// 01:02:03.
				long t = (notify.getTime() + TimeZone.getDefault().getOffset(notify.getTime())) % DateUtils.DAY_IN_MILLIS;
				// Because t is below one day, the hours field stays within 0 to 23. Minutes come
				// from the remainder within the hour, and seconds from whole seconds modulo 60.
				String strTime = String.format("%02d:%02d:%02d", t / DateUtils.HOUR_IN_MILLIS, t % DateUtils.HOUR_IN_MILLIS/ DateUtils.MINUTE_IN_MILLIS, t / DateUtils.SECOND_IN_MILLIS % 60);
				holder.time.setText(strTime);
				holder.msg.setText(getMessage(notify.getNotify()));
				return convertView;
			}
			return null;
		}
	}

	/**
	 * Switch events take precedence: when both arrays are present, only the switch text is built.
	 * A null notify, or one with neither array, yields an empty string.
	 */
	String getMessage(Notify notify) {
		if (notify != null) {
			if (notify.getSwitchor() != null) {
				Switch [] switchs= notify.getSwitchor();
				StringBuilder sb = new StringBuilder();
				for(int i=0; i<switchs.length; i++) {
					int cmdid = switchs[i].getEvent_id();
					switch (cmdid) {
					case 1:
						sb.append(mActivity.getString(R.string.state_change_for_manual));
						break;
					case 2:
						sb.append(mActivity.getString(R.string.state_change_for_temperature));
						break;
					case 3:
						sb.append(mActivity.getString(R.string.state_change_for_delay));
						break;
					case 4:
						sb.append(mActivity.getString(R.string.state_change_for_clock));
						break;
					case 5:
						sb.append(mActivity.getString(R.string.state_change_for_cost));
						break;
					default:
						break;
					}
					// The separator and status are appended even when the event id is unknown. For
					// example, event 3 with state 1 gives the delay text, then " - ", the
					// current-status label, a space, the open text and ";". A state other than 0
					// or 1 leaves the state word empty.
					sb.append(" - ");
					sb.append(mActivity.getString(R.string.current_status));
					sb.append(" ");
					if (switchs[i].getState() == 1) {
						sb.append(mActivity.getString(R.string.text_default_state_open));
					}else if (switchs[i].getState() == 0) {
						sb.append(mActivity.getString(R.string.text_default_state_close));
					}
					sb.append(";");
				}
				return sb.toString();
			}else if (notify.getWarning() != null) {
				// Each warning appends the sensor name, " - ", its time string, a space and the
				// text for its type. Consecutive warnings are joined with no separator, and an
				// unknown type adds nothing after the space.
				Warning [] warnings = notify.getWarning();
				StringBuilder sb = new StringBuilder();
				for(int j=0; j<warnings.length; j++) {
					byte type = warnings[j].getType();
					byte id = warnings[j].getId();
					String strTime = warnings[j].getTime();
					// getSensorNameById returns "" for every id, so each warning entry here begins
					// with " - ".
					String sensor_name = getSensorNameById(id);
					sb.append(sensor_name);
					sb.append(" - ");
					sb.append(strTime);
					sb.append(" ");
					switch(type) {
					case 1:
						sb.append(mActivity.getString(R.string.warning_outof_power));
						break;
					case 2:
						sb.append(mActivity.getString(R.string.warning_restore_power));
						break;
					case 3:
						sb.append(mActivity.getString(R.string.warning_change_exception));
						break;
					case 4:
						sb.append(mActivity.getString(R.string.warning_outof_safe));
						break;
					case 5:
						sb.append(mActivity.getString(R.string.warning_outof_cost));
						break;
					case 6:
						sb.append(mActivity.getString(R.string.warning_from_sensor));
						break;
					default:
						break;
					}
				}
				return sb.toString();
			}else {
				return "";
			}
		}
		return "";
	}

	String getSensorNameById(byte id)
	{
		return "";
	}
}
