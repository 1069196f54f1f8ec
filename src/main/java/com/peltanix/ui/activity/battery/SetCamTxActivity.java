/*
 * Settings screen for one battery camera channel of a device uid: it reads the uid and channel
 * from the launch bundle, shows the stored name, and opens sub-screens that receive the same two
 * values. Device callbacks arrive on deviceListener, which only posts codes to mHandler;
 * handleMessage then shows rows or finishes an unbind. The listener is attached in onResume and
 * cleared in onPause, so replies reach this screen only while it is in the foreground. Unbinding
 * runs through a confirmation popup, an online check and a network check, then a progress dialog
 * and a request to controlManager; on success the channel's local entry is removed.
 */
package com.peltanix.ui.activity.battery;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.SetCamInfraredActivity;
import com.peltanix.ui.activity.SetCamLeaveHomeModeActivity;
import com.peltanix.ui.activity.SetScreenActivity;
import com.peltanix.ui.activity.SetVoiceActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.BatteryUtil;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * 设置收发器
 */
public class SetCamTxActivity extends BaseActivity {
    /**
     * Optional rows start hidden in findViewById and are revealed by handleMessage once device
     * info or PIR support is reported.
     */
    private LinearLayout camNameLayout, screenSetLayout, voiceSetLayout, pirModeLayout, leaveHomeModeLayout, unbindLayout, infraredModeLayout;
    private TextView camNameText, popupContentText, infraredModeText;
    private Button sureDeleteButton, cancelDeleteButton;
    /**
     * Created on the first showUnbindPopup call and reused afterwards, together with the popup
     * view and its text and buttons.
     */
    private PerfectPopupWindow unbindPopup;
    private View unbindPopupView;
    private String camUid = "";
    /**
     * Bundle.getInt returns 0 when the key is absent, so 0 is also the value for a missing
     * channel.
     */
    private int batteryChannel = 0;
    /**
     * Snapshot from prepareDevice; it is fetched again before an unbind and on each infrared
     * refresh, so its online and host flags are current there.
     */
    private DevBasicInfo deviceInfo;
    private ControlManager controlManager;
    /**
     * Replaced on every showDeleteProgress call and hidden when the unbind succeeds.
     */
    private CamProgressDialog deleteProgressDialog;
    //红外模式:0:auto 1:close 2:open；Infrared mode
    private int[] modeTextIds = {R.string.setting_auto,
            R.string.setting_close,
            R.string.setting_open_all};

    @Override
    public int bindLayout() {
        return R.layout.activity_set_cam_tx;
    }

    @Override
    public void findViewById() {
        // All clicks, including those from the popup buttons, are routed to onSingleClick through
        // this activity as listener.
        findViewById(R.id.img_title_back).setOnClickListener(this);
        camNameLayout = (LinearLayout) findViewById(R.id.ly_cam_name);
        screenSetLayout = (LinearLayout) findViewById(R.id.ly_screen_set);
        voiceSetLayout = (LinearLayout) findViewById(R.id.ly_voice_set);
        pirModeLayout = (LinearLayout) findViewById(R.id.ly_pir_mode);
        leaveHomeModeLayout = (LinearLayout) findViewById(R.id.ly_leave_home_mode);
        unbindLayout = (LinearLayout) findViewById(R.id.ly_cam_unbind);
        infraredModeLayout = (LinearLayout) findViewById(R.id.ly_infrared_mode_set);

        camNameText = (TextView) findViewById(R.id.txt_cam_name);
        infraredModeText = (TextView) findViewById(R.id.txt_infrared_mode);
        screenSetLayout.setVisibility(View.GONE);
        voiceSetLayout.setVisibility(View.GONE);
        infraredModeLayout.setVisibility(View.GONE);
        pirModeLayout.setVisibility(View.GONE);
        leaveHomeModeLayout.setVisibility(View.GONE);

        camNameLayout.setOnClickListener(this);
        screenSetLayout.setOnClickListener(this);
        voiceSetLayout.setOnClickListener(this);
        infraredModeLayout.setOnClickListener(this);
        pirModeLayout.setOnClickListener(this);
        leaveHomeModeLayout.setOnClickListener(this);
        unbindLayout.setOnClickListener(this);
        infraredModeLayout.setOnClickListener(this);
    }

    @Override
    public void getParams(Bundle bundle) {
        // A missing bundle returns before controlManager and deviceInfo are set, leaving camUid
        // empty and the channel 0.
        if (bundle == null) {
            return;
        }
        camUid = bundle.getString("cam_uid");
        batteryChannel = bundle.getInt("battery_cam_channel");
        // The shared ControlManager is reused when one exists; otherwise one is built for this
        // uid.
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            controlManager = new ControlManager(camUid, this);
        }
        // The isHost flag from this result decides in initAction whether the unbind row shows.
        deviceInfo = controlManager.prepareDevice();
    }

    @Override
    public void initAction() {
        //解绑布放器权限 TX-Remove binding permission
        unbindLayout.setVisibility(deviceInfo.isHost ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set before the request below, so the reply to that request reaches
        // deviceListener.
        controlManager.setSetDeviceListen(deviceListener);
        //获取设备参数
        controlManager.controlFunction(0, batteryChannel);
        // The name is read again on each resume, so a rename saved in SetTxNameActivity shows on
        // return.
        camNameText.setText(getDeviceName(camUid, batteryChannel));
        refreshInfraredModeText();
    }

    @Override
    protected void onPause() {
        super.onPause();
        controlManager.setSetDeviceListen(null);
    }

    @Override
    public void onSingleClick(View v) {
        // Every sub-screen gets the same cam_uid and battery_cam_channel keys that their getParams
        // methods read.
        Bundle bundle = new Bundle();
        bundle.putInt("battery_cam_channel", batteryChannel);
        bundle.putString("cam_uid", camUid);
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();//返回
                break;
            case R.id.ly_cam_name:
                //设置名字 Set the name
                startActivity(SetTxNameActivity.class, bundle);
                break;
            case R.id.ly_voice_set:
                startActivity(SetVoiceActivity.class, bundle);
                break;
            case R.id.ly_screen_set:
                startActivity(SetScreenActivity.class, bundle);
                break;
            case R.id.ly_pir_mode:
                startActivity(SetPirActivity.class, bundle);
                break;
            case R.id.ly_infrared_mode_set:
                startActivity(SetCamInfraredActivity.class, bundle);
                break;
            case R.id.ly_leave_home_mode:
                startActivity(SetCamLeaveHomeModeActivity.class, bundle);
                break;
            case R.id.ly_cam_unbind:
                showUnbindPopup();
                break;
            case R.id.btn_sure_delete:
                //断开设备 修改设备参数判断 Disconnect the device to modify the device parameter judgment
                deviceInfo = controlManager.prepareDevice();
                // This early return skips the dismissal below, so the popup stays open for an
                // offline device.
                if (!deviceInfo.isOnLine) {
                    ToastUtils.showShort(this, R.string.setting_unpair_the_rx_offline);
                    return;
                }
                //断网时不能删除 No network, cannot delete
                if (NetUtils.getNetworkStatus(this) != ConnectivityManager.TYPE_WIFI && NetUtils.getNetworkStatus(this) != ConnectivityManager.TYPE_MOBILE) {
                    ToastUtils.showShort(this, R.string.setting_delete_device_nonetwork_tips);
                } else {
                    // The progress dialog is shown before the request; the success message hides
                    // it.
                    showDeleteProgress();
                    controlManager.controlFunction(36, batteryChannel);
                }
                //关闭显示删除的窗口 Close shows the delete window
                if (unbindPopup != null && unbindPopup.isShowing()) {
                    unbindPopup.dismiss();
                }
                break;
            case R.id.btn_cancel_delete:
                if (unbindPopup != null && unbindPopup.isShowing()) {
                    unbindPopup.dismiss();
                }
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Posted after a type 0 callback; the host flag from the current deviceInfo decides
            // which rows appear.
            case 65617:
                //update UI info
                infraredModeLayout.setVisibility(deviceInfo.isHost ? View.VISIBLE : View.GONE);
                screenSetLayout.setVisibility(deviceInfo.isHost ? View.VISIBLE : View.GONE);
                voiceSetLayout.setVisibility(deviceInfo.isHost ? View.GONE : View.GONE);
                leaveHomeModeLayout.setVisibility(deviceInfo.isHost ? View.VISIBLE : View.GONE);
                break;
            case 36:
                //解绑成功 unbinding success
                BatteryUtil.deleteBatteryList(this, camUid, batteryChannel);
                deleteProgressDialog.hideProgress();
                startActivity(BatteryListActivity.class);
                break;
            // Posted when the unbind callback reports a false result.
            case 1:
                ToastUtils.showShort(this, R.string.setting_unpair_the_tx_failed);
                break;
            // Posted after a type 32 callback carrying FUNC_GET; it reveals the PIR row, which is
            // otherwise hidden.
            case 260:
                //Dynamic configuration of PIR settings
                pirModeLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Each callback is only turned into an mHandler message, so all view changes happen in
     * handleMessage.
     */
    private ControlManager.ISetDeviceListen deviceListener = new ControlManager.ISetDeviceListen() {
        @Override
        public void setDevice(int type, boolean result) {
            switch (type) {
                //获取基本信息
                case 0:
                    mHandler.sendEmptyMessage(65617);
                    break;
                //收发器解绑
                case 36:
                    if (result) {
                        mHandler.sendEmptyMessage(36);
                    }else{
                        mHandler.sendEmptyMessage(1);
                    }
                    break;
            }
        }

        @Override
        public void setDevice(int type, boolean result, FuncFlagBean.FuncFlag flag) {
            switch (type) {
                case 32:
                    // Type 32 with FUNC_GET is handled here; FUNC_SET replies for the same type
                    // are handled in SetPirActivity.
                    if (FuncFlagBean.FuncFlag.FUNC_GET == flag) {
                        mHandler.sendEmptyMessage(260);
                    }
                    break;
            }

        }
    };

    //显示加载的对话框 Displays the loading dialog
    private void showDeleteProgress() {
        // A new dialog is created for each delete and stored in the field that handleMessage uses
        // to hide it.
        deleteProgressDialog = CamProgressDialog.createProgressDialog(SetCamTxActivity.this, 0, getString(R.string.setting_is_deleting_wait), null);
        deleteProgressDialog.showProgress(15000L, 65570);
    }


    //显示解绑的窗口 Displays unbinding windows
    private void showUnbindPopup() {
        // The popup view is inflated once; the text and click listeners are set again on every
        // show.
        if (unbindPopup == null) {
            unbindPopupView = LayoutInflater.from(this).inflate(R.layout.popup_unbinding_device, null);
            popupContentText = (TextView) unbindPopupView.findViewById(R.id.text_dialog_content);
            sureDeleteButton = (Button) unbindPopupView.findViewById(R.id.btn_sure_delete);
            cancelDeleteButton = (Button) unbindPopupView.findViewById(R.id.btn_cancel_delete);
            // The width is nine tenths of mScreenRealWidth in integer math, e.g. 1080 * 9 / 10 =
            // 972.
            unbindPopup = new PerfectPopupWindow(unbindPopupView, mScreenRealWidth * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupContentText.setText(R.string.setting_unpair_the_tx_tips);
        sureDeleteButton.setOnClickListener(this);
        cancelDeleteButton.setOnClickListener(this);
        unbindPopup.setTouchOutsideDismiss(false);
        //解绑 unbind
        View parentView = LayoutInflater.from(this)
                .inflate(io.zendavel.joylite.R.layout.activity_set_cam_tx, null);
        // The popup is centred with no offset and cannot be closed by touching outside, so only
        // the two buttons dismiss it.
        unbindPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        // The window is dimmed to alpha 0.6 while the popup shows; the dismiss listener sets it
        // back to 1.0.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        unbindPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Linear search of the uid's stored list; the first entry with a matching channel wins, and ""
     * is returned when none matches.
     */
    private String getDeviceName(String camUid, int batteryChannel) {
        List<BatteryLocalInfo> list = BatteryUtil.loadBatteryList(this, camUid);
        for (BatteryLocalInfo info : list) {
            if (info.getChannel() == batteryChannel) {
                return info.getDevName();
            }
        }
        return "";
    }

    //显示信息
    private void refreshInfraredModeText() {
        // Channels 1 to 4 read the mode from batteryCamInfo; any other channel, including 0, reads
        // the device-level infraredMode.
        int infraredMode = 0;
        deviceInfo = controlManager.prepareDevice();
        if (batteryChannel > 0 && batteryChannel <= 4) {
            infraredMode = deviceInfo.batteryCamInfo.getInfraredMode();
        } else {
            infraredMode = deviceInfo.infraredMode;
        }
        // Modes 0 to 2 index modeTextIds, e.g. 1 shows the close label; 3 clears the text, and any
        // other value leaves the previous text.
        switch (infraredMode) {
            case 0:
                infraredModeText.setText(modeTextIds[0]);
                break;
            case 1:
                infraredModeText.setText(modeTextIds[1]);
                break;
            case 2:
                infraredModeText.setText(modeTextIds[2]);
                break;
            case 3:
                infraredModeText.setText("");
                break;
        }
    }
}
