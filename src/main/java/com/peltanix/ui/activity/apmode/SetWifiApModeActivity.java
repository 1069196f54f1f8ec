/*
 * Guides the phone through handing home WiFi credentials to a camera while the phone is joined to
 * the camera's own access point, then waits for the phone to rejoin that home network.
 * sendWifiInfoToDevice reads the saved SSID and password from the "AP_USED" preferences, sends
 * them through apModeManager and posts a 30 s timeout message. The manager's listener relays a
 * confirmed flag-2 callback through mHandler, which sets deviceConnected. onNetworkChange, also
 * run from onResume, does nothing until that flag is set: on network type 1 with the saved SSID it
 * stops the spinner, cancels the timeout and enables Next, and on other types it asks
 * MyWiFiManager to add the saved network on a background thread. Next checks the SSID again before
 * moving on to AddCamWaitConnectActivity.
 */
package com.peltanix.ui.activity.apmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.nordavik.Library.manager.ApModePreManager;
import com.nordavik.Library.manager.MyWiFiManager;
import com.nordavik.Library.util.NetUtils;
import com.peltanix.ui.activity.AddCamWaitConnectActivity;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.view.CamAlertDialog;

import io.zendavel.joylite.R;

/**
 * 设置AP模式下的WiFi信息
 */
public class SetWifiApModeActivity extends BaseActivity {

	// 摄像机是否已确认WiFi信息
	private boolean deviceConnected = false;

	/**
	 * Obtained in initApModeManager before setSetDeviceListener uses it. An existing shared
	 * manager is reused; otherwise one is created with this activity's handler.
	 */
	private ApModePreManager apModeManager;

	private Animation rotateAnimation;
	private ImageView waitAnimView;

	/**
	 * Holds a 32-byte array only until sendWifiInfoToDevice replaces it with the encoded SSID,
	 * whose length follows the name.
	 */
	private byte[] wifiNameBytes = new byte[32];
	private byte[] wifiPwdBytes = new byte[32];
	/**
	 * Empty until sendWifiInfoToDevice loads the saved SSID; the network check, the Next check and
	 * the fail dialog all compare against or show this value.
	 */
	private String wifiName = "";
	private String wifiPwd = "";
	/**
	 * Comes from the "cam_uid" extra, empty when the key is missing and null when no bundle
	 * arrived; used to build the manager and the QR_RESULT extra.
	 */
	private String camUid;
	private byte wifiAuthFlag;
	private byte wifiEncryptType;
	private MyWiFiManager wifiManager;

	// 下一步按钮
	private Button nextButton;

	// AP切换失败提示框
	private CamAlertDialog.Builder alertBuilder = null;

	@Override
	protected int bindLayout() {
		return R.layout.activity_set_wifi_ap_mode;
	}

	@Override
	protected void findViewById() {
		this.findViewById(R.id.img_title_back).setOnClickListener(this);
		waitAnimView = (ImageView) findViewById(R.id.img_anim_wait);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);
	}

	@Override
	protected void getParams(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		camUid = bundle.getString("cam_uid", "");
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		// Posted by the listener when the camera confirms the credentials; the listener relays
		// through mHandler rather than setting the field itself.
		case 65635:
			deviceConnected = true;
			break;

		// The delayed timeout from sendWifiInfoToDevice; it only reaches here if a matching
		// network change or back press has not removed it first, and it re-enables Next and names
		// the expected SSID in the dialog.
		case 65648:
			nextButton.setEnabled(true);
			String errorInfo = String.format(
					getString(R.string.addcamera_ap_switch_fail), wifiName);
			showSwitchFailDialog(errorInfo);
			break;
		}
	}

	@Override
	protected void initAction() {

		// 获取管理WiFi的管理者
		wifiManager = new MyWiFiManager(getApplicationContext());

		// A linear interpolator keeps the wait icon spinning at a constant speed instead of easing
		// at each turn.
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
		LinearInterpolator interpolator = new LinearInterpolator();
		rotateAnimation.setInterpolator(interpolator);
		waitAnimView.startAnimation(rotateAnimation);

		// 获取AP模式管理者
		initApModeManager(camUid);

		// Needs initApModeManager to have run, since apModeManager is null before it. Flag 1 from
		// the manager triggers sending the credentials, and flag 2 with true reports that the
		// camera accepted them.
		apModeManager.setSetDeviceListener(new ApModePreManager.ISetDeviceListener() {

			@Override
			public void setDevice(int iFlag, boolean state) {
				switch (iFlag) {
				case 1:
					// 把AP的信息发给摄像机
					sendWifiInfoToDevice();
					break;

				case 2:
					// 摄像机确认WiFi信息
					if (state) {
						mHandler.sendEmptyMessage(65635);
					}
					break;

				default:
					break;
				}
			}
		});

		// 设备类型不是4时，直接把WiFi信息发送给摄像机
		if (mCurDevType != 4) {
			// For device type 4 nothing is sent here; sending waits for the manager's flag-1
			// callback instead.
			sendWifiInfoToDevice();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The pending timeout is removed so the fail dialog cannot appear after the user has left
		// this screen.
		if (rotateAnimation != null) {
			waitAnimView.clearAnimation();
		}
		mHandler.removeMessages(65648);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNetworkChange(int netType) {

		// Until the camera confirms, network changes are ignored, so the phone is not pulled off
		// the camera's access point before the credentials arrive.
		if (!deviceConnected) {
			return;
		}

		switch (netType) {
		case 1:
			// 判断WiFi是否正确
			if (getCurrentSsid().equals(wifiName)) {
				if (rotateAnimation != null) {
					waitAnimView.clearAnimation();
				}
				mHandler.removeMessages(65648);
				nextButton.setEnabled(true);
				dismissAlertDialog();
			}
			break;
		default:
			// Runs on a worker thread because adding a network goes through the WiFi manager; the
			// third argument is 1 for an empty password and 3 otherwise.
			new Thread(new Runnable() {
				@Override
				public void run() {
					wifiManager.addNetWork(wifiManager.createWifiInfo(wifiName,
							wifiPwd, (wifiPwd.length() == 0) ? 1 : 3));
				}
			}).start();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-evaluates the connection on every return to this screen, for example after the user
		// comes back from system WiFi settings.
		onNetworkChange(NetUtils.getNetworkStatus(SetWifiApModeActivity.this));
	}

	@Override
	public void onSingleClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_next:
			// 判断WiFi是否正确
			String currentSsid = getCurrentSsid();
			// Compares with the SSID loaded in sendWifiInfoToDevice, so Next only proceeds once
			// the phone is on the saved home network.
			if (!wifiName.equals(currentSsid)) {
				String errorInfo = String.format(
						getString(R.string.addcamera_ap_switch_fail), wifiName);
				showSwitchFailDialog(errorInfo);
				return;
			}

			Bundle bundle = new Bundle();
			// Builds the value from the UID and a fixed suffix; for UID "abc" this gives
			// "abc_admin".
			bundle.putString("QR_RESULT", camUid + "_" + "admin");
			startActivity(AddCamWaitConnectActivity.class, bundle);

			// After leaving, the manager is released and deviceConnected is cleared, so later
			// network changes on this screen return early.
			if (apModeManager != null) {
				apModeManager.releaseManager();
			}
			deviceConnected = false;
			break;

		case R.id.img_title_back:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	/**
	 * Obtains the shared apModeManager, or creates one.
	 */
	private void initApModeManager(String uid) {
		// A shared manager is reused when one exists; mHandler is only passed to the constructor
		// when a new one has to be built.
		apModeManager = ApModePreManager.getApModePreManager();
		if (apModeManager == null) {
			apModeManager = new ApModePreManager(uid, mHandler);
		}
	}

	private void showSwitchFailDialog(String alertMsg) {
		// Any dialog already showing is closed first so repeated failures do not stack dialogs;
		// the new one cannot be cancelled, so the user must press OK.
		dismissAlertDialog();

		// 显示AP错误的消息
		alertBuilder = new CamAlertDialog.Builder(SetWifiApModeActivity.this);
		alertBuilder.setMessage(alertMsg);
		alertBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 打开系统WiFi设置
						Intent wifiIntent = new Intent();
						wifiIntent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
						wifiIntent.setAction("android.settings.WIFI_SETTINGS");
						// Sends the user to system WiFi settings to join the saved network by
						// hand.
						startActivity(wifiIntent);
					}
				});
		alertBuilder.setCancelable(false);
		alertBuilder.show();
	}

	private byte[] toBytes(String str) {
		// String.getBytes() with no argument encodes using the platform default charset.
		return str.getBytes();
	}

	// 把读取到的AP WiFi发送给摄像机
	private void sendWifiInfoToDevice() {

		// 获取连接的SSID
		String apSsid = getCurrentSsid();

		// Only SSIDs with one of the two camera prefixes are treated as the camera's access point;
		// on any other or empty SSID nothing is sent and no timeout is posted.
		if (TextUtils.isEmpty(apSsid)
				|| (!apSsid.startsWith("Ysx-888888") && !apSsid
						.startsWith("YSX_IPC_"))) {
			// 不是摄像机的AP，退出
			return;
		}
		SharedPreferences wifiShp = getSharedPreferences("AP_USED",
				MODE_PRIVATE);
		// The keys include a trailing colon, and both values fall back to empty strings when
		// nothing was saved.
		wifiName = wifiShp.getString("WIFI_NAME:", "");
		wifiPwd = wifiShp.getString("WIFI_PWD:", "");
		int nUsePwdType;
		// 空密码时类型为1，否则为9
		if ("".equals(wifiPwd)) {
			nUsePwdType = 1;
		} else {
			nUsePwdType = 9;
		}
		// 转化为Byte
		wifiNameBytes = toBytes(wifiName);
		wifiPwdBytes = toBytes(wifiPwd);

		wifiAuthFlag = 1;
		wifiEncryptType = (byte) nUsePwdType;

		// The timeout is queued before the command goes out; each call queues another one, and
		// removeMessages clears every pending copy.
		Log.i("apmode", "sendWiFiInfoToDevice: ");

		// 30s内未成功则提示切换失败
		mHandler.sendEmptyMessageDelayed(65648,
				30 * 1000);
		// 发送WiFi信息到摄像机
		apModeManager.controlFunction(2,
				wifiNameBytes, wifiPwdBytes, wifiAuthFlag, wifiEncryptType);
	}

	// 获取当前连接的SSID
	private String getCurrentSsid() {
		// getWifiInfo is called on each lookup instead of caching the SSID, so every check asks
		// the WiFi manager again.
		wifiManager.getWifiInfo();
		return wifiManager.getSSID();
	}

	private void dismissAlertDialog() {
		// The builder is dropped after dismissing so the next showSwitchFailDialog builds a fresh
		// dialog.
		if (alertBuilder != null) {
			if (alertBuilder.isShowing()) {
				alertBuilder.dismiss();
			}
			alertBuilder = null;
		}
	}

}
