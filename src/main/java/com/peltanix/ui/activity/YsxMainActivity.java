/*
 * Runs the app's main screen. It is a three-tab host whose tabs swap a device list, a manage
 * fragment and a settings fragment inside one container, and it ties the device layer to the UI.
 * Worker threads and the DeviceManager callback never touch views directly; they post message
 * codes to mHandler, and handleMessage turns 65606 into a device list refresh and 65624 into the
 * settings tab's new-version icon. Network changes decide whether all devices are connected or
 * disconnected, and they also start the update check and push. When AppConfig.APP_CUSTOM_VERSION
 * is 7 or 5, the activity starts two background services, puts up a one-pixel activity while the
 * screen is off, and sends Back to the background instead of exiting.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.TPNS.AppConfig;
import com.tutk.TPNS.PushControl;
import com.nordavik.Library.callback.IUpdateDeviceListen;
import com.nordavik.Library.cloud.request.CloudServiceConfig;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.service.YsxDoorBellService;
import com.peltanix.service.YsxRemoteService;
import com.peltanix.ui.fragment.DeviceListFragment;
import com.peltanix.ui.fragment.ManageFragment;
import com.peltanix.ui.fragment.SetFragment;
import com.peltanix.utils.AppInfo;
import com.peltanix.utils.Constants;
import com.peltanix.utils.ScreenManager;
import com.peltanix.utils.ScreenReceiverUtil;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

public class YsxMainActivity extends BaseActivity {
    private final static String logTag = YsxMainActivity.class.getSimpleName();
    private TextView mainTabText;
    private TextView setTabText;
    private TextView searchTabText;
    public static final int CAMERA_MAX_LIMITS = 10;
    private FragmentManager fragmentManager;
    private DeviceListFragment deviceListFragment;
    private ManageFragment manageFragment;
    private SetFragment setFragment;
    /**
     * Time of the last Back press that showed the exit toast, in SystemClock.elapsedRealtime
     * milliseconds; it stays 0 until the first press.
     */
    private long lastBackPressTime = 0;
    /**
     * Id of the tab view now shown. It starts at 0, which no generated resource id equals, so the
     * first tab click is never skipped.
     */
    private int currentTabId = 0;
    private ScreenReceiverUtil screenReceiver;
    private ScreenManager screenManager;
    private DeviceManager deviceManager;

    private String getAVApiVersion() {
        int i1 = 0;
        byte[] tmpbuf = new byte[4];
        int tmpcount = AVAPIs.avGetAVApiVer();
        StringBuffer buf = new StringBuffer();
        // Each cast keeps the low 8 bits and the unsigned shift moves the next byte down, so
        // tmpbuf ends up holding the bytes in big-endian order.
        tmpbuf[3] = (byte) tmpcount;
        tmpcount >>>= 8;
        tmpbuf[2] = (byte) tmpcount;
        tmpcount >>>= 8;
        tmpbuf[1] = (byte) tmpcount;
        tmpcount >>>= 8;
        tmpbuf[0] = (byte) tmpcount;
        // Masking with 0xFF undoes Java's signed byte, so a byte of 0xC8 prints as 200 rather than
        // -56.
        i1 = tmpbuf[0] & 0xFF;
        buf.append(i1).append('.');
        i1 = tmpbuf[1] & 0xFF;
        buf.append(i1).append('.');
        i1 = tmpbuf[2] & 0xFF;
        buf.append(i1).append('.');
        i1 = tmpbuf[3] & 0xFF;
        buf.append(i1);
        return buf.toString();
    }

    /**
     * Uses the same byte-by-byte formatting as getAVApiVersion, applied to the IOTC version that
     * IOTC_Get_Version writes into the one-element array.
     */
    private String getIOTCVersion() {
        int tmpcount = 0;
        int i1 = 0;
        byte[] tmpbuf = new byte[4];
        int[] version = new int[1];

        IOTCAPIs.IOTC_Get_Version(version);
        tmpcount = version[0];
        StringBuffer buf = new StringBuffer();
        tmpbuf[3] = (byte) tmpcount;
        tmpcount >>>= 8;
        tmpbuf[2] = (byte) tmpcount;
        tmpcount >>>= 8;
        tmpbuf[1] = (byte) tmpcount;
        tmpcount >>>= 8;
        tmpbuf[0] = (byte) tmpcount;
        i1 = tmpbuf[0] & 0xFF;
        buf.append(i1).append('.');
        i1 = tmpbuf[1] & 0xFF;
        buf.append(i1).append('.');
        i1 = tmpbuf[2] & 0xFF;
        buf.append(i1).append('.');
        i1 = tmpbuf[3] & 0xFF;
        buf.append(i1);
        return buf.toString();
    }

    /**
     * Asks AppInfo on a worker thread whether a newer app version exists.
     * Constants.hasNewAppVersion is cleared first, so a true left by an earlier check does not
     * survive a failed one.
     */
    private void checkNewAppVersion() {
        new AppInfo(this);
        Constants.hasNewAppVersion = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppInfo appInfo = AppInfo.getAppInfo();
                int repeat = 10;
                int status = -1;
                // A status of -1 is retried after a 1 s sleep, at most 10 tries, so the worker
                // gives up after roughly 10 s; any other status ends the loop at once.
                while (repeat > 0) {
                    status = appInfo.HaveNew();
                    Log.i("mchen", "run: status: " + status);
                    if (status == -1) {
                        repeat--;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // Only status 1 counts as a new version. The icon change goes through mHandler
                // because this code runs off the UI thread.
                if (status == 1) {
                    mHandler.sendEmptyMessage(65624);
                    Constants.hasNewAppVersion = true;
                }
            }
        }).start();
    }

    private void clearTabSelection() {
        mainTabText.setSelected(false);
        searchTabText.setSelected(false);
        setTabText.setSelected(false);
    }

    /**
     * Both services are started together, and only from initAction when the custom version is 7 or
     * 5.
     */
    private void startBackgroundServices() {
        Intent intentDoorbellService = new Intent(this, YsxDoorBellService.class);
        Intent intentRemoteControl = new Intent(this, YsxRemoteService.class);
        startService(intentDoorbellService);
        startService(intentRemoteControl);
    }

    private void startPush(){
        PushControl.startPush(this);
    }


    @Override
    public void findViewById() {
        mainTabText = (TextView) findViewById(R.id.txt_main);
        searchTabText = (TextView) findViewById(R.id.txt_manage);
        setTabText = (TextView) findViewById(R.id.txt_set);
        mainTabText.setOnClickListener(this);
        searchTabText.setOnClickListener(this);
        setTabText.setOnClickListener(this);
    }

    /**
     * Only logs the extras; a null bundle is ignored.
     */
    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        Log.i("YsxMainActivity", bundle.toString());
    }

    /**
     * Runs on the UI thread for codes posted by worker threads and listeners; codes other than
     * 65606 and 65624 are ignored.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 65606:
                deviceListFragment.refreshDeviceList();
                break;
            case 65624:
                setTabText.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.selector_tab_menu_set_new, 0, 0);
                break;
        }
    }

    @Override
    public void initAction() {
        // onNetworkChange and the listener below both work through this DeviceManager.
        deviceManager = DeviceManager.initService(getApplicationContext());
        // The cloud environment comes from the FIRST_START_APP preferences and defaults to 0 when
        // CLOUD_EVN was never stored.
        if (YsxCamApplication.enableCloudService) {
            CloudServiceConfig.setCloudEnvironment(getSharedPreferences(
                    Constants.FIRST_START_APP, MODE_PRIVATE).getInt(Constants.CLOUD_EVN, 0));
            CloudServiceConfig.setAccessEnvironment(2);
        }
        // The listener only posts 65606, so the list refresh itself happens in handleMessage on
        // the UI thread.
        deviceManager.setUpdateDeviceListen(new IUpdateDeviceListen() {
            @Override
            public void updateDevice() {
                mHandler.sendEmptyMessage(65606);
            }
        });
        // fragmentManager must be set before the click below, because the tab click handler begins
        // a transaction on it.
        fragmentManager = getSupportFragmentManager();
        // Selects the device list tab at start, through the click listener set in findViewById.
        mainTabText.performClick();
        int app_custom_version = AppConfig.APP_CUSTOM_VERSION;
        if (app_custom_version == 7 || app_custom_version == 5) {
            // screenManager is assigned before the listener is registered, so screenStateListener
            // never sees it null when its callbacks run.
            screenReceiver = new ScreenReceiverUtil(this);
            screenManager = ScreenManager.getInstance(this);
            screenReceiver.setScreenReceiverListener(screenStateListener);
            startBackgroundServices();
        }
    }

    /**
     * Logs the native library versions once, at creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strIOTCAPIsVersion = getIOTCVersion();
        String strAVVAPIsVersion = getAVApiVersion();
        Log.d(logTag, "strIOTCAPIsVersion = " + strIOTCAPIsVersion);
        Log.d(logTag, "strAVVAPIsVersion =  " + strAVVAPIsVersion);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in every case. With custom version 7 or 5 the task only moves to the
        // background and the activity is not finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int app_custom_version = AppConfig.APP_CUSTOM_VERSION;
            if (app_custom_version == 7 || app_custom_version == 5) {
                moveTaskToBack(false);
            } else {
                exitOnBackPress();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onNetworkChange(int type) {
        // Only Wi-Fi and mobile count as online; any other type disconnects every device and shows
        // a toast.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) {
            checkNewAppVersion();
            Constants.netWorkAvailable = true;
            deviceManager.connectAllDevices();
            // Push is started on a separate thread after a 1 s pause rather than right after
            // connectAllDevices.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startPush();
                }
            }).start();
        } else {
            ToastUtils.showShort(this, R.string.list_the_network_is_not_available);
            Constants.netWorkAvailable = false;
            deviceManager.disconnectAllDevices();
        }
    }

    /**
     * Handles the intent sent back after a camera is added. With add_cam_flag set, it registers
     * the camera by cam_uid and refreshes the list; for cameras viewed as admin it also stores
     * model info and maps push.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.getBoolean("add_cam_flag")) {
            deviceListFragment.getDeviceCloudAccess();
            // Missing storage permission only produces a hint toast; adding the camera continues.
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
            }
            String camuid = bundle.getString("cam_uid");
            deviceManager.initDevByUid(camuid);
            mHandler.sendEmptyMessage(65606);
            MyCamera cur = deviceManager.getDeviceByUidFromList(camuid);
            if (cur != null && cur.getViewAccount().equals("admin")) {
                if ("G208".equals(cur.getDeviceModel())) {
                    // A G208 model is remembered in the DEV_UID_TYPE preferences, keyed by the
                    // camera UID; commit writes synchronously.
                    SharedPreferences settingPreference = getSharedPreferences("DEV_UID_TYPE", MODE_PRIVATE);
                    settingPreference.edit().putString(cur.getUID(), "G208").commit();
                }
                String devName = deviceManager.getDeviceNameWithUID(camuid);
                int deviceType = cur.getDevTypeFlag();
                // Push mapping is skipped for cameras whose device type flag is 4.
                if (deviceType != 4)
                    PushControl.mapping(camuid, devName);
            }
        }
    }

    @Override
    protected void onResume() {
        // Releases the shared ControlManager, if one exists, before this screen resumes.
        releaseControlManager();
        String msg = Util.getStringFromSharedPreferences(YsxMainActivity.this, "USER_EVENT_MSG");
        // A non-empty stored USER_EVENT_MSG sends the user back to the device list tab.
        if (msg != null && msg.length() > 0) {
            onClick(mainTabText);
        }
        super.onResume();
        // The 500 ms delay makes the list refresh run half a second after resume.
        mHandler.sendEmptyMessageDelayed(65606, 500);
    }

    /**
     * Shows the tab for the clicked view. Clicking the tab already shown does nothing, which keeps
     * a fragment from being added twice.
     */
    @Override
    public void onSingleClick(View v) {
        int itemId = v.getId();
        if (currentTabId == itemId)
            return;
        currentTabId = itemId;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every existing fragment is hidden first, so only the chosen one is visible after the
        // switch.
        hideAllFragments(transaction);
        clearTabSelection();
        switch (v.getId()) {
            case R.id.txt_main:
                mainTabText.setSelected(true);
                // Each fragment is created and added with its tag on first use, then only shown on
                // later visits, so the same instance is kept across tab switches.
                if (deviceListFragment == null) {
                    deviceListFragment = new DeviceListFragment();
                    transaction.add(R.id.fy_fragment, deviceListFragment, "DEVICE");
                } else {
                    transaction.show(deviceListFragment);
                }
                break;
            case R.id.txt_manage:
                searchTabText.setSelected(true);
                if (manageFragment == null) {
                    manageFragment = new ManageFragment();
                    transaction.add(R.id.fy_fragment, manageFragment, "MANAGE");
                } else {
                    transaction.show(manageFragment);
                }
                break;
            case R.id.txt_set:
                setTabText.setSelected(true);
                if (setFragment == null) {
                    setFragment = new SetFragment();
                    transaction.add(R.id.fy_fragment, setFragment, "SET");
                } else {
                    transaction.show(setFragment);
                }
                break;
        }
        // commitAllowingStateLoss lets the switch go through even when it happens after the
        // activity state was saved.
        transaction.commitAllowingStateLoss();
    }

    private void hideAllFragments(FragmentTransaction transaction) {
        if (deviceListFragment != null) {
            transaction.hide(deviceListFragment);
        }
        if (manageFragment != null) {
            transaction.hide(manageFragment);
        }
        if (setFragment != null) {
            transaction.hide(setFragment);
        }
    }

    private void releaseControlManager() {
        ControlManager controlManager = ControlManager.getControlManager();
        if (controlManager != null)
            controlManager.releaseManager();
    }

    /**
     * Exits on a second Back within 2000 ms. A press at 10000 ms followed by one at 11500 ms
     * finishes the activity, while a second press at 12500 ms only shows the toast again and
     * restarts the window.
     */
    private void exitOnBackPress() {
        if (SystemClock.elapsedRealtime() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.list_back_to_exit), Toast.LENGTH_SHORT).show();
            lastBackPressTime = SystemClock.elapsedRealtime();
        } else {
            L.i("TK", "ExitActivity");
            // The shared DeviceManager is released before finish, and only if it exists.
            DeviceManager deviceManager = DeviceManager.getDeviceManager();
            if (deviceManager != null)
                deviceManager.release();
            finish();
        }
    }
    /**
     * Keeps a one-pixel activity up while the screen is off and closes it when the screen turns
     * back on; unlocking does nothing.
     */
    private ScreenReceiverUtil.ScreenStateListener screenStateListener = new ScreenReceiverUtil.ScreenStateListener() {
        @Override
        public void onScreenOn() {
            screenManager.finishActivity();
        }

        @Override
        public void onScreenOff() {
            screenManager.startOnePixelActivity();
        }

        @Override
        public void onUserPresent() {
        }
    };

    @Override
    public int bindLayout() {
        return R.layout.activity_ysx_main;
    }
}
