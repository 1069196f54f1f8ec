/*
 * Adds a camera through its own Wi-Fi hotspot. When the phone's SSID starts with "YSX-888888", a
 * worker thread opens a TCP socket to the camera's address, and 1.1 s later message 909090
 * searches the LAN for exactly one UID and asks DeviceManager to add it with password "admin". The
 * result comes back through the add listener as message 65607 (success) or 65608 (failure), and
 * addDevice2 also posts 65608 as a 60-second timeout. Either outcome schedules 909091 ten seconds
 * later, which opens the main screen or the bind-fail dialog. The connecting and searching flags
 * are shared between the UI thread and worker threads, and they keep onResume from starting a
 * second attempt while one is running.
 */
package com.peltanix.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.nordavik.Library.callback.IAddDeviceListen;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MyWiFiManager;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.NetworkStatusReceiver;
import com.nordavik.Library.util.ToastUtils;
import com.nordavik.Library.util.VoicePlayer;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.Constants;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class APConfigResetActivity extends BaseActivity implements NetworkStatusReceiver.OnNetworkChangeListener {


    private PerfectPopupWindow progressPopup;
    /**
     * Re-read on each onResume, and "" when Wi-Fi is not connected; its "YSX-888888" prefix
     * decides whether the hotspot flow runs.
     */
    private String currentSsid = "";
    /**
     * Stays "" until searchLanUid finds a single camera; once set, later attempts reuse it instead
     * of searching again.
     */
    private String cameraUid = "";
    /**
     * Set true after a socket attempt; 909090 continues only while it is still true, and
     * releaseSocket or loss of Wi-Fi clears it.
     */
    private boolean connecting = false;
    private boolean searching = false;
    /**
     * From the "start_danji_reset" param. When true, the danjireset sound plays and onResume does
     * not show the connect dialog; it is cleared once the user opens Wi-Fi settings.
     */
    private boolean danjiReset = false;
    /**
     * True from onResume until onPause or onStop; the popups are shown only while it is true.
     */
    private boolean visible = false;
    private AlertDialog failDialog;
    private MyWiFiManager wifiManager;
    private ImageView progressImage;
    AnimationDrawable progressAnimation;
    private PerfectPopupWindow resetPopup;
    private ImageView guideOffImage;
    private DeviceManager deviceManager;
    private AlertDialog connectDialog;
    private Socket socket;
    private VoicePlayer voicePlayer;

    @Override
    public int bindLayout() {
        return R.layout.activity_ap_config_reset;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);//返回按钮
        Button sureApNext = (Button) this.findViewById(R.id.btn_sure_ap_next);
        sureApNext.setOnClickListener(this);
    }

    @Override
    public void getParams(Bundle params) {
        // A missing bundle leaves danjiReset false.
        if (null == params) return;
        danjiReset = params.getBoolean("start_danji_reset");
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        L.i("tonyy", "onresume check network");
        if (NetUtils.getNetworkStatus(this) == 1) {//wifi已连接
            currentSsid = getCurrentSsid();

        } else {//wifi未连接
            // Without Wi-Fi, clearing connecting makes any pending 909090 only reset searching.
            connecting = false;
            currentSsid = "";
        }
        if (currentSsid.startsWith("YSX-888888")) {
            // The connect can block for up to 30 s, so it runs off the UI thread. connecting
            // becomes true whether or not the connect succeeded, and the LAN search that follows
            // decides the outcome.
            if (!connecting && !searching) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        searching = true;
                        connectServerSocket();
                        connecting = true;
                        mHandler.sendEmptyMessageDelayed(909090, 1100);
                    }
                }).start();
            }
        }

        // Shown again on every resume until the phone is on the hotspot or reset mode is active.
        if (!danjiReset && !currentSsid.startsWith("YSX-888888")) {
            showConnectDanjiDialog();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        L.i("tonyy", "handleMessage=" + msg.what);
        switch (msg.what) {
            // Clearing connecting first makes a repeated 909090 fall through to the else branch.
            // The search runs on a worker thread because its retries can sleep about 10 s (5 tries
            // × 2 s).
            case 909090://搜索并添加设备
                if (connecting) {
                    connecting = false;
                    showProgressPopup();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraUid.equals("")) {
                                cameraUid = searchLanUid();
                            }
                            if (!cameraUid.equals("")) {
                                searching = true;
                                L.i("tonyy", "uids=" + cameraUid);
                                addDevice2(cameraUid, "admin");
                            } else {
                                searching = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressPopup();
                                        ToastUtils.showShort(APConfigResetActivity.this, R.string.addcamera_ap_search_device);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    searching = false;
                }
                break;
            // Records uid→"admin" in DEVICE_BIND_UID, records uid→SSID in AP_DIRECT_WIFI if still
            // on the hotspot, and clears the saved failed UID.
            case 65607://添加设备成功
                mAddDevSuccess = true;
                deviceManager.initDevByUid(cameraUid);
                getSharedPreferences("DEVICE_BIND_UID", MODE_PRIVATE).edit().putString(cameraUid, "admin").commit();
                L.i("tonyy", "add device success=" + currentSsid);
                if (!TextUtils.isEmpty(currentSsid) && currentSsid.startsWith("YSX-888888")) {
                    L.i("tonyy", "add device ap");
                    getSharedPreferences("AP_DIRECT_WIFI", MODE_PRIVATE).edit().putString(cameraUid, currentSsid).commit();
                }
                Util.putStringToSharedPreferences(APConfigResetActivity.this, Constants.APP_BIND_FAIL_UID, "");
                mHandler.sendEmptyMessageDelayed(909091, 10000);
                break;
            case 65608://报错
                // Drops any other queued 65608, whether the timeout or a listener failure, so the
                // failure path runs once; the UID is then saved as the failed one.
                mHandler.removeMessages(65608);
                deviceManager.interruptBind();
                mAddDevSuccess = false;
                Util.putStringToSharedPreferences(APConfigResetActivity.this, Constants.APP_BIND_FAIL_UID, cameraUid);
                mHandler.sendEmptyMessageDelayed(909091, 10000);
                break;
            case 909091:
                finishAddFlow();
                break;
        }
    }

    /**
     * mAddDevSuccess is set by 65607 or 65608. On success the flag and UID go to YsxMainActivity;
     * on failure the reset guide is closed and the fail dialog is shown.
     */
    private void finishAddFlow() {
        dismissProgressPopup();
        Bundle bundle = new Bundle();
        bundle.putBoolean("add_cam_flag", mAddDevSuccess);
        bundle.putString("cam_uid", cameraUid);
        if (mAddDevSuccess) {
            startActivity(YsxMainActivity.class, bundle);
        } else {
            if (null != resetPopup && resetPopup.isShowing()) {
                resetPopup.dismiss();
            }
            showBindFailDialog();
        }
    }

    @Override
    public void onNetworkChange(int networkState) {
        L.i("tonyy", "onNetworkChange start...");
    }

    @Override
    public void initAction() {
        wifiManager = new MyWiFiManager(getApplicationContext());

        // No player is created when mCurDevType is 4, so the reset sound plays only for other
        // types and only in reset mode.
        if (mCurDevType != 4) {
            voicePlayer = new VoicePlayer();
        }
        if (voicePlayer != null && danjiReset) {
            voicePlayer.initVoice(getResources().openRawResource(R.raw.danjireset));
            new Thread(voicePlayer.getPlayWav()).start();
        }
        deviceManager = DeviceManager.getDeviceManager();
        deviceManager.setAddDeviceListen(new IAddDeviceListen() {
            @Override
            public void addDevice(boolean isSuccess) {
                // Success removes the pending 60-second timeout before posting 65607, so a late
                // timeout cannot overwrite the result.
                if (isSuccess) {
                    mHandler.removeMessages(65608);
                    mHandler.sendEmptyMessage(65607);
                } else {
                    mHandler.sendEmptyMessage(65608);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        if (voicePlayer != null) {
            voicePlayer.stopVoice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        visible = false;
        danjiReset = false;
        // Closes the camera socket and clears connecting. The pending timeout and the listener are
        // cleared below so DeviceManager no longer posts into this activity.
        releaseSocket();
        if (failDialog != null && failDialog.isShowing()) {
            failDialog.dismiss();
            failDialog = null;
        }
        if (progressPopup != null && progressPopup.isShowing()) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        if (resetPopup != null && resetPopup.isShowing()) {
            resetPopup.dismiss();
            resetPopup = null;
        }
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
            connectDialog = null;
        }
        mHandler.removeMessages(65608);
        deviceManager.setAddDeviceListen(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        // Windows are nulled only if showing, so the next show call rebuilds them.
        if (progressPopup != null && progressPopup.isShowing()) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        if (failDialog != null && failDialog.isShowing()) {
            failDialog.dismiss();
            failDialog = null;
        }
        if (resetPopup != null && resetPopup.isShowing()) {
            resetPopup.dismiss();
            resetPopup = null;
        }
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.btn_sure_ap_next:
                showConnectDanjiDialog();
                break;
            // This view lives inside resetPopup, whose show method routes its clicks here; closing
            // the guide returns the user to the fail dialog.
            case R.id.img_guide_off:
                if (null != resetPopup && resetPopup.isShowing()) {
                    resetPopup.dismiss();
                }
                showBindFailDialog();
                break;
        }
    }


    /**
     * Called before each new connect and from onDestroy. Clearing connecting also stops a pending
     * 909090 from starting the search.
     */
    private void releaseSocket() {
        L.i("tonyy", "releaseSocket....");
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        connecting = false;
    }

    private void showBindFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.popup_bind_fail_dialog, null);
        Button confirm = (Button) view.findViewById(R.id.tv_dialog_confirm);
        Button more = (Button) view.findViewById(R.id.tv_dialog_more);
        builder.setView(view);
        // Not cancelable: the user must pick "confirm" (main screen) or "more" (reset guide
        // popup).
        builder.setCancelable(false);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(YsxMainActivity.class);
                failDialog.dismiss();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPopup();
                failDialog.dismiss();
            }
        });

        failDialog = builder.create();
        try {
            failDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            failDialog = null;
        }
    }

    private void showProgressPopup() {
        // Built once and reused until onStop nulls it. At 1080×1920 available it measures 1008×480
        // (14/15 width, 1/4 height).
        if (progressPopup == null) {
            View progressView = LayoutInflater.from(this).inflate(R.layout.popupwindow_ap_bind_progress, null);
            progressImage = (ImageView) progressView.findViewById(R.id.img_ap_connect_progressbar);
            LinearLayout rootView = (LinearLayout) progressView.findViewById(R.id.ll_bind_progress);
            progressPopup = new PerfectPopupWindow(progressView, (mScreenAvailableWidth * 14) / 15, mScreenAvailableHeight / 4);
            progressView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    L.i("tonyy11", "get back1:" + keyCode);
                    // Consuming back and menu keeps the user from dismissing the progress window
                    // by key.
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
                }
            });
        }
        progressAnimation = (AnimationDrawable) progressImage.getDrawable();
        progressAnimation.start();
        progressPopup.setFocusable(true);
        progressPopup.setTouchOutsideDismiss(false);
        // This inflated view only supplies the anchor that showAtLocation requires.
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_ap_config_reset, null);
        if (visible) {
            progressPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The window is dimmed only when the popup is shown, and the dismiss listener restores
            // alpha 1.
            lp.alpha = 0.6f;
            getWindow().setAttributes(lp);
        }
        progressPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = APConfigResetActivity.this.getWindow().getAttributes();
                lp.alpha = 1f;
                APConfigResetActivity.this.getWindow().setAttributes(lp);
            }
        });
    }

    private void showResetPopup() {
        if (resetPopup == null) {
            View feedBackPopupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_ap_bind_fail, null);
            guideOffImage = (ImageView) feedBackPopupView.findViewById(R.id.img_guide_off);
            // At 1080×1920 available this is 1008×1664 (14/15 by 13/15).
            resetPopup = new PerfectPopupWindow(feedBackPopupView, (mScreenAvailableWidth * 14) / 15, (mScreenAvailableHeight * 13) / 15);
        }
        guideOffImage.setOnClickListener(this);
        resetPopup.setTouchOutsideDismiss(false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_ap_config_reset, null);
        if (visible) {
            resetPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        resetPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = APConfigResetActivity.this.getWindow().getAttributes();
                lp.alpha = 1f;
                APConfigResetActivity.this.getWindow().setAttributes(lp);
            }
        });
    }

    private void showConnectDanjiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        View view = View.inflate(this, R.layout.popup_connect_danji_dialog, null);
        TextView confirm = (TextView) view.findViewById(R.id.tv_dialog_confirm);
        builder.setView(view);
        builder.setCancelable(false);
        connectDialog = builder.create();
        connectDialog.show();
        //通过对话框获取窗体操作，在连接dialog.show后面，设置窗口大小
        connectDialog.getWindow().setLayout(mScreenAvailableWidth * 7 / 9, mScreenAvailableHeight * 7 / 9);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                // The second setAction replaces the first, so the system Wi-Fi settings screen
                // opens.
                intent.setAction("android.settings.WIFI_SETTINGS");
                startActivity(intent);
                connectDialog.dismiss();
                // Clearing danjiReset makes onResume prompt again if the user comes back without
                // joining the hotspot.
                danjiReset = false;
            }
        });
        view.findViewById(R.id.iv_cancel_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDialog.dismiss();
            }
        });
    }

    public int Dp2Px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5, which is 28.
        return (int) (dp * scale + 0.5f);
    }

    private void connectServerSocket() {
        L.i("tonyy", "connectServerWithTCPSocket start...");
// 建立Socket连接
        releaseSocket();
        socket = new Socket();

        SocketAddress sockaddr = new InetSocketAddress(System.getProperty("joylite.camera.ap.host", "192.168.1.1"), Integer.getInteger("joylite.camera.ap.port", 24385));
        try {
            socket.connect(sockaddr, 30000);
        } catch (IOException e) {
            L.i(TAG, "connectServerWithTCPSocket: " + e.toString());
        }
        L.i(TAG, "connectServerWithTCPSocket: mConnSocket: " + socket);
    }

    private void dismissProgressPopup() {
        if (progressPopup != null && progressPopup.isShowing()) {
            // Dismissing triggers the listener that restores the window alpha to 1.
            if (progressAnimation != null) {
                progressAnimation.stop();
            }
            progressPopup.dismiss();
        }
    }

    private String getCurrentSsid() {
        L.i("tonyy", "checkConnectedWiFi....");
        wifiManager.getWifiInfo();
        String currSsid = wifiManager.getSSID();
        L.i("tonyy", "currSsid =" + currSsid);
        return currSsid;
    }

    private void addDevice2(String uid, String password) {
        // The 60-second timeout is posted first, so if the listener never reports, 65608 treats
        // the attempt as failed.
        mHandler.sendEmptyMessageDelayed(65608, 60000);
        String devNaming = getString(R.string.addcamera_camera);
        // Types 6 and 7 share one name, and any unlisted type keeps the generic camera name.
        if (0 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_cameratype1);
        } else if (1 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_cameratype2);
        } else if (2 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_cameratype3);
        } else if (3 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_cameratype4);
        } else if (5 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_device_type_doublebolt);
        } else if (6 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_cameratype5);
        } else if (7 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_cameratype5);
        } else if (4 == BaseActivity.mCurDevType) {
            devNaming = getString(R.string.addcamera_battery_camera);//电池机
        }
        boolean res = deviceManager.addDevByHost(devNaming, uid, password);
        if (!res) {//添加设备失败
            // A false return only shows a toast; the pending timeout still ends the flow as a
            // failure.
            ToastUtils.showLong(this, R.string.addcamera_already);
        }

        searching = false;
    }

    private String searchLanUid() {
        searching = true;
        st_LanSearchInfo[] searchInfo = null;
        List<String> uidList = new ArrayList<>();
        // Stops at the first non-null result and sleeps 2 s after each null one, so all five tries
        // take about 10 s plus call time.
        for (int i = 0; i < 5; i++) {//循环5次，每次停2秒
            searchInfo = Camera.SearchLAN();
            if (searchInfo != null) {
                break;
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (searchInfo != null) {
            for (st_LanSearchInfo info : searchInfo) {
                StringBuilder asciiUid = new StringBuilder();
                // Each UID byte is appended as one character through the %c format.
                for (int j = 0; j < info.UID.length; j++) {
                    asciiUid.append(String.format("%c", info.UID[j]));
                }
                uidList.add(asciiUid.toString());
            }
        }

        // Returns a UID only when exactly one device answered; zero or several devices, including
        // an empty non-null array, give "".
        if (uidList.size() == 1) {
            return uidList.get(0);
        } else {
            return "";
        }
    }
}
