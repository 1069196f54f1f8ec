/*
 * Shows the preparation step for adding a camera and picks its illustration from the shared
 * mCurDevType: 2 gets the mini bullet image, 1 the pan-tilt image, and any other value keeps the
 * layout's own image. The next button moves on to AddCamConfigResetActivity.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import io.zendavel.joylite.R;

public class AddCamPrepareActivity extends BaseActivity  {
    @Override
    public int bindLayout() {
        return R.layout.activity_cam_prepare;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.btn_prepare_next).setOnClickListener(this);

        ImageView imgMiniBulletPrepare = findViewById(R.id.img_mini_bullet_prepare);
        switch (mCurDevType){
            case 2:
                imgMiniBulletPrepare.setImageResource(R.drawable.cam_mini_bullet_prepare);
                break;
            case 1:
                imgMiniBulletPrepare.setImageResource(R.drawable.cam_pan_tilt_prepare);
                break;
        }


    }

    @Override
    public void getParams(Bundle paramsBundle) {

    }

    @Override
    public void initAction() {

    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.btn_prepare_next:
                startActivity(AddCamConfigResetActivity.class);
                break;
            default:
                break;
        }
    }

}
