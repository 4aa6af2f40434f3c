/*
 * Registers a new device by name and 12-digit MAC. addDevice validates the input fields, then
 * addDevices2Server rejects MACs already in HomeServerSocket's device list, asks the server to
 * query the device and shows a dialog asking the user to press the device button. The server
 * answers through onQuery, which either swaps in an offline or not-found message or requests
 * authorization with ApplyToUse and arms a 30-second timeout. onDone then optionally sends the
 * phone's timezone offset to the device and leaves the screen. mAuthProgressDlg is the one dialog
 * these steps share; each step that closes it also resets it to null, which lets a later step
 * build a new one.
 */
package com.calretec.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.calretec.smart.R;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.utils.Utils;
import com.calretec.ui.SwitchView;

import java.util.ArrayList;

public class AddDeviceFragment extends BaseFragment implements
        HomeServerSocket.IAuthorUiCallBack, HomeServerSocket.iTimezoneCb {

    /**
     * Inflated only on the first onCreateView and reused afterwards, so initView runs once and its
     * field lookups and listeners stay bound to the same views.
     */
    View mRootView = null ;
    private EditText mDev_name = null ;
    private EditText mDev_mac = null ;
    Button mAddBtn = null ;
    private SwitchView mSwitchSyncTimezone = null ;

    private ProgressDialog mAuthProgressDlg = null ;
    /**
     * Name saved by addDevices2Server; onQuery later passes it to ApplyToUse once the server
     * reports the device as reachable.
     */
    String mstrAddName = "" ;
    String mstrAddmac = "" ;
    /**
     * Pending 30-second authorization timeout created in onQuery, kept in a field so onDetach can
     * remove it from mHandler.
     */
    Runnable mRunnable = null ;
    /**
     * Mirrors the timezone switch, which starts on; onDone reads it to decide whether to send the
     * phone's offset to the new device.
     */
    boolean sync_timezone = true ;

    /**
     * handleMessage acts on no message; the handler is used only to run posted and delayed
     * Runnables on its looper thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default: {
                    break;
                }
            }
        }
    };

    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Removes a still-pending timeout so it cannot dismiss the dialog or call onBackPressed
        // after the fragment has left its activity.
        if (mRunnable != null)
            mHandler.removeCallbacks(mRunnable) ;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a parent container no view is created and null is returned.
        if(container == null){
            return null ;
        }

        if(mRootView == null){
            mRootView = inflater.inflate(R.layout.activity_add_devices, container, false);
            initView() ;
        }
        // The back arrow and title are installed only while isHide is false; a cached view
        // returned later still gets them then.
        if(!isHide){
            initActionBar();
        }
        return mRootView;
    }

    private void initActionBar(){
        if(mActivity != null){
            mActivity.hideAddTv();
            mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mActivity != null){
                        mActivity.back();
                    }

                }
            });
            mActivity.setLeftTitle(getString(R.string.add_host));
            mActivity.hideAddTv();
        }
    }

    void initView() {
        if (mRootView != null) {
            mDev_name  = (EditText)mRootView.findViewById(R.id.edit_name) ;
            mDev_mac  = (EditText)mRootView.findViewById(R.id.edit_mac) ;

            mAddBtn = (Button)mRootView.findViewById(R.id.button_add_device) ;
            if(mAddBtn != null){
                mAddBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addDevice();
                    }
                });
            }

            mSwitchSyncTimezone = (SwitchView)mRootView.findViewById(R.id.switch_sync_timezone) ;
            if (mSwitchSyncTimezone != null) {

                // Forced on at setup so the switch agrees with the default value of sync_timezone.
                mSwitchSyncTimezone.toggleSwitch(true);
                mSwitchSyncTimezone
                        .setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

                            // The listener sets the visual state itself and records each choice
                            // for onDone to read.
                            @Override
                            public void toggleToOn() {
                                mSwitchSyncTimezone.toggleSwitch(true);
                                sync_timezone = true ;
                            }

                            @Override
                            public void toggleToOff() {
                                mSwitchSyncTimezone.toggleSwitch(false);
                                sync_timezone = false ;
                            }
                        });
            }
        }
    }

    void addDevice(){
        // Checks run in order: empty name, MAC length, already-known MAC, then hex digits; the
        // first failure shows a message and stops.
        if(mDev_name != null && mDev_mac != null){
            String name = mDev_name.getText().toString() ;
            String mac = mDev_mac.getText().toString().toUpperCase();

            // An empty name stops here; a name of only spaces is not empty and passes.
            if(mac != null && name != null && name.isEmpty()){
                mActivity.showAppMsg(R.string.input_device_name, 200);
                return ;
            }

            // Length is checked before the lookup and the hex loop, so charAt(0) to charAt(11)
            // below stay in range; an 11-character entry stops here.
            if(mac.length() != 12){
                mActivity.showAppMsg(R.string.input_device_mac, 200);
                mDev_mac.requestFocus();
                return ;
            }

            // A MAC HomeServerSocket already knows is reported as added and nothing is sent to the
            // server.
            DeviceInfo device = HomeServerSocket.getInstance().getDeviceInfo(mac) ;
            if(device != null){
                mActivity.showAppMsg(R.string.device_has_added, 200);
                mDev_mac.requestFocus();
                return ;
            }

            // MAC must be 12 hex digits
            for (int i = 0; i < 12; i++) {
                // Because mac was uppercased above, an entry such as a1b2c3d4e5f6 arrives here as
                // A1B2C3D4E5F6 and passes on the A to F range.
                char c = mac.charAt(i) ;
                if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                    mActivity.showAppMsg(R.string.input_device_mac, 200);
                    return ;
                }

            }

            addDevices2Server(name, mac) ;
        }
    }

    @Override
    public String toString() {
        return DeviceFragment.class.getName();
    }

    /**
     * Saves the name and MAC for the later callbacks, checks the device list again, sends the
     * query and shows the waiting dialog.
     */
    @SuppressLint("DefaultLocale")
    void addDevices2Server(String strName, String strMac){

        mstrAddName = strName ;
        mstrAddmac = strMac.toUpperCase() ;

        ArrayList<DeviceInfo> devices = HomeServerSocket.getInstance().getDevices();

        // Compares uppercased MACs on both sides, so stored and typed case cannot hide a
        // duplicate; a null or empty list skips the check.
        if(devices != null && devices.size() > 0){

            String strupper = strMac.toUpperCase() ;
            for(int i = 0 ; i < devices.size() ; i++){
                String strCurMac = devices.get(i).getMac() ;
                if(strCurMac.toUpperCase().equals(strupper)){

                    mActivity.showAppMsg(R.string.device_has_added, 200);
                    return ;

                }

            }
        }

        // The result arrives later through onQuery on this fragment, which is passed as the
        // callback.
        HomeServerSocket.getInstance().queryDevice(strMac.toUpperCase(), this);

        // An existing dialog is kept as it is, so repeated taps while waiting do not stack
        // dialogs.
        if (mAuthProgressDlg == null) {
            mAuthProgressDlg = new ProgressDialog(mActivity);
            mAuthProgressDlg.setMessage(mActivity
                    .getString(R.string.please_press_the_button));
            mAuthProgressDlg.setCanceledOnTouchOutside(false);
            // Cancelling or pressing Done only closes the dialog and clears the field; the query
            // already sent still goes on, so onQuery may still run.
            mAuthProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mAuthProgressDlg != null) {
                        mAuthProgressDlg.dismiss();
                    }
                    mAuthProgressDlg = null;
                }

            });
            mAuthProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                    mActivity.getString(R.string.done),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            int which) {
                            if (mAuthProgressDlg != null) {
                                mAuthProgressDlg.dismiss();
                            }
                            mAuthProgressDlg = null;
                        }
                    });
            mAuthProgressDlg.show();
            // The Done button can be looked up only after show(), so it is enabled afterwards.
            mAuthProgressDlg.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(true);
        }

    }

    @Override
    public void onDone() {

        // Acts only while the fragment is visible; the work is posted to mHandler with a 50 ms
        // delay.
        if(getUserVisibleHint()){

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(sync_timezone){
                        // The device receives the current offset, e.g. +08:00 (daylight saving
                        // included). onSetTimeZoneSuccess then shows Timezone=GMT+08:00.
                        String strTz = Utils.getTimeZoneOffset() ;

                        // Uses the MAC still in the text field, uppercased, as the target of the
                        // sync; the reply comes to onSetTimeZoneSuccess or onSetTimeZoneFail.
                        HomeServerSocket.getInstance().syncTimeZone(mDev_mac.getText().toString()
                                .toUpperCase(), strTz, AddDeviceFragment.this) ;
                    }

                    if (getUserVisibleHint()) {
                        mActivity.showAppMsg(R.string.author_success,
                                200);
                    }

                    // Any exception from dismiss is ignored, and the field is cleared either way.
                    if (mAuthProgressDlg != null) {
                        try{
                            mAuthProgressDlg.dismiss();
                        }catch(Exception e){}
                        mAuthProgressDlg = null;
                    }

                    // Leaves the add screen at once, without waiting for the timezone reply.
                    mActivity.back();

                }
            }, 50);
        }
    }

    @Override
    public void onQuery(String mac, final int online) {

        // Replies for another MAC, or arriving while the fragment is hidden, are ignored; the MAC
        // is compared case-insensitively with the current text field.
        if (getUserVisibleHint() && mac != null
                && mac.toUpperCase().equals(mDev_mac.getText().toString().toUpperCase())) {
            // Any value of online other than 0 and -1 is taken as reachable and goes to
            // authorization below.
            if (online == 0 || online == -1) {
                // device offline or not found

                mHandler.post(new Runnable(){

                    @Override
                    public void run() {

                        try {

                            String strTitle = "";

                            // The waiting dialog is replaced by a message-only dialog with a Done
                            // button; all of this runs on mHandler's thread and any exception is
                            // swallowed.
                            if (mAuthProgressDlg != null) {
                                try{
                                    mAuthProgressDlg.dismiss();
                                }catch(Exception e){}
                            }

                            mAuthProgressDlg = null;

                            // If the fragment became hidden in between, strTitle stays empty and
                            // no new dialog is built.
                            if (online == 0 && getUserVisibleHint())
                                strTitle = mActivity.getString(R.string.device_offline_to_reg);
                            else if(online == -1 && getUserVisibleHint()){
                                strTitle = mActivity.getString(R.string.device_is_not_exist);
                            }

                            if (mAuthProgressDlg == null && getUserVisibleHint()) {
                                mAuthProgressDlg = new ProgressDialog(mActivity);
                                mAuthProgressDlg.setMessage(strTitle);
                                mAuthProgressDlg.setCanceledOnTouchOutside(false);
                                mAuthProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (mAuthProgressDlg != null) {
                                            try {
                                                mAuthProgressDlg.dismiss();
                                            }catch (Exception e){}
                                        }
                                        mAuthProgressDlg = null;
                                    }

                                });
                                mAuthProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                                        mActivity.getString(R.string.done),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                if (mAuthProgressDlg != null) {
                                                    try {
                                                        mAuthProgressDlg.dismiss();
                                                    }catch (Exception e){}
                                                }
                                                mAuthProgressDlg = null;
                                            }
                                        }
                                );
                                mAuthProgressDlg.show();

                                // hide the spinner so only the message is shown
                                final ProgressBar progress = (ProgressBar)mAuthProgressDlg.findViewById(android.R.id.progress);
                                if(progress != null)
                                    progress.setVisibility(View.GONE);

                                mAuthProgressDlg.getButton(
                                        DialogInterface.BUTTON_POSITIVE)
                                        .setEnabled(true);
                            }

                        }catch (Exception e){}

                    }


                });


            } else {

                // Requests authorization under the name saved by addDevices2Server; success is
                // reported through onDone.
                HomeServerSocket.getInstance().ApplyToUse(mac.toUpperCase(), mstrAddName,
                                                            mActivity,this) ;

                // give up if authorization does not complete within 30 seconds
                mRunnable = new Runnable(){

                    @Override
                    public void run() {
                        if(mAuthProgressDlg != null){
                            try{
                                mAuthProgressDlg.dismiss();
                            }catch (Exception e){}
                        }
                        mAuthProgressDlg = null ;

                        // isAdded keeps the timeout from touching a fragment no longer attached;
                        // when attached it closes the screen with onBackPressed, showing the
                        // timeout message only if visible.
                        if(isAdded()){
                            if(getUserVisibleHint()){
                                mActivity.showAppMsg(R.string.add_device_timeout, 200);
                            }
                            if(mActivity != null){
                                try{
                                    mActivity.onBackPressed();
                                }catch (Exception e){}

                            }
                        }
                    }
                } ;

                // 1000 * 30 gives 30000 ms counted from the authorization request.
                mHandler.postDelayed(mRunnable, 1000 * 30);

            }
        }

    }

    @Override
    public void onSetTimeZoneSuccess(final String strTimeZone) {

        // Posted to mHandler so the message is shown from the handler's thread, and only while the
        // fragment is visible.
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if(getUserVisibleHint()){
                    mActivity.showAppMessage("Timezone=GMT" + strTimeZone, 300);
                }

            }

        }) ;

    }

    @Override
    public void onSetTimeZoneFail() {

        // Same posting pattern as the success case; only a visible fragment shows the failure
        // message.
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if(getUserVisibleHint()){
                    mActivity.showAppMsg(R.string.sync_timezone_fail, 200);
                }

            }

        }) ;
    }

}
