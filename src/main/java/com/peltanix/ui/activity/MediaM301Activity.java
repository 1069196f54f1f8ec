package com.peltanix.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ingenic.videocodec.api.DecoderPar;
import com.tutk.TPNS.AppConfig;
import com.nordavik.Library.callback.IFrameDataListen;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MediaManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.AudioDecibelLevel;
import com.nordavik.Library.util.RecordTimer;
import com.nordavik.Library.util.ToastUtils;
import com.nordavik.Library.util.Utils;
import com.nordavik.Library.util.VolumeChangeReceiver;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.ui.view.TouchFrameLayout;
import com.peltanix.ui.view.YUVSurfaceView2;
import com.peltanix.ui.view.hardware.bgSurface;
import com.peltanix.utils.Constants;
import com.peltanix.utils.OrientionChangeListener;
import com.peltanix.utils.PathUtil;
import com.peltanix.utils.RotationObserver;

import io.zendavel.joylite.R;

/**
 * Live view of type-6, UHD_VGA and "M301" cameras: MediaManager's raw frames are decoded in
 * software by YUVSurfaceView2 (Ingenic decoder, GL renderer) inside a TouchFrameLayout, the way
 * SDRecordM301Activity plays records. Controls: sound, talk (hold), snapshot, record,
 * resolution and back.
 */
public class MediaM301Activity extends BaseActivity implements View.OnTouchListener, TouchFrameLayout.FloatingLayerTouchListener,
        AudioDecibelLevel.DecibelLevelListener, VolumeChangeReceiver.OnVolumeListen {

    /**
     * mHandler is also passed to MediaManager, RecordTimer, RotationObserver and YUVSurfaceView2,
     * which post 4, 5, 6, 7, 9, 16, 17, 22, 48, 65592, 65593, 65654 and 65656 to it.
     */
    private static final int MSG_RECV_FRAME_ERROR = -1234567;
    private static final int MSG_RECV_3S = -12345678;
    private static final int MSG_HIDE_LOADDING = 12345678;

    private static final int MSG_RECV_FRAME_START = 4;
    private static final int MSG_RECV_FRAME_STOP = 5;
    private static final int MSG_REFRESH_NETWORK_FLOW = 6;
    private static final int MSG_START_RECORD = 7;
    private static final int MSG_UPDATE_RECORD_TIME = 8;
    private static final int MSG_RECORD_FINISHED = 9;
    private static final int MSG_SNAPSHOT_FINISHED = 16;
    private static final int MSG_SET_RESOLUTION_RESULT = 17;
    private static final int MSG_RECORD_FAIL = 22;
    private static final int MSG_SNAPSHOT_FAIL = 65592;
    private static final int MSG_RECORD_FINISHED_FAIL = 65593;
    private static final int MSG_SET_SHOW_RECORD = 65602;
    private static final int MSG_SET_RESOLUTION_FAIL = 65604;
    private static final int MSG_UPDATE_RESOLUTION = 65639;
    private static final int MSG_MIME_CHANGED = 65656;

    private static final int RESOLUTION_720 = 720;
    private static final int RESOLUTION_1080 = 1080;
    private static final int RESOLUTION_360 = 360;

    private int[] talkLevelIcons = new int[]{
            R.drawable.icon_talk_level_1,
            R.drawable.icon_talk_level_2,
            R.drawable.icon_talk_level_3,
            R.drawable.icon_talk_level_4,
            R.drawable.icon_talk_level_5,
            R.drawable.icon_talk_level_6,
            R.drawable.icon_talk_level_7};

    private LinearLayout titleBar;
    private LinearLayout bottomMenu;
    private RelativeLayout liveVideoLayout;
    private TouchFrameLayout surfaceContainer;
    private bgSurface backgroundSurface;
    private YUVSurfaceView2 videoSurfaceView;
    private ProgressBar loadingProgressBar;
    private TextView loadingText;
    private TextView networkStateText;
    private TextView camNameText;
    private LinearLayout clockLayout;
    private ImageView clockIcon;
    private TextView clockText;
    private ImageView talkLevelImage;
    private ImageView voiceButton;
    private ImageView talkButton;
    private ImageView snapshotButton;
    private ImageView recordButton;
    private ImageView resolutionButton;

    private PerfectPopupWindow resolutionPopup;
    private ImageView resolutionOption1;
    private ImageView resolutionOption2;
    private int resolutionOption1Value;
    private int resolutionOption2Value;
    private boolean isResolutionOption1Selected;
    private int resolution;
    private ProgressDialog progressDialog;

    private AudioManager audioManager;
    private SoundPool soundPool;
    private int cameraClickSoundId;
    private RecordTimer recordTimer;
    private VolumeChangeReceiver volumeReceiver;
    private AudioDecibelLevel decibelLevel;
    private OrientionChangeListener orientationListener;
    private RotationObserver rotationObserver;

    private MediaManager mediaManager;
    private ControlManager controlManager;
    private SetDeviceListener deviceListener;
    private DevBasicInfo devInfo;
    private int deviceIndex = -1;
    private String cameraUid = "";

    private boolean isLive = false;
    private boolean isActive = false;
    private boolean isRecording = false;
    private boolean isRecordPreparing = false;
    private boolean isRecordStopping = false;
    private boolean isFirstNetworkChange = true;
    private int frameErrorCount = 0;
    private int reconnectCount = 0;
    private long talkPressTime = 0;
    private long talkPressDownTime = 0;

    /** Decoding runs from the first raw frame until onStop. */
    private boolean decoding = false;
    private volatile boolean framesSeen = false;
    private volatile boolean streamHevc = false;
    /** The picture size of the stream's frames, as MediaManager hands them on. */
    private volatile int streamWidth = 0;
    private volatile int streamHeight = 0;

    /**
     * Hands MediaManager's raw frames to the surface and notes the stream's codec, which decides
     * the decoder set up on the first frame.
     */
    private final IFrameDataListen frameListener = new IFrameDataListen() {
        @Override
        public void receiveData(byte[] frame, int length, int frameSize, byte[] frameInfo, boolean isIFrame, int codecId) {
            YUVSurfaceView2 view = videoSurfaceView;
            if (view == null) {
                return;
            }
            view.receiveData(frame, length, frameSize, frameInfo, isIFrame, codecId);
            streamHevc = codecId == 80;
            framesSeen = true;
        }

        @Override
        public void receiveBitmap(Bitmap bitmap) {
            streamWidth = bitmap.getWidth();
            streamHeight = bitmap.getHeight();
        }

        @Override
        public void receiveImageInfo(long bitRate, int frameRate, int onlineNum, int frameCount) {
        }
    };

    @Override
    public int bindLayout() {
        return R.layout.activity_media_m301;
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // An index of -1 means the camera is opened by uid.
        deviceIndex = bundle.getInt("index", -1);
        cameraUid = bundle.getString("cam_uid", "");
        if (cameraUid.equals("") && deviceIndex != -1) {
            cameraUid = DeviceManager.getDeviceManager().getDevices().get(deviceIndex).getUID();
        }
        // Incoming calls are disabled while this screen is open, and onDestroy turns them back on.
        Constants.enableCall = false;

        createControlManager();
        devInfo = controlManager.prepareDevice();
        if (deviceIndex != -1) {
            mediaManager = new MediaManager(deviceIndex, mHandler, this);
        } else {
            mediaManager = new MediaManager(cameraUid, mHandler, this, false);
        }
        setKeepOn(true);
        setScreenRoate(true);
    }

    @Override
    public void findViewById() {
        titleBar = (LinearLayout) findViewById(R.id.top_title_bar);
        bottomMenu = (LinearLayout) findViewById(R.id.ly_bottom_menu);
        liveVideoLayout = (RelativeLayout) findViewById(R.id.rl_live_video);
        surfaceContainer = (TouchFrameLayout) findViewById(R.id.new_surface_layout);
        backgroundSurface = (bgSurface) findViewById(R.id.backgroundSurfaceView);
        loadingProgressBar = (ProgressBar) findViewById(R.id.pb_wait_video);
        loadingText = (TextView) findViewById(R.id.tv_loading);
        networkStateText = (TextView) findViewById(R.id.txt_network_state);
        camNameText = (TextView) findViewById(R.id.txt_cam_name);
        clockLayout = (LinearLayout) findViewById(R.id.ly_clock);
        clockIcon = (ImageView) findViewById(R.id.img_clock_icon);
        clockText = (TextView) findViewById(R.id.txt_clock_num);
        talkLevelImage = (ImageView) findViewById(R.id.img_show_talk_level);
        voiceButton = (ImageView) findViewById(R.id.img_ctrl_voice);
        talkButton = (ImageView) findViewById(R.id.img_ctrl_talk);
        snapshotButton = (ImageView) findViewById(R.id.img_ctrl_snapshot);
        recordButton = (ImageView) findViewById(R.id.img_ctrl_record);
        resolutionButton = (ImageView) findViewById(R.id.img_ctrl_resolution);

        findViewById(R.id.img_title_back).setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);
        // Talk works while the button is held.
        talkButton.setOnTouchListener(this);
        surfaceContainer.setTouchListener(this);

        createVideoSurface();
        camNameText.setText(devInfo.devName);
        updateOrientationViews();
        updateButtonStates(isLive);
    }

    @Override
    protected void initAction() {
        orientationListener = new OrientionChangeListener(this);
        rotationObserver = new RotationObserver(this, mHandler, orientationListener);
        recordTimer = new RecordTimer(mHandler);

        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            builder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        cameraClickSoundId = soundPool.load(this, R.raw.camera_click, 1);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        voiceButton.setSelected(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
        volumeReceiver = new VolumeChangeReceiver(this);
        VolumeChangeReceiver.registerVolumeChangeReceiver(this, volumeReceiver);
        decibelLevel = AudioDecibelLevel.getInstance();
        if (decibelLevel != null) {
            decibelLevel.setDecibelLevelListener(this);
        }

        deviceListener = new SetDeviceListener();
        // The listener must be registered before command 31 (current resolution of channel 0) is
        // sent, because its callback posts MSG_UPDATE_RESOLUTION.
        controlManager.setSetDeviceListen(deviceListener);
        controlManager.controlFunction(31, 0);

        // The loading watchdog is armed for the first connection.
        updateLoadingIndicator(MSG_RECV_3S);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Another screen may have replaced the shared ControlManager, so it is taken again and
        // the listener registered again.
        createControlManager();
        devInfo = controlManager.prepareDevice();
        controlManager.setSetDeviceListen(deviceListener);
        rotationObserver.startObserver();
        refreshVideoView();
        startVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        // Pending watchdog messages are removed so they cannot close the screen while it is
        // hidden.
        mHandler.removeMessages(MSG_RECV_3S);
        mHandler.removeMessages(MSG_RECV_FRAME_ERROR);
        // Leaving the foreground counts as a user stop.
        stopRecord(true);
        setTalking(false);
        stopVideo();
        rotationObserver.stopObserver();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        Constants.enableCall = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        mHandler.removeMessages(MSG_SET_RESOLUTION_FAIL);
        mHandler.removeMessages(MSG_RECV_3S);
        mHandler.removeMessages(MSG_RECV_FRAME_ERROR);
        mHandler.removeMessages(MSG_MIME_CHANGED);
        orientationListener.disable();
        soundPool.release();
        VolumeChangeReceiver.unRegisterVolumeChangeReceiver(this, volumeReceiver);
        if (mediaManager != null) {
            mediaManager.releaseIFrameDataListen();
            mediaManager.releaseManager();
            mediaManager = null;
        }
        if (decibelLevel != null) {
            decibelLevel.setDecibelLevelListener(null);
            decibelLevel = null;
        }
        if (videoSurfaceView != null) {
            videoSurfaceView.destory();
            videoSurfaceView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait.
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        // The last frame is kept as the device's preview picture.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String previewPath = PathUtil.getSnapshotPath(this, devInfo.uid);
            if (previewPath != null && !previewPath.equals("")) {
                mediaManager.savePreviewBmp(previewPath);
            }
        } else {
            ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The code after super relies on mScreenOriention already holding the new orientation.
        super.onConfigurationChanged(newConfig);
        disableRotationObserver();
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
        setTalking(false);
        if (resolutionPopup != null && resolutionPopup.isShowing()) {
            resolutionPopup.dismiss();
        }
        updateOrientationViews();
        refreshVideoView();
        updateButtonStates(isLive);
        updateRecordState(isRecording || isRecordPreparing);
        onVolumeChange();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
        setTalking(false);
    }

    @Override
    public void onNetworkChange(int info) {
        // The first callback comes when monitoring starts and is ignored. Later Wi-Fi or mobile
        // changes restart the stream after 2.5 s if the camera is online again.
        if (!isFirstNetworkChange && (info == ConnectivityManager.TYPE_WIFI || info == ConnectivityManager.TYPE_MOBILE)) {
            stopVideo();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    devInfo = controlManager.prepareDevice();
                    if (devInfo.isOnLine && isActive) {
                        startVideo();
                    }
                }
            }, 2500);
        }
        isFirstNetworkChange = false;
        // A recording stops on every network change and is reported as a network stop.
        stopRecord(false);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // The loading watchdog, as in MediaActivity: a second firing before frames arrive, or
            // five frame-error retries, leave the screen.
            case MSG_RECV_3S:
                if (++reconnectCount >= 2 || frameErrorCount >= 5) {
                    ToastUtils.showShort(this, R.string.media_video_frame_exception);
                    mHandler.removeMessages(MSG_RECV_FRAME_ERROR);
                    onBackPressed();
                }
                break;

            case MSG_RECV_FRAME_ERROR:
                if (frameErrorCount < 5) {
                    stopVideo();
                    startVideo();
                    frameErrorCount++;
                    mHandler.sendEmptyMessageDelayed(MSG_RECV_FRAME_ERROR, 5000);
                } else {
                    ToastUtils.showShort(this, R.string.media_video_frame_exception);
                    mHandler.removeMessages(MSG_RECV_FRAME_ERROR);
                    onBackPressed();
                }
                break;

            case MSG_RECV_FRAME_START:
                // The decoder starts once the surface has seen a raw frame and so knows the codec.
                if (!decoding && framesSeen) {
                    startDecoding();
                }
                if (!isLive) {
                    isLive = true;
                    loadingProgressBar.setVisibility(View.GONE);
                    updateButtonStates(isLive);
                    setMute(false);
                    updateLoadingIndicator(MSG_HIDE_LOADDING);
                }
                break;

            case MSG_RECV_FRAME_STOP:
                isLive = false;
                loadingProgressBar.setVisibility(View.VISIBLE);
                // The watchdog is re-armed only in the foreground.
                if (isActive) {
                    updateLoadingIndicator(MSG_RECV_3S);
                }
                stopRecord(false);
                setMute(true);
                setTalking(false);
                updateButtonStates(isLive);
                break;

            case MSG_REFRESH_NETWORK_FLOW:
                networkStateText.setText(msg.obj + "KB");
                break;

            case MSG_START_RECORD:
                recordTimer.startRecordTimer();
                clockText.setText(Utils.intToDate(0));
                isRecording = true;
                isRecordPreparing = false;
                break;

            case MSG_UPDATE_RECORD_TIME:
                clockText.setText(Utils.intToDate(Integer.parseInt(msg.obj.toString())).toString());
                // The clock icon blinks while recording.
                clockIcon.setVisibility(clockIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;

            case MSG_RECORD_FINISHED:
                if (isRecording) {
                    if (isRecordStopping) {
                        ToastUtils.showShort(this, R.string.list_videos_stored);
                        isRecordStopping = false;
                    } else {
                        ToastUtils.showShort(this, R.string.list_videos_stored_by_bad_network);
                    }
                }
                recordFinished();
                break;

            case MSG_RECORD_FINISHED_FAIL:
                if (isRecording) {
                    if (isRecordStopping) {
                        ToastUtils.showShort(this, R.string.list_videos_stored_failed);
                        isRecordStopping = false;
                    } else {
                        ToastUtils.showShort(this, R.string.list_videos_stored_by_bad_network);
                    }
                }
                recordFinished();
                break;

            case MSG_RECORD_FAIL:
                ToastUtils.showShort(this, R.string.addcamera_fail_recording_video);
                recordFinished();
                break;

            case MSG_SNAPSHOT_FINISHED:
                ToastUtils.showShort(this, R.string.list_the_snapshot_has_been_stored);
                snapshotButton.setEnabled(true);
                break;

            case MSG_SNAPSHOT_FAIL:
                ToastUtils.showShort(this, R.string.snapshot_has_been_stored_failed);
                snapshotButton.setEnabled(true);
                break;

            // Sent by MediaManager when the stream's picture size changes and by the surface when
            // the decoded size changes; -1 is a size that matches no resolution. The surface is
            // shown once a size is known.
            case MSG_SET_RESOLUTION_RESULT:
                if (videoSurfaceView != null && decoding) {
                    videoSurfaceView.setVisibility(View.VISIBLE);
                    videoSurfaceView.setZOrderOnTop(true);
                    videoSurfaceView.setZOrderMediaOverlay(true);
                }
                dismissProgress();
                mHandler.removeMessages(MSG_SET_RESOLUTION_FAIL);
                int newResolution = Integer.parseInt(msg.obj.toString());
                if (newResolution != -1) {
                    // The H.264 decoder is set up for one picture size, so a stream at a new size
                    // (after a resolution switch) needs it set up again. The stream's own height
                    // decides: the surface's message may still report the old decoder's size.
                    boolean sizeChanged = decoding && !streamHevc && videoSurfaceView != null
                            && streamHeight > 0 && streamHeight != videoSurfaceView.height;
                    setResolutionIcon(resolutionButton, newResolution, true);
                    if (sizeChanged) {
                        videoSurfaceView.stop();
                        videoSurfaceView.width = streamWidth;
                        videoSurfaceView.height = streamHeight;
                        videoSurfaceView.play();
                    }
                }
                break;

            // The stream's codec changed: the surface has stopped its decoder, which starts again
            // for the new codec.
            case MSG_MIME_CHANGED:
                if (decoding && videoSurfaceView != null) {
                    Log.i("MediaM301", "live mime change " + msg.obj);
                    playDecoder("video/hevc".equals(msg.obj));
                }
                break;

            case MSG_SET_SHOW_RECORD:
                talkLevelImage.setImageResource(talkLevelIcons[(Integer) msg.obj - 1]);
                break;

            case MSG_SET_RESOLUTION_FAIL:
                mHandler.removeMessages(MSG_SET_RESOLUTION_FAIL);
                dismissProgress();
                ToastUtils.showShort(this, getString(R.string.setting_set_fail));
                break;

            case MSG_UPDATE_RESOLUTION:
                updateResolution();
                break;

            case MSG_HIDE_LOADDING:
                reconnectCount = 0;
                break;

            default:
                break;
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;

            case R.id.img_ctrl_voice:
                toggleVolume();
                break;

            case R.id.img_ctrl_snapshot:
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
                    return;
                }
                capture();
                break;

            case R.id.img_ctrl_record:
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
                    return;
                }
                toggleRecord();
                break;

            case R.id.img_ctrl_resolution:
                showResolutionMenu();
                break;

            case R.id.popup_ctrl_resolution:
                if (resolutionPopup != null) {
                    resolutionPopup.dismiss();
                }
                isResolutionOption1Selected = true;
                switchResolution(resolutionOption1Value);
                break;

            case R.id.popup_ctrl_resolution2:
                if (resolutionPopup != null) {
                    resolutionPopup.dismiss();
                }
                isResolutionOption1Selected = false;
                switchResolution(resolutionOption2Value);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.img_ctrl_talk) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                talkPressDownTime = SystemClock.elapsedRealtime();
                if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    ToastUtils.showShort(this, R.string.addcamera_to_open_micro_author_title);
                    return true;
                }
                // Talk starts at most once per second; the release still stops it.
                if (SystemClock.elapsedRealtime() - talkPressTime >= 1000) {
                    talkPressTime = SystemClock.elapsedRealtime();
                    setTalking(true);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setTalking(false);
                // A release within 2 s of the press is taken as a tap: the user is told to hold.
                if (SystemClock.elapsedRealtime() - talkPressDownTime < 2000) {
                    ToastUtils.showShort(this, R.string.list_live_hold_talk_tips);
                }
            }
        }
        return true;
    }

    /** A tap on the video shows or hides the bars in landscape. */
    @Override
    public boolean onLayerClickDone() {
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            boolean show = bottomMenu.getVisibility() != View.VISIBLE;
            titleBar.setVisibility(show ? View.VISIBLE : View.GONE);
            bottomMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return true;
    }

    @Override
    public boolean isScaleDisplayer() {
        return videoSurfaceView != null && videoSurfaceView.isScaleDisplay();
    }

    @Override
    public void onDisplayerOffset(int dx, int dy) {
        if (videoSurfaceView != null) {
            videoSurfaceView.displayerOffset(dx, dy);
        }
    }

    @Override
    public void onScaleGesture(int focusX, int focusY, float scale) {
        if (videoSurfaceView != null) {
            videoSurfaceView.scaleView(focusX, focusY, scale);
        }
    }

    @Override
    public void getDecibelLevel(int dB) {
        Message message = mHandler.obtainMessage(MSG_SET_SHOW_RECORD);
        message.obj = dB;
        mHandler.sendMessage(message);
    }

    @Override
    public void onVolumeChange() {
        voiceButton.setSelected(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
    }

    /** The software-decoding surface; it stays hidden until a picture size is known. */
    private void createVideoSurface() {
        videoSurfaceView = new YUVSurfaceView2(this, mHandler);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceContainer.addView(videoSurfaceView, params);
        videoSurfaceView.setVisibility(View.GONE);
    }

    /**
     * Starts the surface's decoder: the codec follows the stream, the H.264 picture size the
     * current resolution. setDecodePar's 1 is H.265 at 2560x1920, 4 H.264 at 1280x720 and 5
     * H.264 at 640x360; it has none for H.264 at 1080.
     */
    private void playDecoder(boolean hevc) {
        if (hevc) {
            videoSurfaceView.setDecodePar(1);
        } else if (resolution == RESOLUTION_1080) {
            videoSurfaceView.FORMAT = DecoderPar.CodecFormat.H264;
            videoSurfaceView.width = 1920;
            videoSurfaceView.height = 1080;
            videoSurfaceView.play();
        } else {
            videoSurfaceView.setDecodePar(resolution == RESOLUTION_360 ? 5 : 4);
        }
    }

    private void startDecoding() {
        if (videoSurfaceView == null) {
            return;
        }
        decoding = true;
        playDecoder(streamHevc);
    }

    private void startVideo() {
        if (mediaManager != null) {
            mediaManager.startVideo(frameListener);
        }
    }

    /**
     * Stops the stream and the decoder; the next stream is handled as new, so its first frame
     * sets the codec again.
     */
    private void stopVideo() {
        // Muting first keeps MediaManager's listening flag in step, so the next stream starts
        // listening again.
        setMute(true);
        if (mediaManager != null) {
            mediaManager.stopVideo();
        }
        decoding = false;
        framesSeen = false;
        if (videoSurfaceView != null) {
            videoSurfaceView.stop();
            videoSurfaceView.resetMimeType();
            videoSurfaceView.setVisibility(View.GONE);
        }
        isLive = false;
        loadingProgressBar.setVisibility(View.VISIBLE);
        updateButtonStates(isLive);
    }

    private void refreshVideoView() {
        updateVideoLayout();
        backgroundSurface.setSurfaceBackground(devInfo.uid, R.drawable.my_camera_default);
    }

    /**
     * Portrait gives type-6 cameras a 4:3 box and others 16:9, as SDRecordM301Activity does;
     * landscape fills the screen.
     */
    private void updateVideoLayout() {
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            liveVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (devInfo.devType == 6) {
            liveVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 3 / 4));
        } else {
            liveVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 9 / 16));
        }
    }

    private void updateOrientationViews() {
        boolean portrait = mScreenOriention != Configuration.ORIENTATION_LANDSCAPE;
        titleBar.setVisibility(portrait ? View.VISIBLE : View.GONE);
        bottomMenu.setVisibility(portrait ? View.VISIBLE : View.GONE);
        setResolutionIcon(resolutionButton, resolution, false);
    }

    private void createControlManager() {
        // The shared ControlManager is reused when it belongs to this camera.
        controlManager = ControlManager.getControlManager();
        if (controlManager != null && cameraUid.equals(controlManager.prepareDevice().uid)) {
            return;
        }
        if (deviceIndex == -1) {
            controlManager = new ControlManager(cameraUid, this);
        } else {
            controlManager = new ControlManager(deviceIndex, this);
        }
    }

    private void setMute(boolean mute) {
        if (mediaManager != null) {
            mediaManager.SetMute(mute);
        }
    }

    private void toggleVolume() {
        voiceButton.setSelected(!voiceButton.isSelected());
        // A selected button means muted.
        setMediaVolumeOn(!voiceButton.isSelected());
    }

    /**
     * Muting saves the media volume and sets it to 0; unmuting restores the saved volume.
     */
    public void setMediaVolumeOn(boolean isOn) {
        SharedPreferences prefs = getSharedPreferences("MediaVolume", Context.MODE_PRIVATE);
        if (isOn) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("volume", 0), 0);
        } else {
            prefs.edit().putInt("volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).commit();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    private void setTalking(boolean talking) {
        talkLevelImage.setVisibility(talking ? View.VISIBLE : View.GONE);
        talkButton.setSelected(talking);
        if (mediaManager == null || decibelLevel == null) {
            return;
        }
        if (talking) {
            decibelLevel.startGetFalseDecibelLevel();
            mediaManager.startSpeak();
        } else {
            decibelLevel.stopGetDecibelLevel();
            mediaManager.stopSpeak();
        }
    }

    private void capture() {
        // Re-enabled by MSG_SNAPSHOT_FINISHED or MSG_SNAPSHOT_FAIL.
        snapshotButton.setEnabled(false);
        mediaManager.capture(PathUtil.getCapturePath(this, devInfo.uid));
        soundPool.play(cameraClickSoundId, 0.5F, 0.5F, 1, 0, 1.0F);
    }

    private void toggleRecord() {
        if (recordButton.isSelected()) {
            stopRecord(true);
            return;
        }
        if (Utils.isSDCardValid() && Utils.getSDCardFreeSize() > 300L) {
            String[] recordPaths = PathUtil.getRecordPath(this, devInfo.uid);
            isRecording = false;
            isRecordPreparing = true;
            clockText.setText(R.string.list_record_preparing);
            updateRecordState(true);
            updateButtonStates(isLive);
            mediaManager.startRecord(recordPaths[0], recordPaths[1]);
        } else {
            ToastUtils.showShort(this, R.string.list_media_toast_storage_space_less);
        }
    }

    /**
     * @param isUser true when the user stopped it; the finished-record toast then says so
     */
    private void stopRecord(boolean isUser) {
        isRecordStopping = isUser;
        if (isRecording || isRecordPreparing) {
            mediaManager.stopRecord();
        }
    }

    private void recordFinished() {
        recordTimer.stopRecordTimer();
        clockText.setText("");
        isRecording = false;
        isRecordPreparing = false;
        updateRecordState(false);
        updateButtonStates(isLive);
    }

    private void updateRecordState(boolean recording) {
        recordButton.setSelected(recording);
        clockLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
    }

    /**
     * Same rules as MediaActivity: resolution and sound are locked while recording; talk needs a
     * host device that is not stored as "G208".
     */
    private void updateButtonStates(boolean enable) {
        String storedType = getSharedPreferences("DEV_UID_TYPE", Context.MODE_PRIVATE)
                .getString(TextUtils.isEmpty(cameraUid) ? devInfo.uid : cameraUid, "");
        boolean talkSupported = TextUtils.isEmpty(storedType) || !"G208".equals(storedType);
        boolean talkEnabled = enable && talkSupported && devInfo.isHost && devInfo.devType != 2 && devInfo.devType != 3;
        boolean resolutionEnabled = enable && !isRecording && !isRecordPreparing && devInfo.isHost;
        boolean mediaAllowed = devInfo.isHost || AppConfig.APP_CUSTOM_VERSION == 1 || AppConfig.APP_CUSTOM_VERSION == 6;
        boolean mediaEnabled = enable && mediaAllowed;
        boolean voiceEnabled = enable && !isRecording && !isRecordPreparing && mediaAllowed;

        talkButton.setEnabled(talkEnabled);
        talkButton.setImageAlpha(talkEnabled ? 255 : 100);
        resolutionButton.setEnabled(resolutionEnabled);
        resolutionButton.setImageAlpha(resolutionEnabled ? 255 : 100);
        recordButton.setEnabled(mediaEnabled);
        recordButton.setImageAlpha(mediaEnabled ? 255 : 100);
        snapshotButton.setEnabled(mediaEnabled);
        snapshotButton.setImageAlpha(mediaEnabled ? 255 : 100);
        voiceButton.setEnabled(voiceEnabled);
        voiceButton.setImageAlpha(voiceEnabled ? 255 : 100);
    }

    /**
     * The device's resolution level, mapped as in MediaActivity: a later capability flag
     * overrides an earlier one; UHD_VGA maps level 1 to 1080 (the 500w picture), 4 to 720 and 5
     * to 360.
     */
    private void updateResolution() {
        devInfo = controlManager.prepareDevice();
        int level = devInfo.resolutionLevel;
        int tmpResolution = devInfo.isHD_VGA ? (level < 3 ? RESOLUTION_720 : RESOLUTION_360) : RESOLUTION_1080;
        if (devInfo.isFHD_VGA) {
            tmpResolution = level < 3 ? RESOLUTION_1080 : RESOLUTION_360;
        }
        if (devInfo.isUHD_VGA) {
            if (level == 1) {
                tmpResolution = RESOLUTION_1080;
            } else if (level == 4) {
                tmpResolution = RESOLUTION_720;
            } else if (level == 5) {
                tmpResolution = RESOLUTION_360;
            }
        }
        if (devInfo.isFHD_HD) {
            tmpResolution = level < 3 ? RESOLUTION_1080 : RESOLUTION_720;
        }
        setResolutionIcon(resolutionButton, tmpResolution, true);
    }

    /**
     * @param save true records the value as the current resolution (the popup's icons pass
     *             false)
     */
    private void setResolutionIcon(ImageView button, int reso, boolean save) {
        if (save) {
            resolution = reso;
        }
        boolean land = mScreenOriention == Configuration.ORIENTATION_LANDSCAPE;
        int iconRes;
        if (reso == RESOLUTION_1080) {
            if (devInfo.isUHD_VGA) {
                iconRes = land ? R.drawable.video_icon_resolution_500w_land : R.drawable.video_icon_resolution_500w;
            } else {
                iconRes = land ? R.drawable.video_land_icon_resolution_1080p : R.drawable.video_icon_resolution_1080p;
            }
        } else if (reso == RESOLUTION_720 || (reso != RESOLUTION_360 && devInfo.isFHD_HD)) {
            iconRes = land ? R.drawable.video_land_icon_resolution_720p : R.drawable.video_icon_resolution_720p;
        } else {
            iconRes = land ? R.drawable.video_land_icon_resolution_360p : R.drawable.video_icon_resolution_360p;
        }
        button.setImageResource(iconRes);
    }

    /**
     * Type-6 cameras get a menu of the two other resolutions, other cameras a single option
     * that toggles.
     */
    private void showResolutionMenu() {
        View contentView;
        if (devInfo.devType != 6) {
            contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_video_resolustion, null);
            resolutionOption2 = null;
        } else {
            contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_video_resolustion_500w, null);
            resolutionOption2 = (ImageView) contentView.findViewById(R.id.popup_ctrl_resolution2);
        }
        resolutionOption1 = (ImageView) contentView.findViewById(R.id.popup_ctrl_resolution);
        resolutionPopup = new PerfectPopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        resolutionPopup.setFocusable(true);
        resolutionPopup.setOutsideTouchable(true);
        resolutionPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        if (devInfo.isHD_VGA) {
            setResolutionIcon(resolutionOption1, resolution == RESOLUTION_720 ? RESOLUTION_360 : RESOLUTION_720, false);
        }
        if (devInfo.isFHD_VGA) {
            setResolutionIcon(resolutionOption1, resolution == RESOLUTION_1080 ? RESOLUTION_360 : RESOLUTION_1080, false);
        }
        if (devInfo.isFHD_HD) {
            setResolutionIcon(resolutionOption1, resolution == RESOLUTION_1080 ? RESOLUTION_720 : RESOLUTION_1080, false);
        }
        if (devInfo.isUHD_VGA) {
            // The two resolutions other than the current one.
            if (resolution == RESOLUTION_1080) {
                resolutionOption1Value = RESOLUTION_360;
                resolutionOption2Value = RESOLUTION_720;
            } else if (resolution == RESOLUTION_720) {
                resolutionOption1Value = RESOLUTION_360;
                resolutionOption2Value = RESOLUTION_1080;
            } else {
                resolutionOption1Value = RESOLUTION_720;
                resolutionOption2Value = RESOLUTION_1080;
            }
            setResolutionIcon(resolutionOption1, resolutionOption1Value, false);
            if (resolutionOption2 != null) {
                setResolutionIcon(resolutionOption2, resolutionOption2Value, false);
            }
        }
        resolutionOption1.setOnClickListener(this);
        if (resolutionOption2 != null) {
            resolutionOption2.setOnClickListener(this);
        }

        // The menu sits directly above the button: one button high, or two for two options.
        int rows = resolutionOption2 != null ? 2 : 1;
        resolutionPopup.setWidth(resolutionButton.getWidth());
        resolutionPopup.setHeight(resolutionButton.getHeight() * rows);
        resolutionPopup.showAsDropDown(resolutionButton, 0, -resolutionButton.getHeight() * (rows + 1));
    }

    /**
     * Mode 1 is the top resolution, 4 is 720 and 5 is 360. Two-resolution cameras toggle; UHD_VGA
     * cameras take the option chosen.
     */
    private void switchResolution(int chosen) {
        if (devInfo.isHD_VGA) {
            setResolution(resolution == RESOLUTION_720 ? 5 : 1);
        }
        if (devInfo.isFHD_VGA) {
            setResolution(resolution == RESOLUTION_1080 ? 5 : 1);
        }
        if (devInfo.isFHD_HD) {
            setResolution(resolution == RESOLUTION_1080 ? 4 : 1);
        }
        if (devInfo.isUHD_VGA) {
            if (chosen == RESOLUTION_360) {
                setResolution(5);
            } else if (chosen == RESOLUTION_720) {
                setResolution(4);
            } else if (chosen == RESOLUTION_1080) {
                setResolution(1);
            }
        }
    }

    private void setResolution(int mode) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.list_setting_wait));
        } else {
            progressDialog.show();
        }
        // Without a new picture size (MSG_SET_RESOLUTION_RESULT) in 30 s, the change is reported
        // as failed.
        mHandler.sendEmptyMessageDelayed(MSG_SET_RESOLUTION_FAIL, 30000);
        controlManager.controlFunction(45, mode);
    }

    private void dismissProgress() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The watchdog runs only for device types 4, 5 and 6, as in MediaActivity.
     */
    private void updateLoadingIndicator(int msg) {
        if (devInfo.devType != 4 && devInfo.devType != 5 && devInfo.devType != 6) {
            return;
        }
        if (msg == MSG_RECV_3S) {
            loadingText.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_RECV_3S, 5000);
            mHandler.sendEmptyMessageDelayed(MSG_RECV_FRAME_ERROR, 5000);
        } else if (msg == MSG_HIDE_LOADDING) {
            loadingText.setVisibility(View.INVISIBLE);
            mHandler.removeMessages(MSG_RECV_3S);
            mHandler.removeMessages(MSG_RECV_FRAME_ERROR);
            mHandler.sendEmptyMessage(MSG_HIDE_LOADDING);
        }
    }

    /** Sensor rotation pauses for 500 ms after a rotation, and resumes if auto-rotate is on. */
    private void disableRotationObserver() {
        orientationListener.disable();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rotationObserver.getRotationStatus() == 1) {
                    orientationListener.enable();
                }
            }
        }, 500);
    }

    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(8);
        }
    }

    private void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private class SetDeviceListener implements ControlManager.ISetDeviceListen {

        @Override
        public void setDevice(int deviceId, boolean isSuccess, FuncFlagBean.FuncFlag flag) {
        }

        @Override
        public void setDevice(int deviceId, boolean isSuccess) {
            switch (deviceId) {
                case 31:
                    mHandler.sendEmptyMessage(MSG_UPDATE_RESOLUTION);
                    break;
                case 45:
                    // The device took the new mode: it is stored as the camera's level. The mode
                    // is worked out from the same inputs switchResolution used.
                    if (isSuccess) {
                        controlManager.adjustParameter(45, requestedMode());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private int requestedMode() {
        if (devInfo.isUHD_VGA) {
            int chosen = isResolutionOption1Selected ? resolutionOption1Value : resolutionOption2Value;
            if (chosen == RESOLUTION_1080) {
                return 1;
            }
            return chosen == RESOLUTION_720 ? 4 : 5;
        }
        if (devInfo.isFHD_HD) {
            return resolution == RESOLUTION_1080 ? 4 : 1;
        }
        if (devInfo.isFHD_VGA) {
            return resolution == RESOLUTION_1080 ? 5 : 1;
        }
        return devInfo.isHD_VGA && resolution != RESOLUTION_720 ? 1 : 5;
    }
}
