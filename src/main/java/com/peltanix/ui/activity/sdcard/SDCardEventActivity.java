/*
 * Shows the dates on which a camera's SD card holds recordings, newest first, and opens the event
 * list for a date when its row is tapped. getParams finds the camera UID, takes the shared
 * ControlManager or builds one, and keeps its device info. initAction then sets up the list,
 * starts a 15-second progress dialog, registers deviceListen and sends query 47. When the reply
 * arrives, deviceListen reads the device info again and posts one message code to mHandler.
 * handleMessage hides the dialog and then fills the list, shows a toast, or shows the no-SD-card
 * popup.
 */
package com.peltanix.ui.activity.sdcard;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.model.SDayRecordInfo;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.adapter.sdcard.SDCardEventAdapter;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * SD卡事件日期列表
 */
public class SDCardEventActivity extends BaseActivity {
    /**
     * Camera UID, sent on to the per-date screen together with the chosen date.
     */
    private String camUid;
    /**
     * Channel sent with every query; it is 0 when the bundle does not carry it.
     */
    private int batteryChannel;
    private ListView listView;
    private View emptyView;
    private SDCardEventAdapter eventAdapter;
    private CamProgressDialog progressDialog;
    private PerfectPopupWindow popupWindow;

    private ControlManager controlManager;
    private DevBasicInfo devBasicInfo;

    /**
     * Sorted copy of the dates, newest first. onSingleClick uses a row's tag as an index into this
     * list, so its order must match what the adapter was given.
     */
    private List<SDayRecordInfo> dayRecords = new ArrayList<>();

    @Override
    protected int bindLayout() {
        return R.layout.activity_sdcard_event;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.rl_title_bar).setOnClickListener(this);
        emptyView = findViewById(R.id.empty_ll);
        findViewById(R.id.ll_right_option).setVisibility(View.INVISIBLE);

        listView = findViewById(R.id.listView_cloud_event);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) return;

        // -1 means no index was passed, and the UID then comes from the "cam_uid" extra instead.
        int deviceIndex = bundle.getInt("index",-1);
        if (deviceIndex != -1){
            // The index points into DeviceManager's device list, so a stale index would throw
            // here.
            camUid = DeviceManager.getDeviceManager().getDevices().get(deviceIndex).getUID();
        }else {
            camUid = bundle.getString("cam_uid");
        }

        batteryChannel = bundle.getInt("battery_cam_channel",0);

        controlManager = ControlManager.getControlManager();
        // Reuses the shared manager when one exists; otherwise it creates one bound to this
        // camera's UID.
        if (controlManager == null)
            controlManager = new ControlManager(camUid, this);
        // This first snapshot is replaced in deviceListen each time a reply arrives.
        devBasicInfo = controlManager.prepareDevice();
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes come from deviceListen (65560, 65561, 65568) and from the progress dialog's
        // timeout callback (65569).
        switch (msg.what){
            // 无录像
            case 65560:
                 hideProgressDialog();
                 ToastUtils.showShort(this,R.string.list_finding_no_record);
                break;

            // 查询成功
            case 65561:
                 hideProgressDialog();
                 // Works on a copy, so sorting does not reorder the manager's own list.
                 dayRecords = new ArrayList<>(devBasicInfo.sDayRecordList);
                 sortByDate();
                 updateAdapterList();
                break;

            // 无SD卡
            case 65568:
                 hideProgressDialog();
                 showNoSdcardPopup();
                break;

            // 超时
            case 65569:
                 hideProgressDialog();
                // On timeout only the dialog is hidden; the list keeps whatever it showed before.
                break;

            default:
                break;
        }
    }

    @Override
    protected void initAction() {
        eventAdapter = new SDCardEventAdapter(this,this);
        listView.setAdapter(eventAdapter);
        // The empty view shows while the adapter has no rows, for example after no records are
        // found or after a timeout.
        listView.setEmptyView(emptyView);

        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_responding_wait), new CamProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(CamProgressDialog progressDialog, int timeOutCnt) {
                mHandler.sendEmptyMessage(65569);
            }
        });
        // 15000 ms; when the time runs out the callback above posts 65569.
        progressDialog.showProgress(15000L, 65569);

        // Registered before the query is sent, so the type-47 reply reaches this screen's
        // listener.
        controlManager.setSetDeviceListen(deviceListen);
        // 查询有录像的日期列表
        controlManager.controlFunction(47,batteryChannel);
    }

    /**
     * Checks the SD card flag first and the day count second. So flagSDCard 1 with dayNum 3 still
     * posts 65568, and flagSDCard 0 with dayNum 0 posts 65560.
     */
    private ControlManager.ISetDeviceListen deviceListen = new ControlManager.ISetDeviceListen() {

        @Override
        public void setDevice(int type, boolean bState) {
            if (type == 47) {
            devBasicInfo = controlManager.prepareDevice();
            if (devBasicInfo.flagSDCard == 1) {
                mHandler.sendEmptyMessage(65568);
            } else if(devBasicInfo.dayNum <= 0 ) {
                mHandler.sendEmptyMessage(65560);
            } else {
                mHandler.sendEmptyMessage(65561);
            }
           }
        }

        @Override
        public void setDevice(int type, boolean bState, FuncFlagBean.FuncFlag flag) {

        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Cleared when leaving, before the screen below registers its own listener on resume.
        if (isFinishing() && controlManager != null) {
            controlManager.setSetDeviceListen(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the sorted date records once the screen is destroyed.
        dayRecords.clear();
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()){
            case R.id.rl_inner_content:
                // The row's tag holds its position, which indexes dayRecords.
                int index = (int) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("SELECT_DATE",dayRecords.get(index).getDate());
                bundle.putString("cam_uid",camUid);
                bundle.putInt("battery_cam_channel",batteryChannel);
                startActivity(SDCardEventInfoActivity.class,bundle);
                break;

            case R.id.img_title_back:
                finish();
                break;

            case R.id.txt_sure_ok:
                dismissPopupWindow();
                // After the popup closes, the screen is left the same way as a back press.
                onBackPressed();
                break;

            default:
                break;
        }
    }

    private void dismissPopupWindow() {
        // The guard makes repeated calls harmless, and clearing the field means the next popup is
        // built from scratch.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /** 隐藏ProgressDialog
     * */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hideProgress();
        }
    }

    /** 更新adapter列表
     * */
    private void updateAdapterList() {
        // An empty list returns early and leaves the adapter as it is.
        if(dayRecords.size() <= 0) return;
        if(eventAdapter != null) {
            eventAdapter.setSDCardDayList(dayRecords);
            eventAdapter.notifyDataSetChanged();
        }
    }

    /** 显示SD卡不存在提示信息
     * */
    private void showNoSdcardPopup() {
        View contentNoSdcard = LayoutInflater.from(this).inflate(R.layout.popupwindow_no_sdcard_hint, null);
        TextView txtOk =  contentNoSdcard.findViewById(R.id.txt_sure_ok);
        // The popup covers the full real screen size, and touching outside it does not close it.
        popupWindow = new PerfectPopupWindow(contentNoSdcard, mScreenRealWidth, mScreenRealHeight);
        txtOk.setOnClickListener(this);
        popupWindow.setTouchOutsideDismiss(false);

        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_sdcard_event, null);
        // 设置菜单显示的位置
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // 设置背景颜色变暗
        WindowManager.LayoutParams ll = this.getWindow().getAttributes();
        // Dims this window to 60% while the popup shows; the dismiss listener sets it back to 1.
        ll.alpha = 0.6f;
        getWindow().setAttributes(ll);

        // 设置关闭监听
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams ll = SDCardEventActivity.this.getWindow().getAttributes();
                ll.alpha = 1f;
                getWindow().setAttributes(ll);
            }
        });
    }

    /** 按日期逆序排列
      */
    private void sortByDate() {
        Collections.sort(dayRecords, new Comparator<SDayRecordInfo>() {
            @Override
            public int compare(SDayRecordInfo lhs, SDayRecordInfo rhs) {
                // Reverses String.compareTo, so a date sorts newest first only when every date
                // string has the same zero-padded width.
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });
    }
}
