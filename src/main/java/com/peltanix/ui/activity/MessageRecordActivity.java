/*
 * Plays back a recorded camera clip tied to one event message, and lets the user rotate to full
 * screen or delete that message. Launch extras fill the fields in getParams, and initAction then
 * builds the record manager and starts playback at a computed time. The record manager reports
 * progress as Message codes to handleMessage, which keeps isPlaying, isPaused and isStopped in
 * step with the play button and loading bar. Lifecycle callbacks pause, resume and release the
 * manager. Orientation changes re-run the system UI, control visibility and surface layout code so
 * the video keeps a 16:9 frame.
 */
package com.peltanix.ui.activity;

import android.content.DialogInterface;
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
import android.widget.Toast;

import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.manager.SDRecordManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.EventMsg;
import com.nordavik.Library.util.L;
import com.peltanix.ui.frame.ISurfaceView;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.SurfaceMonitor;
import com.peltanix.ui.view.hardware.bgSurface;
import com.peltanix.ui.view.hardware.hwSurface;
import com.peltanix.utils.OrientionChangeListener;
import com.peltanix.utils.RotationObserver;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

import java.util.List;

public class MessageRecordActivity extends BaseActivity implements View.OnTouchListener {

	private final static String logTag = MessageRecordActivity.class.getSimpleName();
	private SurfaceMonitor monitorView;
	private ProgressBar loadingBar;
	private ImageView playButton;
	private RelativeLayout videoContainer;
	private ImageView fullScreenButton;
	private ImageView setCamButton;
	private CamProgressDialog progressDialog;

	private SDRecordManager recordManager;
	private MessageManager messageManager;
	private DevBasicInfo deviceInfo;
	private OrientionChangeListener orientationListener;
	private RotationObserver rotationObserver;
	private hwSurface hardwareSurface;
	private bgSurface backgroundSurface;
	private FrameLayout surfaceLayout;
	private LinearLayout titleBar;
	private ImageView backButton;
	private ImageView landBackButton;
	/**
	 * Set on a finger down and cleared once the gesture moves over 100 pixels or gains a second
	 * pointer; a lift with it still set counts as a tap.
	 */
	private boolean tapPending = false;

	private boolean isPlaying = false;
	private boolean isPaused = false;
	private boolean isStopped = false;
	/**
	 * Index into the host device list; it stays -1 until getParams reads the extras.
	 */
	private int itemIndex = -1;
	private EventMsg eventMessage;
	private String camUid = "";
	/**
	 * A value from 1 to 4 makes playback start exactly at clickTimestamp; any other value derives
	 * the start from the event time.
	 */
	private int batteryChannel = 0;
	/**
	 * Milliseconds, compared against the event time that initAction converts to milliseconds.
	 */
	private long clickTimestamp = 0L;

	// record playback always uses the software-drawn monitor
	private boolean useHardwareDecode = false;

	/**
	 * Finger-down position, kept so later moves and the lift can measure how far the finger
	 * travelled.
	 */
	private float touchDownX = 0, touchDownY = 0;
	private float touchX = 0, touchY = 0;

	public MessageRecordActivity() {
		// the application's decode setting is read but not applied here
		boolean appHardwareDecode = YsxCamApplication.H265HWDecode;
	}

	@Override
	public void findViewById() {
		backButton = (ImageView) findViewById(R.id.img_title_back);
		landBackButton = (ImageView) findViewById(R.id.img_title_back_land);
		titleBar = (LinearLayout) findViewById(R.id.top_title_bar);
		monitorView = (SurfaceMonitor) findViewById(R.id.monitor_record_video);
		hardwareSurface = (hwSurface) findViewById(R.id.hardwareSurfaceMonitor);
		backgroundSurface = (bgSurface) findViewById(R.id.backgroundSurfaceView);
		surfaceLayout = (FrameLayout) findViewById(R.id.new_surface_layout);
		// Only one of the two renderers is shown; with the flag false the software monitor stays
		// visible and the hardware frame layout is hidden.
		if (useHardwareDecode) {
			monitorView.setVisibility(View.GONE);
			surfaceLayout.setVisibility(View.VISIBLE);
		} else {
			surfaceLayout.setVisibility(View.GONE);
			monitorView.setVisibility(View.VISIBLE);
		}
		loadingBar = (ProgressBar) findViewById(R.id.pb_wait_video);
		playButton = (ImageView) findViewById(R.id.img_ctrl_record_play);
		videoContainer = (RelativeLayout) findViewById(R.id.rl_record_video);
		fullScreenButton = (ImageView) findViewById(R.id.img_full_screen);
		setCamButton = (ImageView) findViewById(R.id.img_set_cam);
		// Both Z-order calls are made while the surface is still detached, so the hardware surface
		// draws above the window content.
		hardwareSurface.setZOrderOnTop(true);
		hardwareSurface.setZOrderMediaOverlay(true);

		setCamButton.setOnClickListener(this);
		fullScreenButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		landBackButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		// Both renderers send touches to onTouch, which checks for a tap before passing the event
		// on.
		monitorView.setOnTouchListener(this);
		hardwareSurface.setOnTouchListener(this);
		
		// Runs once here so the title bar and back button already match the starting orientation.
		updateControlVisibility();
	}

	@Override
	public void getParams(Bundle paramBundle) {
		// With no extras every field keeps its default, so deviceInfo stays null.
		if (paramBundle == null)
			return;
		// Sets a static shared by every ISurfaceView user, not only this screen.
		ISurfaceView.MIME = "video/avc";
		itemIndex = paramBundle.getInt("index");
		camUid = paramBundle.getString("cam_uid");
		batteryChannel = paramBundle.getInt("battery_cam_channel");
		eventMessage = (EventMsg) paramBundle.getSerializable("eventMessage");
		clickTimestamp = paramBundle.getLong("clickItemTimestamp");

		// Needs a valid index; the -1 default or an index beyond the list makes get throw.
		deviceInfo = DeviceManager.getDeviceManager().getHostDeviceBasicInfo()
				.get(itemIndex);
		setKeepOn(true);
		setScreenRoate(true);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// The first frames have arrived: the renderer is marked as playing and both waiting
		// indicators are cleared.
		case 4: {// playback started
			if (useHardwareDecode) {
				hardwareSurface.setPlayStatus(true);
			} else {
				monitorView.setPlayStatus(true);
			}

			isPlaying = true;
			loadingBar.setVisibility(View.GONE);
			progressDialog.hideProgress();
		}
			break;

		case 5: {// show loading unless stopped or paused
			// A late loading report must not bring the spinner back once the user has paused or
			// playback has stopped.
			if (isStopped || isPaused) {
				loadingBar.setVisibility(View.GONE);
			} else {
				loadingBar.setVisibility(View.VISIBLE);
			}

		}
			break;

		case 49: {// init display
			if (useHardwareDecode) {
				refreshHardwareSurface();
			}
		}
			break;

		case 65571:
			progressDialog.hideProgress();
			break;

		// Restarts the clip from the tapped timestamp.
		case 65559: {
			recordManager.startRecord(clickTimestamp);
		}
			break;
		case 65575: {
			// Uses the same 1–4 channel range as initAction to choose which failure text to show.
			if (batteryChannel > 0 && batteryChannel <= 4) {
				Toast.makeText(
						MessageRecordActivity.this,
						R.string.list_message_no_recodervoider,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MessageRecordActivity.this,
						R.string.list_failed_to_get_video,
						Toast.LENGTH_SHORT).show();
			}
		}
			break;

		// Resumed: the three state flags become playing-only, and the selected play button is
		// hidden.
		case 65572: {
			if (useHardwareDecode) {
				hardwareSurface.setPlayStatus(true);
			} else {
				monitorView.setPlayStatus(true);
			}

			isPlaying = true;
			isPaused = false;
			isStopped = false;
			playButton.setSelected(true);
			playButton.setVisibility(View.INVISIBLE);
		}
			break;
		// Paused: the button shows again in its unselected state so a tap resumes through
		// requestPlayback.
		case 65573: {
			
			if (useHardwareDecode) {
				hardwareSurface.setPlayStatus(false);
			} else {
				monitorView.setPlayStatus(false);
			}
			
			isPlaying = false;
			isPaused = true;
			isStopped = false;
			playButton.setSelected(false);
			playButton.setVisibility(View.VISIBLE);
		}
			break;
		// Stopped: the next tap on the play button calls startRecord instead of toggling pause.
		case 65574: {
			isPlaying = false;
			isPaused = false;
			isStopped = true;
			loadingBar.setVisibility(View.GONE);
			playButton.setSelected(false);
			playButton.setVisibility(View.VISIBLE);
		}
			break;
		}
	}

	@Override
	public void initAction() {
		// Reads camUid, batteryChannel, eventMessage and clickTimestamp, so getParams must have
		// filled them first.
		orientationListener = new OrientionChangeListener(this);
		rotationObserver = new RotationObserver(this, mHandler,
				orientationListener);
		messageManager = new MessageManager(this);
		initRecordManager();

		progressDialog = CamProgressDialog.createProgressDialog(this, 0,
				getString(R.string.list_is_responding_wait),
				new CamProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(CamProgressDialog progressDialog,
							int msgID) {
						Toast.makeText(MessageRecordActivity.this,
								R.string.list_connection_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		// Waits up to 10 seconds under id 65570; the listener above shows a timeout toast if
		// nothing closes the dialog first.
		progressDialog
				.showProgress(10000L, 65570);

		if (batteryChannel > 0 && batteryChannel <= 4) {
			recordManager.startRecord(clickTimestamp);
		} else {
			// The event time is in seconds, so appending "000" as text turns it into milliseconds
			// before parsing.
			long messageTime = Long.parseLong(eventMessage.getmEventTime()
					+ "000");
			L.i(logTag, "Msg getmTimeStamp " + " " + messageTime + " "
					+ Util.getFormatDateWithTimezone(messageTime,
							"HH:mm:ss", deviceInfo.timeZone));
			L.i(logTag, "Record getmTimeStamp " + " " + clickTimestamp + " "
					+ Util.getFormatDateWithTimezone(clickTimestamp,
							"HH:mm:ss", deviceInfo.timeZone));
			// Moves the start forward in whole 10-second steps, at most five of them. Example: an
			// interval of 25,000 ms adds 20,000, and 65,000 ms adds 50,000. A gap under 10,000 ms,
			// or a negative one, leaves the start at clickTimestamp.
			long interval = messageTime - clickTimestamp;
			long startTime = clickTimestamp;
			if (interval >= 10000 && interval < 20000) {
				startTime += 10000;
			} else if (interval >= 20000 && interval < 30000) {
				startTime += 20000;
			} else if (interval >= 30000 && interval < 40000) {
				startTime += 30000;
			} else if (interval >= 40000 && interval < 50000) {
				startTime += 40000;
			} else if (interval >= 50000) {
				startTime += 50000;
			}

			recordManager.startRecord(startTime);
		}
	}

	@Override
	public void onBackPressed() {
		// In landscape, Back first returns to portrait and the activity stays open; only a
		// portrait Back leaves the screen.
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Turns the sensor listener off while the new layout settles, so a rotation already under
		// way does not trigger another.
		delayOrientationEnable();
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			hideSystemUi();
		} else {
			showSystemUi();
		}
		updateControlVisibility();
		// Surface sizes depend on the orientation, so they are recomputed after every
		// configuration change.
		setupSurface();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		orientationListener.disable();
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
		// Connects a frame listener to the record manager before playRecord so the first frames
		// have a target.
		setupSurface();
		recordManager.playRecord();
		rotationObserver.startObserver();
	}

	@Override
	public void onSingleClick(View v) {

		switch (v.getId()) {
		case R.id.img_full_screen:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;

		case R.id.img_set_cam:
			showMessageDialog(getString(R.string.list_delete_message_tips));
			break;

		case R.id.img_title_back:
		case R.id.img_title_back_land:
			onBackPressed();
			break;

		case R.id.img_ctrl_record_play:
			// After a stop, pause or resume has nothing to act on, so playback restarts at the
			// tapped timestamp.
			if (isStopped) {
				recordManager.startRecord(clickTimestamp);
			} else {
				requestPlayback();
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
			handleTouchGesture(event);
			if (useHardwareDecode) {
				hardwareSurface.onTouchEvent(event);
			} else {
				monitorView.onTouchEvent(event);
			}
			break;
		default:
			break;
		}
		// Consumes every touch so no gesture reaches the views behind the video.
		return true;
	}

	private void requestPlayback() {
		// Shows the same 10-second waiting dialog as initAction; the resume or pause reply handled
		// in handleMessage reflects the result.
		progressDialog.showProgress(10000L,
				65570);
		recordManager.playOrPauseRecord();
	}

	private void showSystemUi() {
		// API levels 12 to 18 and 19 and above set the flags in separate branches; levels 11 and
		// below change nothing.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
			getWindow().getDecorView().setSystemUiVisibility(0);
		} else if (Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= 19) {
			// immersive sticky full screen with hidden navigation
			getWindow().getDecorView().setSystemUiVisibility(0x00001706);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can return with the bars visible, for example after a dialog closes, so the
		// landscape hiding is applied again.
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			hideSystemUi();
		} else {
			showSystemUi();
		}
	}

	@Override
	public int bindLayout() {
		return R.layout.activity_message_record;
	}

	private void initRecordManager() {
		recordManager = new SDRecordManager(camUid, mHandler, this,
				useHardwareDecode);
		recordManager.setChannel(batteryChannel);
	}

	private void updateControlVisibility() {
		// Landscape swaps the full title bar for a lone back button drawn over the video.
		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			titleBar.setVisibility(View.GONE);
			landBackButton.setVisibility(View.VISIBLE);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			landBackButton.setVisibility(View.GONE);
		}

		// The play button appears only while nothing is playing.
		if (isPlaying) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	private void togglePortraitControls() {
		if (playButton.getVisibility() == View.VISIBLE) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	private void toggleLandControls() {
		if (playButton.getVisibility() == View.VISIBLE) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	private void deleteCurrentMessage() {
		// Matches messages by event time rather than object identity, because eventMessage was
		// deserialized from the extras.
		List<EventMsg> eventList = messageManager.queryMessagesByUid(deviceInfo.uid);
		for (EventMsg msg : eventList) {
			if (msg.getmEventTime().equals(eventMessage.getmEventTime())) {
				messageManager.deleteMessage(msg);
				// The loop breaks right after removing the element, so the iterator never advances
				// over the changed list.
				eventList.remove(msg);
				break;
			}
		}
	}

	/**
	 * Connects the record manager's frames to whichever renderer useHardwareDecode selects, and
	 * shows the default camera image until frames arrive.
	 */
	private void setupSurface() {
		if (useHardwareDecode) {
			recordManager.setFrameDataListen(hardwareSurface);
			backgroundSurface
					.setSurfaceBackground(R.drawable.my_camera_default);
			hardwareSurface
					.setPlayType(40);
			hardwareSurface.setHandler(mHandler);
			layoutHardwareSurface();
		} else {
			recordManager.setFrameDataListen(monitorView);
			monitorView.setSurfaceBackground(R.drawable.my_camera_default);
			monitorView
					.setPlayType(40);
		}
		layoutVideoContainer();
	}

	/**
	 * Hiding and then showing the surface makes it show again even when no layout change is
	 * pending.
	 */
	private void refreshHardwareSurface() {
		if (!hardwareSurface.isLayoutRequested()) {
			hardwareSurface.requestLayout();
		}

		hardwareSurface.setVisibility(View.INVISIBLE);
		hardwareSurface.setVisibility(View.VISIBLE);
	}

	private void layoutHardwareSurface() {
		// Landscape fits a 16:9 box inside the screen. Example: on 2340×1080 the ratio 2.17
		// exceeds 1.78, so the height stays 1080 and the width becomes 1920. A narrower screen
		// keeps its full width and shrinks the height instead. Portrait always uses the full
		// width, so 1080 gives 1080*9/16 = 607 after integer division.
		float displayRatio = (mScreenRealWidth * 1.0f / mScreenRealHeight);

		hardwareSurface.setParentView(surfaceLayout);
		FrameLayout.LayoutParams surfaceLp = (FrameLayout.LayoutParams) hardwareSurface
				.getLayoutParams();

		if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
			if (displayRatio < 16 / 9f) {
				surfaceLp.width = mScreenRealWidth;
				surfaceLp.height = surfaceLp.width * 9 / 16;
			} else if (displayRatio > 16 / 9f) {
				surfaceLp.height = mScreenRealHeight;
				surfaceLp.width = surfaceLp.height * 16 / 9;
			} else {
				surfaceLp.width = mScreenRealWidth;
				surfaceLp.height = mScreenRealHeight;
			}
		} else {
			surfaceLp.width = mScreenRealWidth;
			surfaceLp.height = surfaceLp.width * 9 / 16;
		}

		surfaceLp.gravity = Gravity.CENTER;

		hardwareSurface.setLayoutParams(surfaceLp);
	}

	private void layoutVideoContainer() {
		// Portrait gives the container a 16:9 height from the screen width; landscape lets it fill
		// the parent.
		if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
					mScreenRealWidth, mScreenRealWidth * 9 / 16);
			videoContainer.setLayoutParams(containerLp);
		} else {
			LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			videoContainer.setLayoutParams(containerLp);
		}
	}

	private void delayOrientationEnable() {
		orientationListener.disable();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Re-enables the orientation listener after 500 ms, but only when the rotation
				// observer reports status 1.
				if (rotationObserver.getRotationStatus() == 1) {
					orientationListener.enable();
				}
			}
		}, 500);
	}

	private boolean handleTouchGesture(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			tapPending = true;
			touchDownX = event.getX();
			touchDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			tapPending = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 1) {
				touchX = event.getX();
				touchY = event.getY();
				// Only single-finger moves are measured; more than 100 pixels from the down point
				// turns the gesture into a drag, and coming back within range makes it a tap
				// again.
				double moveDistance = Math.sqrt(Math.pow(touchDownX - touchX,
						2) + Math.pow(touchDownY - touchY, 2));
				if (moveDistance > 100) {
					tapPending = false;
				} else {
					tapPending = true;
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			touchX = event.getX();
			touchY = event.getY();
			// Example: a down at (0,0) and a lift at (60,80) give a distance of exactly 100, which
			// is not over the limit, so it still counts as a tap.
			double moveDistance = Math.sqrt(Math.pow(touchDownX - touchX, 2)
					+ Math.pow(touchDownY - touchY, 2));
			if (tapPending) {
				if (moveDistance > 100) {
					tapPending = false;
				} else {
					tapPending = true;
				}
			}

			// Both orientations toggle the same play button. The flag is then cleared and the
			// coordinates zeroed, so the next gesture starts fresh.
			if (tapPending) {
				if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
					toggleLandControls();
				} else {
					togglePortraitControls();
				}
				tapPending = false;
			}

			touchX = 0;
			touchDownX = 0;
			touchY = 0;
			touchDownY = 0;
		}

		return tapPending;
	}

	private void showMessageDialog(String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.addcamera_ok,
		// 确定
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the message, then navigates back. In landscape that only rotates
						// to portrait and the activity stays open.
						deleteCurrentMessage();
						dialog.dismiss();
						onBackPressed();
					}
				});

		builder.setNegativeButton(R.string.my_cancle,
		// 取消
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
}
