package com.peltanix.ui.activity.apmode;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordavik.Library.manager.ApModePreManager;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

/**
 * AP mode, after the camera's UID was found on its access point: opens the link to the camera
 * (ApModePreManager) and shows its state; Next, once the camera is connected, goes on to
 * SetWifiApModeActivity, which sends the home Wi-Fi through the same manager. The manager is
 * left open for it; AddCameraConnectApActivity releases it when shown again.
 */
public class PreviewActivity extends BaseActivity {

    /** mHandler message: the camera's channel 0 is up. */
    private static final int MSG_DEVICE_CONNECTED = 1;

    private String camUid = "";
    private ApModePreManager apModeManager;
    private TextView connectStateText;
    private Button nextButton;

    @Override
    protected int bindLayout() {
        return R.layout.activity_ap_preview;
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        camUid = bundle.getString("cam_uid", "");
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        connectStateText = (TextView) findViewById(R.id.text_connect_state);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);
    }

    @Override
    protected void initAction() {
        connectStateText.setText(getString(R.string.addcamera_ap_preview_connecting, camUid));
        apModeManager = ApModePreManager.getApModePreManager();
        if (apModeManager == null) {
            apModeManager = new ApModePreManager(camUid, mHandler);
        }
        // Called on the camera's thread; the screen is updated through mHandler.
        apModeManager.setSetDeviceListener(new ApModePreManager.ISetDeviceListener() {
            @Override
            public void setDevice(int flag, boolean state) {
                if (flag == 1) {
                    mHandler.sendEmptyMessage(MSG_DEVICE_CONNECTED);
                }
            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DEVICE_CONNECTED:
                connectStateText.setText(getString(R.string.addcamera_ap_preview_connected, camUid));
                nextButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.btn_next:
                Bundle bundle = new Bundle();
                bundle.putString("cam_uid", camUid);
                startActivity(SetWifiApModeActivity.class, bundle);
                break;
            default:
                break;
        }
    }
}
