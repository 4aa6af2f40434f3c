/*
 * Runs the settings screen for one device host and a list of account entries: license, message
 * settings, about, switch account and exit. The host panel renames the device, copies its MAC,
 * toggles power-status notification, syncs the timezone and deletes the host. Most actions disable
 * their control and start an asynchronous HomeUtils request that replies to mHandler. The
 * Message's what selects the branch, and obj carries a Boolean result or, for a network exception,
 * the failed request code. Shared state includes deviceName, deviceMac and shouldNotify from the
 * arguments, cached dialogs reused until a button clears them, and bCancel for the login spinner.
 * Registered iChangeNameCb and iDeleteDeviceCb listeners hear about confirmed renames and
 * deletions.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.adapter.SettingAdapter;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.HostInfo;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;
import com.calretec.smarthome.utils.Utils;
import com.calretec.ui.SwitchView;

import java.util.ArrayList;

/**
 * Implements HomeServerSocket.iTimezoneCb so the timezone sync started from the sync button
 * reports back through onSetTimeZoneSuccess and onSetTimeZoneFail.
 */
public class SettingsFragment extends BaseFragment implements HomeServerSocket.iTimezoneCb{

    /**
     * Holds the inflated layout so that onCreateView inflates and wires the views only on its
     * first call.
     */
    private View    mRootView = null;

    private ImageView mAvator = null;
    private TextView  mNickName = null;
    private TextView mSay=null;

    private ListView     mListView;
    private SettingAdapter mAdapter;

    /**
     * Rows of the settings list in display order; the click handler reads each row's function code
     * rather than its position to choose the action.
     */
    SettingAdapter.SettingData[] settings=null;

    /**
     * Built by initPopup only when other saved accounts exist; until then it stays null.
     */
    private PopupWindow   mPopMenu = null;

    /**
     * Both confirm dialogs are cached and reshown on later calls; their buttons dismiss them and
     * set the field to null, so the next call builds a fresh dialog.
     */
    private AlertDialog mExitConfirm = null;
    private AlertDialog mSwitchConfirm = null;

    private EditText      mSwitch_Account = null;
    private EditText      mSwitch_Pwd = null;

    /**
     * Non-null while a switch-account login is pending; it doubles as a guard against opening a
     * second spinner.
     */
    ProgressDialog        loginProgressDialog = null;
    /**
     * Credentials last submitted from the switch dialog; they are handed to switchUser when the
     * login reply succeeds.
     */
    private String mAccount = "";
    private String mPwd = "";
    /**
     * Set when the user cancels the login spinner and cleared at the start of each new attempt;
     * while true, a successful reply does not switch the user.
     */
    private boolean bCancel = false;

    /**
     * Filled from the fragment arguments "device_name" and "dev_mac" in onCreateView; they stay
     * empty strings if there are no arguments.
     */
    String deviceName = "";
    String deviceMac = "";
    iChangeNameCb mChangeNameCb = null;
    /**
     * Every listener here is called with deviceMac after a successful delete. Null is never
     * stored, but the same listener added twice is called twice.
     */
    ArrayList<iDeleteDeviceCb> mDeleteCbs=new ArrayList<iDeleteDeviceCb>();
    /**
     * Requested notification state, seeded from the stored preference for deviceMac and updated as
     * the switch is toggled; the SWITCH_NOTIFY reply either stores it or flips it back.
     */
    boolean shouldNotify=false;
    private AlertDialog     mDeleteDialog = null;

    EditText        edtName=null;
    Button          btnChange=null;
    Button          btnCopyMac=null;
    TextView        macTx=null;

    SwitchView mNotifySwitch=null;
    TextView                mDelete=null;

    TextView     mSync=null;
    public interface iChangeNameCb{
        public void changeName(String name);
    }
    public interface iDeleteDeviceCb {
        public void deleteSuccess(String strMac);
    }

    /**
     * Single slot: a later call replaces the earlier listener, and passing null stops rename
     * notifications.
     */
    public void setChangeNameCb(iChangeNameCb cb)
    {
        mChangeNameCb = cb;
    }

    public void addDeleteCb(iDeleteDeviceCb cb)
    {
        if(cb!=null)
        {
            mDeleteCbs.add(cb);
        }
    }
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates the
     * fragment, so request replies sent here run their view updates on that thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // The spinner is closed before the result is inspected, whether the login
                // succeeded or not.
                if (msg.what == Constants.MSG.LOGIN_MSG) {
                    if (loginProgressDialog != null) {
                        loginProgressDialog.dismiss();
                        loginProgressDialog = null;
                    }
                    // A successful login switches the user only if the spinner was not cancelled
                    // and the switch dialog's account field was created; otherwise the reply only
                    // closes the spinner.
                    boolean logined = (Boolean) msg.obj;
                    if (mActivity != null
                            && logined
                            && !bCancel
                            && mSwitch_Account != null) {
                        mActivity.switchUser(mAccount, mPwd);
                    }
                } else if (msg.what == Constants.MSG.NETWORK_EXCEPTION)
                {
                    // network exception; obj holds the request code that failed
                    int failedRequest = (Integer) msg.obj;
                    // Re-enables whichever control was disabled when the failed request was sent,
                    // so the user can retry.
                    if (failedRequest == Constants.MSG.SWITCH_NOTIFY)
                    {
                        mNotifySwitch.setEnabled(true);
                    } else if (failedRequest == Constants.MSG.CHANGE_DEVICE_NAME)
                    {
                        btnChange.setEnabled(true);
                    } else if (failedRequest == Constants.MSG.LOGIN_MSG && loginProgressDialog != null)
                    {
                        loginProgressDialog.dismiss();
                        loginProgressDialog = null;
                    }

                    showNetworkExeption();
                } else if(msg.what == Constants.MSG.CHANGE_DEVICE_NAME )
                {
                    // Reply to a rename request; obj is true when the server accepted the new
                    // name.
                    boolean done=(Boolean) msg.obj;

                    if(done)
                    {
                        // deviceName takes the edit field's text at the moment the reply arrives,
                        // and the same text is passed to the listener and saved in preferences
                        // under deviceMac.
                        deviceName = edtName.getText().toString();
                        if(mChangeNameCb!=null)
                        {
                            mChangeNameCb.changeName(deviceName);
                        }

                        ClientPreference.getInstance(mActivity).changeName(deviceMac, edtName.getText().toString());
                    }
                    // The title is refreshed on failure too, in which case it still shows the
                    // unchanged deviceName; it is updated only while this fragment is visible.
                    if(SettingsFragment.this.getUserVisibleHint())
                    {
                        mActivity.setLeftTitle(deviceName + " " + getString(R.string.text_setting));
                    }

                    // Pairs with the disable in the rename button's click handler.
                    btnChange.setEnabled(true);

                } else if (msg.what == Constants.MSG.SWITCH_NOTIFY)
                {
                    boolean done = (Boolean) msg.obj;
                    // The preference is stored only when the server confirmed the change; on a
                    // refusal shouldNotify goes back to the stored value, so the switch shows
                    // what is stored.
                    if (done)
                    {
                           ClientPreference.getInstance(mActivity).switchHostNotify(deviceMac, shouldNotify);
                    } else
                    {
                        shouldNotify = !shouldNotify;
                    }
                    // Example: turning the switch on sets shouldNotify to true. If the server
                    // refuses, it flips to false, toggleSwitch(false) shows the switch off again
                    // and the stored preference is untouched.
                    mNotifySwitch.toggleSwitch(shouldNotify);
                    mNotifySwitch.setEnabled(true);
                } else if (msg.what == Constants.MSG.DELETE_HOST)
                {
                    boolean done = (Boolean) msg.obj;
                    // obj is the server's result for the delete request sent from
                    // showDeleteConfirm.
                    showDelHostInfo(done);
                }
            }
        } ;
    };

    /**
     * On success the steps run in this order: message, close the delete dialog, call the listeners
     * with deviceMac, remove the host from preferences, then leave the screen. Listeners therefore
     * run while the host is still in the stored host list.
     */
    void showDelHostInfo(boolean success) {
        if (success) {
            if(SettingsFragment.this.getUserVisibleHint() && mActivity!=null)
            {
                mActivity.showAppMsg(R.string.del_host_success,200);
            }

            if (mDeleteDialog != null)
            {
                mDeleteDialog.dismiss();
                mDeleteDialog = null;
            }

            for(int i=0;i<mDeleteCbs.size();i++)
            {
                mDeleteCbs.get(i).deleteSuccess(deviceMac);
            }

            ClientPreference.getInstance(mActivity).deleteHost(deviceMac);

            // Leaves the screen 200 ms later through mHandler; the step is skipped if the activity
            // reference is gone by then.
            mHandler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    if (mActivity != null)
                    {
                        mActivity.back();
                    }
                }
            }, 200);

        } else {
            // On failure only a message is shown; the delete dialog was already dismissed by its
            // Yes button.
            if(SettingsFragment.this.getUserVisibleHint() && mActivity!=null)
            {
                mActivity.showAppMsg(R.string.del_host_failure,200);
            }
        }
    }

    /**
     * The message appears only while this fragment is visible and attached to an activity, so
     * replies for a hidden screen pass silently.
     */
    void showNetworkExeption() {
        if(SettingsFragment.this.getUserVisibleHint() && mActivity!=null)
        {
            mActivity.showAppMsg(R.string.netwok_exception,200);
        }
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container, no view is created and the fragment shows nothing.
        if (container == null) {
            return null;
        }

        // Arguments are read on every call; without them, deviceName, deviceMac and shouldNotify
        // keep their earlier values.
        Bundle args = getArguments();
        if (args != null) {
            deviceName = args.getString("device_name");
            deviceMac = args.getString("dev_mac");
            shouldNotify=ClientPreference.getInstance(mActivity).shouldNotifyPowerStatus(deviceMac);
        }

        // The inflated view is kept across calls, so views are set up once (the popup again with
        // each new switch dialog), while the arguments and action bar are refreshed on every call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_settings,
                    container, false);

            // initViews copies deviceName, deviceMac and shouldNotify into the widgets only here,
            // so later argument changes reach the title but not the name field, MAC text or
            // switch.
            initViews(mRootView);
            initPopup();
        }
        // the nickname may have changed while ChangeNickNameFragment was open
        mNickName.setText(ClientPreference.getInstance(mActivity).getNickName());
        initActionBar();

        return mRootView;
    }



    /**
     * Does nothing when isHide is set. Otherwise it hides the add button, makes the left icon go
     * back, and sets the title to the device name followed by the localized settings text.
     */
    private void initActionBar() {
        if (mActivity != null && !isHide) {
            mActivity.hideAddTv();
            mActivity.setLeftIcon(R.drawable.back, new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (mActivity != null)
                    {
                        mActivity.back();
                    }
                }
            });
            mActivity.setLeftTitle(deviceName + " " + getString(R.string.text_setting));
        }
    }

    /**
     * Builds the account picker from the other saved accounts. With none, it returns without
     * touching mPopMenu. Choosing an entry closes the popup, fills the account field and, when a
     * password is stored for that account, the password field.
     */
    private void initPopup() {
        String[] accounts = ClientPreference.getInstance(mActivity).getOtherAccounts();
        if (accounts != null && accounts.length != 0) {
            View contentView = mActivity.getLayoutInflater().inflate(
                    R.layout.account_list, null);
            ListView list = (ListView) contentView
                    .findViewById(R.id.account_list);
            list.setAdapter(new BaseAdapter() {

                @Override
                public int getCount() {
                    return accounts.length;
                }

                @Override
                public Object getItem(int position) {
                    return accounts[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {
                    if (convertView == null) {
                        // A plain TextView is created only when there is no recycled view, so
                        // every row is a TextView and the casts below hold.
                        convertView = new TextView(mActivity);
                    }
                    ((TextView) convertView).setText(accounts[position]);
                    ((TextView) convertView).setTextSize(20);
                    return convertView;
                }

            });

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (mPopMenu.isShowing()) {
                        mPopMenu.dismiss();
                    }
                    // The switch dialog's fields may not exist yet, in which case the choice only
                    // closes the popup.
                    if(mSwitch_Account != null)
                    {
                        mSwitch_Account.setText(accounts[position]);
                        if(mSwitch_Pwd != null)
                        {
                            String strPwd = ClientPreference.getInstance(mActivity).getPassword(accounts[position]);
                            if(strPwd != null)
                            {
                                mSwitch_Pwd.setText(strPwd);
                            }
                        }
                    }
                }
            });
            // The final true makes the popup focusable, so it takes input while shown.
            mPopMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            Drawable bg = new BitmapDrawable();
            mPopMenu.setBackgroundDrawable(bg);
        }
    }

    /**
     * Fills the five settings rows, wires the list clicks and sets up the device panel: nickname,
     * name editor, MAC copy, notify switch, timezone sync and delete.
     */
    private void initViews(View layout) {

        mListView = (ListView)layout.findViewById(R.id.lv_settings);

        // The array length must match the rows filled below; index runs from 0 to 4 and the last
        // row is written without a final increment.
        settings=new SettingAdapter.SettingData[5];
        int index=0;
        settings[index]=new SettingAdapter.SettingData();
        settings[index].strTitle=getString(R.string.license_manager_title);
        settings[index].resid = R.drawable.license_title_icon;
        settings[index].function=0;
        index++;


        settings[index]=new SettingAdapter.SettingData();
        settings[index].strTitle=getString(R.string.messge_setting);
        settings[index].resid = R.drawable.message_setting;
        settings[index].function=1;
        index++;

        settings[index]=new SettingAdapter.SettingData();
        settings[index].strTitle=getString(R.string.about_title);
        settings[index].resid = R.drawable.about;
        settings[index].function=2;
        index++;

        settings[index]=new SettingAdapter.SettingData();
        settings[index].strTitle=getString(R.string.switch_account_title);
        settings[index].resid =  R.drawable.switch_account;
        settings[index].function=3;
        index++;

        settings[index]=new SettingAdapter.SettingData();
        settings[index].strTitle=getString(R.string.exit_title);
        settings[index].resid =  R.drawable.icon_exit;
        settings[index].function=4;

        mAdapter = new SettingAdapter(mActivity, settings);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Guards against a position outside the settings array before reading its function
                // code.
                if(settings!=null && position>=0 && settings.length>position)
                {
                    int function=settings[position].function;
                    switch (function) {
                        case 0:
                            if(mActivity!=null)
                            {
                                Fragment fg = new LicenseManagerFragment();
                                mActivity.changCurrentUI(fg, null);
                            }
                            break;
                        case 1:
                            if(mActivity!=null)
                            {
                                Fragment fg = new MsgSettingFragment();
                                mActivity.changCurrentUI(fg, null);
                            }

                            break;
                        case 2:
                            if(mActivity!=null)
                            {
                                Fragment fg = new AboutFragment();
                                mActivity.changCurrentUI(fg, null);

                            }
                            break;
                        // Function 3 opens the switch-account dialog and function 4 the exit
                        // confirmation; any other code is ignored.
                        case 3:
                            showSwitchConfirm();
                            break;
                        case 4:
                            showExitConfirm();
                            break;
                        default:
                            break;
                    }
                }
            }

        });

        mAvator = (ImageView) layout.findViewById(R.id.item_iv_icon);
        mNickName =  (TextView) layout.findViewById(R.id.tv_nickname);
        if(mNickName != null)
        {
            mNickName.setText(ClientPreference.getInstance(mActivity).getNickName());
            // Opens the nickname editor; when the user returns, onCreateView sets the label from
            // the stored nickname again.
            mNickName.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Fragment fg = new ChangeNickNameFragment();
                    mActivity.changCurrentUI(fg, null);


                }
            });
        }
        mSay=(TextView) layout.findViewById(R.id.tv_say);

        edtName=(EditText)layout.findViewById(R.id.dev_name);
        if(edtName!=null)
        {
            edtName.setText(deviceName);
        }

        btnChange=(Button)layout.findViewById(R.id.change_nick);
        // Rejects an empty name and a name equal to the current deviceName. Example: with
        // deviceName "Hall", typing "Hall" shows the different-name message, while "Hall2"
        // disables the button and sends the request.
        btnChange.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                String strName=edtName.getText().toString();
                if(strName.length()==0)
                {
                    if(mActivity!=null)
                        mActivity.showAppMsg(R.string.input_device_name,200);
                }
                else if(strName.equals(deviceName))
                {
                    if(mActivity!=null)
                        mActivity.showAppMsg(R.string.input_the_difference_name,200);
                }
                else
                {
                    btnChange.setEnabled(false);
                    HomeUtils.changeDeviceName(mActivity, deviceMac, strName, mHandler);
                }

            }

        });

        macTx=(TextView) layout.findViewById(R.id.dev_mac);
        btnCopyMac=(Button)layout.findViewById(R.id.copy);
        if(macTx!=null)
        {
            macTx.setText(deviceMac);
        }

        // Copies the MAC text shown on screen, with surrounding spaces trimmed, to the clipboard,
        // then confirms with a message.
        btnCopyMac.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                String strMac=macTx.getText().toString();
                ClipboardManager cmb = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(strMac.trim());
                if(mActivity!=null)
                    mActivity.showAppMsg(R.string.has_copy,200);

            }

        });
        mNotifySwitch=(SwitchView)layout.findViewById(R.id.switch_notify);
        // Shows the stored state before the listener is attached.
        mNotifySwitch.toggleSwitch(shouldNotify);
        if (mNotifySwitch != null)
        {
            // Both directions disable the switch until the SWITCH_NOTIFY or NETWORK_EXCEPTION
            // reply re-enables it, and send the new value of shouldNotify.
            mNotifySwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener(){

                @Override
                public void toggleToOn() {
                    mNotifySwitch.setEnabled(false);
                    shouldNotify = true;
                    HomeUtils.swtichDeviceNotifyStatus(mActivity, deviceMac, shouldNotify, mHandler);
                }

                @Override
                public void toggleToOff() {
                    shouldNotify = false;
                    mNotifySwitch.setEnabled(false);
                    HomeUtils.swtichDeviceNotifyStatus(mActivity, deviceMac, shouldNotify, mHandler);
                }

            });
        }
        mSync =  (TextView) layout.findViewById(R.id.sync_timezone_btn);
        if (mSync != null)
        {
            mSync.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Sends the phone's current offset from Utils with the MAC in upper case; the
                    // result comes back through this fragment's iTimezoneCb methods.
                    String strTz = Utils.getTimeZoneOffset();
                    HomeServerSocket.getInstance().syncTimeZone(deviceMac.toUpperCase(), strTz, SettingsFragment.this);
                }
            });
        }
        mDelete=(TextView) layout.findViewById(R.id.delete_device);
        if(mDelete!=null)
        {
            mDelete.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    showDeleteConfirm();
                }
            });


        }


    }

    @Override
    public String toString() {
        // Returns DeviceFragment's fully qualified class name as this fragment's string form.
        return DeviceFragment.class.getName();
    }

    /**
     * Yes dismisses the dialog and calls exit on the activity; Cancel only dismisses it. If the
     * dialog is closed any other way, the cached instance is reshown next time. Exceptions while
     * building it are caught and nothing is shown.
     */
    void showExitConfirm() {
        if(mExitConfirm!=null)
        {
            mExitConfirm.show();
        }
        else {
            try{
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                dialog.setMessage(getString(R.string.exit_or_not));
                dialog.setTitle(getString(R.string.please_confirm));
                dialog.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mExitConfirm!=null)
                        {
                            mExitConfirm.dismiss();
                            mExitConfirm=null;
                        }

                    }

                });
                dialog.setPositiveButton(getString(R.string.yes), new android.content.DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mExitConfirm!=null)
                        {
                            mExitConfirm.dismiss();
                            mExitConfirm=null;
                        }
                        if(mActivity!=null)
                        {
                            mActivity.exit();
                        }

                    }

                });
                mExitConfirm = dialog.create();
                mExitConfirm.show();
            }
            catch(Exception e)
            {

            }

        }
    }
    /**
     * Each fresh dialog first rebuilds the popup from the current account list. The dialog's
     * layout is installed after show(), replacing the default content, so the account and password
     * fields are looked up from the new layout.
     */
    void showSwitchConfirm() {
        if(mSwitchConfirm!=null)
        {
            mSwitchConfirm.show();
        }
        else
        {
            initPopup();
            String[] accounts = ClientPreference.getInstance(mActivity).getOtherAccounts();
            try
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                mSwitchConfirm = dialog.create();
                mSwitchConfirm.show();
                mSwitchConfirm.getWindow().setContentView(R.layout.dialog_switch_user);
                View more_account = mSwitchConfirm.findViewById(R.id.more_account);
                mSwitch_Account = (EditText) mSwitchConfirm.findViewById(R.id.account);
                mSwitch_Pwd = (EditText) mSwitchConfirm.findViewById(R.id.password);
                if (more_account != null)
                {
                    // The more-accounts button is visible only when other accounts exist; this is
                    // the same condition under which initPopup builds mPopMenu.
                    if (accounts != null && accounts.length > 0)
                    {
                        more_account.setVisibility(View.VISIBLE);
                    } else {
                        more_account.setVisibility(View.GONE);
                    }
                    more_account.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            if (!mPopMenu.isShowing())
                            {
                                mPopMenu.showAtLocation(v, Gravity.CENTER, 0, 0);
                            }
                        }
                    });
                }

                // A blank account or password returns early with focus on that field, leaving the
                // dialog open. Otherwise the login starts and the dialog is dismissed and cleared.
                // With no activity, the dialog closes without a login.
                mSwitchConfirm.findViewById(R.id.dg_btn_ok).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mActivity != null) {
                                    mAccount = mSwitch_Account.getText()
                                            .toString();
                                    mPwd = mSwitch_Pwd.getText().toString();
                                    if (mAccount.length() == 0) {
                                        mSwitch_Account.requestFocus();
                                        if (mActivity != null) {
                                            mActivity.showAppMsg(
                                                    R.string.blank_account, 200);
                                        }
                                        return;
                                    }

                                    if (mPwd.length() == 0) {
                                        mSwitch_Pwd.requestFocus();
                                        if (mActivity != null) {
                                            mActivity.showAppMsg(
                                                    R.string.blank_password, 200);
                                        }
                                        return;
                                    }

                                    // A spinner is opened only when none is pending, and bCancel
                                    // is reset for this new attempt.
                                    if (loginProgressDialog == null) {
                                        bCancel = false;
                                        loginProgressDialog = ProgressDialog
                                                .show(mActivity,
                                                        getString(R.string.logining),
                                                        getString(R.string.switch_account_title));
                                        loginProgressDialog
                                                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        loginProgressDialog.setCancelable(true);
                                        loginProgressDialog
                                                .setCanceledOnTouchOutside(false);
                                        loginProgressDialog
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                                    @Override
                                                    public void onCancel(
                                                            DialogInterface dialog) {
                                                        // Cancelling drops any LOGIN_MSG or
                                                        // NETWORK_EXCEPTION replies already queued. A reply
                                                        // arriving later still reaches the handler, but
                                                        // bCancel stops it from switching the user.
                                                        bCancel = true;
                                                        if (loginProgressDialog != null) {
                                                            loginProgressDialog
                                                                    .dismiss();
                                                            loginProgressDialog = null;
                                                        }

                                                        mHandler.removeMessages(Constants.MSG.LOGIN_MSG);
                                                        mHandler.removeMessages(Constants.MSG.NETWORK_EXCEPTION);
                                                    }

                                                });
                                    }

                                    // The reply arrives as LOGIN_MSG with a Boolean result, or as
                                    // NETWORK_EXCEPTION carrying LOGIN_MSG.
                                    HomeUtils.loginForSwitch(mActivity,mAccount,
                                            mPwd, mHandler);

                                }
                                if (mSwitchConfirm != null) {
                                    mSwitchConfirm.dismiss();
                                    mSwitchConfirm = null;
                                }
                            }
                        });
            } catch (Exception e) {

            }
        }
    }
    /**
     * The message shows the stored name of the host whose MAC exactly equals deviceMac, with the
     * last match winning. If no host matches, the name part is empty.
     */
    void showDeleteConfirm() {
        if(mDeleteDialog!=null)
        {
            mDeleteDialog.show();
        }
        else
        {
            try{
                String strName="";
                if(deviceMac!=null && deviceMac.length()>0)
                {
                    HostInfo[] hosts=ClientPreference.getInstance(mActivity).getHosts();
                    for(int i=0;hosts!=null&&i<hosts.length;i++)
                    {
                        if(hosts[i].strMac.equals(deviceMac))
                        {
                            strName=hosts[i].strName;
                        }
                    }
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                String strTitle=getString(R.string.del_confirm)+" "+strName;
                dialog.setMessage(strTitle);
                dialog.setTitle(getString(R.string.del_host_title));
                dialog.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mDeleteDialog!=null)
                        {
                            mDeleteDialog.dismiss();
                            mDeleteDialog=null;
                        }

                    }

                });
                dialog.setPositiveButton(getString(R.string.yes), new android.content.DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mDeleteDialog!=null)
                        {
                            mDeleteDialog.dismiss();
                            mDeleteDialog=null;
                        }

                        // The host is matched without regard to case, so a stored "aa:bb" matches
                        // a deviceMac of "AA:BB". The first match supplies HostId, and the loop
                        // stops there.
                        if(deviceMac!=null&&deviceMac.length()>0)
                        {
                            HostInfo[] hosts=ClientPreference.getInstance(mActivity).getHosts();
                            for(int i=0;hosts!=null&&i<hosts.length;i++)
                            {
                                if(hosts[i].strMac.toUpperCase().equals(deviceMac.toUpperCase()))
                                {
                                    String strId=hosts[i].HostId+"";
                                    // A false result means the request was not sent, and a
                                    // parameter-error message is shown. When it is sent, the reply
                                    // arrives as DELETE_HOST and is handled by showDelHostInfo.
                                    if (!HomeUtils.deleteMastHost(mActivity, strId, deviceMac, mHandler))
                                    {
                                        if (mActivity != null) {
                                            mActivity.showAppMsg(R.string.device_param_error, 200);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // With no MAC, no request is made; the event is reported through
                            // submitException with the current time in milliseconds.
                            long currenttime = System.currentTimeMillis();
                            HomeUtils.submitException("del_exception",
                                    "delete device, mac is empty",
                                    currenttime);
                        }
                    }

                });

                mDeleteDialog = dialog.create();
                mDeleteDialog.show();
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Posting to mHandler moves the message display onto the handler's thread, whatever thread the
     * socket calls back on. It is shown only while this fragment is visible.
     */
    @Override
    public void onSetTimeZoneSuccess(final String strTimeZone)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (SettingsFragment.this.getUserVisibleHint())
                {
                    mActivity.showAppMessage("Timezone=GMT" + strTimeZone, 300);
                }
            }
        });
    }

    @Override
    public void onSetTimeZoneFail()
    {
        // Shows the failure message through mHandler, and only while this fragment is visible.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (SettingsFragment.this.getUserVisibleHint())
                {
                    mActivity.showAppMsg(R.string.sync_timezone_fail, 200);
                }
            }
        });
    }
}
