/*
 * Slider screen that sets PIR sensitivity for one battery channel. On release the slider snaps to
 * 0, 50 or 100, and the matching mode 1, 2 or 4 is sent with the channel through controlFunction
 * type 32. The reply comes back on the listener set in initAction, which maps type 32 FUNC_SET
 * results to a success or failure message for handleMessage.
 */
package com.peltanix.ui.activity.battery;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

/**
 * 设置PIR界面
 */
public class SetPirActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Snapped slider position: 0, 50 or 100.
     */
    private int sensitivityValue = 0;
    private int mMode = 0;//1:low 2:middle 4:high
    private String camUid = "";
    private int batteryChannel = 0;
    private ControlManager controlManager;
    private SeekBar seekBar;
    private int cachedChannel = -1;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_pir;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar_pir_sensitive);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        camUid = bundle.getString("cam_uid");
        batteryChannel = bundle.getInt("battery_cam_channel");
        // The shared ControlManager is reused when one exists.
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            if (cachedChannel != -1) {
                controlManager = new ControlManager(cachedChannel, this);
            } else {
                controlManager = new ControlManager(camUid, this);
            }
        }
    }

    @Override
    protected void initAction() {
        // Only type 32 callbacks with FUNC_SET are acted on: a true result posts 65620, a false
        // one 65621.
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int type, boolean result) {
            }

            @Override
            public void setDevice(int type, boolean result, FuncFlagBean.FuncFlag flag) {
                switch (type) {
                    case 32:
                        if (FuncFlagBean.FuncFlag.FUNC_SET == flag) {
                            if (result)
                                mHandler.sendEmptyMessage(65620);
                            else
                                mHandler.sendEmptyMessage(65621);
                        }
                        break;
                }
            }

        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is bucketed, e.g. 25 gives 0 and mode 1, 30 gives 50 and mode 2, 80 gives 100
        // and mode 4.
        if (progress <= 25) {
            sensitivityValue = 0;//最不敏感 DPI_LOW
            mMode = 1;
        } else if (progress > 25 && progress <= 75) {
            sensitivityValue = 50;//持中 DPI_MIDDLE
            mMode = 2;
        } else if (progress > 75) {
            sensitivityValue = 100;//最敏感 DPI_HIGH
            mMode = 4;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final position is bucketed again here. The setProgress call below fires
        // onProgressChanged with the snapped value, and 0, 50 and 100 map back to the same bucket,
        // e.g. 50 gives mode 2 again.
        onProgressChanged(seekBar, seekBar.getProgress(), true);
        this.seekBar.setProgress(sensitivityValue);//进度调整
        // One request is sent per release, not per drag step.
        controlManager.controlFunction(32, mMode, batteryChannel);
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 65620:
                // prepareDevice is called after a successful set; its return value is not kept
                // here.
                controlManager.prepareDevice();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
            case 65621:
                ToastUtils.showShort(this, R.string.setting_set_fail);
                break;
            default:
                break;
        }
    }
}
