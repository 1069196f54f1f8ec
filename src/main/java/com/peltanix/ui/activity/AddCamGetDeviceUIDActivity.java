/*
 * Binds the activity_get_device_uid layout and does nothing else: its hooks are empty, and
 * onDestroy only calls the superclass.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.view.View;

import io.zendavel.joylite.R;

/**
 * 获取设备UID
 */
public class AddCamGetDeviceUIDActivity extends BaseActivity{
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_get_device_uid;
    }

    @Override
    public void findViewById() {

    }

    @Override
    public void initAction() {

    }

    @Override
    public void getParams(Bundle bundle) {

    }

    @Override
    public void onSingleClick(View v) {

    }
}
