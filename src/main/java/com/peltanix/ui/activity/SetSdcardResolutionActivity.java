/*
 * Lets the user choose the SD card recording resolution as low (1) or high (2). The two button
 * labels follow the capability flags in the cached device info. The first selection comes from the
 * value the caller passed. A click checks the button at once and sends command 50. The listener
 * then handles the FUNC_SET reply: on success it shows a toast and re-checks from the device's
 * reported resolution, and on failure it shows a failure toast.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

/**
 * SD card recording resolution setting Activity
 */

public class SetSdcardResolutionActivity extends BaseActivity {
    private ControlManager controlManager;
    private int cameraIndex;
    private DevBasicInfo devInfo;
    // resolution passed in by the caller, -1 if unknown
    private int storageResolution = -1;
    /**
     * Last value sent by a click, either 1 or 2.
     */
    private int selectedResolution;
    private RadioButton lowResolutionBtn;
    private RadioButton highResolutionBtn;

    @Override
    public int bindLayout() {
        return R.layout.activity_set_sdcard_resolution;
    }

    /**
     * The values 0 and 1 both check the low button and 2 checks the high one. Any other value
     * leaves both buttons as they are.
     */
    private void setResolutionChecked(int resolution) {
        switch (resolution) {
            case 0:
            case 1:
                lowResolutionBtn.setChecked(true);
                break;
            case 2:
                highResolutionBtn.setChecked(true);
                break;
        }
    }

    @Override
    public void findViewById() {
        lowResolutionBtn = (RadioButton) findViewById(R.id.radio_btn_res_low);
        highResolutionBtn = (RadioButton) findViewById(R.id.radio_btn_res_high);

        // label the buttons according to the resolutions the device supports
        if (devInfo.isUHD_VGA) {
            lowResolutionBtn.setText(R.string.list_record_resolution_HD);
            highResolutionBtn.setText(R.string.list_record_resolution_UHD);
        } else if (devInfo.isFHD_VGA) {
            lowResolutionBtn.setText(R.string.list_record_resolution_VGA);
            highResolutionBtn.setText(R.string.list_record_resolution_FHD);
        } else if (devInfo.isFHD_HD) {
            lowResolutionBtn.setText(R.string.list_record_resolution_HD);
            highResolutionBtn.setText(R.string.list_record_resolution_FHD);
        } else {
            lowResolutionBtn.setText(R.string.list_record_resolution_VGA);
            highResolutionBtn.setText(R.string.list_record_resolution_HD);
        }

        lowResolutionBtn.setOnClickListener(this);
        highResolutionBtn.setOnClickListener(this);
        findViewById(R.id.img_title_back).setOnClickListener(this);
    }


    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        cameraIndex = bundle.getInt("index", -1);
        // A missing key gives -1, so onResume leaves both buttons as they are.
        storageResolution = bundle.getInt("get_storage_resolution", -1);
        // A shared manager is reused. A new one is built only when none exists and an index was
        // given.
        controlManager = ControlManager.getControlManager();
        if(controlManager ==null && cameraIndex !=-1){
            controlManager = new ControlManager(cameraIndex, this);
        }
        devInfo = controlManager.prepareDevice();
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 65620:
                ToastUtils.showShort(this,R.string.setting_set_success);
                break;
            case 65653:
                devInfo = controlManager.prepareDevice();
                // Selects from the value the device now reports. For example, sdRecordResolution 0
                // checks the low button.
                setResolutionChecked(devInfo.sdRecordResolution);
                break;
            case 65621:
                ToastUtils.showShort(this,R.string.setting_set_fail);
                break;
        }
    }


    @Override
    public void initAction() {
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int flag, boolean bSuccess, FuncFlagBean.FuncFlag set_get_flag) {
                // Only replies to a set of flag 50 are handled, so get replies and the
                // two-argument callback do nothing here.
                if (flag == 50
                        && FuncFlagBean.FuncFlag.FUNC_SET == set_get_flag) {
                    if (bSuccess) {
                        mHandler.sendEmptyMessage(65620);
                        // Queued after the toast, so the success message shows before the buttons
                        // are re-checked.
                        mHandler.sendEmptyMessage(65653);
                    } else {
                        mHandler.sendEmptyMessage(65621);
                    }
                }
            }

            @Override
            public void setDevice(int flag, boolean bSuccess) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (storageResolution > -1) {
            setResolutionChecked(storageResolution);
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.radio_btn_res_low:
                selectedResolution = 1;
                // Checks the button before the device answers. A later 65653 message corrects it
                // from the device's value.
                setResolutionChecked(selectedResolution);
                controlManager.controlFunction(50, selectedResolution);
                break;
            case R.id.radio_btn_res_high:
                selectedResolution = 2;
                setResolutionChecked( selectedResolution);
                controlManager.controlFunction(50, selectedResolution);
                break;
        }

    }


}
