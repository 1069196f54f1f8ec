/*
 * Shows the battery cameras bound to one host device and sends taps on each row to live view,
 * settings, event playback, arming or pairing. Results from the ControlManager arrive on
 * setDeviceListener, which mostly just posts message codes to mHandler. handleMessage then
 * re-reads the device snapshot with prepareDevice, copies fields into batteryList, saves the list
 * through BatteryUtil and refreshes the adapter. On every resume the list is loaded from local
 * storage and a 30-second Timer polls battery level, connection state and supply type. A delayed
 * 65648 message marks every entry offline if no connection-state reply arrives first. The
 * controlManager, camUid and devInfo set in getParams are needed by every later step.
 */
package com.peltanix.ui.activity.battery;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tutk.TPNS.PushControl;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.MediaActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.activity.sdcard.SDCardEventActivity;
import com.peltanix.ui.adapter.BatteryListAdapter;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.utils.BatteryUtil;
import com.peltanix.utils.Constants;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备列表展示页面
 */
public class BatteryListActivity extends BaseActivity
{
    private ListView listBattery;
    private ImageButton addDevButton;
    private ControlManager controlManager;
    private String camUid;
    private DevBasicInfo devInfo;
    private List<BatteryLocalInfo> batteryList = new ArrayList<>();
    /**
     * Channels are 1-based. The per-channel arrays in DevBasicInfo are read at channel - 1, so
     * channel 1 reads element 0.
     */
    private int batteryCamChannel;
    private CamProgressDialog progressDialog;
    private BatteryListAdapter adapter;
    private Timer timer;
    /**
     * Stays -1 when the page was opened with a cam_uid extra instead of a list index. Back
     * navigation and the wake-result extras depend on this.
     */
    private int cameraIndex = -1;
    /**
     * Set when 65648 has marked all entries offline, and cleared when a 65649 reply arrives. While
     * it is true, the timer stops re-arming the offline timeout.
     */
    private boolean offlineMarked = false;
    private boolean hasCloudService = false;
    private int selectedIndex = 0;

    /**
     * Holds the arming state read when the arm button was tapped. On a flag-2 success the opposite
     * value is written.
     */
    boolean armed = false;
    /**
     * Starts at -1, so the first tap on any row resets the adapter's selection state.
     */
    private int lastSelectedIndex = -1;

    /**
     * Flags 2 and 27 act here directly. Every other handled flag only posts a message for
     * handleMessage.
     */
    private ControlManager.ISetDeviceListen setDeviceListener = new ControlManager.ISetDeviceListen()
    {
        @Override
        public void setDevice(int flag, boolean isSuccess)
        {
            switch (flag)
            {
                // Flag 2 answers the arming request from ly_onekey_arming. On success the flipped
                // state is applied, 65606 re-reads inOutDoor and 65620 shows the success toast. A
                // failure does nothing.
                case 2:
                    if (isSuccess)
                    {
                        //控制业务属性
                        controlManager.adjustParameter(2, !armed);
                        mHandler.sendEmptyMessage(65606);
                        mHandler.sendEmptyMessage(65620);
                    }
                    break;
                case 0:
                    mHandler.sendEmptyMessage(65606);
                    break;
                //网络唤醒门铃结果
                case 27:
                    if (isSuccess)
                    {
                        Bundle bundle = new Bundle();
                        if (cameraIndex != -1)
                        {
                            bundle.putInt("index", cameraIndex);
                        }
                        bundle.putString("cam_uid", camUid);
                        bundle.putInt("battery_cam_channel", batteryCamChannel);
                        bundle.putInt("BATTERY_LEVEL", devInfo.batteryLevel[batteryCamChannel - 1]);
                        bundle.putInt("SUPPLY_TYPE", devInfo.supplyType[batteryCamChannel - 1]);
                        startActivity(MediaActivity.class, bundle);
                    }
                    else
                    {
                        // Failure goes through the same 65570 path as the progress dialog's
                        // timeout.
                        mHandler.sendEmptyMessage(65570);
                    }
                    hideProgressDialog();
                    break;
                case 34:
                    if (isSuccess)
                    {
                        mHandler.sendEmptyMessage(65649);
                    }
                    break;
                // Posted whether or not the request succeeded, so handleMessage always rebuilds
                // the list from the latest snapshot.
                case 30:
                    mHandler.sendEmptyMessage(65638);
                    break;
                case 35:
                    if (isSuccess)
                    {
                        mHandler.sendEmptyMessage(65650);
                    }
                    break;
                case 28:
                    if (isSuccess)
                    {
                        mHandler.sendEmptyMessage(65651);
                    }
                    break;
            }

        }

        @Override
        public void setDevice(int i, boolean b, FuncFlagBean.FuncFlag funcFlag)
        {

        }
    };

    @Override
    protected void getParams(Bundle bundle)
    {

        // With no extras, every field stays at its default.
        if (bundle == null)
        {
            return;
        }
        DeviceManager deviceManager = DeviceManager.getDeviceManager();
        cameraIndex = bundle.getInt("index", -1);
        hasCloudService = bundle.getBoolean("hasCloudService");
        // The UID comes from the DeviceManager's device list when an index is passed, otherwise
        // from the cam_uid extra.
        if (cameraIndex != -1)
        {
            camUid = deviceManager.getDevices().get(cameraIndex).getUID();
        }
        else
        {
            camUid = bundle.getString("cam_uid");
        }
        controlManager = ControlManager.getControlManager();
        // Reuses the shared ControlManager when one exists. A new one is created for camUid only
        // when none does.
        if (controlManager == null)
        {
            controlManager = new ControlManager(camUid, this);
        }
        devInfo = controlManager.prepareDevice();
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_battery_list;
    }

    @Override
    protected void findViewById()
    {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        listBattery = (ListView) findViewById(R.id.list_battery_dev);
        LinearLayout footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.battery_list_footer, null);

        addDevButton = (ImageButton) footer.findViewById(R.id.img_add_dev);
        // Sized to the full screen width at a 16:9 ratio. For example, 1080 px wide gives 1080 * 9
        // / 16 = 607 px high after integer division. The button starts hidden until the list size
        // and isHost decide.
        addDevButton.setLayoutParams(new LinearLayout.LayoutParams(mScreenRealWidth, mScreenRealWidth * 9 / 16));
        listBattery.addFooterView(footer);
        addDevButton.setVisibility(View.GONE);
        addDevButton.setOnClickListener(this);
    }

    @Override
    protected void initAction()
    {
        // The padding is ten times the integer that getScreenDensity returns. For example, 3 gives
        // 30 px on each side.
        int padding = ScreenUtils.getScreenDensity(this) * 10;
        listBattery.setPadding(padding, padding, padding, padding);

        //监听设备设置情况
        controlManager.setSetDeviceListen(setDeviceListener);
        //获取门铃列表
        controlManager.controlFunction(30);

        adapter = new BatteryListAdapter(this, batteryList, this);
        adapter.setHasCloudService(hasCloudService);
        listBattery.setAdapter(adapter);

        // A timeout posts 65570, which is handled like a failed wake.
        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_waking_up), new CamProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(CamProgressDialog camProgressDialog, int i)
            {
                mHandler.sendEmptyMessage(65570);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Without an index, back goes explicitly to YsxMainActivity and closes this page.
        if (cameraIndex == -1)
        {
            startActivity(YsxMainActivity.class);
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The listener is cleared so that later ControlManager results no longer reach this
        // destroyed page.
        controlManager.setSetDeviceListen(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (setDeviceListener != null)
        {
            controlManager.setSetDeviceListen(setDeviceListener);
        }
        // Each resume reloads the stored list and restarts polling, after onStop has cancelled the
        // timer.
        reloadBatteryList();
    }

    @Override
    public void onSingleClick(View view)
    {
        Bundle bundle = new Bundle();
        switch (view.getId())
        {
            case R.id.img_title_back:
                onBackPressed();
                break;
            //直播
            case R.id.fl_device:
                // Each row view carries its list position as an Integer tag. The channel number is
                // then taken from that entry.
                selectedIndex = (int) view.getTag();
                batteryCamChannel = batteryList.get(selectedIndex).getChannel();
                // Live view opens only when the host device is online. Otherwise only a toast is
                // shown.
                if (devInfo.isOnLine)
                {
                    Constants.enableCall = false;
                    bundle.putString("cam_uid", camUid);
                    bundle.putInt("battery_cam_channel", batteryCamChannel);
                    bundle.putInt("BATTERY_LEVEL", devInfo.batteryLevel[batteryCamChannel - 1]);
                    bundle.putInt("SUPPLY_TYPE", devInfo.supplyType[batteryCamChannel - 1]);
                    startActivity(MediaActivity.class, bundle);
                }
                else
                {
                    ToastUtils.showShort(BatteryListActivity.this, R.string.list_cant_live_for_offline);
                }
                break;
            case R.id.ly_func_ctrl:
                selectedIndex = (int) view.getTag();

                // Tapping a different row than last time first resets the adapter's selection
                // state. That row's flag in getIsSelected is then inverted. For example, tapping
                // row 1 twice turns its flag on and then off.
                if (selectedIndex != lastSelectedIndex)
                {
                    adapter.initSelectState();
                }

                boolean isSelected = adapter.getIsSelected().get(selectedIndex);
                adapter.getIsSelected().put(selectedIndex, !isSelected);
                adapter.refreshAdapter();
                lastSelectedIndex = selectedIndex;
                break;
            //设置
            case R.id.ly_cam_set:
                selectedIndex = (int) view.getTag();
                batteryCamChannel = batteryList.get(selectedIndex).getChannel();

                bundle.putString("cam_uid", camUid);
                bundle.putInt("battery_cam_channel", batteryCamChannel);
                startActivity(SetCamTxActivity.class, bundle);
                break;
            //云视频
            case R.id.img_camera_cloud:
                // The cloud button and the SD playback button both open SDCardEventActivity with
                // the same extras.
                selectedIndex = (int) view.getTag();
                batteryCamChannel = batteryList.get(selectedIndex).getChannel();

                bundle.putString("cam_uid", camUid);
                bundle.putInt("battery_cam_channel", batteryCamChannel);
                startActivity(SDCardEventActivity.class, bundle);
                break;
            //sd回放
            case R.id.ly_sd_playback:
                selectedIndex = (int) view.getTag();
                batteryCamChannel = batteryList.get(selectedIndex).getChannel();

                bundle.putString("cam_uid", camUid);
                bundle.putInt("battery_cam_channel", batteryCamChannel);
                startActivity(SDCardEventActivity.class, bundle);
                break;
            //一键布防
            case R.id.ly_onekey_arming:
                selectedIndex = (int) view.getTag();
                batteryCamChannel = batteryList.get(selectedIndex).getChannel();
                BatteryLocalInfo itemBean = batteryList.get(selectedIndex);
                if (batteryCamChannel == itemBean.getChannel())
                {
                    // An inOutDoor value of 1 is read as armed. In that case the request sends
                    // false for flag 2, and the success callback then applies adjustParameter(2,
                    // false). With any other value, true is sent and applied.
                    armed = itemBean.getInOutDoor() == 1;
                    if (armed)
                    {
                        //使设备失效
                        controlManager.controlFunction(2, false, batteryCamChannel);
                    }
                    else
                    {
                        //使设备生效
                        controlManager.controlFunction(2, true, batteryCamChannel);
                    }
                }
                break;
            //添加设备
            case R.id.img_add_dev:
                // The device type is set to 4 before pairing; AddCamBatteryPairActivity receives
                // only the host UID.
                BaseActivity.mCurDevType = 4;
                bundle.putString("cam_uid", camUid);
                startActivity(AddCamBatteryPairActivity.class, bundle);
                break;
        }
    }

    @Override
    protected void handleMessage(Message message)
    {
        switch (message.what)
        {
            // batteryCamInfo carries a single channel, so only the matching entry gets its
            // inOutDoor updated. Unlike the other result cases, this one is not saved through
            // BatteryUtil.
            case 65606:
                devInfo = controlManager.prepareDevice();
                for (BatteryLocalInfo info : batteryList)
                {
                    if (info.getChannel() == devInfo.batteryCamInfo.getiChannel())
                    {
                        info.setInOutDoor(devInfo.batteryCamInfo.getInOutDoor());
                    }
                }
                adapter.refreshAdapter();
                break;
            //设置成功提示
            case 65620:
                ToastUtils.showShort(PushControl.mContext, R.string.setting_set_success);
                break;
            //获取门铃列表结果
            case 65638:
                // Rebuilds the list from the channel numbers in devInfo.mBatteryList, with the
                // string resource passed as the default name. The timer task reads the batteryList
                // field, so it picks up the new list. Polling starts only when the list is
                // non-empty; otherwise a toast is shown.
                devInfo = controlManager.prepareDevice();

                List<Integer> batteryCameraList = devInfo.mBatteryList;
                batteryList = BatteryUtil.getRealBatteryList(this, camUid, batteryCameraList, getString(R.string.addcamera_battery_camera_tx));
                adapter.updateList(batteryList);
                adapter.refreshAdapter();
                if (batteryList.size() > 0)
                {
                    startPeriodicRefresh();
                }
                else
                {
                    ToastUtils.showShort(this, R.string.list_not_find_tx);
                }

                // Four or more cameras always hide the add button. Below four, only a host device
                // shows it. For example, three cameras on a host leave it visible.
                if (batteryList.size() >= 4)
                {
                    addDevButton.setVisibility(View.GONE);
                }
                else
                {
                    addDevButton.setVisibility(devInfo.isHost ? View.VISIBLE : View.GONE);
                }
                break;
            //唤醒设备失败
            case 65570:
                devInfo = controlManager.prepareDevice();
                // A wakeUpResult of 2 removes the stored entry for batteryCamChannel, reloads the
                // list and shows the unbind message. Any other value shows a network retry toast.
                // In both cases enableCall is set back to true.
                if (devInfo.wakeUpResult == 2)
                {
                    BatteryUtil.deleteBatteryList(this, camUid, batteryCamChannel);
                    reloadBatteryList();
                    ToastUtils.showLong(this, R.string.list_tx_unbind_by_user);
                }
                else
                {
                    ToastUtils.showLong(this, R.string.list_bad_netWork_try_again);
                }

                Constants.enableCall = true;
                break;
            //更新供电方式
            case 65650:
                // Each entry takes supplyType[channel - 1], then the list is saved and redrawn.
                // The same pattern follows for battery level.
                devInfo = controlManager.prepareDevice();
                for (BatteryLocalInfo info : batteryList)
                {
                    info.setSupplyType(devInfo.supplyType[info.getChannel() - 1]);
                }
                BatteryUtil.storeBatteryList(this, camUid, batteryList);
                adapter.refreshAdapter();
                break;
            //获取电量结果
            case 65651:
                devInfo = controlManager.prepareDevice();
                for (BatteryLocalInfo info : batteryList)
                {
                    info.setBatteryLevel(devInfo.batteryLevel[info.getChannel() - 1]);
                }
                BatteryUtil.storeBatteryList(this, camUid, batteryList);
                adapter.refreshAdapter();
                break;
            //获取网络连接状态
            case 65649:
                // Cancelling the pending offline timeout keeps entries from being marked offline
                // while replies keep arriving. Clearing offlineMarked lets the timer arm the
                // timeout again.
                mHandler.removeMessages(65648);
                devInfo = controlManager.prepareDevice();
                for (BatteryLocalInfo info : batteryList)
                {
                    info.setOnlineStatus(devInfo.onlineStatus[info.getChannel() - 1]);
                }
                BatteryUtil.storeBatteryList(this, camUid, batteryList);
                adapter.refreshAdapter();
                offlineMarked = false;
                break;
            //设置门铃离线
            case 65648:
                // Marks every entry offline at once and saves the list. offlineMarked stops the
                // timer from re-arming the timeout until a 65649 reply arrives.
                for (BatteryLocalInfo info : batteryList)
                {
                    info.setOnlineStatus(0);
                }
                BatteryUtil.storeBatteryList(this, camUid, batteryList);
                offlineMarked = true;
                adapter.refreshAdapter();
                break;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (timer != null)
        {
            // A cancelled Timer cannot be scheduled again, so it is nulled. The next
            // startPeriodicRefresh then creates a fresh one. The pending offline message is
            // removed so it cannot fire while the page is stopped.
            timer.cancel();
            timer = null;
        }
        mHandler.removeMessages(65648);
    }


    /**
     * 隐藏进度框
     */
    private void hideProgressDialog()
    {
        // hideProgress is called only when the dialog exists and is showing.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.hideProgress();
        }
    }

    private void reloadBatteryList()
    {
        // The locally stored list is shown immediately, and the device refresh results overwrite
        // its fields later. Polling starts even when the list is empty, but the timer task then
        // does nothing.
        batteryList = BatteryUtil.loadBatteryList(this, camUid);
        adapter.updateList(batteryList);
        adapter.initSelectState();
        adapter.refreshAdapter();
        startPeriodicRefresh();
        if (batteryList.size() >= 4)
        {
            addDevButton.setVisibility(View.GONE);
        }
        else
        {
            addDevButton.setVisibility(devInfo.isHost ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 周期性的刷新电量和网络状态
     */
    private void startPeriodicRefresh()
    {
        // Request 43 is sent for each channel on every call. A new timer is created only when none
        // exists, so calls from both onResume and 65638 do not stack timers.
        for (BatteryLocalInfo info : batteryList)
        {
            controlManager.controlFunction(43, info.getChannel());
        }
        if (timer == null)
        {
            timer = new Timer();
            TimerTask refreshTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs once at once and then every 30 s on the Timer's own thread. UI changes
                    // are left to mHandler.
                    if (batteryList.size() > 0)
                    {
                        //首先判断设备连接状态
                        devInfo = controlManager.prepareDevice();
                        // If the host is offline, all entries are marked offline at once and no
                        // requests are sent.
                        if (!devInfo.isOnLine)
                        {
                            mHandler.sendEmptyMessage(65648);
                            return;
                        }
                        // Unless entries are already marked offline, the 30 s offline timeout is
                        // re-armed. It fires only if no 65649 reply cancels it first.
                        if (!offlineMarked)
                        {
                            mHandler.removeMessages(65648);
                            mHandler.sendEmptyMessageDelayed(65648, 1000 * 30);
                        }
                        //获取设备电量
                        controlManager.controlFunction(28);
                        //获取连接状态
                        controlManager.controlFunction(34);
                        //获取供电方式
                        controlManager.controlFunction(35);
                    }
                }
            };
            timer.schedule(refreshTask, 0, 1000 * 30);
        }
    }
}
