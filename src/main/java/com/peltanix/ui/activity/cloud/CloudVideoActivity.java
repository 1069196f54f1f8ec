/*
 * Shows a camera's cloud service status and a leave-home toggle that turns motion push on or off.
 * The camera comes from the "index" extra, which points into the shared device list. initAction
 * requests the camera's cloud access; its type 8 reply sets the status text and sets the toggle
 * from motion_event. Tapping the toggle sends a push-control request, and the type 7 reply either
 * asks the camera to refresh its cloud info or reverts the toggle. leaveHomeEnabled holds the last
 * requested state and is shared by the click handler, the config listener and the result handler.
 */
package com.peltanix.ui.activity.cloud;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.cloud.manager.CloudControlManager;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

public class CloudVideoActivity extends BaseActivity {

    /**
     * Stays 0 when no extras arrive, which then picks the first device.
     */
    private int deviceIndex;
    private com.nordavik.Library.manager.DeviceManager deviceManager;
    private String deviceUid;
    TextView cloudInfoText;
    TextView cloudStateText;

    private CloudDeviceManager cloudDeviceManager;
    private CloudControlManager cloudControlManager;
    private ToggleButton leaveHomeToggle;

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_video;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.rl_title_bar).setOnClickListener(this);
        findViewById(R.id.rl_cloud).setOnClickListener(this);
        cloudInfoText = (TextView) findViewById(R.id.tv_get_cloud_info);
        LinearLayout llDetailInfo = (LinearLayout) findViewById(R.id.ll_detail_info);
        leaveHomeToggle = (ToggleButton) findViewById(R.id.toggle_btn_leave_home_mode);
        leaveHomeToggle.setOnClickListener(this);
        cloudStateText = (TextView) findViewById(R.id.tv_cloud_state);
        // Runs during view lookup so the cover has its size before any reply arrives.
        adjustCoverLayout();

    }

    @Override
    protected void getParams(Bundle data) {
        if (data == null) {
            return;
        }
        // getInt gives 0 when the key is missing.
        deviceIndex = data.getInt("index");

    }

    @Override
    protected void initAction() {
        deviceManager = com.nordavik.Library.manager.DeviceManager.getDeviceManager();
        // The index must be in range of the shared list, or get throws.
        deviceUid = deviceManager.getDevices().get(deviceIndex).getUID();
        cloudControlManager = new CloudControlManager(deviceUid, this, new CloudConfigListener());
        cloudDeviceManager = new CloudDeviceManager(this, new CloudAccessResponseHandler());
        // The reply arrives as type 8 in CloudAccessResponseHandler.
        cloudDeviceManager.getCloudDeviceAccess(deviceUid);

    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.toggle_btn_leave_home_mode:
                // Read after the tap has already flipped the toggle, so the request carries the
                // new state.
                leaveHomeEnabled = leaveHomeToggle.isChecked();
                cloudDeviceManager.cloudServicePushControl(leaveHomeEnabled, deviceUid);
                break;


        }
    }

    /**
     * 离家布防请求响应处理
     *
     * @param action
     * @param responseCode
     */
    private void handleAutoRecordResult(CloudDeviceAction action, int responseCode) {
        if (responseCode == 200) {
            cloudControlManager.letDeviceUpdateCloudInfo();
            ToastUtils.showShort(CloudVideoActivity.this,
                    getString(leaveHomeEnabled ? R.string.setting_cloud_auto_recoder_opensuccess_tips
                            : R.string.setting_cloud_auto_recoder_closesuccess_tips));

        } else {
            ToastUtils.showShort(CloudVideoActivity.this, getString(leaveHomeEnabled
                    ? R.string.setting_cloud_auto_recoder_openfail_tips
                    : R.string.setting_cloud_auto_recoder_closefail_tips));
            //恢复Switch开关状态
            leaveHomeToggle.setChecked(!leaveHomeEnabled);
        }
    }

    /**
     * Shared by the click handler, the config listener and the result handler; the toast text and
     * any revert follow its value.
     */
    boolean leaveHomeEnabled = false;


    /**
     * 过程监听
     */
    private class CloudConfigListener implements CloudControlManager.IDeviceCloudConfig {
        @Override
        public void onSetCloudConfigListener(int event) {
            // For any nonzero event it re-reads the toggle and sends the opposite state.
            if (event != 0) {
                //事件非0时按开关的相反状态重新设置推送
                leaveHomeEnabled = leaveHomeToggle.isChecked();
                cloudDeviceManager.cloudServicePushControl(!leaveHomeEnabled, deviceUid);
            }
        }
    }

    /**
     * 响应处理
     */
    private class CloudAccessResponseHandler extends CloudServiceResponseDelegate {

        @Override
        public void cloudServiceAccessOnResponse(CloudDeviceAction action, int type, int responseCode) {
            // 500 and 999999 end handling for every type with a general error toast; a failed
            // toggle request is then not reverted.
            if (responseCode == 500
                    || responseCode == 999999) {
                ToastUtils.showShort(CloudVideoActivity.this, getString(R.string.setting_cloud_login_nuknow_error));
                return;
            }
            switch (type) {
                case 7://离家布防控制
                    handleAutoRecordResult(action, responseCode);
                    break;
                case 8:
                    handleAccessResult(action, responseCode);
                    break;
            }
        }
    }

    /**
     * 设备接入信息响应处理
     *
     * @param action
     * @param responseCode
     */
    private void handleAccessResult(CloudDeviceAction action, int responseCode) {
        // Needs both a 200 code and an action; otherwise only the network toast is shown.
        if (responseCode == 200 && action != null) {
            // The "get cloud info" text is hidden only when access is allowed.
            if (action != null && action.allowed) {
                cloudInfoText.setVisibility(View.INVISIBLE);
            }

            if (action != null && action.attributes != null) {
                boolean isOpen = false;
                if (action.attributes != null) {
                    for (int i = 0; i < action.attributes.size(); i++) {
                        // The first motion_event attribute decides; if none is found the toggle is
                        // set off.
                        if (action.attributes.get(i).name.equals("motion_event")) {
                            isOpen = Boolean.valueOf(action.attributes.get(i).value);
                            break;
                        }
                    }
                }

                if (isOpen) {
                    leaveHomeToggle.setChecked(true);
                } else {
                    leaveHomeToggle.setChecked(false);
                }

            }

            // The status text is set on every successful reply, including replies without
            // attributes.
            String needTip = getString(R.string.setting_cloud_have_open_cloud_tips);
            cloudStateText.setText(needTip);

        } else {
            ToastUtils.showShort(CloudVideoActivity.this, getString(R.string.setting_cloud_check_network_tips));
        }
    }

    /**
     * 设置封面图片大小
     */
    private void adjustCoverLayout() {
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int coverWidth = screenWidth;
        // Keeps a 16:9 cover; for example, width 1080 gives height 607, and the icon below gets
        // 539 by 303 (607*8/9 and 607/2, with integer division).
        int coverHeight = coverWidth * 9 / 16;
        findViewById(R.id.rl_cloud).setLayoutParams(new LinearLayout.LayoutParams(coverWidth, coverHeight));
        RelativeLayout.LayoutParams infoParam = new RelativeLayout.LayoutParams(
                coverHeight * 8 / 9, coverHeight / 2);
        infoParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        findViewById(R.id.iv_cloud).setLayoutParams(infoParam);
    }

}
