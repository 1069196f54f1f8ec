/*
 * Lists the user's cameras so they can pick one to join the cloud service, then drives the enable
 * steps through asynchronous server replies. On start it asks the server about every device whose
 * binding state is unknown, and bind replies (type 5) update each row. Confirming a selection
 * sends a service request; its type 6 reply captures the chosen uid and name and registers the
 * device. A later type 1 reply that lists that uid turns push control on, and a type 7 reply reads
 * motion_event to confirm. A type 3 reply replaces the list and queries again.
 */
package com.peltanix.ui.activity.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.bean.CloudDeviceAttribute;
import com.nordavik.Library.cloud.bean.CloudDeviceBindInfo;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.cloud.manager.CloudControlManager;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.adapter.cloud.CloudSelectDeviceAdapter;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.utils.Constants;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;

public class CloudSelectDevicesActivity extends BaseActivity {

    private ListView deviceListView;
    private TextView switchText;                            //顶部切换按钮
    private TextView cancelSelectText;                       //底部取消选择按钮
    private CloudSelectDeviceAdapter deviceAdapter;
    /**
     * True while list rows can be selected; only toggleSelectMode flips it, which keeps the switch
     * label, adapter mode and item click listener in step.
     */
    private boolean selectMode = false;

    private CloudDeviceManager cloudDeviceManager;
    private CloudControlManager cloudControlManager;
    private CamProgressDialog progressDialog;
    /**
     * Stays empty until the type 6 reply fills it from the adapter's selection, so type 1 replies
     * that arrive earlier never start push control.
     */
    private String cloudDeviceUid = "";
    private String cloudDeviceName = "camera";
    /**
     * Created at field init so it already exists when initAction hands it to CloudDeviceManager.
     */
    private CloudResponseHandler responseHandler = new CloudResponseHandler();

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_select_devices;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        switchText = (TextView) findViewById(R.id.tv_switch);
        switchText.setOnClickListener(this);
        deviceListView = (ListView) findViewById(R.id.lv_devices);

        LinearLayout llFootBar = (LinearLayout) findViewById(R.id.ll_foot_bar);
        ImageView imgSelectAll = (ImageView) findViewById(R.id.img_select_all);
        cancelSelectText = (TextView) findViewById(R.id.tv_cancel_select);
        cancelSelectText.setOnClickListener(this);
    }

    @Override
    protected void initAction() {
        deviceAdapter = new CloudSelectDeviceAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        // Built once and reused by requestOpenCloudService; on timeout it only shows a toast and
        // leaves select mode and the captured uid as they are.
        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_responding_wait),
                new CamProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CamProgressDialog dialog, int progress) {
                        Toast.makeText(CloudSelectDevicesActivity.this, R.string.list_connection_timeout,
                                Toast.LENGTH_SHORT).show();

                    }
                });

        cloudDeviceManager = new CloudDeviceManager(this, responseHandler);
        // Must run after the adapter and manager exist; with no unknown devices, no request is
        // sent.
        queryUnknownStateDevices();

    }

    @Override
    public void onNetworkChange(int state) {
        // Only mobile and wifi count as connected; any other state shows a dialog whose OK closes
        // this screen, and the adapter marks its devices offline.
        switch (state) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIFI:
                break;
            default:
                showMessageDialog(getString(R.string.setting_open_cloud_fail_tips));
                deviceAdapter.deviceOffLine();
        }
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.tv_switch:
                // When the adapter's check fails, the switch does nothing and select mode is
                // unchanged.
                if (!deviceAdapter.checkDeviceCloudService()) {
                    return;
                }

                // Three cases: outside select mode the tap enters it; inside with nothing chosen
                // it leaves; inside with a choice it asks for confirmation. The same button does
                // all three because its label becomes OK while selecting.
                if (!selectMode) {
                    //进入选择模式，或未选择设备时退出选择模式
                    toggleSelectMode();
                } else if (TextUtils.isEmpty(deviceAdapter.getJoinCloudServiceDevices())) {
                    toggleSelectMode();
                } else {
                    //选择了准备开启云服务的设备， 则弹窗提示是否开启
                    showCloudOpenDialog();
                }
                break;
        }
    }

    public void showTipDialog(String msg) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.setting_cloud_have_free_tips_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The OK path is the only place cloudControlManager is created, and the type 7 handler calls
     * it later, so requestOpenCloudService must run after it.
     */
    private void showCloudOpenDialog() {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.setting_cloud_free_select_to_open_tips));
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cloudControlManager = new CloudControlManager(deviceAdapter.getJoinCloudServiceDevices(), CloudSelectDevicesActivity.this);
                SharedPreferences preferences = getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE);
                // The environment value comes from the FIRST_START_APP preferences and is 0 when
                // it was never stored.
                int cloudEvn = preferences.getInt(Constants.CLOUD_EVN, 0);
                cloudControlManager.setCloudDeviceState(cloudEvn);
                requestOpenCloudService();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.my_cancle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel also leaves select mode, so the switch returns to its normal label.
                toggleSelectMode();
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * 切换选择模式，选择模式下点击列表项可选择设备
     */
    private void toggleSelectMode() {
        selectMode = !selectMode;
        String toggleText = selectMode ? getString(R.string.addcamera_ok) : getString(R.string.setting_cloud_have_free_select_on_top);
        switchText.setText(toggleText);
        deviceAdapter.setModel(selectMode);
        // Rows respond to taps only in select mode; a null listener makes taps do nothing
        // otherwise.
        deviceListView.setOnItemClickListener(selectMode ? deviceAdapter : null);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * 查询处于未知状态的设备
     */
    private void queryUnknownStateDevices() {
        // One association request per unknown uid, sent one after another with no wait between
        // them.
        List<String> unknownUids = deviceAdapter.getUnkonwStateDevices();
        for (String uid : unknownUids) {
            cloudDeviceManager.selectDeviceAssociate(uid);
        }
    }

    /**
     * 申请开启云服务
     */
    private void requestOpenCloudService() {
        String devUid = deviceAdapter.getJoinCloudServiceDevices();
        cloudDeviceManager.deviceGetCloudService(devUid);
        // Progress stays up through the remaining steps; the failure branches in the handler hide
        // it, and so does any type 7 reply.
        progressDialog.showProgress(100000, 0x10022);
    }

    /**
     * 将设备添加到云服务
     */
    private void addDeviceToCloud(String devUid, String devName) {
        // A single attribute holding the display name, the main device type and a fixed vendor
        // tag; the device itself is sent with no further data.
        List<CloudDeviceAttribute> attrs = new ArrayList<>();
        attrs.add(new CloudDeviceAttribute(devName, CloudDeviceInfo.DeviceType.main.getDeviceType(), "nordavik"));
        CloudDeviceInfo camera = new CloudDeviceInfo(CloudDeviceInfo.DeviceType.main, devUid, attrs, null);
        cloudDeviceManager.addOrUpdateDevice(camera);
    }

    /**
     * 显示提示，确认后关闭界面
     */
    private void showMessageDialog(String msg) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing happens on OK, so the message stays readable until the user confirms.
                finish();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private class CloudResponseHandler extends CloudServiceResponseDelegate {
        @Override
        public void onResponse(List<CloudDeviceInfo> devices, int type, int responseCode) {
            // Only types 1 and 3 are acted on here; every reply, whatever its type, is logged at
            // the end.
            switch (type) {
                case 1:
                    if (responseCode == 200) {
                        for (int i = 0; i < devices.size(); i++) {
                            CloudDeviceInfo dev = devices.get(i);
                            // Each returned device is matched against the captured uid, and a
                            // match turns push control on for it. An empty uid skips every device.
                            if (!TextUtils.isEmpty(cloudDeviceUid) && cloudDeviceUid.equals(dev.uid)) {

                                cloudDeviceManager.cloudServicePushControl(true, cloudDeviceUid);
                            }
                        }
                    } else {
                        // On failure the progress is hidden and a toast shown, but select mode
                        // stays on.
                        if (progressDialog != null) {
                            progressDialog.hideProgress();
                        }
                        ToastUtils.showShort(CloudSelectDevicesActivity.this, getString(R.string.setting_open_cloud_fail_tips));
                    }
                    break;
                case 3:

                    // The list is replaced first and then queried again, so unknown devices in the
                    // new data also get a bind request.
                    deviceAdapter.updateData(devices);
                    queryUnknownStateDevices();
                    break;
            }
            L.i("CloudService", "responseCode = " + responseCode);
        }

        @Override
        public void cloudBindInfoOnResponse(int type, int responseCode, CloudDeviceBindInfo bindInfo) {
            if (type == 5) {
                String need = bindInfo.uid;
                if (bindInfo.code == 200) {
                    // A device counts as bound when account_id is non-empty.
                    Boolean isBind = !TextUtils.isEmpty(bindInfo.account_id);
                    String accountId = CloudLoginRegister.getAccountInfo(CloudSelectDevicesActivity.this, "ACCOUNT_ID");
                    // True only when the device is bound and its account_id contains the account
                    // id stored for this user.
                    boolean isOther = isBind && bindInfo.account_id.contains(accountId);
                    String binderUid = isBind ? bindInfo.account_id : "";
                    // The outer responseCode goes to the adapter here, whereas the not-found
                    // branch passes bindInfo.code.
                    deviceAdapter.setDeviceState(need, isBind, isOther, binderUid, responseCode, bindInfo.email);
                } else if (bindInfo.code == 404001 || bindInfo.code == 404) {
                    deviceAdapter.setDeviceState(need, false, false, null, bindInfo.code, bindInfo.email);

                }
            }
        }

        @Override
        public void cloudServiceAccessOnResponse(CloudDeviceAction action, int type, int responseCode) {
            switch (type) {
                case 7:
                    if (responseCode == 200) {
                        boolean isOpen = false;
                        // The first motion_event attribute decides; Boolean.valueOf gives true
                        // only for "true" in any letter case, so a missing or other value counts
                        // as off.
                        if (action.attributes != null) {
                            for (int i = 0; i < action.attributes.size(); i++) {
                                if (action.attributes.get(i).name.equals("motion_event")) {
                                    isOpen = Boolean.valueOf(action.attributes.get(i).value);
                                    break;
                                }
                            }
                        }
                        // A 200 reply with motion_event off does nothing beyond hiding the
                        // progress: no toast, and select mode stays on.
                        if (isOpen) {
                            //云服务开启
                            if (deviceAdapter != null) {
                                deviceAdapter.updateCloudServiceState();
                                toggleSelectMode();
                            }
                            ToastUtils.showShort(CloudSelectDevicesActivity.this, String.format(getString(R.string.setting_open_cloud_success_tips), cloudDeviceUid, cloudDeviceName));
                            // cloudControlManager was created when the open dialog was confirmed,
                            // which is the only path that leads to this reply.
                            cloudControlManager.letDeviceUpdateCloudInfo();
                        }
                    } else {
                        ToastUtils.showShort(CloudSelectDevicesActivity.this, getString(R.string.setting_open_cloud_fail_tips));
                    }
                    // Hidden for every type 7 reply, whether it succeeded or failed.
                    if (progressDialog != null) {
                        progressDialog.hideProgress();
                    }
                    break;
            }
        }

        @Override
        public void onResponse(int type, int responseCode) {
            if (type == 6) {

                // Captured here so the type 1 match and the success toast later use the same
                // device.
                cloudDeviceUid = deviceAdapter.getJoinCloudServiceDevices();
                cloudDeviceName = deviceAdapter.getJoinCloudServiceDevicesName();
                // 200, 403002 and 403 all go on to register the device with progress still
                // showing; for example, a 403 reply still reaches addDeviceToCloud.
                if (responseCode == 200 || responseCode == 403002
                        || responseCode == 403) {
                    //添加设备信息到云服务
                    addDeviceToCloud(cloudDeviceUid, cloudDeviceName);
                } else if (responseCode == 401002) {
                    //登录信息失效，重新登录
                    toggleSelectMode();
                    // An expired login leaves select mode, hides progress, logs out and opens the
                    // login screen; the return skips the log line below.
                    if (progressDialog != null) {
                        progressDialog.hideProgress();
                    }
                    CloudLoginRegister loginRegister = new CloudLoginRegister(CloudSelectDevicesActivity.this);
                    loginRegister.exitLogin();
                    ToastUtils.showLong(CloudSelectDevicesActivity.this, R.string.setting_cloud_refresh_login_info);
                    startActivity(new Intent(CloudSelectDevicesActivity.this, CloudLoginActivity.class));
                    finish();
                    return;
                } else {
                    // Any other code leaves select mode and hides progress, so the user can pick
                    // again.
                    toggleSelectMode();
                    if (progressDialog != null) {
                        progressDialog.hideProgress();
                    }
                    ToastUtils.showShort(CloudSelectDevicesActivity.this, getString(R.string.setting_open_cloud_fail_tips));
                }
            }
            L.i("CloudService", "responseCode = " + responseCode);

        }
    }
}
