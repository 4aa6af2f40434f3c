/*
 * Shows the user's smart-home hosts in a swipeable list, keeps that list in step with events
 * pushed from HomeServerSocket, and drives the add-host and delete-host flows. onAttach registers
 * the fragment with ClientPreference, HomeServerSocket and DevicesManager, and onDetach removes
 * the same three registrations. onCreateView inflates the layout once; that first inflation builds
 * the device list through initDatas and prepares the add popup. Most socket callbacks post their
 * work onto mHandler, so views and messages are touched on the thread that created the fragment.
 * HomeServerSocket's device list is the shared state: initDatas fills it, the adapter shows it,
 * and callbacks change flags on its entries and then refresh the adapter.
 */
package com.calretec.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.adapter.DeviceListAdapter;
import com.calretec.smarthome.base.DevicesManager;
import com.calretec.smarthome.base.IDeviceManagerCallBack;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.HostCmd;
import com.calretec.smarthome.bean.HostInfo;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.bean.TerminalInfo;
import com.calretec.smarthome.utils.CommandResult;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;
import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.ScreenUtils;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Switch;
import com.calretec.smarthome.utils.Warning;
import com.calretec.smarthome.utils.Utils;
import com.calretec.ui.SwipeMenu;
import com.calretec.ui.SwipeMenuCreator;
import com.calretec.ui.SwipeMenuItem;
import com.calretec.ui.SwipeMenuListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class DeviceFragment extends BaseFragment implements View.OnClickListener,IDeviceInfoCallBack,DeviceListAdapter.DeleteCallback, IDeviceManagerCallBack, 
			HomeServerSocket.ClearDataCallback,HomeServerSocket.ITemperatureMonitor,
			HomeServerSocket.iCmdFailureCallback,SettingsFragment.iDeleteDeviceCb,ClientPreference.IUnreadCountCb{

    private View contentView;
	private PopupWindow mPopMenu;
    private ImageView mTvAdd;
    private LayoutInflater inflater; 
    /**
     * Set after the popup's first pre-draw has repositioned it next to mTvAdd, so that
     * repositioning happens only once.
     */
    protected boolean hasMeasured;
    private SwipeMenuListView mListView = null;
    private EditText edtCheckCode = null;
    private EditText edtPassword = null; 
    private DeviceListAdapter mAdapter = null;
    private TextView noDevice = null;
    /**
     * Built on first use and then reused; a successful login dismisses it and sets it to null, so
     * the next call builds a new one.
     */
    private AlertDialog mAddLicensedDialog = null;
    private AlertDialog mDeleteDialog = null;
    /**
     * The first time the add button shows the popup, it uses a y offset of 360; later times use
     * 200.
     */
    boolean first_pop = true;
    private int statusBarHeight;
    private int actionBarheight;
    private int width;
    boolean hasGotStatus = false;
    /**
     * Guards against a second add-host request while one is pending. ADD_LICENSED_HOST and
     * NETWORK_EXCEPTION messages clear it.
     */
    boolean add_slave_host = false;
    /**
     * MAC of the host waiting for deletion. onDelete sets it, and the confirm dialog and
     * showDelHostInfo read it. It goes back to "" on a successful delete or on a network exception
     * tagged DELETE_HOST.
     */
    String mStrDeletMac = "";
    boolean isReshow = false;
    public final static int UPDATE_DEVICE_STATUS = 10;
    public final static int NOTIFY_DEVICE_STATUS = 11;
    /**
     * Receives results from HomeUtils requests and from the adapter, which is given this handler.
     * For the add, login and delete messages, obj is read as a Boolean success flag.
     */
    Handler mHandler = new Handler(){
		public void handleMessage(
				android.os.Message msg) {
			if (msg != null) {
				if(msg.what == Constants.MSG.ADD_LICENSED_HOST){
					// Cleared before the result is shown, so the user can start another add right
					// away.
					add_slave_host = false;
					boolean bSuc = (Boolean)msg.obj;
					showAddHostResult(bSuc);
				}else if(msg.what == Constants.MSG.LOGIN_MSG){
					if(msg.obj != null){
						boolean bSuc = (Boolean)msg.obj;
						showLoginInfo(bSuc);
					}
				}else if(msg.what == Constants.MSG.DELETE_HOST){
					if(msg.obj != null){
						boolean bSuc = (Boolean)msg.obj;
						showDelHostInfo(bSuc);
					}
				}else if(msg.what == Constants.MSG.NETWORK_EXCEPTION){
					add_slave_host = false;
					// The network exception carries the Integer DELETE_HOST when the delete
					// request itself failed. The pending MAC is dropped, but the confirm dialog is
					// left alone.
					if(msg.obj != null && msg.obj instanceof Integer && ((Integer)msg.obj) == Constants.MSG.DELETE_HOST){
						mStrDeletMac = "";
					}
					showNetworkExeption();
				}else if(msg.what == Constants.MSG.DETAIL_EXCEPTION){
					// obj is already a display string here. updateDevices sends command results
					// through this branch.
					if(mActivity != null)
					   mActivity.showAppMessage((String)msg.obj, 200);
				}
			}
		};
    };
    
    void showNetworkExeption(){
    	if(mActivity != null)
    	  mActivity.showAppMsg(R.string.netwok_exception, 200);
    }
    
    /**
     * Only a successful login has an effect. It closes and forgets both dialogs, so stale input or
     * names are not shown next time. A false result changes nothing.
     */
    void showLoginInfo(boolean logined){
		if(logined){
			if(mAddLicensedDialog != null){
				mAddLicensedDialog.dismiss();
				mAddLicensedDialog = null;
			}	
			
			if(mDeleteDialog != null){
				mDeleteDialog.dismiss();
				mDeleteDialog = null;
			}		
		}
	}
    
    /**
     * The host is removed from ClientPreference using mStrDeletMac, so that field must still hold
     * the MAC when the DELETE_HOST result arrives. On failure, both the dialog and the MAC are
     * kept.
     */
    void showDelHostInfo(boolean suc){
    	if(!suc){
    		mActivity.showAppMsg(R.string.del_host_failure, 200);
    	}else{
    		mActivity.showAppMsg(R.string.del_host_success, 200);
    		if(mDeleteDialog != null){
    			mDeleteDialog.dismiss();
    			mDeleteDialog = null;
    		}
    		// The host is removed before the adapter is notified, so the refreshed list no longer
    		// shows it. The MAC is cleared last.
    		ClientPreference.getInstance(mActivity).deleteHost(mStrDeletMac);
    		if(mAdapter != null){
        		mAdapter.notifyDataSetChanged();
        	}
    		mStrDeletMac = "";
    	}
    }
    
    void showAddHostResult(boolean suc){    	    	
    	if(suc){
    		mActivity.showAppMsg(R.string.add_slave_host_success, 200);
    	}else{
    		mActivity.showAppMsg(R.string.add_slave_host_failure, 200);
    	}
    }
      
    /**
     * Rebuilds the device list when the fragment comes back. initDatas(true) leaves visibility to
     * this method. The list is shown when ClientPreference has any host or the socket holds any
     * device. For example, zero saved hosts plus two devices from the register string still shows
     * the list.
     */
    public void onReShow(){
    	if(mActivity != null){
    		mHandler.post(new Runnable() {
				public void run() {
		    	   initDatas(true);
		    	   // The view may not have been looked up yet if this runs before initListView, so
		    	   // it is fetched from the kept root.
		    	   if(mListView == null && mRootView != null){
		      		 mListView = (SwipeMenuListView)mRootView.findViewById(R.id.device_lv_contents); 
		      		}
		    	   HostInfo[] hosts = ClientPreference.getInstance(getActivity()).getHosts();
		      	   boolean has_items = false;
		      	   if(HomeServerSocket.getInstance().getDevices().size() > 0)
		      		  has_items = true;
		      	   if(mListView != null && ((hosts != null && hosts.length > 0) || has_items)){
		      		 mListView.setVisibility(View.VISIBLE);
		      		 if(noDevice != null)
		    		       noDevice.setVisibility(View.GONE);
		      		  if(mAdapter != null)
		      			  mAdapter.updateDevices(); 
		    	   }else{
		    		   if(noDevice != null)
		    		     noDevice.setVisibility(View.VISIBLE);
		    		   if(mListView != null)
		    			 mListView.setVisibility(View.GONE);
		    	   } 
		    		// The title is reset here because another screen may have changed it while
		    		// this one was hidden.
		    		mActivity.setLeftTitle(getStr(R.string.app_name));
				}
			});  	   
    	}
    }    
    
    @Override
    public void notifyDevices(final String strMac,final Notify no) {
    	mHandler.post(new Runnable() {
			public void run() {
				// Any exception inside the posted work ends it without a message.
				try {
					String strMsg = "";
					if(no != null){						 
						for(int i = 0;i < HomeServerSocket.getInstance().getDevices().size();i++){
							if(HomeServerSocket.getInstance().getDevices().get(i).getMac().equals(strMac)){
								String deviceName = HomeServerSocket.getInstance().getDevices().get(i).getName();
								HomeServerSocket.getInstance().getDevices().get(i).setOnLine(true);
								 if(no.getSwitchor() != null){
									 Switch[] sws = no.getSwitchor();
									 boolean showMsg = false;
									 for(int ii= 0;ii < sws.length;ii++){
										 strMsg = "";
										 String strState = "";
										 String strCause = "";
										 // A default cause is chosen only when exactly one switch
										 // is reported. Event ids 1 and 7 give an empty cause, and
										 // ids 2 to 6 name the feature that switched.
										 if(sws.length == 1){
										    if(sws[0].getEvent_id() == 1){
											   strCause = "";
										    }else if(sws[0].getEvent_id() == 2){
											   strCause = getStr(R.string.temperature_monitor_switch);
										    }else if(sws[0].getEvent_id() == 3){
											   strCause = getStr(R.string.delay_cmd_switch);
										    }else if(sws[0].getEvent_id() == 4){
											   strCause = getStr(R.string.clock_monitor_switch);
										    }else if(sws[0].getEvent_id() == 5){
											   strCause = getStr(R.string.accessory_monitor_switch);
										    }else if(sws[0].getEvent_id() == 6){
											   strCause = getStr(R.string.energy_monitor_switch);
										    }else if(sws[0].getEvent_id() == 7){
												strCause = "";
											}
										}
										// For events 2, 3 and 4, the cause text already states on
										// or off, so the state text is emptied. For example, one
										// switch with state 1 and event 3 gives the device name
										// followed by the delay_msg_on text only.
										if(sws[ii].getState() == 1){											
											strState = getStr(R.string.device_on);
											HomeServerSocket.getInstance().getDevices().get(i).setOn(true);
											showMsg = true;
											if(sws[0].getEvent_id() == 2){
											   strCause = getStr(R.string.temperature_cfg_power_on);
											   strState = "";
											}else if(sws[0].getEvent_id() == 3){
											   strCause = getStr(R.string.delay_msg_on);
											   strState = "";
											}else if(sws[0].getEvent_id() == 4){
											   strCause = getStr(R.string.schedule_power_on);
											   strState = "";
											}else if(sws[0].getEvent_id() == 5){
											   strCause = getStr(R.string.accessory_monitor_switch);
											}else if(sws[0].getEvent_id() == 6){
											   strCause = getStr(R.string.energy_monitor_switch);
											}
										}else if(sws[ii].getState() == 0){											
											showMsg = true;
											strState = getStr(R.string.device_off);
											HomeServerSocket.getInstance().getDevices().get(i).setOn(false);
											if(sws[0].getEvent_id() == 2){
											   strCause = getStr(R.string.temperature_cfg_power_off);
											   strState = "";
											}else if(sws[0].getEvent_id() == 3){
											   strCause = getStr(R.string.delay_msg_off);
											   strState = "";
											}else if(sws[0].getEvent_id() == 4){
											   strCause = getStr(R.string.schedule_power_off);
											   strState = "";
											}else if(sws[0].getEvent_id() == 5){
											   strCause = getStr(R.string.accessory_monitor_switch);
											}else if(sws[0].getEvent_id() == 6){
											   strCause = getStr(R.string.energy_monitor_switch);
											}
										}										
										
										// With a CN locale the cause comes straight before the
										// state. Other locales put the state first, then a space
										// and the cause.
										String strCountry = mActivity.getResources().getConfiguration().locale.getCountry();
										if(strCountry.equals("CN"))
										   strMsg = "\"" + deviceName + "\" " + strCause + strState;
										else
										   strMsg = "\"" + deviceName + "\" " + strState + " "  + strCause;
										if(showMsg)
											if(mActivity != null)
										        mActivity.showAppMessage(strMsg, 200);
									 }
								 }
								 // Looks up the sensor name among the host's saved terminals. A
								 // positive reported index is reduced by one before matching
								 // terminal indexes, so 3 matches terminal index 2 and 0 matches
								 // index 0. If nothing matches, the name is left empty.
								 if(no.getPowerless_alarm() != null && no.getPowerless_alarm().length > 0){
									 {
										 if(mActivity != null){
									       String strCountry = "";
										   String sensorName = "";
										   int sensor_id = no.getPowerless_alarm()[0].getPowerless();
											 if(sensor_id > 0){
												 sensor_id = sensor_id - 1;
											 }
										   TerminalInfo[] terminals = ClientPreference.getInstance(mActivity).getTerminals(strMac);
										   if(terminals != null && terminals.length > 0){
											   for(int l = 0;l < terminals.length;l++){
											     if(terminals[l].index == sensor_id){
											         sensorName = " '" + terminals[l].strName + "' ";
											         break;
											     }
											   }
										   } 										   
										   strCountry = mActivity.getResources().getConfiguration().locale.getCountry();
										   if(strCountry.equals("CN"))
									         strMsg = deviceName + "的" + sensorName + getString(R.string.powerless);
										   else
											 strMsg = deviceName + "'s" + sensorName + " "  + getString(R.string.powerless);
									       mActivity.showAppMessage(strMsg, 200);										 
										 }
									 }
									 // Returning here skips the adapter refresh below, so the
									 // online flag set above shows up only on the next refresh.
									 return;
								 }
								 
								 // A callback can arrive before initListView has run, so the list
								 // is looked up from the kept root view.
								 if(mListView == null && mRootView != null){
		    	   	    		 	mListView = (SwipeMenuListView)mRootView.findViewById(R.id.device_lv_contents); 
		    	   	    		 }
		    					 
		    	   	    	
		    	   	    	   if(mListView != null && mAdapter != null){
		    	   	    		   if(mAdapter != null)
		    	   	                 mAdapter.notifyDataSetChanged();
    			   	        }
								 if(no.getWarning() != null){
									 Warning[] warnings = no.getWarning();
								 }
								
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
		
	}
    
	@Override
	public void updateDevices(ServerResult result) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					if(result != null){						 
						 String strMac = result.getMac();
						 hasGotStatus = true;
						 if(result.getCommand() != null && result.getCommand().length > 0){
							 CommandResult[] cmds = result.getCommand();
							 String strmsg = "";
							 if(cmds[0].isSuccess()){
							 	    // Command id 11 reports the alarm state from param. Id 7
							 	    // reports the beep state; when it is on, the message includes
							 	    // the saved duration, with 5 seconds used if that value cannot
							 	    // be parsed. For example, a saved "10" gives beep_on, a comma,
							 	    // then 10 followed by duration_second.
							 	    if(cmds[0].getId() == 11){
							 	    	if(cmds[0].getParam() == 1)
							 	           strmsg = getStr(R.string.alarm_on);
							 	    	else
							 	    	   strmsg = getStr(R.string.alarm_off);
							 	    }else if(cmds[0].getId() == 7){
							 	    	if(cmds[0].getParam() == 1){						 	    		
							 	    		int seconds = 5;
							 	    		try {
												seconds = Integer.parseInt(ClientPreference.getInstance(mActivity).getBeepDuration(strMac));
											} catch (Exception e) {
											}
							 	            strmsg = getStr(R.string.beep_on) + "," + seconds + getStr(R.string.duration_second);
							 	    	}else
							 	    	   strmsg = getStr(R.string.beep_off);
							 	    }else
							 	        strmsg = getStr(R.string.cmd_success);
							 	 }else{
							 		strmsg = getStr(R.string.cmd_failure);
							 	 }
							 	 final String strMsg = strmsg;
							 	 // The message is sent from a further post, so it is handled after
							 	 // the list refresh below.
							 	 mHandler.post(new Runnable() {
									  public void run() {
										  Message msg = mHandler.obtainMessage();
										  msg.what = Constants.MSG.DETAIL_EXCEPTION;
										  msg.obj = strMsg;
										  mHandler.sendMessage(msg);
									  }
								 });
							 	   
							  	   if(mListView == null && mRootView != null){
		    	   	    		 	mListView = (SwipeMenuListView)mRootView.findViewById(R.id.device_lv_contents); 
		    	   	    		 }
		    				   	 if(mListView != null){
		    				   		 // The adapter is set on the list again before notifying, in
		    				   		 // case the list was looked up only now.
		    				   		 mListView.setAdapter(mAdapter);
                                       if(mAdapter != null)
		    				              mAdapter.notifyDataSetChanged();
		    				   	 }
						 }
						 if(result.getHostCmd() != null){
							 HostCmd[] cmds = result.getHostCmd();
							 for(int i = 0;i < cmds.length;i++){
								 // Only host command ids 10 and 7 produce a message; result 1
								 // means success.
								 if(cmds[i].getId() == 10 || cmds[i].getId() == 7){
									 if(cmds[i].getResult() == 1){
										 mActivity.showAppMsg(R.string.operator_success, 200);
									 }else{
										 mActivity.showAppMsg(R.string.operator_failure, 200);
									 }
								 }						 
							 }
						 }						 
						 // A query reply makes sure an adapter exists, with the delete callback
						 // attached, and attaches it to the list.
						 if(result.getQuery() != null){
							 if(mAdapter == null){
								    mAdapter = new DeviceListAdapter(mActivity, mHandler);
								    mAdapter.setDeleteCallback(DeviceFragment.this);
						      }
							 if(mListView == null && mRootView != null){
		    	   	    		 	mListView = (SwipeMenuListView)mRootView.findViewById(R.id.device_lv_contents); 
		    	   	    		 }
							 if(mListView != null){
								 mListView.setAdapter(mAdapter);		 
								 if(mAdapter != null)
		    				           mAdapter.notifyDataSetChanged();
							 }
						 }
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Registers for unread-count changes, socket events and device-manager callbacks. onDetach
	 * removes the same three registrations.
	 */
	public void onAttach(Activity activity){
		super.onAttach(activity);
		ClientPreference.getInstance(mActivity).addUnreadCb(this);
		if(HomeServerSocket.getInstance() != null){
		   HomeServerSocket.getInstance().addCallback(this);
	    }
		DevicesManager.getInstance().add(this);
	}
	
    public void onDetach(){
    	HomeServerSocket.getInstance().removeCallback(this);
		DevicesManager.getInstance().remove(this);	
		ClientPreference.getInstance(mActivity).removeUnReadCb(this);
		super.onDetach();
	}
	
	private View mRootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container no view is created, and no list or popup is built.
		if(container == null)
			return null;
		this.inflater = inflater;		
		// The inflated root is kept across calls, so views, the list and the popup are built only
		// once. The action bar and the monitor callback are set up on every call.
		if(mRootView == null){
		   // The root is inflated and its views set up only while mRootView is null, so later
		   // calls reuse the same views and popup.
		   mRootView = inflater.inflate(R.layout.fragment_device, container, false);
		   initViews(mRootView);
		}
		initActionBar();
	    // The status bar height is used, doubled, as the popup's y offset when it is first placed.
	    statusBarHeight = getBarHeight();
	    // The monitor is set again on every view creation, so temperature events reach this
	    // instance.
	    HomeServerSocket.getInstance().setMonitor(this);
		
	    return mRootView;
	}
	
	/**
	 * Reads the platform's internal status_bar_height dimension through reflection. If any step
	 * throws, it returns 38 pixels.
	 */
	public int getBarHeight(){
	    Class<?> c = null;  
	    Object dimens = null;  
	    Field field = null;  
	    int sbar = 38;
	    try {  
	        c = Class.forName("com.android.internal.R$dimen");  
	        dimens = c.newInstance();  
	        field = c.getField("status_bar_height");  
	        int resId = Integer.parseInt(field.get(dimens).toString()); 
	        sbar = getResources().getDimensionPixelSize(resId);  
	    } catch (Exception e1) {  
	        e1.printStackTrace();  
	    }
	    return sbar; 
	}
	
	/**
	 * When isHide is set, the action bar is left untouched. Otherwise it wires the add button, the
	 * left icon and the title.
	 */
	private void initActionBar() {
		if(mActivity != null){
			if(isHide){
				return;
			}
			mActivity.showAddTv(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
				   // The popup's x position is screenWidth - popup width + 10. For example, a
				   // 1080-pixel screen and a 400-pixel popup place it at x 690.
				   if (mPopMenu != null && !mPopMenu.isShowing()) {
					   int width = contentView.getMeasuredWidth();
				 	   int screenWidth = ScreenUtils.getScreenWidth(mActivity);
			   	       if(first_pop){
			   	           first_pop = false;
			   		       mPopMenu.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP,
				                   screenWidth - width + 10,360);								
			   	       }else{
			 	           mPopMenu.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP,
	                           screenWidth - width + 10,200);
			   	       }				 
		          }				
				}
			});
			
			mActivity.hideLeftIcon();
			// The left icon opens AdvancedSettingFragment in place of this screen.
			mActivity.setLeftIcon(R.drawable.icon_menu_detail_light, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mActivity != null){
		    			 Fragment fg = new AdvancedSettingFragment();
		    			mActivity.changCurrentUI(fg, null);
		    		}
				}
			});
			mActivity.setLeftTitle(getStr(R.string.app_name));
			mActivity.hidePageIcon();
		}
		
	}
	
	/**
	 * The list is set up first, then mTvAdd is taken from the activity, because the popup's
	 * pre-draw listener anchors to it. initPopup also relies on the inflater that onCreateView
	 * stores before calling this.
	 */
	private void initViews(View layout) {
		initListView(layout);
		mTvAdd = (ImageView) mActivity.findViewById(R.id.actionbar_tv_add);
		initPopup();
	}
	
	/**
	 * The dialog is built once and then reused. The OK button sends a request only when the check
	 * code is longer than 3 characters and the password is not empty; otherwise it does nothing.
	 */
	void showAddLicensedDeviceDialog(){
		if(mAddLicensedDialog == null){
			AlertDialog.Builder dg = new AlertDialog.Builder(mActivity);		
		    View v = LayoutInflater.from(mActivity).inflate(R.layout.dialog_view, null);
		    TextView view = (TextView)v.findViewById(R.id.dg_tv_title);
		    edtCheckCode = (EditText)v.findViewById(R.id.dg_checkCode);
		    edtPassword = (EditText)v.findViewById(R.id.dg_password);
		    Button btn = (Button)v.findViewById(R.id.dg_btn_ok);
		    btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String code = edtCheckCode.getText().toString();
					String password = edtPassword.getText().toString();
					if(code.length() <= 3){
						
					}else if(password.length() <= 0){
						
					}else{
					   addSlaveHost(code,password);
					}
				}
		    });
		    dg.setView(v);		
			mAddLicensedDialog = dg.create();
		} 
		mAddLicensedDialog.show();	    
	}
	
	/**
	 * Each of the three popup entries dismisses the popup and then switches to its screen: scan,
	 * local search, or Wi-Fi and server setup.
	 */
	private void initPopup() {
		contentView = inflater.inflate(R.layout.pop_add_mode_list, null);
		contentView.findViewById(R.id.pop_tv_scan).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPopMenu.dismiss();												
						Fragment fg = new AddDeviceFragment();
				    	mActivity.changCurrentUI(fg, null);
					}
		});
		contentView.findViewById(R.id.pop_tv_search_local).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPopMenu.dismiss();
						if(mActivity != null){
			    		    Fragment fg = new AILinkFragment();
			    		    mActivity.changCurrentUI(fg, null);
			    		}
					}
		});
		
		contentView.findViewById(R.id.pop_tv_set_wifi_and_server).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPopMenu.dismiss();
						if(mActivity != null){
		    			   Fragment fg = new SetIpFragment();
		    			   mActivity.changCurrentUI(fg, null);
		    		   }
					}
		});
		
		
        // On the first pre-draw of the popup content its measured width is known, so the popup is
        // shown again next to mTvAdd at the right edge. hasMeasured stops this from repeating.
        ViewTreeObserver vto = contentView.getViewTreeObserver();  
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {  
            @Override  
            public boolean onPreDraw() {  
                if(!hasMeasured){
                    if(width == 0) {  
                        mPopMenu.dismiss();//手动关闭  
                    }  
                    //change popwindow's position  

                	int width = contentView.getMeasuredWidth();
		 	        int screenWidth = ScreenUtils.getScreenWidth(mActivity);
		            mPopMenu.showAtLocation(mTvAdd, Gravity.NO_GRAVITY,
                   			screenWidth - width + 10,statusBarHeight*2);
                    hasMeasured = true;  
                }  
                return true;  
            }  
        });  
		// The popup is created as focusable. The background drawable set just after lets it close
		// on a touch outside or the back key.
		mPopMenu = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		Drawable bg = new BitmapDrawable();
		mPopMenu.setBackgroundDrawable(bg);
		
	}
	
	 /**
	  * Every row built by initDatas uses the first icon.
	  */
	 private int[] icons = new int[] {
	            R.drawable.default230,
				R.drawable.default230,
				};
	    
	    /**
	     * Fills HomeServerSocket's device list from saved hosts and saved device status, then from
	     * the register string. A host the socket has no live data for is logged in. For the
	     * initial build only, it also sets whether the list or the empty text is visible.
	     */
	    private void initDatas(boolean isreShow) {	    	
	    	boolean showList = false;    	
	    	HostInfo[] hosts = ClientPreference.getInstance(getActivity()).getHosts();
	    	ArrayList<DeviceInfo> status = ClientPreference.getInstance(mActivity).readLocalDeviceStatus();
	    	int size = 0;
	    	if(status != null)
	    	   size = status.size();
	        if(hosts != null)
	          size = hosts.length;
	        // The loop runs once per saved host when hosts is non-null, and otherwise once per
	        // status entry. Status entry i is matched to a host by MAC, ignoring case. The name
	        // and MAC come from that host, else from the status entry, else from hosts[i].
	        for(int i = 0;i < size;i++){
	        	DeviceInfo cur = null;
	    		DeviceInfo di = null;
	    		HostInfo info = null;
	    		for(int ii = 0;hosts != null && info == null && ii < hosts.length;ii++){
	    			if(status != null && status.size() > i && hosts[ii].strMac.toUpperCase().equals(status.get(i).getMac().toUpperCase())){
	    				info = hosts[ii];
	    			}
	    		}
	    		if(info != null)
	    		   di = new DeviceInfo();
	    		else
	    	       di = new DeviceInfo();
	    		if(info != null)
	    		   cur = HomeServerSocket.getInstance().getDeviceInfo(info.strMac.toUpperCase());
	    		di.setIcon(icons[0]);	    			    		
	    		if(info != null){
	    		   di.setName(info.strName);
	    		   di.setMac(info.strMac.toUpperCase()); 
	    		}else if(status != null && i < status.size()){
	    			di.setName(status.get(i).getName());	    			
	    	    	di.setMac(status.get(i).getMac().toUpperCase());
	    		}else if(hosts != null){
	    			di.setName(hosts[i].strName);
	    			di.setMac(hosts[i].strMac.toUpperCase());	    			
	    		}
	    		di.setOnLine(false);
	    	    // The temperature comes from the socket's live entry for that MAC; without one it
	    	    // is "NA".
	    	    if(cur != null)
	    	       di.setTemperature(cur.getTemperature());
	    	    else
	    	       di.setTemperature("NA");
	    	    int unRead = ClientPreference.getInstance(getActivity()).getUnreadMsgCount(di.getMac());
	    		di.setUnreadCount(unRead);	    		
	    		showList = true;
	    	    HomeServerSocket.getInstance().addDevice(di);
	    	    // A host the socket has no data for is logged in, as DeviceInfo.setOn does for the
	    	    // saved ones: the socket's login line may have gone out before the list was built.
	    	    if(cur == null)
	    	       HomeServerSocket.getInstance().Login(di.getMac());
	    	}
	    	// Device status is saved only after a login has happened.
	    	if(ClientPreference.getInstance(mActivity).has_login){
	    	     ClientPreference.getInstance(mActivity).saveDeviceStatus();
	    	}
	        String strReg = ClientPreference.getInstance(mActivity).getRegisterString();
 	        // Entries are separated by ";" and fields by ",". An entry is used only when it is
 	        // longer than 5 characters, its first field is exactly 12 characters and its second
 	        // field is not empty. For example, a 12-character MAC, a comma and a name becomes one
 	        // registered, offline device.
 	        if(strReg.length() > 0){
	        	String[] items = strReg.split(";");
	        	if(items != null && items.length > 0){
	        		for(int i = 0;i < items.length;i++){
	        			if(items[i].length() > 5){
	        				String[] fs = items[i].split(",");
	        				if(fs != null && fs.length >= 2){
	        					if(fs[0].length() == 12 && fs[1].length() > 0){
	        						DeviceInfo info = new DeviceInfo();
	        						info.setMac(fs[0]);
			    	    			info.setName(fs[1]);			    	    			
			    	    			info.setOnLine(false);
			    	    			info.setRegister();
			    	    			HomeServerSocket.getInstance().addDevice(info);
	        					}
	        				}
	        				
	        			}
	        		}
	        	}
	        }
	    	// Only the first build sets visibility, so mListView and noDevice must already be
	    	// found. onReShow handles visibility on later builds.
	    	if(!isreShow && !isReshow){
	    		if(showList){
	    		   mListView.setVisibility(View.VISIBLE);
	    		   noDevice.setVisibility(View.GONE);
	    	    }else{
	    	       noDevice.setVisibility(View.VISIBLE);
	    	       mListView.setVisibility(View.GONE);
	    	    }
	    	}
	    }
	   
	    @Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			if(isVisibleToUser){
				if(mListView != null && mAdapter == null){
					mAdapter = new DeviceListAdapter(mActivity, mHandler);
			    	mListView.setAdapter(mAdapter);
				}
			}
		}
	    
		/**
		 * The views are found before initDatas runs, because it changes their visibility.
		 */
		private void initListView(View layout) {				
				mListView = (SwipeMenuListView)layout.findViewById(R.id.device_lv_contents);
			    noDevice = (TextView)layout.findViewById(R.id.none_device);
			    initDatas(false);
		    	if(mAdapter == null){
				   mAdapter = new DeviceListAdapter(mActivity, mHandler);
				   mAdapter.setDeleteCallback(this);
			       mListView.setAdapter(mAdapter);		       
			    }
		    	
		    	SwipeMenuCreator creator = new SwipeMenuCreator(){

					@Override
					public void create(SwipeMenu menu) {
						// create "delete" item
						SwipeMenuItem deleteItem = new SwipeMenuItem(
								mActivity);
						// set item background
						deleteItem.setBackground(new ColorDrawable(Color.rgb(
								0xF9, 0x3F, 0x25)));
						// set item width
						deleteItem.setWidth(Utils.dp2px(90, mActivity));
						// set item title
						deleteItem.setTitle(getStr(R.string.del_title));
						// set item title fontsize
						deleteItem.setTitleSize(18);
						// set item title font color
						deleteItem.setTitleColor(Color.WHITE);
						// add to menu
						menu.addMenuItem(deleteItem);
					}
		        	
		        };

		        // set creator
		        mListView.setMenuCreator(creator);
		        
		        // The swipe menu has one delete item. Positions outside the adapter's range are
		        // ignored. Returning false lets the list close the menu as it normally would.
		        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		            	if(position >= 0){
		            		if(mAdapter != null &&  position < mAdapter.getCount())
		            		   DeleteDevice(position);
		            	}
		            	return false;
		            }
		        });
		          
		        // Rows map to HomeServerSocket's device list by position. An offline device shows
		        // a notice, but its detail screen still opens.
		        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
							if(!HomeServerSocket.getInstance().getDevices().get(position).isOnLine()){
							    mActivity.showAppMsg(R.string.device_offline_not_to_operate, 200);
						    }
							String deviceName = HomeServerSocket.getInstance().getDevices().get(position).getName();
							String devMac = HomeServerSocket.getInstance().getDevices().get(position).getMac();
							Bundle extras = new Bundle();
							extras.putString("device_name", deviceName);
							extras.putString("dev_mac", devMac);
							Fragment fg = new DetailFragment();
							((DetailFragment)fg).setParentCb(DeviceFragment.this);
							mActivity.changCurrentUI(fg, extras);								
						}	    			
		    	});
		    					
		}
		
		/**
		 * Swipe delete and the adapter's delete callback both go through onDelete, so they share
		 * the same confirmation flow.
		 */
		void DeleteDevice(int pos){			 
			onDelete(HomeServerSocket.getInstance().getDevices().get(pos).getMac());
		}
		
		@Override
		public void onClick(View v) {
		    if(v == null)
		    	return;
			switch(v.getId()){
			}
			
		}
		
        @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 0 carries a scan result; other codes go only to the superclass.
			switch(requestCode){
			case 0:
				  scanResult(resultCode,data);
				  break;
			}
		    
			super.onActivityResult(requestCode, resultCode, data);
		}
        
        /**
         * Shows the scanned text from the "result" extra as a message.
         */
        private void scanResult(int resultCode, Intent data) {
    		if(resultCode == Activity.RESULT_OK){
    			String scanResult = data.getExtras().getString("result");
    			mActivity.showAppMessage(scanResult, 200);
    		}
    	}
		
		/**
		 * add_slave_host stays set until the handler receives ADD_LICENSED_HOST or
		 * NETWORK_EXCEPTION, so repeated taps send only one request.
		 */
		void addSlaveHost(String strCode,String strPassword){
			if(!add_slave_host){
			add_slave_host = true;
				HomeUtils.AddSlaveHost(mActivity, strCode, strPassword, mHandler);
			}
		}
		
		public String toString(){
			return DeviceFragment.class.getName();
		}

		@Override
		public void onDelete(String strMac) {
			if(strMac != null){
				mStrDeletMac = strMac;
				showDeleteConfirm();
			}
		}

		/**
		 * An existing dialog is shown again as it is, with the name from when it was built. Both
		 * buttons set it to null, so the next delete builds a fresh one. The name comes from the
		 * last saved host whose MAC matches exactly, and stays empty if none matches.
		 */
		void showDeleteConfirm() {
			if (mDeleteDialog != null) {
				mDeleteDialog.show();
			} else {
			    try {
			    	String strName = "";
			    	if(mStrDeletMac != null && mStrDeletMac.length() > 0){
			    		HostInfo[] hosts = ClientPreference.getInstance(mActivity).getHosts();
			    		for(int i = 0;i < hosts.length;i++){
			    			if(hosts[i].strMac.equals(mStrDeletMac)){
			    				strName = hosts[i].strName;
			    			}
			    		}
			    	}
			    	AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				    String strTitle = getStr(R.string.del_confirm) + " " + strName;
				    dialog.setMessage(strTitle);
				    dialog.setTitle(getStr(R.string.del_host_title));
				    dialog.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
							mDeleteDialog = null;
						}
					}
				    });
			
					// Sends the delete request for the first host whose MAC matches, using its
					// HostId as a string. The outcome arrives later as a DELETE_HOST message.
					dialog.setPositiveButton(getStr(R.string.yes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
							mDeleteDialog = null;
						}
						if(mStrDeletMac != null && mStrDeletMac.length() > 0){
							HostInfo[] hosts = ClientPreference.getInstance(mActivity).getHosts();
							for(int i = 0;hosts != null && i < hosts.length;i++){
								if(hosts[i].strMac.equals(mStrDeletMac)){
									int nId = hosts[i].HostId;
									String strId = nId + "";
									// false: nothing was sent
									if(!HomeUtils.deleteMastHost(mActivity, strId, mStrDeletMac, mHandler)){
										mActivity.showAppMsg(R.string.device_param_error, 200);
									}
									return;
								}
							}
						}
					}
				    });
				    mDeleteDialog = dialog.create();
				    mDeleteDialog.show();
			    } catch (Exception e) {
			   }
			}
		}

		@Override
		public void updateOffline() {
			try {
				for(int i = 0;i < HomeServerSocket.getInstance().getDevices().size();i++){
				    HomeServerSocket.getInstance().getDevices().get(i).setOnLine(false);		
				}			
				if(mAdapter != null)
	    			  mAdapter.notifyDataSetChanged();
			 } catch (Exception e) {
			 }	
		}

		@Override
		public void updateDeviceOnline(String strMac, boolean isON) {
			try {
			  if(mAdapter != null)
				   mAdapter.notifyDataSetChanged();
		
		     } catch (Exception e) {
		     }		
		}
		
		@Override
		public void updateStatus(String strMac, int temperature,boolean isMonitor) {
			mHandler.post(new Runnable() {
				public void run() {
					try {						    
					  if(mAdapter != null)
				           mAdapter.notifyDataSetChanged();
				
			        } catch (Exception e) {
			        }			
				}
			});
		}

		@Override
		public void addMasterDeviceSuccess() {
			HomeUtils.autoLogin(mActivity, false, mHandler);
		}

		@Override
		public void deleteMasterDeviceSuccess() {
			
		}

		@Override
		public void clearDevice(String strMac, String strName) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
					  if(mAdapter != null)
						  mAdapter.notifyDataSetChanged();
				      } catch (Exception e) {
				    }
				}
			});			
		}

		@Override
		public void updateTempMonitorStatus(String strMac,int tempMonitorId) {
			mHandler.post(new Runnable() {
				public void run() {
					if(mAdapter != null)
			   		   mAdapter.notifyDataSetChanged();
				}
			});
			
		}
		
		@Override
		public void onCmdFailure() {
			mHandler.post(new Runnable() {
				public void run() {
					mActivity.showAppMsg(R.string.cmd_failure, 200);
				}
			});
			
		}
		
		@Override
		public void deleteSuccess(String strMac) {
		}

		@Override
		public void updateUnreadCount() {
			mHandler.post(new Runnable() {
				public void run() {
					if(mAdapter != null)
					   mAdapter.updateDevices();
				}
			});
		}

		@Override
		public String getFollowedMac() {
			return "all";
		}		
}
