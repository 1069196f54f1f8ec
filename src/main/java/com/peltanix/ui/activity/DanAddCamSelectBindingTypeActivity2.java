/*
 * Lets the user choose how the camera is bound. getParams takes the QR text from extras, or from
 * the saved temporary UID when it is empty and the flow began with a QR code. Each option first
 * checks its permission, then sets the static mBindType and moves on through goOn. The direct AP
 * option sets its own bind type and opens the AP reset screen directly.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

/**
 * Binding mode selection
 */
public class DanAddCamSelectBindingTypeActivity2 extends BaseActivity{

	@Override
	public int bindLayout() {
		return R.layout.activity_select_bind_type_dan;
	}

	@Override
	public void findViewById() {
		findViewById(R.id.img_title_back).setOnClickListener(this);
		LinearLayout ly_network_binding = (LinearLayout) findViewById(R.id.ly_wireless_binding);
		LinearLayout ly_av_binding = (LinearLayout) findViewById(R.id.ly_wired_binding);
		LinearLayout ly_ap_binding = (LinearLayout) findViewById(R.id.ly_ap_binding);
		LinearLayout ly_ap_router_binding = (LinearLayout) findViewById(R.id.ly_ap_direct_binding);
		
		

		TextView tv_no_network_title = (TextView) findViewById(R.id.tv_no_network_title);
		// Only type 6 makes the direct AP option and its title visible.
		if(mCurDevType == 6){//Show the direct AP binding option for this device type
			tv_no_network_title.setVisibility(View.VISIBLE);
			ly_ap_router_binding.setVisibility(View.VISIBLE);
		}

		ly_network_binding.setOnClickListener(this);
		ly_av_binding.setOnClickListener(this);
		ly_ap_binding.setOnClickListener(this);
		ly_ap_router_binding.setOnClickListener(this);

	}

	@Override
	public void getParams(Bundle extras) {
		if (extras != null) {
			qrResult = extras.getString("QR_RESULT");
		}
		if (TextUtils.isEmpty(qrResult) && isFromQR) {
			// Falls back to an empty string when no temporary UID is saved.
			qrResult = getSharedPreferences("DEV_TEMP_BIND_UID", Context.MODE_PRIVATE).getString("temp_uid", "");
		}
	}

	private String qrResult;

	/**
	 * Type 5 comes here from the reset screen, so it goes on as AddCamSelectBindingTypeActivity
	 * does; the other types go to the reset screen.
	 */
	private void goOn() {
		Bundle bundle = new Bundle();
		bundle.putString("QR_RESULT", qrResult);
		// For example, type 5 with mBindType 0 and isFromQR true goes to AddCamWaitConnectActivity
		// with QR_RESULT. The LAN search branch starts without any extras.
		if (mCurDevType != 5) {
			startActivity(AddCamConfigResetActivity.class, bundle);
		} else if (mBindType != 0) {
			startActivity(AddCamSetWifiActivity.class, bundle);
		} else if (isFromQR) {
			startActivity(AddCamWaitConnectActivity.class, bundle);
		} else {
			startActivity(AddCamLanSearchActivity.class);
		}
	}

	@Override
	public void initAction() {
	}

	@Override
	public void onSingleClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_back:
			this.finish();
			break;
		case R.id.ly_wireless_binding:
			// hasPermission checks only the first permission and returns false when it shows the
			// request dialog, so the user taps again after granting.
			if (!hasPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION })) {
				ToastUtils.showShort(this, R.string.addcamera_to_open_location_author_title);
				return;
			}
			mBindType = 2;
			goOn();
			break;
		case R.id.ly_ap_binding  :
			if (!hasPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION })) {
				ToastUtils.showShort(this, R.string.addcamera_to_open_location_author_title);
				return;
			}
			mBindType = 1;
			goOn();
			break;
		case R.id.ly_wired_binding:
			if (!hasPermission(Manifest.permission.CAMERA)) {
				ToastUtils.showShort(this, R.string.addcamera_to_open_av_author_title);
				return;
			}
			mBindType = 0;
			goOn();
			break;
		case R.id.ly_ap_direct_binding:
			if (!hasPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION })) {
				ToastUtils.showShort(this, R.string.addcamera_to_open_location_author_title);
				return;
			}
			mBindType = 3;
			Bundle bundle = new Bundle();
			// Bypasses goOn and passes the flag together with QR_RESULT to the AP reset screen.
			bundle.putBoolean("start_danji_reset", true);
			bundle.putString("QR_RESULT", qrResult);
			startActivity(APConfigResetActivity.class, bundle);
			break;
		default:
			break;
		}
	}

}
