/*
 * Lets the user choose between adding a new camera and adding a shared one. It sets the static
 * BaseActivity.mIsShareDev flag, and for custom version 5 also mCurDevType, before opening the
 * next screen. The header image is sized to the full screen width at 16:9.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tutk.TPNS.AppConfig;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

public class AddCamAddModeActivity extends BaseActivity {

    private ImageView modeBackground;

    @Override
    public int bindLayout() {
        return R.layout.activity_add_mode;
    }

    @Override
    public void findViewById() {
        this.modeBackground = (ImageView) this.findViewById(R.id.img_add_mode_bg);
        this.findViewById(R.id.img_title_back).setOnClickListener(this);//返回按钮
        this.findViewById(R.id.ly_add_new_cam).setOnClickListener(this);//新添加设备
        this.findViewById(R.id.ly_add_friend_cam).setOnClickListener(this);//分享设备
    }

    @Override
    public void getParams(Bundle bundle) {
    }

    @Override
    public void initAction() {
        // For example, a real width of 1080 gives a height of 1080·9/16 = 607 after integer
        // division.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.mScreenRealWidth, this.mScreenRealWidth * 9 / 16);
        this.modeBackground.setLayoutParams(layoutParams);
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                this.onBackPressed();
                break;
            case R.id.ly_add_new_cam:
                //新添加设备

                BaseActivity.mIsShareDev = false;
                // Type selection is skipped and the device type is fixed to 4, the battery-camera
                // type that the AP reset flow names.
                if (AppConfig.APP_CUSTOM_VERSION == 5) {//该版本直接按电池机配网
                    BaseActivity.mCurDevType = 4;
                    this.startActivity(AddCamConfigResetActivity.class);
                    return;
                }
                this.startActivity(AddCamSelectCamTypeActivity.class);
                break;
            case R.id.ly_add_friend_cam:
                //分享设备
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ToastUtils.showShort(this, R.string.addcamera_to_open_av_author_title);
                    return;
                }
                BaseActivity.mIsShareDev = true;
                this.startActivity(AddCamScanQrActivity.class);
                break;
        }
    }

}
