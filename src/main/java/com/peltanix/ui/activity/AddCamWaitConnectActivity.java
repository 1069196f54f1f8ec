/*
 * Runs the wait while a camera read from a QR code is bound to the account. initAction registers a
 * bind listener, starts a one-second countdown and calls startAddDevice. startAddDevice splits the
 * QR text into qrParts, queues a 60-second timeout and starts the bind. The listener's result
 * comes back through mHandler as a success or failure message, and later steps read qrParts[0] as
 * the device UID. Failure or timeout opens the connection state screen. Success records the
 * binding, then either opens that screen or, on a worker thread, reads device info, names the
 * camera and moves on.
 */
package com.peltanix.ui.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.TPNS.PushControl;
import com.nordavik.Library.callback.IAddDeviceListen;
import com.nordavik.Library.cloud.manager.CloudControlManager;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.DevWiFiInfo;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.battery.AddCamBatteryPairActivity;
import com.peltanix.utils.Constants;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wait for the device to be connected to the cloud
 */
public class AddCamWaitConnectActivity extends BaseActivity{

	/**
	 * Created in finishAddDevice for the bound UID. applyCameraName sends the name only once this
	 * is set.
	 */
	private ControlManager controlManager;
	private String qrContent;
	/**
	 * The QR text split on "_". startAddDevice makes sure there are exactly two parts before
	 * binding starts, and index 0 is then used everywhere as the device UID.
	 */
	private String[] qrParts;
	private DeviceManager deviceManager;
	
	private Timer refreshTimer;
	private TextView timerText;
	/**
	 * Shown and then decremented by each 65641 message, which arrives once a second.
	 */
	private int countdownSeconds = 120;
	
	@Override
	public int bindLayout() {
		return R.layout.activity_wait_connect;
	}

	@Override
	public void findViewById() {
		findViewById(R.id.img_title_back).setOnClickListener(this);
		
		// The progress image must hold an AnimationDrawable, or this cast throws while the screen
		// is built.
		AnimationDrawable drawable = (AnimationDrawable)((ImageView)findViewById(R.id.img_wait_connect_progressbar)).getDrawable();
		drawable.start();
		
		TextView desc = (TextView)findViewById(R.id.text_connect_wait_hint);
		ImageView image = (ImageView)findViewById(R.id.img_blue_led_hint);
		timerText = (TextView)findViewById(R.id.text_timer);
		
		// mCurDevType is the static type set by earlier screens. It picks the hint picture, and
		// for types 1, 4, 5 and 6 the hint text as well; any other value keeps the layout's
		// defaults.
		switch (mCurDevType) {
		case 0:
			image.setImageResource(R.drawable.cam_binding_mini_cube_succeed);
			break;
		case 1:
			desc.setText(R.string.addcamera_wait_device_online1);
			image.setImageResource(R.drawable.cam_binding_pan_tilt_succeed);
			break;
		case 2:
			image.setImageResource(R.drawable.cam_binding_mini_bullet_succeed);
			break;
		case 3:
			image.setImageResource(R.drawable.cam_binding_ultra_wide_online);
			break;
		case 4:
			desc.setText(R.string.addcamera_battery_warning);
			image.setImageResource(R.drawable.cam_binding_battery);
			break;
		case 5:
			desc.setText(R.string.addcamera_wait_device_online_sound);
			image.setImageResource(R.drawable.cam_binding_light_bullet_succeed);
			break;
		case 6:
			desc.setText(R.string.addcamera_wait_device_online_sound);
			image.setImageResource(R.drawable.cam_binding_bullet_succeed);
			break;
		default:
			break;
		}
    }

	@Override
	public void getParams(Bundle extras) {
		if(extras == null){
			return;
		}
		// Null when the extra is missing. startAddDevice treats null or empty as an unreadable QR
		// code.
		qrContent = extras.getString("QR_RESULT");
    }

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		
		case 65608:
			// Removing the queued 65608 first stops the 60-second timeout from running this branch
			// a second time after a listener failure.
			mHandler.removeMessages(65608);
			//Cancel binding
			mAddDevSuccess = false;
			// Records which UID failed, so other screens can read it from APP_BIND_FAIL_UID.
			Util.putStringToSharedPreferences(this, Constants.APP_BIND_FAIL_UID, qrParts[0]);
			deviceManager.interruptBind();
			stopCountdown();
			openConnectStateScreen();
			
			break;
			
		case 65607:		
			mAddDevSuccess = true;
			// Clears the failed UID, marks this UID as "admin" in DEVICE_BIND_UID and drops any
			// AP_DIRECT_WIFI entry kept for it.
			Util.putStringToSharedPreferences(this, Constants.APP_BIND_FAIL_UID, "");
			getSharedPreferences("DEVICE_BIND_UID", MODE_PRIVATE).edit().putString(qrParts[0], "admin").commit();
			SharedPreferences preferences = getSharedPreferences("AP_DIRECT_WIFI", MODE_PRIVATE);
			if(preferences != null && preferences.contains(qrParts[0])){
				preferences.edit().remove(qrParts[0]).commit();
			}
			
			// Types 1 and 5 continue on the connection state screen. Every other type finishes
			// binding here, on a worker thread, because finishAddDevice waits for the camera.
			if(mCurDevType == 1 || mCurDevType == 5){
				openConnectStateScreen();
			}else{
				setCloudDeviceState();
				new Thread(new Runnable() {
					@Override
					public void run() {
						finishAddDevice();
					}
				}).start();
			}
			break;
		case 65641:
			// The value is shown before it is decremented, so the first tick shows 120 and the
			// next shows 119.
			timerText.setText(String.valueOf(countdownSeconds) + getString(R.string.addcamera_wait_connect_desc1));
			countdownSeconds --;
			break;
			
		default:
			break;
		}
	}

	@Override
	public void initAction() {
		deviceManager = DeviceManager.getDeviceManager();
		// mHandler was created on the main thread, so posting from here handles the result where
		// views and qrParts are used. On success the pending timeout is removed before the success
		// message is sent.
		deviceManager.setAddDeviceListen(new IAddDeviceListen() {
			@Override
			public void addDevice(boolean isSuccess) {
				if(isSuccess){
					mHandler.removeMessages(65608);
					mHandler.sendEmptyMessage(65607);
				}else{
					mHandler.sendEmptyMessage(65608);
				}
			}
		});
		
		// The countdown starts before the QR check, so it also runs when startAddDevice backs out
		// at once.
		startCountdown();
		startAddDevice();
	}

	@Override
	public void onBackPressed() {
		// Stops the bind in the device manager before the screen closes.
		deviceManager.interruptBind();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopCountdown();
		// Drops the queued timeout and detaches the listener, so a late result does not reach a
		// closed screen.
		mHandler.removeMessages(65608);
		deviceManager.setAddDeviceListen(null);
	}

	@Override
	public void onSingleClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	/**
	 * Start binding device
	 */
	private void startAddDevice(){
		// For example, "ABC_123" gives ["ABC", "123"] and goes ahead, while "ABC" or "A_B_C" gives
		// 1 or 3 parts and leads to the toast and back.
		if (!TextUtils.isEmpty(qrContent)) {
			qrParts = qrContent.split("_");
		} else {
			qrParts = new String[0];
		}
		L.i(TAG,"addDevice: "+qrParts.length);	
		if (qrParts.length != 2) {
			ToastUtils.showLong(this, getString(R.string.addcamera_into_the_qr_code_information_is_wrong));
			onBackPressed();
			return;
		}
		
		// The timeout is queued before the bind starts, so 65608 fires after 60 s unless success
		// removes it.
		mHandler.sendEmptyMessageDelayed(65608, 60*1000);
		
		// A false return only shows a toast. The timeout stays queued and the wait goes on.
		if (!deviceManager.addDevByHost(getString(R.string.addcamera_camera), qrParts[0], qrParts[1])) {
			ToastUtils.showLong(AddCamWaitConnectActivity.this, R.string.addcamera_already);
		}
	}
	/**
	 * Binding device successfully
	 */
	private void finishAddDevice(){
		// Runs on a worker thread and blocks in sleeps, for about 3 s and then about 10 s at most.
		String mac = "";
		DeviceManager deviceManager = DeviceManager
				.getDeviceManager();
		if (deviceManager != null) {
			deviceManager.clearDeviceStatus();
		}
		deviceManager.initDevByUid(qrParts[0]);
		// Get device information
		if (ControlManager.getControlManager() != null) {
			// Releases any existing control manager before a new one is made for this UID.
			ControlManager.getControlManager().releaseManager();
		}
		controlManager = new ControlManager(qrParts[0], this);
	
		// Tries controlFunction(24, "") up to 6 times, 500 ms apart, stopping at the first true
		// return.
		for (int i = 0; i < 6; i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean ret = controlManager.controlFunction(
					24, "");
			Log.i("hktest", "controlFunction ret =" + ret);
			if (ret) {
				break;
			}
		}
		controlManager.prepareDevice();
		// Polls prepareDevice up to 50 times, 200 ms apart, until devWiFiInfo is non-null. The
		// loop ends at the first info found, and the MAC is stored under the UID only when both
		// are non-empty.
		for (int i = 0; i < 50; i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			DevWiFiInfo infos = controlManager.prepareDevice().devWiFiInfo;
			if (infos == null) {
				continue;
			}
			mac = Util.byteToString(infos.getDevMac());
			Log.i("hktest", "getDevMac = " + mac + " mCamUid = "
					+ qrParts[0]);
			if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(qrParts[0])) {
				getSharedPreferences("DEV_UID_MAC", MODE_PRIVATE).edit()
						.putString(qrParts[0], mac).commit();
			}
			break;
		}
		stopCountdown();
		applyCameraName(mCurDevType, qrParts[0]);
		
		// Passes on this screen's own extras together with the bind result and the UID.
		Bundle extras = getIntent().getExtras();
		if(extras == null){
			extras = new Bundle();
		}
		extras.putBoolean("add_cam_flag", mAddDevSuccess);
		extras.putString("cam_uid", qrParts[0]);
		
		// When the static noSpeaker flag is set, a fixed type string is stored for this UID in
		// DEV_UID_TYPE.
		if (noSpeaker) {
			getSharedPreferences("DEV_UID_TYPE", MODE_PRIVATE).edit().putString(qrParts[0], "G208").commit();
		}
		// Type 4 goes on to the battery pairing screen; every other type goes to the main screen.
		if(mCurDevType == 4 || mCurDevType == 4){
			startActivity(AddCamBatteryPairActivity.class, extras);
		}else{
			startActivity(YsxMainActivity.class, extras);
		}
	}
	
	private void startCountdown(){
		if(refreshTimer == null){
			refreshTimer = new Timer();
		}
		// The timer thread only posts 65641, starting at once and then every 1000 ms. The view
		// update happens on mHandler's thread.
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(65641);
			}
		}, 0, 1000);
	}
	
	private void stopCountdown(){
		if(refreshTimer != null){
			// Cancelling and nulling the timer makes a repeat call a no-op, and lets
			// startCountdown make a new Timer.
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	private void setCloudDeviceState(){
		// Reads the stored CLOUD_EVN value (0 if absent) and sends it to the cloud manager for
		// this device.
		int isOpenCDS = getSharedPreferences(Constants.FIRST_START_APP, MODE_PRIVATE).getInt(Constants.CLOUD_EVN, 0);
		new CloudControlManager(qrParts[0], this).setCloudDeviceState(isOpenCDS);
	}
	/**
	 * Open the device connection status page
	 */
	private void openConnectStateScreen(){
		Bundle bundle = new Bundle();
		bundle.putString("cam_uid", qrParts[0]);
		startActivity(AddCamConnectStateActivity.class, bundle);
	}
	/**
	 * Set device name
	 * @param type Device type
	 * @param uid Device account
	 */
	private void applyCameraName(int type, String uid) {
		// Starts from the generic name and overrides it per type; types 6 and 7 share one name. A
		// static mCurDevType of 4 forces the battery name whatever type is passed. The name is
		// sent with controlFunction(12, name), and for type 4 the UID is also mapped to that name
		// for push.
		String initname = getString(R.string.addcamera_camera);
		if (type == 0) {
			initname = getString(R.string.addcamera_cameratype1);
		} else if (1 == type) {
			initname = getString(R.string.addcamera_cameratype2);
		} else if (2 == type) {
			initname = getString(R.string.addcamera_cameratype3);
		} else if (3 == type) {
			initname = getString(R.string.addcamera_cameratype4);
		} else if (5 == type) {
			initname = getString(R.string.addcamera_device_type_doublebolt);
		} else if (6 == type) {
			initname = getString(R.string.addcamera_cameratype5);
		} else if (7 == type) {
			initname = getString(R.string.addcamera_cameratype5);
		}else if (4 == type){
			initname = getString(R.string.addcamera_battery_camera);
		}
		
		if(BaseActivity.mCurDevType == 4){
			initname = getString(R.string.addcamera_battery_camera);
		}
		if (controlManager != null) {
			if (!initname.equals("")) {
				controlManager.controlFunction(12,
						initname);
				if(BaseActivity.mCurDevType == 4){
					PushControl.mapping(uid, initname);
				}
			}
		}
	}
}
