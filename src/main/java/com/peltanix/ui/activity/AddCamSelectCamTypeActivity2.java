/*
 * Lets the user pick one of seven camera models while adding a camera, then moves to the next
 * setup screen. getParams takes a UID from the incoming bundle or, failing that, from saved
 * preferences. Each row click records a model index in mCurDevType and forwards the UID under
 * "QR_RESULT". getParams must run before any click, or a null UID is forwarded.
 */
package com.peltanix.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import io.zendavel.joylite.R;

public class AddCamSelectCamTypeActivity2 extends BaseActivity {

    /**
     * Stays null when the bundle lacks "QR_RESULT" and the preference fallback does not apply.
     */
    private String qrUid;

    /**
     * Registers this activity for the back button and all seven model rows; their clicks are
     * handled in onSingleClick.
     */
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

    /**
     * An empty or missing "QR_RESULT" with isFromQR set falls back to "temp_uid", defaulting to
     * "", so on that path the UID ends up non-null.
     */
    @Override
    public void getParams(Bundle bundle) {
        if (bundle != null) {
            qrUid = bundle.getString("QR_RESULT");
        }
        if (TextUtils.isEmpty(qrUid) && isFromQR) {
            SharedPreferences sp = getSharedPreferences("DEV_TEMP_BIND_UID", Context.MODE_PRIVATE);
            if (sp != null) {
                qrUid = sp.getString("temp_uid", "");
            }
        }
    }

    @Override
    public void initAction() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not only on creation, so the value is reapplied whenever this
        // screen returns to the foreground.
        mBindType = 2;
    }

    @Override
    public void onSingleClick(View v) {
        // Built before the switch, so the back button also creates it, unused.
        Bundle bundle = new Bundle();
        bundle.putString("QR_RESULT", qrUid);
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            // Indices 0 and 6 open DanAddCamSelectBindingTypeActivity2, and indices 1 to 5 open
            // AddCamConfigResetActivity. For example, the battery row sets 4 before its launch.
            case R.id.ly_mini_cube_ip_cam:
                mCurDevType = 0;
                startActivity(DanAddCamSelectBindingTypeActivity2.class, bundle);
                break;
            case R.id.ly_pan_tilt_ip_cam:
                mCurDevType = 1;
                startActivity(AddCamConfigResetActivity.class, bundle);
                break;
            case R.id.ly_mini_bullet_ip_cam:
                mCurDevType = 2;
                startActivity(AddCamConfigResetActivity.class, bundle);
                break;
            case R.id.ly_ultra_wide_ip_cam:
                mCurDevType = 3;
                startActivity(AddCamConfigResetActivity.class, bundle);
                break;
            case R.id.ly_battery_ip_cam:
                mCurDevType = 4;
                startActivity(AddCamConfigResetActivity.class, bundle);
                break;
            case R.id.ly_bullet_ip_cam:
                mCurDevType = 5;
                startActivity(AddCamConfigResetActivity.class, bundle);
                break;
            case R.id.ly_bullet_ip_cam_500w:
                mCurDevType = 6;
                startActivity(DanAddCamSelectBindingTypeActivity2.class, bundle);
                break;
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_select_cam_type2;
    }
}
