/*
 * Entry screen for the camera's storage options. The bundle flags, the cloud login check and the
 * application-wide cloud switch decide whether the SD card and cloud entries appear. initAction
 * gets the ControlManager and asks for flag 50. When a successful get reply arrives, the SD
 * resolution entry is shown if the device reports a resolution. Each click opens the chosen screen
 * and passes on the camera index.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.peltanix.ui.activity.cloud.CloudVideoActivity;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

/**
 * Storage (SD card / cloud) information Activity
 */
public class SetStorageInfoActivity extends BaseActivity {
    private ControlManager controlManager;
    private int cameraIndex;
    private DevBasicInfo devInfo;
    private LinearLayout sdCardLayout;
    private LinearLayout cloudCardLayout;
    private TextView sdBaseInfoView;
    private TextView sdResolutionView;

    // whether the camera has an SD card
    private boolean hasSdCard = false;
    // whether the camera has cloud service
    private boolean hasCloudService = false;
    // whether the app runs in standalone mode
    private boolean isDanjiMode = false;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_storage_info;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        sdCardLayout = (LinearLayout) findViewById(R.id.ly_sd_card_info);
        cloudCardLayout = (LinearLayout) findViewById(R.id.ly_cloud_card_info);
        sdBaseInfoView = (TextView) findViewById(R.id.tv_sdcard_base_info);
        sdResolutionView = (TextView) findViewById(R.id.tv_sdcard_resolution_info);
        // These fields come from getParams, which must have run already.
        if (hasSdCard) {
            sdCardLayout.setVisibility(View.VISIBLE);
            sdCardLayout.setOnClickListener(this);
        } else {
            sdCardLayout.setVisibility(View.GONE);
        }
        // The cloud entry shows only outside standalone mode, with checkBeforeLogin true and
        // hasCloudService set.
        if (!isDanjiMode) {
            if (new CloudLoginRegister(this).checkBeforeLogin()
                    && hasCloudService) {
                cloudCardLayout.setVisibility(View.VISIBLE);
                cloudCardLayout.setOnClickListener(this);
            } else {
                cloudCardLayout.setVisibility(View.GONE);
            }
        } else {
            cloudCardLayout.setVisibility(View.GONE);
        }
        // Applied last, so it hides the entry when cloud service is off app-wide, even after the
        // checks above passed.
        if(!YsxCamApplication.enableCloudService || isDanjiMode){
            cloudCardLayout.setVisibility(View.GONE);
        }
        sdBaseInfoView.setOnClickListener(this);
        sdResolutionView.setOnClickListener(this);
    }


    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        hasSdCard = bundle.getBoolean("IS_HAVE_CARD");
        hasCloudService = bundle.getBoolean("IS_HAVE_CLOUD_SERVICE");
        cameraIndex = bundle.getInt("index", -1);
        isDanjiMode = bundle.getBoolean("is_danji_mode");
        bundle.getInt("get_devtype_flag");
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 65653:
                // devInfo was set in the listener just before this message was posted. A value of
                // -1 or less leaves the entry's visibility as the layout sets it.
                if (null != controlManager) {
                    // only show the resolution entry if the device reports one
                    if(devInfo.sdRecordResolution >-1) {
                        sdResolutionView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    protected void initAction() {
        // Obtained here, not in getParams. With no index, cameraIndex is -1 when a new manager is
        // built.
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            controlManager = new ControlManager(cameraIndex, this);
        }
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int flag, boolean bSuccess) {
            }

            @Override
            public void setDevice(int flag, boolean bSuccess, FuncFlagBean.FuncFlag funcFlag) {
                // Reloads the cache on every three-argument reply, before the flag is checked.
                devInfo = controlManager.prepareDevice();
                if (flag == 50
                        && bSuccess
                        && FuncFlagBean.FuncFlag.FUNC_GET == funcFlag) {
                    mHandler.sendEmptyMessage(65653);
                }
            }

        });
        // Requests the current SD recording resolution. The answer comes back as a FUNC_GET reply
        // for flag 50.
        controlManager.controlFunction(50);
    }

    @Override
    public void onSingleClick(View v) {
        // Built on every click. Each destination receives the same camera index.
        Bundle mBundle = new Bundle();
        mBundle.putInt("index", cameraIndex);
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.tv_sdcard_base_info: {
                startActivity(SDCardInfoActivity.class, mBundle);
            }
            break;
            case R.id.tv_sdcard_resolution_info:
                // Passes the cached value, which SetSdcardResolutionActivity uses to preselect a
                // button. For example, 2 checks the high button and -1 selects nothing.
                mBundle.putInt("get_storage_resolution", devInfo.sdRecordResolution);
                startActivity(SetSdcardResolutionActivity.class, mBundle);
                break;
            case R.id.ly_cloud_card_info:
                startActivity(CloudVideoActivity.class, mBundle);
                break;
        }
    }
}
