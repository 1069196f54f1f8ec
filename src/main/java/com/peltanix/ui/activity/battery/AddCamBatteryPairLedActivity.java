/*
 * Runs the same battery-camera pairing as the manual pairing screen, but starts it as soon as the
 * screen opens while an LED animation plays. initAction renders the tip text with the highlighted
 * words, registers the flag-29 listener, queues a 20 s timeout message and then sends command 29.
 * A confirmed reply records the channel from prepareDevice and cancels the timeout; a timeout
 * detaches the listener instead. Either way gotoConnectState stops the animation, hides the image
 * and passes pair_result and pair_channel to AddCamBatteryConnectStateActivity.
 */
package com.peltanix.ui.activity.battery;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.FuncFlagBean;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

/**
 * 无线摄像机添加页面
 */
public class AddCamBatteryPairLedActivity extends BaseActivity {

	ImageView ledImage;
	private TextView tipText;
	AnimationDrawable progressAnimation;
	private Button nextButton;
	private String camUid;
	private boolean pairResult = false;
	private int pairChannel = 0;
	private ControlManager controlManager;

	@Override
	protected int bindLayout() {
		return R.layout.activity_add_battery_pair_led;
	}

	@Override
	protected void findViewById() {
		this.findViewById(R.id.img_title_back).setOnClickListener(this);
		tipText = (TextView) findViewById(R.id.text_flashing);
		ledImage = (ImageView) findViewById(R.id.img_wait_connect_progressbar);
		// The image's drawable must be an AnimationDrawable for this cast to work; the animation
		// starts as soon as the views are bound.
		progressAnimation = (AnimationDrawable) ledImage.getDrawable();
		progressAnimation.start();
		nextButton = (Button) findViewById(R.id.btn_led_next);
		nextButton.setOnClickListener(this);

		nextButton.setVisibility(View.GONE);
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
		case 65640:
			// Removing the pending timeout keeps the failure path from running after a successful
			// pairing.
			mHandler.removeMessages(65648);
			gotoConnectState();
			break;

		case 65648:
			controlManager.setSetDeviceListen(null);

			// 配对失败，到配对结果页面显示失败
			gotoConnectState();
			break;
		}
	}

	@Override
	protected void initAction() {

		// On API 24 and later the flags overload of Html.fromHtml is used; older versions only
		// offer the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tipText.setText(Html.fromHtml(buildTipHtml(),
					Html.FROM_HTML_MODE_LEGACY));
		} else {
			tipText.setText(Html.fromHtml(buildTipHtml()));
		}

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

		// The timeout is queued before the command is sent, so it already exists for
		// removeMessages to cancel even if the reply comes back at once.
		mHandler.sendEmptyMessageDelayed(65648,
				20 * 1000);

		// 发送配对命令
		controlManager.controlFunction(29);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		controlManager.setSetDeviceListen(null);
		// A timeout still pending when the screen is destroyed is removed so it cannot open the
		// result screen afterwards.
		mHandler.removeMessages(65648);
	}

	@Override
	public void onSingleClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.img_title_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	// 将提示中的蓝灯文字标为红色
	private String buildTipHtml() {

		String redWords = getString(R.string.addcamera_battery_blue_light);
		String tipsRaw = getString(R.string.addcamera_check_battery_blue_light);
		/** 拼凑处理之后的HTML*/
		String tips = tipsRaw;
		// Every occurrence of the highlight words is wrapped in a font tag; with tips "Check the X
		// light" and words "X" the result is "Check the <font ...>X</font> light". Empty highlight
		// words leave the text unchanged.
		if (redWords != null && !"".equals(redWords)) {
			String redTips = "<font color=\"#FC4242\">" + redWords + "</font>";
			tips = tipsRaw.replace(redWords, redTips);
		}

		return tips;
	}

	// 跳转到配对结果页面
	private void gotoConnectState() {
		// The LED animation is stopped and its image hidden before leaving, on both the success
		// and the timeout path.
		progressAnimation.stop();
		ledImage.setVisibility(View.GONE);
		nextButton.setEnabled(true);

		Bundle mBundle = getIntent().getExtras();

		mBundle.putBoolean("pair_result", pairResult);
		mBundle.putInt("pair_channel", pairChannel);
		startActivity(AddCamBatteryConnectStateActivity.class, mBundle);
	}
}
