/*
 * Shows and changes a camera's microphone switch, voice-prompt switch and speaker volume through a
 * shared ControlManager. getParams reuses the existing manager or builds one from the device index
 * or UID, and onResume loads the device state with prepareDevice and fills the controls through
 * showDeviceInfo. A toggle click or the end of a seek-bar drag sends function 5, 6 or 9, adding
 * the channel for device type 4. The listener set in initAction stores the value on success and
 * posts 65620, or posts 65621 on failure so the stored values are shown again. device is first
 * loaded in onResume, and the click and drag paths read device.devType from it.
 */
package com.peltanix.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.BatteryCamInfo;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

/**
 * 声音界面
 *
 */
public class SetVoiceActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {


    /**
     * Stays -1 when no "index" extra was passed, and then the manager is built from camUid
     * instead.
     */
    private int deviceIndex;
    private LinearLayout volumeBarLayout;//音量条
    private LinearLayout microphoneLayout;//麦克风
    private LinearLayout voicePromptLayout;//提示音
    private ToggleButton toggleMicrophone;
    private ToggleButton toggleVoicePrompt;
    private SeekBar voiceSeekBar;
    /**
     * Latest seek-bar position, updated on every progress change; it is sent when a drag ends and
     * stored in the manager once the device accepts it.
     */
    private int voiceVolume;

    /**
     * Snapshot from prepareDevice, refreshed on each resume and after each successful set, so
     * showDeviceInfo shows what the manager last stored.
     */
    private DevBasicInfo device;
    private ControlManager controlManager;
    /**
     * Key into the DEV_UID_TYPE preferences and the fallback for building a manager when no index
     * is given.
     */
    private String camUid = "";
    /**
     * 0 when the extra is absent; only values 1 to 4 make showDeviceInfo read the per-channel
     * battery camera info.
     */
    private int batteryCamChannel = 0;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_voice;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        volumeBarLayout = (LinearLayout) findViewById(R.id.ly_cam_volume_bar);
        microphoneLayout = (LinearLayout) findViewById(R.id.ly_cam_microphone);
        voicePromptLayout = (LinearLayout) findViewById(R.id.ly_cam_voice_prompt);
        toggleMicrophone = (ToggleButton) findViewById(R.id.toggle_btn_cam_microphone);
        toggleVoicePrompt = (ToggleButton) findViewById(R.id.toggle_btn_cam_voice_prompt);
        voiceSeekBar = (SeekBar) findViewById(R.id.seekbar_cam_voice);
        toggleMicrophone.setOnClickListener(this);
        toggleVoicePrompt.setOnClickListener(this);
        voiceSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        deviceIndex = bundle.getInt("index", -1);
        camUid = bundle.getString("cam_uid");
        batteryCamChannel = bundle.getInt("battery_cam_channel");

        // An existing manager is reused, and a new one is only built when getControlManager
        // returns null.
        controlManager=ControlManager.getControlManager();

        if(controlManager==null){
            // For example, index 2 builds the manager by index, while a missing index reads as -1
            // and builds it from camUid.
            if (deviceIndex != -1) {
                controlManager = new ControlManager(deviceIndex, this);
            } else {
                controlManager = new ControlManager(camUid, this);
            }
        }

    }

    @Override
    protected void handleMessage(Message msg) {
        // Re-reads the device so that a later showDeviceInfo call, such as on the next resume,
        // reflects the value just stored.
        if (msg.what == 65620) {
            device=controlManager.prepareDevice();
            ToastUtils.showShort(this, R.string.setting_set_success);
        } else if (msg.what == 65621) {
            // A refused change: show the stored values again.
            showDeviceInfo();
        }
    }

    @Override
    protected void initAction() {
        // Each successful reply copies the current control value into the manager with the same function ID
        // that was sent: 5 from the microphone toggle, 6 from the prompt toggle, 9 from the volume
        // bar. The UI part runs later in handleMessage.
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int FunctionID, boolean isOk) {
                // Any failure, whatever the function ID, posts 65621 and stores nothing.
                if (!isOk) {
                    mHandler.sendEmptyMessage(65621);
                    return;
                }
                // A successful reply for any other function ID posts no message, so no toast is
                // shown.
                switch (FunctionID) {
                    case 5:
                        controlManager.adjustParameter(5, toggleMicrophone.isChecked());
                        mHandler.sendEmptyMessage(65620);
                        break;
                    case 6:
                        controlManager.adjustParameter(6, toggleVoicePrompt.isChecked());
                        mHandler.sendEmptyMessage(65620);
                        break;
                    case 9:
                        controlManager.adjustParameter(9,voiceVolume);
                        mHandler.sendEmptyMessage(65620);
                        break;
                }
            }

            // Replies that carry a function flag are ignored on this screen.
            @Override
            public void setDevice(int FunctionID, boolean isOk, FuncFlagBean.FuncFlag deviceFunctionFlag) {

            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // fromUser is not checked, so the setProgress call in showDeviceInfo also overwrites
        // voiceVolume.
        voiceVolume = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The volume is sent only when the finger lifts, so one drag sends one command; device
        // type 4 also passes the battery camera channel.
        if (device.devType == 4) {
            controlManager.controlFunction(9,voiceVolume,batteryCamChannel);
        } else {
            controlManager.controlFunction(9,voiceVolume);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        device=controlManager.prepareDevice();
        showDeviceInfo();
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.toggle_btn_cam_microphone:
                // When the click is handled the toggle already shows its new state, so isChecked
                // is the value requested; a refused request restores the old state through 65621.
                if (device.devType == 4) {
                    if (toggleMicrophone.isChecked())
                        controlManager.controlFunction(5,true,batteryCamChannel);
                    else
                        controlManager.controlFunction(5,false,batteryCamChannel);
                } else {
                    if (toggleMicrophone.isChecked())
                        controlManager.controlFunction(5,true);
                    else
                        controlManager.controlFunction(5,false);
                }
                break;
            case R.id.toggle_btn_cam_voice_prompt:
                if (device.devType == 4) {
                    if (toggleVoicePrompt.isChecked())
                        controlManager.controlFunction(6,true,batteryCamChannel);
                    else
                        controlManager.controlFunction(6,false,batteryCamChannel);
                } else {
                    if (toggleVoicePrompt.isChecked())
                        controlManager.controlFunction(6,true);
                    else
                        controlManager.controlFunction(6,false);
                }
                break;
            case R.id.img_title_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Applies the model-specific row hiding from preferences, then fills the controls, then sets
     * row visibility by device type.
     */
    private void showDeviceInfo() {
        SharedPreferences sp = getSharedPreferences("DEV_UID_TYPE",
                MODE_PRIVATE);
        // A UID stored as "G208" hides the prompt and volume rows; the devType switch below runs
        // afterwards and shows the volume row again for types 0 and 1.
        if (sp != null) {
            if (sp.contains(camUid)) {
                String key = sp.getString(camUid, "");
                if (!TextUtils.isEmpty(key)) {
                    if ("G208".equals(key)) {
                        voicePromptLayout.setVisibility(View.GONE);
                        volumeBarLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Channel 0 uses the device-wide fields; channel 2 uses batteryCamInfo only when its
        // channel is also 2, and otherwise the controls are left unchanged.
        if (batteryCamChannel <= 0 || batteryCamChannel > 4) {
            toggleMicrophone.setChecked(device.micStatu);//麦克风
            toggleVoicePrompt.setChecked(device.voicePrompt);//提示音
            voiceSeekBar.setProgress(device.voiceNum);//音量条
            Log.i(TAG, "setDeviceInfoToActivity: " + device.voiceNum);
        } else if (batteryCamChannel == device.batteryCamInfo.getiChannel()) {
            BatteryCamInfo info = device.batteryCamInfo;
            // A stored 1 means on; any other value shows the switch off.
            toggleMicrophone.setChecked(info.getMicrophone() == 1 ? true
                    : false);//麦克风
            toggleVoicePrompt.setChecked(info.getVoicePrompt() == 1 ? true
                    : false);//提示音
            voiceSeekBar.setProgress(info.getVoiceNum());//音量条
            Log.i(TAG, "setDeviceInfoToActivity: " + info.getVoiceNum());
        }

        // Types 0 and 1 show the volume row and 2 and 3 hide it; type 4 shows the microphone row
        // only for a positive channel; any other type leaves visibility unchanged.
        switch (device.devType) {
            case 0:
            case 1:
                volumeBarLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
                volumeBarLayout.setVisibility(View.GONE);
                break;
            case 4:
                if (batteryCamChannel <= 0) {
                    microphoneLayout.setVisibility(View.GONE);
                } else {
                    microphoneLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }
}
