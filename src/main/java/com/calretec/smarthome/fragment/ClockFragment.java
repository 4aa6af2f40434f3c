/*
 * Shows and edits two daily time windows for one device: a turn-on clock and a defence (monitor)
 * schedule. Each window has an on/off state, a mode picked from the operater_mode string array,
 * and start and end times in "HH:MM" form. Attaching registers the fragment as HomeServerSocket's
 * sync callback and requests a sync of module 2 for the device MAC taken from the arguments.
 * initViews fills the fields from ClientPreference and then overrides them with any DeviceInfo
 * already held; SyncModule repeats that device refresh whenever a matching sync arrives. On/off
 * clicks and save buttons send the displayed settings through setClock or setMonitorClock.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.widget.timeselector.TimeSelector;

import java.util.Locale;

public class ClockFragment extends BaseFragment implements HomeServerSocket.iSyncModuleCallBack{

	private View mRootView = null;

	/**
	 * Mirror the device's clock and defence on/off states. A click on the box already selected
	 * sends nothing, and the save buttons send whatever these hold.
	 */
	boolean mClock_state_On = false;
	boolean mDefence_state_On = false;
	
	ImageView mClockOff = null;
	ImageView mClockOn = null;
	ImageView mDefenceOff = null;
	ImageView mDefenceOn = null;
	
	View mClockPopBtn = null;
	View mDefencePopBtn = null;
	
	TextView mTurnon_mode = null;
	TextView mDefence_mode = null;
	
	/**
	 * Mode labels, reloaded in each onCreateView. A label's index in this array is the type number
	 * sent to the device and the mode stored in ClientPreference.
	 */
	String[] modes = null;

	TextView mClock_start = null;
	TextView mClock_end = null;
	TextView mDefence_end = null;
	TextView mDefence_start = null;
	
	Button mSaveClockBtn = null;
	Button mSaveMonitorBtn = null;
	
	private TimeSelector timeSelector = null;
	private String deviceName = "";
	private String deviceMac = "";
	
	/**
	 * Shared by both mode pickers, so while either dialog is showing, a tap on the other mode row
	 * opens nothing.
	 */
	AlertDialog mSelectMode = null ;
	
	/**
	 * Set at the end of initViews. SyncModule's posted refresh returns early until then, since the
	 * view fields are still unset.
	 */
	boolean has_initview = false;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 * SyncModule posts through it so view updates run there rather than on whatever thread calls
	 * SyncModule.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Shows the network-error message only while the fragment's user-visible hint is set.
	 */
	void showNetworkExeption(){
		if(getUserVisibleHint() == true){
			mActivity.showAppMsg(R.string.netwok_exception, 200);
		}
	}

	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Arguments are read here only when no MAC is known yet, so the sync request below can use
		// it.
		if(deviceMac ==null || deviceMac.length()==0){
			Bundle bt = getArguments();
			if(bt!=null){
				deviceName = bt.getString("device_name");
				deviceMac = bt.getString("dev_mac");
			}
		}
		
		// Registered on every attach so this fragment receives the SyncModule call that answers
		// the request below.
		HomeServerSocket.getInstance().setSyncModuleCallBack(this);
		
		// Module 2 is the value SyncModule filters on; with no MAC, no sync is requested.
		if(deviceMac !=null&&deviceMac.length()>0){
			HomeServerSocket.getInstance().syncModule(deviceMac, 2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Without a container the fragment has no view, and nothing else in this method runs.
		if(container == null){
			return null;
		}
		
		// Loaded before the cached-view check because initViews, the click handlers and the mode
		// dialogs all index into it.
		modes = mActivity.getResources().getStringArray(R.array.operater_mode);
		
		// The root view and its listeners are built once and returned again on later calls, so
		// text set in its fields persists across them.
		if (mRootView == null) {
			
			String language = ClientPreference.getInstance(mActivity).getCurrentLanguage();
			String locale = Locale.getDefault().getLanguage();
			// The Slovenian layout is chosen when either the stored app language or the system
			// locale is Slovenian; initViews looks up the same view ids in either layout.
			if(language.equals("SL")||language.equals("sl")||locale.equals("sl"))
			{
				mRootView = inflater.inflate(R.layout.clock_fragment_sl, container, false);
			}
			else
				mRootView = inflater.inflate(R.layout.clock_fragment, container, false);
			
			// Read again here, replacing what onAttach set, before initViews uses deviceMac for
			// its preference and device lookups.
			Bundle bt = getArguments();
			if(bt!=null){
				deviceName = bt.getString("device_name");
				deviceMac = bt.getString("dev_mac");
			}
			
			initViews(mRootView);
		}
		
		// Runs on every call, including when the cached root view is returned.
		initActionBar();
		
		return mRootView;

	}
	
	private void initActionBar(){
		if (mActivity != null && !isHide ) {
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rechecked inside the listener because the click can arrive after the
					// fragment has lost its activity.
					if (mActivity != null) {
						mActivity.back();
					}
				}
			});
			
			mActivity.setLeftTitle(getString(R.string.clock_title));
			mActivity.setPageIcon(R.drawable.clock_titlebar);
		}
	}
	
	/**
	 * Opens a TimeSelector preset from tv's current text and writes the picked time back into tv.
	 * For example, "07:30" presets hour "07" and minute "30". Any text containing '-' starts the
	 * picker at 00:00, and empty text or text without exactly one colon opens nothing.
	 */
	void changeTime(final TextView tv, String strTime){
		if(strTime!=null&&strTime.length()>0){
			
			if(strTime.contains("-")){
				strTime = "00:00";
			}
			String[] times = strTime.split(":");
			if(times!=null && times.length == 2){
				// The click handlers later parse tv by position, reading characters 0-1 as the
				// hour and 3-4 as the minute.
				timeSelector = new TimeSelector(mActivity, new TimeSelector.ResultHandler() {
					public void handle(String time) {
						if(tv!=null){
							tv.setText(time);
						}
					}
				}, times[0], times[1]);
				timeSelector.show();
			}
		}
	}

	private void initViews(View layout) {
		
		mClockOn = (ImageView)layout.findViewById(R.id.turn_on_checkbox);
		if(mClockOn!=null){
			// Turn-on for the clock stores the displayed mode and times in ClientPreference on
			// every click, but sends to the device only when the clock was off.
			mClockOn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String start = mClock_start.getText().toString();
					String end= mClock_end.getText().toString();

					// Fixed-position parsing needs five-character HH:MM text: "07:30" gives sh=7
					// and sm=30, while a shorter string throws.
					int sh = Integer.parseInt(start.substring(0, 2));
					int sm = Integer.parseInt(start.substring(3, 5));
					int eh = Integer.parseInt(end.substring(0, 2));
					int em = Integer.parseInt(end.substring(3, 5));
					
					int type = 0;
					int mode = 0;
					String strType = mTurnon_mode.getText().toString();
					// Finds the displayed label's index in modes; setting i past the end stops at
					// the first match. With modes {A,B,C} and label "B", type and mode both become
					// 1; with no match they stay 0.
					for(int i=0;i<modes.length;i++){
						if(modes[i].equals(strType))
						{
							type = i;
							mode = i;
							i = modes.length+1;
						}
					}
					
					ClientPreference.getInstance(mActivity).setClockMode(deviceMac,mode);
					ClientPreference.getInstance(mActivity).setClockStart(deviceMac,start);
					ClientPreference.getInstance(mActivity).setClockEnd(deviceMac, end);
					
					// The flag is set before the call so setClock receives true.
					if(!mClock_state_On){
						mClock_state_On = true;
						mClockOn.setImageResource(R.drawable.checked_checkbox);
						mClockOff.setImageResource(R.drawable.unchecked_checkbox);
						HomeServerSocket.getInstance().setClock(deviceMac, mClock_state_On, type, sh, sm, eh, em);
					}
				}
			});
		}
		
		mClockOff = (ImageView)layout.findViewById(R.id.turn_off_checkbox);
		if(mClockOff!=null){
			// Turn-off stores nothing in ClientPreference. It sends the displayed settings with
			// state false, and only when the clock was on.
			mClockOff.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String start = mClock_start.getText().toString();
					String end= mClock_end.getText().toString();
					
					int sh = Integer.parseInt(start.substring(0, 2));
					int sm = Integer.parseInt(start.substring(3, 5));
					int eh = Integer.parseInt(end.substring(0, 2));
					int em = Integer.parseInt(end.substring(3, 5));
					
					int type = 0;
					String strType = mTurnon_mode.getText().toString();
					for(int i=0;i<modes.length;i++){
						if(modes[i].equals(strType))
						{
							type = i;
							i = modes.length+1;
						}
					}
					
					if(mClock_state_On){
						mClockOn.setImageResource(R.drawable.unchecked_checkbox);
						mClockOff.setImageResource(R.drawable.checked_checkbox);
						mClock_state_On = false;
						HomeServerSocket.getInstance().setClock(deviceMac, mClock_state_On, type, sh, sm, eh, em);
					}
				}
			});
		}
		
		mDefenceOn = (ImageView)layout.findViewById(R.id.turn_on_defence);
		if(mDefenceOn!=null){
			// Same flow as the clock's turn-on handler, for the defence window: it stores through
			// the Monitor preference setters and sends with setMonitorClock.
			mDefenceOn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String start = mDefence_start.getText().toString();
					String end= mDefence_end.getText().toString();
					
					int sh = Integer.parseInt(start.substring(0, 2));
					int sm = Integer.parseInt(start.substring(3, 5));
					int eh = Integer.parseInt(end.substring(0, 2));
					int em = Integer.parseInt(end.substring(3, 5));
					
					int type = 0;
					int mode = 0;
					String strType = mDefence_mode.getText().toString();
					for(int i=0;i<modes.length;i++){
						if(modes[i].equals(strType))
						{
							type = i;
							mode = i;
							i = modes.length+1;
						}
					}
					
					ClientPreference.getInstance(mActivity).setMonitorMode(deviceMac,mode);
					ClientPreference.getInstance(mActivity).setMonitorStart(deviceMac,start);
					ClientPreference.getInstance(mActivity).setMonitorEnd(deviceMac, end);
					
					if(!mDefence_state_On){
						mDefence_state_On = true;
						mDefenceOn.setImageResource(R.drawable.checked_checkbox);
						mDefenceOff.setImageResource(R.drawable.unchecked_checkbox);
						HomeServerSocket.getInstance().setMonitorClock(deviceMac, mDefence_state_On, type, sh, sm, eh, em);
					}
				}
			});
		}
		
		mDefenceOff = (ImageView)layout.findViewById(R.id.turn_off_defence);
		if(mDefenceOff!=null){
			// Mirror of the clock's turn-off handler for the defence window: no preference writes,
			// and a send only when defence was on.
			mDefenceOff.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String start = mDefence_start.getText().toString();
					String end= mDefence_end.getText().toString();
					
					int sh = Integer.parseInt(start.substring(0, 2));
					int sm = Integer.parseInt(start.substring(3, 5));
					int eh = Integer.parseInt(end.substring(0, 2));
					int em = Integer.parseInt(end.substring(3, 5));
					
					int type = 0;
					String strType = mDefence_mode.getText().toString();
					for(int i=0;i<modes.length;i++){
						if(modes[i].equals(strType))
						{
							type = i;
							i = modes.length+1;
						}
					}
					
					if(mDefence_state_On){
						mDefence_state_On = false;
						mDefenceOn.setImageResource(R.drawable.unchecked_checkbox);
						mDefenceOff.setImageResource(R.drawable.checked_checkbox);
						HomeServerSocket.getInstance().setMonitorClock(deviceMac, mDefence_state_On, type, sh, sm, eh, em);
					}
				}
			});
		}
		
		
		mClockPopBtn = layout.findViewById(R.id.turn_on_mode);
		mDefencePopBtn = layout.findViewById(R.id.defence_mode);
		
		mTurnon_mode = (TextView)layout.findViewById(R.id.loop_title);
		
		// A stored mode is shown only when it indexes into modes; any other value leaves the
		// layout's own label.
		int savedMode = ClientPreference.getInstance(mActivity).getClockMode(deviceMac);
		if(savedMode>=0&&savedMode<modes.length){
			mTurnon_mode.setText(modes[savedMode]);
		}
		
		if(mClockPopBtn!=null){
			mClockPopBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog only changes the label; nothing is sent until an on or save click
					// reads it back.
					showClockMode();
				}
			});
		}
		
		mDefence_mode = (TextView)layout.findViewById(R.id.defence_loop_title);
		
		savedMode = ClientPreference.getInstance(mActivity).getMonitorMode(deviceMac);
		if(savedMode>=0&&savedMode<modes.length){
			mDefence_mode.setText(modes[savedMode]);
		}
		
		if(mDefencePopBtn!=null){
			mDefencePopBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDefenceMode();
				}
			});
		}

		mClock_start = (TextView)layout.findViewById(R.id.clock_start_time);
		// A stored time shorter than five characters gets one leading zero, so "7:30" becomes
		// "07:30" and the handlers' fixed-position parsing reads hour 7, minute 30.
		String strStart = ClientPreference.getInstance(mActivity).getClockStart(deviceMac);
		if(mClock_start!=null){
			if(strStart.length()<5){
				strStart = "0"+strStart;
			}
			mClock_start.setText(strStart);
			mClock_start.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping a time opens the picker preset from the text currently shown.
					changeTime(mClock_start,mClock_start.getText().toString());
				}
			});
		}
		
		mClock_end= (TextView)layout.findViewById(R.id.clock_end_time);
		String strEnd = ClientPreference.getInstance(mActivity).getClockEnd(deviceMac);
		if(mClock_end!=null){
			if(strEnd.length()<5){
				strEnd = "0"+strEnd;
			}
			mClock_end.setText(strEnd);
			mClock_end.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeTime(mClock_end,mClock_end.getText().toString());
				}
			});
		}
		
		mDefence_start = (TextView)layout.findViewById(R.id.defence_start_time);
		strStart = ClientPreference.getInstance(mActivity).getMonitorStart(deviceMac);
		if(mDefence_start!=null){
			// Padded as the clock times above.
			if(strStart.length()<5){
				strStart = "0"+strStart;
			}
			mDefence_start.setText(strStart);
			mDefence_start.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeTime(mDefence_start,mDefence_start.getText().toString());
				}
			});
		}

		mDefence_end= (TextView)layout.findViewById(R.id.defence_end_time);
		strEnd = ClientPreference.getInstance(mActivity).getMonitorEnd(deviceMac);
		if(mDefence_end!=null){
			if(strEnd.length()<5){
				strEnd = "0"+strEnd;
			}
			mDefence_end.setText(strEnd);
			mDefence_end.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeTime(mDefence_end,mDefence_end.getText().toString());
				}
			});
		}
		
			
		// Device state, when HomeServerSocket already holds it, overrides the preference values
		// set above. Mode numbers outside modes leave the label unchanged, and times are rebuilt
		// with %02d, so hour 7 and minute 5 become "07:05".
		DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
		if(info!=null){
			
			mClock_state_On = info.getClockParam().clockIsOn;
			if(!mClock_state_On){
				mClockOn.setImageResource(R.drawable.unchecked_checkbox);
				mClockOff.setImageResource(R.drawable.checked_checkbox);
			}else{
				mClockOn.setImageResource(R.drawable.checked_checkbox);
				mClockOff.setImageResource(R.drawable.unchecked_checkbox);
			}
			
			mDefence_state_On = info.getMonitorParam().isON;
			if(!mDefence_state_On){
				mDefenceOn.setImageResource(R.drawable.unchecked_checkbox);
				mDefenceOff.setImageResource(R.drawable.checked_checkbox);
			}else{
				mDefenceOn.setImageResource(R.drawable.checked_checkbox);
				mDefenceOff.setImageResource(R.drawable.unchecked_checkbox);
			}
			
			int clockType = info.getClockParam().clocktype;
			if(mTurnon_mode!=null&&clockType>=0&&clockType<modes.length){
				mTurnon_mode.setText(modes[clockType]);
			}
			
			int sh = info.getClockParam().startHour;
			int sm = info.getClockParam().startMinute;
			int eh = info.getClockParam().EndHour;
			int em = info.getClockParam().EndMinute;
			
			strStart = String.format("%02d:%02d", sh,sm);
			strEnd = String.format("%02d:%02d", eh,em);
			
			mClock_start.setText(strStart);
			mClock_end.setText(strEnd);
			
			int monitorType = info.getMonitorParam().MonitorType;
			if(mDefence_mode!=null&&monitorType>=0&&monitorType<modes.length){
				mDefence_mode.setText(modes[monitorType]);
			}
			
			sh = info.getMonitorParam().startHour;
			sm = info.getMonitorParam().startMinute;
			eh = info.getMonitorParam().EndHour;
			em = info.getMonitorParam().EndMinute;
			
			strStart = String.format("%02d:%02d", sh,sm);
			strEnd = String.format("%02d:%02d", eh,em);
			
			mDefence_start.setText(strStart);
			mDefence_end.setText(strEnd);
			
		}
		
		mSaveClockBtn = (Button)layout.findViewById(R.id.save_clock_block);
		if(mSaveClockBtn!=null){
			// Stores the displayed clock mode and times, then sends them with the current on/off
			// flag unchanged, whether the clock is on or off.
			mSaveClockBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String start = mClock_start.getText().toString();
					String end= mClock_end.getText().toString();
					
					int sh = Integer.parseInt(start.substring(0, 2));
					int sm = Integer.parseInt(start.substring(3, 5));
					int eh = Integer.parseInt(end.substring(0, 2));
					int em = Integer.parseInt(end.substring(3, 5));
					
					int type = 0;
					int mode = 0;
					String strType = mTurnon_mode.getText().toString();
					for(int i=0;i<modes.length;i++){
						if(modes[i].equals(strType))
						{
							type = i;
							mode = i;
							i = modes.length+1;
						}
					}
					
					ClientPreference.getInstance(mActivity).setClockMode(deviceMac,mode);
					ClientPreference.getInstance(mActivity).setClockStart(deviceMac,start);
					ClientPreference.getInstance(mActivity).setClockEnd(deviceMac, end);
					
					HomeServerSocket.getInstance().setClock(deviceMac, mClock_state_On, type, sh, sm, eh, em);
				}
			});
		}
		
		mSaveMonitorBtn = (Button)layout.findViewById(R.id.save_monitor_block);
		if(mSaveMonitorBtn!=null){
			// Same as the clock save button, for the defence window, using the Monitor preference
			// setters and setMonitorClock.
			mSaveMonitorBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String start = mDefence_start.getText().toString();
					String end= mDefence_end.getText().toString();
					
					int sh = Integer.parseInt(start.substring(0, 2));
					int sm = Integer.parseInt(start.substring(3, 5));
					int eh = Integer.parseInt(end.substring(0, 2));
					int em = Integer.parseInt(end.substring(3, 5));
					
					int type = 0;
					int mode = 0;
					String strType = mDefence_mode.getText().toString();
					for(int i=0;i<modes.length;i++){
						if(modes[i].equals(strType))
						{
							type = i;
							mode = i;
							i = modes.length+1;
						}
					}
					
					ClientPreference.getInstance(mActivity).setMonitorMode(deviceMac,mode);
					ClientPreference.getInstance(mActivity).setMonitorStart(deviceMac,start);
					ClientPreference.getInstance(mActivity).setMonitorEnd(deviceMac, end);
					
					HomeServerSocket.getInstance().setMonitorClock(deviceMac, mDefence_state_On, type, sh, sm, eh, em);
				}
			});
		}
		
		// Set last so a posted SyncModule refresh cannot run before every view field has been
		// looked up.
		has_initview = true;
	}
	
	void showClockMode(){
		
		// Prevents stacking a second picker over one still on screen.
		if(mSelectMode!=null&&mSelectMode.isShowing())
			return;
		
		mSelectMode  = new AlertDialog.Builder(mActivity).setItems(modes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which>=0&&which<modes.length){
					// Clearing the field lets the next tap on either mode row build a new dialog;
					// out-of-range indexes leave the dialog open.
					mSelectMode.dismiss();
					mSelectMode = null;
					mTurnon_mode.setText(modes[which]);
				}
			}
		}).create();
		mSelectMode.show();
	}
	
	/**
	 * Same picker as showClockMode, writing the chosen label into the defence mode row instead.
	 */
	void showDefenceMode(){
		if(mSelectMode!=null&&mSelectMode.isShowing())
			return;
		
		mSelectMode = new AlertDialog.Builder(mActivity).setItems(modes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which>=0&&which<modes.length){
					mSelectMode.dismiss();
					mSelectMode = null;
					mDefence_mode.setText(modes[which]);
				}
			}
		}).create();
		
		mSelectMode.show();
	}
	
	@Override
	public String toString() {
		// Returns DeviceFragment's class name as this fragment's string form.
		return DeviceFragment.class.getName();
	}

	@Override
	public String getDeviceMac() {
		// Starts as an empty string and is replaced by the "dev_mac" argument in onAttach or
		// onCreateView.
		return  deviceMac;
	}

	@Override
	public void SyncModule(String strMac, int module) {
		// Handles only module 2 for this fragment's MAC; strMac must be non-null because equals is
		// called on it.
		if(strMac.equals(deviceMac)&&module == 2){
			// Posted so the view changes run on the Handler's thread, not on the caller's.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// The refresh is dropped while the fragment is not user-visible or before
					// initViews has finished.
					if(getUserVisibleHint()==false||has_initview == false)
						return ;
					
					DeviceInfo info =HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
					if(info!=null){
						
						// Same refresh as the end of initViews, except that every view is
						// null-checked before use.
						mClock_state_On = info.getClockParam().clockIsOn;
						if(!mClock_state_On){
							if(mClockOn!=null){
								mClockOn.setImageResource(R.drawable.unchecked_checkbox);
							}
							if(mClockOff!=null){
								mClockOff.setImageResource(R.drawable.checked_checkbox);
							}
						}else{
							if(mClockOn!=null){
								mClockOn.setImageResource(R.drawable.checked_checkbox);
							}
							if(mClockOff!=null){
								mClockOff.setImageResource(R.drawable.unchecked_checkbox);
							}
						}
						
						mDefence_state_On = info.getMonitorParam().isON;
						if(!mDefence_state_On){
							if(mDefenceOn!=null){
								mDefenceOn.setImageResource(R.drawable.unchecked_checkbox);
							}
							if(mDefenceOff!=null){
								mDefenceOff.setImageResource(R.drawable.checked_checkbox);
							}
						}else{
							if(mDefenceOn!=null){
								mDefenceOn.setImageResource(R.drawable.checked_checkbox);
							}
							if(mDefenceOff!=null){
								mDefenceOff.setImageResource(R.drawable.unchecked_checkbox);
							}
						}
						
						int clockType = info.getClockParam().clocktype;
						
						// Mode numbers outside modes leave the current label as it is.
						if(mTurnon_mode!=null&&clockType>=0&&clockType<modes.length){
							mTurnon_mode.setText(modes[clockType]);
						}
						
						int sh = info.getClockParam().startHour;
						int sm = info.getClockParam().startMinute;
						int eh = info.getClockParam().EndHour;
						int em = info.getClockParam().EndMinute;
						
						// Times from the device are zero-padded to HH:MM so the click handlers can
						// parse them by position.
						String strStart = String.format("%02d:%02d", sh,sm);
						String strEnd = String.format("%02d:%02d", eh,em);
						
						if(mClock_start!=null)
							mClock_start.setText(strStart);
						if(mClock_end!=null)
							mClock_end.setText(strEnd);
						
						int monitorType = info.getMonitorParam().MonitorType;
						if(mDefence_mode!=null&&monitorType>=0&&monitorType<modes.length){
							mDefence_mode.setText(modes[monitorType]);
						}
						
						sh = info.getMonitorParam().startHour;
						sm = info.getMonitorParam().startMinute;
						eh = info.getMonitorParam().EndHour;
						em = info.getMonitorParam().EndMinute;
						
						strStart = String.format("%02d:%02d", sh,sm);
						strEnd = String.format("%02d:%02d", eh,em);
						
						if(mDefence_start!=null)
							mDefence_start.setText(strStart);
						if(mDefence_end!=null)
							mDefence_end.setText(strEnd);
					}
				}
			});
		}
	}
}
