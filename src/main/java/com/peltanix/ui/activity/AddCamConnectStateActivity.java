/*
 * Shows the outcome of adding a camera, driven by the inherited mAddDevSuccess flag. On success,
 * initAction opens a ControlManager for the camUid from the bundle, polls the device, caches its
 * MAC, derives a default name from the reported type and sets up the buttons. On failure it shows
 * the retry and exit controls instead. Confirming sends the name (default or typed), resets shared
 * add-flow state and opens AddCamBatteryPairActivity or YsxMainActivity, then syncs cloud state on
 * success.
 */
package com.peltanix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.TPNS.AppConfig;
import com.tutk.TPNS.PushControl;
import com.nordavik.Library.cloud.manager.CloudControlManager;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.peltanix.ui.activity.battery.AddCamBatteryPairActivity;
import com.peltanix.ui.view.InputFragmentDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.Constants;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

/**
 * Description: 摄像机连接状态
 */
public class AddCamConnectStateActivity extends BaseActivity {
    private ImageView connectStateImage;
    private TextView addResultText;
    private TextView bindHintText;
    private Button addAgainButton;
    private Button sureButton;
    private PerfectPopupWindow guidePopup;
    private View guideView;
    private TextView guideTitleText;
    private TextView guideDescriptionText;
    private ImageView guideImage;
    private ImageView guideOffButton;
    /**
     * Created on first use by showInputDialog and reused afterwards, so its initial text is
     * camTypeName at that moment.
     */
    private InputFragmentDialog inputDialog;

    /**
     * UID read from the cam_uid extra. It keys the device manager, ControlManager, MAC cache, push
     * mapping and cloud sync.
     */
    private String camUid;
    /**
     * Default name set by updateCamTypeName. It stays empty on failure, so setDeviceName then
     * skips sending a name.
     */
    private String camTypeName = "";
    /**
     * Created only on success; on failure it stays null and setDeviceName sends nothing.
     */
    private ControlManager controlManager;
    /**
     * Type reported by the device in initAction. Together with mCurDevType it chooses between the
     * battery pairing screen and the main screen.
     */
    private int devType;

    private InputFragmentDialog.InputTextListener inputListener = new InputFragmentDialog.InputTextListener() {
        @Override
        public void onDialogDismiss() {

        }

        // Validates and applies the typed name, then dismisses the dialog whatever the result; a
        // rejected name only shows a toast.
        @Override
        public void onClickPositiveButton(String strPassword) {
            validateAndApplyName(strPassword);
            inputDialog.setFragDialogDismiss();
        }

        @Override
        public void onClickNegativeButton() {
            inputDialog.setFragDialogDismiss();
        }
    };

    // 显示引导
    private void showGuidePopup() {
        // The popup and its views are built once and reused. The width is four fifths of
        // mScreenRealWidth, e.g. 864 px for a width of 1080.
        if (guidePopup == null) {
            guideView = LayoutInflater.from(AddCamConnectStateActivity.this).inflate(R.layout.popupwindow_guide_help, null);
            guideTitleText = (TextView) guideView.findViewById(R.id.txt_title);
            guideDescriptionText = (TextView) guideView.findViewById(R.id.txt_description);
            guideImage = (ImageView) guideView.findViewById(R.id.img_guide);
            guideOffButton = (ImageView) guideView.findViewById(R.id.img_guide_off);

            guidePopup = new PerfectPopupWindow(guideView, mScreenRealWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        guideOffButton.setOnClickListener(this);

        guideTitleText.setText(R.string.addcamera_failwarning);
        guideDescriptionText.setText(R.string.addcamera_faileddesc);
        guideImage.setVisibility(View.INVISIBLE);

        // Touches outside do not close the popup, so the img_guide_off button handled in
        // onSingleClick is its close control.
        guidePopup.setTouchOutsideDismiss(false);

        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_connect_succeed, null);

        guidePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // Dims the activity window to 60% opacity while the popup shows; the dismiss listener
        // restores full opacity.
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        attributes.alpha = 0.6F;
        this.getWindow().setAttributes(attributes);

        guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams attributes = AddCamConnectStateActivity.this.getWindow().getAttributes();
                attributes.alpha = 1.0F;
                AddCamConnectStateActivity.this.getWindow().setAttributes(attributes);
            }
        });
    }

    @Override
    public void findViewById() {
        connectStateImage = (ImageView) findViewById(R.id.img_connect_state);
        addResultText = (TextView) findViewById(R.id.text_add_result);
        bindHintText = (TextView) findViewById(R.id.txt_bind_hint);
        addAgainButton = (Button) findViewById(R.id.btn_add_again);
        sureButton = (Button) findViewById(R.id.btn_sure);

        addResultText.setOnClickListener(this);
        addAgainButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        addResultText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_connect_succeed;
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        camUid = bundle.getString("cam_uid");
    }

    @Override
    public void initAction() {

        // Device status is cleared on both outcomes before anything else.
        DeviceManager deviceManager = DeviceManager.getDeviceManager();

        if (deviceManager != null) {
            deviceManager.clearDeviceStatus();
        }

        if (mAddDevSuccess) {

            deviceManager.initDevByUid(camUid);
            if (ControlManager.getControlManager() != null) {
                ControlManager.getControlManager().releaseManager();
            }
            controlManager = new ControlManager(camUid, this);

            // Polls controlFunction with code 24 up to six times, 500 ms apart, stopping at the
            // first true result. The calling thread is blocked for up to 3000 ms, and the code
            // carries on even if every attempt fails.
            for (int i = 0; i < 6; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (controlManager.controlFunction(24, "")) {
                    break;
                }
            }

            DevBasicInfo devBasicInfo = controlManager.prepareDevice();
            // Calls prepareDevice up to ten more times, 200 ms apart (at most 2000 ms), until
            // devWiFiInfo is present. The last result supplies devType even if the Wi-Fi info
            // never appears.
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                devBasicInfo = controlManager.prepareDevice();
                if (devBasicInfo.devWiFiInfo != null) {
                    String mac = Util.byteToString(devBasicInfo.devWiFiInfo.getDevMac());
                    // 缓存设备的Mac
                    if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(camUid)) {
                        // Stores the MAC under the camUid key in the DEV_UID_MAC preferences, only
                        // when both are non-empty; commit writes synchronously.
                        getSharedPreferences("DEV_UID_MAC", MODE_PRIVATE).edit().putString(camUid, mac).commit();
                    }
                    break;
                }
            }
            devType = devBasicInfo.devType;
            updateCamTypeName(devType);

            // The button leads on to battery pairing when either the reported type or the selected
            // type is 4, matching the branch in setDeviceName.
            if (devType == 4 || mCurDevType == 4) {
                sureButton.setText(R.string.addcamera_next);
            } else {
                sureButton.setText(R.string.addcamera_begin_using);
            }

            addResultText.setText(R.string.addcamera_take_name);

            addAgainButton.setVisibility(View.GONE);
            bindHintText.setText(R.string.addcamera_binding_successful);
            bindHintText.setTextColor(ContextCompat.getColor(this, R.color.color_4D95FF));
        } else {
            addResultText.setText(R.string.addcamera_failwarning);
            addResultText.setTextColor(ContextCompat.getColor(this, R.color.color_666666));
            addAgainButton.setVisibility(View.VISIBLE);
            sureButton.setText(R.string.addcamera_exit);
            sureButton.setTextColor(ContextCompat.getColor(this, R.color.color_999999));
            sureButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_style_btn_bg_gray));

            bindHintText.setText(R.string.addcamera_binding_failed);
            bindHintText.setTextColor(ContextCompat.getColor(this, R.color.color_FF0012));
        }
        // The image follows the selected type. Only type 3 has a separate failure image; the
        // others show the same picture on both outcomes.
        switch (mCurDevType) {
            case 0:
                connectStateImage.setImageResource(R.drawable.cam_binding_mini_cube_succeed);
                break;
            case 1:
                connectStateImage.setImageResource(R.drawable.cam_binding_pan_tilt_succeed);
                break;
            case 2:
                connectStateImage.setImageResource(R.drawable.cam_binding_mini_bullet_succeed);
                break;
            case 3:
                connectStateImage.setImageResource(mAddDevSuccess ? R.drawable.cam_binding_ultra_wide_succeed : R.drawable.cam_binding_ultra_wide_failed);
                break;
            case 4:
                connectStateImage.setImageResource(R.drawable.cam_binding_battery);
                break;
            case 5:
                connectStateImage.setImageResource(R.drawable.cam_binding_light_bullet_succeed);
                break;
            case 6:
                connectStateImage.setImageResource(R.drawable.cam_binding_bullet_succeed);
                break;
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_again:
                // Resets mBindType to 2 before restarting. Custom version 5 goes straight to the
                // reset step, others to type selection.
                mBindType = 2;
                if(AppConfig.APP_CUSTOM_VERSION == 5) {
                    startActivity(AddCamConfigResetActivity.class);
                } else {
                    startActivity(AddCamSelectCamTypeActivity2.class);
                }
                break;
            case R.id.btn_sure:
                // camTypeName is the default name. setDeviceName already starts the next screen;
                // the cloud sync runs after it, and only on success.
                setDeviceName(camTypeName);
                if (mAddDevSuccess) {
                    syncCloudState();
                }
                break;
            case R.id.text_add_result:
                // The underlined result text opens the rename dialog on success and the failure
                // guide otherwise.
                if (mAddDevSuccess) {
                    showInputDialog();
                }else {
                    showGuidePopup();
                }
                break;
            case R.id.img_guide_off:
                if (guidePopup != null && guidePopup.isShowing()) {
                    guidePopup.dismiss();
                }
                break;
        }
    }

    //输入摄像机名称弹出
    public void showInputDialog() {
        // Passes 20, the same bound validateAndApplyName enforces.
        if (inputDialog == null) {
            inputDialog = InputFragmentDialog.newInstance(getString(R.string.addcamera_change_camera_name),
                    getString(R.string.addcamera_camera), camTypeName, 20);
            inputDialog.setOnInputListener(inputListener);
        }
        inputDialog.show(getFragmentManager(), "DialogFragment");
    }

    //同步缓存到内存中和本地
    private void syncCloudState() {
        // Reads the CLOUD_EVN int, default 0, from the FIRST_START_APP preferences and hands it to
        // a new CloudControlManager for this camUid.
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE);
        int cloudSetType = sharedPreferences.getInt(Constants.CLOUD_EVN, 0);
        CloudControlManager cloudControlManager = new CloudControlManager(camUid, this);
        cloudControlManager.setCloudDeviceState(cloudSetType);
    }

    //保存摄像机名称并返回主界面
    private void setDeviceName(String strName) {
        // The name goes out with controlFunction code 12 only when a ControlManager exists, the
        // add succeeded and the name is non-empty. For type 4 the UID is also mapped to the name
        // through PushControl.
        if (controlManager != null && mAddDevSuccess && !strName.equals("")) {
            controlManager.controlFunction(12, strName);
            if (mCurDevType == 4) {
                PushControl.mapping(camUid, strName);
            }
        }

        // Reuses this activity's extras, or a new bundle when there are none, and adds the result
        // flag and UID for the next screen.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        bundle = (bundle == null) ? new Bundle() : bundle;
        bundle.putBoolean("add_cam_flag", mAddDevSuccess);
        bundle.putString("cam_uid", camUid);

        // Inherited add-flow state is set to false, false and 2 before leaving.
        noSpeaker = false;
        isThreeResolution = false;
        mBindType = 2;

        if (mAddDevSuccess && (devType == 4 || mCurDevType == 4)) {
            startActivity(AddCamBatteryPairActivity.class, bundle);
        } else {
            startActivity(YsxMainActivity.class, bundle);
        }
    }

    /**
     * Maps the reported type to a default name: types 6 and 7 share one string, and unknown types
     * get the generic camera name. A selected type of 4 overrides whatever the device reported.
     */
    private void updateCamTypeName(int devType) {
        if (devType == 0)
            camTypeName = getString(R.string.addcamera_cameratype1);
        else if (1 == devType)
            camTypeName = getString(R.string.addcamera_cameratype2);
        else if (2 == devType)
            camTypeName = getString(R.string.addcamera_cameratype3);
        else if (3 == devType)
            camTypeName = getString(R.string.addcamera_cameratype4);
        else if (5 == devType)
            camTypeName = getString(R.string.addcamera_device_type_doublebolt);
        else if (6 == devType)
            camTypeName = getString(R.string.addcamera_cameratype5);
        else if (7 == devType)
            camTypeName = getString(R.string.addcamera_cameratype5);
        else if (4 == devType)
            camTypeName = getString(R.string.addcamera_battery_camera);
        else
            camTypeName = getString(R.string.addcamera_camera);

        if (mCurDevType == 4) {
            camTypeName = getString(R.string.addcamera_battery_camera);
        }
    }

    private void validateAndApplyName(String strPassword) {
        // The length check after equals adds nothing for non-null input. Empty input and input
        // over 20 characters each get their own toast; only names of 1 to 20 characters are
        // applied.
        if (strPassword.equals("") || strPassword.length() <= 0) {
            Toast.makeText(this, getString(R.string.addcamera_can_notbeempty), Toast.LENGTH_SHORT).show();
        } else if (strPassword.length() > 20) {
            Toast.makeText(this, getString(R.string.setting_text_limit_to_20_characters), Toast.LENGTH_SHORT).show();
        } else {
            setDeviceName(strPassword);
        }
    }
}
