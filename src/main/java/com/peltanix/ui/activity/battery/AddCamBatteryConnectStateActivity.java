/*
 * Shows the outcome of pairing a battery camera, driven by the pair_result and pair_channel extras
 * from the pairing screens. On success the default name is a label string followed by the channel;
 * tapping Sure or confirming a rename stores the name through saveDeviceName, then opens
 * BatteryListActivity. saveDeviceName loads the per-UID list from BatteryUtil, renames the entry
 * with the same channel or appends a new one, and stores the whole list again. On failure, the
 * result text opens a guide popup, Add again opens the list with only the UID, and Sure goes to
 * the main screen. Back is ignored, so the buttons are the only way out.
 */
package com.peltanix.ui.activity.battery;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.ui.view.InputFragmentDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.BatteryUtil;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加无线摄像机，设备添加成功或失败页面
 */
public class AddCamBatteryConnectStateActivity extends BaseActivity {

	// 是否绑定成功
	private boolean pairResult = false;

	// 结果提示文字，点击修改名称或弹出失败引导
	private TextView resultText;
	private TextView hintText;

	// 重新添加按钮
	private Button addAgainButton;
	// 确定按钮
	private Button sureButton;

	// 配对引导弹出对话框
	private PerfectPopupWindow guidePopup;
	/**
	 * Inflated once in showGuidePopup along with its child views, then reused on later shows.
	 */
	private View guidePopupView;

	private String camUid;
	private TextView guideTitleText;
	private TextView guideDescText;
	private ImageView guideOffImage;
	/**
	 * Reads as 0 when the extra is missing; it both builds the default name and picks the stored
	 * entry to rename.
	 */
	private int pairChannel = 0;
	private BatteryLocalInfo newBatteryInfo;
	/**
	 * Stays empty on failure; on success it is the label text followed by the channel, so channel
	 * 2 gives the label with "2" appended.
	 */
	private String devName = "";

	/**
	 * Created on first use and then reused, so its starting text is the devName from that first
	 * creation.
	 */
	private InputFragmentDialog inputDialog;

	@Override
	public int bindLayout() {
		return R.layout.activity__basic_connect_status;
	}

	@Override
	public void findViewById() {

		resultText = (TextView) findViewById(R.id.text_add_result);
		hintText = (TextView) findViewById(R.id.txt_bind_hint);

		addAgainButton = (Button) findViewById(R.id.btn_add_again);
		sureButton = (Button) findViewById(R.id.btn_sure);

		resultText.setOnClickListener(this);
		addAgainButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);

		// 设置下划线
		resultText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	public void getParams(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		// getBoolean and getInt return false and 0 for absent keys, so missing extras read as a
		// failed pairing on channel 0.
		camUid = bundle.getString("cam_uid");
		pairResult = bundle.getBoolean("pair_result");
		pairChannel = bundle
				.getInt("pair_channel");
	}

	@Override
	public void initAction() {
		if (pairResult) {
			// 设备绑定成功
			devName = getString(R.string.addcamera_battery_camera_tx)
					+ String.valueOf(pairChannel);
			resultText.setText(R.string.addcamera_take_name);
			addAgainButton.setVisibility(View.GONE);

			hintText.setText(R.string.addcamera_alert_pairing_success);
			hintText.setTextColor(ContextCompat.getColor(this, R.color.txt_light_red));
		} else {
			// 设备绑定失败
			resultText.setText(R.string.addcamera_failwarning);
			addAgainButton.setVisibility(View.VISIBLE);
			sureButton.setText(R.string.addcamera_exit);

			hintText.setText(R.string.addcamera_alert_pairing_failure);
			hintText.setTextColor(ContextCompat.getColor(this, R.color.txt_light_black));
		}
	}

	@Override
	public void onSingleClick(View v) {
		switch (v.getId()) {
		// The close icon inside the guide popup; its click listener is attached in showGuidePopup.
		case R.id.img_guide_off:
			if (guidePopup != null && guidePopup.isShowing()) {
				guidePopup.dismiss();
			}
			break;

		case R.id.btn_add_again:
			Bundle bundle = new Bundle();
			// Carries only the UID, unlike Sure, which forwards all the extras this screen
			// received.
			bundle.putString("cam_uid", camUid);

			// 重新添加直接调转到设备选择
			openBatteryList(bundle);
			break;

		case R.id.btn_sure:

			// Reuses this screen's incoming extras, including pair_result and pair_channel, or an
			// empty bundle when there were none.
			Bundle mBundle = getIntent().getExtras();
			if (mBundle == null) {
				mBundle = new Bundle();
			}

			if (pairResult) {
				// 设备添加成功，保存设备的名字
				saveDeviceName(devName);
				// 跳转到选择设备页面
				openBatteryList(mBundle);
			} else {
				// 设备添加失败，返回主页面
				startActivity(YsxMainActivity.class, mBundle);
			}
			break;

		case R.id.text_add_result:
			if (pairResult) {
				// 修改设备名称
				showInputDialog();
			} else {
				// 设备添加失败，弹出配对引导
				showGuidePopup();
			}
			break;
		}
	}

	// 点击修改设备名
	public void showInputDialog() {
		// The dialog is built with the current devName and the rename listener only on first use;
		// later calls just show it again.
		if (inputDialog == null) {
			inputDialog = InputFragmentDialog.newInstance(
					getString(R.string.addcamera_change_tx_name),
					getString(R.string.addcamera_battery_camera_tx), devName,
					20);
			inputDialog.setOnInputListener(inputTextListener);
		}
		inputDialog.show(getFragmentManager(), "DialogFragment");
	}

	private void openBatteryList(Bundle bundle) {
		startActivity(BatteryListActivity.class, bundle);
	}

	// 弹出配对引导对话框
	private void showGuidePopup() {
		if (guidePopup == null) {
			guidePopupView = LayoutInflater.from(this).inflate(
					R.layout.popupwindow_guide_help, null);

			// 不显示配对引导图片
			guidePopupView.findViewById(R.id.img_guide).setVisibility(View.GONE);
			guideTitleText = (TextView) guidePopupView.findViewById(R.id.txt_title);
			guideDescText = (TextView) guidePopupView.findViewById(R.id.txt_description);
			guideOffImage = (ImageView) guidePopupView.findViewById(R.id.img_guide_off);
			// The popup is four fifths of the screen's real width, so a 1080-pixel-wide screen
			// gives 864; its height wraps its content.
			guidePopup = new PerfectPopupWindow(guidePopupView,
					mScreenRealWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The close listener and both texts are applied on every show, not only when the popup is
		// first built.
		guideOffImage.setOnClickListener(this);

		guideTitleText.setText(R.string.addcamera_fail_warning);
		guideDescText.setText(R.string.addcamera_faileddesc_tx);

		guidePopup.setTouchOutsideDismiss(false);
		// A freshly inflated layout is passed as the parent view that showAtLocation centres the
		// popup against.
		View rootView = View.inflate(this,
				R.layout.activity_connect_succeed, null);
		guidePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		// 设置背景透明度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the whole window to 0.6 while the popup is up; the dismiss listener below puts it
		// back to 1.0.
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);
		guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// 当popupWindow消失的时候将背景变为不透明
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
	}

	// 此处设置设备的设备名
	private void saveDeviceName(String pDevName) {

		// 读取已保存的设备列表
		batteryList = BatteryUtil
				.loadBatteryList(this, camUid);

		// The first entry with the paired channel is renamed and the list is stored straight away;
		// any later entries with the same channel are left unchanged.
		for (BatteryLocalInfo mBatteryInfo : batteryList) {
			if (mBatteryInfo.getChannel() == pairChannel) {
				mBatteryInfo.setDevName(pDevName);
				// 保存设备信息
				BatteryUtil.storeBatteryList(this, camUid,
						batteryList);
				// 退出
				return;
			}
		}

		// 未找到，添加新设备
		newBatteryInfo = new BatteryLocalInfo();
		// Reached only when no stored entry has this channel, so a new record is built from the
		// UID, name and channel.
		newBatteryInfo.setUid(camUid);
		newBatteryInfo.setDevName(pDevName);
		newBatteryInfo.setChannel(pairChannel);

		// The new record is appended and the whole list, old entries included, is written back for
		// this UID.
		batteryList.add(newBatteryInfo);
		// 保存设备信息
		BatteryUtil.storeBatteryList(this, camUid, batteryList);
	}

	private InputFragmentDialog.InputTextListener inputTextListener = new InputFragmentDialog.InputTextListener() {

		@Override
		public void onDialogDismiss() {
		}

		@Override
		public void onClickNegativeButton() {
			// 直接关闭输入框
			inputDialog.setFragDialogDismiss();
		}

		@Override
		public void onClickPositiveButton(String newName) {

			// Mirrors the success path of Sure: the typed name is saved before the list opens,
			// then the dialog is closed.
			Bundle mBundle = getIntent().getExtras();
			if (mBundle == null) {
				mBundle = new Bundle();
			}

			// 保存输入的设备名称
			saveDeviceName(newName);
			// 跳转到设备列表
			openBatteryList(mBundle);

			inputDialog.setFragDialogDismiss();
		}
	};

	/**
	 * Left empty, so the system back key neither finishes this screen nor navigates anywhere.
	 */
	@Override
	public void onBackPressed() {
		// 返回按钮不处理

	}

	// 摄像机列表
	private List<BatteryLocalInfo> batteryList = new ArrayList<BatteryLocalInfo>();
}
