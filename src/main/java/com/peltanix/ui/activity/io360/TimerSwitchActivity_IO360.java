/*
 * Reads the device's stored timer schedule from ControlManager.prepareDevice and unpacks it into
 * an 8-entry bit list. Entry 0 is the on/off flag and entries 1 to 7 are Monday to Sunday; the
 * list is mirrored into the toggle, the weekday grid and the hour text. Taps on the toggle, the
 * grid and the hour popup edit that list and the two hours. Save, or switching off, packs them
 * back into the function-33 array, with each hour sent as minutes. A successful set posts a
 * handler message that shows a toast and leaves the screen, and a second message re-enables the
 * popup's confirm button once both wheels stop.
 */
package com.peltanix.ui.activity.io360;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pl.wheelview.WheelView;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.adapter.io360.WeekdayAdapter;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.PerfectPopupWindow;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the device-wide timer switch (function 33). It holds an on/off flag, a set of weekdays,
 * and a start and end hour, all sent together as one int array.
 */
public class TimerSwitchActivity_IO360 extends BaseActivity implements View.OnTouchListener ,AdapterView.OnItemClickListener{
    /**
     * Read from the saved state, defaulting to -1. It is only used when no shared ControlManager
     * exists.
     */
    private int index;
    private TextView saveText;
    private Button toggleButton;
    private LinearLayout showHideLayout;
    private TextView closeTimeText;
    private GridView weekGrid;

    private WeekdayAdapter weekdayAdapter;
    private int[] weekdayResIds = new int[] { R.string.my_monday, R.string.my_tuesday, R.string.my_wednesday, R.string.my_thursday,
            R.string.my_friday, R.string.my_saturday, R.string.my_sunday};

    /**
     * Least significant bit first: index 0 is the switch flag and index p+1 is grid position p.
     * Every edit checks that the list has exactly 8 entries, so a stored value needing more bits
     * leaves the screen read-only.
     */
    private List<Integer>dayBits = new ArrayList<>();
    private PerfectPopupWindow popupWindow;
    private View popupView;

    private WheelView startWheel,endWheel;
    private Button sureButton,cancelButton;

    /**
     * Wheel hours from 0 to 23. The device stores minutes, so they are multiplied or divided by 60
     * at the boundary.
     */
    private int startHour = 0;
    private int endHour = 0;

    private DevBasicInfo devBasicInfo;
    private ControlManager controlManager;

    @Override
    protected void getParams(Bundle savedInstanceState) {
        // The shared ControlManager is reused when present, and a new one is built with index only
        // when none exists.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index", -1);

            controlManager = ControlManager.getControlManager();
            if (controlManager == null) {
                controlManager = new ControlManager(index,this);
            }
        }
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_timer_switch__io360;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);

        saveText = (TextView) findViewById(R.id.txt_save);
        toggleButton = (Button) findViewById(R.id.toggle_timer_switch);
        showHideLayout = (LinearLayout) findViewById(R.id.ly_show_hide_func);
        LinearLayout closeTimeLayout = (LinearLayout) findViewById(R.id.ly_time_close);
        closeTimeText = (TextView) findViewById(R.id.text_close_time);
        weekGrid = (GridView) findViewById(R.id.grid_timer_switch);

        saveText.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        closeTimeLayout.setOnClickListener(this);
        weekGrid.setOnItemClickListener(this);
    }

    @Override
    protected void initAction() {
        weekdayAdapter = new WeekdayAdapter(this, weekdayResIds, R.layout.adapter_week_day);
        weekGrid.setAdapter(weekdayAdapter);
        refreshState();

        // Only the three-argument callback reacts; the two-argument one is ignored.
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int function, boolean isSuc) {

            }

            @Override
            public void setDevice(int function, boolean isSuc, FuncFlagBean.FuncFlag setFuncFlag) {
                switch (function) {
                    case 33://全局定时开关
                        if (isSuc && FuncFlagBean.FuncFlag.FUNC_SET == setFuncFlag) {
                            // Only a confirmed set of function 33 closes the screen. This also
                            // fires after switching off from the toggle.
                            mHandler.sendEmptyMessage(65620);
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops device callbacks from reaching this closed screen.
        controlManager.setSetDeviceListen(null);
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.txt_save: //（时间点 + 周）   7bit/
                // Save is refused when start and end hours are equal, or when the mask is 0 or 1,
                // meaning no weekday bit is set. Example: switch on plus Tuesday gives bits
                // [1,0,1,0,0,0,0,0], which packs to 5 and is sent as {5, 480, 1080} for 08 to 18.
                if (dayBits.size() == 8){
                    if (startHour == endHour){
                        showDialog(getString(R.string.set_off_time_warn));
                    }else if (bitsToInt(dayBits) <= 1){//一天也没有勾选, 提示信息
                        showDialog(getString(R.string.set_off_cycle_warn));
                    }else{
                        controlManager.controlFunction(33,
                                new int[]{bitsToInt(dayBits),startHour*60,endHour*60});
                    }
                }
                break;
            case R.id.toggle_timer_switch:
                // Turning off clears bit 0, hides the editor and sends the schedule at once.
                // Turning on only sets bit 0 and shows the editor, and nothing is sent until Save.
                if (dayBits.size() == 8){
                    if (toggleButton.isSelected()){
                        toggleButton.setSelected(false);

                        setSwitchVisible(false);//隐藏保存和内容

                        //关闭开关，置第一个为0
                        dayBits.set(0,0);
                        controlManager.controlFunction(33,
                                new int[]{bitsToInt(dayBits),startHour*60,endHour*60});
                    }else{
                        dayBits.set(0,1);
                        toggleButton.setSelected(true);
                        setSwitchVisible(true);//显示保存和内容
                    }
                }
                break;
            case R.id.ly_time_close:
                showTimePopup();
                break;
            case R.id.btn_time_sure:
                // An out-of-range wheel index keeps the previous hour instead.
                if (startWheel.getSelected() >= 0 && startWheel.getSelected() < 24)
                    startHour = startWheel.getSelected();
                if (endWheel.getSelected() >= 0 && endWheel.getSelected() < 24)
                    endHour = endWheel.getSelected();

                // The label is refreshed here, but the device only receives the hours on Save.
                closeTimeText.setText(formatHour(startHour)+"-"+formatHour(endHour));
                popupWindow.dismiss();
                break;
            case R.id.btn_time_cancel:
                popupWindow.dismiss();
                // Dropping the pending poll stops it from running after the popup is gone.
                mHandler.removeMessages(65632);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's map and dayBits are flipped together so the grid and the packed mask stay
        // in step. Position p is bit p+1 because bit 0 is the switch flag.
        if (dayBits.size() == 8){
            if (weekdayAdapter.getIsSelected().get(position)) {
                weekdayAdapter.getIsSelected().put(position, false);
                dayBits.set(position+1,0);
            } else {
                weekdayAdapter.getIsSelected().put(position, true);
                dayBits.set(position+1,1);
            }
            weekdayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeMessages(65632);
                sureButton.setEnabled(false);
                break;
            case MotionEvent.ACTION_UP:
                mHandler.sendEmptyMessage(65632);
                break;
        }
        return v.onTouchEvent(event);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 65620:// 设置成功
                ToastUtils.showShort(TimerSwitchActivity_IO360.this, R.string.setting_set_success);
                onBackPressed();
                break;

            case 65632:
                // Rechecks every 500 ms while either wheel is still scrolling, so confirm cannot
                // take a half-scrolled value.
                if (startWheel.isScrolling() || endWheel.isScrolling()){
                    mHandler.sendEmptyMessageDelayed(65632,500);
                }else{
                    sureButton.setEnabled(true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        mHandler.removeMessages(65632);
        super.onBackPressed();
    }

    private void showTimePopup() {
        // The popup and its views are built once and reused, but wheel data, defaults and
        // listeners are reset on every show.
        if (popupWindow == null) {
            popupView  = LayoutInflater.from(this).inflate(R.layout.popupwindow_set_time, null);

            startWheel = (WheelView) popupView.findViewById(R.id.wv_start_time);
            endWheel = (WheelView) popupView.findViewById(R.id.wv_end_time);
            sureButton = (Button)popupView.findViewById(R.id.btn_time_sure);
            cancelButton = (Button)popupView.findViewById(R.id.btn_time_cancel);

            popupWindow = new PerfectPopupWindow(popupView, mScreenWidth * 4 / 5,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        startWheel.setData(hourList());
        // A stored end of 1440 minutes gives hour 24, which the 0–23 wheel cannot show, so it is
        // shown as 0.
        startWheel.setDefault(startHour == 24 ? 0 : startHour);
        endWheel.setData(hourList());
        endWheel.setDefault(endHour == 24 ? 0 : endHour);

        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        sureButton.setEnabled(true);

        startWheel.setOnTouchListener(this);
        endWheel.setOnTouchListener(this);

        popupWindow.setTouchOutsideDismiss(false);

        View rootView = LayoutInflater.from(this).inflate(R.layout.acticity_set_cam_leave_home, null);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        // Dims the activity window to 60% while the popup is open, and the dismiss listener
        // restores full opacity.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });
    }

    private ArrayList<String> hourList() {
        ArrayList<String> array = new ArrayList<>();
        // Produces 24 entries, "00" to "23", so a wheel index equals its hour.
        for (int h = 0; h <= 23; h++) {
            array.add(String.format("%02d", h));
        }
        return array;
    }

    /**
     * For example, 7 becomes "07:00".
     */
    private String formatHour(int hour){
        return String.format("%02d", hour) +":00";
    }

    private void setSwitchVisible(boolean visible){
        saveText.setVisibility(visible?View.VISIBLE:View.GONE);
        showHideLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    //位列表反转后按二进制转换为10进制
    private int bitsToInt(List<Integer>bits){
        String bitStr = "";
        for (int i=0;i<bits.size();i++){
            bitStr = bitStr + ""+String.valueOf(bits.get(bits.size()-i-1));
        }
        return Integer.valueOf(bitStr, 2);
    }

    //10进制转换为二进制，再反转为位列表，不足8位补0
    private List<Integer>intToBits(int value){
        String bitStr = Integer.toBinaryString(value);
        List<Integer>bits = new ArrayList<>();
        for (int i=0;i<bitStr.length();i++){
            bits.add(i,bitStr.charAt(bitStr.length()-i-1)-'0');
        }

        while (bits.size() < 8){
            bits.add(0);
        }
        return bits;
    }

    /**
     * times[0] is the day mask, and times[1] and times[2] are the start and end in minutes. When
     * the switch bit is 0, the editor is left at its layout's default visibility. Grid positions 0
     * to 6 take their state from bits 1 to 7.
     */
    private void refreshState() {
        devBasicInfo = controlManager.prepareDevice();
        startHour = devBasicInfo.times[1]/60;//开始时间点
        endHour = devBasicInfo.times[2]/60;//结束时间点

        dayBits.clear();
        dayBits = intToBits(devBasicInfo.times[0]);//周定时开关 (七位数，每一位含义)

        closeTimeText.setText(formatHour(startHour)+"-"+formatHour(endHour));

        if (dayBits.size() == 8){
            if (dayBits.get(0) == 0){
                toggleButton.setSelected(false);
            }else{
                toggleButton.setSelected(true);
                setSwitchVisible(true);
            }

            for (int i=1;i<dayBits.size();i++){
                weekdayAdapter.getIsSelected().put(i-1, dayBits.get(i) != 0);
            }
            weekdayAdapter.notifyDataSetChanged();
        }
    }

    //自定义dialog
    private void showDialog(String msg) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.set_off_known, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        builder.show();
    }
}
