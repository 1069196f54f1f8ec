/*
 * Shows and edits a camera's basic settings: its name, on/off switch, time zone, masked UID,
 * firmware version and a derived device password. getParams has to supply the ControlManager for
 * the device index, because onResume uses it to load DevBasicInfo, fill the views and register a
 * listener that stays active until onPause. Commands go out through ControlManager and results
 * come back through that listener. The listener posts message codes to mHandler, and handleMessage
 * re-reads device info and refreshes the views in the order the codes were posted. A long press on
 * the password opens a copy popup, and five quick taps on the firmware text call
 * setTcpLoginServer.
 */
package com.peltanix.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.TPNS.AppConfig;
import com.tutk.TPNS.PushControl;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

import java.nio.charset.Charset;

public class SetBasicActivity extends BaseActivity implements View.OnLongClickListener {
    public static final int MIN_CLICK_DELAY_TIME = 500;
    private LinearLayout camNameLayout;
    private LinearLayout toTopLayout;
    private LinearLayout camEnLayout;
    private LinearLayout timezoneLayout;
    private LinearLayout passwordLayout;
    private ToggleButton camToggle;
    private TextView camNameText;
    private TextView timezoneText;
    private TextView uidText;
    private TextView firmwareText;
    private TextView passwordText;

    private DevBasicInfo devInfo;
    private int deviceIndex;
    private ControlManager controlManager;
    private DeviceManager deviceManager;
    private PerfectPopupWindow copyPopup;
    private View copyContentView;
    private LinearLayout copyLayout;
    private TextView copyText;
    /**
     * Together with clickCount, this tracks the quick-tap sequence on the firmware text.
     */
    private long lastClickTime = 0;
    /**
     * Counts down from 4, so the first tap resets the count and each later tap within 500 ms
     * lowers it by one.
     */
    private int clickCount = 4;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_basic;
    }

    @Override
    protected void findViewById() {
        camNameLayout = (LinearLayout) this.findViewById(R.id.ly_cam_name);
        toTopLayout = (LinearLayout) this.findViewById(R.id.ly_to_top);
        camEnLayout = (LinearLayout) this.findViewById(R.id.ly_cam_en);
        timezoneLayout = (LinearLayout) this.findViewById(R.id.ly_cam_timezone);
        passwordLayout = (LinearLayout) this.findViewById(R.id.ly_device_password);
        camNameText = (TextView) this.findViewById(R.id.txt_cam_name);
        timezoneText = (TextView) this.findViewById(R.id.txt_cam_timezone);
        uidText = (TextView) this.findViewById(R.id.text_device_uid);
        firmwareText = (TextView) this.findViewById(R.id.txt_firmware_version);
        passwordText = (TextView) this.findViewById(R.id.text_device_password);
        camToggle = (ToggleButton) this.findViewById(R.id.toggle_btn_cam);

        findViewById(R.id.img_title_back).setOnClickListener(this);
        camNameLayout.setOnClickListener(this);
        toTopLayout.setOnClickListener(this);
        timezoneLayout.setOnClickListener(this);
        // 快速连续点击固件版本时切换TCP登录服务器
        firmwareText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // Trace: tap 1 resets the count to 4, and taps 2 to 5, each within 500 ms of the
                // previous one, bring it to 3, 2, 1 and 0. A gap longer than 500 ms at any point
                // restarts from 4.
                if (currentTime - lastClickTime <= 500) {
                    clickCount--;
                } else {
                    clickCount = 4;
                }
                lastClickTime = currentTime;
                // The call fires only when the count reaches exactly 0; further quick taps push it
                // below zero and do not fire again until a slow tap resets it.
                if (clickCount == 0) {
                    controlManager.setTcpLoginServer(1);
                    return;
                }
            }});
        camToggle.setOnClickListener(this);
        passwordText.setOnLongClickListener(this);
    }

    @Override
    protected void getParams(Bundle paramsBundle) {
        // Without a bundle both managers stay unset, and onResume needs controlManager.
        if (paramsBundle == null) {
            return;
        }
        // Falls back to -1 when no "index" extra is given.
        deviceIndex = paramsBundle.getInt("index", -1);
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            controlManager = new ControlManager(deviceIndex,this);
        }
        deviceManager = DeviceManager.getDeviceManager();
    }

    @Override
    protected void handleMessage(Message paramMessage) {
        switch (paramMessage.what) {
            // Code 1 redraws every view from the current devInfo, and it is also the code posted
            // when a setting fails.
            case 1:
                refreshDeviceInfo();
                break;
            // Code 10 follows a time-zone change, after code 65620 has re-read devInfo.
            case 10:
                timezoneText.setText(devInfo.timeZone);
                break;
            // Code 65620 reloads devInfo from the device before the redraw messages that follow
            // it.
            case 65620:
                devInfo = controlManager.prepareDevice();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        if (resultCode == Activity.RESULT_OK) {
            // Request 100 comes from the name row; only a host device gets its new name passed to
            // PushControl.mapping.
            if (requestCode == 100) {
                Bundle bundle = i.getExtras();
                String newName = bundle.getString("NewName");
                if (devInfo.isHost) {
                    PushControl.mapping(devInfo.uid, newName);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.text_device_password:
                passwordText.setBackgroundResource(R.color.text_blue);
                showCopyPopup();
                break;
        }
        // Returning false leaves the long press unconsumed; the highlight set here is removed by
        // the popup's dismiss listener.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // devInfo must be loaded before refreshDeviceInfo, which reads its fields without null
        // checks.
        devInfo = controlManager.prepareDevice();
        refreshDeviceInfo();
        // The listener is registered only while the screen is in front, and onPause removes it.
        controlManager.setSetDeviceListen(deviceListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        controlManager.setSetDeviceListen(null);
    }

    private ControlManager.ISetDeviceListen deviceListener = new ControlManager.ISetDeviceListen() {

        @Override
        public void setDevice(int iSetType, boolean isSuccess, FuncFlagBean.FuncFlag funcFlag) {

        }

        @Override
        public void setDevice(int iSetType, boolean success) {
            // On failure a redraw is posted, which puts the switch and labels back to the stored
            // devInfo values.
            if (!success) {
                mHandler.sendEmptyMessage(1);
                return;
            }
            switch (iSetType) {
                case 1:
                    // The reload is queued first and the redraw last, so handleMessage shows the
                    // new state. In between, the new switch state is sent through adjustParameter
                    // and controlFunction(0, "").
                    mHandler.sendEmptyMessage(65620);
                    controlManager.adjustParameter(1, camToggle.isChecked());
                    controlManager.controlFunction(0,"");
                    mHandler.sendEmptyMessage(1);
                    break;
                case 10:
                    mHandler.sendEmptyMessage(65620);
                    mHandler.sendEmptyMessage(10);
                    break;
                default:
                    break;
            }
        }


    };

    @Override
    public void onSingleClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", deviceIndex);
        switch (v.getId()) {
            case R.id.img_title_back:
                this.onBackPressed();
                break;
            case R.id.ly_cam_name:
                this.startActivityForResult(SetCamNameActivity.class, bundle, 100);
                break;
            case R.id.ly_cam_timezone:
                showTimezoneDialog(System.currentTimeMillis());
                break;
            case R.id.ly_to_top:
                showTopDialog();
                break;
            // The copy button inside the popup sends its clicks here. The popup is dropped after
            // copying, so the next long press inflates a new one.
            case R.id.text_copy:
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", passwordText.getText().toString());
                cm.setPrimaryClip(clipData);
                if (copyPopup != null && copyPopup.isShowing()) {
                    copyPopup.dismiss();
                    copyPopup = null;
                }
                break;
            case R.id.toggle_btn_cam:
                // The switch is sent as command 1; the result comes back through setDevice with
                // type 1.
                if (camToggle.isChecked()) {
                    controlManager.controlFunction(1, true);
                } else {
                    controlManager.controlFunction(1, false);
                }
                break;
        }
    }

    private void refreshDeviceInfo() {
        camNameText.setText(devInfo.devName);
        timezoneText.setText(devInfo.timeZone);
        uidText.setText(maskUid(devInfo.uid));
        firmwareText.setText("v " + devInfo.fwVersion);
        camToggle.setChecked(devInfo.devStatu);
        // Non-host devices hide both the enable row and the time-zone row. Host devices hide the
        // enable row only for devType 4, and show the time zone only when the device is both on
        // and online.
        if(!devInfo.isHost){
            camEnLayout.setVisibility(View.GONE);
            timezoneLayout.setVisibility(View.GONE);
        }else{
            if (devInfo.devType == 4){
                camEnLayout.setVisibility(View.GONE);
            }else{
                camEnLayout.setVisibility(View.VISIBLE);
            }

            if (devInfo.devStatu && devInfo.isOnLine) {
                timezoneLayout.setVisibility(View.VISIBLE);
            } else
                timezoneLayout.setVisibility(View.GONE);
        }
        // The password row is visible only for a host device when APP_CUSTOM_VERSION is 1, but the
        // password text is filled either way.
        if (AppConfig.APP_CUSTOM_VERSION == 1 &&
                devInfo.isHost) {
            passwordLayout.setVisibility(View.VISIBLE);
        } else
            passwordLayout.setVisibility(View.GONE);
        passwordText.setText(encodeDeviceCode());
    }

    private void showCopyPopup() {
        // Inflated only once; measure(0, 0) gives the layout a size before it is shown, because
        // the offset below needs copyLayout's measured height.
        if (copyPopup == null) {
            copyContentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_content_copy, null);
            copyLayout = (LinearLayout) copyContentView.findViewById(R.id.ly_copy);
            copyText = (TextView) copyContentView.findViewById(R.id.text_copy);

            copyContentView.measure(0, 0);
            copyPopup = new PerfectPopupWindow(copyContentView,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        copyText.setOnClickListener(this);
        copyPopup.setTouchOutsideDismiss(true);
        // The negative vertical offset, the password's height plus the popup's height, places the
        // popup above the password text instead of below it.
        copyPopup.showAsDropDown(passwordText, 0, -(passwordText.getMeasuredHeight() + copyLayout.getMeasuredHeight()));
        copyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                passwordText.setBackgroundResource(R.color.transparent_color);
            }
        });
    }

    private void showTopDialog() {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(R.string.list_sure_top_camera);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deviceManager.topDevice(deviceIndex);
                mHandler.sendEmptyMessage(65620);
                startActivity(YsxMainActivity.class);
            }
        });
        builder.setNegativeButton(R.string.my_cancle,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        builder.show();
    }

    // 由UID和设备码生成设备密码：数字和大写字母按位置循环偏移
    private String encodeDeviceCode() {
        String uid = devInfo.uid;
        String devicecode = devInfo.deviceCode;

        if (uid == null) {
            return "";
        }
        if (uid.equals("")) {
            return "";
        }

        if (devicecode == null) {
            return "";
        }
        if (devicecode.equals("")) {
            return "";
        }

        String deviceCode = uid + devicecode.substring(3);
        Log.i("AppDev", "getDeviceCode");
        byte b[] = deviceCode.getBytes(Charset.forName("UTF-8"));
        // Positions that hold neither a digit nor an uppercase letter are never written, so they
        // keep their zero value.
        byte _b[] = new byte[b.length];
        for (int i = 0; i < b.length; i++) {

            if (b[i] >= 48 && b[i] <= 57) {
                _b[i] = (byte) (b[i] + ((i + 1) % 10));
                if (_b[i] > 57) {
                    _b[i] = (byte) (b[i] + ((i + 1) % 10 - 10));
                }

            } else if (b[i] >= 65 && b[i] <= 90) {
                _b[i] = (byte) (b[i] + ((i + 1) % 26));
                if (_b[i] > 90) {
                    _b[i] = (byte) (b[i] + ((i + 1) % 26 - 26));
                }
            }
        }
        deviceCode = Util.byteToString(_b);
        Log.i("AppDev", "getDeviceCode: new");

        return deviceCode;
    }

    private String maskUid(String uid) {
        if (uid == null) {
            return "";
        }
        // UIDs shorter than 20 characters are shown in full. Longer ones keep characters 0-3 and
        // 16-19 around five asterisks, and anything past index 19 is dropped.
        if (uid.length() < 20) {
            return uid;
        }
        return uid.substring(0, 4) + "*****" + uid.substring(16, 20);
    }

    private void showTimezoneDialog(long millis) {
        // Formats the current time as HH:mm:ss in the device's stored time zone.
        String currentTimezone = Util.getFormatDateWithTimezone(millis, "HH:mm:ss", devInfo.timeZone);
        String hitStr = this.getString(R.string.setting_is_change_timezone);
        // The string resource must contain a '0'; the text from the first '0' to the last '0' is
        // replaced with that time. For a template like "Now 00:00:00, change?" this gives "Now " +
        // time + ", change?".
        String beforeStr = hitStr.substring(0, hitStr.indexOf("0"));
        String afterStr = hitStr.substring(hitStr.lastIndexOf("0") + 1);

        final String hit = beforeStr + currentTimezone + afterStr;
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(SetBasicActivity.this);
        builder.setTitle(R.string.setting_time_zone_is_set);
        builder.setMessage(hit);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long timezone = System.currentTimeMillis();
                // Sends command 10 with the phone's current time; a successful reply comes back as
                // setDevice type 10, which refreshes the time-zone label.
                controlManager.controlFunction(10, timezone);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.my_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


}
