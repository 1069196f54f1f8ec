/*
 * Plays back one event recording from a camera's SD card, chosen by the camera id, channel and
 * start timestamp read from the launch bundle. initAction builds an SDRecordManager bound to
 * mHandler and starts playback. The manager then reports back through handleMessage, which keeps
 * the playing, paused and stopped flags and the play button in step. Frames go to either the
 * SurfaceMonitor or the hwSurface view, picked by useHardwareSurface, and updatePlayerView rewires
 * that listener and resizes the container on each resume and rotation. Rotation switches between a
 * portrait layout with a title bar and a landscape full-screen layout, and taps on the video
 * toggle the play button.
 */
package com.peltanix.ui.activity.sdcard;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavik.Library.manager.SDRecordManager;
import com.nordavik.Library.util.L;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.frame.ISurfaceView;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.SurfaceMonitor;
import com.peltanix.ui.view.hardware.bgSurface;
import com.peltanix.ui.view.hardware.hwSurface;
import com.peltanix.utils.OrientionChangeListener;
import com.peltanix.utils.RotationObserver;

import io.zendavel.joylite.R;

/**
 * 回放预览页
 *
 */
public class SDCardEventRecordActivity extends BaseActivity implements View.OnTouchListener{

	private String camUid;
	private SurfaceMonitor surfaceMonitor;
	private hwSurface hardwareSurface;  // 硬解播放
	private FrameLayout surfaceLayout;
	private bgSurface backgroundSurface;

	private RelativeLayout recordVideoLayout;
	private ImageView playButton, setCamButton, fullScreenButton;
	private ImageView backImage, backLandImage;
	private LinearLayout topTitleBar;
	private ProgressBar progressBar;

	/**
	 * Playback flags written only by handleMessage; each play, pause or stop message leaves
	 * exactly one of them true. All start false, so the first play-button tap goes to
	 * togglePlayPause rather than a restart.
	 */
	private boolean playing = false;
	private boolean paused = false;
	private boolean stopped = false;

	/**
	 * Set on a single-finger down, cleared when the finger drifts more than 100 px or a second
	 * finger lands; an up event that still has it set counts as a tap.
	 */
	private boolean isTapCandidate = false;
	/**
	 * Selects the video path everywhere: which view is shown, which receives frames and play
	 * status, which gets touch events and whether message 49 refreshes anything.
	 */
	private boolean useHardwareSurface = false;
	private int channel = 0;
	private long timestamp = 0;

	private float downX = 0, downY = 0, moveX = 0, moveY = 0;

	private CamProgressDialog progressDialog; // 弹出的遮罩页

	private OrientionChangeListener orientationListener;
	private RotationObserver rotationObserver;

	private SDRecordManager recordManager;

	private static final String TAG = SDCardEventRecordActivity.class.getSimpleName();
	private void setFullScreenUi() {

		// API 12 to 18 can only hide the status and navigation bars without immersive mode, so
		// onWindowFocusChanged reapplies these flags each time focus returns.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= 19) {
			//for new api versions.隐藏导航栏和状态栏
			View decorView = getWindow().getDecorView();
			// Immersive sticky keeps the bars hidden after edge swipes, and the LAYOUT flags lay
			// content out as if the bars were absent so the video does not shift when they
			// reappear.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	private void initRecordManager() {
		// Every status report from the manager is posted to mHandler and ends up in handleMessage.
		recordManager = new SDRecordManager(camUid, mHandler, SDCardEventRecordActivity.this, useHardwareSurface);
		recordManager.setChannel(channel);
	}

	private void togglePlayPause() {
		// The waiting dialog is shown before the request; handleMessage hides it on message 4 or
		// 65571, otherwise the dialog's timeout listener shows a connection-timeout toast.
		progressDialog.showProgress(10000L, 65570);
		recordManager.playOrPauseRecord();

	}

	private void disableOrientationTemporarily() {

		// The sensor listener is switched off while the new orientation settles; after 500 ms it
		// is re-enabled only if the rotation observer reports status 1, otherwise it stays off.
		orientationListener.disable();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (rotationObserver.getRotationStatus() == 1)
					orientationListener.enable();
			}
		}, 500);
	}

	private void refreshSurface() {

		// A layout is requested only if none is pending, then the visibility is cycled so the view
		// redraws with its new size.
		if (!hardwareSurface.isLayoutRequested())
			hardwareSurface.requestLayout();
		hardwareSurface.setVisibility(View.INVISIBLE);
		hardwareSurface.setVisibility(View.VISIBLE);
	}

	private void updatePlayerView() {
		// The active view becomes the frame listener with the same default background and play
		// type 40; the hardware path also needs mHandler and a size computed from the screen.
		if (useHardwareSurface) {
			recordManager.setFrameDataListen(hardwareSurface);
			backgroundSurface.setSurfaceBackground(R.drawable.my_camera_default);
			hardwareSurface.setPlayType(40);
			hardwareSurface.setHandler(mHandler);

			layoutHardwareSurface();
		} else {
			recordManager.setFrameDataListen(surfaceMonitor);
			surfaceMonitor.setSurfaceBackground(R.drawable.my_camera_default);
			surfaceMonitor.setPlayType(40);

		}
		// 更新容器视图大小
		updateRecordLayout();
	}

	private void layoutHardwareSurface() {

		// Worked examples in landscape: at 1280x800 the ratio is 1.6, below 16:9, so the view is
		// 1280 wide and 720 high; at 2340x1080 the ratio is about 2.17, so it is 1080 high and
		// 1920 wide.
		float realWidthHeightRatio = mScreenRealWidth / (mScreenRealHeight * 1.0f);

		hardwareSurface.setParentView(surfaceLayout);

		FrameLayout.LayoutParams hardwareSurfaceLayoutParams = (FrameLayout.LayoutParams) hardwareSurface.getLayoutParams();
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			// 16:9 video ratio
			if (realWidthHeightRatio < 1.7777778F) {
				hardwareSurfaceLayoutParams.width = mScreenRealWidth;
				hardwareSurfaceLayoutParams.height = hardwareSurfaceLayoutParams.width * 9 / 16;
			} else if (realWidthHeightRatio > 1.7777778F){
				hardwareSurfaceLayoutParams.height = mScreenRealHeight;
				hardwareSurfaceLayoutParams.width = hardwareSurfaceLayoutParams.height * 16 / 9;
			}else {
				hardwareSurfaceLayoutParams.width = mScreenRealWidth;
				hardwareSurfaceLayoutParams.height = mScreenRealHeight;
			}
		} else {
			// Portrait always uses the full width at 16:9, e.g. 1080 wide gives 1080*9/16 = 607
			// after integer division.
			hardwareSurfaceLayoutParams.width = mScreenRealWidth;
			hardwareSurfaceLayoutParams.height = hardwareSurfaceLayoutParams.width * 9 / 16;
		}
		hardwareSurfaceLayoutParams.gravity = Gravity.CENTER;
		hardwareSurface.setLayoutParams(hardwareSurfaceLayoutParams);
	}

	private void updateRecordLayout() {
		LinearLayout.LayoutParams layoutParams = null;
		if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
			// The container follows the same portrait 16:9 rule; in landscape it fills its parent
			// so the centered video can letterbox.
			layoutParams = new LinearLayout.LayoutParams(mScreenRealWidth, mScreenRealWidth * 9 / 16);
		} else {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		recordVideoLayout.setLayoutParams(layoutParams);
	}

	private void updateControlVisibility() {
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			topTitleBar.setVisibility(View.GONE);
			backLandImage.setVisibility(View.VISIBLE);
		} else {
			topTitleBar.setVisibility(View.VISIBLE);
			backLandImage.setVisibility(View.GONE);
		}

		// The play button is hidden while playing and shown whenever paused, stopped or not yet
		// started.
		if (playing)
			playButton.setVisibility(View.GONE);
		else
			playButton.setVisibility(View.VISIBLE);
	}

	private void clearFullScreenUi() {
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.VISIBLE);
		} else if (Build.VERSION.SDK_INT >= 19) {
			View decorView = getWindow().getDecorView();

			int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE; //dismiss all
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@Override
	public int bindLayout() {
		return R.layout.activity_sdcard_event_play;
	}

	@Override
	public void findViewById() {
		backImage = (ImageView) findViewById(R.id.img_title_back);
		backLandImage = (ImageView) findViewById(R.id.img_title_back_land);
		topTitleBar = (LinearLayout) findViewById(R.id.top_title_bar);
		surfaceMonitor = (SurfaceMonitor) findViewById(R.id.monitor_record_video);
		hardwareSurface = (hwSurface) findViewById(R.id.hardwareSurfaceMonitor);
		backgroundSurface = (bgSurface) findViewById(R.id.backgroundSurfaceView);
		surfaceLayout = (FrameLayout) findViewById(R.id.new_surface_layout);

		// Only one video view is visible; this is decided once here and not rechecked on rotation.
		if (useHardwareSurface) {
			surfaceMonitor.setVisibility(View.GONE);
			surfaceLayout.setVisibility(View.VISIBLE);
		} else {
			surfaceLayout.setVisibility(View.GONE);
			surfaceMonitor.setVisibility(View.VISIBLE);
		}

		progressBar = (ProgressBar) findViewById(R.id.pb_wait_video);
		playButton = (ImageView) findViewById(R.id.img_ctrl_record_play);
		recordVideoLayout = (RelativeLayout) findViewById(R.id.rl_record_video);
		fullScreenButton = (ImageView) findViewById(R.id.img_full_screen);
		setCamButton = (ImageView) findViewById(R.id.img_set_cam);
		setCamButton.setVisibility(View.GONE); // 屏蔽图标

		TextView camName = (TextView) findViewById(R.id.txt_cam_name);
		camName.setText(getResources().getText(R.string.list_sd_storage));
		camName.setCompoundDrawables(null, null, null, null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later the hwSurface's surface is placed above the window's own
			// content.
			hardwareSurface.setZOrderOnTop(true);
			hardwareSurface.setZOrderMediaOverlay(true);
		}

		fullScreenButton.setOnClickListener(this);
		backImage.setOnClickListener(this);
		backLandImage.setOnClickListener(this);
		playButton.setOnClickListener(this);
		surfaceMonitor.setOnTouchListener(this);
		hardwareSurface.setOnTouchListener(this);

		// Applied once here so the title bar, landscape back button and play button match the
		// starting orientation.
		updateControlVisibility();
	}

	@Override
	public void getParams(Bundle bundle) {
		if (null == bundle)
			return;

		// Sets the static MIME shared through ISurfaceView to the H.264 type before any surface is
		// created for playback.
		ISurfaceView.MIME = "video/avc";

		camUid = bundle.getString("cam_uid");
		L.i(TAG, "play camUid =" + camUid);
		// A missing key makes getLong and getInt return 0, so playback would start at timestamp 0
		// on channel 0.
		timestamp = bundle.getLong("clickItemTimestamp");
		channel = bundle.getInt("battery_cam_channel");

		setKeepOn(true); // 设置长亮
		setScreenRoate(true); // set screen Orientation
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes come from SDRecordManager through mHandler; any code not listed is ignored.
		switch (msg.what) {

			// Hides both the inline progress bar and the waiting dialog and sets playing, but
			// leaves paused and stopped as they were.
			case 4: // 开始
				if (useHardwareSurface)
					hardwareSurface.setPlayStatus(true);
				else
					surfaceMonitor.setPlayStatus(true);

				progressBar.setVisibility(View.GONE);
				progressDialog.hideProgress();
				playing = true;
				break;

			case 65572: // play
				if (useHardwareSurface)
					hardwareSurface.setPlayStatus(true);
				else
					surfaceMonitor.setPlayStatus(true);

				playing = true;
				paused = false;
				stopped = false;

				playButton.setSelected(true);
				playButton.setVisibility(View.GONE); // 播放时隐藏

				break;

			case 65573: // pause
				if (useHardwareSurface)
					hardwareSurface.setPlayStatus(false);
				else
					surfaceMonitor.setPlayStatus(false);

				playing = false;
				paused = true;
				stopped = false;

				playButton.setSelected(false);
				playButton.setVisibility(View.VISIBLE); // 停止时显示
				break;

			case 65574: // stop
				playing = false;
				paused = false;
				stopped = true;

				playButton.setSelected(false); // 播放完,状态重置
				playButton.setVisibility(View.VISIBLE); // 停止时显示

				break;

			case 49: // 刷新
				if (useHardwareSurface) {
					refreshSurface();
				}
				break;

			case 5: // video状态

				// The progress bar shows only while playback is neither stopped nor paused.
				if (stopped || paused) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}

				break;

			case 65571:
				progressDialog.hideProgress();
				break;

			case 65575:
				Toast.makeText(SDCardEventRecordActivity.this,
						R.string.list_failed_to_get_video,
						Toast.LENGTH_SHORT).show();

				break;

			default:
				break;

		}
	}

	@Override
	public void initAction() {

		/**
		 * 横竖屏监听
		 */
		orientationListener = new OrientionChangeListener(this);
		// The observer gets the listener so it can switch it on or off, which
		// disableOrientationTemporarily depends on.
		rotationObserver = new RotationObserver(this, mHandler, orientationListener);

		/** 进度条 */
		progressDialog = CamProgressDialog.createProgressDialog(this,
				0,
				getString(R.string.list_is_responding_wait),
				new CamProgressDialog.OnTimeOutListener() {

					@Override
					public void onTimeOut(CamProgressDialog dialog, int msg) {
						Toast.makeText(SDCardEventRecordActivity.this, R.string.list_connection_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		// The waiting dialog goes up before startRecord so the first status message can dismiss
		// it.
		progressDialog.showProgress(10000L, 65570);

		initRecordManager();
		// Starts at the bundle timestamp; onResume later also calls playRecord on the same
		// manager.
		recordManager.startRecord(timestamp);
	}

	@Override
	public void onBackPressed() {

		// In landscape, back first returns to portrait instead of leaving; a second back then
		// closes the activity.
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Android calls this instead of recreating the activity, so system bars, controls and
		// video size must all be reset here for the new orientation.
		disableOrientationTemporarily();

		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			setFullScreenUi();
		} else {
			clearFullScreenUi();
		}

		updateControlVisibility();
		updatePlayerView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		orientationListener.disable();
		// The manager is released only here; onPause merely pauses it so onResume can continue.
		recordManager.unInitRecordManager();
	}

	@Override
	protected void onPause() {
		super.onPause();
		recordManager.pauseRecord();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updatePlayerView needs recordManager, which initAction must already have created.
		updatePlayerView();
		recordManager.playRecord();
		rotationObserver.startObserver();
	}

	@Override
	public void onSingleClick(View v) {
		switch (v.getId()) {

			case R.id.img_full_screen: // 全屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case R.id.img_title_back: // back
			case R.id.img_title_back_land: // back
				onBackPressed();
				break;

			case R.id.img_ctrl_record_play:
				// After a stop the recording is restarted from the original timestamp, since
				// play/pause would have nothing to resume.
				if (stopped) {
					recordManager.startRecord(timestamp);
				} else {
					togglePlayPause();
				}
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		rotationObserver.stopObserver();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.backgroundSurfaceView:
			case R.id.hardwareSurfaceMonitor:
			case R.id.monitor_record_video:
				// The tap check runs first, then the event is forwarded to the active video view.
				handleTouchGesture(event);

				if (useHardwareSurface) {
					hardwareSurface.onTouchEvent(event);
				} else {
					surfaceMonitor.onTouchEvent(event);
				}
				break;
		}

		// Returning true consumes every event, so later MOVE and UP events keep arriving here.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Reapplied on every focus change because dialogs or other windows can bring the system
		// bars back.
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			setFullScreenUi();
		} else {
			clearFullScreenUi();
		}
	}

	private void toggleControlButton() {
		if (playButton.getVisibility() == View.VISIBLE) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	private void toggleControlButtonVisibility() {
		if (playButton.getVisibility() == View.VISIBLE) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns whether the current gesture is still a possible tap; only an UP ends it and resets
	 * the coordinates.
	 */
	private boolean handleTouchGesture(MotionEvent event) {

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			isTapCandidate = true;
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			isTapCandidate = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Moves with more than one finger are ignored so a pinch cannot re-arm the tap.
			if (event.getPointerCount() == 1) {
				moveX = event.getX();
				moveY = event.getY();

				// For example, down at (0,0) and a move to (60,80) gives a distance of exactly
				// 100, which still counts as a tap; one more pixel cancels it until the finger
				// comes back.
				double dis = Math.sqrt(Math.pow(downX - moveX, 2)
						+ Math.pow(downY - moveY, 2));
				if (dis > 100) {
					isTapCandidate = false;
				} else {
					isTapCandidate = true;
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			moveX = event.getX();
			moveY = event.getY();
			double dis = Math.sqrt(Math.pow(downX - moveX, 2)
					+ Math.pow(downY - moveY, 2));
			if (isTapCandidate) {
				if (dis > 100) {
					isTapCandidate = false;
				} else {
					isTapCandidate = true;
				}
			}

			// A confirmed tap toggles the play button in both orientations and then clears the
			// flag so the method returns false.
			if (isTapCandidate) {
				if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
					toggleControlButton();
				} else {
					toggleControlButtonVisibility();
				}
				isTapCandidate = false;
			}

			// Coordinates go back to zero so the next gesture starts fresh from its own down
			// event.
			moveX = 0;
			downX = 0;
			moveY = 0;
			downY = 0;
		}

		return isTapCandidate;
	}
}
