/*
 * A settings screen for one device's temperature control and temperature warning, each with its
 * own high and low bound. onAttach reads the device name and mac from the arguments "device_name"
 * and "dev_mac", registers this fragment with the HomeServerSocket singleton and asks it to sync
 * module 1. The views are filled from the cached DeviceInfo temperature config and from text saved
 * in ClientPreference. Each toggle or save button checks that both of its fields lie in -50..100,
 * saves the text, updates the cached config in place and sends it. Server callbacks post messages
 * and refreshes through mHandler.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.ServerResult;

import java.util.Locale;

/**
 * @brief   温度告警控制
 * @details ：设置温度上下限、升温/降温模式以及报警温度上下限。
 */
public class TemperatureFragment extends BaseFragment implements IDeviceInfoCallBack, HomeServerSocket.iSyncModuleCallBack{
	
	/**
	 * Inflated once and kept across onCreateView calls, so a recreated view reuses the same layout
	 * while initViews still runs again on it.
	 */
	private View mRootView = null;
	
	/**
	 * Control block: mTurnOn and mTurnOff are drawn as a two-image radio pair for mIsMonitor,
	 * mHeatMode and mCoolMode as a pair for mIsHeatMode, and mHigh and mLow hold the control
	 * bounds as text.
	 */
	ImageView mTurnOn = null;
	ImageView mTurnOff = null;
	ImageView mHeatMode = null;
	ImageView mCoolMode = null;
	EditText mHigh = null;
	EditText mLow = null;

	/**
	 * Warning block: the two images form a radio pair for mIsWarningOpen, and the two fields hold
	 * the warning bounds as text.
	 */
	ImageView mTurnOn_warning = null;
	ImageView mTurnOff_warning = null;
	EditText mWarning_high = null;
	EditText mWarning_low = null;
	
	/**
	 * Save buttons resend the current bounds of their block without changing any on/off or mode
	 * flag.
	 */
	Button mSaveClockBtn = null;
	Button mSaveWarnBtn = null;
	
	
	
	/**
	 * These flags mirror the cached temperature config and are reloaded in initViews and
	 * SyncModule. If no DeviceInfo is cached, the defaults stand: monitor off, heat mode, warning
	 * off.
	 */
	boolean mIsMonitor			= false;
	boolean mIsHeatMode			= true;
	boolean mIsWarningOpen		= false;
	
	/**
	 * deviceName prefixes the messages shown to the user. deviceMac keys the device lookups, the
	 * saved field text and the callback filtering; it stays empty until the arguments are read.
	 */
	private String deviceName = "";
	private String deviceMac = "";
	
	/**
	 * Set only at the end of initViews, so a SyncModule refresh posted before the views exist does
	 * nothing.
	 */
	boolean has_initview = false;
	
	/**
	 * Used only to post Runnables. A Handler built with no looper argument is bound to the looper
	 * of the thread that creates the fragment, so posted work runs there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};
	
	void showNetworkExeption()
	{
		// Shown only while the fragment is the visible page, so background fragments stay silent.
		if(getUserVisibleHint())
		{
			if( mActivity != null )
				mActivity.showAppMsg(R.string.netwok_exception, 200);
		}
	}
	
	@Deprecated
	public void onAttach(Activity activity) {
		// The arguments are read only while deviceMac is still empty, so a later attach keeps the
		// mac already known.
		super.onAttach(activity);
		
		if(deviceMac == null || deviceMac.length() == 0 )
		{
			Bundle bt = getArguments();
			if( bt != null )
			{
				deviceName = bt.getString("device_name");
				deviceMac = bt.getString("dev_mac");
			}
		}
		
		// The sync callback is registered before the sync request, so the reply for this mac can
		// reach SyncModule.
		HomeServerSocket.getInstance().setSyncModuleCallBack(this);
		// With no mac there is nothing to sync; the device callback is still added below.
		if( deviceMac != null && deviceMac.length() > 0 )
		{
			// module 1: temperature
			HomeServerSocket.getInstance().syncModule(deviceMac, 1);			
		}
		HomeServerSocket.getInstance().addCallback(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters the device callback added in onAttach, so updateDevices and the other
		// callbacks stop once the fragment is detached.
		HomeServerSocket.getInstance().removeCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is built.
		if (container == null)
			return null;
		
		if (mRootView == null) {
			String language = ClientPreference.getInstance(mActivity).getCurrentLanguage();
			String locale = Locale.getDefault().getLanguage();
			// The Slovene layout is picked when the stored app language is "SL" or "sl", or when
			// the system locale language is "sl"; every other case uses the default layout.
			if (language.equals("SL") || language.equals("sl") || locale.equals("sl")) {
				mRootView = inflater.inflate( R.layout.temperature_fragment_sl, container, false);
			} else {
				mRootView = inflater.inflate( R.layout.temperature_fragment, container, false);
			}
			
			// The arguments are read again here, so deviceMac is set before initViews looks up the
			// device.
			Bundle bt = getArguments();
			if( bt != null )
			{
				deviceName = bt.getString("device_name");
				deviceMac = bt.getString("dev_mac");
			}		
		}
		
		// Runs on every onCreateView, even with a reused root, so listeners are reattached and the
		// fields are refilled from the cache each time.
		initViews(mRootView);
		initActionBar();
		

		return mRootView;
	}
	
	private void initActionBar()
	{
		// The action bar is set up only when an activity is present and isHide is false.
		if(mActivity!=null && !isHide)
		{
			mActivity.hideAddTv();

			mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mActivity!=null)
						mActivity.back();
				}
			});

			mActivity.setLeftTitle(getString(R.string.temperature_title));
			mActivity.setPageIcon(R.drawable.temperature_titlebar);
		}
	}
	
	private void initViews(View layout) {
		
		mHigh = (EditText) layout.findViewById(R.id.hottest_temperature);
		if(mHigh != null)
		{
			// Clearing the hint on touch and returning false leaves the touch unconsumed, so the
			// EditText still takes focus and places the cursor.
			mHigh.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {							
					mHigh.setHint("");
					return false;
				}
			});
		}
		mLow = (EditText) layout.findViewById(R.id.most_cold_temperature);
		if(mLow != null)
		{
			mLow.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {							
					mLow.setHint("");
					return false;
				}
			});
		}
		
		mWarning_high = (EditText) layout.findViewById(R.id.warning_hottest_temperature);
		if(mWarning_high != null)
		{
			mWarning_high.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {							
					mWarning_high.setHint("");
					return false;
				}
			});
		}
		mWarning_low = (EditText) layout.findViewById(R.id.warning_most_cold_temperature);
		if(mWarning_low != null)
		{
			mWarning_low.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {							
					mWarning_low.setHint("");
					return false;
				}
			});
		}
		
		// Each field is filled in two steps: first the text saved in ClientPreference, then the
		// cached config value, which overwrites it only when it lies in -50..100. Example: saved
		// "25" and cached high 30 show "30"; saved "25" and cached high 150 show "25". With no
		// cached DeviceInfo the fields are left alone and the flags keep their current values.
		DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
		if(info != null)
		{
			mIsMonitor = info.getTemperatureCfg().isOn;
			mIsHeatMode = info.getTemperatureCfg().isHeatMode;
			mIsWarningOpen = info.getTemperatureCfg().warning_On;
			
			if(mHigh != null)
			{
				String strH = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mHigh.getId());
				if( strH != null)
				{
					mHigh.setText( strH );
				}
				
				if( info.getTemperatureCfg().high >= -50 && info.getTemperatureCfg().high <= 100)
				{				
					mHigh.setText(""+ info.getTemperatureCfg().high);
				}
			}
			
			if(mLow != null)
			{
				String strL = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mLow.getId());
				if( strL != null)
				{
					mLow.setText( strL );
				}
				
				if( info.getTemperatureCfg().low >= -50 && info.getTemperatureCfg().low <= 100)
				{				
					mLow.setText(""+ info.getTemperatureCfg().low);
				}
			}
			
			if(mWarning_high != null)
			{
				String strH = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mWarning_high.getId());
				if( strH != null)
				{
					mWarning_high.setText( strH );
				}
				
				if( info.getTemperatureCfg().warning_high >= -50 && info.getTemperatureCfg().warning_high <= 100)
				{				
					mWarning_high.setText(""+ info.getTemperatureCfg().warning_high);
				}
			}
			
			if(mWarning_low != null)
			{
				String strL = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mWarning_low.getId());
				if( strL != null)
				{
					mWarning_low.setText( strL );
				}
				
				if( info.getTemperatureCfg().warning_low >= -50 && info.getTemperatureCfg().warning_low <= 100)
				{				
					mWarning_low.setText(""+ info.getTemperatureCfg().warning_low);
				}
			}
		}
		
		// The on image only acts while monitoring is off; a second tap is ignored.
		mTurnOn = (ImageView) layout.findViewById(R.id.turn_on_standar_temperature_checkbox);
		if(mTurnOn != null) {
			if (!mIsMonitor)
				mTurnOn.setImageResource(R.drawable.checkbox_unpress);
			else
				mTurnOn.setImageResource(R.drawable.checked_checkbox);

			mTurnOn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!mIsMonitor) {
						
						
						// Integer.MIN_VALUE is the sentinel for a field that could not be parsed;
						// it is outside -50..100, so the range check below rejects it.
						int high = Integer.MIN_VALUE;
						int low = Integer.MIN_VALUE;
						
						// Empty fields are reported first, the high field before the low field,
						// and focus moves to the empty one.
						if( mHigh.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mHigh.requestFocus();
							return;
						}
						else if( mLow.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mLow.requestFocus();
							return;
						}
						
						
						// If parsing throws, the value stays out of range and is refused below.
						try
						{
							high = Integer.parseInt(mHigh.getText().toString());
						}
						catch (Exception e) {
							
						}
						try
						{
							low = Integer.parseInt(mLow.getText().toString());
						}
						catch (Exception e) {
							
						}					
						
						
						// Both bounds must lie in -50..100 inclusive. Focus goes to the high field
						// if it is bad, otherwise to the low field. Example: high "30" and low
						// "150" focus the low field; high "abc" becomes MIN_VALUE and focuses the
						// high field.
						if( (high < -50 || high > 100) || (low < -50 || low > 100)  )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							
							if( high < -50 || high > 100)
								mHigh.requestFocus();
							else
								mLow.requestFocus();
							
							return;
						}
						
						// The flag and images change only after validation passes, so a rejected
						// tap leaves the pair as it was.
						mIsMonitor = true;
						mTurnOn.setImageResource(R.drawable.checked_checkbox);
						if(mTurnOff != null) {
							mTurnOff.setImageResource(R.drawable.checkbox_unpress);
						}
						
						// The field text is saved even when the device is not cached, so it is
						// shown again the next time the screen opens.
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mHigh.getId(), mHigh.getText().toString());
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mLow.getId(), mLow.getText().toString());
						// The cached config is changed in place before sending, so other readers
						// of this DeviceInfo see the new state before any server reply; without a
						// cached device nothing is sent.
						if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac)!= null)
						{
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().isOn = true;
							HomeServerSocket.getInstance().setTemperatureConfig(deviceMac, true, mIsHeatMode, high, low);
						}
					}
				}
			});
		}
		mTurnOff = (ImageView) layout.findViewById(R.id.turn_off_standar_temperature_checkbox);
		if(mTurnOff != null) {
			if (!mIsMonitor)
				mTurnOff.setImageResource(R.drawable.checked_checkbox);
			else
				mTurnOff.setImageResource(R.drawable.checkbox_unpress);

			mTurnOff.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Switching off still requires valid bounds, because setTemperatureConfig
					// always carries the on flag, the mode and both bounds together.
					if (mIsMonitor) {
						
					
						int high = Integer.MIN_VALUE;
						int low = Integer.MIN_VALUE;
						if( mHigh.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mHigh.requestFocus();
							return;
						}
						else if( mLow.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mLow.requestFocus();
							return;
						}
						
						try
						{
							high = Integer.parseInt(mHigh.getText().toString());
						}
						catch (Exception e) {
							
						}
						try
						{
							low = Integer.parseInt(mLow.getText().toString());
						}
						catch (Exception e) {
							
						}	
						
						if( (high < -50 || high > 100) || (low < -50 || low > 100)  )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							
							if( high < -50 || high > 100)
								mHigh.requestFocus();
							else
								mLow.requestFocus();
							
							return;
						}
						
						mIsMonitor = false;
						mTurnOff.setImageResource(R.drawable.checked_checkbox);
						if(mTurnOn != null) {
							mTurnOn.setImageResource(R.drawable.checkbox_unpress);
						}
						
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mHigh.getId(), mHigh.getText().toString());
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mLow.getId(), mLow.getText().toString());
						if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null )
						{
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().isOn = false;
							// mIsMonitor is false here, so this sends the same off state that was
							// just written to the cache.
							HomeServerSocket.getInstance().setTemperatureConfig(deviceMac, mIsMonitor, mIsHeatMode, high, low);
						}
					}
				}
			});
		}
		
		mHeatMode = (ImageView) layout.findViewById(R.id.turn_on_hot_mode);
		if(mHeatMode != null) {
			if (!mIsHeatMode)
				mHeatMode.setImageResource(R.drawable.unchecked);
			else
				mHeatMode.setImageResource(R.drawable.checked);

			mHeatMode.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Changing mode resends the full config with the current monitor flag, so it
					// also validates the control bounds.
					if (!mIsHeatMode) {
					
					
						int high = Integer.MIN_VALUE;
						int low = Integer.MIN_VALUE;
						if( mHigh.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mHigh.requestFocus();
							return;
						}
						else if( mLow.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mLow.requestFocus();
							return;
						}
						
						try
						{
							high = Integer.parseInt(mHigh.getText().toString());
						}
						catch (Exception e) {
							
						}
						try
						{
							low = Integer.parseInt(mLow.getText().toString());
						}
						catch (Exception e) {
							
						}	
						
						if( (high < -50 || high > 100) || (low < -50 || low > 100)  )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							
							if( high < -50 || high > 100)
								mHigh.requestFocus();
							else
								mLow.requestFocus();
							
							return;
						}
						
						mIsHeatMode = true;
						mHeatMode.setImageResource(R.drawable.checked);
						if(mCoolMode != null) {
							mCoolMode.setImageResource(R.drawable.unchecked);
						}
						
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mHigh.getId(), mHigh.getText().toString());
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mLow.getId(), mLow.getText().toString());
						if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null )
						{
							// Only the mode is written into the cache here; the cached bounds are
							// not updated by this path.
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().isHeatMode = mIsHeatMode;
							HomeServerSocket.getInstance().setTemperatureConfig(deviceMac, mIsMonitor, mIsHeatMode, high, low);
						}
					}
				}
			});
		}
		mCoolMode = (ImageView) layout.findViewById(R.id.turn_on_cold_mode);
		if(mCoolMode != null) {
			if (!mIsHeatMode)
				mCoolMode.setImageResource(R.drawable.checked);
			else
				mCoolMode.setImageResource(R.drawable.unchecked);

			mCoolMode.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The cool image only acts while heat mode is set, which makes the two images
					// a radio pair.
					if (mIsHeatMode) {
					
					
						int high = Integer.MIN_VALUE;
						int low = Integer.MIN_VALUE;
						if( mHigh.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mHigh.requestFocus();
							return;
						}
						else if( mLow.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mLow.requestFocus();
							return;
						}
						
						try
						{
							high = Integer.parseInt(mHigh.getText().toString());
						}
						catch (Exception e) {
							
						}
						try
						{
							low = Integer.parseInt(mLow.getText().toString());
						}
						catch (Exception e) {
							
						}	
						
						if( (high < -50 || high > 100) || (low < -50 || low > 100)  )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							
							if( high < -50 || high > 100)
								mHigh.requestFocus();
							else
								mLow.requestFocus();
							
							return;
						}
						
						mIsHeatMode = false;
						mCoolMode.setImageResource(R.drawable.checked);
						if(mHeatMode != null) {
							mHeatMode.setImageResource(R.drawable.unchecked);
						}
						
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mHigh.getId(), mHigh.getText().toString());
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mLow.getId(), mLow.getText().toString());
						if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null )
						{
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().isHeatMode = mIsHeatMode;
							HomeServerSocket.getInstance().setTemperatureConfig(deviceMac, mIsMonitor, mIsHeatMode, high, low);
						}
					}
				}
			});
		}
		
		mTurnOn_warning = (ImageView) layout.findViewById(R.id.turn_on_warning_checkbox);
		if (mTurnOn_warning != null ) {
			if( mIsWarningOpen )
				mTurnOn_warning.setImageResource( R.drawable.checked_checkbox );
			else
				mTurnOn_warning.setImageResource( R.drawable.checkbox_unpress );

			mTurnOn_warning.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The warning toggles validate the warning fields rather than the control
					// fields, and they send through setTemperatureWarning.
					if( !mIsWarningOpen )
					{
						int high = Integer.MIN_VALUE;
						int low = Integer.MIN_VALUE;
						

						if( mWarning_high.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mWarning_high.requestFocus();
							return;
						}
						else if( mWarning_low.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mWarning_low.requestFocus();
							return;
						}
						
						
					
						try
						{
							high = Integer.parseInt(mWarning_high.getText().toString());
						}
						catch (Exception e) {
							
						}
						try
						{
							low = Integer.parseInt(mWarning_low.getText().toString());
						}
						catch (Exception e) {
							
						}					
						
						
						if( (high < -50 || high > 100) || (low < -50 || low > 100)  )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							
							if( high < -50 || high > 100)
								mWarning_high.requestFocus();
							else
								mWarning_low.requestFocus();
							
							return;
						}
						
						
						
						mIsWarningOpen = true;
						mTurnOn_warning.setImageResource(R.drawable.checked_checkbox);
						if (mTurnOff_warning != null ) {
							mTurnOff_warning.setImageResource(R.drawable.checkbox_unpress);
						}
						
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mWarning_high.getId(), mWarning_high.getText().toString());
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mWarning_low.getId(), mWarning_low.getText().toString());
						if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null )
						{
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().warning_On = true;
							// The warning on flag and both warning bounds are sent in one call.
							HomeServerSocket.getInstance().setTemperatureWarning(deviceMac, mIsWarningOpen, high, low );
						}
						
					}
					
				}
				
			});
		}
		
		mTurnOff_warning = (ImageView) layout.findViewById(R.id.turn_off_warning_checkbox);
		if (mTurnOff_warning != null ) {
			if( mIsWarningOpen )
				mTurnOff_warning.setImageResource( R.drawable.checkbox_unpress );
			else
				mTurnOff_warning.setImageResource( R.drawable.checked_checkbox );

			mTurnOff_warning.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Turning the warning off also requires both warning fields to be valid, since
					// the bounds are sent with the off flag.
					if( mIsWarningOpen )
					{
						int high = Integer.MIN_VALUE;
						int low = Integer.MIN_VALUE;
						

						if( mWarning_high.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mWarning_high.requestFocus();
							return;
						}
						else if( mWarning_low.getText().toString().length() == 0 )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							mWarning_low.requestFocus();
							return;
						}
						
						
					
						try
						{
							high = Integer.parseInt(mWarning_high.getText().toString());
						}
						catch (Exception e) {
							
						}
						try
						{
							low = Integer.parseInt(mWarning_low.getText().toString());
						}
						catch (Exception e) {
							
						}					
						
						
						if( (high < -50 || high > 100) || (low < -50 || low > 100)  )
						{
							if( mActivity != null )
								mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
							
							if( high < -50 || high > 100)
								mWarning_high.requestFocus();
							else
								mWarning_low.requestFocus();
							
							return;
						}
						
						mIsWarningOpen = false;
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mWarning_high.getId(), mWarning_high.getText().toString());
						ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mWarning_low.getId(), mWarning_low.getText().toString());
						
						mTurnOff_warning.setImageResource(R.drawable.checked_checkbox);
						if (mTurnOn_warning != null ) {
							mTurnOn_warning.setImageResource(R.drawable.checkbox_unpress);
						}
						
						
						if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null )
						{
							HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().warning_On = false;
							HomeServerSocket.getInstance().setTemperatureWarning(deviceMac, mIsWarningOpen, high, low );
						}
						
					}
					
				}
				
			});
		}
		
		// Resends the control bounds with the current monitor and mode flags, copying the monitor
		// flag into the cache before sending.
		mSaveClockBtn = (Button) layout.findViewById(R.id.save_clock_block);
		if (mSaveClockBtn != null) {
			mSaveClockBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					int high = Integer.MIN_VALUE;
					int low = Integer.MIN_VALUE;
					if( mHigh.getText().toString().length() == 0 )
					{
						if( mActivity != null )
							mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
						mHigh.requestFocus();
						return;
					}
					else if( mLow.getText().toString().length() == 0 )
					{
						if( mActivity != null )
							mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
						mLow.requestFocus();
						return;
					}
					
					try
					{
						high = Integer.parseInt(mHigh.getText().toString());
					}
					catch (Exception e) {
						
					}
					try
					{
						low = Integer.parseInt(mLow.getText().toString());
					}
					catch (Exception e) {
						
					}					
					
					// This is the same -50..100 check as the toggles, so a save never sends the
					// MIN_VALUE sentinel.
					if(  (high < -50 || high > 100) || (low < -50 || low > 100)  )
					{
						if( mActivity != null )
							mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
						
						if( high < -50 || high > 100)
							mHigh.requestFocus();
						else
							mLow.requestFocus();

						
						return;
					}
					
					
					ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mHigh.getId(), mHigh.getText().toString());
					ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mLow.getId(), mLow.getText().toString());
					if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null )
					{
						HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().isOn = mIsMonitor;
						HomeServerSocket.getInstance().setTemperatureConfig(deviceMac, mIsMonitor, mIsHeatMode, high, low);
					}
				}
				
			});
		}
		
		// Resends the warning bounds with the current warning flag, copying that flag into the
		// cache first.
		mSaveWarnBtn = (Button) layout.findViewById(R.id.save_warning_block);
		if (mSaveWarnBtn != null) {
			mSaveWarnBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int high = Integer.MIN_VALUE;
					int low = Integer.MIN_VALUE;
					if( mWarning_high.getText().toString().length() == 0 )
					{
						if( mActivity != null )
							mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
						mWarning_high.requestFocus();
						return;
					}
					else if( mWarning_low.getText().toString().length() == 0 )
					{
						if( mActivity != null )
							mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
						mWarning_low.requestFocus();
						return;
					}
					
					try
					{
						high = Integer.parseInt(mWarning_high.getText().toString());
					}
					catch (Exception e) {
						
					}
					try
					{
						low = Integer.parseInt(mWarning_low.getText().toString());
					}
					catch (Exception e) {
						
					}					
					
					if(  (high < -50 || high > 100) || (low < -50 || low > 100)  )
					{
						if( mActivity != null )
							mActivity.showAppMsg(R.string.input_the_right_temperature, 200);
						
						if( high < -50 || high > 100)
							mWarning_high.requestFocus();
						else
							mWarning_low.requestFocus();

						return;
					}
					
					ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mWarning_high.getId(), mWarning_high.getText().toString());
					ClientPreference.getInstance(mActivity).setEditHint(deviceMac, mWarning_low.getId(), mWarning_low.getText().toString());
					
					if( HomeServerSocket.getInstance().getDeviceInfo(deviceMac) != null )
					{
						HomeServerSocket.getInstance().getDeviceInfo(deviceMac).getTemperatureCfg().warning_On = mIsWarningOpen;
						HomeServerSocket.getInstance().setTemperatureWarning(deviceMac, mIsWarningOpen, high, low);
					}
				}
				
			});
		}
		
		has_initview = true;
	}
	
	@Override
	public String toString() {
		// Returns the class name of DeviceFragment, not of this class.
		return DeviceFragment.class.getName();
	}

	@Override
	public String getDeviceMac() {
		// Exposes the mac given in the arguments through IDeviceInfoCallBack.
		return deviceMac;
	}

	@Override
	public void updateDevices(ServerResult result) {
		// Results for other macs are ignored. equals is called on result.getMac(), so a result
		// must carry a mac.
		if(result == null || !result.getMac().equals(deviceMac) )
			return;
		
		if(result.getCommand() != null)
		{
			// Only the first command entry is read. Id 3 with result 1 shows the success text and
			// id 3 with result 0 the failure text; any other id or result shows nothing.
			if(result.getCommand()[0].getId() == 3 &&  result.getCommand()[0].getResult() == 1 )
			{
				
				// The message is posted to mHandler so it is shown on the handler's thread, and
				// only while the page is visible when the Runnable runs.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(getUserVisibleHint() )
						{
							if( mActivity != null )
								mActivity.showAppMessage( deviceName + mActivity.getString(R.string.operator_success), 200);
						}					
					}
					
				});
				
			}
			else if(result.getCommand()[0].getId() == 3 &&  result.getCommand()[0].getResult() == 0)
			{
				
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(getUserVisibleHint() )
						{
							if( mActivity != null )
								mActivity.showAppMessage( deviceName + mActivity.getString(R.string.operator_failure), 200);
						}					
					}
					
				});
				
			}
		}
	}

	@Override
	public void updateDeviceOnline(String strMac, boolean isON) {
		// Only an offline plug is told. The mac is matched by suffix. With an empty deviceMac every
		// mac matches, since any string ends with "".
		if( !isON && strMac != null && strMac.endsWith(deviceMac)) {


			// As in updateDevices, the message is posted and shown only if the page is still
			// visible when it runs.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (getUserVisibleHint()) {
						if( mActivity != null )
							mActivity
									.showAppMessage(
											deviceName
													+ mActivity
															.getString(R.string.device_offline),
											200);
					}
				}

			});
		}
	}

	@Override
	public void updateStatus(String strMac, int temperature, boolean isMonitor) {
		
	}

	@Override
	public void updateOffline() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if(getUserVisibleHint() )
				{
					if( mActivity != null )
						mActivity.showAppMsg(R.string.phone_offline, 200);	
				}				
			}
			
		});
	}

	@Override
	public void notifyDevices(String strMac, Notify no) {

	}

	@Override
	public void SyncModule(String strMac, int module) {
		// The refresh is scheduled only while the page is visible and the synced mac equals
		// deviceMac, and only for module 1. strMac must not be null, since equals is called on it.
		if( getUserVisibleHint() && strMac.equals( deviceMac ) )
		{
			// module 1: temperature
			if( module == 1 )
			{
				mHandler.post(new Runnable()
				{

					@Override
					public void run() {
						// Visibility is checked again because it can change between posting and
						// running, and has_initview keeps the refresh from running before the
						// views have been found.
						if( has_initview && getUserVisibleHint() )
						{
				
							// This repeats the fill order of initViews: saved text first, then any
							// cached value in -50..100 overwrites it.
							DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(deviceMac);
							if(info != null)	
							{
								mIsMonitor = info.getTemperatureCfg().isOn;
								mIsHeatMode = info.getTemperatureCfg().isHeatMode;
								mIsWarningOpen = info.getTemperatureCfg().warning_On;
								
								if(mHigh != null)
								{
				
				
									String strH = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mHigh.getId());
									if( strH != null)
									{
										mHigh.setText( strH );
									}
									
									if(info.getTemperatureCfg().high >= -50 && info.getTemperatureCfg().high <= 100)							
										mHigh.setText(""+info.getTemperatureCfg().high );
								}
									
								if(mLow != null)
								{
									String strL = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mLow.getId());
									if( strL != null)
									{
										mLow.setText( strL );
									}
									
									if(info.getTemperatureCfg().low >= -50 && info.getTemperatureCfg().low <= 100)
										mLow.setText(""+info.getTemperatureCfg().low );
								}
								
								if(mWarning_high != null)
								{
									String strH = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mWarning_high.getId());
									if( strH != null)
									{
										mWarning_high.setText( strH );
									}
									
									if(info.getTemperatureCfg().warning_high >= -50 && info.getTemperatureCfg().warning_high <= 100)							
										mWarning_high.setText(""+info.getTemperatureCfg().warning_high );
								}
									
								if(mWarning_low != null)
								{
									String strL = ClientPreference.getInstance(mActivity).getEditHint(deviceMac, mWarning_low.getId());
									if( strL != null)
									{
										mWarning_low.setText( strL );
									}
									
									if(info.getTemperatureCfg().warning_low >= -50 && info.getTemperatureCfg().warning_low <= 100)
										mWarning_low.setText(""+info.getTemperatureCfg().warning_low );
								}
								
								// All six images are redrawn from the reloaded flags, so each
								// radio pair shows exactly one checked side, matching the cache.
								if (mTurnOn != null ) {
									if (!mIsMonitor)
										mTurnOn.setImageResource(R.drawable.checkbox_unpress);
									else
										mTurnOn.setImageResource(R.drawable.checked_checkbox);
								}
								
								if (mTurnOff != null ) {
									if (!mIsMonitor)
										mTurnOff.setImageResource(R.drawable.checked_checkbox);
									else
										mTurnOff.setImageResource(R.drawable.checkbox_unpress);

								}
								
								if (mHeatMode != null ) {
									if (!mIsHeatMode)
										mHeatMode.setImageResource(R.drawable.unchecked);
									else
										mHeatMode.setImageResource(R.drawable.checked);

								}
								if (mCoolMode != null ) {
									if (!mIsHeatMode)
										mCoolMode.setImageResource(R.drawable.checked);
									else
										mCoolMode.setImageResource(R.drawable.unchecked);
								}
								
								
								if (mTurnOn_warning != null ) {
									if( mIsWarningOpen )
										mTurnOn_warning.setImageResource( R.drawable.checked_checkbox );
									else
										mTurnOn_warning.setImageResource( R.drawable.checkbox_unpress );
								}
								if (mTurnOff_warning != null ) {
									if( mIsWarningOpen )
										mTurnOff_warning.setImageResource( R.drawable.checkbox_unpress );
									else
										mTurnOff_warning.setImageResource( R.drawable.checked_checkbox );
								}
							}
						}
						
				
					}
				});
			}
		}
	}
	
}
