/*
 * Shows the user's camera list and routes each tap on a row to live view, settings, sharing, cloud
 * events, SD playback or a one-key arming toggle. On every resume it rebuilds the adapter from
 * cameraList and requests cloud bind info for each UID through CloudDeviceManager.
 * CloudResponseHandler stores the returned codes in the CloudUidBindInfo preferences, and those
 * codes later decide whether a battery camera's live view gets the cloud-service flag.
 * checkPwdError gathers cameras flagged with password errors into one blocking dialog whose
 * confirm button deletes them locally. At startup a background thread moves per-camera files from
 * the old app storage paths to the SD-card directory.
 */
package com.peltanix.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.tutk.TPNS.AppConfig;
import com.tutk.TPNS.PushControl;
import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.manager.MultifunctionManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.AddCamScanQrActivity;
import com.peltanix.ui.activity.MediaActivity;
import com.peltanix.ui.activity.MediaM301Activity;
import com.peltanix.ui.activity.SDRecordActivity;
import com.peltanix.ui.activity.SDRecordM301Activity;
import com.peltanix.ui.activity.SelectMessageCameraActivity;
import com.peltanix.ui.activity.SetCamActivity;
import com.peltanix.ui.activity.ShareCamActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.activity.battery.BatteryListActivity;
import com.peltanix.ui.activity.cloud.CloudEventActivity;
import com.peltanix.ui.activity.sdcard.SDCardEventActivity;
import com.peltanix.ui.adapter.DeviceListAdapter;
import com.peltanix.ui.adapter.SelectBatteryAdapter;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.ui.bean.NewNotificationEvent;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.BatteryUtil;
import com.peltanix.utils.Constants;
import com.peltanix.utils.FileUtil;
import com.peltanix.utils.PathUtil;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceListFragment extends BaseFragment {
	/**
	 * Resolved once, at class load, from the application singleton; it is the old root of the
	 * Location, Snapshot and Record folders that moveLocalFilesToSdCard migrates.
	 */
	private static final String externalFilesRoot = YsxCamApplication.ysxCamApplication.getExternalFilesDir("").getAbsolutePath();
	private ListView listView;
	/**
	 * Replaced, not edited in place, by the list from DeviceManager in initAction and
	 * reloadDeviceList; the integer tags on row views are indexes into this list.
	 */
	private List<MyCamera> cameraList = new ArrayList<>();
	private DeviceListAdapter adapter;
	private CloudDeviceManager cloudDeviceManager;
	private SharedPreferences bindInfoPrefs;

	private LinearLayout addCamLayout;
	private ImageView messageIcon;
	private LinearLayout messageLayout;

	private CloudResponseHandler cloudResponseDelegate = new CloudResponseHandler();
	/**
	 * Row index of the last function-control tap; a tap on a different index resets row selection
	 * and releases multifunctionManager. Starting at -1 makes the first tap always count as a new
	 * row.
	 */
	private int lastSelectedPosition = -1;
	private MultifunctionManager multifunctionManager;
	/**
	 * Copied from prepareDevice just before arming is toggled, so the listener can store the
	 * opposite value once the device confirms.
	 */
	boolean devPush = false;

	/**
	 * Row whose transmitter popup is open; the popup's confirm button reads it because the popup
	 * rows carry their own indexes.
	 */
	private int selectedIndex;
	// 发射器窗口
	private PerfectPopupWindow txPopupWindow;
	private List<BatteryLocalInfo> batteryInfoList = new ArrayList<>();
	private SelectBatteryAdapter batteryAdapter;
	private Button sureButton, cancelButton;
	/**
	 * Set to the first transmitter's channel when the popup opens, so confirming without picking a
	 * row opens that first channel.
	 */
	private int txChannel = 0;
	private CamProgressDialog deleteProgressDialog;
	/**
	 * Reacts only when function 1 succeeds. It then stores the inverse of the earlier devPush and
	 * posts 65620 so the handler toasts and redraws. Example: devPush true, so controlFunction(1,
	 * false) is sent, and on success adjustParameter(1, false) is stored.
	 */
	private MultifunctionManager.ISetDeviceListen setDeviceListener = new MultifunctionManager.ISetDeviceListen() {
		@Override
		public void setDevice(int function, boolean valule) {
			if (function == 1 && valule) {
				multifunctionManager.adjustParameter(1, !devPush);
				handler.sendEmptyMessage(65620);
			}
		}
	};


	@Override
	public int bindLayout() {
		return R.layout.fragment_device_list;
	}

	@Override
	public void findViewById() {
		mContextView.findViewById(R.id.img_add_camera).setOnClickListener(this);
		messageIcon = (ImageView) mContextView.findViewById(R.id.img_cam_message);
		listView = (ListView) mContextView.findViewById(R.id.lv_device);
		View emptyElement = mContextView.findViewById(R.id.txt_list_hint);
		listView.setEmptyView(emptyElement);
		messageIcon.setOnClickListener(this);
		addCamLayout = (LinearLayout) mContextView.findViewById(R.id.ly_add_cam);
		addCamLayout.setOnClickListener(this);
		messageLayout = (LinearLayout) mContextView.findViewById(R.id.ly_cam_message);
		messageLayout.setOnClickListener(this);
	}

	@Override
	protected void initAction() {
		super.initAction();
		// Registered here and unregistered in onDestroy; without this, updateEventMessageList
		// never receives NewNotificationEvent.
		EventBus.getDefault().register(this);
		cloudDeviceManager = new CloudDeviceManager(getContext(), cloudResponseDelegate);
		bindInfoPrefs = mContext.getSharedPreferences("CloudUidBindInfo", Context.MODE_PRIVATE);
		if (DeviceManager.getDeviceManager() != null) {
			// When DeviceManager is absent, cameraList stays the empty list, so resume shows the
			// empty hint view.
			cameraList = DeviceManager.getDeviceManager().getDevices();
		}
		// Uses cameraList exactly as loaded above, so only cameras known at this point are
		// migrated.
		moveLocalFilesToSdCard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Collapses any expanded row when the fragment becomes visible again.
			adapter.initSelectState();
		}
	}

	/**
	 * For each camera it builds four old directories and their SD counterparts, copies each whole
	 * folder, and deletes the old folder only when copyFilePath returns 0, so a failed copy keeps
	 * the originals. The loop runs on a plain background thread.
	 */
	private void moveLocalFilesToSdCard() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				for (MyCamera camera : cameraList) {
					String locationPath = externalFilesRoot + "/JoyLite/Location/" + camera.getUID() + File.separator;
					String picturePath = externalFilesRoot + "/JoyLite/Snapshot/" + camera.getUID() + File.separator;
					String videoPath = externalFilesRoot + "/JoyLite/Record/" + camera.getUID() + File.separator;
					String saveDir;
					File filesDir = mContext.getFilesDir();
					// Thumbnails were kept in the external cache when storage is mounted,
					// otherwise under the internal files directory, so the source is chosen the
					// same way.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						saveDir = mContext.getExternalCacheDir() + "/JoyLite/Thumbnail/" + camera.getUID() + File.separator;
					} else {
						saveDir = filesDir + "/JoyLite/Thumbnail/" + camera.getUID() + File.separator;
					}
					String sdLocationPath = PathUtil.getSDFilePath(mContext) + "/Location/" + camera.getUID() + File.separator;
					String sdPicturePath = PathUtil.getSDFilePath(mContext) + "/Snapshot/" + camera.getUID() + File.separator;
					String sdVideoPath = PathUtil.getSDFilePath(mContext) + "/Record/" + camera.getUID() + File.separator;
					String sdSaveDir = PathUtil.getSDFilePath(mContext) + "/RecThumb/" + camera.getUID() + File.separator;
					// 把之前在手机存储目录中的文件拷贝到SD卡目录下
					if (locationPath != null && !locationPath.isEmpty() && !locationPath.equals(sdLocationPath)) {
						if (Util.copyFilePath(locationPath, sdLocationPath) == 0) {
							FileUtil.delete(mContext, new File(locationPath));
						}
					}
					if (picturePath != null && !picturePath.isEmpty() && !picturePath.equals(sdPicturePath)) {
						if (Util.copyFilePath(picturePath, sdPicturePath) == 0) {
							FileUtil.delete(mContext, new File(picturePath));
						}
					}
					if (videoPath != null && !videoPath.isEmpty() && !videoPath.equals(sdVideoPath)) {
						if (Util.copyFilePath(videoPath, sdVideoPath) == 0) {
							FileUtil.delete(mContext, new File(videoPath));
						}
					}
					if (saveDir != null && !saveDir.isEmpty() && !saveDir.equals(sdSaveDir)) {
						if (Util.copyFilePath(saveDir, sdSaveDir) == 0) {
							FileUtil.delete(mContext, new File(saveDir));
						}
					}
				}
			}
		}).start();

	}

	/**
	 * 释放报警对象
	 */
	private void releaseMultifunctionManager() {
		if (multifunctionManager != null) {
			multifunctionManager.releaseManager();
			// Clearing the field lets initMultifunctionManager build a new manager for another row
			// index.
			multifunctionManager = null;
		}
	}

	private CamAlertDialog.Builder alertDialog = null;

	private void dismissPwdErrorDialog() {
		// Called before every new dialog is built, so only one password-error dialog is open at a
		// time.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	private void reloadDeviceList() {
		if (DeviceManager.getDeviceManager() != null) {
			// Fetches the list again and reattaches the adapter; without a DeviceManager the
			// current list is only redrawn.
			cameraList = DeviceManager.getDeviceManager().getDevices();
			adapter.refreshDeviceList(cameraList);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 显示删除进度遮罩
	 */
	private void showDeleteProgress() {
		// Shown by the delete confirmation and hidden in the same click handler once all deletions
		// finish.
		deleteProgressDialog = CamProgressDialog.createProgressDialog(mContext, 0, getString(R.string.setting_is_deleting_wait), null);
		deleteProgressDialog.showProgress(15000L, 65570);
	}

	/**
	 * 发射器弹窗
	 */
	private void showTxPopupWindow() {
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_select_tx_camera, null);
		ListView listView1 = (ListView) contentView.findViewById(R.id.list_select_tx);
		sureButton = (Button) contentView.findViewById(R.id.btn_select_sure);
		cancelButton = (Button) contentView.findViewById(R.id.btn_select_cancel);
		// The fragment itself is passed as the click listener, so taps on transmitter rows reach
		// onSingleClick as ly_select_tx.
		batteryAdapter = new SelectBatteryAdapter(mContext, R.layout.adapter_select_tx_camera, batteryInfoList, this);
		listView1.setAdapter(batteryAdapter);

		// Four fifths of the screen width, with wrapped height.
		txPopupWindow = new PerfectPopupWindow(contentView, mScreenWidth * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
		sureButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Outside touches do not close the popup; only the confirm and cancel buttons dismiss it,
		// and that runs the listener that restores the window alpha.
		txPopupWindow.setTouchOutsideDismiss(false);
		// A freshly inflated layout serves only as the anchor argument for centring the popup.
		contentView = LayoutInflater.from(mContext).inflate(R.layout.activity_ysx_main, null);
		txPopupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		// 设置背景半透明
		WindowManager.LayoutParams onDismissParams = getActivity().getWindow().getAttributes();
		// Dims the activity window to 0.6 while the popup is open; the dismiss listener sets it
		// back to 1.0.
		onDismissParams.alpha = 0.6f;
		getActivity().getWindow().setAttributes(onDismissParams);
		txPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams onDismissParams = getActivity().getWindow().getAttributes();
				onDismissParams.alpha = 1.0f;
				getActivity().getWindow().setAttributes(onDismissParams);
			}
		});
	}

	/**
	 * A UID never seen before is seeded with 200, so the live-view cloud check treats it as bound
	 * until a response overwrites it. Bind info is then requested for every camera, and the
	 * answers arrive in CloudResponseHandler.
	 */
	public void getDeviceCloudAccess() {
		String uid;
		for (int i = 0; i < cameraList.size(); i++) {
			uid = cameraList.get(i).getUID();
			if (!bindInfoPrefs.contains(uid)) {
				bindInfoPrefs.edit().putInt(uid, 200).apply();
			}
			cloudDeviceManager.getUIDBindInfo(cameraList.get(i).getUID());
		}
	}

	public void findWifiChange(Context context) {
		// Has the adapter refresh its setDanjiData state, then redraws the rows.
		getAdapter().setDanjiData();
		getAdapter().notifyDataSetChanged();
	}

	public DeviceListAdapter getAdapter() {
		return adapter;
	}

	public void refreshDeviceList() {
		// Reloads first so that the password check runs over the current device list.
		reloadDeviceList();
		checkPwdError();
	}

	public void setListData(List<MyCamera> data) {
		// A new adapter is built on each call, including every resume, so previous row selection
		// state is dropped before bind info is requested again.
		adapter = new DeviceListAdapter(mContext, this, data);
		listView.setAdapter(adapter);
		getDeviceCloudAccess();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateEventMessageList(NewNotificationEvent event) {
		// Any new-notification event marks the message icon as selected, on the main thread.
		messageIcon.setSelected(true);
	}

	/**
	 * 初始化报警对象
	 *
	 * @param index
	 */
	private void initMultifunctionManager(int index) {
		// Builds a manager only when none exists; a manager held for another row stays in use, so
		// callers release it first when the index changes.
		if (multifunctionManager == null) {
			multifunctionManager = new MultifunctionManager(index);
			multifunctionManager.setSetDeviceListen(setDeviceListener);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("DeviceListFragment", "handleMessage: " + msg.what);
			switch (msg.what) {
				// Posted by setDeviceListener after the arming parameter is stored.
				case 65620:
					ToastUtils.showShort(mContext, R.string.setting_set_success);
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};

	/**
	 * Types 0 and 1 add a camera to the dialog; type 2 removes a camera that no longer has an
	 * error.
	 */
	private String[] pwdErrorTypes = new String[]{"bindFailedBySelf", "bindSuccessByOther", "passwordCorrect"};
	private List<MyCamera> pwdErrorCameras = new ArrayList<>();

	/**
	 * 是不是UID密码错误
	 */
	private void checkPwdError() {
		// The UID saved under APP_BIND_FAIL_UID selects type 0 over type 1 for a flagged camera. A
		// camera without the flag gets type 2, and if it was the saved UID the saved value is
		// cleared.
		String hasBindUid = Util.getStringFromSharedPreferences(mContext, Constants.APP_BIND_FAIL_UID);
		for (MyCamera camera : cameraList) {
			if (camera.isPwdError()) {
				if (camera.getUID().equals(hasBindUid)) {
					showPwdErrorDialog(camera, pwdErrorTypes[0]);
				} else {
					showPwdErrorDialog(camera, pwdErrorTypes[1]);
				}
			} else {
				if (camera.getUID().equals(hasBindUid)) {
					Util.putStringToSharedPreferences(mContext, Constants.APP_BIND_FAIL_UID, "");
				}
				showPwdErrorDialog(camera, pwdErrorTypes[2]);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private String pwdErrorMessage = "";

	/**
	 * Returns early when the camera is already listed with an error, or when type 2 names an
	 * unlisted camera. Otherwise it adds or removes the camera, dismisses the open dialog and
	 * builds a new one over the whole list. Example: A and B flagged gives [A] with a
	 * single-camera text, then [A, B] with "A,B" plus the own-device tip.
	 */
	private void showPwdErrorDialog(MyCamera camera, String type) {
		boolean removed = false;
		for (MyCamera pwdErrorCamera : pwdErrorCameras) {
			Log.i("luyu", "showPwdErrorDialog: " + pwdErrorCamera.getUID() + ", " + camera.getUID() + ", " + type);
			if (pwdErrorCamera.getUID().equals(camera.getUID())) {
				if (type.equals(pwdErrorTypes[2])) {
					// Breaking right after the removal keeps the for-each loop from stepping on
					// past the change.
					pwdErrorCameras.remove(pwdErrorCamera);
					removed = true;
					break;
				} else {
					return;
				}
			}
		}
		if (type.equals(pwdErrorTypes[2]) && !removed) {
			return;
		}
		if (!type.equals(pwdErrorTypes[2])) {
			pwdErrorCameras.add(camera);
		}
		Log.e("luyu", "tempListSize: " + pwdErrorCameras.size());

		dismissPwdErrorDialog();
		// After the last camera is removed, the old dialog has already been dismissed and no new
		// one opens.
		if (pwdErrorCameras.size() == 0) {
			return;
		} else if (pwdErrorCameras.size() == 1) {
			// For a single camera, the admin view account gets the bind-failed text for type 0 and
			// the own-device tip otherwise; any other account gets the share tip.
			if (pwdErrorCameras.get(0).getViewAccount().equals("admin")) {
				if (type.equalsIgnoreCase(pwdErrorTypes[0])) {
					pwdErrorMessage = pwdErrorCameras.get(0).getDeviceName()
							+ " " + getString(R.string.addcamera_binding_failed);
				} else {
					pwdErrorMessage = pwdErrorCameras.get(0).getDeviceName()
							+ " " + getString(R.string.list_pwderror_own_device_tips);
				}
			} else {
				pwdErrorMessage = pwdErrorCameras.get(0).getDeviceName()
						+ " " + getString(R.string.list_pwderror_share_device_tips);
			}
		} else if (pwdErrorCameras.size() > 1) {
			// For several cameras the names are joined with commas and followed by the own-device
			// tip, whatever their accounts.
			for (int i = 0; i < pwdErrorCameras.size(); i++) {
				if (i == 0) {
					pwdErrorMessage = pwdErrorCameras.get(i).getDeviceName();
				} else {
					pwdErrorMessage += "," + pwdErrorCameras.get(i).getDeviceName();
				}
			}
			pwdErrorMessage += " " + getString(R.string.list_pwderror_own_device_tips);
		}

		// Kept in alertDialog so the next call can dismiss it.
		alertDialog = new CamAlertDialog.Builder(mContext);
		alertDialog.setMessage(pwdErrorMessage);
		alertDialog.setPositiveButton(getString(R.string.setting_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every listed camera's local data, clears the battery_camera entry for
				// type flag 4, empties the list and reloads the rows, all on the UI thread before
				// the progress dialog is hidden.
				showDeleteProgress();
				for (MyCamera pwdErrorCamera : pwdErrorCameras) {
					deleteDeviceLocalData(pwdErrorCamera.getUID());
					if (pwdErrorCamera.getDevTypeFlag() == 4) {
						SharedPreferences sharedPreferences = mContext.getSharedPreferences("battery_camera", Context.MODE_PRIVATE);
						sharedPreferences.edit().putString(pwdErrorCamera.getUID(), "").commit();
					}
				}
				pwdErrorMessage = "";
				pwdErrorCameras.clear();
				deleteProgressDialog.hideProgress();
				dialog.dismiss();
				reloadDeviceList();
			}
		});
		// With no cancel button and no back-key dismissal, confirming, and so deleting, is the
		// only way out.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume rebuilds the adapter and bind queries and releases the arming manager. The
		// icon update and selection reset wait 500 ms.
		setListData(cameraList);
		findWifiChange(mContext);
		releaseMultifunctionManager();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateMessageIcon();
				adapter.initSelectState();
			}
		}, 500);
	}

	private void deleteMessages(String Dev_Id) {
		new MessageManager(mContext).deleteMessagesByUid(Dev_Id);
	}

	/**
	 * 删除设备相关信息
	 *
	 * @param Dev_Id
	 */
	private void deleteDeviceLocalData(String Dev_Id) {
		// Stops when the device manager no longer lists the UID, so an already removed camera is
		// not cleaned again.
		if (DeviceManager.getDeviceManager() != null && DeviceManager.getDeviceManager().getDeviceByUidFromList(Dev_Id) == null) {
			return;
		}
		// Entries are removed with commit, which writes synchronously, before the device record,
		// files, messages and push mapping are removed.
		mContext.getSharedPreferences("DEVICE_BIND_UID", Context.MODE_PRIVATE)
				.edit().remove(Dev_Id).commit();
		mContext.getSharedPreferences("AP_DIRECT_WIFI", Context.MODE_PRIVATE)
				.edit().remove(Dev_Id).commit();
		mContext.getSharedPreferences("DEV_UID_MAC", Context.MODE_PRIVATE)
				.edit().remove(Dev_Id).commit();
		DeviceManager.getDeviceManager().deleteDevice(Dev_Id);
		FileUtil.deleteDeviceFiles(null, mContext, Dev_Id);
		deleteMessages(Dev_Id);
		PushControl.unmapping(Dev_Id);
	}

	@Override
	public void onSingleClick(View view) {
		switch (view.getId()) {
			case R.id.img_cam_message:
			case R.id.ly_cam_message:
				startActivity(SelectMessageCameraActivity.class);
				break;
			case R.id.img_add_camera:
			case R.id.ly_add_cam:
				// The QR scanner opens only when the host activity reports camera permission;
				// otherwise a toast asks for it.
				if (((YsxMainActivity) getActivity()).hasPermission(Manifest.permission.CAMERA)) {
					startActivity(AddCamScanQrActivity.class);
				} else {
					ToastUtils.showShort(mContext, R.string.addcamera_to_open_av_author_title);
				}
				break;
			case R.id.ly_cam_set:
				int deviceIndex = (int) view.getTag();
				Bundle bundle = new Bundle();
				bundle.putInt("index", deviceIndex);
				startActivity(SetCamActivity.class, bundle);
				break;
			case R.id.img_live_video:
				int camIndex = (int) view.getTag();
				MyCamera myCamera = cameraList.get(camIndex);
				// Offline cameras and cameras whose toggle is 0 get a toast. Type flag 4 or custom
				// version 5 opens the battery list; flag 6, UHD_VGA or model M301 opens the M301
				// player; everything else opens MediaActivity.
				if (myCamera.isOnLine()) {
					if (myCamera.isCamToggle() == 0) {
						ToastUtils.showShort(mContext, R.string.list_cant_live_for_closed);
					} else {
						Bundle mBundle = new Bundle();
						mBundle.putInt("index", camIndex);
						if (myCamera.getDevTypeFlag() == 4 || AppConfig.APP_CUSTOM_VERSION == 5) {
							boolean hasCloudService = false;
							String deviceUid = myCamera.getUID();
							// True only for the admin account with a stored code of 200. Because
							// getDeviceCloudAccess seeds 200, a camera whose response has not
							// arrived yet also counts as having the service.
							if (myCamera.getViewAccount().equalsIgnoreCase("admin") && bindInfoPrefs.contains(deviceUid) && bindInfoPrefs.getInt(deviceUid, 200) == 200) {
								hasCloudService = true;
							}
							mBundle.putBoolean("hasCloudService", hasCloudService);
							mBundle.putString("cam_uid", deviceUid);
							startActivity(BatteryListActivity.class, mBundle);
						} else {
							if (myCamera.getDevTypeFlag() == 6 || myCamera.isUHD_VGA() || "M301".equals(myCamera.getDeviceModel())) {
								mBundle.putString("cam_uid", myCamera.getUID());
								startActivity(MediaM301Activity.class, mBundle);
							} else {
								if("G208".equals(myCamera.getDeviceModel())){
									// Records a G208 model in DEV_UID_TYPE once; an existing entry
									// is left untouched.
									SharedPreferences preferences = mContext.getSharedPreferences("DEV_UID_TYPE", Context.MODE_PRIVATE);
									if (preferences != null) {
										if (!preferences.contains(myCamera.getUID())) {
											preferences.edit().putString(myCamera.getUID(), "G208").commit();
										}
									}
								}
								mBundle.putString("cam_uid", myCamera.getUID());
								startActivity(MediaActivity.class, mBundle);
							}
						}
					}
				} else {
					ToastUtils.showShort(mContext, R.string.list_cant_live_for_offline);
				}
				break;
			case R.id.ly_camera_share:
				int camIndex1 = (int) view.getTag();
				Bundle shareBundele = new Bundle();
				shareBundele.putInt("index", camIndex1);
				startActivity(ShareCamActivity.class, shareBundele);
				break;
			case R.id.ly_camera_cloud:
				int index = (int) view.getTag();
				String zoneId = cameraList.get(index).getTimeZone();
				Bundle cloudBundle = new Bundle();
				cloudBundle.putInt("index", index);
				cloudBundle.putString("TIME_ZONE", zoneId);
				startActivity(CloudEventActivity.class, cloudBundle);
				break;
			case R.id.ly_func_ctrl:
				// Toggles a row's expanded state; moving to a different row first collapses all
				// rows and releases the arming manager.
				int tempCtrlSelP = (int) view.getTag();
				if (tempCtrlSelP != lastSelectedPosition) {
					adapter.initSelectState();
					releaseMultifunctionManager();
				}
				boolean selected = adapter.getIsSelected().get(tempCtrlSelP);
				adapter.getIsSelected().put(tempCtrlSelP, !selected);
				adapter.notifyDataSetChanged();
				lastSelectedPosition = tempCtrlSelP;
				break;
			case R.id.ly_onekey_arming://一键布防
				// Reuses the manager for the same row. prepareDevice reads the current push state
				// and the opposite state is requested; the result arrives in setDeviceListener.
				int tempPosition = (int) view.getTag();
				if (tempPosition != lastSelectedPosition) {
					releaseMultifunctionManager();
				}
				initMultifunctionManager(tempPosition);
				DevBasicInfo basicInfo = multifunctionManager.prepareDevice();
				devPush = basicInfo.devPush;
				if (devPush) {
					multifunctionManager.controlFunction(1, false);
				} else {
					multifunctionManager.controlFunction(1, true);
				}
				break;
			case R.id.ly_sd_playback://查看SD卡录像或电池摄像机
				int index1 = (int) view.getTag(); // 获取点击的设备位置
				selectedIndex=index1;
				int devTypeFlag = cameraList.get(index1).getDevTypeFlag();
				// Battery-type rows go through the transmitter popup. lastSelectedPosition is
				// changed only by the function-control case, so this compares against the last
				// expanded row.
				if (devTypeFlag == 4 || AppConfig.APP_CUSTOM_VERSION == 5) {
					if (index1 != lastSelectedPosition) {//如果点击的位置和前一次选择的位置相同，不做处理
						if (batteryAdapter != null) {
							batteryAdapter.initSelectState();
						}
					}
					// Loaded again on each tap; a null or empty list gives a toast and no popup.
					batteryInfoList = BatteryUtil.loadBatteryList(mContext, cameraList.get(index1).getUID());
					if (batteryInfoList == null || batteryInfoList.size() == 0) {
						ToastUtils.showShort(mContext, R.string.list_not_find_tx);
					} else {

						txChannel = batteryInfoList.get(0).getChannel();
						showTxPopupWindow();
					}
				} else {
					Bundle bundle1 = new Bundle();
					bundle1.putInt("index", index1);

					if (devTypeFlag == 6 || "M301".equals(cameraList.get(index1).getDeviceModel()) || cameraList.get(index1).isUHD_VGA()) {
						//播放SD卡录像到时候也穿好设备在列表中的位置
						startActivity(SDRecordM301Activity.class, bundle1);
					} else {
						startActivity(SDRecordActivity.class, bundle1);
					}
				}
				break;
			case R.id.ly_select_tx:
				int index2 = (int) view.getTag();
				// Single choice: all rows are cleared, then the tapped row is marked and its
				// channel kept.
				batteryAdapter.initSelectState();
				batteryAdapter.getIsSelected().put(index2, true);
				batteryAdapter.notifyDataSetChanged();
				txChannel = batteryInfoList.get(index2).getChannel();
				break;
			case R.id.btn_select_sure:
				// Passes the chosen channel and camera row, then dismisses the popup, which also
				// restores the window alpha.
				Bundle bundle2 = new Bundle();
				bundle2.putInt("battery_cam_channel", txChannel);
				bundle2.putInt("index", selectedIndex);
				startActivity(SDCardEventActivity.class, bundle2);
				if (txPopupWindow != null && txPopupWindow.isShowing()) {
					txPopupWindow.dismiss();
				}
				break;
			case R.id.btn_select_cancel:
				if (txPopupWindow != null && txPopupWindow.isShowing()) {
					txPopupWindow.dismiss();
				}
				break;
		}
	}

	/**
	 * 更新新消息显示图标
	 */
	private void updateMessageIcon() {
		// The icon is selected only when the host device info list is non-empty and the global
		// hasNewMessage flag is set.
		DeviceManager deviceManager = DeviceManager.getDeviceManager();
		if (deviceManager == null) {
			return;
		}
		List<DevBasicInfo> messageList = deviceManager.getHostDeviceBasicInfo();
		if (messageList != null && messageList.size() > 0) {
			if (!Constants.hasNewMessage) {
				messageIcon.setSelected(false);
			} else {
				messageIcon.setSelected(true);
			}
		} else {
			messageIcon.setSelected(false);
		}
	}

	/**
	 * On code 200 it compares msg with the stored DEV_UID_MAC value wrapped in double quotes,
	 * ignoring case, and on a mismatch shows an alert with only an OK button. Example: a stored AA
	 * matches a msg of "AA" with its quotes. On 404 it stores the code only for the data codes
	 * 404004 and 404001, so any other 404 leaves the seeded 200 in place.
	 */
	private class CloudResponseHandler extends CloudServiceResponseDelegate {

		@Override
		public void onResponse(int apiFlag, int code, String uid, String msg, JsonObject data) {
			L.d("hktest", "apiFlag = " + apiFlag + " responseCode = " + code + " uid = " + uid + " mac =" + msg);
			if (code == 200) {
				SharedPreferences preferences = mContext.getSharedPreferences("DEV_UID_MAC", Context.MODE_PRIVATE);
				if (preferences != null) {
					if (preferences.contains(uid)) {
						Map<String, ?> infoMap = preferences.getAll();
						if (infoMap != null) {
							for (Map.Entry<String, ?> entry : infoMap.entrySet()) {
								if (entry.getKey().equals(uid)) {
									if (("\"" + (String) entry.getValue() + "\"").equalsIgnoreCase(msg)) {

									} else {
										CamAlertDialog.Builder builder = new CamAlertDialog.Builder(getActivity());
										builder.setMessage(R.string.incorrect_UID);
										builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface cameraDialog, int which) {

											}
										});
										builder.setCancelable(false);
										builder.show();
									}
								}
							}
						}
					}
				}

				// Saved after the MAC check whatever its outcome, then the rows are redrawn to
				// reflect it.
				bindInfoPrefs.edit().putInt(uid, code).apply();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}else if (code == 404) {
				if(data != null){
					try{
						// Gson renders a numeric element as its bare digits, so 404004 becomes
						// "404004"; a string element keeps its quotes and would not match.
						String errorCode = String.valueOf(data.get("code"));
						L.d("hktest",errorCode);
						if("404004".equals(errorCode) || "404001".equals(errorCode)){
							bindInfoPrefs.edit().putInt(uid,code).apply();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}catch(Exception e){

					}

				}
			}
		}
	}
}
