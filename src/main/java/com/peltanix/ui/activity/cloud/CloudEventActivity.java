/*
 * Shows one camera's cloud-recorded events grouped by day, after a chain of checks against the
 * cloud service. initAction checks the login and then asks who the camera is bound to. A matching
 * account leads to the device list, a listed uid leads to requestGroupEvents, and the grouped
 * reply fills the adapter one day row at a time. Replies from both managers arrive through the one
 * CloudResponseHandler, so each step starts the next from its callback. Each failure ends in
 * showAlertDialog, whose action code chooses between retrying the group request and leaving for
 * the cloud main screen.
 */
package com.peltanix.ui.activity.cloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudEventManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceBindInfo;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.bean.CloudGroupEvent;
import com.nordavik.Library.cloud.bean.CloudGroupEventDate;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.adapter.cloud.CloudEventAdapter;
import com.peltanix.ui.bean.CloudEventBean;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;

import io.zendavel.joylite.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 描述：云录像回放事件列表
 */
public class CloudEventActivity extends BaseActivity {
    private ListView listView;
    private View emptyView;
    private CloudEventAdapter eventAdapter;
    private String uid;// 摄像机的UID
    /**
     * Offset text such as "GMT+08:00". requestGroupEvents strips the prefix in place, so after the
     * first call it holds only the number part.
     */
    private String timeZone;
    private CloudDeviceManager deviceManager;
    private CloudEventManager eventManager;
    private CloudLoginRegister loginRegister;
    private CamProgressDialog progressDialog;
    /**
     * deviceManager and eventManager share this handler, so a reply from either lands here and is
     * told apart by its callback and request type.
     */
    private CloudResponseHandler responseHandler = new CloudResponseHandler();

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        emptyView = findViewById(R.id.empty_ll);
        findViewById(R.id.ll_right_option).setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.listView_cloud_event);
    }

    @Override
    protected void getParams(Bundle bundle) {
        // With no extras, uid and timeZone stay null.
        if (null == bundle) {
            return;
        }
        int index = bundle.getInt("index");
        timeZone = bundle.getString("TIME_ZONE");
        List<MyCamera> devices = DeviceManager.getDeviceManager()
                .getDevices();
        // The index is a position in DeviceManager's current camera list and must be in range, or
        // get throws.
        uid = devices.get(index).getUID();
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_event;
    }

    @Override
    protected void initAction() {
        deviceManager = new CloudDeviceManager(this, responseHandler);
        eventManager = new CloudEventManager(this, responseHandler);
        eventAdapter = new CloudEventAdapter(this, this);
        listView.setAdapter(eventAdapter);
        listView.setEmptyView(emptyView);

        // 首先检查是否登录
        loginRegister = new CloudLoginRegister(this);
        // When the user is not logged in, no request is sent and progressDialog is never created.
        // The dialog's OK opens the cloud main screen and its cancel just closes this one.
        if (!loginRegister.checkBeforeLogin()) {
            showAlertDialog(getString(R.string.setting_cloud_please_login_tips), 0);
            return;
        }
        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_responding_wait),
                new CamProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CamProgressDialog progressDialog, int collectNumbers) {
                    }
                });
        // The first request goes out only for network status 0 or 1. For any other status nothing
        // is requested and the list stays on its empty view.
        if (NetUtils.getNetworkStatus(this) == 1
                || NetUtils.getNetworkStatus(this) == 0) {
            // Starts the chain; the reply arrives in cloudBindInfoOnResponse.
            deviceManager.selectDeviceAssociate(uid);
            progressDialog.showProgress(100 * 1000, 65570);
        }
    }

    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.rl_inner_content:
                // The row's tag is read as its index into the adapter's bean list.
                int index = (int) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putInt("INDEX", index);
                bundle.putString("UID", uid);
                // CloudEventInfoActivity parses TIME_STAMP with the pattern yy-MM-dd and uses
                // TOTAL to stop paging once that many events are shown.
                bundle.putString("TIME_STAMP", eventAdapter.getCloudEventBeanList().get(index).strDate);
                bundle.putInt("TOTAL", eventAdapter.getCloudEventBeanList().get(index).strCount);
                startActivity(CloudEventInfoActivity.class, bundle);
                break;
        }
    }

    /**
     * Runs after each bean is appended, so it works only on the newest entry. With no image id it
     * does nothing, and with a cached file it just refreshes the list. Otherwise it downloads to
     * the bean's image path, and cloudResourceOnResponse refreshes the list when the file arrives.
     */
    public void requestEventImage() {
        List<CloudEventBean> cloudEventBeanList = eventAdapter.getCloudEventBeanList();
        if (cloudEventBeanList.size() == 0) {
            return;
        }
        final CloudEventBean eventBean = cloudEventBeanList.get(cloudEventBeanList.size() - 1);
        if (TextUtils.isEmpty(eventBean.imageResourceID)) {
            return;
        }
        L.i("ImagePath", eventBean.getImagePath().toString());
        if (eventBean.getImagePath().exists()) {
            eventAdapter.notifyDataSetChanged();
            L.i("ImagePath", "文件已存在");
        } else {
            eventManager.getCloudDeviceEventResource(uid, eventBean.eventID, eventBean.imageResourceID, eventBean.getImagePath());
        }
    }

    /**
     * Action 4 makes OK retry the group request, and every other action (0 to 3 here) makes OK
     * leave for the cloud main screen. Cancel closes this screen in all cases.
     */
    private void showAlertDialog(String tip, final int action) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(tip);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(action == 4){
                    requestGroupEvents();
                }else{
                    finish();
                    startActivity(CloudMainActivity.class);
                }
            }
        });

        builder.setNegativeButton(R.string.my_cancle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Splits the offset into hours and minutes. "GMT+08:00" becomes "08:00", giving h = 8 and m =
     * 0. "GMT-05:30" becomes "-05:30", giving h = -5 and m = 30. "GMT+8" gives h = 8 and m = 0.
     * Text that is not numeric after stripping makes Integer.valueOf throw NumberFormatException.
     */
    private void requestGroupEvents() {
        //将时区转化为整数。如+X或-X
        if(timeZone.contains("GMT+")){
            // The strip is done in place, so a retry through dialog action 4 sees "08:00" again,
            // which neither replace changes.
            timeZone = timeZone.replace("GMT+","");
        }else{
            timeZone = timeZone.replace("GMT","");
        }
        int h;
        int m = 0;
        //判断是否有冒号
        if(timeZone.contains(":")){
            h = Integer.valueOf(timeZone.split(":")[0]);
        }else{
            h = Integer.valueOf(timeZone);
        }
        if(timeZone.contains(":")){
            m = Integer.valueOf(timeZone.split(":")[1]);
        }
        // The reply lands in cloudEventOnResponse, which closes the progress dialog.
        eventManager.getCloudGroupEvents(uid , h , m);
        progressDialog.showProgress(100 * 1000, 65570);
    }

    /**
     * 请求信息的Response回调
     */
    private class CloudResponseHandler extends CloudServiceResponseDelegate {
        /**
         * Reply to the getCloudDeviceList call made from cloudBindInfoOnResponse. The camera goes
         * on to the group request only if its uid appears in the returned list; a miss shows the
         * enable tip with action 3.
         */
        @Override
        public void onResponse(List<CloudDeviceInfo> deviceInfos, int requestType, int responseCode) {
            //登录信息失效,退出登录并重新登录
            if (responseCode == 401002) {
                CloudLoginRegister loginRegister = new CloudLoginRegister(CloudEventActivity.this);
                loginRegister.exitLogin();
                ToastUtils.showLong(CloudEventActivity.this, R.string.setting_cloud_refresh_login_info);
                startActivity(new Intent(CloudEventActivity.this, CloudLoginActivity.class));
                finish();
                return;
            }

            boolean isFound = false;
            for (int i = 0; i < deviceInfos.size(); i++) {
                if (uid.equals(deviceInfos.get(i).uid)) {
                    //默认支持最近24小时内的录像
                    long endTimestamp = System.currentTimeMillis();
                    // 24 hours in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000, and the window
                    // is logged in seconds.
                    long beginTimestamp = endTimestamp - 24 * 60 * 60 * 1000;
                    Log.i("CloudService", "begin = " + beginTimestamp / 1000 + ", end = " + endTimestamp / 1000);
                    isFound = true;
                    // The break means only the first matching device triggers the group request.
                    requestGroupEvents();
                    break;
                }
            }
            if (!isFound) {
                showAlertDialog(getString(R.string.setting_cloud_recoder_open_tips), 3);
            }
        }

        @Override
        public void cloudBindInfoOnResponse(int requestType, int responseCode, CloudDeviceBindInfo bindInfo) {
            // Reply to selectDeviceAssociate; other codes or request types are ignored here. An
            // empty account id shows the enable tip (action 1). An id other than the stored
            // ACCOUNT_ID shows the binding message with the owner's email (action 2). Only a match
            // goes on to the device list.
            if (responseCode == 200 && requestType == 5) {
                String currentUserId = CloudLoginRegister.getAccountInfo(CloudEventActivity.this, "ACCOUNT_ID");
                String accountId = bindInfo.account_id;
                Log.d("BUG-462", "responseCode = " + responseCode + ", account_id = " + accountId);
                Log.d("BUG-462", "email = " + bindInfo.email + ", type = " + bindInfo.type);
                Log.d("BUG-462", "username = " + bindInfo.username + ", uid = " + bindInfo.uid + ",code = " + bindInfo.code);
                if (TextUtils.isEmpty(accountId)) {
                    showAlertDialog(getString(R.string.setting_cloud_recoder_open_tips), 1);
                    return;
                }
                if (accountId.equals(currentUserId)) {
                    deviceManager.getCloudDeviceList();
                    progressDialog.showProgress(100 * 1000, 65570);
                } else {
                    showAlertDialog(String.format(getString(R.string.setting_select_cloud_Device_Associate),bindInfo.email), 2);
                }
            }
        }


        @Override
        public void cloudEventOnResponse(CloudGroupEvent groupEvent, int requestType, int responseCode) {
            // Closed before the outcome is checked, so it comes down on success and failure alike.
            progressDialog.hideProgress();
            // A non-200 code, a null event or a request type other than 8 offers a retry via
            // action 4.
            if (responseCode == 200 && groupEvent != null && requestType == 8) {
                // Only the first month is read; with no months the list stays empty.
                if (groupEvent.months.isEmpty()) {
                    eventAdapter.notifyDataSetChanged();
                    return;
                }
                List<CloudGroupEventDate> categories = groupEvent.months.get(0).dates;
                for (int i = 0;i < categories.size(); i++){
                    CloudGroupEventDate eventOnDay = categories.get(i);
                    String href = eventOnDay.href;
                    String eventID = "";
                    String imageResourceID = "";
                    if(!(TextUtils.isEmpty(href))){
                        // For example, a href of "/events/E1/resources/R1" gives eventID "E1" and
                        // imageResourceID "R1". A non-empty href missing either marker makes the
                        // [1] index throw ArrayIndexOutOfBoundsException.
                        eventID = href.replace("\"","").split("/events/")[1].split("/resources/")[0];
                        imageResourceID = href.replace("\"","").split("/resources/")[1];
                    }

                    long timeStamp = 0l;
                    try {
                        // The day is read in the device's default time zone and stored in seconds.
                        // An unparsable date leaves the stamp at 0.
                        timeStamp =   new SimpleDateFormat("yyyyMMdd").parse(eventOnDay.date).getTime() / 1000 ;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    CloudEventBean e = new CloudEventBean(uid, String.valueOf(timeStamp), eventID);
                    e.imageResourceID = imageResourceID;
                    e.strCount = Integer.valueOf(eventOnDay.total);
                    eventAdapter.getCloudEventBeanList().add(e);
                    // requestEventImage reads the list's last entry, so calling it right after the
                    // add targets exactly this bean.
                    requestEventImage();
                }
                eventAdapter.notifyDataSetChanged();
            } else {
                showAlertDialog(getString(R.string.setting_refresh_cloud_list_tips), 4);
            }
        }

        @Override
        public void cloudResourceOnResponse(File resource, int requestType, int responseCode) {
            // Whatever file arrived, the list is simply redrawn.
            eventAdapter.notifyDataSetChanged();
        }
    }
}
