/*
 * Sends a pairing command for a battery camera when Next is tapped and forwards the outcome to
 * AddCamBatteryConnectStateActivity. getParams must run before initAction, because it obtains the
 * shared ControlManager, or creates one for the UID, that initAction attaches a listener to. A
 * flag-29 callback with true records the result and the channel from prepareDevice and posts the
 * success message. The progress dialog's 20 s timeout posts the failure message instead, which
 * detaches the listener. Both paths add pair_result and pair_channel to this screen's extras and
 * start the result screen.
 */
package com.peltanix.ui.activity.battery;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.FuncFlagBean;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.view.CamProgressDialog;

import io.zendavel.joylite.R;

/**
 * 无线摄像机配对页面，发送开始配对命令
 */
public class AddCamBatteryPairActivity extends BaseActivity {

	private String camUid;
	private ControlManager controlManager;
	// 是否绑定成功
	private boolean pairResult = false;
	// 绑定的通道
	private int pairChannel = 0;
	private CamProgressDialog progressDialog;

	@Override
	protected int bindLayout() {
		return R.layout.activity_add_cam_battery_pair;
	}

	@Override
	protected void findViewById() {
		this.findViewById(R.id.img_title_back).setOnClickListener(this);
		this.findViewById(R.id.btn_pair_next).setOnClickListener(this);
	}

	@Override
	protected void getParams(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		camUid = bundle.getString("cam_uid");

		controlManager = ControlManager.getControlManager();
		if (controlManager == null) {
			controlManager = new ControlManager(camUid, this);
		}
	}

	@Override
	protected void handleMessage(Message msg) {

		switch (msg.what) {
		// Success path: the progress dialog is hidden before the result screen opens.
		case 65640:
			progressDialog.hideProgress();
			gotoConnectState();
			break;

		// Timeout path: the listener is cleared first, then the result screen opens with
		// pairResult still false unless a reply already set it.
		case 65648:
			controlManager.setSetDeviceListen(null);
			// 配对失败，到配对结果页面显示失败
			gotoConnectState();
			break;
		}
	}

	@Override
	protected void initAction() {
		progressDialog = CamProgressDialog.createProgressDialog(
				AddCamBatteryPairActivity.this, 0, getString(R.string.addcamera_wait), timeoutListener);
		controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {

			@Override
			public void setDevice(int iFlag, boolean state) {
				switch (iFlag) {
				case 29:
					// 记录配对结果和配对后分配的通道
					if (state) {
						pairResult = state;
						pairChannel = controlManager
								.prepareDevice().batteryCamInfo
								.getiChannel();
						mHandler.sendEmptyMessage(65640);
					}
					break;
				}
			}

			@Override
			public void setDevice(int iFlag, boolean state,
					FuncFlagBean.FuncFlag pGardenFlag) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener when the screen goes away, because the ControlManager may be the
		// shared instance used by other screens.
		controlManager.setSetDeviceListen(null);
	}

	@Override
	public void onSingleClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.img_title_back:
			onBackPressed();
			break;

		case R.id.btn_pair_next:
			// Shows the wait dialog with a 20 s limit before the command is sent; when the limit
			// passes, timeoutListener posts the failure message.
			progressDialog.showProgress(20*1000,0);
			// 发送配对命令
			controlManager.controlFunction(29);
			break;

		default:
			break;
		}
	}

	// 等待控制超时
	private CamProgressDialog.OnTimeOutListener timeoutListener = new CamProgressDialog.OnTimeOutListener() {

		@Override
		public void onTimeOut(CamProgressDialog dialog, int mode) {
			mHandler.sendEmptyMessage(65648);
		}
	};

	// 跳转到配对结果页面
	private void gotoConnectState() {
		Bundle mBundle = getIntent().getExtras();

		// Writes the result into the incoming extras, so the result screen also receives cam_uid
		// and anything else this screen was given.
		mBundle.putBoolean("pair_result", pairResult);
		mBundle.putInt("pair_channel", pairChannel);
		startActivity(AddCamBatteryConnectStateActivity.class, mBundle);
	}
}
