/*
 * Shows and changes the alarm settings of one home host, identified by the MAC passed in the
 * fragment arguments: arming on or off, light warning, beep warning with a duration, a fixed
 * ten-row list of paired sensors, and pairing or removing a remote control. Settings are read from
 * the DeviceInfo that the HomeServerSocket singleton caches for the MAC, and clicks write to that
 * cache before sending the matching set command. Sensor rows are built from the terminals
 * ClientPreference stores for the host. Pair and delete requests pass this fragment as the
 * callback, and the callbacks post their UI work to mHandler. action_sensor_id and mSensorName
 * carry the pending request from the click to its callback, and a successful slot change starts
 * HomeUtils.autoLogin, whose LOGIN_MSG rebuilds the list from the stored hosts.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.HostInfo;
import com.calretec.smarthome.bean.TerminalInfo;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WarningFragment extends BaseFragment implements HomeServerSocket.IPairSensorCallBack , HomeServerSocket.iSyncModuleCallBack
{
	/**
	 * Inflated once and then returned again on later onCreateView calls, so the same view tree and
	 * its fields outlive a detached view.
	 */
	private View 	mRootView = null;
	ImageView		mTurnOn = null;
	ImageView		mTurnOff = null;
	TextView		mLightWarningOn = null;
	TextView		mLightWarningOff = null;
	ImageView		mBeepOn = null;
	ImageView		mBeepOff = null;
	ListView		mSensorList = null;
	/**
	 * Replaced by a freshly built adapter whenever the stored terminals are reloaded, so a
	 * reference held elsewhere can go stale.
	 */
	SensorListAdapter mAdapter = null;
	/**
	 * The open delete confirmation; both of its buttons null it, and showDeleteConfirm uses that
	 * to decide whether to reuse it or build a new one.
	 */
	private AlertDialog		mDeleteDialog = null;
	/**
	 * Both flags are set when a delete is sent (true, false) and flipped by the success callback,
	 * so the success message shows once per request.
	 */
	boolean			has_del_sensor_action = false;
    boolean         has_show_del_msg = false;
	Button			mPair_ctrls = null;
	Button			mDel_ctrls = null;
	/**
	 * Host id that ClientPreference maps to deviceMac; it is sent with every sensor pair and
	 * delete and used for local terminal deletes.
	 */
	int				host_id = 0;
	boolean			mIsMonitor = false;
	/**
	 * Local copies of the cached warning flags; the on/off checkbox pairs are drawn from them, and
	 * the click handlers compare against them.
	 */
	boolean			mBeepWarningIsOn = false;
	private  String deviceName = "";
	private  String deviceMac = "";
	private  String mSensorName ="";
	/**
	 * Pending request: -1 when idle, 1 to 10 after addSensor (row + 1), 0 to 9 after a single-row
	 * delete (the row itself), 33 after remove-all. Callbacks read it to choose follow-up work and
	 * then reset it to -1.
	 */
	private  int	action_sensor_id = -1;
	EditText		mBeepDuration = null;
	Button			mRemoveAll = null;
	Button			mSaveBeepBtn = null;
	/**
	 * One progress dialog shared by sensor pairing, remote pairing and deletion; every result
	 * callback dismisses it and sets it to null.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Reads the arguments only while deviceMac is still empty, so a later attach keeps the MAC
	 * already known. It then registers for module sync and asks for module 3 of this MAC, which
	 * SyncModule later answers. A missing "dev_mac" key leaves deviceMac null, and then no sync is
	 * requested.
	 */
	@Deprecated
	@Override 
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		if (deviceMac == null || deviceMac.length() == 0)
		{
			Bundle bt = this.getArguments();
			if (bt != null)
			{
				deviceName = bt.getString("device_name");
				deviceMac  = bt.getString("dev_mac");
			}
		}
		
		// Registered before the request is sent, so a reply that comes back at once still reaches
		// this fragment.
		HomeServerSocket.getInstance().setSyncModuleCallBack(this);
		if (deviceMac != null && deviceMac.length()>0) {
			HomeServerSocket.getInstance().syncModule(deviceMac, 3);
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without a parent container nothing is drawn, so no view is built.
		if (container == null)
		{
		    return null;
		}

		// The layout and arguments are handled only on the first call. The code below runs on
		// every call, so the flags and listeners are refreshed against the current cache even when
		// the root view is reused.
		if (mRootView == null)
		{
			// Slovenian uses its own layout
			String language = ClientPreference.getInstance(mActivity).getCurrentLanguage();
			 String locale  = Locale.getDefault().getLanguage();
            if (language.equals("SL") || language.equals("sl") || locale.equals("sl"))
            {
				mRootView = inflater.inflate(R.layout.warning_fragment_sl, container, false);
			}
			else
			{
				mRootView = inflater.inflate(R.layout.warning_fragment, container, false);
			}
			Bundle bt = this.getArguments();
			if (bt != null)
			{
				deviceName = bt.getString("device_name");
				deviceMac  = bt.getString("dev_mac");
			}
		}

		// When no DeviceInfo is cached, the flags keep their previous values (false on first use),
		// and the checkboxes are drawn from those.
		DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
		if (info != null)
		{
			mIsMonitor = info.getWarningParam().isMonitor;
			mBeepWarningIsOn = info.getWarningParam().BeepWarningIsON;
		}
		host_id = ClientPreference.getInstance(getActivity()).getHostId(deviceMac);
		initViews(mRootView);
		initActionBar();
		return mRootView;
	}
	
	private void initActionBar()
	{
	    if (mActivity != null && !isHide)
	    {
	        mActivity.hideAddTv();
            mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (mActivity != null)
                    {
                        mActivity.back();
                    }
                }});
            
            mActivity.setLeftTitle(getString(R.string.warning_title));
            mActivity.setPageIcon(R.drawable.warning_titlebar);
	    }
	}
	
	/**
	 * Looks up every control by id and skips any that the chosen layout lacks, so the Slovenian
	 * and default layouts may differ in which controls they contain. Order matters: mRemoveAll
	 * must be found before the adapter is built, because the adapter constructor enables it.
	 */
	private void initViews(View layout)
	{
		mTurnOn = (ImageView)layout.findViewById(R.id.defence_checkbox);
		if (mTurnOn != null)
		{
			if (mIsMonitor)
			{
				mTurnOn.setImageResource(R.drawable.checked_checkbox);
			}
			else
			{
				mTurnOn.setImageResource(R.drawable.unchecked_checkbox);
			}
			
			// Acts only on an off-to-on change; a click on an already checked box sends nothing.
			// The cached DeviceInfo is updated before the command so SyncModule and later screens
			// read the new value.
			mTurnOn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (mIsMonitor == false)
					{
						mIsMonitor = true;
						mTurnOn.setImageResource(R.drawable.checked_checkbox);
						mTurnOff.setImageResource(R.drawable.unchecked_checkbox);
						if (HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null)
						{
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam().isMonitor = mIsMonitor;
						}
						HomeServerSocket.getInstance().setMonitorWarning(deviceMac, mIsMonitor);
					}
				}});
		}
		
		mTurnOff = (ImageView)layout.findViewById(R.id.undefence_checkbox);
		if (mTurnOff != null)
		{
			if (mIsMonitor)
			{
				mTurnOff.setImageResource(R.drawable.unchecked_checkbox);
			}
			else
			{
				mTurnOff.setImageResource(R.drawable.checked_checkbox);
			}
			
			// Mirror of the arming handler for the on-to-off change.
			mTurnOff.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (mIsMonitor)
					{
						mIsMonitor = false;
						mTurnOff.setImageResource(R.drawable.checked_checkbox);
						mTurnOn.setImageResource(R.drawable.unchecked_checkbox);
						if (HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null)
						{
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam().isMonitor = mIsMonitor;
						}
						HomeServerSocket.getInstance().setMonitorWarning(deviceMac, mIsMonitor);
					}
				}});
		}
		
		mLightWarningOn = (TextView)layout.findViewById(R.id.turn_on_lightwarning);
		if (mLightWarningOn != null)
		{
			// Light warning keeps no checkbox state here. Each click sets the cached flag and
			// sends the command, but only when a DeviceInfo is cached for this MAC; otherwise the
			// click is ignored.
			mLightWarningOn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null)
					{
						HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam().LightWarningIsOn = true;
						HomeServerSocket.getInstance().setLightWarning(deviceMac, true);
					}
				}});
		}
		
		mLightWarningOff = (TextView)layout.findViewById(R.id.turn_off_lightwarning);
		if (mLightWarningOff != null)
		{
			mLightWarningOff.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null) 
					{
						HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam().LightWarningIsOn = false;
						HomeServerSocket.getInstance().setLightWarning(deviceMac, false);	
					}
				}});
		}
		
		mBeepOn = (ImageView)layout.findViewById(R.id.beep_warning_on);
		if (mBeepOn != null)
		{
			if (mBeepWarningIsOn)
			{
				mBeepOn.setImageResource(R.drawable.checked_checkbox);
			}
			else
			{
				mBeepOn.setImageResource(R.drawable.unchecked_checkbox);
			}
			
			// Turning the beep on needs a whole-number duration, because setBeepWarning carries
			// one. For example, "30" is saved as text to preferences and sent as 30, while "abc"
			// or " 30" fails parseInt and returns without any message or change.
			mBeepOn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					if (mBeepWarningIsOn || mBeepDuration == null) return;
					
					String strDuration = mBeepDuration.getText().toString();
					int value = 0;
					try 
					{
						value = Integer.parseInt(strDuration);
					} 
					catch (Exception e) 
					{
						return;
					}
					
					ClientPreference.getInstance(mActivity).setBeepDuration(deviceMac, strDuration);
					mBeepWarningIsOn = true;
					mBeepOn.setImageResource(R.drawable.checked_checkbox);
					mBeepOff.setImageResource(R.drawable.unchecked_checkbox);
					if (HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null &&
				        HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam() != null)
					{
					    HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam().BeepWarningIsON = true;
					}
					HomeServerSocket.getInstance().setBeepWarning(deviceMac, mBeepWarningIsOn, value);
				}});
		}
		
		mBeepOff = (ImageView)layout.findViewById(R.id.beep_warning_off);
		if (mBeepOff != null)
		{
			if (mBeepWarningIsOn)
			{
				mBeepOff.setImageResource(R.drawable.unchecked_checkbox);
			}
			else
			{
				mBeepOff.setImageResource(R.drawable.checked_checkbox);
			}
			
			mBeepOff.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
				    // Turning the beep off still parses the duration to send with the command; an
				    // invalid entry shows the duration hint and leaves the beep on.
				    if (!mBeepWarningIsOn || mBeepDuration == null) return;
					String strDuration = mBeepDuration.getText().toString();
					int value = 0;
					try 
					{
						value = Integer.parseInt(strDuration);
					} 
					catch (Exception e) 
					{
						mActivity.showAppMsg(R.string.beep_duration_hint, 200);
						return;
					}
					mBeepWarningIsOn = false;
					mBeepOff.setImageResource(R.drawable.checked_checkbox);
					mBeepOn.setImageResource(R.drawable.unchecked_checkbox);
					if (HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null)
					{
						HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam().BeepWarningIsON = false;
					}
					HomeServerSocket.getInstance().setBeepWarning(deviceMac, mBeepWarningIsOn, value);
				}});
		}
		
		mSaveBeepBtn = (Button)layout.findViewById(R.id.save_beep_blcok);
		if (mSaveBeepBtn != null)
		{
			// Sends the current on/off state with the newly typed duration, so the duration can
			// change without toggling the beep; invalid text only shows the hint.
			mSaveBeepBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					if (mBeepDuration != null)
					{
						String strDuration = mBeepDuration.getText().toString();
						int value = 0;
						try 
						{
							value = Integer.parseInt(strDuration);
						} 
						catch (Exception e) 
						{
							if (mActivity != null)
							{
								mActivity.showAppMsg(R.string.beep_duration_hint, 200);
							}
							return;
						}
						ClientPreference.getInstance(mActivity).setBeepDuration(deviceMac, strDuration);
						HomeServerSocket.getInstance().setBeepWarning(deviceMac, mBeepWarningIsOn, value);
					}
				}});
		}
		
		mPair_ctrls= (Button)layout.findViewById(R.id.match_controls);
		if (mPair_ctrls != null)
		{
			mPair_ctrls.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					addPairRemoteCtrl();
				}});
		}
		
		mDel_ctrls= (Button)layout.findViewById(R.id.remove_controls);
		if (mDel_ctrls != null)
		{
			mDel_ctrls.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					// The remote-control delete runs only after the user confirms in this dialog;
					// cancel does nothing.
					new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.confirm_to_del_remote_ctrl))
					                                  .setPositiveButton(mActivity.getString(R.string.done), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delPairRemoteCtrl();
                        }})
                                                      .setNegativeButton(mActivity.getString(R.string.cancel), null)
                                                      .show();
				}});
		}
		
		mRemoveAll = (Button)layout.findViewById(R.id.del_all_sensor);
		if (mRemoveAll != null)
		{
			mRemoveAll.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Uses the remove-all code rather than a row number; showDeleteConfirm builds
					// its title and request from that code.
					showDeleteConfirm(20);
				}});
		}
		
		mBeepDuration = (EditText)layout.findViewById(R.id.beep_duration);
		if (mBeepDuration != null)
		{
			// The duration saved in preferences is shown first, but the cached device value
			// overwrites it whenever a DeviceInfo exists. The saved text therefore only shows when
			// the device state is unknown.
			String savedDuration = ClientPreference.getInstance(mActivity).getBeepDuration(deviceMac);
			mBeepDuration.setText(savedDuration);
			DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
			if (info != null) 
			{
				int duration = info.getWarningParam().beep_duration;
				String strDuration = duration + "";
				mBeepDuration.setText(strDuration);
			}
		}
		mSensorList = (ListView)layout.findViewById(R.id.sensor_listview);
		if (mSensorList != null)
		{
			mAdapter = new SensorListAdapter();
			mSensorList.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Always presents ten rows. Rows 0 to 4 are warning sensors and 5 to 9 are emergency sensors,
	 * and a row shows the terminal whose index equals the row position, looked up through maps.
	 */
	public class SensorListAdapter extends BaseAdapter
	{
		/**
		 * mTerminals keeps every stored terminal and gives the count; maps finds a terminal by
		 * index. If two terminals share an index, both stay in the list, but only the later one is
		 * kept in the map and shown.
		 */
		ArrayList<TerminalInfo> mTerminals = null;
		Map<Integer , TerminalInfo> maps = null;
		/**
		 * Copies the terminals of the first stored host whose MAC equals deviceMac. It enables
		 * mRemoveAll when that host has terminals but never disables it, so with no terminals the
		 * button keeps whatever state it already had.
		 */
		public SensorListAdapter()
		{
			mTerminals = new ArrayList<TerminalInfo>();
			maps = new HashMap<Integer ,TerminalInfo>();
			HostInfo[] hosts = ClientPreference.getInstance(WarningFragment.this.getActivity()).getHosts();
			if (hosts != null && hosts.length > 0)
			{
				for (int i=0; i<hosts.length; i++)
				{
					if (hosts[i].strMac.equals(deviceMac))
					{
					    if(hosts[i].mTerminals.size()>0)
					    {
					        mRemoveAll.setEnabled(true);
					    }
						if (mTerminals != null)
						mTerminals.addAll(hosts[i].mTerminals);
						break;
					}
				}
			}
			
			for (int i=0; mTerminals != null && i<mTerminals.size(); ++i)
			{
				int index = mTerminals.get(i).index;
				if (maps != null)
				maps.put(index, mTerminals.get(i));
			}
		}
		
		public int getTerminalCount()
		{
			return mTerminals!=null?mTerminals.size():0;
		}
		
		public void  clear()
		{
			if (mTerminals != null)
			mTerminals.clear();
			if (maps != null)
			maps.clear();
		}
		
		/**
		 * Removes by index key and returns the removed terminal's id, or -1 for a negative or
		 * unknown index. For example, a terminal stored at index 3 with id 7 returns 7.
		 */
		public int  remove(int index)
		{
			int tid = -1;
			if (mTerminals == null || index < 0) return tid;
			TerminalInfo info = maps.get(index);
			if (info != null)
			{
				maps.remove(index);
				mTerminals.remove(info);
				tid = info.id;
			}
			return tid;
		}
		
		/**
		 * Index 0 or below is ignored, so nothing is added for row 0. The new terminal uses the
		 * index as its id as well, is stored in preferences under deviceName, and triggers a
		 * redraw.
		 */
		void add(int index, String strName)
		{
			if (index <= 0) return;
			
			TerminalInfo info = new TerminalInfo();
			info.id = index;
			info.index = index;
			info.strName = strName;
			
			if (mTerminals != null)
			{
				mTerminals.add(info);
				if (maps != null)
				maps.put(index, mTerminals.get(mTerminals.size()-1));
			}
			ClientPreference.getInstance(null).addTerminalByName(info.id, info.index, deviceName, strName, "");
			notifyDataSetChanged();
		}
		
		/**
		 * Removes only the first terminal with the given index, both here and from preferences for
		 * host_id, then redraws. An unknown index changes nothing.
		 */
		void del(int index)
		{
			for (int i=0;  mTerminals != null &&  i<mTerminals.size(); ++i)
			{
				if (mTerminals.get(i).index == index)
				{
					mTerminals.remove(i);
					if (maps != null)
					maps.remove(index);
					ClientPreference.getInstance(null).delTerminal(host_id, index);
					notifyDataSetChanged();
					break;
				}
			}
		}
		
		/**
		 * Fixed at ten so empty slots still appear as rows that can be filled; the terminal count
		 * does not affect it.
		 */
		@Override
		public int getCount() 
		{
			return 10;
		}

		/**
		 * Rows are drawn straight from maps in getView, so no item object is exposed.
		 */
		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Returns "" for ids outside 0 to 9, such as the remove-all code 20, and for empty rows.
		 */
		public String getSensorName(int id)
		{
			if (id < 0 || id >= 10) return "";
			
			if (mTerminals != null)
			{
				TerminalInfo info = maps.get(id);
				if (info != null) return info.strName;
			}
			
			return "";
		}
		
		/**
		 * Reused row views still carry the previous row's text, enabled state, tag and listener.
		 * Each branch therefore resets all of them, and the tag stores this row's position as text
		 * so the listener acts on the row currently shown.
		 */
		@Override
		public View getView(int  position, View convertView, ViewGroup parent) 
		{
		    if (convertView == null)
		    {
		        convertView = mActivity.getLayoutInflater().inflate(R.layout.sensor_item, null);
		    }
		    
			TextView  title = (TextView)convertView.findViewById(R.id.sensor_type_name);
			final EditText  sensor_name = (EditText)convertView.findViewById(R.id.sensor_name);
			ImageView del = (ImageView)convertView.findViewById(R.id.del_icon);
			if (title != null)
			{
				// first five slots are warning sensors, the rest emergency sensors
				if (position < 5)
				{
					title.setText(mActivity.getString(R.string.warning_sensor));
				}
				else
				{
					title.setText(mActivity.getString(R.string.emergent_sensor));
				}
			}
			
			TerminalInfo info = null ;
			if (mTerminals != null && maps != null)
			{
				info = maps.get(position);
			}
			
			// A filled row locks the name and turns the icon into delete. An empty row makes the
			// name editable and the icon into add, which pairs using position + 1; for example,
			// row 6 pairs as id 7.
			if (info != null)
			{ 
				sensor_name.setEnabled(false);
				sensor_name.setText(info.strName);
				del.setTag(position + "");
				del.setImageResource(R.drawable.discard);	
				
				del.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) 
					{
						
						String strIndex = (String)v.getTag();
						try 
						{
							// Tags that cannot be parsed, or that fall outside 0 to 9, are dropped
							// without any message.
							int id = Integer.parseInt(strIndex);
							if (id >= 0 && id <= 10-1)
							{
								delSensor(id, v);
							}
						} 
						catch (Exception e) 
						{
						}
					}});
			}
			else
			{
				sensor_name.setEnabled(true);
				del.setImageResource(R.drawable.add_icon);
				del.setTag(position + "");
				sensor_name.setText("");
				del.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
						String strIndex = (String)v.getTag();
						try 
						{
							int id = Integer.parseInt(strIndex);
							if (id < 0 || id > 10 - 1) return;
							String strName = sensor_name.getText().toString();
							// An empty name is rejected with a hint before any pairing request is
							// made.
							if (strName.length() == 0)
							{
								if (mActivity != null)
								{
									mActivity.showAppMsg(R.string.inputh_sensor_name, 200);
								}
								return;
							}
							addSensor(strName, id+1, v);
						} 
						catch (Exception e) 
						{
						}
					}});
			}
			return convertView;
		}
	}
	
	/**
	 * Stores the pending id and name for PairSensorSuccess, sends the pair request, then shows a
	 * progress dialog. The dialog is closed by a pair callback or by Back. The clicked view is
	 * disabled only while this method runs.
	 */
	void addSensor(String strName, int id, View v)
	{
	    action_sensor_id = id;
	    mSensorName  = strName;
	    v.setEnabled(false);
	    int type = HomeServerSocket.SENSOR_NORMAL_TYPE;
	    // The id here is already 1-based; ids 6 to 10 (the emergency slots 5 to 9) are paired as
	    // type 2 and ids 1 to 5 as type 1.
	    if (id > 5 && id <= 10)
	    {
	        type = HomeServerSocket.SENSOR_EMERGENCY_TYPE;
	    }
	    HomeServerSocket.getInstance().pairSensor(deviceMac, type, host_id, id, strName, this);
	    // Closes any earlier progress dialog first, so only one stays on screen and its reference
	    // is not lost.
	    if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.wait_a_monment_to_pair));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        });
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.waitting), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        mProgressDialog.show();
        // getButton returns the button only after show(). Disabling it leaves the "waiting" label
        // visible without making it clickable.
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	    v.setEnabled(true);
	}
	
	 
	
	/**
	 * Takes a row position (0 to 9) or the remove-all code 20. Any exception while building the
	 * dialog is swallowed, and then no dialog appears.
	 */
	void showDeleteConfirm( int id)
	{
		// A dialog still showing is kept; one closed by its buttons or by Back is rebuilt, so the
		// message and target id follow this call.
		if (mDeleteDialog != null && mDeleteDialog.isShowing())
		{
			mDeleteDialog.show();
		}
		else
		{
			try 
			{
			   String strName = mAdapter.getSensorName(id);
			   AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
			   String strTitle =  getString(R.string.del_confirm) + " " + strName;
			   // id 20 stands for all sensors
			   if (id == 20)
			   {
				   strTitle =  getString(R.string.del_confirm) + " " +  getString(R.string.all_title);
			   }
			   dialog.setMessage(strTitle);
			   dialog.setTitle(getString(R.string.del_host_title));
			   dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int which) 
					{
						if (mDeleteDialog != null)
						{
							mDeleteDialog.dismiss();
							mDeleteDialog = null;
						}
					}});
				
				dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int which) 
					{
						if (mDeleteDialog != null)
						{
							mDeleteDialog.dismiss();
							mDeleteDialog = null;
						}
						
						// Arms the one-time success message shown by DeleteSensorsSuccess.
						has_del_sensor_action = true;
						has_show_del_msg = false;
						if (id == 20)
						{
							HomeServerSocket.getInstance().removeAllSensor(deviceMac, host_id, WarningFragment.this);
							// 33 marks a remove-all action
							action_sensor_id = 33;
						}
						else
						{
							int type = HomeServerSocket.SENSOR_NORMAL_TYPE;
							// Position is 0-based here and the sensor id sent is position + 1:
							// position 5 goes as type 2 with id 6, position 4 as type 1 with id 5.
							if (id >= 5 && id < 10)
							{
								type = HomeServerSocket.SENSOR_EMERGENCY_TYPE;
							}
							action_sensor_id = id;
							HomeServerSocket.getInstance().DelSensor(deviceMac, type, host_id, id + 1, WarningFragment.this);
						}
					}});
				
					mDeleteDialog = dialog.create();
					mDeleteDialog.show();
			} 
			catch (Exception e) 
			{
				
			}
		}
	}
	
	/**
	 * Row deletions always go through the confirmation dialog; the view argument is not used.
	 */
	void delSensor(int id, View v)
	{
		showDeleteConfirm(id);
	}

	/**
	 * Reports the DeviceFragment class name, so any code that identifies fragments by toString()
	 * sees this fragment under that name.
	 */
	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}
	
	// Remote controls pair and delete as PowerFragment does, type 8 with no host id.
	void add(int index)
	{
		// The display name is set so PairSensorSuccess has text for its message. action_sensor_id
		// is not touched, so a remote-control success starts no autoLogin while it is -1.
		mSensorName = getStr(R.string.remote_ctrl_name);
		HomeServerSocket.getInstance().pairSensor(deviceMac, HomeServerSocket.SENSOR_REMOTE_CTRL_TYPE, -1, index, "remote_ctrl", this);
	}
	
	void del(int index)
	{
		has_del_sensor_action = true;
		has_show_del_msg = false;
		// action_sensor_id is left as is, so DeleteSensorsSuccess changes no stored terminals for
		// a remote control while it is -1.
		HomeServerSocket.getInstance().DelSensor(deviceMac, HomeServerSocket.SENSOR_REMOTE_CTRL_TYPE, -1, index, this);
	}
	
	/**
	 * Resolves the dialog texts from the activity, or from the application context when the
	 * activity is missing, shows the waiting dialog, and then sends the pair request with index 0.
	 */
	void addPairRemoteCtrl()
	{
	    String strPair = "";
		if (mActivity != null)
		{
			strPair = mActivity.getString(R.string.wait_a_monment_to_pair);
		}
		else if (getContext() != null && getContext().getApplicationContext() != null)
		{
			strPair = getContext().getApplicationContext().getResources().getString(R.string.wait_a_monment_to_pair);
		}
		
		String strWait = "";
		if (mActivity != null)
		{
			strWait = mActivity.getString(R.string.waitting);
		}
		else if (getContext() != null && getContext().getApplicationContext() != null)
		{
			strWait = getContext().getApplicationContext().getResources().getString(R.string.waitting);
		}
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(strPair);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		});
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, strWait, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		mProgressDialog.show();
		mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		add(0);
	}
	
	/**
	 * Same sequence as addPairRemoteCtrl, but with the removal text, and it sends the delete
	 * request with index 0.
	 */
	void delPairRemoteCtrl()
    {
        String strPair = "";
        if (mActivity != null)
        {
            strPair = mActivity.getString(R.string.wait_a_monment_to_remove);
        }
        else if (getContext() != null && getContext().getApplicationContext() != null)
        {
            strPair = getContext().getApplicationContext().getResources().getString(R.string.wait_a_monment_to_remove);
        }
        
        String strWait = "";
        if (mActivity != null)
        {
            strWait = mActivity.getString(R.string.waitting);
        }
        else if (getContext() != null && getContext().getApplicationContext() != null)
        {
            strWait = getContext().getApplicationContext().getResources().getString(R.string.waitting);
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(strPair);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        });
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, strWait, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        mProgressDialog.show();
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        del(0);
    }
	
	@Override
	public void  PairSensorSuccess(int type, int id, String strName)
	{
		// Callbacks for a fragment that is not on top return at once; the pending name and id are
		// then not cleared.
		if (mActivity == null || ! mActivity.isTopFragment(this)) return;
		// The success message, the enabling of remove-all and the dismissal of the dialog happen
		// only when a name is pending and the fragment is visible. A remote-control pairing meets
		// the first condition because add() sets the name.
		if (mSensorName != null && mSensorName.length() > 0 && getUserVisibleHint() ) 
		{
		    String strFormat = getStr(R.string.pair_sensor_success);
		    final String sMsg = String.format(strFormat, mSensorName);
		    mHandler.post(new Runnable(){
		        @Override
	            public void run() 
	            {
		            mRemoveAll.setEnabled(true);
		            if (mProgressDialog != null)
		            {
		                mProgressDialog.dismiss();
		            }
		            mProgressDialog = null;
		            if (mActivity != null)
		            mActivity.showAppMessage(sMsg, 200);
	            }});
            
		}
		
		// Only a pairing started from a slot (ids 1 to 10) triggers autoLogin, whose result reaches
		// mHandler as message 1 (the list is reloaded) or 153.
		if (action_sensor_id > 0 && action_sensor_id <= 10)
		{
			HomeUtils.autoLogin(mActivity, false, mHandler);
		}
		
		// Cleared after the success work so the next request starts from an idle state.
		mSensorName = "";
		action_sensor_id = -1;
	}
	
	@Override
	public void PairSensorFailure(int type, int id, String strName)
	{
	    // Clears the pending request and, on the UI handler, closes the dialog. The failure text
	    // shows only when the fragment is visible.
	    if (mActivity == null || ! mActivity.isTopFragment(this)) return;
		mSensorName = "";
		action_sensor_id = -1;
		mHandler.post(new Runnable(){
            @Override
            public void run() 
            {
                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                if (getUserVisibleHint() && mActivity != null)
                {
                    mActivity.showAppMsg(R.string.pair_sensor_failure, 200);
                }
            }});
	}
	
	@Override
	public void PairSensorTimeout(int type, int id, String strName)
	{
	    // Same as PairSensorFailure, with the time-out text.
	    if (mActivity == null || ! mActivity.isTopFragment(this)) return;
		mSensorName = "";
		action_sensor_id = -1;
		mHandler.post(new Runnable(){
            @Override
            public void run() 
            {
                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null; 
                if (getUserVisibleHint() && mActivity != null)
                {
                    mActivity.showAppMsg(R.string.pair_sensor_time_out, 200);
                }
            }});
	}
	
	/**
	 * Unlike the pair callbacks, this one does not check whether the fragment is on top. It
	 * updates stored terminals according to the pending request, then posts the UI refresh.
	 */
	@Override
	public void DeleteSensorsSuccess(int type, int param) 
	{
		// Copied into a local variable because the posted runnable runs after action_sensor_id is
		// reset to -1 at the end of this method.
		int last_action_sensor_id = action_sensor_id;
		if (last_action_sensor_id == 33 || (last_action_sensor_id >= 0 && last_action_sensor_id < 10))
		{
			if (last_action_sensor_id == 33) 
			{
				// For remove-all, the stored terminals of the host that matches deviceMac are
				// cleared and autoLogin reloads the hosts. Nothing happens when no stored host
				// matches.
				HostInfo[] hosts = ClientPreference.getInstance(getActivity()).getHosts();
				if (hosts != null && hosts.length > 0)
				{
					for (int i=0; i<hosts.length; i++)
					{
						if (hosts[i].strMac.equals(deviceMac))
						{
							HomeUtils.autoLogin(mActivity, false, mHandler);
							ClientPreference.getInstance(getActivity()).clearTerminal(deviceMac, hosts[i].HostId);
							break;
						}
					}
				}
			}
			else
			{
				HostInfo[] hosts = ClientPreference.getInstance(getActivity()).getHosts();
				if (hosts != null && hosts.length > 0)
				{
					for (int i=0; i<hosts.length; i++)
					{
						if (hosts[i].strMac.equals(deviceMac))
						{
							// For a single row, the stored terminal with that row's index is
							// deleted under the matching host's id, and then autoLogin reloads.
							ClientPreference.getInstance(getActivity()).delTerminal(hosts[i].HostId, last_action_sensor_id);
							break;
						}
					}
				}
				HomeUtils.autoLogin(mActivity, false, mHandler);
			}
		}
		
		mHandler.post(new Runnable(){
            @Override
            public void run() 
            {
            	if (getUserVisibleHint()) 
            	{
            		// The flags let only the first success after a delete request show the
            		// message.
            		if (mActivity != null && has_del_sensor_action && !has_show_del_msg)
                	{
                		has_del_sensor_action = false;
                		has_show_del_msg = true;
                		mActivity.showAppMsg( R.string.del_sensor_success, 200);
                	}
            		
            		if (last_action_sensor_id == 33)
                	{
                		if (mAdapter != null)
                		{
                			mAdapter.clear();
                			mAdapter.notifyDataSetChanged();
                		}
                	}
            		else if (last_action_sensor_id >= 1 && last_action_sensor_id <= 10)
            		{
            			 mAdapter.notifyDataSetChanged();
            		}
            		// mRemoveAll is enabled only when terminals remain, and it is never disabled
            		// here.
            		int ncount = 0;
            		if (mAdapter != null)
            		{
            			ncount = mAdapter.getTerminalCount();
            		}
            		
            		if (ncount > 0)
            		{
            			mRemoveAll.setEnabled(true);
            		}
            		
            		if (mSensorList != null)
            		{
            			// The list is rebuilt from stored hosts whatever branch ran above, so what
            			// is shown matches preferences after the stored changes.
            			mAdapter = new SensorListAdapter();
                		mSensorList.setAdapter(mAdapter);
            		}
            		
            		// The dialog is dismissed only inside the visibility check; when the fragment
            		// is hidden, it stays open.
            		if (mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = null; 
            	}
            }});
		
		action_sensor_id = -1;
	}
	
	@Override
	public void DeleteSensorFailure(int type, int param) 
	{
		// Closes the dialog and shows the failure text when visible. The pending id is reset right
		// away, while the UI work runs later.
		mHandler.post(new Runnable(){
            @Override
            public void run() 
            {
                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null; 
                if (getUserVisibleHint() && mActivity != null)
                {
                    mActivity.showAppMsg(R.string.del_sensor_failure, 200);
                }
            }});
		
		action_sensor_id = -1;
	}
	
	
	/**
	 * Receives the autoLogin results and any terminal add or delete results. For add and delete, a
	 * missing result object counts as a failure.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg == null) return;
			// 1: hosts reloaded, 19: terminal added, 20: terminal deleted, 153: network error
			if (msg.what == Constants.MSG.LOGIN_MSG && mSensorList != null)
			{
				// a fresh adapter re-reads the stored terminals
				mAdapter = new SensorListAdapter();
				mSensorList.setAdapter(mAdapter);
			}
			else if (msg.what == Constants.MSG.ADD_TERMINAL)
			{
				HomeUtils.TermainalOperationResult result = (HomeUtils.TermainalOperationResult)msg.obj;
				if (result != null) 
				{
					if (result.result)
					{
						if (mAdapter != null)
						{
							// On success, the adapter adds the terminal at the reported index
							// (which also stores it) before the message is shown.
							mAdapter.add(result.index, result.strName);
						}
						showAddResult(true);
					}
					else
					{
						showAddResult(false);
					}
				}
				else
				{
					showAddResult(false);
				}
			}
			else if (msg.what == Constants.MSG.DEL_TERMINAL)
			{
				HomeUtils.TermainalOperationResult result = (HomeUtils.TermainalOperationResult)msg.obj;
				if (result != null) 
				{
					if (result.result )
					{
						if (mAdapter != null)
						{
							// On success, the terminal is removed by the reported terminal id,
							// which del matches against the terminal index.
							mAdapter.del(result.terminal_id);
						}
						showDelResult(true);
					}
					else
					{
						showDelResult(false);
					}
				}
				else
				{
					showDelResult(false);
				}
			}
			else if (msg.what == Constants.MSG.NETWORK_EXCEPTION)
			{
				showNetworkExeption();
			}
		}
	};
	
	/**
	 * Each of these helpers shows its message only while the fragment is visible and attached;
	 * otherwise the result is dropped silently.
	 */
	void showAddResult(boolean success)
	{
		if (!getUserVisibleHint() || mActivity == null) return;
		
		if (success)
		{
			mActivity.showAppMsg(R.string.add_terminal_success, 200);
		}
		else
		{
			mActivity.showAppMsg(R.string.add_terminal_failure, 200);
		}
	}
	
	void showDelResult(boolean success)
	{
	    if (!getUserVisibleHint() || mActivity == null ) return;
		if (success)
		{
			mActivity.showAppMsg(R.string.del_terminal_success, 200);
		}
		else
		{
			mActivity.showAppMsg(R.string.del_terminal_failure, 200);
		}
	}
	
	void showNetworkExeption()
	{
	    if (!getUserVisibleHint() || mActivity == null) return;
		mActivity.showAppMsg(R.string.netwok_exception, 200);
	}

	@Override
	public String getDeviceMac() 
	{
		// Empty before the arguments are read, and null if the arguments lack "dev_mac".
		return deviceMac;
	}

	/**
	 * Acts only on module 3 for this MAC. On the UI thread it rereads the cached warning state and
	 * redraws both checkbox pairs and the duration, which overwrites any unsaved text the user
	 * typed.
	 */
	@Override
	public void SyncModule(String strMac, int module) 
	{
		if (strMac.equals(deviceMac) && module == 3)
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() 
				{
				    if (getUserVisibleHint()) {
				        DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
				        if (info != null )
				        {
				            if (!getUserVisibleHint()) return;
				            mIsMonitor = info.getWarningParam().isMonitor;
				            mBeepWarningIsOn = info.getWarningParam().BeepWarningIsON;
				            if (mTurnOn != null)
				            {
				                if (mIsMonitor)
				                {
				                    mTurnOn.setImageResource(R.drawable.checked_checkbox);
				                }
				                else
				                {
				                    mTurnOn.setImageResource(R.drawable.unchecked_checkbox);
				                }
				            }
				            if (mTurnOff != null)
				            {
				                if (mIsMonitor)
				                {
				                    mTurnOff.setImageResource(R.drawable.unchecked_checkbox);
				                }
				                else
				                {
				                    mTurnOff.setImageResource(R.drawable.checked_checkbox);
				                }
				            }
				            if (mBeepOn != null)
				            {
				                if (mBeepWarningIsOn)
				                {
				                    mBeepOn.setImageResource(R.drawable.checked_checkbox);
				                }
				                else
				                {
				                    mBeepOn.setImageResource(R.drawable.unchecked_checkbox);
				                }
				            }
				            if (mBeepOff != null)
				            {
				                if (mBeepWarningIsOn)
				                {
				                    mBeepOff.setImageResource(R.drawable.unchecked_checkbox);
				                }
				                else
				                {
				                    mBeepOff.setImageResource(R.drawable.checked_checkbox);
				                }
				            }
				            if (mBeepDuration != null)
				            {
				                int duration = info.getWarningParam().beep_duration;
				                String strDuration = duration + "";
				                mBeepDuration.setText(strDuration);
				            }
				        }
				    }
				}});
		}
	}
}
