/*
 * Shows the stored message history of one device, picked by the "host_mac" argument, as a
 * chat-style list. ParseMessage reads the items from ClientPreference for that MAC and turns each
 * raw "#"-separated content string into display text with ParseCommand. RecentMsgAdapter then
 * draws each item on the left or right, depending on whether its sender equals the current
 * account. The fragment registers with HomeServerSocket and ClientPreference in onAttach and
 * unregisters in onDetach. Unread-count callbacks are posted to mHandler, which reloads the list
 * through showRecent, and the clear icon wipes the stored history after a confirm dialog.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.bean.RecentMsgItem;
import com.calretec.smarthome.bean.TerminalInfo;
import com.calretec.smarthome.utils.CommandResult;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Switch;
import com.calretec.smarthome.utils.Warning;
import com.calretec.smarthome.widget.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MsgMgrFragment extends BaseFragment implements
		IDeviceInfoCallBack,ClientPreference.IUnreadCountCb {
	private View mRootView = null;
	private ListView mList = null;
	/**
	 * Shown in place of the list whenever mMsg is null or empty.
	 */
	private TextView BlankView =null;
	/**
	 * Created once and kept across view re-creation, so a later onCreateView only notifies it.
	 */
	RecentMsgAdapter mAdapter = null;
	LayoutInflater  mInflater = null;
	
	/**
	 * Taken from the "host_mac" argument; the device callbacks below refresh the list only when it
	 * is exactly 12 characters long.
	 */
	String mStrMac = null;
	String mstrName = null;
	boolean isHidden = false;
	Button recentBtn = null;
	String mStrAccount;
	/**
	 * While true, getMessage returns "" for a null result instead of building notification text.
	 */
	boolean isShowCmdResult = true;
	/**
	 * Cached dialog; both buttons dismiss it and set it to null, so the next tap builds a fresh
	 * one.
	 */
	private AlertDialog mDeleteDialog  = null;

	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Must be paired with removeCallback in onDetach, or the socket keeps calling into a
		// detached fragment.
		HomeServerSocket.getInstance().addCallback(this);
		
		// Unread-count changes arrive through updateUnreadCount, which reloads the history.
		ClientPreference.getInstance(mActivity).addUnreadCb(this);
		

	}

	@Override
	public void onDetach() {
		super.onDetach();

		HomeServerSocket.getInstance().removeCallback(this);
		ClientPreference.getInstance(mActivity).removeUnReadCb(this);
		
		mActivity.hideAddTv();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// With no container there is nothing to attach to, so inflation and data loading are
		// skipped.
		if (container == null) {
			return null;
		}

		// Read on every view creation; the adapter compares each item's user against it to decide
		// which messages are "mine".
		mStrAccount = ClientPreference.getInstance(mActivity).getCurrentAccount();
		
		// The root view is inflated only once and reused when the fragment's view is recreated.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_msg_mgr, container,
					false);
		}

		// Order matters: initActionBar disables the clear icon first, then ParseMessage inside
		// initDatas enables it if any messages exist.
		initActionBar();
		initDatas();
		recentBtn = (Button)mRootView.findViewById(R.id.recent_msg_btn);
		if(recentBtn != null)
		  recentBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		return mRootView;
	}
	
	@Override
	public void onHide() {
		isHidden = true;
		
	}

	private void initActionBar() {

		// isHide comes from BaseFragment and is separate from isHidden; the action bar is set up
		// only when the activity exists and that flag is false.
		if (mActivity != null && !isHide) {
			mActivity.setAddIcon(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDeleteConfirm();

				}
			}, R.drawable.clear);
			
			mActivity.enableAddIconBtn(false, R.drawable.clear_disabled);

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
	
	void showDeleteConfirm(){
		// Reuses the dialog if one was built and not yet dismissed through its buttons.
		if(mDeleteDialog != null){
			mDeleteDialog.show();
		}else{
			// Any exception while building or showing the dialog is swallowed, so a failure just
			// shows nothing.
			try
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				String strTitle = getString(R.string.del_all_msg);
				dialog.setMessage(strTitle);
				dialog.setTitle(getString(R.string.clear_msg));

				dialog.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (mDeleteDialog != null)
						{
							mDeleteDialog.dismiss();
							mDeleteDialog = null;
						}
					}
				});

				dialog.setPositiveButton(getString(R.string.yes), new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (mDeleteDialog != null)
						{
							mDeleteDialog.dismiss();
							mDeleteDialog = null;
						}

						// Runs after the dialog reference is cleared, and clearAllMsg leaves the
						// screen.
						clearAllMsg();

					}
				});
				mDeleteDialog = dialog.create();

				mDeleteDialog.show();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	void clearAllMsg(){
		// Deletes the stored history for this MAC, then goes back, so the list is not redrawn.
		ClientPreference.getInstance(mActivity).clearRecentMsg(mStrMac);
		mActivity.back();
	}

	void initDatas() {

		// The history is loaded only when arguments exist; the string passed to ParseMessage is
		// ignored. Without arguments mMsg keeps its earlier value, which may be null.
		if (getArguments() != null) {
			mStrMac = getArguments().getString("host_mac");
			mstrName = getArguments().getString("host_name");
			
			ParseMessage("");
		}
		
		// 根据mStrMac 读取数据

		mList = (ListView) mRootView.findViewById(R.id.lv_message);
		BlankView = (TextView)mRootView.findViewById(R.id.no_license);
		if (mList != null) {

			// A recreated view reuses the same ListView through mRootView, so an existing adapter
			// only needs a refresh.
			if (mAdapter == null) {
				mAdapter = new RecentMsgAdapter();

				if (mAdapter != null) {
					mList.setAdapter(mAdapter);
				}

			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
		if(mMsg != null && mMsg.size() > 0){
			if(mList != null)
				mList.setVisibility(View.VISIBLE);
			
			if(BlankView != null)
				BlankView.setVisibility(View.GONE);
			
			// Deferred by 100 ms through mHandler, then jumps to the newest (last) item; with 5
			// messages it selects index 4.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (mList != null)
					{
						mList.setSelection(mMsg.size() - 1);
					}
				}
			}, 100);
		}else{
			if(mList != null)
				mList.setVisibility(View.GONE);
			
			if(BlankView != null)
				BlankView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads mMsg directly, so a list replaced by ParseMessage appears on the next
	 * notifyDataSetChanged.
	 */
	class RecentMsgAdapter extends BaseAdapter {

		public int getCount() {
			return mMsg == null ? 0 : mMsg.size();
		}

		public Object getItem(int position) {
			// Returns null for positions out of range instead of throwing.
			if (mMsg == null || position < 0 || position >= mMsg.size()) {
				return null;
			}
			return mMsg.get(position);
		}

		/**
		 * Ids are plain positions, so they change when the list is reloaded.
		 */
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns no view for out-of-range positions or a null list.
			if (position >= 0 && mMsg != null && position < mMsg.size()) {
				boolean align_left = true;
				boolean isNotify = false;
				RecentMsgItem info = mMsg.get(position);

				// An item goes on the right only when it has parsed Command text and its user
				// equals the current account; everything else stays on the left.
				if (info != null && info.Command != null && info.user != null) {
					if (info.user.equals(mStrAccount)) {
						align_left = false;
					}
				}
				
				// An empty user marks a system notification, which is always drawn with the left
				// layout.
				if(info != null && info.user != null){
					if(info.user.length() ==0)
					{
						isNotify = true;
					}
				}
				

				// Evaluates as (mInflater != null && align_left) || isNotify. A new row is
				// inflated for every call, and convertView is not recycled.
				if ((mInflater != null) && align_left || isNotify == true) {
					convertView = mInflater.inflate(R.layout.msg_item_left,
							null);
				} else if ((mInflater != null) && !align_left) {
					convertView = mInflater.inflate(R.layout.msg_item_right,
							null);
				}
				
				CircleImageView avatar = (CircleImageView)convertView.findViewById(R.id.avatar);
				if(avatar != null){
					// Right-side rows get the user icon; left-side rows get default230 whether or
					// not they are notifications.
					if(!align_left){    //right user
						avatar.setImageResource(R.drawable.user_icon);
					}else{    //left device
						if(!isNotify){
							avatar.setImageResource(R.drawable.default230);
						}else{
							avatar.setImageResource(R.drawable.default230);
						}
					}
				}
				
				TextView Nick = (TextView)convertView.findViewById(R.id.nickname);
				if(Nick != null){
					// Right rows say "me"; device rows use host_name, falling back to
					// msg_deivce_title when it is empty, and notifications always use that title.
					if(!align_left){
						Nick.setText(mActivity.getString(R.string.me));
					}else{
						if(!isNotify){
							String strNick = mstrName;
							if(strNick == null || strNick.length() == 0)
								Nick.setText(mActivity.getString(R.string.msg_deivce_title));
							else
								Nick.setText(strNick);
						}else{
							Nick.setText(mActivity.getString(R.string.msg_deivce_title));
						}
					}
				}
				
				TextView TimeTv = (TextView)convertView.findViewById(R.id.msg_time);
				if(TimeTv != null){
					// Formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
					TimeTv.setText(getTime(info.time));
				}

				TextView MsgTv = (TextView) convertView
						.findViewById(R.id.msg_title);
				if (MsgTv != null) {
					// Shows the text ParseMessage derived from content, not the raw content
					// itself.
					MsgTv.setText(info.Command);
				}

				return convertView;
			}
			return null;
		}

	}

	@Override
	public String toString() {

		// Returns the fully qualified class name, com.calretec.smarthome.fragment.MsgMgrFragment.
		return MsgMgrFragment.class.getName();
	}

	@Override
	public void updateDevices(ServerResult result) {
	    // Does not reload from storage; it only redraws the current mMsg and toggles list or blank
	    // view. The result argument is ignored.
	    if(mStrMac != null && mStrMac.length() == 12)
	    {
	    	if(mAdapter != null)
	    		mAdapter.notifyDataSetChanged();
	    	
	    	if(mMsg != null && mMsg.size() > 0){
	    		if(mList != null)
	    			mList.setVisibility(View.VISIBLE);
	    		
	    		if(BlankView != null)
	    			BlankView.setVisibility(View.GONE);
	    	}else{
	    		if(mList != null)
	    			mList.setVisibility(View.GONE);
	    		
	    		if(BlankView != null)
	    			BlankView.setVisibility(View.VISIBLE);
	    	}
	    }
		

	}

	@Override
	public void notifyDevices(String strMac, Notify notify) {
		// Same redraw as updateDevices; strMac and notify are ignored, so a notification from any
		// device triggers it.
		if(mStrMac != null && mStrMac.length() == 12)
		{
		    if(mAdapter != null)
		    	mAdapter.notifyDataSetChanged();
		    
		    if(mMsg != null && mMsg.size() > 0){
				if(mList != null)
					mList.setVisibility(View.VISIBLE);
				
				if(BlankView != null)
					BlankView.setVisibility(View.GONE);
			}else{
				if(mList != null)
					mList.setVisibility(View.GONE);
				
				if(BlankView != null)
					BlankView.setVisibility(View.VISIBLE);
			}

		}

	}
	
	
	String getTime(ServerResult info)
	{
		SimpleDateFormat sdf ;
		Date date = null;
		// getTime() is treated as milliseconds since the epoch; a null info throws here, outside
		// the try.
		date = new Date(info.getTime());
		
		// Fixed placeholder, returned only if formatting throws.
		String strTime="2016-10-18 10:00:00";
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			strTime = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strTime;
	}
	
	
	/**
	 * For each command, id 1 appends the open or close text plus the device title and ";". For
	 * example, params 1 then 0 give "open device;close device;" in localized words. A param other
	 * than 0 or 1 appends just ";", and other ids append nothing.
	 */
	String getMessage(ServerResult info)
	{
		if(info != null)
		{
			if(info.getCommand() != null)
			{
				CommandResult[] cmds = info.getCommand();
				if(cmds != null)
				{
					StringBuilder sb = new StringBuilder();
					for(int i=0;i<cmds.length;++i)
					{
						int cmdid = cmds[i].getId();
						switch(cmdid)
						{
						case 1:
						{
							if(cmds[i].getParam()==1)
							{
								sb.append(mActivity.getString(R.string.text_default_state_open));
								sb.append(mActivity.getString(R.string.device_title));
							}
							else if(cmds[i].getParam()==0)
							{
								sb.append(mActivity.getString(R.string.text_default_state_close));
								sb.append(mActivity.getString(R.string.device_title));
							}
							sb.append(";");
						}
						// Case 1 falls through to here and stops, so nothing more is appended.
						case 2:
							break;
						case 3:
							break;
						case 4:
							break;
						default:
							break;
						}
					}
					return sb.toString();
				}
			}
		}else{
			// A null result yields "" while isShowCmdResult is true; otherwise text is built from
			// a newly constructed Notify.
			if(isShowCmdResult)
				return "";
			Notify notify = new Notify();
			if(notify != null)
			{
				if(notify.getSwitchor() != null)
				{
					Switch[] switchs = notify.getSwitchor();
					StringBuilder sb = new StringBuilder();
					for(int i=0;i<switchs.length;++i)
					{
						// Each switch entry becomes "reason - current status open/close;"; an
						// unknown event id leaves the reason empty but still appends the status
						// part.
						int cmdid = switchs[i].getEvent_id();
						switch(cmdid)
						{
						case 1:
						{
							sb.append(mActivity.getString(R.string.state_change_for_manual));
							
						}
							break;
						case 2:
						{
							sb.append(mActivity.getString(R.string.state_change_for_temperature));
						}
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
						sb.append(" - ");
						sb.append(mActivity.getString(R.string.current_status));
						sb.append(" ");
						if(switchs[i].getState()==1)
						{
							sb.append(mActivity.getString(R.string.text_default_state_open));
						}
						else if(switchs[i].getState()==0)
						{
							sb.append(mActivity.getString(R.string.text_default_state_close));
						}
						sb.append(";");
					}
					return sb.toString();
				}
				else if(notify.getWarning() != null)
				{
					Warning[] warnings = notify.getWarning();
					StringBuilder sb = new StringBuilder();
					for(int i=0;i<warnings.length;++i)
					{
						// Each warning becomes "name - time type-text"; warnings are concatenated
						// with no separator between them.
						byte type = warnings[i].getType();
						byte id = warnings[i].getId();
						String strTime = warnings[i].getTime();
						String sensor_name = getSensorNameById(id);
						sb.append(sensor_name);
						sb.append(" - ");
						sb.append(strTime);
						sb.append(" ");
						switch(type)
						{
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
					
				}
			}
		}
		return "";
	}

	/**
	 * Always returns "", so each warning text starts with " - ".
	 */
	String getSensorNameById(byte id)
	{
		return "";
	}
	/**
	 * time is milliseconds since the epoch, formatted like the ServerResult overload with the same
	 * fallback string.
	 */
	String getTime(long time) {
		SimpleDateFormat sdf;
		Date date = null;
		date = new Date(time);

		String strTime = "2016-10-18 10:00:00";
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			strTime = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strTime;
	}
	void getRecentMsg(){
	}
	
	void showRecent(String strMsg){
		// Runs only while the fragment is visible to the user; strMsg is ignored, and the history
		// is re-read from storage.
		if(!getUserVisibleHint())
			return;
		ParseMessage("");
		
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		
		// Switches to the list when it has items, but never switches back to the blank view when
		// it is empty.
		if(mMsg != null && mMsg.size() > 0){
			if(mList != null)
				mList.setVisibility(View.VISIBLE);
			
			if(BlankView != null)
				BlankView.setVisibility(View.GONE);
		}
		
		// Scrolls even when the list is empty, which selects position -1.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mList != null)
				{
					mList.setSelection(mMsg.size() - 1);
				}
			}
		}, 100);
	}
	
	
	/**
	 * GOT_RECENT_MSG reloads the list, GET_RECENT_MSG_FAIL shows an error message, and any other
	 * what value is ignored.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg != null){
				if(msg.what == Constants.MSG.GOT_RECENT_MSG){
					showRecent((String)msg.obj);
				}else if(msg.what == Constants.MSG.GET_RECENT_MSG_FAIL){
					showFailureGetRecentMsg();
				}
				
			}
		}
		
	};
	
	void showFailureGetRecentMsg(){
		if(mActivity != null)
	       mActivity.showAppMsg(R.string.get_recent_fail, 200);
	}
	
	/**
	 * Shared by the adapter, ParseMessage, showRecent and the device callbacks; it stays null
	 * until ParseMessage first runs.
	 */
	ArrayList<RecentMsgItem> mMsg =  null;
	void ParseMessage(String strRecent){
		if(mMsg != null)
			mMsg.clear();
		// Replaces the list with the stored items for mStrMac, then fills each item's Command from
		// its content.
		mMsg = ClientPreference.getInstance(mActivity).ReadRecentMsg(mStrMac);
		if(mMsg != null && mMsg.size() >0){  //parse msg
			for(int i=0;i<mMsg.size();++i){
				mMsg.get(i).Command = ParseCommand(mMsg.get(i).content);
			}
		}
		
		// Reads size() without a null check, so ReadRecentMsg must return a list, even an empty
		// one. The clear icon is enabled only when messages exist.
		if(mMsg.size() == 0)
			mActivity.enableAddIconBtn(false, R.drawable.clear_disabled);
		else
			mActivity.enableAddIconBtn(true, R.drawable.clear);
	}
	
	/**
	 * Content has the form "x#type#value[#extra]": fields[0] is ignored, and fewer than 3 fields
	 * give "". For example, "a#0#1" gives the login text, and an unknown type also gives "".
	 */
	String ParseCommand(String strContent){
		if(strContent != null){
			String[] fields = strContent.split("#");
			if(fields == null || fields.length < 3)
				return "";
			
			if(fields[1].equals("0")){   //login or logout
				return fields[2].equals("1")?(mActivity.getString(R.string.btn_login)): mActivity.getString(R.string.logout);

			}else if(fields[1].equals("1")){
				if(fields[2].equals("1")){  //开机
					return mActivity.getString(R.string.msg_device_on);
				}else if(fields[2].equals("0")){
					return mActivity.getString(R.string.msg_device_off);
				}else if(fields[2].equals("2")){
					return mActivity.getString(R.string.msg_app_power_off);
				}else if(fields[2].equals("3")){
					return mActivity.getString(R.string.msg_app_power_on);
				}
			}else if(fields[1].equals("2")){
				
				// Always true after the guard above; only the optional fourth field is really
				// checked.
				if(fields.length >= 3){
					if(fields[2].equals("1")){
						if(fields.length>=4){
							if(fields[3].equals("1")){
								return mActivity.getString(R.string.on)+mActivity.getString(R.string.device_title);
							}else{
								return mActivity.getString(R.string.off)+mActivity.getString(R.string.device_title);
							}
						}else{
							// When the fourth field is missing, subtype 1 falls back to the off
							// text, just as a value other than "1" would.
							return mActivity.getString(R.string.off)+mActivity.getString(R.string.device_title);
						}
					}else if(fields[2].equals("2")){
						if(fields.length>=4){
							if(fields[3].equals("1")){
								return mActivity.getString(R.string.warning)+mActivity.getString(R.string.upper);
							}else{
								return mActivity.getString(R.string.warning)+mActivity.getString(R.string.lower);
							}
						}else{
							return mActivity.getString(R.string.warning)+mActivity.getString(R.string.lower);
						}
					}
				}
			}else if(fields[1].equals("10")){   //延时通知
				if(fields.length >= 3){
					if(fields[2].equals("0")){  //设备延时关闭，状态由开到关
						return mActivity.getString(R.string.delay_msg_off);
					}else{  //设备延时打开，状态由关到开
						return mActivity.getString(R.string.delay_msg_on);
					}
				}
			}else if(fields[1].equals("11")){   //温度 开机
				if(fields.length >= 3){
					// For example, "a#11#30" gives the temperature-on text + " 30" + the degree
					// string.
					return mActivity.getString(R.string.msg_device_on_by_temperature)+" "+fields[2]+mActivity.getString(R.string.degree);
				}
			}else if(fields[1].equals("12")){  //传感器
				if(fields.length >= 3){
					String strTerminal = "";
					// "&Door&" is shown as " 'Door' ". Otherwise the field is an index, defaulting
					// to 1 if it cannot be parsed, which is matched against the device's
					// terminals, and the name is quoted.
					if(fields[2].startsWith("&") && fields[2].endsWith("&")){
						strTerminal = " " + fields[2].replace('&', '\'')+" ";
					}else{
						
						int id = 1;
						try{
							id = Integer.parseInt(fields[2]);
						}catch(Exception e){
							
						}
						TerminalInfo[] terminals = ClientPreference.getInstance(mActivity).getTerminals(mStrMac);
						if(terminals != null && terminals.length > 0){
							for(int i=0;i<terminals.length;i++){
								if(terminals[i].index == id){
									strTerminal = "\""+terminals[i].strName+"\"";
									break;
								}
							}
						}
					}
					// A CN locale puts the sensor name before the alarm text; other locales put it
					// after sensor_alarm_title.
					if(mActivity.getResources().getConfiguration().locale.getCountry().equals("CN"))
					    return strTerminal+mActivity.getString(R.string.msg_sensor_title)+mActivity.getString(R.string.msg_alarm_title)+"!";
					else{
						return mActivity.getString(R.string.sensor_alarm_title)+strTerminal+"!";
					}
				}
			}
			
			else if(fields[1].equals("13")){
				if(fields.length >= 3){
					return mActivity.getString(R.string.msg_device_resume_by_temperature)+" "+fields[2]+mActivity.getString(R.string.degree);
				}
			}
			else if(fields[1].equals("14")){   //温度变化控制设备
				if(fields.length >= 3){
					return fields[2].equals("1")?mActivity.getString(R.string.temperature_cfg_power_on):mActivity.getString(R.string.temperature_cfg_power_off);
				}
			}else if(fields[1].equals("15")){   //schedule设置开关
				if(fields.length >= 3){
					return fields[2].equals("1")?mActivity.getString(R.string.schedule_power_on):mActivity.getString(R.string.schedule_power_off);
				}
			}else if(fields[1].equals("16")){
				if(fields.length >= 3){
					return mActivity.getString(R.string.device_offline);
				}
			}else if(fields[1].equals("17")){
				if(fields.length >= 3){
					String strTerminal = "";
					try{
						int sensor_id = Integer.parseInt(fields[2]);
						// Only ids 0–9 are looked up; an id that cannot be parsed or has no match
						// leaves the name empty.
						if(sensor_id >= 0 && sensor_id < 10) {
							TerminalInfo[] terminals = ClientPreference.getInstance(mActivity).getTerminals(mStrMac);
							if(terminals != null && terminals.length > 0){
								for(int i=0;i<terminals.length;i++){
								     if(terminals[i].index == sensor_id){
								        strTerminal = " \""+terminals[i].strName+"\"";	
								        break;
								     }
								}
							}
						}
					}catch(Exception e){
						
					}
					
					// CN and other locales put the name first; SL puts it after powerless_title
					// and appends a fixed suffix.
					if(mActivity.getResources().getConfiguration().locale.getCountry().equals("CN"))
					    return strTerminal+mActivity.getString(R.string.powerless_title);
					else{
						if(mActivity.getResources().getConfiguration().locale.getCountry().equals("SL"))
						    return mActivity.getString(R.string.powerless_title)+strTerminal+" je nizka.";
						else
							return strTerminal+mActivity.getString(R.string.powerless_title);
						
					}
				}
			}
			
		}
		
		return "";
	}

	@Override
	public void updateOffline() {
		// Adds the offline suffix to the title only while the fragment is visible.
		if(getUserVisibleHint())
			mActivity.setLeftTitle(getString(R.string.msg_mgr)+getString(R.string.phone_offline));
	}

	@Override
	public void updateDeviceOnline(String strMac, boolean isON) {
		// Ignores online changes of other devices; the title is restored or marked offline only
		// for this MAC.
		if((strMac != null) && strMac.equals(mStrMac)){
			if(getUserVisibleHint()){
				if (isON)   //device on
				{
					mActivity.setLeftTitle(getString(R.string.msg_mgr));
				}
				else{
					mActivity.setLeftTitle(getString(R.string.msg_mgr)+getString(R.string.device_offline));
				}
			}
			
		}
	}

	@Override
	public void updateStatus(String strMac, int temperature, boolean isMonitor) {
		
	}

	@Override
	public String getDeviceMac() {
		return mStrMac;
	}

	
	@Override
	public void updateUnreadCount() {
		// Posted rather than called directly, so showRecent runs on the thread of mHandler's
		// looper.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showRecent("");
			}
		});
		
	}

	@Override
	public String getFollowedMac() {
		return mStrMac;
	}
}
