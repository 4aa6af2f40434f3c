/*
 * Shows the detail page for one device, chosen by its mac address. The page shows power state,
 * control mode, armed state, temperature, timer icons and unread count, plus a list of four
 * operator entries that each open a sub-page. onCreateView reads the name and mac from the
 * arguments and looks the device up in the HomeServerSocket singleton. If the device is found it
 * binds the views and builds the list; if not, it goes back after 300 ms. onAttach registers this
 * page for device, unread-count and delay callbacks, onDetach removes them, and in between those
 * callbacks redraw the same view fields. A settings page opened from the action bar reports
 * renames and deletions back here, and a deletion makes onReShow leave the page.
 */
package com.calretec.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;
import com.calretec.smarthome.base.BaseAppCompatActivity;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.bean.TerminalInfo;
import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Switch;

import java.util.ArrayList;

/**
 * One instance receives every device, rename, delete, unread-count and delay event for the device
 * it shows. The view fields below are bound by initViews and then refreshed by those callbacks, so
 * they stay null until the first initViews call.
 */
public class DetailFragment extends BaseFragment implements OnClickListener, IDeviceInfoCallBack, SettingsFragment.iChangeNameCb, SettingsFragment.iDeleteDeviceCb, ClientPreference.IUnreadCountCb, MainActivity.iDelayUiCallback{
    // 设备详情
	
    private View mOfficeView;

    /**
     * Kept across view re-creation, so returning from a sub-page reuses the inflated layout
     * instead of inflating again. onCreateView inflates only when this is null and no saved state
     * is passed.
     */
    private View mRootView = null;
	
    /**
     * Filled from the "device_name" and "dev_mac" arguments. The mac is the key for every
     * HomeServerSocket and ClientPreference lookup, and the name is the action bar title.
     */
    private String deviceName = "";
	private String deviceMac = "";
	/**
	 * Placeholder shown instead of the list when the mac is empty; initData chooses between the
	 * two.
	 */
	private View blankView = null;
    private ListView mListView = null;
    // 开关状态
    private TextView mState = null;
    // 控制模式
    private TextView mCtrlMode = null;
    // 布防/撤防状态
    private TextView mPublish = null;

	private OperatorAdapter mAdapter = null;
	
	/**
	 * Filled once in onCreateView with four entries. Their order (power, temperature, clock,
	 * warning) must match the cases of switch2OperatorFragment.
	 */
	private ArrayList<OperatorParam> mOperators = new ArrayList<OperatorParam>();
	
	/**
	 * Non-null while the add dialog is open. showAddDialog builds a dialog only when this is null,
	 * and both dialog buttons reset it to null.
	 */
	private AlertDialog mAddDialog = null;
	
	
    private Button mAdd_license = null;
    /**
     * 消息管理
     */
    private Button mMsgMgr = null;
    
    /**
     * 主机温度
     */
    TextView mTemperature = null;
    
    /**
     * 上级
     */
    SettingsFragment.iDeleteDeviceCb mParent = null;
    
    /**
     * Set by deleteSuccess. Once true, onReShow goes back instead of restoring the title, and the
     * re-creation path of onCreateView skips its own delayed back press.
     */
    boolean mHasDel = false;
    
    /**
     * 未读消息
     */
    TextView mUnreadTx = null;
    
    /**
     * 开关机按钮
     */
    ImageView mPowerOnBtn = null;
    ImageView mPowerOffBtn = null;
    
    /**
     * 开关机状态
     */
    TextView mPower_status = null;
    /**
     * 温度状态
     */
    TextView mTemperature_status = null;
    /**
     * 温度配置图标
     */
    ImageView mTemperature_icon = null;
    /**
     * 定时程序图标
     */
    ImageView mClock_icon = null;
    /**
     * 定时倒计时图标
     */
    ImageView mDelay_icon = null;
    /**
     * 监控开关图标
     */
    ImageView mMonitor_icon = null;

	/**
	 * Posted runnables run on the thread that created this handler; here it is used for delayed
	 * back navigation, title restores and unread-count refreshes.
	 */
	Handler mHandler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first pass inflates and populates the layout. Later calls, such as returning from
		// the back stack, reuse mRootView. A saved state with no kept root view falls through to
		// the base class view.
		if (savedInstanceState == null && mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_office, container, false);

            if (mRootView != null) {
            	Bundle args = getArguments();
                if (args != null) {
                    deviceName = args.getString("device_name");
                    deviceMac = args.getString("dev_mac");
                }
                // Views are bound and the list is built only when the device is in the socket's
                // table; otherwise the page pops itself after a delay.
                DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
                if (dev != null) {
                	initViews(mRootView);
                    initData();
                    
                    // The add order sets list positions 0 to 3. switch2OperatorFragment maps these
                    // to PowerFragment, TemperatureFragment, ClockFragment and WarningFragment.
                    OperatorParam power = new OperatorParam();
                    power.iconId = R.drawable.power;
                    power.titleId = R.string.power_title;
                    mOperators.add(power);
                    
                    OperatorParam temperture = new OperatorParam();
                    temperture.iconId = R.drawable.temperture;
                    temperture.titleId = R.string.temperature_title;
                    mOperators.add(temperture);
                    
                    OperatorParam clock = new OperatorParam();
                    clock.iconId = R.drawable.clock;
                    clock.titleId = R.string.clock_title;
                    mOperators.add(clock);
                    
                    OperatorParam warning = new OperatorParam();
                    warning.iconId = R.drawable.warning;
                    warning.titleId = R.string.warning_title;
                    mOperators.add(warning);
                    
                    mAdapter = new OperatorAdapter();
                    
                    mListView.setAdapter(mAdapter);
                    
                    mListView.setOnItemClickListener(new OnItemClickListener() {
    					@Override
    					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    						// Out-of-range positions are ignored; for example, position 2 opens
    						// ClockFragment.
    						if (position >= 0 && position < mOperators.size()) {
    							switch2OperatorFragment(position);
    						}
    					}
    				});
                } else {
                	// 设备不存在时返回上一页
                	mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// Runs 300 ms later on the handler, after onCreateView has
								// returned the view. Any exception thrown while going back is
								// discarded.
								mActivity.onBackPressed();
							} catch (java.lang.Exception e) {
							}
						} 
					}, 300L);
                }
            }
            // The action bar is set up even when the device was not found, so the back icon and
            // title are in place before the delayed back press.
            initActionBar();
            return mRootView;
        }else {
        	if (mRootView != null) {
        		initActionBar();

        		// The device is looked up again because it may have been removed while this page
        		// was on the back stack. After a delete from its settings, onReShow leaves instead.
        		DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
                if (dev != null) {
                	// Rebinding refreshes every indicator from the current device record.
                	// updateDevices and notifyDevices ignore events while getUserVisibleHint is
                	// false, so the shown state may be stale at this point.
                	initViews(mRootView);
                } else if (!mHasDel) {
                	mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								mActivity.onBackPressed();
							} catch (java.lang.Exception e) {
							}
						}
					}, 300L);
                }

	            return mRootView;
        	} else {
        		return super.onCreateView(inflater, container, savedInstanceState);
        	}
        }
	}
	
	/**
	 * Builds the sub-page for a list position and hands it to the activity. The sub-page gets the
	 * same name and mac arguments this page received. Positions outside 0 to 3 leave f null, so
	 * nothing is shown.
	 */
	void switch2OperatorFragment(int nPos) {
		if (nPos >= 0 && nPos < mOperators.size()) {
			Fragment f = null;
			Bundle b = new Bundle();
			b.putString("device_name", deviceName);
			b.putString("dev_mac", deviceMac);
			switch (nPos) {
			case 0:
				f = new PowerFragment();
				break;
			case 1:
				f = new TemperatureFragment();
				break;
			case 2:
				f = new ClockFragment();
				break;
			case 3:
				f = new WarningFragment();
			default:
				break;
			}
			if (f != null) {
				mActivity.changCurrentUI(f, b);
			}
		}
	}

	/**
	 * Skipped while mActivity is null or isHide is set. The right icon opens SettingsFragment with
	 * this page registered as its rename and delete callback; that is how changeName and
	 * deleteSuccess reach this page.
	 */
	private void initActionBar() {
		if (mActivity != null && !isHide) {
			mActivity.setAddIcon(new OnClickListener() {
	            public void onClick(View v) {
	            	Fragment fg = new SettingsFragment();
					Bundle extras = new Bundle();
					extras.putString("device_name", deviceName);
					extras.putString("dev_mac", deviceMac);
					
					((SettingsFragment)fg).setChangeNameCb(DetailFragment.this);
					((SettingsFragment)fg).addDeleteCb(DetailFragment.this);
					mActivity.changCurrentUI(fg, extras);
	            }
	        }, R.drawable.icon_setting);

	        mActivity.setLeftIcon(R.drawable.back, new OnClickListener() {
	            public void onClick(View v) {
	            	if (mActivity != null) {
	                    mActivity.back();
	                }
	            }
	        });

	        mActivity.setLeftTitle(deviceName);
	        mActivity.hidePageIcon();
		}
		
	}
	@Override
	public String toString() {
		return DetailFragment.class.getName();
	}
	
	/**
	 * Registers with the device socket (only when hosted by MainActivity), with the activity's
	 * delay-UI hook and with the unread-count store. It then refreshes the state text if views
	 * already exist. onDetach reverses each of these registrations.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null && activity instanceof MainActivity) {
			HomeServerSocket.getInstance().addCallback(this);
		}
		mActivity.setDelayUICb(DetailFragment.this);
		ClientPreference.getInstance(mActivity).addUnreadCb(this);
		// mState is null on the first attach, because views are bound later in onCreateView. On a
		// re-attach it still points into the kept layout.
		if (mState != null) {
    		DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
    		if (dev != null) {
    			if (dev.isOn()) {
    				mState.setText(getStr(R.string.on));
    	    	} else {
    	    		mState.setText(getStr(R.string.off));
    	    	}
    		}
    	}
	}

	/**
	 * Reverses the three registrations made in onAttach, so socket, unread and delay events stop
	 * reaching this page once it is detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity.setDelayUICb(null);
		HomeServerSocket.getInstance().removeCallback(this);
		ClientPreference.getInstance(mActivity).removeUnReadCb(this);
	}

	/**
	 * Acts only when this page is visible and the result's mac equals deviceMac. It redraws the
	 * power buttons, state text, control mode, armed text and delay icon from the device record.
	 * It then rebuilds the list adapter, looking up the list view first if it is not bound.
	 * Exceptions are discarded.
	 */
	@Override
	public void updateDevices(ServerResult result) {
		if (getUserVisibleHint()) {
			if (result != null) {
				try {
					if (result.getMac() != null) {
						
						if (result.getMac().equals(deviceMac)) {
							if (mState != null) {
					    		DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
					    		if (dev != null) {
					    			// The button for the current state is shown pressed and
					    			// disabled, and the other is enabled. This way only the button
					    			// for the opposite state can be clicked.
					    			if (dev.isOn()) {
							    		if (mPowerOnBtn != null) {
							    			mPowerOnBtn.setImageResource(R.drawable.power_on_down);
							    			mPowerOnBtn.setEnabled(false);
							    		}
							    		if (mPowerOffBtn != null) {
								    		mPowerOffBtn.setImageResource(R.drawable.power_off_up);
								    		mPowerOffBtn.setEnabled(true);
							    		}
					    				mState.setText(getStr(R.string.on));
							    	} else {
							    		mState.setText(getStr(R.string.off));
							    		if (mPowerOnBtn != null) {
								    		mPowerOnBtn.setEnabled(true);
								    		mPowerOnBtn.setImageResource(R.drawable.power_on_up);
							    		}
							    		if (mPowerOffBtn != null) {
								    		mPowerOffBtn.setEnabled(false);
								    		mPowerOffBtn.setImageResource(R.drawable.power_off_down);
							    		}
							    	}
					    			
					    			// Temperature mode takes precedence here: with both
					    			// temperature config and clock on, the text names the
					    			// temperature mode. With neither on, the plain control-mode
					    			// string is shown.
					    			if (dev.getTemperatureCfg().isOn || dev.getClockParam().clockIsOn) {
					    				if (dev.getTemperatureCfg().isOn) {
					    					if (mCtrlMode != null) {
						    					String strtitle = getStr(R.string.control_mode_title)+getStr(R.string.control_temperature_mode);
						    					mCtrlMode.setText(strtitle);
					    					}
						    			} else if (dev.getClockParam().clockIsOn) {
						    				if (mCtrlMode != null) {
						    					String strtitle = getStr(R.string.control_mode_title)+getStr(R.string.control_clock_mode);
						    					mCtrlMode.setText(strtitle);
						    				}
						    			} 
						    		} else {
						    			if (mCtrlMode != null) {
						    				mCtrlMode.setText(R.string.control_mode);
						    			}
						    		}
					    			// 布防 撤防状态的显示
						    		if (dev.getMonitorParam().isON) {
							    		String strtitle = getStr(R.string.text_default_on_state_defence);
						    			mPublish.setText(strtitle);
						    		} else {
						    			String strtitle = getStr(R.string.text_default_state_defence);
						    			mPublish.setText(strtitle);
						    		}
						    		// 延时图标的更新
					    			if (dev.getDelay().getIs_use() == 1) {
										// A getIs_use value of 1 shows the delay icon; any other
										// value sets the blank image.
										mDelay_icon.setImageResource(R.drawable.small_delay_icon);
									} else {
										mDelay_icon.setImageResource(R.drawable.blank);
									}
									
						    	}
					    	}
							if (mListView == null && mRootView != null)
							{
								mListView = (ListView) mRootView.findViewById(R.id.terminals_listview);
							}

							if (mListView != null) {
								// A fresh adapter over the same four operator entries makes the
								// list redraw its rows.
								mAdapter = new OperatorAdapter();
								mListView.setAdapter(mAdapter);
							}
						}
					}
				} catch (java.lang.Exception e) {
				}
				
			}
		}
	}
	
	/**
	 * Acts only for a non-null notification, a visible page and a matching mac. It redraws power,
	 * mode icons, armed state, temperature and delay from the device record. Then each switch in
	 * the notification sets the power controls again, so the notified switch states win over the
	 * record. Exceptions are discarded.
	 */
	@Override
	public void notifyDevices(String strMac, Notify notifyInfo) {
		if (notifyInfo != null) {
			if (getUserVisibleHint()) {
				try {
		    		// Calling equals on deviceMac means a null strMac never matches.
		    		if (deviceMac.equals(strMac)) {
		    			if (mState != null) {
		    	    		DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
		    	    		if (dev != null) {
		    	    			if (dev.isOn()) {
			    		    		if (mPowerOnBtn != null) {
			    		    			mPowerOnBtn.setImageResource(R.drawable.power_on_down);
			    		    			mPowerOnBtn.setEnabled(false);
			    		    		}
			    		    		if (mPowerOffBtn != null) {
			    			    		mPowerOffBtn.setImageResource(R.drawable.power_off_up);
			    			    		mPowerOffBtn.setEnabled(true);
			    		    		}
			    		    		if(mPower_status != null) {
			    		    			mPower_status.setText(getStr(R.string.on));
			    		    		}
			    		    		
					    			if (mState != null) {
					    				mState.setText(getStr(R.string.on));
					    			}
			    		    		
			    		    	} else {
			    		    		mPower_status.setText(getStr(R.string.off));
					    			mState.setText(getStr(R.string.off));
			    		    		if (mPowerOnBtn != null) {
			    			    		mPowerOnBtn.setEnabled(true);
			    			    		mPowerOnBtn.setImageResource(R.drawable.power_on_up);
			    		    		}
			    		    		if (mPowerOffBtn != null) {
			    			    		mPowerOffBtn.setEnabled(false);
			    			    		mPowerOffBtn.setImageResource(R.drawable.power_off_down);
			    		    		}
			    		    	}       
					    		// 如果是温度控制模式
		    	    			if (dev.getTemperatureCfg().isOn) {
		    	    				mTemperature_icon.setImageResource(R.drawable.small_tempconfig_icon);
					    			if (mCtrlMode != null) {
		    	    					String strtitle = getStr(R.string.control_mode_title)+getStr(R.string.control_temperature_mode);
		    	    					mCtrlMode.setText(strtitle);
		    	    				}
		    	    			} else {
		    	    				if (mCtrlMode != null) {
		    	    					mCtrlMode.setText(R.string.control_mode);
		    	    				}

		    	    				mTemperature_icon.setImageResource(R.drawable.blank);
		    	    			}
		    	    			// 如果是时钟控制模式
		    	    			if(dev.getClockParam().clockIsOn) {
		    	    				// Checked after the temperature mode, so when both are on the
		    	    				// clock text overwrites the temperature text. This is the
		    	    				// reverse of the precedence in updateDevices.
		    	    				mClock_icon.setImageResource(R.drawable.small_clock_icon);
		    	    				if (mCtrlMode != null) {
			    	    				String strtitle = getStr(R.string.control_mode_title)+getStr(R.string.control_clock_mode);
			    	    				mCtrlMode.setText(strtitle);
			    	    			}
		    	    			} else {
		    	    				mClock_icon.setImageResource(R.drawable.blank);
		    	    			}
		    	    			// 布防和撤防
					    		if (dev.getMonitorParam().isON) {
					    			mMonitor_icon.setImageResource(R.drawable.small_monitor_icon);
						    		String strtitle = getStr(R.string.text_default_on_state_defence);
					    			mPublish.setText(strtitle);
					    		} else {
					    			mMonitor_icon.setImageResource(R.drawable.blank);
					    			String strtitle = getStr(R.string.text_default_state_defence);
					    			mPublish.setText(strtitle);
					    		}
		    	    		}
		    	    	}
		    			
		    			if (mTemperature != null) {
							String v = HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperature();
							// A value of exactly "127" is shown as N/A. Any other value is shown
							// with the degree string appended; for example, "23" becomes "23"
							// followed by that suffix.
							if (v != null && v.equals("127")) {
								mTemperature.setText("N/A");
							} else {
								mTemperature.setText(v+getStr(R.string.degree));
							}
	                    }
		    			
		    			if (mTemperature_status != null) {
							String v = HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperature();
							if (v != null && v.equals("127")) {
								mTemperature_status.setText("N/A");
							} else {
								mTemperature_status.setText(v+getStr(R.string.degree));
							}
	                    }
		    			
		    			// 设置定时图标
		    			if (HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getDelay().getIs_use() == 1) {
							if (mDelay_icon != null) {
								mDelay_icon.setImageResource(R.drawable.small_delay_icon);
							}
						} else {
							if (mDelay_icon != null) {
								mDelay_icon.setImageResource(R.drawable.blank);
							}
						}
		    			
		    			// 布防、撤防状态的更新
		    			if(HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getWarningParam().isMonitor) {
		    				// The armed state is read again here from the warning parameters'
		    				// isMonitor flag, after it was already set from the monitor parameters
		    				// above. This flag therefore decides the final text and icon.
		    				mMonitor_icon.setImageResource(R.drawable.small_monitor_icon);
		    				mPublish.setText(getStr(R.string.text_default_on_state_defence));
		    			} else {
		    				mPublish.setText(getStr(R.string.text_default_state_defence));
		    				mMonitor_icon.setImageResource(R.drawable.blank);
		    			}
		    			
		    			if (notifyInfo.getWarning() != null) {
		    				notifyInfo.getWarning();
		    			}
		    			if (notifyInfo.getSwitchor() != null) {
		    				// Switches are applied in array order, so with several switches the
		    				// last one decides the display. For example, states 1 then 0 leave the
		    				// off layout. State 1 gives the on layout; any other value gives the
		    				// off layout.
		    				Switch[] sws = notifyInfo.getSwitchor();
		    				for (int j = 0; j < sws.length ; j++) {
		    					if (sws[j].getState() == 1)
		    					{
		    						if (mPowerOnBtn != null) {
						    			mPowerOnBtn.setImageResource(R.drawable.power_on_down);
						    			mPowerOnBtn.setEnabled(false);
						    		}
						    		if (mPowerOffBtn != null) {
							    		mPowerOffBtn.setImageResource(R.drawable.power_off_up);
							    		mPowerOffBtn.setEnabled(true);
						    		}
		    						
		    						mState.setText(getStr(R.string.on));
									
								} else {
									mState.setText(getStr(R.string.off));
									if (mPowerOnBtn != null) {
										mPowerOnBtn.setEnabled(true);
										mPowerOnBtn.setImageResource(R.drawable.power_on_up);
									}
									if (mPowerOffBtn != null) {
										mPowerOffBtn.setEnabled(false);
										mPowerOffBtn.setImageResource(R.drawable.power_off_down);
									}
								}
		    				}
		    			}
		    		}
				} catch (java.lang.Exception e) {
				}
	    		
			}
    	}
	}

	@Override
	public void onClick(View view) {
	}
	
	/**
	 * Sets the state text and shows the add-license button only for a master device. It then picks
	 * the list for a non-empty mac, or the blank placeholder for an empty or null mac. Because it
	 * uses fields bound by initViews, it must run after initViews.
	 */
	void initData() {
		if (deviceMac != null && deviceMac.length() > 0) {
			if (mState != null) {
				DeviceInfo dev = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
	    		if (dev != null) {
	    			if (dev.isOn()) {
			    		mState.setText(getStr(R.string.on));
			    	} else {
			    		mState.setText(getStr(R.string.off));
			    	}
			    	
		    		if (dev.isMaster()) {
				    	if (mAdd_license != null) {
				            mAdd_license.setVisibility(View.VISIBLE);
				        }
				    } else {
				    	if (mAdd_license != null) {
				    		mAdd_license.setVisibility(View.GONE);
				    	}
				    }
	    		}
	    	}
			
                blankView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
		} else {
			blankView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
		}
		
		
	}
	
	/**
	 * Binds every view field from the layout, wires the power and message buttons, and fills every
	 * indicator from the device record in one pass. It runs both on first creation and when the
	 * kept layout is reused, so it sets each indicator explicitly in both its on and off branches.
	 */
	private void initViews(View layout) {	
		
        mOfficeView = layout.findViewById(R.id.office_layout_office);
        mOfficeView.setOnClickListener(this);
        
        blankView = layout.findViewById(R.id.no_terminal);
        mState = (TextView) layout.findViewById(R.id.office_tv_state);
        mCtrlMode = (TextView) layout.findViewById(R.id.control_mode);
        mPublish = (TextView) layout.findViewById(R.id.host_monitor);
        mMsgMgr = (Button) layout.findViewById(R.id.msg_mgr);
        
        mPowerOnBtn = (ImageView) layout.findViewById(R.id.power_on_btn);
        mPowerOffBtn = (ImageView) layout.findViewById(R.id.power_off_btn);
        
        mPower_status = (TextView) layout.findViewById(R.id.power_status);
        mTemperature_status = (TextView) layout.findViewById(R.id.temperature_status);
        
        // 温度配置图标
        mTemperature_icon = (ImageView) layout.findViewById(R.id.temperature_config_icon);
        // 定时图标
        mClock_icon = (ImageView) layout.findViewById(R.id.clock_icon);
        // 定时倒计时图标
        mDelay_icon = (ImageView) layout.findViewById(R.id.delay_icon);
        // 监控图标
        mMonitor_icon = (ImageView) layout.findViewById(R.id.monitor_icon);
        if (mPowerOnBtn != null) {
        	mPowerOnBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both power buttons send the same request carrying only the mac. Which button
					// is clickable is decided by the enabled states set further down.
					if (deviceMac != null && deviceMac.length() > 0) {
						HomeServerSocket.getInstance().switchDeviceStatus(deviceMac);
					}
				}
			});
        }
        if (mPowerOffBtn != null) {
        	mPowerOffBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (deviceMac != null && deviceMac.length() > 0) {
						HomeServerSocket.getInstance().switchDeviceStatus(deviceMac);
					}
				}
			});
        }
        if (mMsgMgr != null) {
        	mMsgMgr.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMsgMgr();
				}
			});
        }

        if (mState != null) {
            mState.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        
        // Looked up once and reused for the armed state, temperature, power and mode indicators
        // below.
        DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
        
        if (mPublish != null) {
        	if (info != null && info.getWarningParam().isMonitor) {
        		mPublish.setText(getStr(R.string.text_default_on_state_defence));
			} else {
				mPublish.setText(getStr(R.string.text_default_state_defence));
			}
            mPublish.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        	
        }
        if (mMonitor_icon != null) {
        	if (info != null && info.getWarningParam().isMonitor) {
            	mMonitor_icon.setImageResource(R.drawable.small_monitor_icon);
            } else {
            	mMonitor_icon.setImageResource(R.drawable.blank);
            }
        }
        
        
    	mListView = (ListView) layout.findViewById(R.id.terminals_listview);
    	
        // The title and the temperature texts are only set when the activity is a
        // BaseAppCompatActivity.
        if (mActivity != null && mActivity instanceof BaseAppCompatActivity) {
            mActivity.setLeftTitle(deviceName);
            
            mTemperature = (TextView) layout.findViewById(R.id.host_temperature);
            
            if (mTemperature != null) {
				String v = info.getTemperature();
				if (v != null && v.equals("127")) {
					mTemperature.setText("N/A");
				} else {
					mTemperature.setText(v+getStr(R.string.degree));
				}
			}
            if (mTemperature_status != null) {
				String v = info.getTemperature();
				if (v != null && v.equals("127")) {
					mTemperature_status.setText("N/A");
				} else {
					mTemperature_status.setText(v+getStr(R.string.degree));
				}
			}
        }
		mUnreadTx = (TextView) layout.findViewById(R.id.unread_count);
		if (mUnreadTx != null) {
			// A count above zero is shown as a badge; for example, 3 shows "3". Zero or less hides
			// the badge.
			int count = ClientPreference.getInstance(mActivity).getUnreadMsgCount(deviceMac);
			if (count > 0) {
				mUnreadTx.setText(count+"");
				mUnreadTx.setVisibility(View.VISIBLE);
			} else {
				mUnreadTx.setText(count+"");
				mUnreadTx.setVisibility(View.GONE);
			}
		}
		
    	if (info != null) {
	    	if (info.isOn()) {
	    		if (mPowerOnBtn != null) {
		    		mPowerOnBtn.setImageResource(R.drawable.power_on_down);
		    		mPowerOnBtn.setEnabled(false);
	    		}
	    		if (mPowerOffBtn != null) {
		    		mPowerOffBtn.setImageResource(R.drawable.power_off_up);
		    		mPowerOffBtn.setEnabled(true);
	    		}
	    		mPower_status.setText(getStr(R.string.on));
	    		mState.setText(getStr(R.string.on));
	    	} else {
	    		mPower_status.setText(getStr(R.string.off));
	    		mState.setText(getStr(R.string.off));
	    		if (mPowerOnBtn != null) {
		    		mPowerOnBtn.setEnabled(true);
		    		mPowerOnBtn.setImageResource(R.drawable.power_on_up);
	    		}
	    		if (mPowerOffBtn != null) {
		    		mPowerOffBtn.setEnabled(false);
		    		mPowerOffBtn.setImageResource(R.drawable.power_off_down);
	    		}
	    	}
	    	
	    	if (!info.getTemperatureCfg().isOn) {
	    		if (mCtrlMode != null) {
	    			mCtrlMode.setText(R.string.control_mode);
	    		}
	    		mTemperature_icon.setImageResource(R.drawable.blank);
	    	} else {
	    		mTemperature_icon.setImageResource(R.drawable.small_tempconfig_icon);
	    		if (mCtrlMode != null) {
	    			// Unlike the callbacks, this text joins the title and the mode with a space.
	    			String strtitle = getStr(R.string.control_mode_title)+" "+getStr(R.string.control_temperature_mode);
					mCtrlMode.setText(strtitle);
	    		}
	    	}
	    	
	    	// Evaluated after the temperature check, so with both on, the clock mode text is what
	    	// remains.
	    	if(info.getClockParam().clockIsOn) {
	    		mClock_icon.setImageResource(R.drawable.small_clock_icon);
	    		if (mCtrlMode != null) {
	    			String strtitle = getStr(R.string.control_mode_title)+" "+getStr(R.string.control_clock_mode);
					mCtrlMode.setText(strtitle);
	    		}
	    	} else {
	    		mClock_icon.setImageResource(R.drawable.blank);
	    	}
	    	
	    	if (info.getDelay().getIs_use() == 1) {
				mDelay_icon.setImageResource(R.drawable.small_delay_icon);
			} else {
				mDelay_icon.setImageResource(R.drawable.blank);
			}
		}
	}

	/**
	 * Hides the badge and clears the stored unread count for this mac before opening the message
	 * page, so the badge stays hidden until a new count arrives. The message page receives the mac
	 * and name under host_mac and host_name rather than the dev_ keys used by the other sub-pages.
	 */
	void showMsgMgr() {
		mUnreadTx.setVisibility(View.GONE);
		ClientPreference.getInstance(mActivity).clearUnreadMsgCount(deviceMac);
		Fragment fg = new MsgMgrFragment();
		Bundle extras = new Bundle();
		extras.putString("host_mac", deviceMac);
		extras.putString("host_name", deviceName);
		
		mActivity.changCurrentUI(fg, extras);
	}
	
	/**
	 * Builds the dialog only when none is open. The add button requires both fields: an empty mac
	 * focuses the mac field, otherwise an empty name focuses the name field. Only when both are
	 * filled is the dialog dismissed and reset, before addTerminal2Host is called.
	 */
	void showAddDialog() {
	    if (mAddDialog == null) {
	     // 增加编辑器
            try {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                mAddDialog = dialog.create();
                mAddDialog.show();
                // The custom layout is set on the window after show, replacing the default dialog
                // content; the field and button lookups that follow search this layout.
                mAddDialog.getWindow().setContentView(R.layout.add_terminal_dialog);
                // 子界面
                Button add = (Button) mAddDialog.findViewById(R.id.add_terminal);
                Button cancel = (Button) mAddDialog.findViewById(R.id.cancel);
                
                final EditText name = (EditText) mAddDialog.findViewById(R.id.device_title);
                final EditText mac = (EditText) mAddDialog.findViewById(R.id.device_mac); 
                add.setOnClickListener(new OnClickListener() {
                    
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        String strMac = "";
                        String strName = "";
                        if (mac != null && name != null) {
                            strMac = mac.getText().toString();
                            strName = name.getText().toString();
                            if (strMac.isEmpty()) { 
                                mac.requestFocus();
                                return;
                            } else if (strName.isEmpty()){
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
                
                
            } catch (java.lang.Exception e) {
            }
        }
	}
	
	void addTerminal2Host(String strName, String strMac) {
	}
	
	/**
	 * Shows TerminalInfo names in the device list row layout with the mac text hidden. Positions
	 * outside the list yield null from both getItem and getView.
	 */
	public static class TerminalAdapter extends BaseAdapter {
        Activity mAct = null;
        private ArrayList<TerminalInfo> terminals = new ArrayList<TerminalInfo>();

        public TerminalAdapter(Activity act) {
            mAct = act;
        }
        
        @Override
        public int getCount() {
            return terminals.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < terminals.size() ? terminals.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0 || position >= terminals.size()) {
                return null;
            }
            // Rows are recycled: a new row is inflated only when no convertView is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(mAct).inflate(R.layout.devicelist_item, null);
            }

            TerminalInfo info = terminals.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.device_title);
            TextView mac = (TextView) convertView.findViewById(R.id.device_mac);
            mac.setVisibility(View.GONE);
            title.setText(info.strName);
            return convertView;
        }
	}

	/**
	 * Only while this page is the top fragment, the title becomes the name plus the phone-offline
	 * text in parentheses, built as deviceName, '(', the string, ')'.
	 */
	@Override
	public void updateOffline() {
		if (mActivity.isTopFragment(this)) {
			String strTitle = deviceName+'('+getStr(R.string.phone_offline)+')';
			mActivity.setLeftTitle(strTitle);
		}
	}
	
	/**
	 * Reads the enclosing fragment's mOperators, so rows show that list's icon and title resources
	 * in order. Rows are inflated through mActivity, so the fragment must be attached when the
	 * list draws.
	 */
	class OperatorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mOperators.size();
		}

		@Override
		public Object getItem(int position) {
			return ((position >= 0 && position < mOperators.size()) ? mOperators.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.operator_item, null);
			}
			OperatorParam operator = mOperators.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource(operator.iconId);
			title.setText(operator.titleId);
			return convertView;
		}
		
	}
	
	
	
	/**
	 * One operator row: a drawable resource id for the icon and a string resource id for the
	 * title.
	 */
	class OperatorParam {
		int iconId;
		int titleId;
	}

	@Override
	public void updateDeviceOnline(String strMac, boolean isON) {
		try {
			// Only events for this device are handled. The suffixed title is set when the device is
			// offline and this page is on top; every other case restores the plain name.
			if (deviceMac != null && deviceMac.equals(strMac)) {
				if (!isON && mActivity.isTopFragment(this)) {
					String strTitle = deviceName+'('+getStr(R.string.device_offline)+')';
					mActivity.setLeftTitle(strTitle);
				}else {
					mActivity.setLeftTitle(deviceName);
				}
			}
		} catch (java.lang.Exception e) {
		}
	}

	@Override
	public void updateStatus(String strMac, int temperature, boolean isMonitor) {
		
	}

	@Override
	public void changeName(String strName) {
		// The name is always kept; the title is set only while this page is on top, and
		// onReShow sets it otherwise.
		deviceName = strName;
		if (mActivity.isTopFragment(this)) {
			mActivity.setLeftTitle(deviceName);
		}
	}

	/**
	 * Stores the callback that deleteSuccess forwards to, so the page that opened this one learns
	 * of the deletion.
	 */
	public void setParentCb(SettingsFragment.iDeleteDeviceCb cb) {
		mParent = cb;
	}

	@Override
	public String getDeviceMac() {
		return deviceMac;
	}

	/**
	 * After a deletion, waits 500 ms and then goes back, so the page does not stay on a removed
	 * device. Otherwise it restores the plain title on the next handler turn, covering renames
	 * that changeName applied while another page was on top.
	 */
	@Override
	public void onReShow() {
		if (mHasDel) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mActivity != null) {
						mActivity.back();
					} 
				}
			}, 500L);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mActivity.setLeftTitle(deviceName);
				}
			});
		}
		
	}

	/**
	 * Forwards the deleted mac to the parent callback, if one is set, and then sets mHasDel.
	 * onReShow and onCreateView read this flag when the page is shown again.
	 */
	@Override
	public void deleteSuccess(String strMac) {
		if (mParent != null) {
			mParent.deleteSuccess(strMac);
		}
		mHasDel = true;
	}

	/**
	 * Reads the stored count 100 ms later on the handler. A count above zero shows it in the
	 * badge; zero or less empties and hides the badge.
	 */
	@Override
	public void updateUnreadCount() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int ncount = ClientPreference.getInstance(mActivity).getUnreadMsgCount(deviceMac);
					
					if (ncount > 0) {
						
						if (mUnreadTx != null) {
							mUnreadTx.setText(ncount+"");
						}
						
						if (mUnreadTx != null) {
							mUnreadTx.setVisibility(View.VISIBLE);
						}
					} else {
						if (mUnreadTx != null) {
							mUnreadTx.setText("");
						}
						if (mUnreadTx != null) {
							mUnreadTx.setVisibility(View.GONE);
						}
					}
			}
		}, 100L);
		
	}

	@Override
	public String getFollowedMac() {
		// The same field serves both getDeviceMac and getFollowedMac.
		return deviceMac;
	}

	/**
	 * Only a non-empty serial equal to deviceMac changes the icon; delays for other devices are
	 * ignored.
	 */
	@Override
	public void onStartDelay(String strSn) {
		if (strSn != null && strSn.length() > 0 ) {
			if (strSn.equals(deviceMac) && mDelay_icon != null) {
				mDelay_icon.setImageResource(R.drawable.small_delay_icon);
			}
		}
		
	}

	/**
	 * Mirrors onStartDelay: a matching serial sets the delay icon back to the blank image.
	 */
	@Override
	public void onStopDelay(String strSn) {
		if (strSn != null && strSn.length() > 0 ) {
			if (strSn.equals(deviceMac) && mDelay_icon != null) {
				mDelay_icon.setImageResource(R.drawable.blank);
			}
		}
	}
}
