/*
 * Displays recent messages handed to the fragment as one "recent" string argument. onCreateView
 * reads the current account, inflates the layout on the first call and then calls initDatas.
 * initDatas parses the argument into mMsg through ParseMessage and ParseCommand, binds
 * RecentMsgAdapter, and chooses between showing the list or the blank view. The adapter reads mMsg
 * directly, so mMsg must be filled before setAdapter or notifyDataSetChanged runs. Rows from the
 * current account use the right-hand layout; rows with an empty user are drawn on the left as
 * device notices.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.widget.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//全局消息类
public class RecentMsgFragment extends  BaseFragment {
	/**
	 * Account of the logged-in user; getView compares each item's user with it to pick the
	 * right-hand layout.
	 */
	String mStrAccount;
	private View mRootView = null;
	private ListView mList = null;
	private TextView BlankView = null;
	RecentMsgAdapter mAdapter = null;
	ArrayList<RecentMsgItem> mMsg = new ArrayList<RecentMsgItem>();
	LayoutInflater mInflater = null;
	String strRecent = "";
	/**
	 * While true, ParseMessage drops items whose command text equals the login or logout string.
	 */
	boolean notShow_login = true;
	
	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// With no parent container, no view is returned and no data is loaded.
		if(container == null) {
			return null;
		}
		
		// Read before initDatas so that the adapter compares rows against the current account.
		mStrAccount = ClientPreference.getInstance(mActivity).getCurrentAccount();

		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_recent_msg, container,
					false);
		}

		initActionBar();

		initDatas();
		
		return mRootView;
	}

	private void initActionBar() {
		if (mActivity != null && !isHide) {
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mActivity != null) {
						mActivity.back();
					}
				}
			});
			mActivity.setLeftTitle(getString(R.string.msg_mgr));
		}
	}

	void initDatas() {
		if( this.getArguments() != null ){
			strRecent = this.getArguments().getString("recent");
			// Clearing before parsing keeps a repeated onCreateView from appending the same
			// records twice.
			mMsg.clear();
			ParseMessage();
		}
		mList = (ListView) mRootView.findViewById(R.id.lv_message);
		BlankView = (TextView) mRootView.findViewById(R.id.no_license);
		
		if( mList != null ) {
			// The first call creates and sets the adapter; later calls only refresh it, because it
			// already reads mMsg.
			if( mAdapter == null ) {
				mAdapter = new RecentMsgAdapter();
				if( mAdapter != null ) mList.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
		
		// An empty result hides the list and shows the blank text view.
		if( (mMsg != null && mMsg.size() > 0) ) {
			if( mList != null ) mList.setVisibility(View.VISIBLE);
			if( BlankView != null ) BlankView.setVisibility(View.GONE);
		} else {
			if( mList != null ) mList.setVisibility(View.GONE);
			if( BlankView != null ) BlankView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public String toString() {
		return RecentMsgFragment.class.getName();
	}
	
	/**
	 * Formats epoch milliseconds as local date and time; for example, 0 gives 1970-01-01 00:00:00
	 * in UTC. If formatting throws, a fixed fallback string is returned.
	 */
	String getTime(long time ) {
		Date date = new Date(time);
	    String strTime = "";
	    
	    try {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        strTime = sdf.format(date);
	    } catch (Exception e) {
	        e.printStackTrace();
	        strTime = "2016-10-18 10:00:00";
	    }
		
	    return strTime;
	}
	
	//消息内容格式：user\t\tnick\t\tcontent\t\ttime;user\t\tnick\t\tcontent\t\ttime
	void ParseMessage() {
		// Null or empty input leaves mMsg unchanged.
		if( strRecent == null || strRecent.length() == 0 ) return;
		
		String[] records = strRecent.split(";");
		if( records == null || records.length <= 0 ) return;
		
		for( int i = 0; i < records.length; i++ ) {
			// Records that do not split into exactly four fields are skipped; for example,
			// "a\t\tb\t\tc" yields three fields and is dropped. A non-numeric time field makes
			// parseLong throw NumberFormatException.
			String[] fields = records[i].split("\t\t");
			if( fields != null && fields.length == 4 ) {
				RecentMsgItem item = new RecentMsgItem();
				item.user = fields[0];
				item.nick = fields[1];
				item.content = fields[2];
				
				item.time = Long.parseLong(fields[3]);
				item.Command = ParseCommand(fields[2]);
				// An item is kept when filtering is off, or when its command is neither the login
				// nor the logout string.
				if( !notShow_login ||(notShow_login &&!item.Command.equals(getString(R.string.btn_login))&& !item.Command.equals(getString(R.string.logout)))) {
					mMsg.add(item);
				}
			}
		}
		
	}
	
	/**
	 * Splits the content on "#" and uses field 1 as the type and fields 2 and 3 as values. For
	 * example, "x#1#0" gives the off string plus the device title, and "x#11#25" gives the
	 * temperature alert followed by 25℃. An unknown type, too few fields, or type 2 with a field 2
	 * other than 1 or 2 gives "".
	 */
	String ParseCommand( String strContent ) {
		if( strContent != null ) {
			String[] fields = strContent.split("#");
			if( fields != null && fields.length >= 3 ) {
				
				if( fields[1].equals("0") )
					return ( fields[2].equals("1") ) ? getString(R.string.btn_login) : getString(R.string.logout);
				else if( fields[1].equals("1") )
					return (fields[2].equals("1")) ? (getString(R.string.on)+getString(R.string.device_title)) : (getString(R.string.off)+getString(R.string.device_title) );
				else if( fields[1].equals("2") && fields.length >= 4 ) {
					if( fields[2].equals("1") ) {
						return (fields[3].equals("1")) ? (getString(R.string.on)+getString(R.string.device_title)) : (getString(R.string.off)+getString(R.string.device_title));
					} else if( fields[2].equals("2") ) {
						return (fields[3].equals("1")) ? (getString(R.string.warning)+getString(R.string.upper)) : (getString(R.string.warning)+getString(R.string.lower));
					}
				}
				else if( fields[1].equals("11") && fields.length >= 3 ) {
					return getString(R.string.temperature_alert)+fields[2]+"℃";
				}
				else if( fields[1].equals("12") && fields.length >= 3 ) {
					return getString(R.string.sensor_alarm);
				}
				
			}
			
		}
			
		return "";
	}
	
	class RecentMsgItem {
		String user;
		String nick;
		String content;
		String Command;
		long time;
	}
	
	class RecentMsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ( mMsg == null ) ? 0 : mMsg.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			return (mMsg == null || position < 0 || position >= mMsg.size() ) ? null : mMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// A position outside mMsg returns a null view.
			if( position >= 0 && mMsg != null && position < mMsg.size() ) {
				boolean align_left = true;
				boolean isNotify = false;
				RecentMsgItem item = mMsg.get(position);

				// The right-hand layout needs a non-null Command as well as a user equal to the
				// account.
				if( item != null && item.Command != null && item.user != null && item.user.equals(mStrAccount)) {
					align_left = false;
				}

				// An empty user marks a device notification, which is always drawn on the left.
				if( item != null && item.user != null && item.user.length() == 0)
					isNotify = true;

				// Because && binds tighter than ||, a notification row takes the left layout
				// whatever the other flags say. A new view is inflated for every row; convertView
				// is never reused.
				if( mInflater != null && align_left == true || isNotify == true ) {
					convertView = mInflater.inflate(R.layout.msg_item_left, null);
				}

				else if( mInflater != null && align_left == false ) {
					convertView = mInflater.inflate(R.layout.msg_item_right, null);
				}

				//载入头像
				CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
				if( avatar != null ) {
					if( align_left == false ) {
						avatar.setImageResource(R.drawable.default230);
					} else {
						if( isNotify == false ) {
							avatar.setImageResource(R.drawable.default230);
						} else {
								avatar.setImageResource(R.drawable.ic_logo);
						}
					}
				}

				TextView Nick = (TextView) convertView.findViewById(R.id.nickname);
				if( Nick != null ) {
					if( align_left == false ) {
						// Own messages get a fixed label instead of the account name.
						Nick.setText("我");
					} else {
						if( isNotify == false ) {
							Nick.setText(item.user);
						} else {
							Nick.setText("设备");
						}
					}
				}

				TextView TimeTv = (TextView) convertView.findViewById(R.id.time);
				if( TimeTv != null ) {
					// Rows show the time formatted by getTime and the parsed command text, not the
					// raw content.
					TimeTv.setText(getTime(item.time));
				}

				TextView MsgTv = (TextView) convertView.findViewById(R.id.msg_title);
				if( MsgTv != null )	{
					MsgTv.setText(item.Command);
				}
				view = convertView;
			}


			return view;
		}
		
	}

}
