/*
 * Shows a device's point-cruise setup: a mode label and the daily time window, both derived from
 * the device snapshot. initAction requests function 26 and listens for successful GET replies:
 * function 15 posts 65543 and function 17 posts 4099, and both messages redraw. onResume also
 * redraws, so values changed on PointTrackCountActivity appear on return. Tapping the switch row
 * opens that screen with the same extras.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;

import io.zendavel.joylite.R;

/**
 * @Introduction: 定点巡航
 */
public class PointTrackActivity extends BaseActivity {
    private LinearLayout switchLayout; //巡航开关布局
    private TextView switchText, timeRangeText; //巡航开关文字描述，巡航定点时间文字描述布局
    private DevBasicInfo devInfo; //设备信息
    private int devIndex; //设备序号
    private ControlManager controlManager;//设备控制

    //巡航开关
    private int[] switchArray = {R.string.list_cruise_close, R.string.list_cruise_one_time, R.string.list_cruise_always};
    //开始时间
    private int startTime = 25;
    //结束时间
    private int endTime = 25;

    /**
     * @Introduction: 显示定点巡航参数
     */
    private void showTrackSettings() {
        // 25 is used as "unset" because valid hours run 0 to 24; both stay 25 until
        // pTrackTimeRange is non-null.
        devInfo = controlManager.prepareDevice();
        //巡航时间段
        int[] time = devInfo.pTrackTimeRange;
        if (time != null) {
            startTime = time[0];
            endTime = time[1];
        }

        // Mode: pTrackTimes or location equal to 0 gives the first label, pTrackTimes 1 gives the
        // second, any other count the third.
        int str = switchArray[0];
        if (devInfo.pTrackTimes != 0 && devInfo.location != 0) {
            if (devInfo.pTrackTimes == 1) {
                str = switchArray[1];
            } else {
                str = switchArray[2];
            }
        }
        switchText.setText(str);

        // Example: 8 and 20 show "08:00-20:00"; equal hours, or 0 and 24, show the all-day text;
        // any 25 shows the no-time text.
        if (startTime == 25 || endTime == 25) {
            timeRangeText.setText(R.string.list_cruise_no_time);
        } else if (Math.abs(endTime - startTime) == 0
                || Math.abs(endTime - startTime) == 24) {
            timeRangeText.setText(R.string.setting_leave_all_day);
        } else {
            timeRangeText.setText(formatHour(startTime) + "-" + formatHour(endTime));
        }
    }

    /**
     * @param hour: 时间
     * @Introduction: 时间格式化
     */
    private String formatHour(int hour) {
        // Zero-pads to two digits: 8 becomes "08:00", 14 becomes "14:00".
        return String.format("%02d", hour) + ":00";
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_point_track;
    }

    @Override
    protected void findViewById() {
        //back
        findViewById(R.id.img_title_back).setOnClickListener(this);

        //巡航开关布局
        switchLayout = (LinearLayout) findViewById(R.id.ly_point_track_switch);
        //巡航开关文字描述
        switchText = (TextView) findViewById(R.id.text_switch);
        //巡航定点时间文字描述
        timeRangeText = (TextView) findViewById(R.id.text_set_time_range);

        //监听
        switchLayout.setOnClickListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) return;
        // The device index defaults to -1 when the extra is missing.
        devIndex = bundle.getInt("index", -1);//获取设备序号
        controlManager = ControlManager.getControlManager();   //实例化设备控制
        if (controlManager == null) {
            controlManager = new ControlManager(devIndex, this);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 4099:
                devInfo = controlManager.prepareDevice();
                showTrackSettings();
                break;

            case 65543:
                devInfo = controlManager.prepareDevice();
                showTrackSettings();
                break;
        }
    }

    @Override
    protected void initAction() {
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int functionID, boolean state, FuncFlagBean.FuncFlag funcFlag) {
                // Only successful replies with a GET flag lead to a redraw; failed or set replies
                // are ignored.
                if (state) {
                    switch (functionID) {
                        case 15:
                            if (FuncFlagBean.FuncFlag.FUNC_GET == funcFlag && state) {
                                mHandler.sendEmptyMessage(65543);
                            }
                            break;

                        case 17:
                            if (FuncFlagBean.FuncFlag.FUNC_GET == funcFlag && state) {
                                mHandler.sendEmptyMessage(4099);
                            }
                            break;
                    }
                }
            }

            @Override
            public void setDevice(int functionID, boolean state) {
            }
        });
        // The listener must be in place before this request so the replies are not missed.
        controlManager.controlFunction(26, "");
    }

    @Override
    public void onBackPressed() {
        mHandler.removeMessages(65632);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showTrackSettings takes its own snapshot, so this draws correctly even before any reply
        // arrives.
        showTrackSettings();
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back: //返回
                onBackPressed();
                break;

            case R.id.ly_point_track_switch: //巡航开关
                // Passes the same extras on so the next screen gets the same device index.
                startActivity(PointTrackCountActivity.class, getIntent().getExtras());
                break;

        }
    }
}
