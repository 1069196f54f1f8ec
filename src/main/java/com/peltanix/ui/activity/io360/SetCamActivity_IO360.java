package com.peltanix.ui.activity.io360;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.TPNS.PushControl;
import com.nordavik.Library.callback.IShareDeviceListen;
import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.bean.CloudDeviceBindInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.NetUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.SDCardInfoActivity;
import com.peltanix.ui.activity.SetBasicActivity;
import com.peltanix.ui.activity.SetCamLeaveHomeModeActivity;
import com.peltanix.ui.activity.SetNetworkActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.FileUtil;
import com.peltanix.utils.MyActivityManager;

import io.zendavel.joylite.R;

/**
 * 设置界面
 */

public class SetCamActivity_IO360 extends BaseActivity {
    private LinearLayout functionLayout;// 位于该LinearLayout下面的功能设置菜单，仅主账号可见
    private LinearLayout storageSetLayout;// 存储设置菜单
    private LinearLayout basicSetLayout;// 基本设置菜单
    private LinearLayout screenSetLayout;// 画面及声音设置菜单
    private LinearLayout networkSetLayout;// 网络设置菜单
    private LinearLayout leaveHomeLayout;// 离家设置菜单
    private LinearLayout unbindLayout;// 解绑菜单

    private int deviceIndex;// 当前设备的索引
    private DevBasicInfo devInfo;// 当前摄像机的基本信息类，包含摄像机的各种属性数据

    private ControlManager controlManager;// 控制管理对象
    private DeviceManager deviceManager;// 设备管理对象
    private int deleteClickCount = 0;// 确认解绑的点击次数，弹窗关闭后清零
    private int revokeRetryCount = 0;// 用于撤销当前设备的分享请求的次数，最多允许3次
    private boolean unbindFinished = false;

    private PerfectPopupWindow popupWindow;// 弹出窗口对象
    private View popupView;// 在弹出窗口中，显示的具体布局
    private TextView dialogContent; // 弹出提醒窗口的内容文本
    private Button sureDeleteButton;// 弹出提醒窗口的确认解绑按钮
    private Button cancelDeleteButton;// 弹出提醒窗口的取消解绑按钮

    private boolean cloudAccessAllowed = false;// 是否允许访问云服务，默认是不允许
    private boolean sdCardAvailable = false;// SDCard是否可用，默认是不用的
    private CamProgressDialog progressDialog;// 进度提醒窗口对象
    private CloudResponseHandler responseHandler = new CloudResponseHandler();// 服务请求的响应回调类
    private CloudDeviceManager cloudDeviceManager;// 云设备管理类，可以获取服务器的请求信息

    /**
     * 获取从上一个Activity中传递过来的参数
     */
    @Override
    public void getParams(Bundle extras) {
        if (extras != null) {
            deviceIndex = extras.getInt("index", -1);
            deviceManager = DeviceManager.getDeviceManager();
            controlManager = ControlManager.getControlManager();
            // Reuses the shared ControlManager when one exists; otherwise builds one bound to this
            // index.
            if (controlManager == null) {
                controlManager = new ControlManager(deviceIndex, this);
            }
            // 获取设备管理类，可以获取服务信息
            cloudDeviceManager = new CloudDeviceManager(this, responseHandler);
            // 登录管理类，用于在访问云服务前的相关校验
            CloudLoginRegister cloudLoginRegister = new CloudLoginRegister(this);
            // 校验通过后查询该设备的云服务权限
            if (cloudLoginRegister.checkBeforeLogin()) {
                // The access result comes back through responseHandler and may show the storage
                // menu.
                cloudDeviceManager.getCloudDeviceAccess(deviceManager.getDevices().get(deviceIndex).getUID());
            }
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_set_cam_io360;
    }

    @Override
    public void findViewById() {
        functionLayout = (LinearLayout) findViewById(R.id.some_func_layout);
        basicSetLayout = (LinearLayout) findViewById(R.id.ly_basic_set);
        screenSetLayout = (LinearLayout) findViewById(R.id.ly_screen_set);
        networkSetLayout = (LinearLayout) findViewById(R.id.ly_network_set);
        storageSetLayout = (LinearLayout) findViewById(R.id.ly_storage_set);
        leaveHomeLayout = (LinearLayout) findViewById(R.id.ly_leave_home_mode);
        unbindLayout = (LinearLayout) findViewById(R.id.ly_cam_unbind);

        // 默认隐藏其中的3项菜单
        functionLayout.setVisibility(View.GONE);
        // These menus stay hidden until the device replies. The network menu appears after reply
        // type 24, and the storage menu after the SD card check or a cloud access grant.
        networkSetLayout.setVisibility(View.GONE);
        storageSetLayout.setVisibility(View.GONE);

        findViewById(R.id.img_title_back).setOnClickListener(this);

        basicSetLayout.setOnClickListener(this);
        screenSetLayout.setOnClickListener(this);
        networkSetLayout.setOnClickListener(this);
        storageSetLayout.setOnClickListener(this);
        leaveHomeLayout.setOnClickListener(this);
        unbindLayout.setOnClickListener(this);
    }

    /**
     * 初始化控制管理类，并设置接口回调类；
     * 访问当前设备的基本信息
     */
    @Override
    public void initAction() {
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {

            @Override
            public void setDevice(int type, boolean success) {
                switch (type) {
                    case 0:
                        mHandler.sendEmptyMessage(65617);
                        break;
                    case 18:
                        devInfo = controlManager.prepareDevice();
                        // When flagSDCard is 0, request 20 follows. Its reply (case 20) triggers
                        // the storage-space check in handleMessage.
                        if (devInfo.flagSDCard == 0) {
                            controlManager.controlFunction(20, "");
                        }
                        break;
                    case 20:
                        mHandler.sendEmptyMessage(65623);
                        break;
                    case 21:
                        // Type 21 is forwarded only on success.
                        if (success) {
                            mHandler.sendEmptyMessage(65625);
                        }
                        break;
                    case 24:
                        mHandler.sendEmptyMessage(65633);
                        break;
                }

            }

            @Override
            public void setDevice(int type, boolean success, FuncFlagBean.FuncFlag funcFlag) {

            }
        });
        // 获取摄像机基本信息
        controlManager.controlFunction(0, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (devInfo != null) {
            // 摄像机在线、开机且为主账号时，功能设置菜单才可见
            if (devInfo.isOnLine && devInfo.devStatu && devInfo.isHost) {
                functionLayout.setVisibility(View.VISIBLE);
            } else {
                functionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置面板的单击事件处理函数
     */
    @Override
    public void onSingleClick(View view) {
        Bundle bundle = new Bundle();
        // Every sub-screen receives the device index under the "index" key.
        bundle.putInt("index", deviceIndex);
        switch (view.getId()) {
            case R.id.img_title_back:// 返回上层界面
                onBackPressed();
                break;
            case R.id.ly_basic_set:// 设备基本信息设置
                startActivity(SetBasicActivity.class, bundle);
                break;
            case R.id.ly_screen_set:// 设备画面、音量设置
                startActivity(SetVideoAndVoiceActivity_IO360.class, bundle);
                break;
            case R.id.ly_network_set:// 网络设置
                startActivity(SetNetworkActivity.class, bundle);
                break;
            case R.id.ly_leave_home_mode:// 离家模式设置
                startActivity(SetCamLeaveHomeModeActivity.class, bundle);
                break;
            case R.id.ly_storage_set:// 存储空间设置
                startActivity(SDCardInfoActivity.class, bundle);
                break;
            case R.id.ly_cam_unbind:// 设备解绑，此时会弹出一个提醒窗口
                showUnbindPopup();
                break;
            case R.id.btn_sure_delete:// 确认解绑
                deleteClickCount++;
                // 第一次点击时，设备离线则先提示离线信息
                if (deleteClickCount == 1) {
                    devInfo = controlManager.prepareDevice();
                    if (!devInfo.isOnLine) {
                        dialogContent.setText(R.string.setting_delete_offLine_notice);
                        // Leaves the popup open showing the offline notice; the dismissal below is
                        // skipped. A second press skips this check and goes on with the devInfo
                        // read here.
                        break;
                    }
                }
                // A host account checks the cloud binding first. A non-host account goes straight
                // to unbinding.
                if (devInfo.isHost) {
                    // 1、当前网络不可用时，提示无法解绑(仅判断手机网络状态)
                    if (NetUtils.getNetworkStatus(this) == 1 || NetUtils.getNetworkStatus(this) == 0) {
                        // 2、有效网络时，先查询设备的云服务绑定信息
                        progressDialog = CamProgressDialog.
                                createProgressDialog(this, 0, getString(R.string.setting_cloud_service_unbinding_tips), null);
                        // The dialog stays until a CloudResponseHandler reply hides it or the
                        // timeout passes.
                        progressDialog.showProgress(100 * 1000, 0x10022);
                        cloudDeviceManager.selectDeviceAssociate(deviceManager.getDevices().get(deviceIndex).getUID());

                    } else {
                        // 当前网络不可用，不予解绑，只能提醒
                        showAlert(getString(R.string.setting_delete_device_nonetwork_tips));
                    }
                } else {
                    checkShareAndUnbind();
                }
                // Dismissing runs onDismiss, which restores the window alpha and resets
                // deleteClickCount.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.btn_cancel_delete:// 取消解绑
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
        }
    }

    /**
     * 提醒框
     * 表示当前的请求异常情况，需要提醒用户
     *
     * @param message 显示的提醒内容
     */
    private void showAlert(String message) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(SetCamActivity_IO360.this);
        // With the back key disabled, only the OK button closes the alert.
        builder.setDisableBackKey(true);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.setting_cloud_have_free_tips_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showDeletingProgress() {
        progressDialog = CamProgressDialog.
                createProgressDialog(this, 0, getString(R.string.setting_is_deleting_wait), null);
        progressDialog.showProgress(65 * 1000, 0x10022);
    }

    /**
     * 显示确定删除的提醒框，在用户点击解绑后弹出
     */
    private void showUnbindPopup() {
        // The popup and its views are built once and reused. Its text is reset on every show, so
        // an earlier offline notice does not remain.
        if (null == popupWindow) {
            popupView = LayoutInflater.from(this).inflate(R.layout.popup_unbinding_device, null);
            dialogContent = (TextView) popupView.findViewById(R.id.text_dialog_content);
            sureDeleteButton = (Button) popupView.findViewById(R.id.btn_sure_delete);
            cancelDeleteButton = (Button) popupView.findViewById(R.id.btn_cancel_delete);
            popupWindow = new PerfectPopupWindow(popupView, mScreenWidth * 9 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialogContent.setText(R.string.setting_delete_notice);
        // Both buttons route to onSingleClick through this activity.
        sureDeleteButton.setOnClickListener(this);
        cancelDeleteButton.setOnClickListener(this);

        // 点击外部区域时不关闭弹窗
        popupWindow.setTouchOutsideDismiss(false);

        // A freshly inflated layout is used only as the anchor for showAtLocation.
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_set_cam, null);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity behind the popup; onDismiss sets alpha back to 1.
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
                deleteClickCount = 0;
            }
        });
    }

    /**
     * 解绑设备；主账号且设备在线时，先撤销设备的分享，再删除本地信息
     */
    private void checkShareAndUnbind() {
        showDeletingProgress();
        // The 1049680 message drives revokeShare calls. Any revokeShare callback, success or not,
        // cancels pending retries and deletes locally.
        if (devInfo.isHost && devInfo.isOnLine) {// 如果设备分享出去，那么设备解绑时，需要取消分享请求
            mHandler.sendEmptyMessage(1049680);
            deviceManager.setShareDeviceListen(new IShareDeviceListen() {
                @Override
                public void shareSuccess(String result) {

                }

                @Override
                public void revokeShare(boolean success) {
                    // The success flag is ignored; local deletion happens either way.
                    mHandler.removeMessages(1049680);
                    deleteDeviceLocally();
                }
            });
        } else {
            deleteDeviceLocally();
        }
    }

    /**
     * 删除本地存储的设备信息、文件和消息，并取消推送映射
     */
    private void deleteDeviceLocally() {
        if (unbindFinished) {
            return;
        }
        unbindFinished = true;
        // Order: device entry, files, messages, push mapping, battery prefs, then 65605 closes the
        // screens. devInfo is held here, so its uid is still readable after deleteDevice.
        deviceManager.deleteDevice(deviceIndex);
        FileUtil.deleteDeviceFiles(null, this, devInfo.uid);
        // 解绑后，删除该设备的历史消息
        clearDeviceMessages(devInfo.uid);
        PushControl.unmapping(devInfo.uid);
        if (devInfo.devType == 4) {
            // 清空电池摄像机存储的信息
            SharedPreferences sharedPreferences = getSharedPreferences("battery_camera", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clears the battery camera entry by writing an empty string; the key itself remains.
            editor.putString(devInfo.uid, "");
            editor.commit();
        }
        mHandler.sendEmptyMessage(65605);
    }

    private void clearDeviceMessages(String uid) {
        MessageManager messageManager = new MessageManager(this);
        messageManager.deleteMessagesByUid(uid);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Message 1 is handled the same as 65617.
            case 1:
            case 65617:
                devInfo = controlManager.prepareDevice();
                functionLayout.setVisibility(devInfo.devStatu && devInfo.isHost ? View.VISIBLE : View.GONE);
                break;
            case 65623:// 获取存储空间信息
                devInfo = controlManager.prepareDevice();
                int totalSpace = devInfo.m_sd_total;
                int availableSpace = devInfo.m_sd_free;
                // The card counts as usable only when total is positive and free does not exceed
                // it. Total 1024 with free 300 shows the menu; total 0 hides it.
                sdCardAvailable = totalSpace > 0 && totalSpace >= availableSpace;
                if (sdCardAvailable && devInfo.isHost) {// 有存储空间且为主账号时，显示存储设置菜单
                    storageSetLayout.setVisibility(View.VISIBLE);
                } else {
                    storageSetLayout.setVisibility(View.GONE);
                }
                break;
            case 65633:// 获取网络信息
                networkSetLayout.setVisibility(View.VISIBLE);
                break;
            case 1049680:
                // Attempts go out at 0, 1.2 and 2.4 s. If no callback has arrived, the tick at 3.6
                // s deletes the device locally anyway.
                if (revokeRetryCount < 3) {
                    mHandler.sendEmptyMessageDelayed(1049680, 1200L);
                    deviceManager.revokeShare(deviceIndex);
                    revokeRetryCount++;
                } else {
                    // 如果一直都没有取消成功，本地删除
                    deleteDeviceLocally();
                }
                break;
            case 65605:
                if (progressDialog != null) {
                    progressDialog.hideProgress();
                }
                // Closes every activity except YsxMainActivity.
                MyActivityManager.getMyActivityManager().finishOtherActivity(YsxMainActivity.class);
                break;
            default:
                break;
        }

    }

    private class CloudResponseHandler extends CloudServiceResponseDelegate {

        @Override
        public void cloudServiceAccessOnResponse(CloudDeviceAction action, int requestCode, int returnCode) {
            // Every cloud reply hides the progress dialog, whatever the request code.
            if (progressDialog != null) {
                progressDialog.hideProgress();
            }
            switch (requestCode) {
                case 8:
                    if (returnCode == 200) {
                        if (action != null) {
                            // For a host with cloud access, the storage menu is shown even without
                            // an SD card. This can override a hide made by message 65623.
                            if (action.allowed) {
                                cloudAccessAllowed = true;
                                boolean isHost = false;
                                // Without a ControlManager, isHost stays false and the storage
                                // menu is hidden.
                                if (controlManager != null) {
                                    DevBasicInfo basicInfo = controlManager.prepareDevice();
                                    isHost = basicInfo.isHost;
                                }
                                storageSetLayout.setVisibility(isHost ? View.VISIBLE : View.GONE);
                            }
                        }
                    }

                    break;
            }
        }

        @Override
        public void cloudBindInfoOnResponse(int requestType, int returnCode, CloudDeviceBindInfo deviceBind) {
            if (progressDialog != null) {
                progressDialog.hideProgress();
            }
            switch (requestType) {
                case 5:
                    // 比较服务器返回的绑定账号与当前登录账号
                    String account_id = CloudLoginRegister.getAccountInfo(SetCamActivity_IO360.this, "ACCOUNT_ID");
                    String bindAccount = deviceBind.account_id;
                    // 绑定信息返回成功
                    if (returnCode == 200 && TextUtils.isEmpty(bindAccount)) {
                        checkShareAndUnbind();
                    } else if (returnCode == 200 && !bindAccount.equals(account_id)) {
                        showAlert(String.format(
                                getString(R.string.setting_unbind_with_origin_cloud_account), (deviceBind.email)));
                    } else if (returnCode == 200 && bindAccount.equals(account_id)) {
                        checkShareAndUnbind();
                    } else if (returnCode == 404) {
                        checkShareAndUnbind();
                    } else {
                        showAlert(String.format(
                                getString(R.string.setting_unbind_device_service_no_response), String.valueOf(returnCode)));
                    }
                    break;
            }
        }

        @Override
        public void onResponse(int requestCode, int returnCode, String response) {
            if (progressDialog != null) {
                progressDialog.hideProgress();
            }
            switch (requestCode) {
                case 4:
                    // The response is only logged; nothing else uses it.
                    L.i("SetCamActivity", response);
                    if (returnCode == 200 && !TextUtils.isEmpty(response)) {
                    }
                    break;
            }
        }

    }
}
