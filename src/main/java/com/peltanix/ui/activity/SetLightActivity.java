/*
 * Light settings screen: shows the current infrared mode as text, offers a cue-light toggle, and
 * opens SetCamInfraredActivity to change the mode. onResume registers the device listener and
 * refreshes from a fresh snapshot; onPause removes the listener, so results are handled only while
 * the screen is in front. A toggle click sends function 7 at once. Success posts 65620 after
 * adjustParameter records the toggle state; failure posts 65621, which resets the toggle to the
 * cached devInfo.light.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

/**
 * 灯光设置
 */
public class SetLightActivity extends BaseActivity {

    private LinearLayout infraredModeLayout, cueLightLayout;
    private TextView infraredTitleText, infraredModeText;
    private ToggleButton cueLightToggle;

    /**
     * Labels for modes 0–2, indexed by the mode itself.
     */
    private int[] infraredModeLabels = {
            R.string.setting_auto,
            R.string.setting_close,
            R.string.setting_open_all
    };

    /**
     * Labels for modes 10–12, indexed by mode minus 10; for example 11 gives index 1, normal
     * light.
     */
    private int[] nightVisionLabels = {
            R.string.list_smartcolor_light_mode,
            R.string.list_normal_light_mode,
            R.string.list_fullcolor_light_mode
    };

    private ControlManager controlManager;
    private DevBasicInfo devInfo;

    private String camUid = "";

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_light;
    }

    private int cameraIndex;

    @Override
    protected void findViewById() {
        this.findViewById(R.id.img_title_back).setOnClickListener(this);
        infraredModeLayout = (LinearLayout) this.findViewById(R.id.ly_infrared_mode_set);
        cueLightLayout = (LinearLayout) this.findViewById(R.id.ly_cam_cue_light);
        infraredTitleText = this.findViewById(R.id.title_infrared_mode);
        infraredModeText = (TextView) this.findViewById(R.id.txt_infrared_mode);
        cueLightToggle = this.findViewById(R.id.toggle_btn_cam_cue_light);

        infraredModeLayout.setOnClickListener(this);
        cueLightToggle.setOnClickListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        cameraIndex = bundle.getInt("index", -1);
        camUid = bundle.getString("cam_uid");

        // Stays 0 when the key is absent.
        batteryChannel = bundle.getInt("battery_cam_channel");

        // Same rule as the other screens: reuse the shared instance, otherwise build one from the
        // index or, when the index is -1, from camUid.
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            if (cameraIndex != -1) {
                controlManager = new ControlManager(cameraIndex, this);
            } else {
                controlManager = new ControlManager(camUid, this);
            }
        }
    }


    private int batteryChannel = 0;

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 65620: // APP操作设备成功
                ToastUtils.showShort(SetLightActivity.this, R.string.setting_set_success);
                break;
            case 65621: // the camera refused the cue light: show the cached state again
                cueLightToggle.setChecked(devInfo.light);
                break;
            // A what of 3 takes a new snapshot and relabels the mode.
            case 3:

                devInfo = controlManager.prepareDevice();


                // The range checks keep the index inside the three-entry arrays. Unknown codes
                // clear the text here, whereas refreshView leaves the old text.
                if (devInfo.infraredMode >= 0 && devInfo.infraredMode <= 2) {
                    infraredModeText.setText(infraredModeLabels[devInfo.infraredMode]);
                } else if (devInfo.infraredMode >= 10 && devInfo.infraredMode <= 12) {
                    infraredModeText.setText(nightVisionLabels[devInfo.infraredMode - 10]);
                } else {
                    infraredModeText.setText("");
                }

                break;

        }
    }

    @Override
    protected void initAction() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        controlManager.setSetDeviceListen(deviceListener);
        // A new snapshot on each resume lets the screen show what the snapshot holds after
        // returning from SetCamInfraredActivity.
        devInfo = controlManager.prepareDevice();
        refreshTitle();
        refreshView();

    }

    @Override
    protected void onPause() {
        super.onPause();
        controlManager.setSetDeviceListen(null);
    }

    ControlManager.ISetDeviceListen deviceListener = new ControlManager.ISetDeviceListen() {
        @Override
        public void setDevice(int type, boolean boo) {
            // Only type 7 results are handled. The toggle's checked state when the result arrives
            // is what gets recorded.
            if (type == 7 && boo) {
                controlManager.adjustParameter(7, cueLightToggle.isChecked());
                mHandler.sendEmptyMessage(65620);

            } else if (type == 7) {
                mHandler.sendEmptyMessage(65621);
            }
        }

        @Override
        public void setDevice(int i, boolean b, FuncFlagBean.FuncFlag funcFlag) { }
    };

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.ly_infrared_mode_set: {
                Bundle bundle = new Bundle();
                bundle.putInt("index", cameraIndex);

                //电池摄像头的判断
                if (devInfo.devType == 4) {
                    bundle.putInt("battery_cam_channel", batteryChannel);
                    bundle.putString("cam_uid", camUid);
                }

                startActivity(SetCamInfraredActivity.class, bundle);
            }
            break;
            case R.id.toggle_btn_cam_cue_light: {
                // The toggle has already flipped by the time the click arrives, so its new state
                // is what gets sent.
                if (cueLightToggle.isChecked()) {
                    controlManager.controlFunction(7, true);
                } else {
                    controlManager.controlFunction(7, false);
                }
            }
            break;
        }
    }

    private void refreshView() {
        switch (devInfo.infraredMode) {
            case 0:
                infraredModeText.setText(infraredModeLabels[0]);
                break;
            case 1:
                infraredModeText.setText(infraredModeLabels[1]);
                break;
            case 2:
                infraredModeText.setText(infraredModeLabels[2]);
                break;
            case 10:
                infraredModeText.setText(nightVisionLabels[0]);
                break;
            case 11:
                infraredModeText.setText(nightVisionLabels[1]);
                break;
            case 12:
                infraredModeText.setText(nightVisionLabels[2]);
                break;
            default:
                break;
        }

        // The cue-light row is hidden for devTypes 4, 5 and 6, and whenever the device has no
        // light.
        cueLightLayout.setVisibility(devInfo.devType == 4 || devInfo.devType == 5 || devInfo.devType == 6 || !devInfo.haveLight ? View.GONE : View.VISIBLE);

        if (devInfo.haveLight) {
            cueLightToggle.setChecked(devInfo.light);
        }

        // The infrared row is shown only when the device reports an infrared mode.
        infraredModeLayout.setVisibility(!devInfo.haveInfraredMode ? View.GONE : View.VISIBLE);


    }

    /**
     * Picks the title family from the mode code; any other code keeps the layout's title.
     */
    private void refreshTitle() {

        switch (devInfo.infraredMode) {
            case 0:
            case 1:
            case 2:
                infraredTitleText.setText(R.string.setting_infrared_night_vision);
                break;
            case 10:
            case 11:
            case 12:
                infraredTitleText.setText(R.string.setting_infrared_night_vision_smart);
                break;
            default:
                break;
        }
    }
}
