/*
 * Shows the device's current network name, IP and MAC address without editing. initAction installs
 * a listener and requests function 24; its reply posts message 65633, and handleMessage takes a
 * fresh device snapshot and fills the three text views. An empty SSID with both IP and MAC present
 * is shown as the wired-network label.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

/**
 * @Introduction: WIFI信息
 */
public class NetworkInfoActivity extends BaseActivity {
    private TextView ssidText; //WiFi名称
    private TextView ipText; //IP地址
    private TextView macText; //MAC地址
    private DevBasicInfo devInfo; //设备信息
    private int devIndex; //设备序号
    private ControlManager controlManager;//设备控制

    /**
     * @Introduction: 显示网络参数
     */
    private void showNetworkInfo() {
        // Each field is a byte array from the device, turned into a string by Util.byteToString.
        String ssid = Util.byteToString(devInfo.devWiFiInfo.getDevSsid()); //WiFi名称
        String ip = Util.byteToString(devInfo.devWiFiInfo.getDevIp()); //IP地址
        String mac = Util.byteToString(devInfo.devWiFiInfo.getDevMac()); //MAC地址

        // Example: SSID "", IP and MAC both non-empty gives the wired label; if IP or MAC is also
        // empty, the SSID stays blank.
        if (ssid.equals("") && !ip.equals("") && !mac.equals("")) {
            ssid = getString(R.string.setting_network_wired);
        }

        Log.i("devlog", "ssid: " + ssid + ", ip: " + ip + ", mac: " + mac);
        ssidText.setText(ssid);
        ipText.setText(ip);
        macText.setText(mac);
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_network_info;
    }

    @Override
    protected void findViewById() {
        //back
        findViewById(R.id.img_title_back).setOnClickListener(this);

        //WiFi名称
        ssidText = (TextView) findViewById(R.id.text_network_ssid);
        //IP地址
        ipText = (TextView) findViewById(R.id.text_network_ip);
        //MAC地址
        macText = (TextView) findViewById(R.id.text_network_mac);
    }

    @Override
    protected void getParams(Bundle bundle) {
        // The device index defaults to -1 when the extra is missing.
        if (bundle == null) return;
        devIndex = bundle.getInt("index", -1);//获取设备序号
        controlManager = ControlManager.getControlManager();   //实例化设备控制
        if (controlManager == null) {
            controlManager = new ControlManager(devIndex, this);
        }
        devInfo = controlManager.prepareDevice();   //准备设备
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 65633:
                // The snapshot is taken again because the one from getParams predates the function
                // 24 reply.
                devInfo = controlManager.prepareDevice();   //准备设备
                showNetworkInfo();  //显示网络参数
                break;
        }
    }

    @Override
    protected void initAction() {
        //各种状态的监听
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int functionID, boolean state, FuncFlagBean.FuncFlag funcFlag) {
            }

            @Override
            public void setDevice(int functionID, boolean state) {
                switch (functionID) {
                    case 24://获取网络参数
                        mHandler.sendEmptyMessage(65633);
                        break;
                }
            }
        });

        // The views stay empty until the device answers this request.
        controlManager.controlFunction(24, "");
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back: //返回
                onBackPressed();
                break;
        }
    }
}
