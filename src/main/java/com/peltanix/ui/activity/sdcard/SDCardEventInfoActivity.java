/*
 * Shows the events recorded on one chosen date as a grid, newest first, and asks for more events
 * in pages of 12 when the grid is scrolled to the bottom. Tapping an event opens the recording
 * screen at that event's time. initAction starts a 10-second progress dialog, registers
 * deviceListener and sends query 48 from midnight of the chosen date. deviceListener reads the
 * device info again and posts a code. handleMessage then replaces the list, marks the end of the
 * data, or shows the no-SD-card popup. ScrollListener asks for the next page from the end time
 * given in the device info, until reachedEnd is set.
 */
package com.peltanix.ui.activity.sdcard;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.model.SDayEventInfo;
import com.nordavik.Library.util.SDateTime;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.adapter.sdcard.SDCardEventInfoAdapter;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 说明：根据选中日期显示SD卡事件信息
 */
public class SDCardEventInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private GridView eventGridView;
    private CamProgressDialog progressDialog;
    private PerfectPopupWindow popupWindow;
    private ControlManager controlManager;
    private DevBasicInfo devBasicInfo;
    private SDCardEventInfoAdapter eventInfoAdapter;
    /**
     * Replaced, not added to, each time 65561 arrives. onItemClick indexes it by grid position, so
     * it must be in the same order as the adapter's list.
     */
    private List<SDayEventInfo> eventInfoList = new ArrayList<>();
    private ScrollListener scrollListener = new ScrollListener();

    private String camUid = "";
    private int batteryChannel = 0;
    private String selectedDate = "";
    /**
     * Set once a reply reports zero files; after that, scrolling sends no more page requests.
     * Nothing here sets it back to false.
     */
    private boolean reachedEnd = false;
    /**
     * Number of events asked for in each query 48.
     */
    private int pageSize = 12;

    @Override
    protected int bindLayout() {
        return R.layout.activity_sdcard_event_info;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.rl_title_bar).setOnClickListener(this);
        eventGridView = findViewById(R.id.gv_event);
        eventGridView.setOnItemClickListener(this);
        eventGridView.setOnScrollListener(scrollListener);
    }

    @Override
    protected void getParams(Bundle bundle) {
       if (bundle == null) return;

        camUid = bundle.getString("cam_uid");
        // The call has no default, so a missing channel reads as 0.
        batteryChannel = bundle.getInt("battery_cam_channel");
        selectedDate = bundle.getString("SELECT_DATE");

        controlManager = ControlManager.getControlManager();
        if (controlManager == null)
            controlManager = new ControlManager(camUid, this);
        devBasicInfo = controlManager.prepareDevice();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what){
            // 查询成功
            case 65561:
                hideProgressDialog();
                // Each reply replaces the whole list with sDayEventList. Whether earlier pages
                // stay in view depends on what that list holds.
                eventInfoList = new ArrayList<>(devBasicInfo.sDayEventList);
                sortByTime();
                eventInfoAdapter.updateList(eventInfoList);
                break;

            // 没有更多数据
            case 65558:
                hideProgressDialog();
                reachedEnd = true;
                break;

            // 无SD卡
            case 65568:
                hideProgressDialog();
                showNoSdcardPopup();
                break;

            default:
                break;

        }
    }

    @Override
    protected void initAction() {
        // The adapter starts with the empty initial list; later results reach it through
        // updateList.
        eventInfoAdapter = new SDCardEventInfoAdapter(eventInfoList,this);
        eventGridView.setAdapter(eventInfoAdapter);

        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_responding_wait), new CamProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(CamProgressDialog progressDialog, int timeOutCnt) {
                mHandler.sendEmptyMessage(65569);
            }
        });
        // 10000 ms; when the time runs out the callback above posts 65569.
        progressDialog.showProgress(10000L, 65569);

        // The listener is registered before query 48 is sent, which starts from midnight of
        // selectedDate.
        controlManager.setSetDeviceListen(deviceListener);
        // 查询选中日期的事件列表
        controlManager.controlFunction(48,batteryChannel,pageSize,toSDateTime(selectedDate));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("cam_uid",camUid);
        bundle.putInt("battery_cam_channel",batteryChannel);
        // Passes the tapped event's time in milliseconds to the recording screen.
        bundle.putLong("clickItemTimestamp",eventInfoList.get(position).getTimeInMillis());
        startActivity(SDCardEventRecordActivity.class,bundle);
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()){
            case R.id.img_title_back:
                finish();
                break;

            case R.id.txt_sure_ok:
                dismissPopupWindow();
                // Confirming the no-SD-card popup closes this screen directly.
                finish();
                break;

            default:
                break;
        }
    }

    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private ControlManager.ISetDeviceListen deviceListener = new ControlManager.ISetDeviceListen() {

        @Override
        public void setDevice(int type, boolean bState) {
            // Same order as the date screen: the SD card flag wins first, then fileNum 0 means no
            // more data. For example, flagSDCard 0 with fileNum 0 posts 65558; any other fileNum
            // posts 65561.
            if (type == 48) {
                devBasicInfo = controlManager.prepareDevice();

                if (devBasicInfo.flagSDCard == 1){
                    mHandler.sendEmptyMessage(65568);
                }else if (devBasicInfo.fileNum == 0){
                    mHandler.sendEmptyMessage(65558);
                }else {
                    mHandler.sendEmptyMessage(65561);
                }
            }
        }

        @Override
        public void setDevice(int cmd, boolean bState, FuncFlagBean.FuncFlag flag) {

        }
    };

    /** 隐藏ProgressDialog
     * */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hideProgress();
        }
    }

    /** 显示SD卡不存在提示信息
     * */
    private void showNoSdcardPopup() {
        View contentNoSdcard = LayoutInflater.from(this).inflate(R.layout.popupwindow_no_sdcard_hint, null);
        TextView txtOk = contentNoSdcard.findViewById(R.id.txt_sure_ok);
        popupWindow = new PerfectPopupWindow(contentNoSdcard, mScreenRealWidth, mScreenRealHeight);
        txtOk.setOnClickListener(this);
        popupWindow.setTouchOutsideDismiss(false);

        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_sdcard_event_info, null);
        // 设置菜单显示的位置
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // 设置背景颜色变暗
        WindowManager.LayoutParams ll = this.getWindow().getAttributes();
        ll.alpha = 0.6f;
        getWindow().setAttributes(ll);

        // 设置关闭监听
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams ll = SDCardEventInfoActivity.this.getWindow().getAttributes();
                ll.alpha = 1f;
                getWindow().setAttributes(ll);
            }
        });
    }

    /** 将"年-月-日"格式的日期转换为当天零点的SDateTime
     * */
    private SDateTime toSDateTime(String selectedDate) {
        SDateTime selectedDateTime = new SDateTime();
        // Expects three numeric parts joined by "-". An empty array comes only from a string made
        // of dashes, and then the default SDateTime is returned. Fewer than three parts would fail
        // on the index reads below.
        String[] times = selectedDate.split("-");
        if (times.length == 0)
            return selectedDateTime;

        short year = Short.parseShort(times[0]);
        // Month and day are parsed as bytes, so each part must be between -128 and 127.
        byte month = Byte.parseByte(times[1]);
        byte day = Byte.parseByte(times[2]);

        selectedDateTime.year = year;
        selectedDateTime.month = month;
        selectedDateTime.day = day;
        // Time is set to 00:00:00, so the query covers the chosen day from its start.
        selectedDateTime.hour = 0;
        selectedDateTime.minute = 0;
        selectedDateTime.second = 0;

        return selectedDateTime;
    }

    /** 滑动到底部时加载下一页
     * */
    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // Asks for more only when scrolling has stopped and the last item is visible.
            if (i == SCROLL_STATE_IDLE && (absListView.getLastVisiblePosition() == absListView.getCount() - 1)) {
                if(reachedEnd) return;
                // The next page starts from the end time of the previous reply, kept at index 1 of
                // startEndTime.
                SDateTime recordEndTime = devBasicInfo.startEndTime[1];
                controlManager.controlFunction(48,batteryChannel,pageSize,recordEndTime);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    }

    private void sortByTime(){
        Collections.sort(eventInfoList, new Comparator<SDayEventInfo>() {
            @Override
            public int compare(SDayEventInfo lhs, SDayEventInfo rhs) {
                // Reverses the comparison of getDateTime values, so later events come first.
                return rhs.getDateTime().compareTo(lhs.getDateTime());
            }
        });
    }
}
