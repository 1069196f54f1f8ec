/*
 * Lists the camera kinds a user can add by hand and maps each one to a value of the shared
 * mCurDevType: mini cube 0, pan-tilt 1, mini bullet 2, ultra-wide 3, battery 4, bullet 5,
 * bullet_500w 6. Later screens branch on that value. For example, AddCamPrepareActivity picks its
 * image from it, and AddCamSelectBindingTypeActivity hides wired binding for type 4.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.view.View;

import io.zendavel.joylite.R;

public class AddCamSelectCamTypeActivity extends BaseActivity {

    @Override
    public int bindLayout() {
        return R.layout.activity_select_cam_type;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.ly_mini_cube_ip_cam).setOnClickListener(this);
        findViewById(R.id.ly_pan_tilt_ip_cam).setOnClickListener(this);
        findViewById(R.id.ly_mini_bullet_ip_cam).setOnClickListener(this);
        findViewById(R.id.ly_ultra_wide_ip_cam).setOnClickListener(this);
        findViewById(R.id.ly_battery_ip_cam).setOnClickListener(this);
        findViewById(R.id.ly_bullet_ip_cam).setOnClickListener(this);
        findViewById(R.id.ly_bullet_ip_cam_500w).setOnClickListener(this);
    }

    @Override
    public void getParams(Bundle paramsBundle) {

    }

    @Override
    public void initAction() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting on every return means that navigating back from a later screen restores bind
        // type 2, whatever that screen set.
        mBindType = 2;
    }

    @Override
    public void onSingleClick(View v) {
        // The type is stored before the next screen starts, so that screen already sees it when it
        // builds its views.
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.ly_battery_ip_cam:
                mCurDevType = 4;
                startActivity(AddCamConfigResetActivity.class);
                break;
            case R.id.ly_bullet_ip_cam:
                mCurDevType = 5;
                startActivity(AddCamConfigResetActivity.class);
                break;
            case R.id.ly_bullet_ip_cam_500w:
                // Type 6 skips the reset screen and goes straight to
                // DanAddCamSelectBindingTypeActivity2. Every other type goes through
                // AddCamConfigResetActivity.
                mCurDevType = 6;
                startActivity(DanAddCamSelectBindingTypeActivity2.class);
                break;
            case R.id.ly_mini_bullet_ip_cam:
                mCurDevType = 2;
                startActivity(AddCamConfigResetActivity.class);
                break;
            case R.id.ly_mini_cube_ip_cam:
                mCurDevType = 0;
                startActivity(AddCamConfigResetActivity.class);
                break;
            case R.id.ly_pan_tilt_ip_cam:
                mCurDevType = 1;
                startActivity(AddCamConfigResetActivity.class);
                break;
            case R.id.ly_ultra_wide_ip_cam:
                mCurDevType = 3;
                startActivity(AddCamConfigResetActivity.class);
                break;
            default:
                break;
        }
    }

}
