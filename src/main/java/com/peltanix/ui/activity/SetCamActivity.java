/*
 * Builds the settings menu for the device at a list index, shows or hides each setting entry as
 * device and cloud replies arrive, and opens the matching settings screen on tap. ControlManager
 * listener results become handler messages, so most visibility changes run in handleMessage, while
 * cloud replies update views straight from the delegate. Unbinding is a chain: the confirm button
 * checks network and cloud login, cloud replies may lead to unbindDevice, an online host then runs
 * a share-revoke retry loop, and finishUnbind clears local data and returns to the main screen.
 * The fields devInfo, hasSdCard and hasCloudService are refreshed by these callbacks and read by
 * the click handler.
 */
package com.peltanix.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.tutk.TPNS.PushControl;
import com.nordavik.Library.callback.IShareDeviceListen;
import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.bean.CloudDeviceBindInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.manager.MyWiFiManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.cloud.CloudLoginActivity;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.FileUtil;

import io.zendavel.joylite.R;

/**
 * 设备设置类
 * 设置设备信息，删除文件，进入其他界面
 */
public class SetCamActivity extends BaseActivity {
	private LinearLayout basicSetLayout;
	/**
	 * 夜视设置模块
	 */
	private LinearLayout lightSetLayout;
	/**
	 * 网络设置模块
	 */
	private LinearLayout networkSetLayout;
	private LinearLayout smartSetLayout;
	/**
	 * 画面设置模块
	 */
	private LinearLayout screenSetLayout;
	/**
	 * 语音设置模块
	 */
	private LinearLayout voiceSetLayout;
	/**
	 * 存储卡模块
	 */
	private LinearLayout storageSetLayout;
	/**
	 * 离家模式
	 */
	private LinearLayout leaveHomeLayout;
	/**
	 * 解除绑定模块
	 */
	private LinearLayout unbindLayout;
	private LinearLayout funcLayout;
	/**
	 * Index into deviceManager.getDevices(), passed on to every child screen; -1 when the bundle
	 * has no "index" entry.
	 */
	private int devIndex;

	private PerfectPopupWindow deletePopup;
	private TextView dialogContent;
	private Button sureDeleteButton, cancelDeleteButton;
	private View popupView;
	private DeviceManager deviceManager;
	private ControlManager controlManager;
	private CloudDeviceManager cloudDeviceManager;
	private CloudLoginRegister loginRegister;
	/**
	 * deleteClickCount counts confirm presses since the popup opened and is reset to 0 on dismiss;
	 * revokeRetryCount caps how many times the revoke message re-posts itself.
	 */
	private int deleteClickCount = 0, revokeRetryCount = 0;
	private CamProgressDialog progressDialog;
	private MyWiFiManager wifiManager;
	/**
	 * Snapshot from controlManager.prepareDevice(), refreshed by several callbacks and by
	 * onResume; the click handler and the unbind steps read whichever copy is current.
	 */
	private DevBasicInfo devInfo;

	/**
	 * Reads the device index, reuses the shared ControlManager or builds one for this index, and
	 * when a cloud login check passes asks the cloud for this device UID's access, whose answer
	 * comes back through cloudDelegate.
	 */
	@Override
	public void getParams(Bundle pramsBundle) {
		if(null == pramsBundle){
			return ;
		}
		devIndex = pramsBundle.getInt("index", -1);
		deviceManager = DeviceManager.getDeviceManager();
		controlManager = ControlManager.getControlManager();
		if (null == controlManager) {
			controlManager = new ControlManager(devIndex, SetCamActivity.this);
		}
		cloudDeviceManager = new CloudDeviceManager(this, cloudDelegate);
		if (new CloudLoginRegister(this).checkBeforeLogin()) {
			cloudDeviceManager.getCloudDeviceAccess(deviceManager.getDevices().get(devIndex).getUID());
		}

	}

	@Override
	public void findViewById() {

		funcLayout = (LinearLayout) findViewById(R.id.some_func_layout);
		basicSetLayout = (LinearLayout) findViewById(R.id.ly_basic_set);
		smartSetLayout = (LinearLayout) findViewById(R.id.ly_smart_set);
		screenSetLayout = (LinearLayout) findViewById(R.id.ly_screen_set);
		voiceSetLayout = (LinearLayout) findViewById(R.id.ly_voice_set);
		lightSetLayout = (LinearLayout) findViewById(R.id.ly_light_set);
		networkSetLayout = (LinearLayout) findViewById(R.id.ly_network_set);
		storageSetLayout = (LinearLayout) findViewById(R.id.ly_storage_set);
		leaveHomeLayout = (LinearLayout) findViewById(R.id.ly_leave_home_mode);
		unbindLayout = (LinearLayout) findViewById(R.id.ly_cam_unbind);

		// These entries start hidden and are only turned on later by device or cloud replies.
		funcLayout.setVisibility(View.GONE);
		lightSetLayout.setVisibility(View.GONE);
		smartSetLayout.setVisibility(View.GONE);
		networkSetLayout.setVisibility(View.GONE);
		storageSetLayout.setVisibility(View.GONE);
		findViewById(R.id.img_title_back).setOnClickListener(this);
		basicSetLayout.setOnClickListener(this);
		smartSetLayout.setOnClickListener(this);
		screenSetLayout.setOnClickListener(this);
		voiceSetLayout.setOnClickListener(this);
		lightSetLayout.setOnClickListener(this);
		networkSetLayout.setOnClickListener(this);
		storageSetLayout.setOnClickListener(this);
		leaveHomeLayout.setOnClickListener(this);
		unbindLayout.setOnClickListener(this);
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Message ids come from the ControlManager listener set in initAction, from finishUnbind,
		// and from the revoke retry loop re-posting itself.
		switch (msg.what) {
			case 1:
				devInfo = controlManager.prepareDevice();
				funcLayout.setVisibility(devInfo.devStatu && devInfo.isHost ? View.VISIBLE : View.GONE);
				break;
			// Posted last by finishUnbind, so the progress dialog is closed before leaving for the
			// main screen.
			case 65605:
				if (progressDialog != null) {
					progressDialog.hideProgress();
				}
				startActivity(YsxMainActivity.class);
				break;
			case 65625:
				smartSetLayout.setVisibility(View.VISIBLE);
				break;
			// Posted when the listener reports command 0, the first request initAction sends.
			// Light entry needs infrared mode or a light; devType 4 then hides four entries, and
			// single mode hides network and leave-home regardless of earlier settings.
			case 65617:
				devInfo = controlManager.prepareDevice();
				funcLayout.setVisibility(devInfo.devStatu && devInfo.isHost ? View.VISIBLE : View.GONE);
				lightSetLayout.setVisibility(devInfo.haveInfraredMode || devInfo.haveLight ? View.VISIBLE : View.GONE);
				if (devInfo.devType == 4) {
					// 电池机
					lightSetLayout.setVisibility(View.GONE);
					smartSetLayout.setVisibility(View.GONE);
					screenSetLayout.setVisibility(View.GONE);
					leaveHomeLayout.setVisibility(View.GONE);
				}
				if (isSingleMode()) {
					// 隐藏网络设置
					networkSetLayout.setVisibility(View.GONE);
					leaveHomeLayout.setVisibility(View.GONE);
				}
				break;
			case 65623:
				devInfo = controlManager.prepareDevice();
				int m_sd_total = devInfo.m_sd_total;
				int m_sd_free = devInfo.m_sd_free;
				// A card counts as present only when total is positive and not below free: total 0
				// gives false, total 100 with free 40 gives true, total 10 with free 20 gives
				// false.
				if (m_sd_total > 0) {
					hasSdCard = m_sd_total >= m_sd_free ? true : false;
				} else {
					hasSdCard = false;
				}
				// hasCloudService may already be true from the cloud access reply, so storage can
				// show without a card.
				storageSetLayout.setVisibility(devInfo.isHost && devInfo.devStatu && (hasSdCard || hasCloudService) ? View.VISIBLE : View.GONE);
				break;
			case 65633:
				if (isSingleMode()) {
					// 隐藏网络设置
					networkSetLayout.setVisibility(View.GONE);
				} else {
					networkSetLayout.setVisibility(View.VISIBLE);
				}
				break;
			// Each pass re-posts itself 1200 ms later before calling revokeShare. With no revoke
			// callback, counts 0, 1 and 2 each send a revoke, and the fourth arrival, about 3.6 s
			// after the first, calls finishUnbind. The revoke callback in unbindDevice removes the
			// pending message to stop the loop.
			case 1049680:
				// retry revoking the share a few times before deleting anyway
				if (revokeRetryCount < 3) {
					mHandler.sendEmptyMessageDelayed(1049680, 1200);
					deviceManager.revokeShare(devIndex);
					revokeRetryCount++;
				} else {
					finishUnbind();
				}
				break;
		}
	}

	/**
	 * Set by message 65623 and passed to the storage screen.
	 */
	private boolean hasSdCard = false;
	private CloudResponseHandler cloudDelegate = new CloudResponseHandler();
	/**
	 * Set just before cloud push is turned off and used later as the UID for removeCloudDevice.
	 */
	private String cloudUid = "";
	private boolean hasCloudService = false;
	/**
	 * Guards finishUnbind so the revoke callback and the retry loop cannot both delete the device.
	 */
	private boolean unbindFinished = false;

	private class CloudResponseHandler extends CloudServiceResponseDelegate {

		@Override
		public void onResponse(int requestCode, int errorCode, String message) {
			// An OK reply continues to unbindDevice only with a non-empty message; an OK with an
			// empty message leads to no step here.
			if (requestCode == 4) {
				L.i("SetCamActivity", message);
				if (errorCode == HttpURLConnection.HTTP_OK) {
					if (!TextUtils.isEmpty(message)) {
						unbindDevice();
					}
				} else if (errorCode == 401002) {
					// refresh login
					CloudLoginRegister register = new CloudLoginRegister(SetCamActivity.this);
					register.exitLogin();
					ToastUtils.showLong(SetCamActivity.this, R.string.setting_cloud_refresh_login_info);
					startActivity(new Intent(SetCamActivity.this, CloudLoginActivity.class));
					finish();
				} else {
					if (progressDialog != null) {
						progressDialog.hideProgress();
					}
					showErrorDialog(String.format(getString(R.string.setting_unbind_device_service_no_response), String.valueOf(errorCode)));
				}
			}
		}

		@Override
		public void cloudServiceAccessOnResponse(CloudDeviceAction cloudDeviceAction, int requestCode, int requestStatusCode) {
			// Looks for the first "motion_event" attribute; Boolean.valueOf gives true only for
			// "true" in any case, so a missing attribute or any other value counts as false and
			// leads to removing the cloud device.
			if (requestCode == 7) {
				boolean isChecked = false;
				if (requestStatusCode == HttpURLConnection.HTTP_OK) {
					if (cloudDeviceAction.attributes != null) {
						for (int i = 0; i < cloudDeviceAction.attributes.size(); i++) {
							if (cloudDeviceAction.attributes.get(i).name.equals("motion_event")) {
								isChecked = Boolean.valueOf(cloudDeviceAction.attributes.get(i).value);
								break;
							}
						}
					}
					if (!isChecked && cloudDeviceManager != null) {
						cloudDeviceManager.removeCloudDevice(cloudUid);
					}
				} else if (progressDialog != null) {
					progressDialog.hideProgress();
					showErrorDialog(String.format(getString(R.string.setting_unbind_device_service_no_response), String.valueOf(requestStatusCode)));
				}
			} else if (requestCode == 8) {
				if (progressDialog != null) {
					progressDialog.hideProgress();
				}
				if (requestStatusCode == HttpURLConnection.HTTP_OK && cloudDeviceAction != null) {
					if (cloudDeviceAction.allowed) {
						hasCloudService = true;
						boolean isHost = false, isOnLine = false;
						if (controlManager != null) {
							devInfo = controlManager.prepareDevice();
							isHost = controlManager.prepareDevice().isHost;
							isOnLine = controlManager.prepareDevice().devStatu;
						}

						storageSetLayout.setVisibility(isHost && isOnLine && (hasSdCard || hasCloudService) ? View.VISIBLE : View.GONE);
					}
				}
			}
		}

		@Override
		public void cloudBindInfoOnResponse(int requestCode, int statusCode, CloudDeviceBindInfo bindInfo) {
			// Checked in order: OK with no bound account unbinds; OK bound to another account
			// shows that account's email; OK bound to this account turns off cloud push for the
			// UID and waits for the next delegate reply; 404 unbinds; anything else shows the
			// status code.
			if (requestCode == 5) {
				String accountId = CloudLoginRegister.getAccountInfo(SetCamActivity.this, "ACCOUNT_ID");
				String bindInfoAccountId = bindInfo.account_id;
				if (statusCode == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(bindInfoAccountId)) {
					unbindDevice();
				} else if (statusCode == HttpURLConnection.HTTP_OK && !bindInfoAccountId.equals(accountId)) {
					progressDialog.hideProgress();
					showErrorDialog(String.format(getString(R.string.setting_unbind_with_origin_cloud_account), bindInfo.email));
				} else if (statusCode == HttpURLConnection.HTTP_OK && bindInfoAccountId.equals(accountId)) {
					cloudUid = deviceManager.getDevices().get(devIndex).getUID();
					cloudDeviceManager.cloudServicePushControl(false, cloudUid);
				} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					unbindDevice();
				} else {
					progressDialog.hideProgress();
					showErrorDialog(String.format(getString(R.string.setting_unbind_device_service_no_response), String.valueOf(statusCode)));
				}

			}

		}
	}

	@Override
	public void initAction() {
		wifiManager = new MyWiFiManager(getApplicationContext());
		loginRegister = new CloudLoginRegister(this);
		// Maps command ids to handler messages so view changes run on the handler. Command 18 with
		// flagSDCard 0 triggers a command 20 request, whose result posts 65623.
		controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {

			@Override
			public void setDevice(int iAPICMD, boolean isSuccess) {
				switch (iAPICMD) {
					case 0:
						mHandler.sendEmptyMessage(65617);
						break;
					case 20:
						mHandler.sendEmptyMessage(65623);
						break;
					case 24:
						mHandler.sendEmptyMessage(65633);
						break;
					case 18:
						devInfo = controlManager.prepareDevice();
						if (devInfo.flagSDCard == 0) {
							controlManager.controlFunction(20, "");
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void setDevice(int iAPICMD, boolean isSuccess, FuncFlagBean.FuncFlag funcFlag) {
				// Only a successful get for command 21 reveals the smart entry, through message
				// 65625.
				if (iAPICMD == 21) {
					if (FuncFlagBean.FuncFlag.FUNC_GET == funcFlag && isSuccess) {
						mHandler.sendEmptyMessage(65625);
					}
				}
			}
		});
		// Starts the chain: its result posts 65617, which sets the entries' visibility.
		controlManager.controlFunction(0, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unlike the handler, showing the entries here also requires isOnLine besides devStatu and
		// isHost.
		devInfo = controlManager.prepareDevice();
		if (devInfo != null) {
			if (devInfo.isOnLine && devInfo.devStatu && devInfo.isHost) {
				funcLayout.setVisibility(View.VISIBLE);
				if (isSingleMode()) {
					networkSetLayout.setVisibility(View.GONE);
					leaveHomeLayout.setVisibility(View.GONE);
				}
			} else {
				funcLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSingleClick(View v) {
		// Every child screen receives the device index under "index".
		Bundle bundle = new Bundle();
		bundle.putInt("index", devIndex);
		switch (v.getId()) {
			case R.id.img_title_back:
				onBackPressed();
				break;
			case R.id.ly_basic_set:
				startActivity(SetBasicActivity.class, bundle);
				break;
			case R.id.ly_voice_set:
				bundle.putString("cam_uid", devInfo.uid);
				startActivity(SetVoiceActivity.class, bundle);
				break;
			case R.id.ly_light_set:
				startActivity(SetLightActivity.class, bundle);
				break;
			case R.id.ly_screen_set:
				startActivity(SetScreenActivity.class, bundle);
				break;
			case R.id.ly_smart_set:
				startActivity(SetSmartActivity.class, bundle);
				break;
			case R.id.ly_network_set:
				startActivity(SetNetworkActivity.class, bundle);
				break;
			// The storage screen gets the card and cloud flags, single-mode state and device type,
			// all as of this tap.
			case R.id.ly_storage_set:
				bundle.putBoolean("IS_HAVE_CARD", hasSdCard);
				bundle.putBoolean("IS_HAVE_CLOUD_SERVICE", hasCloudService);
				bundle.putBoolean("is_danji_mode", isSingleMode());
				bundle.putInt("get_devtype_flag", devInfo.devType);
				startActivity(SetStorageInfoActivity.class, bundle);
				break;
			case R.id.ly_leave_home_mode:
				startActivity(SetCamLeaveHomeModeActivity.class, bundle);
				break;
			case R.id.ly_cam_unbind:
				showUnbindPopup();
				break;
			// Only the first press after opening checks online state; offline leaves the popup
			// open with a notice, and a second press skips the check because the count is then 2.
			case R.id.btn_sure_delete:
				deleteClickCount++;
				if (deleteClickCount == 1) {
					devInfo = controlManager.prepareDevice();
					if (!devInfo.isOnLine) {
						// disable when it's offline
						dialogContent.setText(R.string.setting_delete_offLine_notice);
						return;
					}
				}
				if (devInfo.isHost) {
					// Network status 0 or 1 is accepted; any other value shows the no-network
					// error and starts no unbind.
					if (NetUtils.getNetworkStatus(this) == 1 || NetUtils.getNetworkStatus(this) == 0) {
						progressDialog = CamProgressDialog.createProgressDialog(SetCamActivity.this, 0, getString(R.string.setting_cloud_service_unbinding_tips), null);
						progressDialog.showProgress(150000, 65570);
						// When logged in and not in single mode, unbinding waits for the cloud
						// association reply (bind info handling); otherwise it starts at once.
						if (null != loginRegister && loginRegister.checkBeforeLogin()) {
							if (isSingleMode()) {
								unbindDevice();
							} else {
								cloudDeviceManager.selectDeviceAssociate(deviceManager.getDevices().get(devIndex).getUID());
							}
						} else {
							unbindDevice();
						}
					} else {
						showErrorDialog(getString(R.string.setting_delete_device_nonetwork_tips));
					}
				} else {
					unbindDevice();
				}
				// dismiss view
				if (deletePopup != null && deletePopup.isShowing()) {
					deletePopup.dismiss();
				}

				break;
			case R.id.btn_cancel_delete:
				if (deletePopup != null && deletePopup.isShowing()) {
					deletePopup.dismiss();
				}
				break;
		}

	}

	/**
	 * Skips creating a new dialog while one is showing, so the unbinding dialog from the confirm
	 * press stays in place.
	 */
	private void showDeletingProgress() {
		if (null == progressDialog || !progressDialog.isShowing()) {
			progressDialog = CamProgressDialog.createProgressDialog(SetCamActivity.this, 0, getString(R.string.setting_is_deleting_wait), null);
			progressDialog.showProgress(65000, 65570);
		}
	}

	/**
	 * The popup is inflated once and reused; its text is reset on each open so an earlier offline
	 * notice does not remain.
	 */
	private void showUnbindPopup() {
		if (deletePopup == null) {
			popupView = LayoutInflater.from(this).inflate(R.layout.popup_unbinding_device, null);
			// dialog view
			dialogContent = (TextView) popupView.findViewById(R.id.text_dialog_content);
			sureDeleteButton = (Button) popupView.findViewById(R.id.btn_sure_delete);
			cancelDeleteButton = (Button) popupView.findViewById(R.id.btn_cancel_delete);

			// Width is nine tenths of the screen width, e.g. 1080 px gives 972 px.
			deletePopup = new PerfectPopupWindow(popupView, (mScreenRealWidth * 9) / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		dialogContent.setText(R.string.setting_delete_notice);
		// set click event
		sureDeleteButton.setOnClickListener(this);
		cancelDeleteButton.setOnClickListener(this);
		// make popup window show
		deletePopup.setTouchOutsideDismiss(false);
		View rootview = LayoutInflater.from(this).inflate(R.layout.activity_set_cam, null);
		deletePopup.showAtLocation(rootview, Gravity.CENTER, 0, 0);
		// make background box dim
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);

		// click dismiss, make background light
		deletePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
				deleteClickCount = 0;
			}
		});
	}

	/**
	 * A non-host or an offline host is finished at once; an online host starts the revoke retry
	 * loop and registers a listener whose revoke callback ends it.
	 */
	private void unbindDevice() {
		showDeletingProgress();
		if (!devInfo.isHost) {
			finishUnbind();
		} else {
			if (!devInfo.isOnLine) {
				// disable when it's offline
				finishUnbind();
			} else {
				mHandler.sendEmptyMessage(1049680);
				deviceManager.setShareDeviceListen(new IShareDeviceListen() {
					@Override
					public void shareSuccess(String msg) {

					}

					@Override
					public void revokeShare(boolean isSuccess) {
						// Stops the retry loop before finishing, then removes this UID's entry
						// from DEV_UID_MAC when present.
						mHandler.removeMessages(1049680);
						finishUnbind();
						SharedPreferences sp = getSharedPreferences("DEV_UID_MAC", Context.MODE_PRIVATE);
						if (null != sp) {
							if (sp.contains(devInfo.uid)) {
								sp.edit().remove(devInfo.uid).commit();
							}
						}
					}
				});
			}
		}

	}

	/**
	 * The back key is disabled, so the single button is the way to close this dialog.
	 */
	private void showErrorDialog(String string) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setDisableBackKey(true);
		builder.setMessage(string);
		builder.setPositiveButton(R.string.setting_cloud_have_free_tips_ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Deletes the device from DeviceManager, removes its UID from both preference files, deletes
	 * its files and stored messages and unmaps push. Type 4 devices get an empty string under
	 * their UID. Message 65605 is posted last to leave the screen.
	 */
	private void finishUnbind() {
		if (unbindFinished) {
			return;
		}
		unbindFinished = true;
		deviceManager.deleteDevice(devIndex);
		// remove device symbol
		SharedPreferences sp = getSharedPreferences("DEVICE_BIND_UID", Context.MODE_PRIVATE);
		sp.edit().remove(devInfo.uid).commit();
		// remove device info map when ap add device
		SharedPreferences ssp = getSharedPreferences("AP_DIRECT_WIFI", Context.MODE_PRIVATE);
		ssp.edit().remove(devInfo.uid).commit();

		// clear device images and videos and message
		FileUtil.deleteDeviceFiles(null, SetCamActivity.this, devInfo.uid);
		deleteCameraMessages(devInfo.uid);

		// remove alarm push
		PushControl.unmapping(devInfo.uid);

		if (devInfo.devType == 4) {
			SharedPreferences _defaultDB = getSharedPreferences("battery_camera", Context.MODE_PRIVATE);
			_defaultDB.edit().putString(devInfo.uid, "").commit();
		}

		// back video page
		mHandler.sendEmptyMessage(65605);
	}

	/**
	 * Single mode means the current Wi-Fi SSID starts with the "YSX-888888" prefix; a null or
	 * empty SSID gives false.
	 */
	private boolean isSingleMode() {
		wifiManager.getWifiInfo();
		String ssid = wifiManager.getSSID();
		return !TextUtils.isEmpty(ssid) && ssid.startsWith("YSX-888888");
	}

	/**
	 * Removes every stored message for this UID through MessageManager.
	 */
	private void deleteCameraMessages(String uid) {
		MessageManager messageDB = new MessageManager(this);
		messageDB.deleteMessagesByUid(uid);
	}

	@Override
	public int bindLayout() {
		return R.layout.activity_set_cam;
	}
}
