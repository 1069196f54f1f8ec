/*
 * Shows one camera's live video and drives its controls: talk, record, snapshot, mute, resolution,
 * light mode, pan-tilt and saved locations. A MediaManager, built with mHandler, carries the
 * stream. A ControlManager sends numbered commands to the device and reports each result through
 * the inner SetDeviceListener, which re-reads devInfo and posts a message. handleMessage turns
 * those messages, and the frame, record and snapshot messages, into view changes. Portrait and
 * landscape each have their own views in one layout, and most update methods touch only the set
 * for the current mScreenOriention. Locations live both as a device bitmask, where bit n-1 stands
 * for location n, and as locationAdapterList, whose final position is treated as the add tile.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tutk.TPNS.AppConfig;
import com.nordavik.Library.cloud.manager.CloudControlManager;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MediaManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.model.LocationInfo;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.AudioDecibelLevel;
import com.nordavik.Library.util.RecordTimer;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.ToastUtils;
import com.nordavik.Library.util.Utils;
import com.nordavik.Library.util.VolumeChangeReceiver;
import com.peltanix.ui.activity.battery.SetCamTxActivity;
import com.peltanix.ui.adapter.LocationAdapter;
import com.peltanix.ui.adapter.SelectDeviceAdapter;
import com.peltanix.ui.adapter.SelectTxDeviceAdapter;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.ui.bean.BindDeviceInfo;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.ui.view.SurfaceMonitor;
import com.peltanix.ui.view.hardware.bgSurface;
import com.peltanix.ui.view.hardware.hwSurface;
import com.peltanix.utils.BatteryUtil;
import com.peltanix.utils.Constants;
import com.peltanix.utils.OrientionChangeListener;
import com.peltanix.utils.PathUtil;
import com.peltanix.utils.RotationObserver;
import com.peltanix.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.zendavel.joylite.R;

public class MediaActivity extends BaseActivity implements View.OnTouchListener, AudioDecibelLevel.DecibelLevelListener, VolumeChangeReceiver.OnVolumeListen, AdapterView.OnItemClickListener {

    /**
     * updateLoadingIndicator schedules MSG_RECV_3S and MSG_RECV_FRAME_ERROR as 5 s watchdogs.
     * MSG_HIDE_LOADDING cancels both and is then posted itself so handleMessage resets
     * reconnectCount.
     */
    private static final int MSG_RECV_FRAME_ERROR = -1234567;
    private static final int MSG_RECV_3S = -12345678;
    private static final int MSG_HIDE_LOADDING = 12345678;

    /**
     * Message ids matched in handleMessage. mHandler is also handed to MediaManager, RecordTimer
     * and RotationObserver, so each id here must stay distinct from every other case label.
     */
    private static final int MSG_RECV_FRAME_START = 4;
    private static final int MSG_RECV_FRAME_STOP = 5;
    private static final int MSG_REFRESH_NETWORK_FLOW = 6;
    private static final int MSG_START_RECORD = 7;
    private static final int MSG_UPDATE_RECORD_TIME = 8;
    private static final int MSG_RECORD_FINISHED = 9;
    private static final int MSG_SNAPSHOT_FINISHED = 16;
    private static final int MSG_SET_RESOLUTION_RESULT = 17;
    private static final int MSG_RECORD_FAIL = 22;
    private static final int MSG_REFRASH_VIDEO = 49;
    private static final int MSG_SET_MOTION_TRACK_FINISH = 65536;
    private static final int MSG_SET_MOTION_TRACK = 65537;
    private static final int MSG_SET_POINT_CRUISE_FINISH = 65538;
    private static final int MSG_SET_APPOINT_CRUISE_FINISH = 65539;
    private static final int MSG_SETLOCATION = 65541;
    private static final int MSG_DELETELOCATION = 65542;
    private static final int MSG_ALLIMPLEMENT = 65543;
    private static final int MSG_SNAPSHOT_FAIL = 65592;
    private static final int MSG_RECORD_FINISHED_FAIL = 65593;
    private static final int MSG_SET_SHOW_RECORD = 65602;
    private static final int MSG_SET_RESOLUTION_FAIL = 65604;
    private static final int MSG_SET_INFRARED_SUCCESS = 65620;
    private static final int MSG_SET_INFRARED_FAIL = 65621;
    private static final int MSG_UPDATE_RESOLUTION = 65639;
    private static final int MSG_REFRESH_DEVICE_INFO = 65648;

    /**
     * Resolution labels used across the class. updateResolution maps the device's resolutionLevel
     * to one of them, switchResolution maps one back to a mode number, and setResolutionIcon picks
     * an icon from one.
     */
    private static final int RESOLUTION_720 = 720;
    private static final int RESOLUTION_1080 = 1080;
    private static final int RESOLUTION_360 = 360;

    /**
     * 音频服务
     */
    private AudioManager audioManager;
    /**
     * 是否录像中
     */
    private boolean isRecording = false;
    /**
     * 是否正在准备录像
     */
    private boolean isRecordPreparing = false;

    /**
     * Plays the shutter sound in capture. It is built in initAction for the running API level and
     * released in onDestroy.
     */
    private SoundPool.Builder soundPoolBuilder;
    private SoundPool soundPool;
    private int cameraClickSoundId;

    /**
     * Started on MSG_START_RECORD and stopped on every finish or failure message, so the clock
     * only runs while a recording is in progress.
     */
    private RecordTimer recordTimer;
    /**
     * Written by every stopRecord call. The finish handlers use it to tell a user stop (stored
     * toast) from a forced one (bad-network toast) and clear it after use.
     */
    private boolean isRecordStopping = false;
    private VolumeChangeReceiver volumeReceiver;
    private AudioDecibelLevel decibelLevel;//音频分贝

    /**
     * MSG_SET_SHOW_RECORD indexes this array with the decibel level minus one, so levels 1 to 7
     * map to the seven icons in order. Level 3, for example, shows the third icon.
     */
    private int[] talkLevelIcons = new int[]{
            R.drawable.icon_talk_level_1,
            R.drawable.icon_talk_level_2,
            R.drawable.icon_talk_level_3,
            R.drawable.icon_talk_level_4,
            R.drawable.icon_talk_level_5,
            R.drawable.icon_talk_level_6,
            R.drawable.icon_talk_level_7};

    private LinearLayout titleBar;
    private LinearLayout panTiltLayout;
    private RelativeLayout locationLayout;
    private LinearLayout bottomMenu;
    private LinearLayout pointCruiseLayout;
    private LinearLayout ptzUpDownLayout;
    private RelativeLayout deleteLayout;
    private RelativeLayout ctrlLayout;
    private ImageView setCamButton;
    private ImageView fullScreenButton;
    private ImageView talkButton;
    private ImageView recordButton;
    private ImageView snapshotButton;
    private ImageView voiceButton;
    private ImageView resolutionButton;
    private ImageView replayButton;
    private ImageView centerButton;
    private ImageView leftButton;
    private ImageView upButton;
    private ImageView rightButton;
    private ImageView downButton;
    private ImageView selectAllButton;
    private ImageView deleteSelectButton;
    private ImageView overImage;
    private ImageView ptzUpDownImage;
    private TextView camNameText;
    private TextView locationEditText;
    private TextView pointTrackingText;
    private TextView ptzUpDownText;
    private ToggleButton motionTrackToggle;
    private RadioGroup modeRadioGroup;
    private RadioButton ctrlRadioButton;
    private RadioButton locationRadioButton;
    private GridView locationGrid;
    private LinearLayout lightLayout;
    private ImageView lightButton;

    private LinearLayout ctrlBarLand;
    private RelativeLayout liveVideoLayout;
    private LinearLayout clockLayout;
    private ProgressBar loadingProgressBar;//连接中进度图标
    private TextView loadingText;
    private FrameLayout newSurfaceLayout;
    private SurfaceMonitor surfaceMonitor;
    private hwSurface hardwareSurface;
    private bgSurface backgroundSurface;
    private ImageView clockIcon;
    private ImageView talkLevelImage;
    private ImageView showLeftImage;
    private ImageView showUpImage;
    private ImageView showRightImage;
    private ImageView showDownImage;
    private TextView networkStateText;
    private TextView clockText;

    /**
     * 横屏的界面
     */
    private RelativeLayout landLayout;
    private RelativeLayout titleBarLand;
    private RelativeLayout panTiltLandLayout;
    private LinearLayout lightLandLayout;
    private ImageView lightLandButton;
    private LinearLayout clockLandLayout;
    private ImageView clockLandIcon;
    private TextView clockLandText;
    private ImageView titleBackLandImage;
    private ImageView ctrlBgLandImage;
    private ImageView talkLandButton;
    private ImageView recordLandButton;
    private ImageView snapshotLandButton;
    private ImageView voiceLandButton;
    private ImageView resolutionLandButton;
    private ImageView replayLandButton;
    private ImageView centerLandButton;
    private ImageView leftLandButton;
    private ImageView upLandButton;
    private ImageView rightLandButton;
    private ImageView downLandButton;
    private TextView camNameLandText;

    private MediaManager mediaManager;
    private ControlManager controlManager;
    private SetDeviceListener deviceListener;

    /**
     * Device state taken from controlManager.prepareDevice(). It is re-read in onResume,
     * switchDevice, network changes and listener callbacks, and most view updates read its flags
     * directly, so it must be set before they run.
     */
    private DevBasicInfo devInfo;
    /**
     * Frame grabbed when the add-location popup opens. The FUNC_ADD callback saves it as the
     * location picture, and MSG_SETLOCATION recycles it 100 ms later.
     */
    Bitmap currentBitmap;

    private View devicePopupView;
    private ListView devicePopupListView;
    private SelectDeviceAdapter deviceAdapter;
    private PerfectPopupWindow devicePopup;

    //电池摄像机
    private PerfectPopupWindow batteryListPopup;
    private View batteryPopupView;
    private SelectTxDeviceAdapter batteryAdapter;
    private ListView batteryListView;
    /**
     * Selected battery sub-camera channel, 0 by default from getParams. Values 1 to 4 make
     * resolution, background, snapshot and command calls use their per-channel variants. Any other
     * value uses the device-wide ones.
     */
    private int batteryChannel;

    private ImageView resolutionOption1;
    private ImageView resolutionOption2;
    /**
     * Resolutions offered by the two entries of the UHD_VGA menu, filled by showResolutionMenu.
     * isResolutionOption1Selected records which entry was tapped, so the listener's case 45 can
     * rebuild the mode that was requested.
     */
    private int resolutionOption1Value;
    private int resolutionOption2Value;
    /**
     * Current resolution label. Only setResolutionIcon writes it, and only when save is true.
     * showResolutionMenu, switchResolution and case 45 read it to decide what to offer and which
     * mode to send.
     */
    private int resolution;
    private boolean isResolutionOption1Selected;

    private String cameraUid = "";
    private ProgressDialog progressDialog;

    private boolean bShowDebugInfo = false;
    private boolean isDeviceShown = false;
    /**
     * Camera position in DeviceManager's list, or -1 when the screen was opened by uid only. With
     * -1 both managers are built from cameraUid instead of an index.
     */
    private int deviceIndex = -1;
    private MyCamera camera;

    /**
     * Gate for the detailed SetDeviceListener callback. Opening the settings screen clears it so
     * results arriving meanwhile are ignored. Any action here that expects a location, track or
     * cruise result sets it again first.
     */
    private boolean shouldRefresh = true;//是否刷新

    /**
     * True between MSG_RECV_FRAME_START and MSG_RECV_FRAME_STOP. It is the enable flag passed to
     * updateButtonStates and updatePtzButtons.
     */
    private boolean isLive = false;
    private PerfectPopupWindow resolutionPopup;
    private ImageView commonLightImage;//普通模式
    private ImageView colorLightImage;//全彩
    private ImageView autoLightImage;
    private PerfectPopupWindow lightPopup;
    private int lightMode;
    /**
     * Set once the first location fetch succeeds. Until then the add tile only shows a retry
     * toast, the centre button stays disabled and the mode switch stays hidden in portrait.
     */
    private boolean hasCruisePoints = false;

    /**
     * Argument for the save command. Index 0 stays 0 and index 1 holds the new location id, which
     * the FUNC_ADD callback reads back to name the picture file.
     */
    private int[] locationResultArray = new int[]{0, 0};
    private List<LocationInfo> locationAdapterList = new ArrayList<>();
    /**
     * Device location ids known here. It is rebuilt from the bitmask on the first fetch and
     * changed on add and delete. The point cruise button needs at least two.
     */
    private List<Integer> locationIds = new ArrayList<>();
    private LocationAdapter locationAdapter;
    private boolean isFirstLocationLoad = true;
    private PerfectPopupWindow addLocationPopup;
    private View addLocationView;
    private EditText locationNameEdit;
    private ImageView currentLocationImage;
    private Button saveLocationButton;
    private ImageView cancelAddLocationButton;
    private boolean isSelectMode = false; //选择模式
    private String capturePathText;
    private OrientionChangeListener orientationListener;
    private RotationObserver rotationObserver;
    private List<LocationInfo> selectedLocations;

    /**
     * Debounce stamp for grid taps outside select mode. A tap within 1000 ms of the previous
     * accepted one is dropped.
     */
    private long lastClickTime = 0;

    /**
     * Checked entries in select mode. It is compared with size - 1, the number of real entries, to
     * drive the select-all icon and isAllSelected.
     */
    private int selectedCount = 0;
    private boolean isAllSelected = false;

    /**
     * Start of the last accepted talk press. A new touch-down within 1000 ms of it does not start
     * talking again.
     */
    private long talkPressTime = 0;
    private long talkPressDownTime = 0;

    /**
     * Touch coordinates shared by handleSurfaceTouch and handleSwipe. In both, a movement above
     * 100 px between down and up counts as a drag or swipe rather than a tap.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    private float touchMoveX = 0;
    private float touchMoveY = 0;
    private boolean isClick = false;
    /**
     * True while a direction button is held. MSG_RECV_FRAME_START then leaves the buttons alone,
     * so a held button is not refreshed under the finger.
     */
    private boolean isPtzPressed = false;

    private boolean isActive = false; //当前是否处于活动状态
    /**
     * Together with isNetworkChanged and isFirstNetworkChange, this lets onResume skip startVideo
     * when a network change has already restarted the stream.
     */
    private boolean videoRestarted = false;
    private boolean isNetworkChanged = false; //网络是否发生了改变
    private boolean isFirstNetworkChange = true;

    /**
     * Chooses the render view, hwSurface or SurfaceMonitor, for the whole session. It is set only
     * in getParams, and only for devType 6.
     */
    private boolean isHardwareSurface = false;
    /**
     * Layout switch between play type 37 and 36 and between showing and hiding the portrait
     * pan-tilt panel. Swipes, rotation, resume and device reloads change it.
     */
    private boolean useHardwareSurface = false;
    /**
     * Restarts done after MSG_RECV_FRAME_ERROR. The fifth failed attempt closes the screen, as
     * does a second MSG_RECV_3S timeout counted in reconnectCount.
     */
    private int frameErrorCount = 0;
    /**
     * MSG_RECV_3S timeouts since frames last arrived. MSG_HIDE_LOADDING resets it to 0.
     */
    private int reconnectCount = 0;

    /**
     * Set when a non-centre direction command went out, so release, rotation or onStop sends the
     * stop command 0 and clears it.
     */
    private boolean ptzCmdSent = false; //发送了云台转动的命令
    /**
     * Cleared on press and set again 1 s after release, or 3 s for the centre button. While it is
     * false, MSG_RECV_FRAME_START keeps the direction buttons disabled.
     */
    private boolean ptzReady = true;

    /**
     * Filled by scanLocationFiles. locatPaths gets each matching picture path. locatTags gets the
     * {...} part of paths that contain one. buildLocationList reads both lists by the same index.
     */
    private List<String> locatTags = new ArrayList<>();
    private List<String> locatPaths = new ArrayList<>();

    /**
     * Only host devices change visibility. Because && binds before ||, the label shows when
     * auto-track is on, or when a run count and saved locations exist and any reported status (not
     * -1) is 1. For example, times 3, locations 5, status 0, auto-track 0 gives GONE. The text is
     * set for every device and names auto-track whenever it is on.
     */
    private void updatePointTrackingView() {
        if (devInfo.isHost) {
            if (devInfo.pTrackStatus == -1) {
                pointTrackingText.setVisibility(devInfo.pTrackTimes != 0 && devInfo.location != 0 || devInfo.autoTrack != 0 ? View.VISIBLE : View.GONE);
            } else {
                pointTrackingText.setVisibility(devInfo.pTrackTimes != 0 && devInfo.location != 0 && devInfo.pTrackStatus == 1 || devInfo.autoTrack != 0 ? View.VISIBLE : View.GONE);
            }
        }
        pointTrackingText.setText(getString(devInfo.autoTrack != 0 ? R.string.list_move_track_is_going : R.string.list_cruise_is_going));
    }

    /**
     * 更新摄像机名称的显示
     */
    private void updateCamName() {
        // For devType 4 the name comes from the saved battery-list entry whose channel matches
        // batteryChannel. If none matches, the device name stays. Only the label for the current
        // orientation changes, so refreshVideoView calls this again after rotation.
        String name = devInfo.devName;
        if (devInfo.devType == 4) {//电池摄像机
            for (BatteryLocalInfo info : BatteryUtil.loadBatteryList(this, cameraUid)) {
                if (info.getChannel() == batteryChannel) {
                    name = info.getDevName();
                }
            }
        }

        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            camNameLandText.setText(name);
        } else {
            camNameText.setText(name);
        }
    }

    /**
     * 根据设备信息更新分辨率图标
     */
    private void updateResolution() {
        // Refreshes devInfo so the flags and level below are current. The label is then stored
        // through setResolutionIcon(save = true).
        DevBasicInfo info = controlManager.prepareDevice();
        devInfo = info;
        int resolutionLevel = info.resolutionLevel;
        // Channels 1 to 4 take the level from the selected sub-camera instead of the device.
        if (batteryChannel > 0 && batteryChannel <= 4) {
            resolutionLevel = info.batteryCamInfo.getResolutionLevel();
        }
        int tmpResolution;
        // The flags are checked in order, and a later matching flag overrides an earlier result.
        // HD_VGA gives 720 below level 3, otherwise 360. No HD_VGA gives 1080. FHD_VGA gives 1080
        // or 360, and FHD_HD gives 1080 or 720, both split at level 3. UHD_VGA maps 1, 4 and 5 to
        // 1080, 720 and 360 and keeps the earlier result for other levels. For example, FHD_HD at
        // level 4 gives 720.
        if (devInfo.isHD_VGA) {
            tmpResolution = (resolutionLevel < 3 ? RESOLUTION_720 : RESOLUTION_360);
        } else {
            tmpResolution = RESOLUTION_1080;
        }
        if (devInfo.isFHD_VGA) {
            tmpResolution = (resolutionLevel < 3 ? RESOLUTION_1080 : RESOLUTION_360);
        }
        if (devInfo.isUHD_VGA) {
            switch (resolutionLevel) {
                case 1:
                    tmpResolution = RESOLUTION_1080;
                    break;
                case 4:
                    tmpResolution = RESOLUTION_720;
                    break;
                case 5:
                    tmpResolution = RESOLUTION_360;
                    break;
                default:
                    break;
            }
        }
        if (devInfo.isFHD_HD) {
            tmpResolution = (resolutionLevel < 3 ? RESOLUTION_1080 : RESOLUTION_720);
        }

        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            setResolutionIcon(resolutionLandButton, tmpResolution, true);
        } else {
            setResolutionIcon(resolutionButton, tmpResolution, true);
        }
    }

    private void showBatteryPopup() {
        // The list is reloaded on every open so renamed or added channels show. The popup and
        // adapter are built once and then reused with the new list.
        List<BatteryLocalInfo> mBatteryList = BatteryUtil.loadBatteryList(this, cameraUid);
        if (batteryListPopup == null) {
            batteryPopupView = LayoutInflater.from(this).inflate(R.layout.popup_select_event_list, null);
            batteryListView = (ListView) batteryPopupView.findViewById(R.id.lv_select_event);
            batteryAdapter = new SelectTxDeviceAdapter(this, R.layout.adapter_select_event_list, mBatteryList);
            batteryListView.setAdapter(batteryAdapter);
            batteryListPopup = new PerfectPopupWindow(batteryPopupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            batteryAdapter.resetDeviceNameList(mBatteryList);
            batteryAdapter.notifyDataSetChanged();
        }

        //选择当前电池摄像机
        batteryAdapter.initSelectState();
        // After initSelectState clears all rows, only the row whose channel equals batteryChannel
        // is checked.
        for (int i = 0; i < mBatteryList.size(); i++) {
            if (mBatteryList.get(i).getChannel() == batteryChannel) {
                batteryAdapter.getIsSelected().put(i, true);
            }
        }
        batteryListPopup.setTouchOutsideDismiss(true);
        View parentView;
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            parentView = findViewById(R.id.top_title_bar_land);
        } else {
            parentView = findViewById(R.id.top_title_bar);
        }
        batteryListPopup.showAsDropDown(parentView);

        // switchBatteryChannel reloads the battery list and looks up the tapped position in it, so
        // it reads the same order this popup shows.
        batteryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchBatteryChannel(position);
                batteryListPopup.dismiss();
            }
        });

        // Dims the window to 60% while the popup is up. The dismiss listener restores full opacity
        // on any kind of dismissal. The other popups use the same pattern.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);

        batteryListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    /**
     * 显示系统UI
     */
    private void showSystemUi() {
        // Both branches set the same visible flag, so the bars return on any API above HONEYCOMB.
        // On HONEYCOMB and below nothing is changed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 弹出确认删除对话框，统计所选位置的二进制位
     */
    private void showDeleteLocationDialog() {
        // Only positions below size - 1 are checked, so the add tile is never collected. The local
        // id list hides the field of the same name, so the field changes only later, in
        // deleteLocations.
        selectedLocations = new ArrayList<>();
        List<Integer> locationIds = new ArrayList<>();
        String title;
        if (isSelectMode) {
            for (int i = 0; i < locationAdapterList.size() - 1; i++) {
                if (locationAdapter.getIsSelected().get(i)) {
                    selectedLocations.add(locationAdapterList.get(i));
                    locationIds.add(locationAdapterList.get(i).getmDevLocation());
                }
            }

            // remainCount is the number of real locations left after deletion. Below 2 the dialog
            // uses the result warning instead of the plain confirmation. For example, 3 saved with
            // 2 checked leaves 1 and shows the warning. Outside select mode the text is empty and
            // the id list stays empty.
            int remainCount = (locationAdapterList.size() - 1) - selectedLocations.size();
            if (remainCount < 2) {
                title = getString(R.string.list_delete_point_result_tips);
            } else {
                title = getString(R.string.list_sure_to_delete_selected_record);
            }
        } else {
            title = "";
        }

        final List<Integer> finalLocationIds = locationIds;
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // shouldRefresh is set before the command so the listener's FUNC_DELETE branch is
                // not skipped. Command 15 gets the bitmask of the chosen ids: ids 1 and 3 give 1 +
                // 4 = 5.
                shouldRefresh = true;
                controlManager.controlFunction(15, encodeLocationBits(finalLocationIds));
                exitSelectMode();
            }
        });
        builder.setNegativeButton(R.string.my_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 灯光按钮放到左下角
     */
    private void updateLightLayoutPosition() {
        // Pins the light bar to the parent's bottom-left with 20 px padding on the left and
        // bottom. Only the layout for the current orientation gets the new params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
            lightLayout.setPadding(20, 0, 0, 20);
            lightLayout.setLayoutParams(params);
        } else {
            lightLandLayout.setPadding(20, 0, 0, 20);
            lightLandLayout.setLayoutParams(params);
        }
    }

    /**
     * 显示灯光模式菜单
     */
    private void showLightPopup() {
        // Measuring with UNSPECIFIED specs gives the content a size before its first show.
        if (!lightPopup.isShowing()) {
            View contentView = lightPopup.getContentView();
            contentView.getLocationOnScreen(new int[2]);
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int[] location = new int[2];
            // The popup is as tall as the light button and placed just right of it. Gravity 0
            // makes the x and y values absolute screen coordinates taken from the button.
            if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
                lightPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                lightPopup.setHeight(lightButton.getHeight());
                int offsetx = lightButton.getWidth();
                lightButton.getLocationOnScreen(location);
                lightPopup.showAtLocation(lightButton, 0, location[0] + offsetx, location[1]);
            } else {
                lightPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                lightPopup.setHeight(lightLandButton.getHeight());
                int offsetx = lightLandButton.getWidth();
                lightLandButton.getLocationOnScreen(location);
                lightPopup.showAtLocation(lightLandButton, 0, location[0] + offsetx, location[1]);
            }
        }

        // The window is dimmed even when the popup was already showing, and the dismiss listener
        // is re-attached.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);

        lightPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    private void showFixedCruiseTip() {
        // Shown when point cruise is tapped with fewer than two locations. OK only dismisses.
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(R.string.list_fixed_cruise_need_points);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void showResolutionPopup() {
        int screenWidth = ScreenUtils.getScreenRealMetrics(this).widthPixels;
        ScreenUtils.getScreenWidth(this);

        if (resolutionPopup.isShowing()) {
            return;
        }

        View contentView = resolutionPopup.getContentView();
        contentView.getLocationOnScreen(new int[2]);
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The offsets put the popup right above the button. With a 60 px button, one option is 60
        // px tall and shifted up 120 px from the button's bottom edge, so it ends at the button's
        // top. Two options are 120 px tall and shifted up 180 px. devType 6 gets the two-option
        // size.
        if (devInfo.devType != 6) {
            if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                resolutionPopup.setWidth(resolutionButton.getWidth());
                resolutionPopup.setHeight(resolutionButton.getHeight());
                int yOffset = resolutionPopup.getHeight();
                resolutionPopup.showAsDropDown(resolutionButton, 0, -2 * yOffset);
            } else {
                resolutionPopup.setWidth(resolutionLandButton.getWidth());
                resolutionPopup.setHeight(resolutionLandButton.getHeight());
                int yOffset = resolutionPopup.getHeight();
                resolutionPopup.showAsDropDown(resolutionLandButton, 0, -2 * yOffset);
            }
        } else {//两个选项的菜单
            if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
                resolutionPopup.setWidth(resolutionButton.getWidth());
                resolutionPopup.setHeight(resolutionButton.getHeight() * 2);
                int yOffset = resolutionPopup.getHeight();
                resolutionPopup.showAsDropDown(resolutionButton, 0, -3 * yOffset / 2);
            } else {
                resolutionPopup.setWidth(resolutionLandButton.getWidth());
                resolutionPopup.setHeight(resolutionLandButton.getHeight() * 2);
                int yOffset = resolutionPopup.getHeight();
                resolutionPopup.showAsDropDown(resolutionLandButton, 0, -3 * yOffset / 2);
            }
        }
    }

    /**
     * 进入选择模式
     */
    private void deleteLayoutShow() {
        // The delete bar opens with its button state already matching selectedCount.
        updateDeleteButton();
        deleteLayout.setVisibility(View.VISIBLE);
    }

    private void showDevicePopup() {
        // Name and uid pairs are rebuilt in DeviceManager order on every open, so a row's position
        // equals the device index that switchCamera expects.
        List<BindDeviceInfo> deviceNameList = new ArrayList<>();
        List<MyCamera> cameraList = DeviceManager.getDeviceManager().getDevices();
        deviceNameList.clear();

        for (int i = 0; i < cameraList.size(); i++) {
            BindDeviceInfo hInfo = new BindDeviceInfo(cameraList.get(i).getDeviceName(), cameraList.get(i).getUID());
            deviceNameList.add(hInfo);
        }

        if (devicePopup == null) {
            devicePopupView = LayoutInflater.from(this).inflate(R.layout.popup_select_event_list, null);
            devicePopupListView = (ListView) devicePopupView.findViewById(R.id.lv_select_event);
            deviceAdapter = new SelectDeviceAdapter(this, R.layout.adapter_select_event_list, deviceNameList);
            devicePopupListView.setAdapter(deviceAdapter);

            devicePopup = new PerfectPopupWindow(devicePopupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            deviceAdapter.resetDeviceNameList(deviceNameList);
            deviceAdapter.notifyDataSetChanged();
        }
        deviceAdapter.initSelectState();
        // The current camera's row is checked by deviceIndex, which matches row order because the
        // list follows DeviceManager.
        deviceAdapter.getIsSelected().put(deviceIndex, true);

        devicePopup.setTouchOutsideDismiss(true);
        View parentView;
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            parentView = findViewById(R.id.top_title_bar_land);
        } else {
            parentView = findViewById(R.id.top_title_bar);
        }
        devicePopup.showAsDropDown(parentView);

        devicePopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchCamera(position);
                devicePopup.dismiss();
            }
        });

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);

        devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    /**
     * 电池摄像机休眠提示，确认后保存预览图并退出
     */
    private void showSleepDialog() {
        // The dialog cannot be cancelled, so confirming is the only way out. With storage
        // permission, the last frame is saved as the preview, plus a per-channel copy for devType
        // 4. The screen finishes either way.
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(R.string.media_tx_has_been_sleep);
        builder.setPositiveButton(R.string.setting_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String mDstTempFile = PathUtil.getSnapshotPath(MediaActivity.this, devInfo.uid);
                    if (mDstTempFile != null && !mDstTempFile.equals("")) {
                        mediaManager.savePreviewBmp(mDstTempFile);
                    }
                    if (devInfo.devType == 4) {
                        String channelTempFile = PathUtil.getSnapshotPath(MediaActivity.this, devInfo.uid, batteryChannel);
                        if (channelTempFile != null && !channelTempFile.equals("")) {
                            mediaManager.savePreviewBmp(channelTempFile);
                        }
                    }
                } else {
                    ToastUtils.showShort(MediaActivity.this, R.string.addcamera_to_open_storage_author_title);
                }
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 关闭视频
     */
    private void stopVideo() {
        // mediaManager is null after onDestroy or a switch to MediaM301Activity, so the call is
        // skipped then.
        if (mediaManager != null) {
            mediaManager.stopVideo();
        }
    }

    /**
     * Play type 37 applies only to host devType 1 while useHardwareSurface is on, and 36
     * otherwise. updateVideoLayout gives 37 a fixed 16:9 box in portrait. The active view gets the
     * play type and the default-camera background keyed by uid, and also by channel for channels 1
     * to 4.
     */
    private void refreshVideoView() {
        int playType;
        if (devInfo.devType == 1 && devInfo.isHost && useHardwareSurface) {
            playType = 37;
        } else {
            playType = 36;
        }

        updateVideoLayout(playType);
        if (isHardwareSurface) {
            hardwareSurface.setPlayType(playType);
            if (batteryChannel > 0 && batteryChannel <= 4) {
                backgroundSurface.setSurfaceBackground(devInfo.uid, R.drawable.my_camera_default, batteryChannel);
            } else {
                backgroundSurface.setSurfaceBackground(devInfo.uid, R.drawable.my_camera_default);
            }
            updateHardwareSurfaceSize();
        } else {
            surfaceMonitor.setPlayType(playType);
            if (batteryChannel > 0 && batteryChannel <= 4) {
                surfaceMonitor.setSurfaceBackground(devInfo.uid, R.drawable.my_camera_default, batteryChannel);
            } else {
                surfaceMonitor.setSurfaceBackground(devInfo.uid, R.drawable.my_camera_default);
            }
        }
        updateCamName();
    }

    /**
     * 启动视频
     */
    private void startVideo() {
        // The stream goes to whichever view isHardwareSurface selected. The hardware surface is
        // handed mHandler before starting.
        if (isHardwareSurface) {
            hardwareSurface.setHandler(mHandler);
            mediaManager.startVideo(hardwareSurface);
        } else {
            mediaManager.startVideo(surfaceMonitor);
        }
    }

    private void updateDeleteButton() {
        // Delete is enabled only while at least one location is checked.
        if (selectedCount == 0) {
            deleteSelectButton.setEnabled(false);
        } else {
            deleteSelectButton.setEnabled(true);
        }
    }

    /**
     * 处理方向控制，包括状态图标和转动命令
     */
    public void controlPTZ(int action, ImageView bgImage, ImageView showImage, final int ptzType) {
        // onTouch wires ptzType as 1 left, 2 up, 3 right, 4 down and 5 centre. On press the other
        // buttons are disabled and the command is sent. Only types 1 to 4 set ptzCmdSent, so only
        // they need a stop command.
        boolean isLand = mScreenOriention == Configuration.ORIENTATION_LANDSCAPE;
        if (action == MotionEvent.ACTION_DOWN) {
            isPtzPressed = true;
            ptzReady = false;
            if (isLand) {
                ctrlBgLandImage.setPressed(true);
            }
            bgImage.setPressed(true);
            if (showImage != null) {
                showImage.setVisibility(View.VISIBLE);//显示转动方向
            }

            updateButtonStates(false);
            mediaManager.ctrlPTZCmd(ptzType);

            if (ptzType != 5) {
                ptzCmdSent = true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            isPtzPressed = false;
            if (isLand) {
                ctrlBgLandImage.setPressed(false);
            }

            bgImage.setPressed(false);
            if (showImage != null) {
                showImage.setVisibility(View.GONE);
            }
            updateButtonStates(isLive);
            // Only host devType 1 sends stop command 0 on release. For other devices ptzCmdSent
            // stays set until onStop sends it.
            if (devInfo.isHost && devInfo.devType == 1 && ptzCmdSent) {
                ptzCmdSent = false;
                mediaManager.ctrlPTZCmd(0);
            }

            // ptzReady returns after 1 s, or after 3 s for the centre button, which then also
            // sends command 26. onResume and switchDevice send command 26 to devType 1 as well.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptzReady = true;
                    if (ptzType == 5) {
                        controlManager.controlFunction(26, "");
                    }
                }
            }, ptzType == 5 ? 3000 : 1000);
        }
    }

    /**
     * Binds both orientation layouts, which share one view tree and differ only in visibility.
     * isHardwareSurface chooses which video view is visible, so getParams must have set it first.
     * Touch-driven views get this as touch listener and tapped views as click listener. It ends by
     * applying the orientation layout and the disabled state that isLive false gives.
     */
    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this); //标题栏

        titleBar = (LinearLayout) findViewById(R.id.top_title_bar);
        panTiltLayout = (LinearLayout) findViewById(R.id.ly_pan_tilt_ctrl);
        locationLayout = (RelativeLayout) findViewById(R.id.ly_location);
        bottomMenu = (LinearLayout) findViewById(R.id.ly_bottom_menu);
        pointCruiseLayout = (LinearLayout) findViewById(R.id.ly_point_cruise);
        ptzUpDownLayout = (LinearLayout) findViewById(R.id.ly_ptz_up_down);
        deleteLayout = (RelativeLayout) findViewById(R.id.rl_delete);
        ctrlLayout = (RelativeLayout) findViewById(R.id.rl_ctrl);

        setCamButton = (ImageView) findViewById(R.id.img_set_cam);
        fullScreenButton = (ImageView) findViewById(R.id.img_full_screen);
        talkButton = (ImageView) findViewById(R.id.img_ctrl_talk);
        recordButton = (ImageView) findViewById(R.id.img_ctrl_record);
        snapshotButton = (ImageView) findViewById(R.id.img_ctrl_snapshot);
        voiceButton = (ImageView) findViewById(R.id.img_ctrl_voice);
        resolutionButton = (ImageView) findViewById(R.id.img_ctrl_resolution);
        replayButton = (ImageView) findViewById(R.id.img_ctrl_replay);
        centerButton = (ImageView) findViewById(R.id.img_ctrl_center);
        leftButton = (ImageView) findViewById(R.id.img_ctrl_left);
        upButton = (ImageView) findViewById(R.id.img_ctrl_up);
        rightButton = (ImageView) findViewById(R.id.img_ctrl_right);
        downButton = (ImageView) findViewById(R.id.img_ctrl_down);
        selectAllButton = (ImageView) findViewById(R.id.img_select_all);
        deleteSelectButton = (ImageView) findViewById(R.id.img_delete_select);
        overImage = (ImageView) findViewById(R.id.img_over);
        ptzUpDownImage = (ImageView) findViewById(R.id.img_ptz_up_down);//操作滑动条图标

        TextView locationHintText = (TextView) findViewById(R.id.txt_location_hint);
        camNameText = (TextView) findViewById(R.id.txt_cam_name);
        locationEditText = (TextView) findViewById(R.id.txt_location_edit);
        pointTrackingText = (TextView) findViewById(R.id.text_point_tracking);
        ptzUpDownText = (TextView) findViewById(R.id.text_ptz_up_down);//操作滑动条文字
        motionTrackToggle = (ToggleButton) findViewById(R.id.toggle_btn_motion_track);
        modeRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
        ctrlRadioButton = (RadioButton) findViewById(R.id.radio_btn_ctrl);
        locationRadioButton = (RadioButton) findViewById(R.id.radio_btn_location);
        locationGrid = (GridView) findViewById(R.id.gv_location);
        lightLayout = (LinearLayout) findViewById(R.id.ly_ctrl_light);
        lightButton = (ImageView) findViewById(R.id.img_ctrl_light);

        //横屏布局
        landLayout = (RelativeLayout) findViewById(R.id.land_xml);
        titleBarLand = (RelativeLayout) findViewById(R.id.top_title_bar_land);//标题栏
        panTiltLandLayout = (RelativeLayout) findViewById(R.id.rl_ctrl_pan_tilt_land);//操作板
        ctrlBarLand = (LinearLayout) findViewById(R.id.ly_ctrl_bar_land);//功能调整
        clockLandLayout = (LinearLayout) findViewById(R.id.ly_clock_land);//时间布局
        clockLandIcon = (ImageView) findViewById(R.id.img_clock_icon_land); //时间图标
        clockLandText = (TextView) findViewById(R.id.text_clock_num_land);//时间文字
        titleBackLandImage = (ImageView) findViewById(R.id.img_title_back_land);//返回图标
        ctrlBgLandImage = (ImageView) findViewById(R.id.img_ctrl_bg_land);//操作板背景

        talkLandButton = (ImageView) findViewById(R.id.img_ctrl_talk_land);
        recordLandButton = (ImageView) findViewById(R.id.img_ctrl_record_land);
        snapshotLandButton = (ImageView) findViewById(R.id.img_ctrl_snapshot_land);
        voiceLandButton = (ImageView) findViewById(R.id.img_ctrl_voice_land);
        resolutionLandButton = (ImageView) findViewById(R.id.img_ctrl_resolution_land);
        replayLandButton = (ImageView) findViewById(R.id.img_ctrl_replay_land);
        centerLandButton = (ImageView) findViewById(R.id.img_ctrl_center_land);
        leftLandButton = (ImageView) findViewById(R.id.img_ctrl_left_land);
        upLandButton = (ImageView) findViewById(R.id.img_ctrl_up_land);
        rightLandButton = (ImageView) findViewById(R.id.img_ctrl_right_land);
        downLandButton = (ImageView) findViewById(R.id.img_ctrl_down_land);
        camNameLandText = (TextView) findViewById(R.id.txt_cam_name_land);
        lightLandLayout = (LinearLayout) findViewById(R.id.ly_ctrl_light_land);//灯光
        lightLandButton = (ImageView) findViewById(R.id.img_ctrl_light_land);

        //直播
        liveVideoLayout = (RelativeLayout) findViewById(R.id.rl_live_video);
        RelativeLayout liveVideoL = (RelativeLayout) findViewById(R.id.rl_live_video_label_view);
        clockLayout = (LinearLayout) findViewById(R.id.ly_clock); //时间布局
        loadingProgressBar = (ProgressBar) findViewById(R.id.pb_wait_video);//等待连接时的进度指示器
        hardwareSurface = (hwSurface) findViewById(R.id.hardwareSurfaceMonitor);
        backgroundSurface = (bgSurface) findViewById(R.id.backgroundSurfaceView);
        newSurfaceLayout = (FrameLayout) findViewById(R.id.new_surface_layout);
        surfaceMonitor = (SurfaceMonitor) findViewById(R.id.surface_monitor);

        if (isHardwareSurface) {
            surfaceMonitor.setVisibility(View.GONE);
            newSurfaceLayout.setVisibility(View.VISIBLE);
            // From API 26 the hardware SurfaceView is ordered above the window and marked as a
            // media overlay, so it draws over other content.
            if (Build.VERSION.SDK_INT >= 26) {
                hardwareSurface.setZOrderOnTop(true);
                hardwareSurface.setZOrderMediaOverlay(true);
            }
        } else {
            newSurfaceLayout.setVisibility(View.GONE);
            surfaceMonitor.setVisibility(View.VISIBLE);
        }
        clockIcon = (ImageView) findViewById(R.id.img_clock_icon);//时钟图标
        talkLevelImage = (ImageView) findViewById(R.id.img_show_talk_level);//音频显示

        ImageView batteryImg = (ImageView) findViewById(R.id.img_battery_level);//电池图标

        //上下左右操作指示
        showLeftImage = (ImageView) findViewById(R.id.img_show_left);
        showUpImage = (ImageView) findViewById(R.id.img_show_up);
        showRightImage = (ImageView) findViewById(R.id.img_show_right);
        showDownImage = (ImageView) findViewById(R.id.img_show_down);
        networkStateText = (TextView) findViewById(R.id.txt_network_state);//网络状态
        clockText = (TextView) findViewById(R.id.txt_clock_num);//录像时间
        loadingText = (TextView) findViewById(R.id.tv_loading);

        //视频相应点击事件
        surfaceMonitor.setOnTouchListener(this);
        backgroundSurface.setOnTouchListener(this);
        hardwareSurface.setOnTouchListener(this);

        talkLandButton.setOnTouchListener(this); //对讲点击事件

        ptzUpDownLayout.setOnTouchListener(this);
        panTiltLandLayout.setOnTouchListener(this);

        leftLandButton.setOnTouchListener(this);
        upLandButton.setOnTouchListener(this);
        rightLandButton.setOnTouchListener(this);
        downLandButton.setOnTouchListener(this);
        centerLandButton.setOnTouchListener(this);

        fullScreenButton.setOnClickListener(this);
        titleBackLandImage.setOnClickListener(this);
        recordLandButton.setOnClickListener(this);
        snapshotLandButton.setOnClickListener(this);
        voiceLandButton.setOnClickListener(this);
        resolutionLandButton.setOnClickListener(this);
        replayLandButton.setOnClickListener(this);
        camNameLandText.setOnClickListener(this);
        lightLandButton.setOnClickListener(this);

        pointCruiseLayout.setOnClickListener(this);
        locationGrid.setOnItemClickListener(this);

        talkButton.setOnTouchListener(this); //对讲
        leftButton.setOnTouchListener(this);
        upButton.setOnTouchListener(this);
        rightButton.setOnTouchListener(this);
        downButton.setOnTouchListener(this);
        centerButton.setOnTouchListener(this);

        overImage.setOnTouchListener(this);

        setCamButton.setOnClickListener(this);
        ctrlRadioButton.setOnClickListener(this); //控制按钮
        locationRadioButton.setOnClickListener(this);

        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        camNameText.setOnClickListener(this);
        locationEditText.setOnClickListener(this);
        motionTrackToggle.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteSelectButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);

        updateOrientationViews();
        updateButtonStates(isLive);
        updatePtzButtons(isLive);
    }

    @Override
    public void getDecibelLevel(int dB) {
        // The level is forwarded through mHandler, and MSG_SET_SHOW_RECORD picks the icon in
        // handleMessage.
        Message message = mHandler.obtainMessage(MSG_SET_SHOW_RECORD);
        message.obj = dB;
        mHandler.sendMessage(message);
    }

    @Override
    public void getParams(Bundle bundle) {
        // Reads the launch bundle and builds both managers. initAction and onResume rely on
        // controlManager, mediaManager and devInfo set here.
        if (bundle == null)
            return;
        deviceIndex = bundle.getInt("index", -1);
        batteryChannel = bundle.getInt("battery_cam_channel", 0);
        bundle.getInt("BATTERY_LEVEL", 0);
        bundle.getInt("SUPPLY_TYPE", 1);

        // Cleared for the lifetime of this screen and set back to true in onDestroy.
        Constants.enableCall = false;
        cameraUid = bundle.getString("cam_uid", "");

        createControlManager(deviceIndex);
        devInfo = controlManager.prepareDevice();

        // isHardwareSurface is decided before createMediaManager because the MediaManager is
        // constructed with it.
        if (devInfo.devType == 6) {
            if (isDeviceShown) {
                isHardwareSurface = true;
            } else {
                isHardwareSurface = false;
            }
        }

        // When opened by index only, the uid falls back to the device's own. Battery-list, camera,
        // preference and cloud lookups need it.
        if (cameraUid.equals("")) {
            cameraUid = devInfo.uid;
        }

        createMediaManager(deviceIndex);
        setKeepOn(true);
        setScreenRoate(true);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // Fires 5 s after updateLoadingIndicator armed it. The second timeout in a row, or
            // five used restarts, closes the screen. The first timeout only raises reconnectCount
            // to 1, and arriving frames reset it through MSG_HIDE_LOADDING.
            case MSG_RECV_3S:
                if (++reconnectCount >= 2 || frameErrorCount >= 5) {
                    ToastUtils.showShort(this, R.string.media_video_frame_exception);
                    mHandler.removeMessages(MSG_RECV_FRAME_ERROR);
                    onBackPressed();
                }
                break;

            case MSG_RECV_FRAME_ERROR:
                // Restarts the stream, except for devType 4, and reschedules itself every 5 s.
                // After attempts at 5, 10, 15, 20 and 25 s the count is 5, and the next firing
                // closes the screen. Frames arriving cancel the chain through MSG_HIDE_LOADDING.
                if (frameErrorCount < 5) { //尝试5次
                    if (devInfo.devType != 4) {
                        stopVideo();
                        startVideo();
                    }
                    frameErrorCount++;
                    mHandler.sendEmptyMessageDelayed(MSG_RECV_FRAME_ERROR, 5000);
                } else {
                    ToastUtils.showShort(this, R.string.media_video_frame_exception);
                    mHandler.removeMessages(MSG_RECV_FRAME_ERROR);
                    onBackPressed();
                }
                break;

            case MSG_RECV_FRAME_START:  //开始接收视频帧
                isLive = true;
                loadingProgressBar.setVisibility(View.GONE);
                // While a direction is held the buttons stay as they are. The direction buttons
                // stay off until ptzReady returns after the release delay.
                if (!isPtzPressed) {
                    updateButtonStates(isLive);
                    updatePtzButtons(ptzReady ? isLive : false);
                }
                setMute(false);
                // Hiding the loading text also removes both watchdogs.
                updateLoadingIndicator(MSG_HIDE_LOADDING);
                break;

            case MSG_RECV_FRAME_STOP: //停止接收视频帧
                isLive = false;
                loadingProgressBar.setVisibility(View.VISIBLE);
                // Watchdogs are re-armed only in the foreground, since onStop clears isActive
                // before stopping the video.
                if (isActive) {
                    updateLoadingIndicator(MSG_RECV_3S);
                }
                // Recording stops as a forced stop, so its finish toast names the network. Audio
                // and talk also stop, and every control returns to its unpressed, disabled state.
                stopRecord(false);
                setMute(true);
                setTalking(false);
                resetControls();
                updateButtonStates(isLive);
                updatePtzButtons(isLive);
                break;

            case MSG_REFRESH_NETWORK_FLOW: //刷新网络流量
                String debugInfo = "";
                // msg.obj is the throughput in KB. With bShowDebugInfo the session mode (0 P2P, 1
                // relay, 2 LAN) and both NAT types are added.
                if (bShowDebugInfo) {
                    int sessionType = camera.getSessionMode();
                    String camTypeStr;
                    switch (sessionType) {
                        case 0:
                            camTypeStr = "P2P";
                            break;
                        case 1:
                            camTypeStr = "Relay";
                            break;
                        case 2:
                            camTypeStr = "Lan";
                            break;
                        default:
                            camTypeStr = "none";
                            break;
                    }

                    debugInfo = " 【" + camTypeStr + "】" + " 【LocalNat:" + camera.getLocalNatType() + "    RemoteNat:"
                            + camera.getRemoteNatType() + "】";
                }

                String flowStr = msg.obj + "KB" + debugInfo;

                // On the hardware surface the text gets a space on each side.
                if (isHardwareSurface) {
                    flowStr = " " + flowStr + " ";
                }
                networkStateText.setText(flowStr);
                break;

            case MSG_START_RECORD: //开启录像
                // The clock starts at 0 only once recording has begun. Before that,
                // showRecordPreparing shows the preparing text.
                recordTimer.startRecordTimer();
                clockText.setText(Utils.intToDate(0));
                clockLandText.setText(Utils.intToDate(0));
                isRecording = true;
                isRecordPreparing = false;
                break;

            case MSG_UPDATE_RECORD_TIME: //更新录像时间
                // msg.obj carries the elapsed value as text. Each update flips both clock icons'
                // visibility, which makes them blink.
                clockText.setText(Utils.intToDate(Integer.parseInt(msg.obj.toString())).toString());
                clockLandText.setText(Utils.intToDate(Integer.parseInt(msg.obj.toString())).toString());
                clockIcon.setVisibility(clockIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                int landIconVisible = clockLandIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
                clockLandIcon.setVisibility(landIconVisible); //录像时闪烁
                break;

            case MSG_RECORD_FINISHED: //录像完成
                // The toast is shown only if recording had actually started. isRecordStopping
                // tells a user stop from a forced one and is cleared once read. Both state flags
                // then reset and the button follows.
                if (isRecording) {
                    if (isRecordStopping) {//由用户触发
                        ToastUtils.showShort(this, R.string.list_videos_stored);
                        isRecordStopping = false;
                    } else {//其它原因触发
                        ToastUtils.showShort(this, R.string.list_videos_stored_by_bad_network);
                    }
                }
                recordTimer.stopRecordTimer();
                clockText.setText(""); //录像停止
                clockLandText.setText("");
                isRecording = false;
                isRecordPreparing = false;
                updateRecordState(isRecording || isRecordPreparing);
                break;

            case MSG_SNAPSHOT_FINISHED:
                ToastUtils.showShort(this, R.string.list_the_snapshot_has_been_stored);//保存成功
                snapshotButton.setEnabled(true);
                break;

            case MSG_SET_RESOLUTION_RESULT:
                // Cancels the 30 s timeout armed by setResolution. A value of -1 leaves the icon
                // and stored resolution as they were.
                dismissProgress();
                mHandler.removeMessages(MSG_SET_RESOLUTION_FAIL);
                int newResolution = Integer.parseInt(msg.obj.toString());
                if (newResolution == -1) {
                    break;
                }
                if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
                    setResolutionIcon(resolutionLandButton, newResolution, true);
                    break;
                }
                setResolutionIcon(resolutionButton, newResolution, true);
                break;

            case MSG_RECORD_FAIL:
                // A failed start resets the same state as a finish, with its own toast and without
                // checking isRecording.
                ToastUtils.showShort(this, R.string.addcamera_fail_recording_video);
                recordTimer.stopRecordTimer();
                clockText.setText("");
                clockLandText.setText("");
                isRecording = false;
                isRecordPreparing = false;
                updateRecordState(isRecording || isRecordPreparing);
                break;

            case MSG_REFRASH_VIDEO:
                // Only the hardware surface is refreshed for this message.
                if (isHardwareSurface) {
                    refreshHardwareSurface();
                }
                break;

            case MSG_SET_MOTION_TRACK_FINISH: //设置移动追踪完成
                // The toggle follows devInfo.autoTrack, which the listener re-read before posting.
                motionTrackToggle.setChecked(devInfo.autoTrack != 0);
                updatePointTrackingView();
                break;

            case MSG_SET_MOTION_TRACK://设置移动追踪
                // Posted after a successful set. The toast and toggle follow the refreshed
                // autoTrack, and that state is then passed to adjustParameter with id 16.
                ToastUtils.showShort(this, devInfo.autoTrack != 0 ? R.string.list_open_move_track : R.string.list_close_move_track);
                motionTrackToggle.setChecked(devInfo.autoTrack != 0);
                controlManager.adjustParameter(16, motionTrackToggle.isChecked());
                updatePointTrackingView();
                break;

            case MSG_SET_POINT_CRUISE_FINISH:
                // Leaves select mode. The overlay shows when locations and a run count exist and,
                // if a status is reported (not -1), that status is 1. The same rule is used for
                // the next case and for MSG_ALLIMPLEMENT.
                exitSelectMode();
                if (devInfo.pTrackStatus == -1) {
                    overImage.setVisibility(devInfo.location != 0 && devInfo.pTrackTimes != 0 ? View.VISIBLE : View.GONE);
                } else {
                    overImage.setVisibility(devInfo.pTrackStatus == 1 && devInfo.location != 0 && devInfo.pTrackTimes != 0 ? View.VISIBLE : View.GONE);
                }
                updatePointTrackingView();
                break;

            case MSG_SET_APPOINT_CRUISE_FINISH:
                exitSelectMode();
                if (devInfo.pTrackStatus == -1) {
                    overImage.setVisibility(devInfo.location != 0 && devInfo.pTrackTimes != 0 ? View.VISIBLE : View.GONE);
                } else {
                    overImage.setVisibility(devInfo.pTrackStatus == 1 && devInfo.location != 0 && devInfo.pTrackTimes != 0 ? View.VISIBLE : View.GONE);
                }
                updatePointTrackingView();
                break;

            case MSG_SETLOCATION: //添加点位
                // The listener has already inserted the new entry, so the grid is re-attached and
                // its selection cleared. The edit link shows once at least one real entry exists
                // (size - 1 > 0). The frame is recycled 100 ms later, after the listener has
                // stored it.
                locationAdapter.setLocationInfoList(locationAdapterList);
                locationGrid.setAdapter(locationAdapter);
                locationAdapter.initSelectState();
                locationAdapter.notifyDataSetChanged();
                locationEditText.setVisibility(locationAdapterList.size() - 1 > 0 ? View.VISIBLE : View.INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentBitmap != null && !currentBitmap.isRecycled()) {
                            currentBitmap.recycle();
                        }

                        currentBitmap = null;
                        System.gc();
                    }
                }, 100);

                ToastUtils.showShort(this, R.string.list_save_point_success);
                break;

            case MSG_DELETELOCATION: //删除完成
                // deleteLocations has already removed the entries. With fewer than two real
                // locations left, command 17 is sent with an empty argument.
                locationAdapter.setLocationInfoList(locationAdapterList);
                locationGrid.setAdapter(locationAdapter);

                if (locationAdapterList.size() - 1 < 2) {
                    controlManager.controlFunction(17, "");
                }
                locationEditText.setVisibility(locationAdapterList.size() - 1 > 0 ? View.VISIBLE : View.INVISIBLE);

                ToastUtils.showShort(this, R.string.list_delete_success);
                break;

            case MSG_ALLIMPLEMENT: //点位加载完成
                // The first fetch is done: the grid is attached, the mode switch appears and
                // select mode is reset. The centre buttons follow isLive here. hasCruisePoints is
                // already true at this point, so updatePtzButtons would agree.
                locationAdapter.setLocationInfoList(locationAdapterList);
                setLocationAdapter();
                exitSelectMode();
                if (devInfo.pTrackStatus == -1) {
                    overImage.setVisibility(devInfo.location != 0 && devInfo.pTrackTimes != 0 ? View.VISIBLE : View.GONE);
                } else {
                    overImage.setVisibility(devInfo.pTrackStatus == 1 && devInfo.location != 0 && devInfo.pTrackTimes != 0 ? View.VISIBLE : View.GONE);
                }
                updatePointTrackingView();
                locationEditText.setVisibility(locationAdapterList.size() - 1 > 0 ? View.VISIBLE : View.INVISIBLE);
                modeRadioGroup.setVisibility(View.VISIBLE);
                centerButton.setEnabled(isLive);
                centerButton.setImageAlpha(isLive ? 255 : 100);
                centerLandButton.setEnabled(isLive);
                centerLandButton.setImageAlpha(isLive ? 255 : 100);
                break;

            case MSG_SNAPSHOT_FAIL: //保存失败
                ToastUtils.showShort(this, R.string.snapshot_has_been_stored_failed);
                snapshotButton.setEnabled(true);
                break;

            case MSG_RECORD_FINISHED_FAIL: //录像完成时失败
                if (isRecording) {
                    if (isRecordStopping) {
                        ToastUtils.showShort(this, R.string.list_videos_stored_failed);
                        isRecordStopping = false;
                    } else {
                        ToastUtils.showShort(this, R.string.list_videos_stored_by_bad_network);
                    }
                }

                recordTimer.stopRecordTimer();
                clockText.setText("");
                clockLandText.setText("");
                isRecording = false;
                isRecordPreparing = false;
                updateRecordState(isRecording || isRecordPreparing);
                break;

            case MSG_SET_SHOW_RECORD: //显示对讲音量
                // msg.obj is the decibel level from getDecibelLevel. Levels 1 to 7 index the seven
                // icons.
                talkLevelImage.setImageResource(talkLevelIcons[(Integer) msg.obj - 1]);
                break;

            case MSG_SET_RESOLUTION_FAIL: //设置超时
                // No result arrived within 30 s of setResolution. The dialog closes and the icon
                // keeps its old value.
                mHandler.removeMessages(MSG_SET_RESOLUTION_FAIL);
                dismissProgress();
                ToastUtils.showShort(this, getString(R.string.setting_set_fail));
                break;

            case MSG_SET_INFRARED_SUCCESS:
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;

            case MSG_SET_INFRARED_FAIL:
                // On failure the light popup's selection rolls back to the device's stored
                // infrared mode.
                updateLightMode(devInfo.infraredMode);
                break;

            case MSG_UPDATE_RESOLUTION:
                // Posted for command 31's reply and recomputes the current resolution from the
                // device.
                updateResolution();
                break;

            case MSG_REFRESH_DEVICE_INFO:
                // Posted for command 46. When the reported sub-camera is the one on screen,
                // recording and video stop, isActive is cleared so no watchdog restarts, and the
                // dialog from showSleepDialog takes over.
                devInfo = controlManager.prepareDevice();
                if (batteryChannel == devInfo.batteryCamInfo.getiChannel()) {
                    stopRecord(true);
                    stopVideo();
                    isActive = false;
                    showSleepDialog();
                }
                break;

            case MSG_HIDE_LOADDING:
                // Frames are arriving again, so the next MSG_RECV_3S counts as a first timeout.
                reconnectCount = 0;
                break;

            default:
                break;
        }
    }

    @Override
    protected void initAction() {
        // The rotation observer and record timer share mHandler with the media callbacks.
        orientationListener = new OrientionChangeListener(this);

        rotationObserver = new RotationObserver(this, mHandler, orientationListener);
        recordTimer = new RecordTimer(mHandler);

        // API 21 and above use SoundPool.Builder with media usage. Older versions use the
        // constructor on STREAM_MUSIC. Both allow 5 streams.
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            soundPoolBuilder = builder;
            builder.setMaxStreams(5);
            AudioAttributes attrBuilder = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).build();
            soundPoolBuilder.setAudioAttributes(attrBuilder);
            soundPool = soundPoolBuilder.build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // The returned id is what capture plays.
        cameraClickSoundId = soundPool.load(this, R.raw.camera_click, 1);

        //音频服务
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Initial mute icon: music volume 0 shows as muted.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            voiceLandButton.setSelected(volume == 0);//静音的
        } else {
            voiceButton.setSelected(volume == 0);
        }

        //注册声音改变的广播
        volumeReceiver = new VolumeChangeReceiver(this);
        VolumeChangeReceiver.registerVolumeChangeReceiver(this, volumeReceiver);
        //分贝
        decibelLevel = AudioDecibelLevel.getInstance();
        if (decibelLevel != null) {
            decibelLevel.setDecibelLevelListener(this);
        }

        // Seeds the list with one entry that serves as the add tile. Real entries are inserted at
        // size - 1, so every "size - 1" in this class counts real locations.
        locationAdapterList.add(new LocationInfo(10, "", "", ""));
        locationAdapter = new LocationAdapter(this, locationAdapterList, locationGrid);
        setLocationAdapter();

        // The listener is attached before command 31 goes out, so its reply reaches case 31 and
        // becomes MSG_UPDATE_RESOLUTION. devType 4 adds the channel to the request.
        deviceListener = new SetDeviceListener();
        controlManager.setSetDeviceListen(deviceListener);

        if (devInfo.devType != 4) {
            controlManager.controlFunction(31, deviceIndex);
        } else {
            controlManager.controlFunction(31, deviceIndex, batteryChannel);
        }

        // Arms the 5 s watchdogs, which only device types 4, 5 and 6 use.
        updateLoadingIndicator(MSG_RECV_3S);

        camera = DeviceManager.getDeviceManager().getDeviceByUidFromList(cameraUid);

        // Only host devices report their state to the cloud manager.
        if (devInfo.isHost) {
            updateCloudDeviceState(cameraUid);
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only rotates to portrait and stays on the screen. In portrait, with
        // storage permission, the last frame is saved as the preview, plus a per-channel copy for
        // devType 4, and then the screen closes.
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //保存最后一帧作为预览图
                String mDstTempFile = PathUtil.getSnapshotPath(this, devInfo.uid);
                if (mDstTempFile != null && !mDstTempFile.equals("")) {
                    mediaManager.savePreviewBmp(mDstTempFile);
                }

                if (devInfo.devType == 4) {
                    String channelTempFile = PathUtil.getSnapshotPath(this, devInfo.uid, batteryChannel);
                    if (channelTempFile != null && !channelTempFile.equals("")) {
                        mediaManager.savePreviewBmp(channelTempFile);
                    }
                }
            } else {
                ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {//屏幕改变时
        super.onConfigurationChanged(newConfig);

        // Pauses the orientation listener and re-enables it 500 ms later only if rotationObserver
        // reports status 1, so the rotation in progress is not picked up again.
        disableRotationObserver();
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
        // useHardwareSurface resets to true for host devType 1 and false otherwise, so a swipe
        // choice does not survive rotation. Talk stops because the other orientation's talk button
        // takes over.
        useHardwareSurface = false;
        isPtzPressed = false;
        setTalking(false);

        if (devInfo.devType == 1 && devInfo.isHost) {
            useHardwareSurface = true;
        }

        // The order matters: visibility and views first, then refreshVideoView, which resizes the
        // video for the new orientation, then button states, which only touch the now-visible set.
        updatePtzVisibility(useHardwareSurface);
        updateOrientationViews();
        refreshVideoView();
        updateButtonStates(isLive);
        updatePtzButtons(isLive);
        dismissPopups();
        setLocationAdapter();

        // The held button has just been hidden, so a running direction on host devType 1 gets stop
        // command 0.
        if (devInfo.isHost && devInfo.devType == 1 && ptzCmdSent) {
            mediaManager.ctrlPTZCmd(0);
            ptzCmdSent = false;
        }

        //UI变换时 保持录像状态
        updateRecordState(isRecording || isRecordPreparing);

        //UI变换时 保持声音状态
        onVolumeChange();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        Constants.enableCall = true;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Removes the pending resolution timeout so it cannot toast after the screen is gone.
        mHandler.removeMessages(MSG_SET_RESOLUTION_FAIL);

        orientationListener.disable();//释放方向监听
        soundPool.release();
        // Glide's memory cache is cleared here. The disk cache is cleared on a new thread because
        // Glide requires that off the main thread.
        clearGlideCache(this);
        if (audioManager != null) {
            audioManager = null;
        }
        VolumeChangeReceiver.unRegisterVolumeChangeReceiver(this, volumeReceiver);
        // Releases the stream and drops the reference, so later null-checked calls such as setMute
        // are skipped.
        if (mediaManager != null) {
            mediaManager.releaseIFrameDataListen();
            mediaManager.releaseManager();
            mediaManager = null;
        }
        //释放分贝监听器
        if (decibelLevel != null) {
            decibelLevel.setDecibelLevelListener(null);
            decibelLevel = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //防止快速连击
        if (!isSelectMode) {
            long curTime = SystemClock.elapsedRealtime();
            if (curTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = curTime;
        }

        if (!isSelectMode) {
            // The last position is the add tile. It opens the add popup only after the first fetch
            // and while fewer than 8 real entries exist. With 8 entries the tile sits at position
            // 8 and shows the limit toast. Any other position moves the camera there.
            if (position == locationAdapterList.size() - 1) {
                if (hasCruisePoints) {
                    if (position < 8) {
                        showAddLocationPopup();
                    } else {
                        ToastUtils.showShort(this, R.string.list_up_point_tips);
                    }
                } else {
                    ToastUtils.showShort(this, R.string.list_bad_netWork_try_again);
                }
            } else {
                moveToLocation(position);
            }
        } else if (position < parent.getChildCount() - 1) {
            if (locationAdapter.getIsSelected().get(position)) {
                locationAdapter.getIsSelected().put(position, false);
                isAllSelected = false;
                selectedCount--;
                updateDeleteButton();
                updateSelectAllState();
            } else {
                locationAdapter.getIsSelected().put(position, true);
                if (++selectedCount < locationAdapterList.size() - 1) {
                    isAllSelected = false;
                    updateSelectAllState();
                } else {
                    isAllSelected = true;
                    updateSelectAllState();
                }
                updateDeleteButton();
            }

            locationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNetworkChange(int info) {
        // The first report after start only sets the flags. Later Wi-Fi or mobile reports stop the
        // stream and, 2.5 s later, re-read devInfo up to 10 times, restarting once the device is
        // online and the screen is active. Every report stops recording as a forced stop.
        isNetworkChanged = true;
        if (!isFirstNetworkChange && (info == ConnectivityManager.TYPE_WIFI || info == ConnectivityManager.TYPE_MOBILE)) {
            stopVideo();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 10; i++) {
                        devInfo = controlManager.prepareDevice();
                        if (devInfo.isOnLine && isActive) {
                            startVideo();
                            videoRestarted = true;
                            break;
                        }
                    }
                }
            }, 2500);
        }

        isFirstNetworkChange = false;
        stopRecord(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        // Re-reads the shared ControlManager, creating one if none exists, and re-attaches this
        // screen's listener, which may have been replaced while another screen was open.
        super.onResume();
        isActive = true;
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            createControlManager(deviceIndex);
        }

        devInfo = controlManager.prepareDevice();
        controlManager.setSetDeviceListen(deviceListener);

        // devType 4 requests the selected channel with command 27, and devType 1 sends command 26.
        if (devInfo.devType == 4) {
            controlManager.controlFunction(27, batteryChannel);
        } else if (devInfo.devType == 1) {
            controlManager.controlFunction(26, "");
        }

        rotationObserver.startObserver(); //屏幕方向监听
        if (devInfo.devType == 1 && devInfo.isHost) {
            useHardwareSurface = true;
        }

        refreshVideoView();
        updatePtzVisibility(useHardwareSurface);

        // The condition reduces to: no change, first change, or not yet restarted. Video is
        // skipped only when a later network change has already restarted it.
        if (!isNetworkChanged || isFirstNetworkChange
                || (isNetworkChanged && !videoRestarted)) {
            startVideo();
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_location:
                // Storage permission is required because the FUNC_ADD callback writes the frame to
                // a file. shouldRefresh is set so that callback is handled.
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showShort(MediaActivity.this, R.string.addcamera_to_open_storage_author_title);
                    return;
                }

                shouldRefresh = true;
                saveLocation();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cancelAddLocationButton.getWindowToken(), 0);
                if (addLocationPopup != null && addLocationPopup.isShowing()) {
                    addLocationPopup.dismiss();
                }
                break;

            case R.id.img_cancel_add_location:
                InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(cancelAddLocationButton.getWindowToken(), 0);
                if (addLocationPopup != null && addLocationPopup.isShowing()) {
                    addLocationPopup.dismiss();
                }
                break;

            case R.id.img_ctrl_light:
            case R.id.img_ctrl_light_land:
                createLightPopup();
                showLightPopup();
                break;

            case R.id.img_ctrl_light_auto:
                // Modes 10 (auto), 11 (normal) and 12 (full colour) are shown locally before
                // command 3 goes out. The listener's case 3 posts success, or posts failure, which
                // rolls the icons back to devInfo.infraredMode.
                lightMode = 10;
                updateLightMode(10);
                controlManager.controlFunction(3, lightMode);

                if (lightPopup != null && lightPopup.isShowing()) {
                    lightPopup.dismiss();
                }
                ToastUtils.showShort(this, R.string.list_smartcolor_light_mode);
                break;

            case R.id.img_ctrl_light_color:
                lightMode = 12;
                updateLightMode(12);
                controlManager.controlFunction(3, lightMode);

                if (lightPopup != null && lightPopup.isShowing()) {
                    lightPopup.dismiss();
                }
                ToastUtils.showShort(this, R.string.list_fullcolor_light_mode);
                break;

            case R.id.img_ctrl_light_common:
                lightMode = 11;
                updateLightMode(11);
                controlManager.controlFunction(3, lightMode);

                if (lightPopup != null && lightPopup.isShowing()) {
                    lightPopup.dismiss();
                }
                ToastUtils.showShort(this, R.string.list_normal_light_mode);
                break;

            case R.id.img_ctrl_record:
            case R.id.img_ctrl_record_land:
                // Storage permission is needed because both record and snapshot write files.
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showShort(MediaActivity.this, R.string.addcamera_to_open_storage_author_title);
                    return;
                }

                toggleRecord();
                break;

            case R.id.img_ctrl_resolution: //清晰度
            case R.id.img_ctrl_resolution_land:
                showResolutionMenu();
                break;

            case R.id.img_ctrl_snapshot:
            case R.id.img_ctrl_snapshot_land:
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showShort(MediaActivity.this, R.string.addcamera_to_open_storage_author_title);
                    return;
                }

                capture();//捕获图片
                break;

            case R.id.img_ctrl_talk:  //对讲
            case R.id.img_ctrl_talk_land:
                // Toggles talk from the selected state of the current orientation's button.
                setTalking(mScreenOriention == Configuration.ORIENTATION_LANDSCAPE ? !talkLandButton.isSelected() : !talkButton.isSelected());
                break;

            case R.id.img_ctrl_voice: //声音
            case R.id.img_ctrl_voice_land:
                toggleVolume();
                break;

            case R.id.img_delete_select:
                showDeleteLocationDialog();
                break;

            case R.id.img_full_screen:
                // Forces landscape. onBackPressed in landscape turns it back to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case R.id.img_select_all:
                // Tapping select-all when everything is checked clears all; otherwise it checks
                // every real entry.
                if (isAllSelected) {
                    clearSelection();
                } else {
                    selectAll();
                }
                break;

            case R.id.img_set_cam:  //设置界面
                // shouldRefresh is cleared so results triggered from the settings screen are
                // ignored here. devType 4 opens its own settings screen keyed by uid and channel,
                // and other types open theirs by index.
                shouldRefresh = false;
                Bundle bundle1 = new Bundle();
                if (devInfo.devType == 4) {
                    bundle1.putString("cam_uid", devInfo.uid);
                    bundle1.putInt("battery_cam_channel", batteryChannel);
                    startActivity(SetCamTxActivity.class, bundle1);
                } else {
                    bundle1.putInt("index", deviceIndex);
                    startActivity(SetCamActivity.class, bundle1);
                }
                break;

            case R.id.img_title_back_land:
            case R.id.img_title_back:
                onBackPressed();
                break;

            case R.id.ly_point_cruise://点巡航
                // Point cruise needs two locations. The ids travel as a bitmask, so ids 1, 2 and 4
                // give 1 + 2 + 8 = 11.
                if (locationIds.size() < 2) {
                    showFixedCruiseTip();
                    return;
                }
                Bundle bundle2 = new Bundle();
                bundle2.putInt("index", deviceIndex);
                bundle2.putInt("location", encodeLocationBits(locationIds));
                startActivity(PointTrackActivity.class, bundle2);
                break;

            case R.id.popup_ctrl_resolution: //分辨率弹出菜单
                // The option flag is set right after the request is sent and is read only when
                // case 45's reply arrives.
                if (resolutionPopup != null) {
                    resolutionPopup.dismiss();
                }
                switchResolution(resolutionOption1Value);
                isResolutionOption1Selected = true;
                break;

            case R.id.popup_ctrl_resolution2: //分辨率弹出菜单
                if (resolutionPopup != null) {
                    resolutionPopup.dismiss();
                }
                switchResolution(resolutionOption2Value);
                isResolutionOption1Selected = false;
                break;

            case R.id.radio_btn_ctrl://界面切换
                // The radio buttons are unchecked by hand and their label colours swapped,
                // switching between the control panel and the location grid.
                ctrlLayout.setVisibility(View.VISIBLE);
                locationLayout.setVisibility(View.GONE);
                locationRadioButton.setChecked(false);
                TextView ctrlText = (TextView) findViewById(R.id.tv_radio_btn_ctrl);
                ctrlText.setTextColor(ContextCompat.getColor(this, R.color.color_4D95FF));
                TextView locationTxt = (TextView) findViewById(R.id.tv_radio_btn_location);
                locationTxt.setTextColor(ContextCompat.getColor(this, R.color.color_999999));
                break;

            case R.id.radio_btn_location:
                ctrlLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.VISIBLE);
                ctrlRadioButton.setChecked(false);
                ctrlText = (TextView) findViewById(R.id.tv_radio_btn_ctrl);
                ctrlText.setTextColor(ContextCompat.getColor(this, R.color.color_999999));
                locationTxt = (TextView) findViewById(R.id.tv_radio_btn_location);
                locationTxt.setTextColor(ContextCompat.getColor(this, R.color.color_4D95FF));
                break;

            case R.id.toggle_btn_motion_track:
                // The toggle has already flipped when the click arrives, so its new state is what
                // gets sent.
                shouldRefresh = true;
                if (motionTrackToggle.isChecked()) {
                    controlManager.controlFunction(16, true);
                } else {
                    controlManager.controlFunction(16, false);
                }
                break;

            case R.id.txt_cam_name:
            // devType 4 picks another channel of the same device, and other types pick another
            // camera.
            case R.id.txt_cam_name_land:
                if (devInfo.devType == 4) {
                    showBatteryPopup();
                } else {
                    showDevicePopup();
                }
                break;

            case R.id.txt_location_edit:
                // Editing is blocked while a cruise reports status 1, or, with no status reported,
                // while a run count is set. Otherwise it toggles select mode.
                if (devInfo.pTrackStatus == -1 && devInfo.pTrackTimes != 0) {
                    return;
                }
                if (devInfo.pTrackStatus == 1) {//正在执行
                    return;
                }
                if (isSelectMode) {
                    exitSelectMode();
                } else {
                    isSelectMode = true;
                    locationEditText.setText(getString(R.string.my_cancle));
                    locationEditText.setTextColor(Color.RED);
                    deleteLayoutShow();
                    updateSelectAllState();
                    locationAdapter.setIsSelectedMode(isSelectMode);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        // isActive is cleared and the watchdogs removed before stopVideo, so a MSG_RECV_FRAME_STOP
        // caused by stopping does not re-arm them.
        super.onStop();
        isActive = false;
        isPtzPressed = false;
        mHandler.removeMessages(MSG_RECV_3S);
        mHandler.removeMessages(MSG_RECV_FRAME_ERROR);

        // A held direction gets stop command 0 here for any device type.
        if (ptzCmdSent) {
            mediaManager.ctrlPTZCmd(0);
            ptzCmdSent = false;
        }

        stopRecord(true);
        stopVideo();
        // Clearing isNetworkChanged makes the next onResume start the video again.
        isNetworkChanged = false;
        rotationObserver.stopObserver();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.hardwareSurfaceMonitor:
            case R.id.surface_monitor:
            case R.id.backgroundSurfaceView://点击视频界面时的响应
                // handleSurfaceTouch decides tap or drag first, then the event goes on to the
                // active surface's own touch handling.
                handleSurfaceTouch(event);
                if (isHardwareSurface) {
                    hardwareSurface.onTouchEvent(event);
                } else {
                    surfaceMonitor.onTouchEvent(event);
                }
                break;

            case R.id.ly_ptz_up_down:
                handleSwipe(event);
                break;

            case R.id.img_ctrl_center:
                // The centre buttons pass no direction image, and their type 5 uses the 3 s
                // release delay.
                controlPTZ(event.getAction(), centerButton, null, 5);
                break;

            case R.id.img_ctrl_center_land:
                controlPTZ(event.getAction(), centerLandButton, null, 5);
                break;

            case R.id.img_ctrl_down:
                controlPTZ(event.getAction(), downButton, showDownImage, 4);
                break;

            case R.id.img_ctrl_down_land:
                controlPTZ(event.getAction(), downLandButton, showDownImage, 4);
                break;

            case R.id.img_ctrl_left:
                controlPTZ(event.getAction(), leftButton, showLeftImage, 1);
                break;

            case R.id.img_ctrl_left_land:
                controlPTZ(event.getAction(), leftLandButton, showLeftImage, 1);
                break;

            case R.id.img_ctrl_right:
                controlPTZ(event.getAction(), rightButton, showRightImage, 3);
                break;

            case R.id.img_ctrl_right_land:
                controlPTZ(event.getAction(), rightLandButton, showRightImage, 3);
                break;

            case R.id.img_ctrl_talk:
            case R.id.img_ctrl_talk_land:
                // talkPressDownTime is taken before the permission check, so a denied press still
                // gets the hold hint on release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    talkPressDownTime = SystemClock.elapsedRealtime();
                    if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        ToastUtils.showShort(MediaActivity.this, R.string.addcamera_to_open_micro_author_title);
                        break;
                    }
                    // Talking starts at most once per second even when presses come faster.
                    if (SystemClock.elapsedRealtime() - talkPressTime >= 1000) {
                        talkPressTime = SystemClock.elapsedRealtime();
                        setTalking(true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Talk stops on every release. A release within 2 s of the press also shows
                    // the hold hint.
                    setTalking(false);
                    if (SystemClock.elapsedRealtime() - talkPressDownTime < 2000) {
                        ToastUtils.showShort(this, R.string.list_live_hold_talk_tips); //长按
                    }
                }
                break;

            case R.id.img_ctrl_up:
                controlPTZ(event.getAction(), upButton, showUpImage, 2);
                break;

            case R.id.img_ctrl_up_land:
                controlPTZ(event.getAction(), upLandButton, showUpImage, 2);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void onVolumeChange() {
        // Only the current orientation's icon changes, showing muted when music volume is 0.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            voiceLandButton.setSelected(volume == 0);
        } else {
            voiceButton.setSelected(volume == 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Every focus change, gained or lost, re-applies the system bar state and stops talking.
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
        setTalking(false);
    }

    public void setMediaVolumeOn(boolean isOn) {
        // Muting stores the current music volume in the MediaVolume preferences before setting it
        // to 0. Unmuting restores the stored value, or 0 if none was ever stored. Volume 9 is
        // stored on mute and set back to 9 on unmute. commit writes synchronously.
        if (isOn) {
            SharedPreferences prefs = getSharedPreferences("MediaVolume", Context.MODE_PRIVATE);
            int orgVolume = prefs.getInt("volume", 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, orgVolume, 0);
        } else {
            int nVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            SharedPreferences prefs = getSharedPreferences("MediaVolume", Context.MODE_PRIVATE);
            prefs.edit().putInt("volume", nVolume).commit();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * 把位掩码解析为点位号列表
     */
    private List<Integer> parseLocationBits(int locationBits) {
        // Reads the bits from least significant upward: bit i set means location i + 1. For
        // example, 11 is binary 1011, which gives [1, 2, 4]. 0 gives an empty list.
        String binary = Integer.toBinaryString(locationBits);
        List<Integer> bitsList = new ArrayList<>();
        for (int i = 0; i < binary.length(); i++) {
            char c = binary.charAt(binary.length() - i - 1);
            if (c == '1') {
                bitsList.add(i + 1);
            }
        }
        return bitsList;
    }

    /**
     * 切换设备时重新创建manager并启动视频
     */
    private void switchDevice(int index) {
        // The media manager is rebuilt for the new index first. The old control manager is then
        // released and a new one created with this screen's listener, so devInfo belongs to the
        // new camera before startVideo.
        createMediaManager(index);
        if (controlManager != null) {
            controlManager.releaseManager();
        }

        controlManager = new ControlManager(index, this);
        controlManager.setSetDeviceListen(deviceListener);
        devInfo = controlManager.prepareDevice();
        if (devInfo.devType == 1) {
            controlManager.controlFunction(26, "");
        }

        if (isHardwareSurface) {
            refreshHardwareSurface();
        }

        startVideo();
    }

    /**
     * 切换摄像机
     *
     * @param newPosition 新的摄像机位置
     */
    private void switchCamera(int newPosition) {
        // Same index, out of range, offline or switched off all return early and leave the current
        // stream running.
        if (newPosition == deviceIndex) {
            return;
        }

        List<MyCamera> cameras = DeviceManager.getDeviceManager().getDevices();
        if (cameras.size() <= newPosition) {
            return;
        }

        MyCamera camera = cameras.get(newPosition);
        if (!camera.isOnLine()) {
            ToastUtils.showShort(this, R.string.list_cant_live_for_offline);
            return;
        }

        if (camera.isCamToggle() == 0) {
            ToastUtils.showShort(this, R.string.list_cant_live_for_closed);
            return;
        }

        // From here the switch is committed: recording stops as a user stop, talk stops and the
        // old stream stops.
        deviceIndex = newPosition;
        useHardwareSurface = false;

        stopRecord(true);
        setTalking(false);
        mediaManager.stopVideo();

        // Cameras of devType 6, UHD_VGA or one model value are shown by MediaM301Activity instead.
        // Both managers are released and this screen closes.
        if (camera != null && (camera.getDevTypeFlag() == 6
                || camera.isUHD_VGA() || "M301".equals(camera.getDeviceModel()))) {
            updatePtzVisibility(useHardwareSurface);

            if (mediaManager != null) {
                mediaManager.releaseManager();
                mediaManager = null;
            }

            if (controlManager != null) {
                controlManager.releaseManager();
            }

            Bundle bundle = new Bundle();
            bundle.putInt("index", newPosition);

            Log.i("MediaLog", "goto m301 position=" + newPosition);
            startActivity(MediaM301Activity.class, bundle);
            finish();
            return;
        }
        reloadDevice(newPosition); //单一方式切换摄像机
        // Re-enables the listener gate after reloadDevice has attached it to the new manager.
        shouldRefresh = true;
    }

    /**
     * 更新灯光模式选中状态
     * 10 自动、11 普通、12 全彩
     */
    private void updateLightMode(int mode) {
        // All three are cleared first, so a mode other than 10, 11 or 12 leaves none selected.
        colorLightImage.setSelected(false);
        autoLightImage.setSelected(false);
        commonLightImage.setSelected(false);
        switch (mode) {
            case 10:
                autoLightImage.setSelected(true);
                break;
            case 11:
                commonLightImage.setSelected(true);
                break;
            case 12:
                colorLightImage.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void createLightPopup() {
        // A new popup and image views are made on every tap, so updateLightMode and the click
        // handlers always act on the popup about to show. It opens with the device's stored
        // infrared mode selected.
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_switch_light_mode, null);
        commonLightImage = (ImageView) contentView.findViewById(R.id.img_ctrl_light_common);
        colorLightImage = (ImageView) contentView.findViewById(R.id.img_ctrl_light_color);
        autoLightImage = (ImageView) contentView.findViewById(R.id.img_ctrl_light_auto);
        lightPopup = new PerfectPopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lightPopup.setFocusable(true);
        lightPopup.setOutsideTouchable(true);
        lightPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));//自定义背景

        commonLightImage.setOnClickListener(this);
        colorLightImage.setOnClickListener(this);
        autoLightImage.setOnClickListener(this);

        updateLightMode(devInfo.infraredMode);
    }

    /**
     * 设置分辨率
     *
     * @param resolutionMode 分辨率模式
     */
    private void setResolution(int resolutionMode) {
        // Reuses one progress dialog. MSG_SET_RESOLUTION_RESULT or the 30 s timeout dismisses it.
        // Channels 1 to 4 add the channel to command 45.
        Log.i("ResolutionLog", " setResolution  resolutionMode = " + resolutionMode);

        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.list_setting_wait)); //显示正在操作中
        } else {
            progressDialog.show();
        }
        mHandler.sendEmptyMessageDelayed(MSG_SET_RESOLUTION_FAIL, 30000); //30s

        Log.i("MediaLog", "分辨率切换: ");
        if (batteryChannel > 0 && batteryChannel <= 4) {
            controlManager.controlFunction(45, resolutionMode, batteryChannel);
        } else {
            controlManager.controlFunction(45, resolutionMode);
        }
    }

    /**
     * 重新加载设备及界面
     *
     * @param newPosition 新的设备index
     */
    private void reloadDevice(int newPosition) {
        // switchDevice runs first so devInfo belongs to the new camera. useHardwareSurface is then
        // set before refreshVideoView, whose play type depends on it.
        switchDevice(newPosition);
        updateOrientationViews();
        updateLightLayoutPosition();
        updateButtonStates(isLive);
        updatePtzButtons(isLive);

        if (devInfo.devType == 1 && devInfo.isHost) {
            useHardwareSurface = true;
        }

        refreshVideoView();
        updatePtzVisibility(useHardwareSurface);

        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    /**
     * 切换清晰度
     */
    private void switchResolution(int chosen) {
        // This is the inverse of updateResolution. Mode 1 selects the top resolution, mode 4
        // selects 720 and mode 5 selects 360. Two-option devices toggle away from the current
        // resolution and ignore chosen. Only UHD_VGA uses the chosen option.
        Log.i("ResolutionLog", " switchResolution  mCrenRes = " + resolution);
        // For example, HD_VGA at 720 sends mode 5, and at any other value sends 1. The checks are
        // independent, so a device with several flags set sends one request per matching flag.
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
            switch (chosen) {
                case RESOLUTION_360:
                    setResolution(5);
                    break;
                case RESOLUTION_720:
                    setResolution(4);
                    break;
                case RESOLUTION_1080:
                    setResolution(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 隐藏系统UI
     */
    private void hideSystemUi() {
        // Before KITKAT one legacy flag value is set. From KITKAT the content is laid out under
        // the hidden status and navigation bars in sticky immersive mode, so an edge swipe shows
        // them briefly before they hide again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * 退出选择模式
     */
    private void hideDeleteLayout() {
        deleteLayout.setVisibility(View.GONE);
    }

    /**
     * 显示录像正在准备中
     */
    private void showRecordPreparing() {
        // Both state flags are set so that resolution and voice stay disabled through
        // updateButtonStates until the record result arrives.
        isRecording = false;
        isRecordPreparing = true;
        clockText.setText(R.string.list_record_preparing);
        clockLandText.setText(R.string.list_record_preparing);
        updateRecordState(isRecording || isRecordPreparing);
    }

    /**
     * 查找第一个未使用的点位号
     */
    private int findNextLocationId() {
        // Sorts the list, then returns the first id missing from 1, 2, 3, ... among the real
        // entries, or one past the last when there is no gap. It expects the sort to leave the
        // real entries in id order. For example, ids [1, 2, 4] give 3, [1, 2, 3] give 4, and no
        // real entries give 1.
        Collections.sort(locationAdapterList);
        int devLocation = 1;

        for (int i = 0; i < locationAdapterList.size() - 1; i++) {
            int tmpLocation = locationAdapterList.get(i).getmDevLocation();
            if (tmpLocation != i + 1) {
                devLocation = i + 1;
                break;
            }
            if (i == locationAdapterList.size() - 1 - 1) {
                devLocation = i + 2;
            }
        }

        Log.i("MediaLog", "devLocation: " + devLocation);
        return devLocation;
    }

    private void disableRotationObserver() {
        // The listener is re-enabled after 500 ms only if rotationObserver reports status 1.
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

    private void refreshHardwareSurface() {
        // Requests layout only when none is pending, then hides and shows the surface to refresh
        // it.
        if (!hardwareSurface.isLayoutRequested()) {
            hardwareSurface.requestLayout();
        }
        hardwareSurface.setVisibility(View.INVISIBLE);
        hardwareSurface.setVisibility(View.VISIBLE);
    }

    /**
     * 保存当前位置为收藏点
     */
    private void saveLocation() {
        Log.i("MediaLog", "保存当前收藏");
        // The new id stays in locationResultArray[1] until the FUNC_ADD callback uses it for the
        // entry, the id list and the picture path.
        locationResultArray[0] = 0;
        locationResultArray[1] = findNextLocationId();//新建地点号位
        controlManager.controlFunction(15, locationResultArray);
    }

    private void setLocationAdapter() {
        locationGrid.setAdapter(locationAdapter);
    }

    /**
     * 根据屏幕方向更新界面
     */
    private void updateOrientationViews() {
        int dropIcon = R.drawable.xiabiao_button;
        // Switches the bars and panels to the current orientation and re-applies each
        // per-orientation state from devInfo and the current fields. The light bar shows only for
        // host devType 5 or 6. For devType 4 the name label is disabled and loses its drop-down
        // icon.
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            titleBar.setVisibility(View.GONE);
            bottomMenu.setVisibility(View.GONE);
            landLayout.setVisibility(View.VISIBLE);
            titleBackLandImage.setVisibility(View.VISIBLE);
            ctrlBarLand.setVisibility(View.VISIBLE);
            titleBarLand.setVisibility(View.VISIBLE);
            if (audioManager != null) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                voiceLandButton.setSelected(volume == 0);
            }
            setResolutionIcon(resolutionLandButton, resolution, false);
            lightLandLayout.setVisibility(devInfo.isHost && (devInfo.devType == 5 || devInfo.devType == 6) ? View.VISIBLE : View.GONE);
            lightLayout.setVisibility(View.GONE);
            replayLandButton.setVisibility(View.GONE);
            camNameLandText.setEnabled(devInfo.devType != 4);
            camNameLandText.setCompoundDrawablesWithIntrinsicBounds(0, 0, devInfo.devType == 4 ? 0 : dropIcon, 0);
        } else {
            // In portrait, devType 5 and 6 show the loading text in place of the network-flow
            // text.
            if (devInfo.devType != 5 && devInfo.devType != 6) {
                networkStateText.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.INVISIBLE);
            } else {
                networkStateText.setVisibility(View.INVISIBLE);
                loadingText.setVisibility(View.VISIBLE);
            }
            titleBar.setVisibility(View.VISIBLE);
            bottomMenu.setVisibility(View.VISIBLE);
            landLayout.setVisibility(View.GONE);
            ctrlBarLand.setVisibility(View.GONE);
            titleBarLand.setVisibility(View.GONE);
            titleBackLandImage.setVisibility(View.GONE);
            locationEditText.setVisibility(devInfo.location != 0 ? View.VISIBLE : View.INVISIBLE);
            updatePointTrackingView();
            if (audioManager != null) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                voiceButton.setSelected(volume == 0);
            }
            motionTrackToggle.setChecked(devInfo.autoTrack != 0);
            modeRadioGroup.setVisibility(hasCruisePoints ? View.VISIBLE : View.GONE);
            setResolutionIcon(resolutionButton, resolution, false);
            lightLayout.setVisibility(devInfo.isHost && (devInfo.devType == 5 || devInfo.devType == 6) ? View.VISIBLE : View.GONE);
            lightLandLayout.setVisibility(View.GONE);
            replayButton.setVisibility(View.GONE);
            camNameText.setEnabled(devInfo.devType != 4);
            camNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, devInfo.devType == 4 ? 0 : dropIcon, 0);
        }
        // Ends by clearing pressed states and placing the pan-tilt and light controls for the new
        // orientation.
        resetControls();
        updatePanTiltVisibility();
        updateLightLayoutPosition();
    }

    /**
     * 更新硬解码视频的尺寸，保持16:9
     */
    private void updateHardwareSurfaceSize() {
        // Landscape fits a 16:9 box. A screen narrower than 16:9 uses its full width: 1920×1200
        // (1.6) gives 1920×1080. A wider one uses its full height: 2400×1080 (2.22) gives
        // 1920×1080. Exactly 16:9 fills the screen. Portrait always uses full width with 9/16 of
        // it as height.
        float screenRatio = mScreenRealWidth / (mScreenRealHeight * 1f);
        hardwareSurface.setParentView(newSurfaceLayout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hardwareSurface.getLayoutParams();
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            if (screenRatio < 1.7777778F) {
                layoutParams.width = mScreenRealWidth;
                layoutParams.height = layoutParams.width * 9 / 16;
            } else if (screenRatio > 1.7777778F) {
                layoutParams.height = mScreenRealHeight;
                layoutParams.width = layoutParams.height * 16 / 9;
            } else {
                layoutParams.width = mScreenRealWidth;
                layoutParams.height = mScreenRealHeight;
            }
        } else {
            layoutParams.width = mScreenRealWidth;
            layoutParams.height = layoutParams.width * 9 / 16;
        }
        layoutParams.gravity = Gravity.CENTER;
        hardwareSurface.setLayoutParams(layoutParams);
    }

    /**
     * 更新云台操作板的显示
     */
    private void updatePanTiltVisibility() {
        // Only host devType 1 gets a pan-tilt panel, chosen by orientation. The swipe strip is
        // hidden in every case.
        if (devInfo.devType == 1 && devInfo.isHost) {
            ptzUpDownLayout.setVisibility(View.GONE);
            panTiltLayout.setVisibility(mScreenOriention == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
            panTiltLandLayout.setVisibility(mScreenOriention == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
        } else {
            panTiltLayout.setVisibility(View.GONE);
            panTiltLandLayout.setVisibility(View.GONE);
            ptzUpDownLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 更新选择模式时的全选图标
     */
    private void updateSelectAllState() {
        // The icon is selected once every real entry is checked.
        if (selectedCount < locationAdapterList.size() - 1) {
            selectAllButton.setSelected(false);
        } else {
            selectAllButton.setSelected(true);
        }
    }

    private void clearSelection() {
        locationAdapter.initSelectState();
        selectedCount = 0;
        isAllSelected = false;
        updateSelectAllState();
        updateDeleteButton();

        locationAdapter.notifyDataSetChanged();
    }

    private void exitSelectMode() {
        // Resets selection state and the edit link. A list of size 1 or less holds only the add
        // tile, so the link is hidden.
        isSelectMode = false;
        selectedCount = 0;
        isAllSelected = false;

        locationEditText.setText(getString(R.string.my_edit));
        locationEditText.setTextColor(Color.BLACK);
        locationAdapter.initSelectState();
        locationAdapter.setIsSelectedMode(isSelectMode);
        hideDeleteLayout();

        if (locationAdapterList.size() <= 1) {
            locationEditText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 把点位号列表转换为位掩码
     */
    private int encodeLocationBits(List<Integer> bitsList) {
        // Inverse of parseLocationBits: id n sets bit n - 1, so [1, 3] gives 1 + 4 = 5. An empty
        // list gives 0. Values are added rather than ORed, so [2, 2] gives 4, the mask of id 3.
        int locationBits = 0;
        for (int i = 0; i < bitsList.size(); i++) {
            locationBits += 1 << (bitsList.get(i) - 1);
        }
        return locationBits;
    }

    private void selectAll() {
        // Checks every real entry, so selectedCount equals size - 1.
        locationAdapter.allSelectState();
        selectedCount = locationAdapterList.size() - 1;
        isAllSelected = true;
        updateSelectAllState();
        updateDeleteButton();

        locationAdapter.notifyDataSetChanged();
    }

    private void clearGlideCache(final Context context) {
        Glide.get(context).clearMemory();//清除内存缓存
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();//清除磁盘缓存
            }
        }).start();
    }

    /**
     * 视频界面的触摸处理，横屏单击时切换控制栏显示
     */
    private boolean handleSurfaceTouch(MotionEvent event) {
        // A second finger cancels the tap. A single-finger move over 100 px also cancels it for
        // the rest of the gesture, since isClick is only re-checked while still true. For example,
        // down at (100, 100) and up at (160, 180) is exactly 100 px, so it still counts as a tap.
        // In landscape a tap toggles the bars, the pan-tilt panel for host devType 1 and the light
        // bar for host devType 5.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isClick = true;
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            isClick = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() == 1) {
                touchMoveX = event.getX();
                touchMoveY = event.getY();
                double distance = Math.sqrt(Math.pow(touchDownX - touchMoveX, 2.0) + Math.pow(touchDownY - touchMoveY, 2.0)); //两点距离

                if (isClick) {
                    if (distance > 100) {
                        isClick = false;
                    } else {
                        isClick = true;
                    }
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            touchMoveX = event.getX();
            touchMoveY = event.getY();

            double distance = Math.sqrt(Math.pow(touchDownX - touchMoveX, 2.0) + Math.pow(touchDownY - touchMoveY, 2.0)); //两点距离

            if (isClick) {
                if (distance > 100) {//移动范围过大
                    isClick = false;
                } else {
                    isClick = true;
                }
            }

            if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE && isClick) {
                titleBarLand.setVisibility(titleBarLand.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ctrlBarLand.setVisibility(ctrlBarLand.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (devInfo.devType == 1 && devInfo.isHost) {
                    panTiltLandLayout.setVisibility(panTiltLandLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); //控制按钮
                }

                if (devInfo.devType == 5 && devInfo.isHost) {
                    lightLandLayout.setVisibility(lightLandLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
            // Coordinates reset after each release so the next gesture starts clean.
            touchMoveX = touchDownX = touchMoveY = touchDownY = 0;
        }

        return isClick;
    }

    private void updatePtzVisibility(boolean show) {
        // true shows the "swipe down" hint and the portrait pan-tilt panel. false shows "swipe up"
        // and hides the panel.
        if (show) {
            ptzUpDownImage.setSelected(false);
            ptzUpDownText.setText(R.string.list_ptz_swipe_down);
            panTiltLayout.setVisibility(View.VISIBLE);
        } else {
            ptzUpDownImage.setSelected(true);
            ptzUpDownText.setText(R.string.list_ptz_swipe_up);
            panTiltLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 切换静音状态
     */
    private void toggleVolume() {
        boolean selected;
        // Selected means muted, so the new selected state is negated into setMediaVolumeOn.
        if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
            voiceButton.setSelected(!voiceButton.isSelected());
            selected = voiceButton.isSelected();
        } else {
            voiceLandButton.setSelected(!voiceLandButton.isSelected());
            selected = voiceLandButton.isSelected();
        }

        setMediaVolumeOn(!selected);
    }

    private void switchBatteryChannel(int position) {
        // The list is reloaded and read at the tapped position. The online and enabled checks use
        // the parent camera found by uid. A switch updates the channel and name and sends command
        // 27 for the new channel; no stream call is made here.
        int newChannel = BatteryUtil.loadBatteryList(this, cameraUid).get(position).getChannel();
        if (newChannel == batteryChannel) {
            return;
        }

        MyCamera camera = DeviceManager.getDeviceManager().getDeviceByUidFromList(cameraUid);
        if (!camera.isOnLine()) {
            ToastUtils.showShort(this, R.string.list_cant_live_for_offline);
            return;
        }

        if (camera.isCamToggle() == 0) {
            ToastUtils.showShort(this, R.string.list_cant_live_for_closed);
            return;
        }

        batteryChannel = newChannel;
        updateCamName();
        if (devInfo.devType == 4) {
            controlManager.controlFunction(27, batteryChannel);
        }
        shouldRefresh = true;
    }

    private void setMute(boolean mute) {
        // Skipped once the media manager has been released.
        if (mediaManager == null) {
            return;
        }
        mediaManager.SetMute(mute);
    }

    private void deleteLocations(List<LocationInfo> locationInfos) {
        // For each entry, its picture file is deleted and a media scan is requested. Its id is
        // then dropped from locationIds and the entry removed from the grid list. An empty list
        // changes nothing.
        if (locationInfos.size() > 0) {
            for (LocationInfo l : locationInfos) {
                String path = l.getmPicturePath();
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.isFile() && file.exists()) {
                        file.delete();
                        Util.scanFileAsync(this, path);
                    }
                }

                for (int i = 0; i < locationIds.size(); i++) {
                    if (locationIds.get(i) == l.getmDevLocation()) {
                        locationIds.remove(i);
                    }
                }
                locationAdapterList.remove(l);
            }
        }
    }

    private void updateLoadingIndicator(int msg) {
        // Only device types 4, 5 and 6 use the watchdogs. MSG_RECV_3S shows the loading text and
        // arms both 5 s timeouts. MSG_HIDE_LOADDING hides the text, removes the timeouts and posts
        // itself so reconnectCount resets. Any other value does nothing.
        if (devInfo.devType == 5
                || devInfo.devType == 6
                || devInfo.devType == 4) {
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
    }

    /**
     * 创建控制类
     *
     * @param index
     */
    private void createControlManager(int index) {
        // Reuses the instance from getControlManager. Only when that is null is a new one built,
        // from cameraUid for index -1 or from the index otherwise.
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            if (index == -1) {
                controlManager = new ControlManager(cameraUid, this);
            } else {
                controlManager = new ControlManager(index, this);
            }
        }
    }

    private void dismissProgress() {
        // Skipped while finishing, when the dialog's window may already be closing.
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 动态切换录像图标的显示状态
     *
     * @param recording true 录像中
     */
    private void updateRecordState(boolean recording) {
        // The other orientation's clock is always hidden, so calling this after rotation moves the
        // clock to the visible layout.
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            recordLandButton.setSelected(recording);
            clockLandLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
            clockLayout.setVisibility(View.GONE);
        } else {
            recordButton.setSelected(recording);
            clockLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
            clockLandLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 截图
     */
    private void capture() {
        // The portrait snapshot button stays disabled until MSG_SNAPSHOT_FINISHED or
        // MSG_SNAPSHOT_FAIL re-enables it. The click plays at half volume on both channels
        // whatever the result.
        snapshotButton.setEnabled(false);
        capturePathText = PathUtil.getCapturePath(this, devInfo.uid);
        mediaManager.capture(capturePathText);
        soundPool.play(cameraClickSoundId, 0.5F, 0.5F, 1, 0, 1.0F);
    }

    /**
     * 启动或者关闭录像
     */
    private void toggleRecord() {
        // The button's selected state for the current orientation, not isRecording, decides start
        // or stop. Starting needs a valid card with more than 300 free, in whatever unit
        // getSDCardFreeSize reports. It shows the preparing state before passing the two parts
        // from getRecordPath. Stopping is always a user stop.
        final String[] recordList = PathUtil.getRecordPath(this, devInfo.uid);
        if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
            boolean isSelected = recordButton.isSelected();
            if (!isSelected) {
                if (Utils.isSDCardValid()
                        && Utils.getSDCardFreeSize() > 300L) {
                    showRecordPreparing();
                    mediaManager.startRecord(recordList[0], recordList[1]);
                } else {
                    ToastUtils.showShort(this, R.string.list_media_toast_storage_space_less);
                }
            } else {
                stopRecord(true);
            }
        } else {
            boolean isLandSelected = recordLandButton.isSelected();
            if (!isLandSelected) {
                if (Utils.isSDCardValid()
                        && Utils.getSDCardFreeSize() > 300L) {
                    showRecordPreparing();
                    mediaManager.startRecord(recordList[0], recordList[1]);
                } else {
                    ToastUtils.showShort(this, R.string.list_media_toast_storage_space_less);
                }
            } else {
                stopRecord(true);
            }
        }
    }

    /**
     * 把设备的点位和本地保存的点位图片对应起来，加入列表
     */
    private void buildLocationList() {
        // For each id, looks for a saved picture tagged {LocationCol[id]}. The name is the text
        // between the first '_' and the last '.' of the path, so ".../{LocationCol[3]}_Door.jpeg"
        // gives Door. Without a match the entry gets "default" and no path. When several match,
        // the last one wins.
        for (int i = 0; i < locationIds.size(); i++) {
            String locationName = "default";
            String locationPath = "";
            for (int j = 0; j < locatPaths.size(); j++) {
                String filePath = locatPaths.get(j);
                if (locatTags.get(j).equals("{LocationCol[" + String.valueOf(locationIds.get(i)) + "]}")) {
                    locationName = filePath.substring(filePath.indexOf("_") + 1, filePath.lastIndexOf("."));
                    locationPath = filePath;
                }
            }

            locationAdapterList.add(locationAdapterList.size() - 1, new LocationInfo(locationIds.get(i), locationName, locationPath,
                    String.valueOf(System.currentTimeMillis())));
        }
    }

    private void updateVideoLayout(int playType) {
        // Play type 37 in portrait gets a fixed 16:9 box at full width. Landscape fills the
        // parent, and portrait type 36 takes the remaining height by weight.
        if (playType == 37 && mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
            liveVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(mScreenRealWidth, mScreenRealWidth * 9 / 16));
        } else if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            liveVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            liveVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        }
    }

    private void dismissPopups() {
        // Called on rotation so no popup stays anchored to a view that has just been hidden.
        if (devicePopup != null && devicePopup.isShowing()) {
            devicePopup.dismiss();
        }
        if (batteryListPopup != null && batteryListPopup.isShowing()) {
            batteryListPopup.dismiss();
        }
        if (resolutionPopup != null && resolutionPopup.isShowing()) {
            resolutionPopup.dismiss();
        }
        if (addLocationPopup != null && addLocationPopup.isShowing()) {
            addLocationPopup.dismiss();
        }
        if (lightPopup != null && lightPopup.isShowing()) {
            lightPopup.dismiss();
        }
    }

    /**
     * 更新云台方向按钮的可用状态
     */
    private void updatePtzButtons(boolean enable) {
        // Non-host devices always get disabled buttons, and only devType 1 is touched. The centre
        // button also needs hasCruisePoints. Disabled buttons draw at alpha 100 out of 255.
        if (!devInfo.isHost) {
            enable = false;
        }
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            if (devInfo.devType == 1) {
                leftLandButton.setEnabled(enable);
                upLandButton.setEnabled(enable);
                rightLandButton.setEnabled(enable);
                downLandButton.setEnabled(enable);
                leftLandButton.setImageAlpha(enable ? 255 : 100);
                upLandButton.setImageAlpha(enable ? 255 : 100);
                rightLandButton.setImageAlpha(enable ? 255 : 100);
                downLandButton.setImageAlpha(enable ? 255 : 100);
                if (hasCruisePoints) {
                    centerLandButton.setEnabled(enable);
                    centerLandButton.setImageAlpha(enable ? 255 : 100);
                } else {
                    centerLandButton.setEnabled(false);
                    centerLandButton.setImageAlpha(100);
                }
            }
        } else if (devInfo.devType == 1) {
            leftButton.setEnabled(enable);
            upButton.setEnabled(enable);
            rightButton.setEnabled(enable);
            downButton.setEnabled(enable);
            leftButton.setImageAlpha(enable ? 255 : 100);
            upButton.setImageAlpha(enable ? 255 : 100);
            rightButton.setImageAlpha(enable ? 255 : 100);
            downButton.setImageAlpha(enable ? 255 : 100);
            if (hasCruisePoints) {
                centerButton.setEnabled(enable);
                centerButton.setImageAlpha(enable ? 255 : 100);
            } else {
                centerButton.setEnabled(false);
                centerButton.setImageAlpha(100);
            }
        }
    }

    private void createMediaManager(int deviceIndex) {
        // Any previous manager is released first, so only the new one holds a stream.
        if (mediaManager != null) {
            mediaManager.releaseManager();
            mediaManager = null;
        }
        if (deviceIndex != -1) {
            mediaManager = new MediaManager(deviceIndex, mHandler, this, isHardwareSurface);
        } else {
            mediaManager = new MediaManager(cameraUid, mHandler, this, isHardwareSurface);
        }
    }

    /**
     * 上下滑动切换云台操作板
     */
    private void handleSwipe(MotionEvent event) {
        // A swipe must be longer than 100 px and at least as vertical as horizontal. Down sets
        // useHardwareSurface false and up sets it true. For example, down at (50, 300) and up at
        // (60, 100) is about 200 px, mostly upward, so it sets true. A long horizontal swipe
        // leaves the flag but still refreshes the view.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if (action == MotionEvent.ACTION_UP) {
            touchMoveX = event.getX();
            touchMoveY = event.getY();
            if (Math.sqrt(Math.pow(touchDownX - touchMoveX, 2.0) + Math.pow(touchDownY - touchMoveY, 2.0)) > 100.0) {
                if (touchDownY < touchMoveY && Math.abs(touchDownY - touchMoveY) >= Math.abs(touchDownX - touchMoveX)) { //下滑
                    useHardwareSurface = false;
                } else if (touchDownY > touchMoveY && Math.abs(touchDownY - touchMoveY) >= Math.abs(touchDownX - touchMoveX)) { //上滑
                    useHardwareSurface = true;
                }
                refreshVideoView();
                updatePtzVisibility(useHardwareSurface);
            }
        }
    }

    /**
     * 停止录像
     *
     * @param isUser true 为用户停止，否则是其它原因被迫停止
     */
    private void stopRecord(boolean isUser) {
        // The flag is recorded even when nothing is recording, so whatever finish message comes
        // next reads it.
        isRecordStopping = isUser;
        if (isRecording || isRecordPreparing) {
            mediaManager.stopRecord();
        }
    }

    /**
     * 显示分辨率菜单
     */
    private void showResolutionMenu() {
        // A new popup is inflated on every open, and devType 6 gets the two-option layout. With a
        // single option, the entry shows the other resolution: HD_VGA 720 and 360, FHD_VGA 1080
        // and 360, FHD_HD 1080 and 720. UHD_VGA lists the two resolutions not in use, lower first,
        // and stores them for the click handlers.
        View contentView;
        if (devInfo.devType != 6) {
            contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_video_resolustion, null);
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
        resolutionPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));//自定义背景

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
            if (resolution == RESOLUTION_1080) {
                setResolutionIcon(resolutionOption1, RESOLUTION_360, false);
                setResolutionIcon(resolutionOption2, RESOLUTION_720, false);
                resolutionOption1Value = RESOLUTION_360;
                resolutionOption2Value = RESOLUTION_720;
            } else if (resolution == RESOLUTION_720) {
                setResolutionIcon(resolutionOption1, RESOLUTION_360, false);
                setResolutionIcon(resolutionOption2, RESOLUTION_1080, false);
                resolutionOption1Value = RESOLUTION_360;
                resolutionOption2Value = RESOLUTION_1080;
            } else {
                setResolutionIcon(resolutionOption1, RESOLUTION_720, false);
                setResolutionIcon(resolutionOption2, RESOLUTION_1080, false);
                resolutionOption1Value = RESOLUTION_720;
                resolutionOption2Value = RESOLUTION_1080;
            }
            resolutionOption2.setOnClickListener(this);
        }
        resolutionOption1.setOnClickListener(this);

        showResolutionPopup();
    }

    /**
     * 复位方向指示和按下状态
     */
    private void resetControls() {
        // Hides every direction indicator and releases every pressed state in both orientations.
        showLeftImage.setVisibility(View.GONE);
        showUpImage.setVisibility(View.GONE);
        showRightImage.setVisibility(View.GONE);
        showDownImage.setVisibility(View.GONE);
        centerButton.setPressed(false);
        leftButton.setPressed(false);
        upButton.setPressed(false);
        rightButton.setPressed(false);
        downButton.setPressed(false);
        centerLandButton.setPressed(false);
        leftLandButton.setPressed(false);
        upLandButton.setPressed(false);
        rightLandButton.setPressed(false);
        downLandButton.setPressed(false);
        ctrlBgLandImage.setPressed(false);
    }

    /**
     * 更新功能按钮的可用状态
     */
    private void updateButtonStates(boolean enable) {
        boolean talkSupported;
        // Talk is off when the device type stored in DEV_UID_TYPE equals one listed value, and on
        // when nothing is stored. Resolution and voice are also off while recording or preparing.
        // Record, snapshot and voice need a host device or custom app version 1 or 6. Every
        // control also needs enable.
        SharedPreferences sharedPreferences = getSharedPreferences("DEV_UID_TYPE", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String devType;
            if (!TextUtils.isEmpty(cameraUid)) {
                devType = sharedPreferences.getString(cameraUid, "");
            } else {
                devType = sharedPreferences.getString(devInfo.uid, "");
            }
            talkSupported = TextUtils.isEmpty(devType) || !"G208".equals(devType);
        } else {
            talkSupported = true;
        }

        boolean talkEnabled = enable && talkSupported && devInfo.isHost && devInfo.devType != 2 && devInfo.devType != 3;
        boolean resolutionEnabled = enable && !isRecording && !isRecordPreparing && devInfo.isHost;
        boolean mediaAllowed = devInfo.isHost || AppConfig.APP_CUSTOM_VERSION == 1 || AppConfig.APP_CUSTOM_VERSION == 6;
        boolean mediaEnabled = enable && mediaAllowed;
        boolean voiceEnabled = enable && !isRecording && !isRecordPreparing && mediaAllowed;

        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            talkLandButton.setEnabled(talkEnabled);
            talkLandButton.setImageAlpha(talkEnabled ? 255 : 100);
            resolutionLandButton.setEnabled(resolutionEnabled);
            resolutionLandButton.setImageAlpha(resolutionEnabled ? 255 : 100);
            recordLandButton.setEnabled(mediaEnabled);
            recordLandButton.setImageAlpha(mediaEnabled ? 255 : 100);
            snapshotLandButton.setEnabled(mediaEnabled);
            snapshotLandButton.setImageAlpha(mediaEnabled ? 255 : 100);
            voiceLandButton.setEnabled(voiceEnabled);
            voiceLandButton.setImageAlpha(voiceEnabled ? 255 : 100);
        } else {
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
    }

    /**
     * 是否正在对讲
     *
     * @param talking true:开始对讲；false 停止对讲
     */
    private void setTalking(boolean talking) {
        // The icon and button change even when the managers are gone. Speaking and level reading
        // start or stop only when both the media manager and the decibel meter exist.
        talkLevelImage.setVisibility(talking ? View.VISIBLE : View.GONE);
        if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
            talkButton.setSelected(talking);
        } else {
            talkLandButton.setSelected(talking);
        }

        if (mediaManager == null) {
            return;
        }
        if (decibelLevel == null) {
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

    /**
     * 更新分辨率图标
     *
     * @param save true 时记录为当前分辨率
     */
    private void setResolutionIcon(ImageView button, int reso, boolean save) {
        // 360 and 720 get their icons. 1080 gets a separate icon for UHD_VGA and the 1080p one
        // otherwise. Any other value gets 360p, or 720p on FHD_HD. Each choice has a landscape and
        // a portrait variant, and save also stores reso as the current resolution.
        Log.i("ResolutionLog", "ImageView resType = " + reso);
        if (save) {
            resolution = reso;
        }
        int landIcon360 = R.drawable.video_land_icon_resolution_360p;
        int iconRes;
        if (reso != RESOLUTION_360) {
            iconRes = R.drawable.video_land_icon_resolution_720p;
            if (reso != RESOLUTION_720) {
                if (reso == RESOLUTION_1080) {
                    Log.i("ResolutionLog", " FHD :: 1080p");
                    if (devInfo.isUHD_VGA) {
                        iconRes = mScreenOriention == Configuration.ORIENTATION_LANDSCAPE
                                ? R.drawable.video_icon_resolution_500w_land
                                : R.drawable.video_icon_resolution_500w;
                    } else {
                        iconRes = mScreenOriention == Configuration.ORIENTATION_LANDSCAPE
                                ? R.drawable.video_land_icon_resolution_1080p
                                : R.drawable.video_icon_resolution_1080p;
                    }
                } else if (!devInfo.isFHD_HD) {
                    if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
                        landIcon360 = R.drawable.video_icon_resolution_360p;
                    }
                    iconRes = landIcon360;
                } else if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
                    iconRes = R.drawable.video_icon_resolution_720p;
                }
            } else {
                Log.i("ResolutionLog", " HD :: 720p");
                if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
                    iconRes = R.drawable.video_icon_resolution_720p;
                }
            }
        } else {
            Log.i("ResolutionLog", " VGA :: 360p");
            Locale.getDefault().getLanguage();
            if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
                landIcon360 = R.drawable.video_icon_resolution_360p;
            }
            iconRes = landIcon360;
        }
        button.setImageResource(iconRes);
    }

    /**
     * 添加地点
     */
    private void showAddLocationPopup() {
        // Built once at 4/5 of the screen width with a 16:9 preview, so a 1080 px screen gives 864
        // × 486.
        if (addLocationPopup == null) {
            addLocationView = LayoutInflater.from(this).inflate(R.layout.popupwindow_add_location, null);
            cancelAddLocationButton = (ImageView) addLocationView.findViewById(R.id.img_cancel_add_location);
            currentLocationImage = (ImageView) addLocationView.findViewById(R.id.img_show_cur_location);
            locationNameEdit = (EditText) addLocationView.findViewById(R.id.edit_location_name);
            saveLocationButton = (Button) addLocationView.findViewById(R.id.btn_save_location);

            int width = ScreenUtils.getScreenRealMetrics(this).widthPixels * 4 / 5;
            currentLocationImage.setLayoutParams(new LinearLayout.LayoutParams(width, width * 9 / 16));
            addLocationPopup = new PerfectPopupWindow(addLocationView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The grabbed frame stays in currentBitmap for the FUNC_ADD callback. The preview is a
        // JPEG at quality 50 loaded without disk caching.
        currentBitmap = mediaManager.getCurrentBitmap();
        if (currentBitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            final byte[] bitmapByte = bos.toByteArray();
            Glide.with(this).load(bitmapByte).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.item_event).into(currentLocationImage);
        }
        // Each open clears the name. Save stays disabled until the watcher sees a non-empty name.
        locationNameEdit.setText(""); //清空点号命名
        saveLocationButton.setEnabled(false);

        cancelAddLocationButton.setOnClickListener(this);
        locationNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (locationNameEdit.getText().length() > 0) {
                    saveLocationButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        saveLocationButton.setOnClickListener(this);

        addLocationPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Outside touches do not dismiss this popup; only save or cancel closes it.
        addLocationPopup.setTouchOutsideDismiss(false);

        View parentView = LayoutInflater.from(this).inflate(R.layout.activity_media, null);
        addLocationPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);

        addLocationPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    /**
     * 扫描本地保存的点位图片
     */
    private void scanLocationFiles(File file, String ext) {
        // Walks the folder recursively, deleting empty sub-folders before descending. A file
        // ending in ext with an '_' is collected, along with its {...} tag when the path has one.
        // Any other file that is not a '.jpeg' with an '_' is deleted.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    deleteEmptyDirs(files);
                }

                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        scanLocationFiles(files[i], ext);
                    }
                }
            } else {
                String fileName = file.getName();
                if (fileName.endsWith(ext) && fileName.indexOf("_") != -1) {
                    String filePath = file.getPath();
                    if (filePath.indexOf("{") != -1 && filePath.indexOf("}") != -1) {
                        String locationTag = filePath.substring(filePath.indexOf("{"), filePath.indexOf("}") + 1);
                        locatTags.add(locationTag);
                    }
                    locatPaths.add(filePath);
                } else if ((!fileName.endsWith(".jpeg") || fileName.indexOf("_") == -1) && file.isFile() && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 移动到某个点巡航位置
     *
     * @param position 列表中的位置
     */
    private void moveToLocation(int position) {
        List<Integer> locatList = new ArrayList<>();
        // position indexes the grid list, so the id is read from the tapped entry.
        locatList.add(locationAdapterList.get(position).getmDevLocation());
        // The mask holds one id followed by three zeros, so id 3 sends {4, 0, 0, 0}.
        controlManager.controlFunction(17, new int[]{encodeLocationBits(locatList), 0, 0, 0});
    }

    private void deleteEmptyDirs(File[] locatFiles) {
        // Only folders that are empty at call time are removed.
        for (File dir : locatFiles) {
            if (dir.exists() && dir.isDirectory() && dir.list().length <= 0) {
                dir.delete();
            }
        }
    }

    private void updateCloudDeviceState(String uid) {
        // The uid argument only decides whether to proceed; the manager is built with cameraUid.
        // The environment comes from preferences and defaults to 0.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        int cloudEnv = getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE).getInt(Constants.CLOUD_EVN, 0);
        new CloudControlManager(cameraUid, this).setCloudDeviceState(cloudEnv);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_media;
    }

    /**
     * Receives command results. The detailed callback handles location, motion-track and cruise
     * results and is dropped while shouldRefresh is false. The plain callback handles light,
     * resolution, resolution-read and device-info results and is never gated. Both hand view work
     * to mHandler.
     */
    private class SetDeviceListener implements ControlManager.ISetDeviceListen {

        @Override
        public void setDevice(int deviceId, boolean isSuccess, FuncFlagBean.FuncFlag flag) {
            if (!shouldRefresh) {
                return;
            }
            devInfo = controlManager.prepareDevice();

            if (isSuccess) {
                switch (deviceId) {
                    case 15://点位列表
                        Log.i("MediaLog", "LOCATION->FuncFlag: " + flag);
                        // Only the first GET builds the list. buildLocationList appends entries,
                        // so a second build would duplicate them.
                        if (FuncFlagBean.FuncFlag.FUNC_GET == flag && isFirstLocationLoad) {//获取点位信息
                            hasCruisePoints = true;
                            isFirstLocationLoad = false;
                            locationIds = parseLocationBits(devInfo.location);

                            String prePath = PathUtil.getLocationPicPath(MediaActivity.this, devInfo.uid);
                            scanLocationFiles(new File(prePath), ".jpeg");
                            buildLocationList();
                            mHandler.sendEmptyMessage(MSG_ALLIMPLEMENT);
                        } else if (FuncFlagBean.FuncFlag.FUNC_ADD == flag) { //添加收藏点位
                            // The add result takes the name still typed in the popup and the id
                            // from saveLocation. It builds the picture path from them, inserts the
                            // entry before the add tile and writes currentBitmap there.
                            String location = locationNameEdit.getText().toString();//当前地点名称
                            String path = PathUtil.addLocationPicPath(MediaActivity.this, devInfo.uid, location, locationResultArray[1]);
                            locationAdapterList.add(locationAdapterList.size() - 1, new LocationInfo(locationResultArray[1], location, path,
                                    String.valueOf(System.currentTimeMillis())));
                            locationIds.add(locationResultArray[1]);
                            Utils.savePreBitmap(currentBitmap, path, 20);
                            mHandler.sendEmptyMessage(MSG_SETLOCATION);
                        } else if (FuncFlagBean.FuncFlag.FUNC_DELETE == flag) {
                            deleteLocations(selectedLocations);
                            mHandler.sendEmptyMessage(MSG_DELETELOCATION);
                        }

                        // After any location result, a FUNC_NONE flag is set through a new
                        // FuncFlagBean. Motion track and cruise do the same below.
                        new FuncFlagBean().setLocationSave(FuncFlagBean.FuncFlag.FUNC_NONE);
                        break;
                    case 16: //移动追踪
                        Log.i("MediaLog", "AUTO_TRACK->FuncFlag: " + flag);
                        if (FuncFlagBean.FuncFlag.FUNC_SET == flag) {
                            mHandler.sendEmptyMessage(MSG_SET_MOTION_TRACK);
                        } else if (FuncFlagBean.FuncFlag.FUNC_GET == flag) {
                            mHandler.sendEmptyMessage(MSG_SET_MOTION_TRACK_FINISH);
                        }

                        new FuncFlagBean().setAutoTrack(FuncFlagBean.FuncFlag.FUNC_NONE);
                        break;
                    case 17: //点巡航
                        mHandler.sendEmptyMessage(MSG_SET_POINT_CRUISE_FINISH);
                        new FuncFlagBean().setPointTrack(FuncFlagBean.FuncFlag.FUNC_NONE);
                        break;
                    case 27:
                        Log.i("MediaLog", "setDevice: " + isSuccess);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void setDevice(int deviceId, boolean isSuccess) {
            switch (deviceId) {
                case 3: //灯光模式
                    if (isSuccess) {
                        // On success the light mode is passed to adjustParameter before the
                        // success toast is posted.
                        controlManager.adjustParameter(3, lightMode);
                        mHandler.sendEmptyMessage(MSG_SET_INFRARED_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(MSG_SET_INFRARED_FAIL);
                    }
                    break;
                case 31:
                    mHandler.sendEmptyMessage(MSG_UPDATE_RESOLUTION);
                    break;
                case 45: //分辨率
                    int modeB = 1;
                    // Rebuilds the mode that was requested from the resolution before the change,
                    // as switchResolution did, and passes it to adjustParameter on success. For
                    // example, FHD_HD at 1080 gives 4. UHD_VGA with the 720 option gives 4, 360
                    // gives 5 and 1080 gives 1.
                    int tmpMode = devInfo.isHD_VGA && resolution != RESOLUTION_720 ? 1 : 5;
                    if (devInfo.isFHD_VGA) {
                        tmpMode = resolution == RESOLUTION_1080 ? 5 : 1;
                    }
                    if (devInfo.isFHD_HD) {
                        tmpMode = resolution == RESOLUTION_1080 ? 4 : 1;
                    }
                    if (devInfo.isUHD_VGA) {
                        int tmpResolution = 0;
                        if (resolution == RESOLUTION_360) {
                            tmpResolution = (isResolutionOption1Selected ? resolutionOption1Value : resolutionOption2Value);
                        } else if (resolution == RESOLUTION_720) {
                            tmpResolution = (isResolutionOption1Selected ? resolutionOption1Value : resolutionOption2Value);
                        } else if (resolution == RESOLUTION_1080) {
                            tmpResolution = (isResolutionOption1Selected ? resolutionOption1Value : resolutionOption2Value);
                        }
                        if (tmpResolution != RESOLUTION_1080) {
                            modeB = tmpResolution == RESOLUTION_720 ? 4 : 5;
                        }
                    } else {
                        modeB = tmpMode;
                    }

                    if (isSuccess) {
                        controlManager.adjustParameter(45, modeB);
                    }
                    break;
                case 46:
                    mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_INFO);
                    break;
                default:
                    break;
            }
        }
    }
}
