/*
 * Lets the user choose one of three night-vision settings (open, close or auto) for a camera and
 * sends the choice through a ControlManager. getParams reuses or builds the ControlManager and
 * takes a device snapshot. initAction reads the current mode, taking it from the battery-camera
 * info when a channel 1–4 is given, then sets the labels and checked radio and registers a result
 * listener. A click turns the radio into a mode code from the label family chosen earlier and
 * sends it. The listener's outcome comes back on the handler as 65620 (success toast) or 65621
 * (radio reset to the cached mode).
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.BatteryCamInfo;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

/**
 * 红外模式
 */

public class SetCamInfraredActivity extends BaseActivity {

    private TextView titleText, descText;
    private RadioButton openInfraredRadio, closeInfraredRadio, autoInfraredRadio;

    /**
     * Two label families: codes 0–2 use the first and 10–12 the second. infraredType records which
     * family updateLabels last chose and starts as the first, so a click yields 0/1/2 unless the
     * current mode was 10–12.
     */
    private String[] modeTypes = {"BASE_TYPE", "DOUBLE_LIGHT"};
    private String infraredType = modeTypes[0];
    /**
     * Code the user last picked. The listener passes it to adjustParameter on success, so each
     * click sets it before calling controlFunction.
     */
    private int selectedMode;

    private int cameraIndex;
    private DevBasicInfo devInfo;
    private ControlManager controlManager;

    private String camUid = "";

    /**
     * Stays 0 when the bundle lacks the key; only 1–4 are treated as a battery-camera channel.
     */
    private int batteryChannel = 0;

    @Override
    public int bindLayout() {
        return R.layout.activity_set_cam_infrared;
    }


    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // -1 means no index was passed, which makes the UID constructor be used below.
        cameraIndex = bundle.getInt("index", -1);
        camUid = bundle.getString("cam_uid");
        batteryChannel = bundle.getInt("battery_cam_channel");

        // An existing shared ControlManager is reused. Only when none exists is one built, from
        // the index when present, otherwise from camUid.
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            if (cameraIndex != -1) {
                controlManager = new ControlManager(cameraIndex, this);
            } else {
                controlManager = new ControlManager(camUid, this);
            }
        }
        // findViewById, handleMessage and initAction read devInfo directly, so they depend on this
        // snapshot.
        devInfo = controlManager.prepareDevice();

    }

    @Override
    public void findViewById() {

        titleText = this.findViewById(R.id.text_title_name);
        descText = this.findViewById(R.id.text_infrared_desc);
        openInfraredRadio = this.findViewById(R.id.radio_btn_open_infrared);
        closeInfraredRadio = this.findViewById(R.id.radio_btn_close_infrared);
        autoInfraredRadio = this.findViewById(R.id.radio_btn_auto_infrared);
        openInfraredRadio.setOnClickListener(this);
        closeInfraredRadio.setOnClickListener(this);
        autoInfraredRadio.setOnClickListener(this);
        this.findViewById(R.id.img_title_back).setOnClickListener(this);

        // The per-option description texts are hidden for every device type.
        this.findViewById(R.id.text_open_infrared_desc).setVisibility(View.GONE);
        this.findViewById(R.id.text_close_infrared_desc).setVisibility(View.GONE);
        this.findViewById(R.id.text_auto_infrared_desc).setVisibility(View.GONE);

        // For devType 4 only the auto radio stays visible.
        if (devInfo.devType==4){
            openInfraredRadio.setVisibility(View.GONE);
            closeInfraredRadio.setVisibility(View.GONE);
        }

    }


    @Override
    protected void handleMessage(Message msg) {
        // Both codes are posted by the ISetDeviceListen registered in initAction.
        switch (msg.what) {
            case 65620: // APP操作设备成功
                ToastUtils.showShort(SetCamInfraredActivity.this, R.string.setting_set_success);
                break;
            // Failure path: the radio is re-checked from the cached mode so the user's rejected
            // choice is no longer shown. For a battery channel this happens only when the cached
            // battery info belongs to the same channel.
            case 65621: {
                if (batteryChannel > 0 && batteryChannel <= 4) {
                    BatteryCamInfo batteryCamInfo = devInfo.batteryCamInfo;
                    if (batteryChannel == batteryCamInfo.getiChannel()) {
                        checkRadio(batteryCamInfo.getInfraredMode());
                    }
                } else {
                    checkRadio(devInfo.infraredMode);
                }
            }
            break;
            default:

                break;

        }
    }


    @Override
    public void initAction() {

        // Starts from the device-level mode. If a channel 1–4 is given but does not match
        // batteryCamInfo's channel, neither labels nor radio are set and infraredType stays at its
        // first value.
        int infraredMode = devInfo.infraredMode;

        if (batteryChannel > 0 && batteryChannel <= 4) {
            BatteryCamInfo batteryCamInfo = devInfo.batteryCamInfo;
            if (batteryChannel == batteryCamInfo.getiChannel()) {
                infraredMode = batteryCamInfo.getInfraredMode();

                updateLabels(infraredMode);
                checkRadio(infraredMode);
            }
        } else {
            updateLabels(infraredMode);
            checkRadio(infraredMode);
        }

        // Only type 3 results are handled. On success the chosen code is applied with
        // adjustParameter before the success message is posted.
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int i, boolean b, FuncFlagBean.FuncFlag funcFlag) { }

            @Override
            public void setDevice(int type, boolean boo) {

                if (type == 3) {

                    if (boo) {
                        controlManager.adjustParameter(3, selectedMode);
                        mHandler.sendEmptyMessage(65620);
                    } else {
                        mHandler.sendEmptyMessage(65621);
                    }

                }

            }
        });

    }


    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {

            // Example: if updateLabels saw mode 11, infraredType is the second family and this
            // radio sends 12 instead of 2. The radio is checked before the device answers, and
            // devType 4 adds the battery channel as an extra argument.
            case R.id.radio_btn_open_infrared: {
                if (infraredType.equals(modeTypes[0])) {
                    selectedMode = 2;
                } else {
                    selectedMode = 12;
                }
                checkRadio(selectedMode);
                if (devInfo.devType == 4) {
                    controlManager.controlFunction(3, selectedMode, batteryChannel);
                } else {
                    controlManager.controlFunction(3, selectedMode);
                }

            }
            break;
            // Close maps to 1, or to 11 for the second family.
            case R.id.radio_btn_close_infrared: {
                if (infraredType.equals(modeTypes[0])) {
                    selectedMode = 1;
                } else {
                    selectedMode = 11;
                }
                checkRadio(selectedMode);
                if (devInfo.devType == 4) {
                    controlManager.controlFunction(3, selectedMode, batteryChannel);
                } else {
                    controlManager.controlFunction(3, selectedMode);
                }

            }
            break;
            // Auto maps to 0, or to 10 for the second family.
            case R.id.radio_btn_auto_infrared: {
                if (infraredType.equals(modeTypes[0])) {
                    selectedMode = 0;
                } else {
                    selectedMode = 10;
                }
                checkRadio(selectedMode);
                if (devInfo.devType == 4) {
                    controlManager.controlFunction(3, selectedMode, batteryChannel);
                } else {
                    controlManager.controlFunction(3, selectedMode);
                }

            }
            break;
            case R.id.img_title_back:
                onBackPressed();
                break;
        }
    }


    /**
     * Maps both families onto the same three radios, for example 1 and 11 both check close. Any
     * other code leaves the selection unchanged.
     */
    private void checkRadio(int mode) {
        switch (mode) {
            case 0:
            case 10:
                autoInfraredRadio.setChecked(true);
                break;
            case 1:
            case 11:
                closeInfraredRadio.setChecked(true);
                break;
            case 2:
            case 12:
                openInfraredRadio.setChecked(true);
                break;
            default:
                break;
        }
    }


    /**
     * Sets infraredType, the title, the description and the three radio labels for the family of
     * the given code. A code outside 0–2 and 10–12 changes nothing, so infraredType keeps its
     * earlier value.
     */
    private void updateLabels(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                infraredType = modeTypes[0];
                titleText.setText(R.string.setting_infrared_night_vision);
                descText.setText(R.string.setting_infrared_night_vision_instructions);
                openInfraredRadio.setText(R.string.setting_always_open_night_vision_mode);
                closeInfraredRadio.setText(R.string.setting_closing_night_vision_mode);
                autoInfraredRadio.setText(R.string.setting_automatically_switch_to_night_vision_mode);
                break;
            case 10:
            case 11:
            case 12:
                infraredType = modeTypes[1];
                titleText.setText(R.string.setting_infrared_night_vision_smart);
                descText.setText(R.string.setting_infrared_night_vision_instructions_smart);
                openInfraredRadio.setText(R.string.list_fullcolor_light_mode);
                closeInfraredRadio.setText(R.string.list_normal_light_mode);
                autoInfraredRadio.setText(R.string.list_smartcolor_light_mode);
                break;
        }
    }
}
