/*
 * Shows a single toggle bound to device flag 21 and its cached moveTrack value. onResume reloads
 * the cached info and draws the toggle. A click sends flag 21 with the toggle's new state. Only a
 * successful FUNC_SET reply is acted on: it posts 65620, which reloads devInfo and shows a toast,
 * and then 21, which redraws the toggle from that reloaded info.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

public class SetSmartActivity extends BaseActivity {
    private ControlManager controlManager;
    private int cameraIndex;
    private DevBasicInfo devInfo;

    private ToggleButton moveTrackToggle;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_smart;
    }

    @Override
    protected void findViewById() {
        moveTrackToggle = (ToggleButton) findViewById(R.id.toggle_btn_move_track);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        moveTrackToggle.setOnClickListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // If "index" is missing, -1 is what reaches the ControlManager constructor when no shared
        // manager exists.
        cameraIndex = bundle.getInt("index", -1);
        controlManager = ControlManager.getControlManager();
        if(controlManager == null){
            controlManager = new ControlManager(cameraIndex, this);
        }
    }

    @Override
    protected void handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case 21:
                 refreshMoveTrack();
                 break;
            case 65620:
                // This message is sent before 21, and mHandler handles them in that order. So
                // refreshMoveTrack reads the reloaded info.
                devInfo = controlManager.prepareDevice();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
        }
    }

    private void refreshMoveTrack() {
        Log.i("jsmith","moveTrack: "+devInfo.moveTrack);
        // Only the value 1 checks the toggle. Any other value, including an unreported one,
        // unchecks it.
        moveTrackToggle.setChecked(devInfo.moveTrack == 1);
    }

    @Override
    protected void initAction() {
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int flag, boolean bSuccess, FuncFlagBean.FuncFlag flag_class) {
                if (flag == 21) {
                    // Failed sets and get replies post nothing, so the toggle stays where the user
                    // left it.
                    if(FuncFlagBean.FuncFlag.FUNC_SET == flag_class) {
                        if (bSuccess) {
                            mHandler.sendEmptyMessage(65620);
                            mHandler.sendEmptyMessage(21);
                        }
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
        // Reloads the cache each time the screen is shown, so the first refreshMoveTrack sees
        // current data.
        devInfo = controlManager.prepareDevice();
        refreshMoveTrack();
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.toggle_btn_move_track:
                if (moveTrackToggle.isChecked()) {
                    Log.i("jsmith","onClick: \u5f00");
                    controlManager.controlFunction(21, true);
                } else {
                    Log.i("jsmith","onClick: \u5173");
                    controlManager.controlFunction(21, false);
                }
                break;
        }
    }

}
