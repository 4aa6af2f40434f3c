/*
 * Hosts the app's single fragment container and connects the UI to the HomeServerSocket singleton.
 * onCreate applies the saved language and shows DeviceFragment. It then gives the socket the saved
 * server, port, handler and callbacks, registers for connectivity and registration broadcasts, and
 * starts a timed walk that requests each device's messages. Navigation keeps
 * SmartFragmentManager's list and the support back stack in step: changCurrentUI pushes onto both,
 * while back and the back key pop both and re-show the new top or DeviceFragment. Socket results
 * arrive through the callback methods or as messages to mHandler, which does the UI work and
 * reconnects after errors or a first login.
 */
package com.calretec.smarthome.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.base.BaseAppCompatActivity;
import com.calretec.smarthome.base.DevicesManager;
import com.calretec.smarthome.base.IDeviceManagerCallBack;
import com.calretec.smarthome.bean.DelayMessageObject;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.LocalNotifyManager;
import com.calretec.smarthome.fragment.AddLicenseFragment;
import com.calretec.smarthome.fragment.AdvancedSettingFragment;
import com.calretec.smarthome.fragment.BaseFragment;
import com.calretec.smarthome.fragment.DeviceFragment;
import com.calretec.smarthome.fragment.MsgMgrFragment;
import com.calretec.smarthome.fragment.SmartFragmentManager;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The interfaces it implements are how HomeServerSocket and DevicesManager report back. It joins
 * DevicesManager in onCreate and leaves it in onDestroy, or when back is pressed with no tracked
 * fragment left.
 */
public class MainActivity extends BaseAppCompatActivity implements IDeviceManagerCallBack,
        HomeServerSocket.IAuthorCallBack, HomeServerSocket.ClearDataCallback, HomeServerSocket.RecentMsgCallBack,
        HomeServerSocket.iRegDeviceCb, HomeServerSocket.iTimezoneCb {
    boolean isExit = false;
    /**
     * The root DeviceFragment created on a fresh start. The back key, back and switchUser fall
     * back to it when SmartFragmentManager has no fragment left. It stays null after a restore
     * from saved state until the back key creates one.
     */
    DeviceFragment deviceFg = null;
    private ConnectReceiver mConReceiver = null;
    boolean network_is_connected = false;
    /**
     * Position of the next device in getUnReadMsg's walk over HomeServerSocket.getDevices(). It
     * only ever increases, so once it reaches the list size, later calls request nothing.
     */
    private int device_msg_index = 0;
    /**
     * Copied from the preference in onCreate. The first successful LOGIN_MSG sets it and points
     * the socket at the server, while later successes only refresh DeviceFragment.
     * DEVICE_SOCKET_ERROR reconnects only while it is true.
     */
    boolean has_login = false;
    /**
     * True from the end of onCreate until onDestroy. onResume checks it, so the connection check
     * runs only once the socket has been configured here.
     */
    boolean has_create = false;
    /**
     * The screen that shows delay icons. DeviceDelaying and StopDeviceDelaying skip the UI call
     * while it is null.
     */
    iDelayUiCallback mDelayUICb = null;

    /**
     * One pending add: the MAC and name kept from addHost2ServerWhenConnected until regDevice sees
     * that MAC come back.
     */
    class addHostParam {
        String strMac;
        String strName;
    }

    /**
     * Pending adds, at most one per MAC ignoring case. regDevice removes an entry when its MAC
     * matches, and the connectivity receiver clears the whole list after replaying saved
     * registrations.
     */
    ArrayList<addHostParam> mAddParam = new ArrayList<addHostParam>();

    /**
     * True only when fg is the very object SmartFragmentManager reports as current; a null
     * argument gives false.
     */
    public boolean isTopFragment(BaseFragment fg) {
        if (fg != null) {
            Fragment curfg = SmartFragmentManager.getInstance().getCurrentFragment();
            if (curfg == fg)
                return true;
        }
        return false;
    }

    /**
     * Switches the app's resources to the saved language by updating the resource configuration.
     * onCreate calls it before setContentView, so the layout is inflated with that locale.
     */
    void changeAppLanguage() {
        Locale defaultLc = Locale.getDefault();
        String strCountry = defaultLc.getCountry();
        String strLan = ClientPreference.getInstance(this)
                .getCurrentLanguage();
        // The saved code is compared with the default locale's country, case-sensitively. Country
        // "US" with saved "ru" switches to Russian, while country "RU" with saved "RU" leaves the
        // configuration alone.
        if (!strCountry.equals(strLan)) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if (strLan.equals("EN") || strLan.equals("en")) {
                conf.locale = Locale.ENGLISH;
            } else if (strLan.equals("RU") || strLan.equals("ru")) {
                conf.locale = new Locale("ru");
            } else if (strLan.equals("CN") || strLan.equals("cn")) {
                conf.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (strLan.equals("SL") || strLan.equals("sl"))
                conf.locale = new Locale("sl");

            // Runs even when no branch matched, and then simply re-applies the current locale.
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * Pops the current screen with back. After 50 ms on the calling thread's looper, it pushes a
     * new AdvancedSettingFragment in its place.
     */
    public void onUpdateLanguage() {
        back();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                changCurrentUI(new AdvancedSettingFragment(), null);
            }
        }, 50);
    }

    /**
     * Shows the socket error toast and takes the socket offline. Only when an active network is
     * available and connected does it point the socket at the saved server and port again; without
     * a connection the socket stays offline.
     */
    void showDeviceSocketExeption() {
        Toast.makeText(this, getString(R.string.socket_exception), 200).show();

        // 判断当前网络状态
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // 获取当前连接状态的NetworkInfo of ActiveNetworkInfo Type
            HomeServerSocket.getInstance().offLine();
            NetworkInfo activeInfo = manager.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isAvailable()
                    && activeInfo.isConnected()) {
                // 当前是有连接的。
                String strServer = ClientPreference.getInstance(this)
                        .getHostServer();
                int port = ClientPreference.getInstance(this).getServerPort();
                HomeServerSocket.getInstance().setServer(strServer, port);
            }
        }
    }

    /**
     * isReg picks the registration text over the plain add text. mHandler calls this with false
     * for ADD_HOST_MSG and true for REG_HOST_MSG.
     */
    void showAddDeviceSuccess(boolean isReg) {
        if (!isReg)
            showAppMsg(R.string.add_device_success, 200);
        else
            showAppMsg(R.string.register_device_success, 200);
    }

    /**
     * Ignores a zero or negative id and any resource that resolves to an empty string, so a caller
     * can pass 0 to show nothing.
     */
    public void showAppMsg(int resid, int duration) {
        if (resid > 0) {
            String strMsg = getString(resid);
            if (strMsg != null && strMsg.length() > 0) {
                showAppMessage(strMsg, duration);
            }
        }
    }

    /**
     * duration goes straight to Toast.makeText; null or empty text shows nothing.
     */
    public void showAppMessage(final String strMsg, final int duration) {
        if (strMsg != null && strMsg.length() > 0) {
            Toast.makeText(this, strMsg, duration).show();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, which is why the language and layout
        // steps follow it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // From Lollipop on, the content is laid out under transparent status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Draw the layout behind transparent status and navigation bars
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        changeAppLanguage();
        setContentView(R.layout.activity_main);
        has_login = ClientPreference.getInstance(this).has_login;

        if (LocalNotifyManager.getInstance(this).getUnreadCount() > 0)
            showNotifyResult();

        has_create = true;
        boolean bfrom_pushMsg = false;
        String strMac = "";
        // These extras are present when the activity is opened from a push message. A failure
        // reading them leaves the flag false and the MAC empty, so no message screen opens.
        try {
            bfrom_pushMsg = getIntent().getBooleanExtra("from_push_msg", false);
            strMac = getIntent().getStringExtra("host_mac");
        } catch (Exception e) {
        }
        // Only on a fresh start. After a restore, the fragment manager brings back its own
        // fragments and deviceFg is left null.
        if (savedInstanceState == null) {
            deviceFg = new DeviceFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fgcontainer, deviceFg).commit();
            SmartFragmentManager.getInstance().append(deviceFg);

            // The message screen for the pushed host opens 100 ms later, on top of the
            // DeviceFragment just committed, and receives the MAC as its "host_mac" argument.
            if (bfrom_pushMsg && strMac != null && strMac.length() > 0) {
                final String strmac = strMac;
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MsgMgrFragment fg = new MsgMgrFragment();
                        Bundle extras = new Bundle();
                        extras.putString("host_mac", strmac);
                        changCurrentUI(fg, extras);
                    }
                }, 100);
            }
        }

        // The socket singleton gets the saved server and port, this activity's handler for its
        // status messages, and the registration, clear-data and recent-message callbacks.
        if (HomeServerSocket.getInstance() != null) {
            String strServer = ClientPreference.getInstance(this)
                    .getHostServer();
            int port = ClientPreference.getInstance(this).getServerPort();
            HomeServerSocket.getInstance().setServer(strServer, port);
            HomeServerSocket.getInstance().setRegCb(this);
            HomeServerSocket.getInstance().setHandler(mHandler);
            HomeServerSocket.getInstance().addClearCb(this);
            HomeServerSocket.getInstance().setMsgCb(this);
        }

        // Connectivity changes and "gcm_register" broadcasts both go to ConnectReceiver, which
        // onDestroy unregisters.
        DevicesManager.getInstance().add(this);
        mConReceiver = new ConnectReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("gcm_register");
        registerReceiver(mConReceiver, filter);
        // Starts the walk over known devices half a second after creation.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getUnReadMsg();
            }
        }, 500);
    }

    /**
     * Only one screen receives delay events at a time. A new callback replaces the previous one,
     * and null turns the events off.
     */
    public void setDelayUICb(iDelayUiCallback cb) {
        this.mDelayUICb = cb;
    }

    /**
     * Asks the socket for one device's messages newer than its stored last time, then schedules
     * itself 500 ms later for the next device. With three devices the requests go out at 0, 500
     * and 1000 ms and the chain stops. An empty list or a used-up index sends nothing.
     */
    public void getUnReadMsg() {
        ArrayList<DeviceInfo> devs = HomeServerSocket.getInstance()
                .getDevices();
        if (devs.size() > 0 && device_msg_index < devs.size()) {
            DeviceInfo info = devs.get(device_msg_index);
            if (info != null) {
                long time = ClientPreference.getInstance(this)
                        .getLastMsgTime(info.getMac());
                HomeServerSocket.getInstance().getAllMsg(info.getMac(), time);
            }
            // The index moves on even when the entry is null, so one missing device does not stall
            // the chain.
            device_msg_index++;
            if (device_msg_index < devs.size()) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        getUnReadMsg();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (has_create) {
            HomeServerSocket.getInstance().checkConnectState();
        }
    }

    /**
     * Resets has_create, saves device status, unregisters the receiver, leaves DevicesManager's
     * list and logs the socket out, all before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        has_create = false;
        ClientPreference.getInstance(this).saveDeviceStatus();
        unregisterReceiver(mConReceiver);
        mConReceiver = null;
        DevicesManager.getInstance().remove(this);
        HomeServerSocket.getInstance().Logout();
        super.onDestroy();
    }

    /**
     * Created with the activity, so it runs on the main looper. It receives the socket's
     * Constants.MSG status codes and also runs the delayed runnables posted throughout this class.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == Constants.MSG.APP_EXIT) {
                    // app exit
                    realyExit();
                } else if (msg.what == Constants.MSG.GOT_NOTIFY_MSG) {
                    showNotifyResult();
                } else if (msg.what == Constants.MSG.ADD_HOST_MSG) {
                    // device added
                    showAddDeviceSuccess(false);
                } else if (msg.what == Constants.MSG.REG_HOST_MSG) {
                    // device registered
                    showAddDeviceSuccess(true);
                } else if (msg.what == Constants.MSG.START_DELAY_STATUS) {
                    // start delay
                    if (msg.obj != null) {
                        DelayMessageObject param = (DelayMessageObject) msg.obj;
                        if (param != null)
                            DeviceDelaying(param.strSn, param.seconds);
                    }
                } else if (msg.what == Constants.MSG.LOGIN_MSG) {
                    // user login result
                    Boolean success = (Boolean) msg.obj;
                    // msg.obj carries the login result as a Boolean. The first success while
                    // has_login is false marks the session logged in and sets the server. A later
                    // success only redisplays DeviceFragment when it is on top.
                    if (success && has_login == false) {
                        has_login = true;
                        String strServer = ClientPreference
                                .getInstance(MainActivity.this).getHostServer();
                        int port = ClientPreference.getInstance(
                                MainActivity.this).getServerPort();
                        HomeServerSocket.getInstance().setServer(strServer,
                                port);
                    } else if (success && has_login) {
                        try {
                            Fragment fg = SmartFragmentManager.getInstance()
                                    .getCurrentFragment();
                            if (fg != null && fg instanceof DeviceFragment)
                                ((DeviceFragment) fg).onReShow();
                        } catch (IllegalStateException e) {
                        }
                    }
                } else if (msg.what == Constants.MSG.DEVICE_SOCKET_ERROR) {
                    // disconnected
                    HomeServerSocket.getInstance().updateConnectState(false);
                    // logged in: connect again (after a switch of user, or a lost connection)
                    if (has_login) {
                        HomeServerSocket.getInstance().setServer(
                                ClientPreference.getInstance(MainActivity.this).getHostServer(),
                                ClientPreference.getInstance(MainActivity.this).getServerPort());
                    }
                } else if (msg.what == Constants.MSG.SHOW_DEBUG_INFO) {

                } else if (msg.what == Constants.MSG.RESET_HOST) {
                    // device reset: restart the app
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // After 1.2 s, the app schedules WelcomeActivity through AlarmManager
                            // 100 ms ahead and then ends its own process, so the new launch comes
                            // from the system alarm. FLAG_CANCEL_CURRENT replaces any earlier
                            // pending intent with the same request code.
                            Intent mStartActivity = new Intent(MainActivity.this,
                                    WelcomeActivity.class);
                            int mPendingIntentId = 123456;
                            PendingIntent mPendingIntent = PendingIntent
                                    .getActivity(MainActivity.this,
                                            mPendingIntentId, mStartActivity,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) MainActivity.this
                                    .getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC,
                                    System.currentTimeMillis() + 100,
                                    mPendingIntent);
                            System.exit(0);
                        }
                    }, 1200);
                }
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes first to AddLicenseFragment, which may consume it. Otherwise the top fragment
        // is hidden and popped from both SmartFragmentManager and the support back stack, and the
        // new top is shown again. When the list is empty the view falls back to DeviceFragment,
        // and with no fragment at all the activity leaves DevicesManager and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                Fragment fg = SmartFragmentManager.getInstance()
                        .getCurrentFragment();
                if (fg != null && fg instanceof AddLicenseFragment
                        && ((AddLicenseFragment) fg).onBack()) {
                    return true;
                } else {
                    if (fg instanceof BaseFragment)
                        ((BaseFragment) fg).onHide();
                    if (fg != null) {
                        SmartFragmentManager.getInstance().popup(fg);
                        getSupportFragmentManager().popBackStackImmediate(null,
                                0);
                        Fragment parentFg = SmartFragmentManager.getInstance()
                                .getCurrentFragment();
                        if (parentFg != null) {
                            FragmentTransaction transaction = getSupportFragmentManager()
                                    .beginTransaction();
                            // The parent is re-added with replace rather than popped back. It gets
                            // a fresh back-stack entry named after the fragment that was just
                            // removed.
                            transaction.addToBackStack(fg.toString());
                            transaction.replace(R.id.fgcontainer, parentFg,
                                    parentFg.toString());
                            transaction.commitAllowingStateLoss();
                            // Running the transaction now makes the replace complete before
                            // onReShow is called on the parent.
                            getSupportFragmentManager()
                                    .executePendingTransactions();
                            if (parentFg instanceof BaseFragment)
                                ((BaseFragment) parentFg).onReShow();
                            return true;
                        } else {

                            if (deviceFg != null) {
                                FragmentTransaction transaction = getSupportFragmentManager()
                                        .beginTransaction();
                                transaction.addToBackStack(deviceFg.toString());
                                transaction.replace(R.id.fgcontainer, deviceFg,
                                        deviceFg.toString());
                                transaction.commitAllowingStateLoss();
                                getSupportFragmentManager()
                                        .executePendingTransactions();
                            } else {
                                // No root fragment exists after a restore, so one is created and
                                // tracked as on a fresh start.
                                deviceFg = new DeviceFragment();
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.fgcontainer, deviceFg)
                                        .commit();
                                SmartFragmentManager.getInstance().append(
                                        deviceFg);
                            }
                            return true;
                        }
                    } else {
                        isExit = true;
                        DevicesManager.getInstance().remove(this);
                        finish();
                        return true;
                    }
                }
            } catch (IllegalStateException e) {
            }
        }
        // Reached for other keys, and when a fragment transaction threw the IllegalStateException
        // that is swallowed above.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Tells the delay UI that strSn's delay has ended; does nothing without a callback.
     */
    public void StopDeviceDelaying(String strSn) {
        if (mDelayUICb != null)
            mDelayUICb.onStopDelay(strSn);
    }

    // The delay icon shows until the delay's seconds have run out.
    public void DeviceDelaying(final String strSn, int second) {
        if (mDelayUICb != null)
            mDelayUICb.onStartDelay(strSn);
        // The stop is scheduled even without a callback. The long multiplication keeps large
        // second counts from overflowing int: 90 seconds becomes 90000 ms.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                StopDeviceDelaying(strSn);
            }
        }, second * 1000L);
    }

    /**
     * The list is redrawn only when at least one host is saved and DeviceFragment is on top. An
     * IllegalStateException from the redraw is ignored.
     */
    @Override
    public void addMasterDeviceSuccess() {
        if (ClientPreference.getInstance(this).getHosts() != null
                && ClientPreference.getInstance(this).getHosts().length > 0) {
            try {
                Fragment fg = SmartFragmentManager.getInstance()
                        .getCurrentFragment();
                if (fg != null && fg instanceof DeviceFragment)
                    ((DeviceFragment) fg).onReShow();
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public void deleteMasterDeviceSuccess() {
        if (ClientPreference.getInstance(this).getHosts() != null
                && ClientPreference.getInstance(this).getHosts().length > 0) {
        }
    }

    /**
     * Pushes fg into the container. Any back-stack entry named fg.toString() is first popped
     * inclusively, so the same fragment object is not stacked twice; the new entry and the
     * fragment tag use that same name. The transaction runs at once, and fg is then appended to
     * SmartFragmentManager so its list matches what is shown. A null fragment does nothing.
     */
    public void changCurrentUI(Fragment fg, Bundle extras) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        if (fg != null) {
            try {
                getSupportFragmentManager().popBackStackImmediate(
                        fg.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
            }
            if (extras != null)
                fg.setArguments(extras);
            transaction.addToBackStack(fg.toString());
            transaction.replace(R.id.fgcontainer, fg, fg.toString());
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            SmartFragmentManager.getInstance().append(fg);
        }
    }

    public void showNotifyResult() {
    }

    /**
     * finish starts closing the activity. 300 ms later, APP_EXIT reaches mHandler, which ends the
     * process through realyExit.
     */
    public void exit() {
        SmartFragmentManager.getInstance().popAll();
        finish();
        mHandler.sendEmptyMessageDelayed(Constants.MSG.APP_EXIT, 300);
    }

    void realyExit() {
        System.exit(0);
    }

    /**
     * Clears the tracked fragments, logs the socket out and switches the saved user, then
     * redisplays the root DeviceFragment. With no deviceFg, only those first three steps run.
     */
    public void switchUser(String strUser, String strPwd) {
        SmartFragmentManager.getInstance().popAll();
        HomeServerSocket.getInstance().Logout();
        ClientPreference.getInstance(this).switch2User(strUser, strPwd);
        if (deviceFg != null) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.addToBackStack(deviceFg.toString());
            transaction.replace(R.id.fgcontainer, deviceFg, deviceFg.toString());
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            // the list is rebuilt from the new user's hosts, not from the last user's saved states
            ClientPreference.getInstance(this).saveDeviceStatus();
            deviceFg.onReShow();
        }
    }

    /**
     * The same pop as the back key, but without AddLicenseFragment's veto or onHide on the leaving
     * fragment. Here the support back stack is popped before SmartFragmentManager's list.
     * IllegalStateException from the transactions is swallowed.
     */
    public void back() {
        try {
            Fragment fg = SmartFragmentManager.getInstance()
                    .getCurrentFragment();
            if (fg != null) {
                getSupportFragmentManager().popBackStackImmediate(null, 0);
                SmartFragmentManager.getInstance().popup(fg);
                fg = SmartFragmentManager.getInstance().getCurrentFragment();
                if (fg != null) {
                    Log.d("dd", fg.toString() + "  log out");
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();
                    transaction.addToBackStack(fg.toString());
                    transaction.replace(R.id.fgcontainer, fg, fg.toString());
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                    if (fg instanceof BaseFragment)
                        ((BaseFragment) fg).onReShow();
                } else if (deviceFg != null) {
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();
                    transaction.addToBackStack(deviceFg.toString());
                    transaction.replace(R.id.fgcontainer, deviceFg,
                            deviceFg.toString());
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            } else {
                isExit = true;
                DevicesManager.getInstance().remove(this);
                finish();
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void AuthorResult(final String strMac, final String strName,
                             final boolean isOK) {
        // Runs 100 ms later on mHandler's thread. The device is added only when the authorization
        // succeeded and both MAC and name are present.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isOK && strMac != null && strName != null) {
                    Toast.makeText(
                            MainActivity.this,
                            getString(R.string.add_device_success),
                            200).show();
                    // Passing false adds the device without the register flag or addMastHost, then
                    // logs in and runs autoLogin.
                    addDevice2Server(strMac, strName, false);
                }
            }
        }, 100);
    }

    /**
     * Adds and registers a device found while connected. The mAddParam entry waits for the
     * regDevice callback, and the device is added offline with its register flag. Registration and
     * login are requested, with the MAC upper-cased only for the login. The pair is saved in the
     * register string so the connectivity receiver can replay it later.
     */
    public void addHost2ServerWhenConnected(final String strMac,
                                            final String strName) {

        for (int i = 0; i < mAddParam.size(); i++) {
            // The MACs are compared ignoring case. A match means this MAC is already waiting for its
            // registration callback, and the call returns without adding, registering or logging
            // in again.
            if (mAddParam.get(i).strMac.equalsIgnoreCase(strMac)) {
                return;
            }
        }
        addHostParam param = new addHostParam();
        param.strMac = strMac;
        param.strName = strName;
        mAddParam.add(param);
        String strUpperMac = strMac.toUpperCase();

        DeviceInfo info = new DeviceInfo();
        info.setMac(strMac);
        info.setName(strName);
        info.setOnLine(false);
        info.setRegister();
        showAppMsg(R.string.connect_success_prompt, 500);
        HomeServerSocket.getInstance().addDevice(info);
        HomeServerSocket.getInstance().regDevice(strMac);
        HomeServerSocket.getInstance().Login(strUpperMac);
        DevicesManager.getInstance().updateAddDeviceSuccess();
        ClientPreference.getInstance(this).addRegisterString(strMac, strName);
    }

    /**
     * Adds the device to the socket offline and logs in with the upper-cased MAC. With isRegister
     * true, the device is flagged registered, the prompt shows, and addMastHost runs with the MAC
     * as given. autoLogin runs in both cases.
     */
    public void addDevice2Server(final String strMac, final String strName,
                                 boolean isRegister) {
        String strUpperMac = strMac.toUpperCase();

        DeviceInfo info = new DeviceInfo();
        info.setMac(strMac);
        info.setName(strName);
        info.setOnLine(false);
        if (isRegister) {
            info.setRegister();
            showAppMsg(R.string.connect_success_prompt, 500);
        }
        HomeServerSocket.getInstance().addDevice(info);

        HomeServerSocket.getInstance().Login(strUpperMac);
        DevicesManager.getInstance().updateAddDeviceSuccess();
        if (isRegister)
            HomeUtils.addMastHost(this, strMac, strName, isRegister, mHandler);
        HomeUtils.autoLogin(this, false, mHandler);
    }

    /**
     * The device reset runs on its own thread, and any exception there is dropped. The saved host
     * and its recent messages are deleted at once on the calling thread, without waiting for the
     * reset. The toast goes through mHandler.
     */
    @Override
    public void clearDevice(final String strMac, final String strName) {
        new Thread() {
            @Override
            public void run() {
                if (strMac != null) {
                    try {
                        HomeUtils.reset_device(MainActivity.this, strMac,
                                mHandler);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        ClientPreference.getInstance(this).deleteHost(strMac);
        ClientPreference.getInstance(this).clearRecentMsg(strMac);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MainActivity.this,
                        strName + getString(R.string.device_has_reset), 200)
                        .show();
            }
        });
    }

    /**
     * Stores the text as the device's recent message, with fixed values for the remaining fields.
     */
    @Override
    public void UpdateRecentMsg(final String mac, String strMsg) {
        ClientPreference.getInstance(this).saveRecentMsg(mac, strMsg, 0, false,
                "");
    }

    /**
     * Callback for a registration sent by addHost2ServerWhenConnected. Only the first entry whose
     * MAC matches exactly, case included, is completed: addMastHost with the saved name, a
     * time-zone sync when one is saved for that MAC, then removal. The break stops the loop right
     * after remove, so the shifted indices are never read.
     */
    @Override
    public void regDevice(final String strMac) {
        for (int i = 0; i < mAddParam.size(); i++) {
            if (mAddParam.get(i).strMac.equals(strMac)) {
                HomeUtils.addMastHost(this, mAddParam.get(i).strMac,
                        mAddParam.get(i).strName, true, mHandler);
                String strTz = ClientPreference.getInstance(this)
                        .getTimezone(strMac);
                if (strTz != null && strTz.length() > 0) {
                    HomeServerSocket.getInstance().syncTimeZone(strMac, strTz,
                            this);
                }
                mAddParam.remove(i);
                break;
            }
        }
    }

    /**
     * Keeps the socket in step with the network and receives the "gcm_register" broadcast.
     */
    class ConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String strAction = intent.getAction();
            if (strAction
                    .equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 判断当前网络状态
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    // 获取当前连接状态的NetworkInfo of ActiveNetworkInfo Type
                    NetworkInfo activeInfo = manager.getActiveNetworkInfo();
                    // A usable connection replays saved registrations on a worker thread, then
                    // either logs in or points the socket at the server.
                    if (activeInfo != null && activeInfo.isAvailable()
                            && activeInfo.isConnected()) {
                        // 当前是有连接的。
                        MainActivity.this.network_is_connected = true;
                        new Thread() {
                            @Override
                            public void run() {
                                // The register string holds "mac,name" entries separated by ';'.
                                // Each entry whose first field has exactly 12 characters and whose
                                // second is non-empty goes to addMastHost, so
                                // "AABBCCDDEEFF,Hall;bad,x" sends only the first. autoLogin runs
                                // only when the string is not empty.
                                String strReg = ClientPreference.getInstance(
                                        MainActivity.this).getRegisterString();
                                if (strReg.length() > 0) {
                                    String[] items = strReg.split(";");
                                    if (items != null && items.length > 0) {
                                        for (int i = 0; i < items.length; i++) {
                                            String[] fs = items[i].split(",");
                                            if (fs != null && fs.length >= 2) {
                                                if (fs[0].length() == 12
                                                        && fs[1].length() > 0)
                                                    HomeUtils
                                                            .addMastHost(
                                                                    MainActivity.this,
                                                                    fs[0],
                                                                    fs[1],
                                                                    true,
                                                                    mHandler);
                                            }
                                        }
                                    }
                                    HomeUtils.autoLogin(MainActivity.this,
                                            false, mHandler);
                                }
                                strReg = ClientPreference.getInstance(
                                        MainActivity.this).getRegisterString();
                                // Pending adds are dropped after the replay, so later regDevice
                                // callbacks for them find no entry.
                                mAddParam.clear();
                            }
                        }.start();

                        // Reads the preference, not has_login, to choose. When not logged in, it
                        // logs in with the device token as both arguments and then starts the
                        // message walk; otherwise the socket gets the saved server and port.
                        if (ClientPreference.getInstance(MainActivity.this).has_login == false) {
                            String strToken = ClientPreference.getInstance(
                                    MainActivity.this).getDeviceToken();
                            HomeUtils.Login(MainActivity.this, strToken,
                                    strToken, mHandler);
                            getUnReadMsg();
                        } else {
                            String strServer = ClientPreference
                                    .getInstance(MainActivity.this)
                                    .getHostServer();
                            int port = ClientPreference.getInstance(
                                    MainActivity.this).getServerPort();
                            HomeServerSocket.getInstance().setServer(strServer,
                                    port);
                        }
                    } else if (activeInfo == null
                            || !activeInfo.isAvailable()) {
                        // 当前无连接
                        HomeServerSocket.getInstance().offLine();
                        // Only a missing or unavailable network takes the socket offline; an
                        // available network that is not yet connected changes nothing.
                        MainActivity.this.network_is_connected = false;
                    }
                }
            } else if (strAction.equals("gcm_register")) {
                String strRegister = intent.getStringExtra("gcm_register");
                if (strRegister != null && strRegister.length() > 0) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                } else {
                    String strError = intent.getStringExtra("error");
                    if (strError != null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        String strMsg = intent.getStringExtra("msg");
                        if (strMsg != null) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                }
            } else if (strAction.equals("service_start")) {
            }

        }

    }

    /**
     * Implemented by the screen set with setDelayUICb. Each call carries the serial number passed
     * to DeviceDelaying.
     */
    public interface iDelayUiCallback {
        public void onStartDelay(String strSn);

        public void onStopDelay(String strSn);
    }

    @Override
    public void onSetTimeZoneSuccess(final String strTimeZone) {
        // The offset is appended as received, so "+8" shows "Timezone=GMT+8". The socket calls
        // this on its worker thread, so the message is posted to mHandler.
        mHandler.post(new Runnable() {
            public void run() {
                showAppMessage("Timezone=GMT" + strTimeZone, 300);
            }
        });
    }

    @Override
    public void onSetTimeZoneFail() {
        showAppMsg(R.string.sync_timezone_fail, 200);
    }
}
