/*
 * Walks the user through joining a camera's own Wi-Fi access point and then finding that camera.
 * Each network change shows the current SSID. On an SSID starting with "Ysx-888888" or "YSX_IPC_",
 * a worker thread opens a TCP socket to the camera, and leaving that network or stopping the
 * activity closes it. The Next button checks that the SSID prefix fits mCurDevType, then searches
 * the LAN on a worker thread. When exactly one camera UID is found, it opens the Wi-Fi setup or
 * preview screen with that UID as "cam_uid".
 */
package com.peltanix.ui.activity.apmode;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.nordavik.Library.manager.ApModePreManager;
import com.nordavik.Library.manager.MyWiFiManager;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AddCameraConnectApActivity extends BaseActivity {
    private TextView curNetworkText;
    private TextView searchWaitText;
    private MyWiFiManager wifiManager;
    private String currentSsid = "";
    private String camUid = "";
    private ApModePreManager apModePreManager;
    /**
     * Volatile because the connect thread polls it while the UI thread may null it in
     * closeTcpSocket.
     */
    private volatile Socket tcpSocket;
    /**
     * True while a connect thread has been started for the current AP network; it stops
     * onNetworkChange from starting a second one.
     */
    private boolean apConnected = false;

    /**
     * Nulling tcpSocket is what ends the polling loop in connectTcpSocket, and clearing
     * apConnected lets the next AP connection start a new thread.
     */
    private void closeTcpSocket() {
        if (tcpSocket != null){
            try {
                tcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tcpSocket = null;
        }
        apConnected = false;
    }

    /**
     * Runs SearchLAN up to 5 times, 2 s apart, and stops at the first non-null result even if it
     * is empty. Each UID array is turned into a string one element at a time with %c.
     */
    private String searchLanCameraUid() {
        List<String> devices = new ArrayList<String>();
        st_LanSearchInfo[] arrayResult = null;
        for (int i = 0; i < 5; i++) {
            arrayResult = Camera.SearchLAN();
            if (null != arrayResult) {
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (null != arrayResult) {
            for (st_LanSearchInfo searchInfo : arrayResult){
                StringBuilder stringBuilder = new StringBuilder();
                for (int j = 0; j < searchInfo.UID.length; j++) {
                    stringBuilder.append(String.format("%c", searchInfo.UID[j]));
                }
                devices.add(stringBuilder.toString());
            }
        }
        // Returns the UID only when exactly one device answered. No devices, or two or more, give
        // "", which the caller reports with a toast.
        return devices.size() == 1 ? devices.get(0) : "";
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_connect_ap;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.btn_net_connect_next).setOnClickListener(this);
        findViewById(R.id.img_press_reset).setOnClickListener(this);
        curNetworkText = (TextView)findViewById(R.id.text_cur_network);
        searchWaitText = (TextView)findViewById(R.id.text_wait_search_device);
        searchWaitText.setOnClickListener(this);
    }

    @Override
    protected void initAction() {
        wifiManager = new MyWiFiManager(getApplicationContext());
    }

    /**
     * Back is ignored while the search message is visible, so the user cannot leave during a LAN
     * search.
     */
    @Override
    public void onBackPressed() {
        if (searchWaitText.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNetworkChange(int quality) {
        if (quality == ConnectivityManager.TYPE_WIFI)
            currentSsid = getWifiSsid();
        else {
            apConnected = false;
            currentSsid = "";
        }
        curNetworkText.setText(getString(R.string.addcamera_ap_cur_network) + (currentSsid.equals("") ? "No Network" : currentSsid));
        // A matching SSID starts one connect thread, and apConnected is set before it starts
        // and cleared when the socket is closed. Any other network closes the socket.
        if (currentSsid.startsWith("Ysx-888888") || currentSsid.startsWith("YSX_IPC_")) {
            if (!apConnected) {
                apConnected = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectTcpSocket();
                    }
                }).start();
            }
        } else {
            closeTcpSocket();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the current network on resume, since the user may have switched Wi-Fi in the
        // system settings this screen opens.
        onNetworkChange(NetUtils.getNetworkStatus(this));
        releaseApModeManager();
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.img_press_reset:
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;
            case R.id.btn_net_connect_next:
                // Device type 6 must be on a "YSX_IPC_" network and every other type on a
                // "Ysx-888888" one. For example, type 6 on "Ysx-888888-01" gets the toast and
                // stays on this screen.
                if (mCurDevType == 6 && !currentSsid.startsWith("YSX_IPC_") || mCurDevType != 6 && !currentSsid.startsWith("Ysx-888888")) {
                    ToastUtils.showShort(this, R.string.addcamera_ap_connect_ap_first);
                    return;
                }
                searchWaitText.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A UID found by an earlier press is reused without searching again.
                        if (camUid.equals("")) {
                            camUid = searchLanCameraUid();
                        }
                        if (!camUid.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("cam_uid", camUid);
                            // Device type 4 goes to the AP-mode Wi-Fi setup screen, and every
                            // other type goes to the preview screen.
                            if(mCurDevType == 4) {
                                startActivity(SetWifiApModeActivity.class, bundle);
                            } else {
                                startActivity(PreviewActivity.class, bundle);
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showShort(AddCameraConnectApActivity.this, R.string.addcamera_ap_search_device);
                                }
                            });
                        }
                        // The wait message is hidden on the UI thread whether or not a camera was
                        // found.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchWaitText.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing here means no socket stays open once the screen is no longer visible.
        closeTcpSocket();
    }

    private String getWifiSsid() {
        wifiManager.getWifiInfo();
        return wifiManager.getSSID();
    }

    private void connectTcpSocket() {
        Socket socket = new Socket();
        tcpSocket = socket;
        InetSocketAddress remoteAddr = new InetSocketAddress(System.getProperty("joylite.camera.ap.host", "192.168.1.1"), Integer.getInteger("joylite.camera.ap.port", 24385));
        try {
            socket.connect(remoteAddr, 30000);
        } catch (IOException e) {
            L.i(TAG, "connectServerWithTCPSocket: " + e.toString());
        }
        // Wait until connected, or until the socket is closed elsewhere
        do {
            L.i(TAG, "connectServerWithTCPSocket: unConnected");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Re-reading the field picks up the null set by closeTcpSocket. A socket whose connect
            // failed never reports connected, so only that null ends the loop.
            socket = tcpSocket;
        } while (socket != null && !socket.isConnected());
        L.i(TAG, "connectServerWithTCPSocket: mConnSocket: " + tcpSocket);
    }

    /**
     * Releases the shared ApModePreManager if one exists.
     */
    private void releaseApModeManager() {
        apModePreManager = ApModePreManager.getApModePreManager();
        if (apModePreManager != null)
            apModePreManager.releaseManager();
    }
}
