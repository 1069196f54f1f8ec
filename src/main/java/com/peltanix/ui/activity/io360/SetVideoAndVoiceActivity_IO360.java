package com.peltanix.ui.activity.io360;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.SetCamInfraredActivity;

import io.zendavel.joylite.R;

/**
 * 画面设置
 */

public class SetVideoAndVoiceActivity_IO360 extends BaseActivity {
    private int deviceIndex; // 设备索引
    private ControlManager controlManager;
    private DevBasicInfo devInfo;
    /**
     * Label indexes follow the base modes 0, 1 and 2. refreshToggles maps 10, 11 and 12 to the
     * same labels.
     */
    private int[] modeNames = {
            R.string.setting_auto,
            R.string.setting_close,
            R.string.setting_open_all
    };
    private LinearLayout infraredModeLayout;
    private ToggleButton rotateToggle;
    private ToggleButton moveTrackToggle;
    private ToggleButton voicePromptToggle;
    private ToggleButton cueLightToggle;

    private TextView infraredModeText; // 红外设置对应的文本

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle != null) {
            // Defaults to -1 when the key is absent. The index is only used to build a
            // ControlManager and is passed on to the infrared screen.
            deviceIndex = bundle.getInt("index", -1);// 获取当前设备的索引
            controlManager = ControlManager.getControlManager();
            if (controlManager == null) {
                controlManager = new ControlManager(deviceIndex, this);
            }
        }
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_vedio_voice_io360;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        rotateToggle = (ToggleButton) findViewById(R.id.toggle_btn_rotate);
        moveTrackToggle = (ToggleButton) findViewById(R.id.toggle_btn_move_track);
        voicePromptToggle = (ToggleButton) findViewById(R.id.toggle_btn_cam_voice_prompt);
        cueLightToggle = (ToggleButton) findViewById(R.id.toggle_btn_cam_cue_light);
        infraredModeText = (TextView) findViewById(R.id.txt_infrared_mode);
        infraredModeLayout = (LinearLayout) findViewById(R.id.ly_infrared_mode_set);
        moveTrackToggle.setOnClickListener(this);
        rotateToggle.setOnClickListener(this);
        voicePromptToggle.setOnClickListener(this);
        cueLightToggle.setOnClickListener(this);
        infraredModeLayout.setOnClickListener(this);
    }

    @Override
    protected void initAction() {
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int type, boolean success) {
                // A refused change redraws the toggles from the cached parameters.
                if (!success) {
                    mHandler.sendEmptyMessage(21);
                    return;
                }
                switch (type) {
                    case 4:// 画面旋转
                        // Types 4, 6 and 7 store the toggle's state in the cached parameters, then
                        // post the toast.
                        controlManager.adjustParameter(4, rotateToggle.isChecked());
                        mHandler.sendEmptyMessage(65620);
                        break;
                    case 7:// 设置提示灯
                        controlManager.adjustParameter(7, cueLightToggle.isChecked());
                        mHandler.sendEmptyMessage(65620);
                        break;
                    case 6:// 设置提示音
                        controlManager.adjustParameter(6, voicePromptToggle.isChecked());
                        mHandler.sendEmptyMessage(65620);
                        break;
                    case 21:// 移动追踪
                        if (success){
                            // Both messages go to the same queue in order. 65620 reloads devInfo
                            // before 21 redraws the toggles, so the redraw sees the new moveTrack
                            // value.
                            mHandler.sendEmptyMessage(65620);
                            mHandler.sendEmptyMessage(21);
                        }
                        break;
                }
            }

            @Override
            public void setDevice(int type, boolean success, FuncFlagBean.FuncFlag funcFlag) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return, including from the infrared screen, so the text and visibility
        // follow the latest device data.
        devInfo = controlManager.prepareDevice();// 获取最新的设备信息
        updateInfraredLayout();
        refreshToggles();// 刷新各个设置按钮的状态
    }

    private void refreshToggles() { // 刷新各开关状态及红外模式文本
        rotateToggle.setChecked(devInfo.rotate);
        moveTrackToggle.setChecked(devInfo.moveTrack == 1);
        voicePromptToggle.setChecked(devInfo.voicePrompt);
        cueLightToggle.setChecked(devInfo.light);
        // Mode 3 clears the text. Values not listed leave the previous text in place.
        switch (devInfo.infraredMode){
            case 0:
            case 10:
                infraredModeText.setText(modeNames[0]);
                break;
            case 1:
            case 11:
                infraredModeText.setText(modeNames[1]);
                break;
            case 2:
            case 12:
                infraredModeText.setText(modeNames[2]);
                break;
            case 3:
                infraredModeText.setText("");
                break;
        }
    }

    private void updateInfraredLayout() { // 查询该摄像机是否支持红外线
        // Only mode 3 hides the infrared row. Values not listed keep the current visibility.
        switch (devInfo.infraredMode) {
            case 0:
            case 10:
            case 11:
            case 12:
                infraredModeLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
            case 2:
                infraredModeLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                infraredModeLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back: // 返回
                onBackPressed();
                break;
            case R.id.ly_infrared_mode_set: { // 红外设置
                Bundle bundle = new Bundle();
                bundle.putInt("index", deviceIndex);
                startActivity(SetCamInfraredActivity.class, bundle);
                break;
            }
            case R.id.toggle_btn_rotate: // 画面上下颠倒
                // By the time the click arrives, the toggle has already flipped, so its checked
                // state is the value to send.
                if (rotateToggle.isChecked()) {
                    controlManager.controlFunction(4, true);
                } else {
                    controlManager.controlFunction(4, false);
                }
                break;
            case R.id.toggle_btn_move_track: // 开启移动追踪
                if (moveTrackToggle.isChecked()) {
                    Log.i(TAG, "onClick: 开");
                    controlManager.controlFunction(21, true);
                } else {
                    Log.i(TAG, "onClick: 关");
                    controlManager.controlFunction(21, false);
                }
                break;
            case R.id.toggle_btn_cam_voice_prompt:// 设置声音提示开关
                if (voicePromptToggle.isChecked()) {
                    controlManager.controlFunction(6, true);
                } else {
                    controlManager.controlFunction(6, false);
                }
                break;
            case R.id.toggle_btn_cam_cue_light:// 设置提示灯开关
                if (cueLightToggle.isChecked()) {
                    controlManager.controlFunction(7, true);
                } else {
                    controlManager.controlFunction(7, false);
                }
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 21:
                refreshToggles();
                break;
            case 65620:
                // Reloads devInfo and shows a toast but does not redraw the toggles; case 21 does
                // that.
                devInfo = controlManager.prepareDevice();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
            case 3:// 切换了红外模式,刷新当前的红外模式
                devInfo = controlManager.prepareDevice();
                infraredModeText.setText(modeNames[devInfo.infraredMode]);
                break;
        }
    }
}
