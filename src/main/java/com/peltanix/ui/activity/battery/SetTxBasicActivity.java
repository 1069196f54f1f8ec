/*
 * Basic settings screen for one battery channel. It shows the channel's stored name, read again on
 * every resume, and opens SetTxNameActivity with the same uid and channel.
 */
package com.peltanix.ui.activity.battery;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.utils.BatteryUtil;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * TX基本设置
 */

public class SetTxBasicActivity extends BaseActivity {


    private LinearLayout camNameLayout, toTopLayout;
    private TextView camNameText;
    private String camUid = "";
    private int batteryChannel = 0;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_tx_basic;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        camNameLayout = (LinearLayout) findViewById(R.id.ly_cam_name);
        toTopLayout = (LinearLayout) findViewById(R.id.ly_to_top);
        camNameText = (TextView) findViewById(R.id.txt_cam_name);
        camNameLayout.setOnClickListener(this);
        toTopLayout.setOnClickListener(this);
        // The to-top row gets a click listener but stays hidden; onSingleClick has no case for it.
        toTopLayout.setVisibility(View.GONE);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        camUid = bundle.getString("cam_uid");
        // Bundle.getInt gives 0 when the channel key is missing.
        batteryChannel = bundle.getInt("battery_cam_channel");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the name on each resume makes a name saved in SetTxNameActivity show on return.
        camNameText.setText(getDeviceName(camUid, batteryChannel));
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                this.finish();
                break;
            case R.id.ly_cam_name:
                //设置名字 Set the name
                Bundle bundle = new Bundle();
                bundle.putInt("battery_cam_channel", batteryChannel);
                bundle.putString("cam_uid", camUid);
                startActivity(SetTxNameActivity.class, bundle);
                break;
        }
    }

    /**
     * Returns the first stored entry's name for this channel, or "" when the uid's list has none.
     */
    private String getDeviceName(String camUid, int batteryChannel) {
        List<BatteryLocalInfo> list = BatteryUtil.loadBatteryList(this, camUid);
        for (BatteryLocalInfo info : list) {
            if (info.getChannel() == batteryChannel) {
                return info.getDevName();
            }
        }
        return "";
    }
}
