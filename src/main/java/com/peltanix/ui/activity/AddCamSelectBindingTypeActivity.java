/*
 * Lets the user choose wired, wireless or AP binding for the camera being added, and passes on the
 * QR_RESULT it received to the chosen screen. Each choice sets the shared mBindType after its
 * permission check: wired 0, wireless 2, AP 1. Without the permission a toast is shown and nothing
 * else happens. For device type 4 the wired option is hidden and the wireless option is relabelled
 * as acoustic binding.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

public class AddCamSelectBindingTypeActivity extends BaseActivity {

    @Override
    public int bindLayout() {
        return R.layout.activity_select_bind_type;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);

        LinearLayout lyWirelessBinding = findViewById(R.id.ly_wireless_binding);
        LinearLayout lyWiredBinding = findViewById(R.id.ly_wired_binding);
        LinearLayout lyApBinding = findViewById(R.id.ly_ap_binding);

        if (mCurDevType == 4) {
            lyWiredBinding.setVisibility(View.GONE);
            TextView text_wireless_binding = findViewById(R.id.text_wireless_binding);
            text_wireless_binding.setText(R.string.addcamera_acoustic_bindings);
        }

        lyWirelessBinding.setOnClickListener(this);
        lyWiredBinding.setOnClickListener(this);
        lyApBinding.setOnClickListener(this);

    }

    @Override
    public void getParams(Bundle paramsBundle) {
        if (paramsBundle == null){
            return;
        }
        // Without a bundle qrResult stays null, and that null is forwarded as QR_RESULT.
        qrResult =  paramsBundle.getString("QR_RESULT");
    }

    private String qrResult;

    @Override
    public void initAction() {

    }

    @Override
    public void onSingleClick(View v) {
        Bundle params = new Bundle();
        params.putString("QR_RESULT",qrResult);
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.ly_wired_binding:
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ToastUtils.showShort(this,R.string.addcamera_to_open_av_author_title);
                    return;
                }
                mBindType = 0;
                // Wired binding goes straight to connecting when the ID came from a scan.
                // Otherwise the camera is first found by the LAN search, which supplies the ID
                // itself.
                if (isFromQR) {
                    startActivity(AddCamWaitConnectActivity.class, params);
                } else {
                    startActivity(AddCamLanSearchActivity.class);
                }
                break;
            case R.id.ly_wireless_binding:
                if (!hasPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION})) {
                    //申请定位权限
                    ToastUtils.showShort(this,R.string.addcamera_to_open_location_author_title);
                    return;
                }
                mBindType = 2;
                // Wireless and AP binding both open AddCamSetWifiActivity and differ only in
                // mBindType.
                startActivity(AddCamSetWifiActivity.class,params);
                break;
            case R.id.ly_ap_binding:
                if (!hasPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION})) {
                    //申请定位权限
                    ToastUtils.showShort(this,R.string.addcamera_to_open_location_author_title);
                    return;
                }
                mBindType = 1;
                startActivity(AddCamSetWifiActivity.class,params);
                break;
            default:
                break;
        }
    }


}
