/*
 * Shows and changes two camera settings, picture rotation and automatic bitrate. getParams reuses
 * the shared ControlManager or builds one from the camera index or uid. initAction registers one
 * listener and asks for the current auto-bitrate state. Clicks send set commands. Replies come
 * back through the listener, which posts messages to mHandler, and handleMessage does the UI work.
 * devInfo holds the cached device info. It is read again in onResume and after each reply, and
 * both the toggles and refreshRotation read from it.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.BatteryCamInfo;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

public class SetScreenActivity extends BaseActivity {
    private ControlManager controlManager;
    /**
     * The value -1 means no index was passed. getParams then builds the manager from camUid
     * instead.
     */
    private int cameraIndex = -1;
    private String camUid = "";
    /**
     * refreshRotation treats only values 1 to 4 as a battery-camera channel. The default 0 selects
     * the plain rotate flag.
     */
    private int batteryCamChannel = 0;

    private ToggleButton rotateToggle;
    private ToggleButton autoBitrateToggle;
    private LinearLayout autoResolutionLayout;
    private DevBasicInfo devInfo;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_screen;
    }

    @Override
    protected void findViewById() {
        rotateToggle = findViewById(R.id.toggle_btn_rotate);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        rotateToggle.setOnClickListener(this);
        autoBitrateToggle = findViewById(R.id.toggle_auto_bitrate);
        autoBitrateToggle.setOnClickListener(this);
        autoResolutionLayout = (LinearLayout) findViewById(R.id.ly_auto_resolution);
    }

    @Override
    protected void getParams(Bundle bundle) {
        // With no bundle, every field keeps its default and no manager is obtained here.
        if (bundle == null) {
            return;
        }
        // A missing "index" key yields -1, so the uid constructor below is used then.
        cameraIndex = bundle.getInt("index", -1);
        camUid = bundle.getString("cam_uid");
        batteryCamChannel = bundle.getInt("battery_cam_channel");
        // An existing shared manager wins over the index and the uid. A new one is built only when
        // getControlManager returns null.
        controlManager = ControlManager.getControlManager();
        if (null == controlManager) {
            if (cameraIndex != -1) {
                controlManager = new ControlManager(cameraIndex, this);
            } else {
                controlManager = new ControlManager(camUid, this);
            }
        }
    }

    @Override
    protected void handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case 53: // auto bitrate state received
                // When autoBitrate is -1, the layout and toggle stay untouched. Otherwise the
                // layout is shown, and the toggle is checked only for the value 1.
                if (devInfo.autoBitrate != -1) {
                    autoResolutionLayout.setVisibility(View.VISIBLE);
                    autoBitrateToggle.setChecked(devInfo.autoBitrate ==
                            1);
                }
                break;
            case 65620:
                // Reloads the cache after a successful set, so a later refreshRotation or click
                // reads the new state.
                devInfo = controlManager.prepareDevice();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
            case 65621:
                // The camera refused the rotation: show the cached state again.
                refreshRotation();
                break;
        }
    }

    @Override
    protected void initAction() {
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int flag, boolean bSuccess) {
                // Flag 4 is the rotate command sent from onSingleClick. On success, the toggle's
                // current state is written into the cache before the handler reloads devInfo.
                if (4 == flag && bSuccess) {
                    // keep the cached device info in sync with the new rotate state
                    controlManager.adjustParameter(4, rotateToggle.isChecked());
                    // The callback does no UI work itself. It only posts what.
                    mHandler.sendEmptyMessage(65620);
                } else if (4 == flag) {
                    mHandler.sendEmptyMessage(65621);
                }
            }

            @Override
            public void setDevice(int flag, boolean bSuccess, FuncFlagBean.FuncFlag flag_class) {
                // Reloads devInfo before the switch, so the handler's case 53 reads the
                // autoBitrate value from this reply.
                devInfo = controlManager.prepareDevice();
                switch (flag) {
                    case 53:
                        if (FuncFlagBean.FuncFlag.FUNC_GET == flag_class) {
                            if (bSuccess) {
                                mHandler.sendEmptyMessage(53);
                            }
                        } else {
                            // A successful set both redraws the toggle and shows the success
                            // toast. A successful get only redraws.
                            if (bSuccess) {
                                mHandler.sendEmptyMessage(53);
                                mHandler.sendEmptyMessage(65620);
                            }
                        }
                        break;
                }
            }

        });
        // Asks for the current auto-bitrate state. The answer arrives in the three-argument
        // setDevice as FUNC_GET.
        controlManager.controlFunction(53);
    }

    @Override
    protected void onResume() {
        super.onResume();
        devInfo = controlManager.prepareDevice();
        refreshRotation();
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.toggle_auto_bitrate:
                // The click has already flipped the toggle, so isChecked is the state the user
                // wants sent.
                if (autoBitrateToggle.isChecked()) {
                    controlManager.controlFunction(53, true);
                } else {
                    controlManager.controlFunction(53, false);
                }
                break;
            case R.id.toggle_btn_rotate: {
                // Battery cameras (devType 4) take the channel as a third argument. Other devices
                // get only the on/off value.
                if (devInfo.devType == 4) {            // battery camera: rotate the given channel
                    if (rotateToggle.isChecked()) {
                        controlManager.controlFunction(4, true, batteryCamChannel);
                    } else {
                        controlManager.controlFunction(4, false, batteryCamChannel);
                    }
                } else {
                    if (rotateToggle.isChecked()) {
                        controlManager.controlFunction(4, true);
                    } else {
                        controlManager.controlFunction(4, false);
                    }
                }
            }
            break;
        }
    }

    private void refreshRotation() {
        // For example, a channel of 0 or 5 uses devInfo.rotate. A channel of 2 uses
        // batteryCamInfo, and only when that info reports channel 2; otherwise the toggle keeps
        // its state.
        if (batteryCamChannel <= 0 || batteryCamChannel > 4) {
            rotateToggle.setChecked(devInfo.rotate);
        } else {
            // battery camera channel: only apply if the info belongs to this channel
            BatteryCamInfo info = devInfo.batteryCamInfo;
            if (batteryCamChannel == info.getiChannel()) {
                rotateToggle.setChecked(info.getCamRotate() == 1);
            }
        }
    }

}
