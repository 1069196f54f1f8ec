/*
 * Lets the user pick a cruise mode for one camera (0 off, 1 once, 2 always) and, for modes 1 and
 * 2, a start and end hour chosen on two wheels in a popup. getParams must run first, because it
 * supplies the ControlManager and the DevBasicInfo snapshot that initAction, onResume, the click
 * handler and loadTimeRange all read. Each choice is sent as control code 17 with a four-int
 * array. The listener set in initAction turns the device's reply into message 65539 or 65540, and
 * handleMessage then rereads the snapshot, re-checks the matching radio button and shows a toast.
 * Touches on the wheels disable the confirm button until both wheels stop scrolling.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.pl.wheelview.WheelView;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.view.PerfectPopupWindow;

import io.zendavel.joylite.R;

import java.util.ArrayList;

public class PointTrackCountActivity extends BaseActivity implements View.OnTouchListener {

    private ControlManager controlManager;
    private DevBasicInfo devInfo;
    private int cameraIndex;
    /**
     * Last mode picked on a radio button (0, 1 or 2); it becomes the second element of the code 17
     * array sent by the confirm button.
     */
    private int cruiseMode;

    private RadioButton closeCruiseRadio;
    private RadioButton oneCruiseRadio;
    private RadioButton alwaysCruiseRadio;

    private PerfectPopupWindow timePopup;
    private View popupView;
    private WheelView startTimeWheel;
    private WheelView endTimeWheel;
    private Button sureButton;
    private Button cancelButton;

    /**
     * 25 means no range has been read from the device yet; loadTimeRange overwrites both fields,
     * the off branch sends nothing while either is still 25, and showTimePopup opens the wheels at
     * hour 0 for any value of 24 or more.
     */
    private int startHour = 25;
    private int endHour = 25;

    @Override
    protected int bindLayout() {
        return R.layout.activity_point_track_count;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        closeCruiseRadio = (RadioButton) findViewById(R.id.radio_close_cruise);
        oneCruiseRadio = (RadioButton) findViewById(R.id.radio_one_cruise);
        alwaysCruiseRadio = (RadioButton) findViewById(R.id.radio_always_cruise);
        closeCruiseRadio.setOnClickListener(this);
        oneCruiseRadio.setOnClickListener(this);
        alwaysCruiseRadio.setOnClickListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // The -1 default is used only when the key is absent, and only matters if a new manager
        // has to be built.
        cameraIndex = bundle.getInt("index", -1);
        // A new manager is created for cameraIndex only when getControlManager returns null.
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            controlManager = new ControlManager(cameraIndex, this);
        }
        // This snapshot holds location, pTrackTimes and pTrackTimeRange, which later steps read
        // without fetching again.
        devInfo = controlManager.prepareDevice();
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // On success the snapshot is reread so the radio shows the mode the device now stores,
            // and the hour range is reloaded so the next popup opens on the saved hours.
            case 65539:
                // 更新巡航模式
                devInfo = controlManager.prepareDevice();
                selectCruiseMode(devInfo.pTrackTimes);
                loadTimeRange();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
            // On failure only the radio reverts to the stored mode; startHour and endHour keep
            // their earlier values.
            case 65540:
                devInfo = controlManager.prepareDevice();
                selectCruiseMode(devInfo.pTrackTimes);
                ToastUtils.showShort(this, R.string.setting_set_fail);
                break;
            case 65632:
                // re-enable the sure button only once both wheels have stopped
                if (startTimeWheel.isScrolling() || endTimeWheel.isScrolling()) {
                    // Checks again every 500 ms until neither wheel is scrolling, so a value still
                    // in motion cannot be confirmed.
                    mHandler.sendEmptyMessageDelayed(65632, 500);
                    return;
                }
                sureButton.setEnabled(true);
                break;
        }
    }

    @Override
    protected void initAction() {
        loadTimeRange();
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int controlCode, boolean isSuccess) {}
            @Override
            public void setDevice(int controlCode, boolean isSuccess, FuncFlagBean.FuncFlag flag) {
                // Only a FUNC_SET reply for code 17 is handled; every other code or flag is
                // ignored, and the result is passed to handleMessage through mHandler.
                if (controlCode == 17 && FuncFlagBean.FuncFlag.FUNC_SET == flag) {
                    if (isSuccess)
                        mHandler.sendEmptyMessage(65539);
                    else
                        mHandler.sendEmptyMessage(65540);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking the radio from the stored snapshot on each resume undoes a click whose command
        // the device has not yet confirmed.
        selectCruiseMode(devInfo.pTrackTimes);
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.radio_close_cruise:
                cruiseMode = 0;
                // Off is sent at once without the popup as {0, 0, startHour, endHour}, so the
                // stored hours go back unchanged; if no range was ever loaded, nothing is sent.
                if (startHour != 25 && endHour != 25)
                    controlManager.controlFunction(17, new int[]{0, 0, startHour, endHour});
                break;
            case R.id.radio_one_cruise:
                cruiseMode = 1;
                // Modes 1 and 2 send nothing here; the command is sent only by the popup's confirm
                // button.
                showTimePopup();
                break;
            case R.id.radio_always_cruise:
                cruiseMode = 2;
                showTimePopup();
                break;
            case R.id.btn_time_sure:
                // The wheel index is the hour, because buildHourList puts "00" at index 0; any
                // index outside 0 to 23 is sent as 0, and index 7 is sent as hour 7.
                int startTemp = startTimeWheel.getSelected() < 0 || startTimeWheel.getSelected() >= 24 ? 0 : startTimeWheel.getSelected();
                int endTemp = endTimeWheel.getSelected() < 0 || endTimeWheel.getSelected() >= 24 ? 0 : endTimeWheel.getSelected();
                // Array layout: location, mode, start hour, end hour; for example location 2, mode
                // 2, wheels at 08 and 20 give {2, 2, 8, 20}.
                controlManager.controlFunction(17, new int[]{devInfo.location, cruiseMode, startTemp, endTemp});
                timePopup.dismiss();
                break;
            case R.id.btn_time_cancel:
                timePopup.dismiss();
                // Drops any pending wheel check and re-checks the stored mode, since clicking the
                // radio had already checked the new one.
                mHandler.removeMessages(65632);
                selectCruiseMode(devInfo.pTrackTimes);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Removing a pending 65632 first stops an earlier check from re-enabling the
                // button in the middle of a new drag.
                mHandler.removeMessages(65632);
                sureButton.setEnabled(false);
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP starts the polling in handleMessage, which enables the button once
                // both wheels have stopped.
                mHandler.sendEmptyMessage(65632);
                break;
        }
        // Passes the event to the wheel's own handler so it still scrolls, and returns that
        // handler's result.
        return v.onTouchEvent(event);
    }

    private void loadTimeRange() {
        int[] range = devInfo.pTrackTimeRange;
        // With no range in the snapshot, the earlier values are kept, which at first means the 25
        // sentinel.
        if (range != null) {
            startHour = range[0];
            endHour = range[1];
        }
    }

    // 选择要显示的巡航模式
    private void selectCruiseMode(int cruiseMode) {
        // Any value other than 0, 1 or 2 leaves the radio buttons as they are; the parameter hides
        // the cruiseMode field.
        switch (cruiseMode) {
            case 0:
                closeCruiseRadio.setChecked(true);
                break;
            case 1:
                oneCruiseRadio.setChecked(true);
                break;
            case 2:
                alwaysCruiseRadio.setChecked(true);
                break;
        }
    }

    private void showTimePopup() {
        // The popup and its views are built once and kept in fields; onTouch and the 65632 message
        // use these fields, so they rely on the popup having been shown.
        if (timePopup == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_set_time, null);
            startTimeWheel = (WheelView) popupView.findViewById(R.id.wv_start_time);
            endTimeWheel = (WheelView) popupView.findViewById(R.id.wv_end_time);
            sureButton = (Button) popupView.findViewById(R.id.btn_time_sure);
            cancelButton = (Button) popupView.findViewById(R.id.btn_time_cancel);
            timePopup = new PerfectPopupWindow(popupView, ScreenUtils.getScreenWidth(this) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Data and default are reset on every show, so the wheels open on the hours last loaded
        // from the device, not where the user last scrolled.
        startTimeWheel.setData(buildHourList());
        startTimeWheel.setDefault(startHour >= 24 ? 0 : startHour);
        endTimeWheel.setData(buildHourList());
        endTimeWheel.setDefault(endHour >= 24 ? 0 : endHour);
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Enabled again here because a drag during an earlier showing may have left the button
        // disabled.
        sureButton.setEnabled(true);
        startTimeWheel.setOnTouchListener(this);
        endTimeWheel.setOnTouchListener(this);
        timePopup.setTouchOutsideDismiss(false);
        View parentView = LayoutInflater.from(this).inflate(R.layout.activity_point_track, null);
        timePopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);

        // Dims the activity window to 0.6 while the popup is open; the dismiss listener sets it
        // back to 1.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = 0.6f;
        getWindow().setAttributes(attributes);
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    // 构建小时数据
    private ArrayList<String> buildHourList() {
        ArrayList<String> hourList = new ArrayList<>();
        // Builds 24 two-digit labels, "00" to "23".
        for (int i = 0; i < 24; i++) {
            String hour = String.format("%02d", i);
            hourList.add(hour);
        }
        return hourList;
    }

}
