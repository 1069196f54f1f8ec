/*
 * Only binds the activity_set_device_password layout; every BaseActivity hook is empty, so it sets
 * up no views, reads no parameters and handles no clicks.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.view.View;

import io.zendavel.joylite.R;

/**
 * 设置摄像机的密码
 */
public class AddCamDeviceSetPasswordActivity extends BaseActivity{
    @Override
    public int bindLayout() {
        return R.layout.activity_set_device_password;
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
