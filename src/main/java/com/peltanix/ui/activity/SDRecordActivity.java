/*
 * Plays back recordings stored on a camera's SD card, with day-by-day navigation and a draggable
 * timeline, and can save local recordings and snapshots of what is playing. An SDRecordManager
 * created in initAction fetches the record list and handles playback; it and the TimePanel views
 * are given mHandler, and handleMessage turns the posted codes into changes on shared fields such
 * as recordList, recordTimeStamps, selectedRecordIndex, selectedDate and the
 * isRecord/isPreRecord/isPaused flags. A loaded list passes through sortRecordsByTime,
 * updateAvailableDates and filterRecordsForDay, which fills the timeline and may start a clip.
 * Portrait and landscape have separate control sets: mScreenOriention 1 selects the portrait views
 * and 2 the landscape ones, and each UI update has to target the matching set. An IdleWatchdog
 * thread posts to the same handler so the landscape controls hide after a period without input.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.manager.SDRecordManager;
import com.nordavik.Library.model.EventMsg;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.model.SDRecordInfo;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.RecordTimer;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.ToastUtils;
import com.nordavik.Library.util.Utils;
import com.nordavik.Library.view.TimePanel;
import com.peltanix.ui.dataPicker.DateUtils;
import com.peltanix.ui.dataPicker.MonthDateView;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.ui.view.SurfaceMonitor;
import com.peltanix.ui.view.hardware.bgSurface;
import com.peltanix.ui.view.hardware.hwSurface;
import com.peltanix.utils.Constants;
import com.peltanix.utils.OrientionChangeListener;
import com.peltanix.utils.PathUtil;
import com.peltanix.utils.RotationObserver;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements OnTouchListener so the three video surfaces send their touches to onTouch; views that
 * register this as click listener are handled by id in onSingleClick.
 */
public class SDRecordActivity extends BaseActivity implements View.OnTouchListener {
    private static final String TAG = "SDRecordActivity";
    // 录像按钮
    private ImageView recordButton;
    // 拍照按钮
    private ImageView snapshotButton;
    // 回放视频区域
    private RelativeLayout videoContainer;
    // 前一天按钮
    private ImageView beforeDayButton;
    // 后一天按钮
    private ImageView afterDayButton;
    // 时间轴
    private TimePanel timePanel;
    // 时间轴背景
    private ImageView timePanelBg;
    // 返回按钮
    private ImageView backButton;
    // 视频显示
    private SurfaceMonitor monitorView;
    // 无SDCard提示
    private View noSdcardView;
    /**
     * Portrait title bar; syncUiToOrientation shows it only when mScreenOriention is 1.
     */
    private LinearLayout titleBar;
    // 全屏按钮
    private ImageView fullScreenButton;

    /**
     * Shows the HH:mm start time of the selected clip, or 00:00 when the day has none.
     */
    private TextView timeLabel;
    /**
     * noSdcardPopup is set to null whenever it is dismissed, so the next showNoSdcardPopup builds
     * it again; datePopup is only ever dismissed in this class.
     */
    private PerfectPopupWindow noSdcardPopup, datePopup;
    /**
     * Confirm text inside the no-SD-card popup; its click closes the popups and then runs
     * onBackPressed.
     */
    private TextView noSdcardSureText;
    /**
     * Month calendar whose selected year and month drive collectMonthRecords and
     * updateCalendarDays.
     */
    private MonthDateView calendarView;

    /**
     * 回放视频image
     */
    private ImageView playButton;

    /**
     * 当前设备
     */
    private MyCamera camera;
    /**
     * Plays the shutter sound for snapshots; built in initAction and released in onDestroy.
     */
    private SoundPool soundPool;
    private SoundPool.Builder soundPoolBuilder;
    /**
     * Sound id returned by SoundPool.load and passed to play in takeSnapshot.
     */
    private int clickSoundId;
    private LinearLayout clockLayout;
    private ImageView clockIcon;
    private TextView clockNumText;
    /**
     * Portrait-only area below the video, hidden in landscape.
     */
    private LinearLayout bottomLayout;
    private ImageView backButtonFullScreen;
    /**
     * These landscape-only groups, together with dynamicLayoutFullScreen, are shown and hidden as
     * one by showFullScreenControl and hideLandControls.
     */
    private RelativeLayout titleBarFullScreen;
    private RelativeLayout controlLayoutFullScreen;
    private FrameLayout timePanelLayoutFullScreen;
    private LinearLayout clockLayoutFullScreen;
    private ImageView clockIconFullScreen;
    private TextView clockNumTextFullScreen;
    private ImageView beforeDayButtonFullScreen;
    private TextView dateTextFullScreen;
    private ImageView afterDayButtonFullScreen;
    private ImageView timePanelBgFullScreen;
    private LinearLayout dynamicLayoutFullScreen;
    private ImageView recordButtonFullScreen;
    private ImageView snapshotButtonFullScreen;
    /**
     * Landscape timeline; only one of timePanel and timePanelFullScreen gets data at any time,
     * chosen by mScreenOriention.
     */
    private TimePanel timePanelFullScreen;
    /**
     * Loading dialog; each showProgress call passes a timeout and an id, and onTimeOut in
     * initAction switches on that id.
     */
    private CamProgressDialog progressDialog;
    private TextView dateText;
    /**
     * Fetches lists, plays, pauses, records and captures; it is set to null in onDestroy, which is
     * why several callers check it for null before use.
     */
    private SDRecordManager recordManager;
    /**
     * Root of the landscape overlay, visible only in landscape.
     */
    private RelativeLayout replayLayoutFullScreen;

    /**
     * 最新的snapshot的路径
     */
    private String lastCapturePath = null;
    /**
     * 回放列表
     */
    private List<SDRecordInfo> recordList = new ArrayList<SDRecordInfo>();
    /**
     * 时间戳列表
     */
    private List<Long> recordTimeStamps = new ArrayList<Long>();

    /**
     * 事件时间列表
     */
    private List<Long> eventTimes = new ArrayList<Long>();
    /**
     * Distinct record dates in the order of the sorted recordList, built once on the first list
     * load; its last entry is the newest date and the base from which dateForOffset counts.
     */
    private List<String> recordDates = new ArrayList<String>();
    /**
     * Copy of recordList taken after sorting; filterRecordsForDay takes the selected day's entries
     * from it.
     */
    private List<SDRecordInfo> dayRecordList = new ArrayList<SDRecordInfo>();
    /**
     * Created with mHandler; startRecordTimer and stopRecordTimer bracket a local recording, and
     * message 65593 swaps in a fresh instance.
     */
    private RecordTimer recordTimer = null;
    /**
     * Set true by message 4 and false by messages 5, 65573 and 65574; it is passed to
     * setPlayButtonsEnabled, so true enables the record and snapshot buttons.
     */
    private boolean isPaused = false;
    /**
     * 判断是否初始化录像列表
     */
    private boolean initRecordListPositon = true;
    /**
     * 是否正在录像
     */
    private boolean isRecord = false;

    /**
     * True from pressing record until message 7, 9, 22 or 65593; together with isRecord it decides
     * whether stopRecording calls the manager and how the record buttons look.
     */
    private boolean isPreRecord = false;
    /**
     * Index into recordTimeStamps of the clip being played; -1 means no clip is chosen yet, and
     * playNextRecord and togglePlayPause answer that case with a toast.
     */
    private int selectedRecordIndex = -1;
    /**
     * Start time of the selected clip; filterRecordsForDay uses it to find the same clip's index
     * again after rebuilding recordTimeStamps.
     */
    private long selectedTimeStamp = 0;
    /**
     * Signed offset in days from the newest date in recordDates; changeDay moves it by one per
     * step.
     */
    private int dateChangeTag = 0;
    /**
     * yyyy-MM-dd date whose clips are on the timeline; empty until updateAvailableDates or
     * updateDateText sets it.
     */
    private String selectedDate = "";
    /**
     * Tap tracking for handleTouchGesture: isAction stays true from ACTION_DOWN until a second
     * finger or a move of more than 100 px cancels it.
     */
    private boolean isAction = false;
    private float downX = 0, moveX = 0, downY = 0, moveY = 0;
    /**
     * True until the first list load is handled; only while it is true does updateAvailableDates
     * build recordDates.
     */
    private boolean isFirstFlag = true;
    // 是否显示前一天按钮
    private boolean hasEarlierDay = false;
    /**
     * Set when the no-SD-card popup is shown and never cleared here; once set, back leaves the
     * activity even in landscape.
     */
    private boolean noSdcardDlgShow = false;
    /**
     * False on the first load, so filterRecordsForDay starts the second-to-last clip; changeDay
     * sets it true so a new day starts at its first clip.
     */
    private boolean isShowLast = false;
    /**
     * Hardware-decoding surfaces: hwSurface gets the frames and bgSurface shows the placeholder
     * background; playback uses them only when useHWSurface is true.
     */
    private bgSurface monitor;
    private hwSurface hardwareSurfaceMonitor;

    /**
     * Parent of the hardware surfaces; layoutSurface sizes hardwareSurfaceMonitor inside it.
     */
    private FrameLayout surfaceLayout;
    /**
     * Spinner shown while waiting for the auto-advance scheduled by message 5, and hidden by
     * message 4.
     */
    private ProgressBar waitProgress;
    /**
     * The watchdog loop checks watchdogStop on each pass, and onDestroy interrupts the thread.
     */
    private IdleWatchdog idleWatchdog;
    private boolean watchdogStop = false;

    /**
     * Sensor orientation listener and the observer of the system rotation setting;
     * lockOrientationTemporarily uses both together.
     */
    private OrientionChangeListener orientationListener;
    private RotationObserver rotationObserver;
    /**
     * Position of the camera in DeviceManager's device list, read from the "index" extra and
     * passed to SDRecordManager.
     */
    private int DeviceIndex;
    /**
     * True after message 65573 and cleared by 65572; while true, message 5 does not schedule the
     * next clip.
     */
    private boolean isPlayPause = false;
    /**
     * Records whether the current stop came from the user and picks the toast in messages 9 and
     * 65593, which reset it.
     */
    private boolean isUserStop = false;
    /**
     * Application-wide decoding setting copied when the activity is built; getParams combines it
     * with the device type.
     */
    private boolean h265hardDecode = YsxCamApplication.H265HWDecode;
    /**
     * Chooses hwSurface over SurfaceMonitor for frames and layout; it only becomes true in
     * getParams for device type flag 6 with hardware decoding on.
     */
    private boolean useHWSurface = false;

    //显示全屏幕控制栏
    private void showFullScreenControl() {
        // In landscape this shows the whole overlay, returning early if the landscape views were
        // never bound; in portrait only the play button is shown. Touching the watchdog restarts
        // the idle countdown, so the controls stay up for the full timeout.
        if (mScreenOriention == 2) {
            if (timePanelLayoutFullScreen == null) {
                return;
            }
            timePanelLayoutFullScreen.setVisibility(View.VISIBLE);
            controlLayoutFullScreen.setVisibility(View.VISIBLE);
            dynamicLayoutFullScreen.setVisibility(View.VISIBLE);
            titleBarFullScreen.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
        idleWatchdog.touch();
    }

    /**
     * Swaps between the portrait and landscape control sets after a rotation, then re-applies
     * record-button state and the video sizes for the new orientation. mScreenOriention 1 counts
     * as portrait; any other value shows the landscape overlay.
     */
    private void syncUiToOrientation() {
        boolean portrait = (mScreenOriention == 1);
        L.i("t30x", "syncUIWhenOrientationChanged isPortrait:" + portrait);

        titleBar.setVisibility(portrait ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility(portrait ? View.VISIBLE : View.GONE);

        replayLayoutFullScreen.setVisibility(portrait ? View.GONE : View.VISIBLE);

        fullScreenButton.setVisibility(portrait ? View.VISIBLE : View.GONE);

        // Run again so the clock and record button of the newly visible set reflect a recording
        // that is running or pending.
        updateRecordButtons(isRecord || isPreRecord);

        layoutVideoContainer();

        layoutSurface();
    }

    /**
     * Silent re-fetch used by the 30-second refresh (message 65589): no progress dialog, and
     * initRecordListPositon is cleared so filterRecordsForDay skips its auto-select-and-play step.
     */
    private void refreshRecordList() {
        long startTime = Util.getTimesOneDay(-14);
        long endTime = Util.getTimesOneDay(0);
        if (recordManager != null) {
            recordManager.getRecordList(recordList, startTime, endTime, 18);
        }
        initRecordListPositon = false;
    }

    /**
     * Called before starting a local recording: the recording counts as pending until message 7
     * confirms it, and both clocks show the preparing text.
     */
    private void showPreparingState() {
        isRecord = false;
        isPreRecord = true;
        clockNumText.setText(R.string.list_record_preparing);
        clockNumTextFullScreen.setText(R.string.list_record_preparing);
        updateRecordButtons(isRecord || isPreRecord);
    }

    /**
     * Moves to the next clip of the selected day. With 3 clips and index 2, the index becomes 3,
     * fails the bound, steps back to 2, shows the latest-record toast and stops any recording as a
     * user stop.
     */
    private void playNextRecord() {
        if (selectedRecordIndex != -1) {
            selectedRecordIndex++;
            if (selectedRecordIndex < recordTimeStamps.size()) {
                if (recordManager != null) {
                    recordManager.startRecord(recordTimeStamps.get(selectedRecordIndex));
                }
            } else {
                selectedRecordIndex--;
                ToastUtils.showShort(SDRecordActivity.this, R.string.list_the_latest_record_today);
                stopRecording(true);
            }
            // Keeps selectedTimeStamp in step with the index, including after the step back.
            if (selectedRecordIndex < recordTimeStamps.size()) {
                selectedTimeStamp = recordTimeStamps.get(selectedRecordIndex);
            }
        } else {
            ToastUtils.showShort(SDRecordActivity.this, R.string.list_select_a_record);
        }
    }

    /**
     * Needs a selected clip; the dialog waits up to 10 s with id 65570, whose timeout shows the
     * connection-timeout toast.
     */
    private void togglePlayPause() {
        if (selectedRecordIndex != -1) {
            progressDialog.showProgress(10000, 65570);
            recordManager.playOrPauseRecord();
        } else {
            ToastUtils.showShort(SDRecordActivity.this, R.string.list_select_a_record);
        }
    }

    /**
     * Turns off sensor-driven rotation during a configuration change and turns it back on 500 ms
     * later, but only when rotationObserver.getRotationStatus() returns 1; otherwise it stays off.
     */
    private void lockOrientationTemporarily() {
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

    // 关闭无SDcard提示框后重新显示
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void dismissNoSdcardPopup() {
        // Acts only while the popup is on screen: it is dismissed and dropped, and
        // showNoSdcardPopup builds a new one sized from the current mScreenRealWidth and
        // mScreenRealHeight, so it matches the rotated screen.
        if (noSdcardPopup != null && noSdcardPopup.isShowing()) {
            noSdcardPopup.dismiss();
            noSdcardPopup = null;
            showNoSdcardPopup();
        }
    }

    /**
     * Makes the hardware surface lay out and redraw: a layout is requested only if none is already
     * pending, and switching to INVISIBLE and back to VISIBLE makes the view re-apply its
     * visibility.
     */
    private void refreshSurface() {
        if (!hardwareSurfaceMonitor.isLayoutRequested()) {
            hardwareSurfaceMonitor.requestLayout();
        }
        hardwareSurfaceMonitor.setVisibility(View.INVISIBLE);
        hardwareSurfaceMonitor.setVisibility(View.VISIBLE);
    }

    /**
     * The button stays disabled until setPlayButtonsEnabled runs again (messages 4 and 5,
     * refreshUi); messages 16 and 65592 show the stored and failed toasts.
     */
    private void takeSnapshot() {
        snapshotButton.setEnabled(false);
        // The capture path is built per camera UID and kept in lastCapturePath.
        lastCapturePath = PathUtil.getCapturePath(SDRecordActivity.this, camera.getUID());
        recordManager.capture(lastCapturePath);
        // Plays the click at half volume on both channels, priority 1, no loop, normal rate.
        soundPool.play(clickSoundId, 0.5f, 0.5f, 1, 0, 1);
    }

    /**
     * Marks the calendar days that have records in the month shown by calendarView. Dates are
     * yyyy-MM-dd, so substring(8) gives the two-digit day, and "07" parses to 7. Duplicate days
     * are skipped and days past the month length are dropped.
     */
    private void updateCalendarDays() {
        List<Integer> dayList = new ArrayList<Integer>();
        dayList.clear();
        List<SDRecordInfo> dateList = new ArrayList<SDRecordInfo>();
        collectMonthRecords(dateList);
        int monthDays = DateUtils.getMonthDays(calendarView.getmSelYear(), calendarView.getmSelMonth());

        for (int i = 0; i < dateList.size(); i++) {
            SDRecordInfo recordItem = dateList.get(i);
            int day = Integer.valueOf(recordItem.getmDate().substring(8));
            if (!dayList.contains(day) && day <= monthDays) {
                dayList.add(day);
            }
        }
        calendarView.setDaysHasThingList(dayList);
    }

    /**
     * Picks the frame sink for the manager before onResume resumes playback. The hardware path
     * also sets the placeholder on bgSurface, gives the surface mHandler and sizes it; both paths
     * set the same play type and then size the container.
     */
    private void setupSurface() {
        if (useHWSurface) {
            recordManager.setFrameDataListen(hardwareSurfaceMonitor);
            monitor.setSurfaceBackground(R.drawable.my_camera_default);
            hardwareSurfaceMonitor.setPlayType(40);
            hardwareSurfaceMonitor.setHandler(mHandler);
            layoutSurface();
        } else {
            recordManager.setFrameDataListen(monitorView);
            monitorView.setSurfaceBackground(R.drawable.my_camera_default);
            monitorView.setPlayType(40);
        }
        layoutVideoContainer();
    }

    /**
     * Sizes the hardware surface to 16:9 inside surfaceLayout. In landscape, 1920x1200 (ratio 1.6)
     * is bound by width: width 1920, height 1080; 2340x1080 (ratio about 2.17) is bound by height:
     * height 1080, width 1920; an exact 16:9 screen is filled. Portrait always uses the full
     * width, so 1080 wide gives 1080*9/16 = 607 after integer division.
     */
    private void layoutSurface() {
        float screenRatio = mScreenRealWidth / (mScreenRealHeight * 1.0f);
        hardwareSurfaceMonitor.setParentView(surfaceLayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hardwareSurfaceMonitor.getLayoutParams();
        // 控制监视器的大小，这样视频显示的位置就限定了
        if (mScreenOriention == 2) {
            if (screenRatio < 1.7777778f) {
                params.width = mScreenRealWidth;
                params.height = params.width * 9 / 16;
            } else if (screenRatio > 1.7777778f) {
                params.height = mScreenRealHeight;
                params.width = params.height * 16 / 9;
            } else {
                params.width = mScreenRealWidth;
                params.height = mScreenRealHeight;
            }
        } else {
            params.width = mScreenRealWidth;
            params.height = params.width * 9 / 16;
        }
        params.gravity = Gravity.CENTER;
        hardwareSurfaceMonitor.setLayoutParams(params);
    }

    /**
     * Portrait uses the full available width at 4:3 for device type flag 6 (1080 wide gives 810
     * high) and 16:9 otherwise (607). Landscape fills the parent; any other orientation value
     * gives a zero-height slot with weight 1.
     */
    private void layoutVideoContainer() {
        if (mScreenOriention == 1) {
            if (camera != null && camera.getDevTypeFlag() == 6) {
                videoContainer.setLayoutParams(new LinearLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 3 / 4));
            } else {
                videoContainer.setLayoutParams(new LinearLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 9 / 16));
            }
        } else if (mScreenOriention == 2) {
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    /**
     * Copies the field state onto the views: date text, the selected clip's HH:mm, and the play
     * and record buttons; findViewById calls it last.
     */
    private void refreshUi() {
        // 设置当前日期---今天
        updateDateText();

        // 更新当前时间
        if (selectedRecordIndex != -1 && recordTimeStamps.size() > 0) {
            if (timeLabel != null) {
                String strTime = Util.getFormatDate(recordTimeStamps.get(selectedRecordIndex), "HH:mm");
                timeLabel.setText(strTime);
            } else {
                timeLabel.setText("00:00");
            }
        }

        // 正常状态为播放按钮
        playButton.setVisibility(isPaused ? View.INVISIBLE : View.VISIBLE);
        playButton.setSelected(isPaused);
        setPlayButtonsEnabled(isPaused);
        updateRecordButtons(isRecord || isPreRecord);
    }

    /**
     * With no date chosen, falls back to today. Otherwise it shows "today" or the raw date and
     * hides the after-day buttons when the date is the newest in recordDates or the list is empty.
     * The before-day buttons follow hasEarlierDay.
     */
    private void updateDateText() {
        if (!selectedDate.equals("")) {
            if (selectedDate.equals(Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd"))) {
                dateText.setText(getString(R.string.list_today));
                dateTextFullScreen.setText(getString(R.string.list_today));
            } else {
                dateText.setText(selectedDate);
                dateTextFullScreen.setText(selectedDate);
            }

            if (recordDates.size() > 0) {
                if (!selectedDate.equals(recordDates.get(recordDates.size() - 1))) {
                    afterDayButton.setVisibility(View.VISIBLE);
                    afterDayButtonFullScreen.setVisibility(View.VISIBLE);
                } else {
                    afterDayButton.setVisibility(View.GONE);
                    afterDayButtonFullScreen.setVisibility(View.GONE);
                }
            } else {
                afterDayButton.setVisibility(View.GONE);
                afterDayButtonFullScreen.setVisibility(View.GONE);
            }
        } else {
            selectedDate = Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            dateText.setText(getString(R.string.list_today));
            dateTextFullScreen.setText(getString(R.string.list_today));
        }
        if (hasEarlierDay) {
            beforeDayButton.setVisibility(View.VISIBLE);
            beforeDayButtonFullScreen.setVisibility(View.VISIBLE);
        } else {
            beforeDayButton.setVisibility(View.GONE);
            beforeDayButtonFullScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes hideSystemUi for portrait. On API 12–18, View.VISIBLE, which is 0, clears every flag;
     * on 19 and later only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is set, which also clears the hide and
     * immersive flags.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void restoreSystemUi() {
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Shows a popup the size of the screen that touching outside cannot close, and dims the window
     * to 60% alpha until it is dismissed. The view is inflated once and reused while noSdcardPopup
     * is non-null, and noSdcardDlgShow stays set so back finishes the activity.
     */
    private void showNoSdcardPopup() {
        noSdcardDlgShow = true;
        if (noSdcardPopup == null) {
            noSdcardView = LayoutInflater.from(this).inflate(R.layout.popupwindow_no_sdcard_hint, null);
            noSdcardSureText = (TextView) noSdcardView.findViewById(R.id.txt_sure_ok);
            noSdcardPopup = new PerfectPopupWindow(noSdcardView, mScreenRealWidth, mScreenRealHeight);
        }
        noSdcardSureText.setOnClickListener(this);
        noSdcardPopup.setTouchOutsideDismiss(false);
        View root = LayoutInflater.from(this).inflate(R.layout.activity_sd_record, null);
        noSdcardPopup.showAtLocation(root, Gravity.CENTER, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        // The listener restores full alpha on any dismissal, including the one done before the
        // rebuild after rotation.
        noSdcardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_sd_record;
    }

    @Override
    public void findViewById() {
        // Binds both the landscape and portrait control sets and registers this as click and touch
        // listener; the landscape overlay starts hidden. Which video surface is visible depends on
        // useHWSurface. The TimePanel drag callbacks touch the watchdog only while playButton is
        // visible, so dragging keeps controls that are already shown from timing out.
        timePanelLayoutFullScreen = (FrameLayout) findViewById(R.id.fl_time_panel_land);
        titleBarFullScreen = (RelativeLayout) findViewById(R.id.fl_title_bar_land);
        controlLayoutFullScreen = (RelativeLayout) findViewById(R.id.control_layout_land);
        backButtonFullScreen = (ImageView) findViewById(R.id.img_title_back_land);
        clockLayoutFullScreen = (LinearLayout) findViewById(R.id.ly_clock_land);
        clockIconFullScreen = (ImageView) findViewById(R.id.img_clock_icon_land);
        clockNumTextFullScreen = (TextView) findViewById(R.id.text_clock_num_land);
        beforeDayButtonFullScreen = (ImageView) findViewById(R.id.img_before_day_land);
        dateTextFullScreen = (TextView) findViewById(R.id.txt_select_date_land);
        afterDayButtonFullScreen = (ImageView) findViewById(R.id.img_after_day_land);
        timePanelBgFullScreen = (ImageView) findViewById(R.id.img_time_panel_bg_land);
        timePanelFullScreen = (TimePanel) findViewById(R.id.time_panel_view_land);
        dynamicLayoutFullScreen = (LinearLayout) findViewById(R.id.dynamic_layout_land);
        recordButtonFullScreen = (ImageView) findViewById(R.id.img_ctrl_record_land);
        snapshotButtonFullScreen = (ImageView) findViewById(R.id.img_ctrl_snapshot_land);

        replayLayoutFullScreen = (RelativeLayout) findViewById(R.id.replay_land);
        backButtonFullScreen.setOnClickListener(this);
        beforeDayButtonFullScreen.setOnClickListener(this);
        afterDayButtonFullScreen.setOnClickListener(this);
        recordButtonFullScreen.setOnClickListener(this);
        snapshotButtonFullScreen.setOnClickListener(this);
        replayLayoutFullScreen.setVisibility(View.GONE);
        titleBar = (LinearLayout) findViewById(R.id.fl_title_bar);
        backButton = (ImageView) findViewById(R.id.img_title_back);
        timePanelBg = (ImageView) findViewById(R.id.img_time_panel_bg);
        timePanel = (TimePanel) findViewById(R.id.time_panel_view);
        beforeDayButton = (ImageView) findViewById(R.id.img_before_day);
        dateText = (TextView) findViewById(R.id.txt_select_date);
        afterDayButton = (ImageView) findViewById(R.id.img_after_day);
        recordButton = (ImageView) findViewById(R.id.img_ctrl_record);
        snapshotButton = (ImageView) findViewById(R.id.img_ctrl_snapshot);
        clockLayout = (LinearLayout) findViewById(R.id.ly_clock);
        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.dynamic_layout);

        clockIcon = (ImageView) findViewById(R.id.img_clock_icon);
        clockNumText = (TextView) findViewById(R.id.txt_clock_num);

        videoContainer = (RelativeLayout) findViewById(R.id.rl_record_video);

        fullScreenButton = (ImageView) findViewById(R.id.img_full_screen);
        bottomLayout = (LinearLayout) findViewById(R.id.surface_bottom);

        backButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        beforeDayButton.setOnClickListener(this);
        afterDayButton.setOnClickListener(this);

        fullScreenButton.setOnClickListener(this);

        // monitor 播放
        monitorView = (SurfaceMonitor) findViewById(R.id.monitor_record_video);

        hardwareSurfaceMonitor = (hwSurface) findViewById(R.id.hardwareSurfaceMonitor);

        monitor = (bgSurface) findViewById(R.id.backgroundSurfaceView);

        surfaceLayout = (FrameLayout) findViewById(R.id.new_surface_layout);
        waitProgress = (ProgressBar) findViewById(R.id.pb_wait_video);

        // On API 26 and later the hardware surface is placed above the window and above other
        // media surfaces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hardwareSurfaceMonitor.setZOrderOnTop(true);
            hardwareSurfaceMonitor.setZOrderMediaOverlay(true);
        }

        // All three surfaces report to onTouch, which filters them by id.
        monitorView.setOnTouchListener(this);
        monitor.setOnTouchListener(this);
        hardwareSurfaceMonitor.setOnTouchListener(this);

        timeLabel = (TextView) findViewById(R.id.hhmm_label);

        if (useHWSurface) {
            monitorView.setVisibility(View.GONE);
            surfaceLayout.setVisibility(View.VISIBLE);
        } else {
            surfaceLayout.setVisibility(View.GONE);
            monitorView.setVisibility(View.VISIBLE);
        }

        // 实况 播放 暂停按钮
        playButton = (ImageView) findViewById(R.id.img_ctrl_record_play);
        playButton.setOnClickListener(this);

        timePanel.setOnActionListen(new TimePanel.OnActionListen() {
            @Override
            public void onMoving() {
                if (playButton.getVisibility() == View.VISIBLE) {
                    idleWatchdog.touch();
                }
            }
        });

        timePanelFullScreen.setOnActionListen(new TimePanel.OnActionListen() {
            @Override
            public void onMoving() {
                if (playButton.getVisibility() == View.VISIBLE) {
                    idleWatchdog.touch();
                }
            }
        });

        // Applies the starting field values to the newly bound views.
        refreshUi();
    }

    /**
     * Navigation bar height in pixels, or 0 when isNavigationBarShown finds the bar missing or
     * hidden.
     */
    public int getCurrentNavigationBarHeight(Activity activity) {
        if (isNavigationBarShown(activity)) {
            return getNavigationBarHeight(activity);
        } else {
            return 0;
        }
    }

    /**
     * Maps Build.BRAND, compared without case, to the name of a Settings.Global key that
     * navigationGestureEnabled reads; an empty or unlisted brand gets the default key.
     */
    public String getDeviceInfo() {
        String brand = android.os.Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    /**
     * Reads the framework dimension navigation_bar_height; returns 0 when no such resource id is
     * found.
     */
    public int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns 0 when gesture navigation is on, so the landscape timeline width gets no bar
     * allowance; otherwise the visible bar height. The context must be an Activity because of the
     * cast.
     */
    public int getNavigationBarRealHeight(Context context) {
        if (navigationGestureEnabled(context)) {
            return 0;
        } else {
            return getCurrentNavigationBarHeight((Activity) context);
        }
    }

    @Override
    public void getParams(Bundle extras) {
        // Without extras nothing is set: camera stays null and useHWSurface stays false.
        if (extras == null) {
            return;
        }

        DeviceIndex = extras.getInt("index", -1);
        extras.getInt("battery_cam_channel", 0);
        camera = DeviceManager.getDeviceManager().getDevices().get(DeviceIndex);

        // Only device type flag 6 can switch to the hardware surface, and then it follows the
        // application's H265HWDecode setting; other types keep the default false.
        if (camera.getDevTypeFlag() == 6) {
            if (h265hardDecode) {
                useHWSurface = true;
            } else {
                useHWSurface = false;
            }
        }

        setKeepOn(true);
        setScreenRoate(true);
    }

    @Override
    public void handleMessage(Message msg) {
        // Dispatches the codes posted to mHandler: timeline drags arrive as 65619 and watchdog
        // idle ticks as 65559, the rest from the objects given mHandler. The cases change the
        // shared playback and recording fields and update whichever control set mScreenOriention
        // selects.
        switch (msg.what) {
            // Sets isPaused, which enables record and snapshot, hides the wait spinner and cancels
            // any pending auto-advance.
            case 4:
                isPaused = true;
                waitProgress.setVisibility(View.INVISIBLE);
                setPlayButtonsEnabled(isPaused);
                mHandler.removeCallbacks(playNextVideoRunnable);
                break;
            // Ends any recording as a non-user stop and disables record and snapshot. Unless the
            // user paused (isPlayPause), the next clip is scheduled 10 s later with the spinner
            // shown; a message 4 before then cancels it.
            case 5:
                isPaused = false;
                stopRecording(false);
                setPlayButtonsEnabled(isPaused);
                if (!isPlayPause) {
                    mHandler.postDelayed(playNextVideoRunnable, 10 * 1000);
                    waitProgress.setVisibility(View.VISIBLE);
                }
                break;
            // Recording confirmed: start the timer, reset both clocks to zero and leave the
            // preparing state.
            case 7:
                recordTimer.startRecordTimer();
                clockNumText.setText(Utils.intToDate(0));
                clockNumTextFullScreen.setText(Utils.intToDate(0));
                isRecord = true;
                isPreRecord = false;
                break;
            // Timer tick: msg.obj holds the elapsed count as text, and the clock icons flip
            // visibility on each tick, so they blink.
            case 8:
                clockNumText.setText(Utils.intToDate(Integer.parseInt(msg.obj.toString())).toString());
                clockNumTextFullScreen.setText(Utils.intToDate(Integer.parseInt(msg.obj.toString())).toString());
                clockIcon.setVisibility(clockIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                clockIconFullScreen.setVisibility(clockIconFullScreen.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;
            // Recording stopped: the toast shows only if a recording had actually started, and it
            // says whether the user or the connection ended it.
            case 9:
                if (isRecord) {
                    if (isUserStop) {
                        ToastUtils.showShort(SDRecordActivity.this, R.string.list_videos_stored);
                        isUserStop = false;
                    } else {
                        ToastUtils.showShort(SDRecordActivity.this, R.string.list_videos_stored_by_bad_network);
                    }
                }
                recordTimer.stopRecordTimer();
                isRecord = false;
                isPreRecord = false;
                //停止录像时更新相应的UI
                updateRecordButtons(isRecord || isPreRecord);
                break;
            case 16:
                ToastUtils.showShort(SDRecordActivity.this, R.string.list_the_snapshot_has_been_stored);
                break;
            // Recording failed: the same cleanup as case 9, but the failure toast always shows.
            case 22:
                ToastUtils.showShort(SDRecordActivity.this, R.string.addcamera_fail_recording_video);
                recordTimer.stopRecordTimer();
                isRecord = false;
                isPreRecord = false;
                //停止录像失败时更新相应的UI
                updateRecordButtons(isRecord || isPreRecord);
                break;
            // Only the hardware surface gets the redraw nudge from refreshSurface.
            case 49:
                if (useHWSurface) {
                    refreshSurface();
                }
                break;
            // Closes any loading dialog before showing the no-SD-card popup, and turns off
            // stepping to earlier days.
            case 65568: {
                hideProgress();
                showNoSdcardPopup();
                hasEarlierDay = false;
                break;
            }
            case 65589:
                refreshRecordList();
                break;
            case 65619:
                // 时间轴拖动到新的位置
                if (!isFinishing()) {
                    // Pauses and then resumes playback, with 10 ms and 20 ms sleeps between the
                    // calls, before seeking.
                    recordManager.pauseRecord();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    recordManager.playRecord();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    // msg.obj is an "@"-separated string whose third field is the target start
                    // time; for "a@b@120000", currentTime is 120000, and with fewer than three
                    // fields it stays 0.
                    String[] msgs = ((String) msg.obj).split("@");
                    long currentTime = 0;
                    if (msgs.length > 2) {
                        currentTime = Long.parseLong(msgs[2]);
                    }
                    // Only an exact match with a clip start seeks and changes the selection;
                    // otherwise the index is kept and the timeline below snaps back to the clip
                    // already selected.
                    for (int i = 0; i < recordTimeStamps.size(); i++) {
                        if (recordTimeStamps.get(i) == currentTime) {
                            progressDialog.showProgress(10000, 65570);
                            recordManager.startRecord(currentTime);
                            selectedRecordIndex = i;
                            selectedTimeStamp = currentTime;
                            break;
                        }
                    }

                    // Moves the active timeline to the selected clip, or to 0 when the day has no
                    // clips.
                    if (mScreenOriention == 1) {
                        if (recordTimeStamps.size() > 0) {
                            timePanel.toTargetPosition(timePanel.timeMillis2Minutes(recordTimeStamps.get(selectedRecordIndex)));
                        } else {
                            timePanel.toTargetPosition(0);
                        }
                    } else {
                        if (recordTimeStamps.size() > 0) {
                            timePanelFullScreen.toTargetPosition(timePanelFullScreen.timeMillis2Minutes(recordTimeStamps.get(selectedRecordIndex)));
                        } else {
                            timePanelFullScreen.toTargetPosition(0);
                        }
                    }
                }
                break;
            case 65559:
                // 无操作超时，隐藏控制栏
                if (playButton.getVisibility() == View.VISIBLE) {
                    // Hides only while controls are shown, so repeated idle ticks change nothing.
                    hideLandControls();
                }
                break;
            // No records found: reset the timeline to 0, show the toast and turn off earlier-day
            // navigation.
            case 65560:
                hideProgress();
                if (mScreenOriention == 1) {
                    timePanel.toTargetPosition(0);
                } else {
                    timePanelFullScreen.toTargetPosition(0);
                }
                ToastUtils.showShort(SDRecordActivity.this, R.string.list_finding_no_record);
                hasEarlierDay = false;
                break;
            case 65561:
                // 取消 正在加载...
                hideProgress();
                // Sorting by getmTimeName comes first so that recordDates and the day's timestamps
                // follow that order; dayRecordList is a separate copy of the sorted list.
                sortRecordsByTime();
                dayRecordList = new ArrayList<SDRecordInfo>(recordList);
                // 计算了recordList中所有录像的日期
                updateAvailableDates();
                filterRecordsForDay();
                // Later loads skip rebuilding recordDates in updateAvailableDates.
                isFirstFlag = false;

                // Schedules a silent re-fetch 30 s later; onDestroy removes it.
                mHandler.sendEmptyMessageDelayed(65589, 30 * 1000);
                break;
            case 65571:
                hideProgress();
                break;
            // Playback running: the active surface shows its play state, the user-pause flag
            // clears, and in portrait the play button hides.
            case 65572:
                if (useHWSurface) {
                    hardwareSurfaceMonitor.setPlayStatus(true);
                } else {
                    monitorView.setPlayStatus(true);
                }
                isPlayPause = false;
                playButton.setSelected(true);

                if (mScreenOriention == 1) {
                    playButton.setVisibility(View.INVISIBLE);
                }
                break;
            // Playback paused: isPlayPause stops case 5 from advancing, and in portrait the play
            // button shows.
            case 65573:
                if (useHWSurface) {
                    hardwareSurfaceMonitor.setPlayStatus(false);
                } else {
                    monitorView.setPlayStatus(false);
                }
                isPlayPause = true;
                isPaused = false;
                playButton.setSelected(false);
                if (mScreenOriention == 1) {
                    playButton.setVisibility(View.VISIBLE);
                }
                break;
            // Moves on to the next clip through playNextRecord.
            case 65574:
                isPaused = false;
                playButton.setSelected(false);
                playNextRecord();
                break;
            case 65575:
                ToastUtils.showShort(SDRecordActivity.this, R.string.list_failed_to_get_video);
                break;
            // Clip started: show its HH:mm and move the active timeline to it when the index is in
            // range.
            case 65576:
                playButton.setSelected(true);
                if (timeLabel != null) {
                    if (recordTimeStamps.size() > 0) {
                        String strTime = Util.getFormatDate(recordTimeStamps.get(selectedRecordIndex), "HH:mm");
                        timeLabel.setText(strTime);
                    } else {
                        timeLabel.setText("00:00");
                    }
                }
                if (recordTimeStamps.size() > 0 && selectedRecordIndex < recordTimeStamps.size()) {
                    if (mScreenOriention == 1) {
                        timePanel.toTargetPosition(timePanel.timeMillis2Minutes(recordTimeStamps.get(selectedRecordIndex)));
                    } else {
                        timePanelFullScreen.toTargetPosition(timePanelFullScreen.timeMillis2Minutes(recordTimeStamps.get(selectedRecordIndex)));
                    }
                }
                break;
            case 65592:
                ToastUtils.showShort(SDRecordActivity.this, R.string.snapshot_has_been_stored_failed);
                break;
            // Store failed: the same handling as case 9, but with the failure toasts.
            case 65593:
                if (isRecord) {
                    if (isUserStop) {
                        ToastUtils.showShort(SDRecordActivity.this, R.string.list_videos_stored_failed);
                        isUserStop = false;
                    } else {
                        ToastUtils.showShort(SDRecordActivity.this, R.string.list_videos_stored_by_bad_network);
                    }
                }
                // This path stops the timer and then replaces it with a new instance.
                recordTimer.stopRecordTimer();
                recordTimer = new RecordTimer(mHandler);
                isRecord = false;
                isPreRecord = false;
                //停止录像时更新相应的UI
                updateRecordButtons(isRecord || isPreRecord);
                break;
            default:
                break;
        }
    }

    @Override
    public void initAction() {
        // Creates the helpers later callbacks rely on: the orientation listener and observer, a
        // 4-second idle watchdog started at once, the record timer, and the loading dialog whose
        // timeout handler resets the timeline or reports a connection timeout. createRecordManager
        // runs last because it starts the first list load, which shows progressDialog.
        orientationListener = new OrientionChangeListener(this);
        rotationObserver = new RotationObserver(this, mHandler, orientationListener);
        idleWatchdog = new IdleWatchdog(4);
        idleWatchdog.start();

        recordTimer = new RecordTimer(mHandler);
        progressDialog = CamProgressDialog.createProgressDialog(SDRecordActivity.this, 0, getString(R.string.list_is_responding_wait), new CamProgressDialog.OnTimeOutListener() {

            @Override
            public void onTimeOut(CamProgressDialog dialog, int what) {
                switch (what) {
                    // Record-list load timed out (started by loadRecordListWithProgress): reset
                    // the timeline, show the toast and turn off earlier-day navigation.
                    case 65569:
                        if (mScreenOriention == 1) {
                            timePanel.toTargetPosition(0);
                        } else {
                            timePanelFullScreen.toTargetPosition(0);
                        }
                        Toast.makeText(SDRecordActivity.this, R.string.list_get_record_list_filed, Toast.LENGTH_SHORT).show();
                        hasEarlierDay = false;
                        break;
                    // Playback request timed out.
                    case 65570:
                        Toast.makeText(SDRecordActivity.this, R.string.list_connection_timeout, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });

        // API 21 and later use the builder with media-usage attributes, older versions the
        // stream-type constructor; both allow 5 streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPoolBuilder = new SoundPool.Builder();
            soundPoolBuilder.setMaxStreams(5);
            AudioAttributes.Builder audioattr = new AudioAttributes.Builder();
            audioattr.setUsage(AudioAttributes.USAGE_MEDIA);
            soundPoolBuilder.setAudioAttributes(audioattr.build());
            soundPool = soundPoolBuilder.build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        clickSoundId = soundPool.load(this, R.raw.camera_click, 1);

        setupTimepanelLayout();
        // 初始化 SD录像管理对象
        createRecordManager();
    }

    /**
     * True only when the window has a navigationBarBackground view that is neither GONE nor
     * INVISIBLE.
     */
    public boolean isNavigationBarShown(Activity activity) {
        View view = activity.findViewById(android.R.id.navigationBarBackground);
        if (view == null) {
            return false;
        }
        int visible = view.getVisibility();
        return visible != View.GONE && visible != View.INVISIBLE;
    }

    /**
     * Reads the global setting named by getDeviceInfo; any non-zero value counts as gesture
     * navigation, and a missing setting counts as off.
     */
    public boolean navigationGestureEnabled(Context context) {
        int val = Settings.Global.getInt(context.getContentResolver(), getDeviceInfo(), 0);
        return val != 0;
    }

    /**
     * Daemon thread that posts 65559 to mHandler once timeoutMillis pass without a touch, checking
     * every 200 ms. With the 4-second timeout from initAction, the message arrives 4.0–4.2 s after
     * the last touch, and the countdown then restarts, so idle posts repeat about every 4 s.
     */
    private class IdleWatchdog extends Thread {
        /**
         * Written on the UI thread by touch and expire and read by the polling loop.
         */
        private long lastActiveTime;
        private final long timeoutMillis;

        public IdleWatchdog(int timeoutSeconds) {
            this.timeoutMillis = timeoutSeconds * 1000;
            setDaemon(true);
        }

        public void touch() {
            this.lastActiveTime = System.currentTimeMillis();
        }

        /**
         * Backdates the last activity by exactly the timeout, so the next check after the clock
         * moves on finds it overdue and the controls hide within about 200 ms.
         */
        public void expire() {
            this.lastActiveTime = System.currentTimeMillis() - this.timeoutMillis;
        }

        @Override
        public void run() {
            this.lastActiveTime = System.currentTimeMillis();
            // An interrupt that lands during sleep, as onDestroy sends, breaks out of the loop.
            while (!watchdogStop) {
                if ((this.lastActiveTime + this.timeoutMillis) < System.currentTimeMillis()) {
                    mHandler.sendEmptyMessage(65559);
                    // Restarting the countdown here keeps the thread from posting on every 200 ms
                    // check.
                    this.lastActiveTime = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back first returns to portrait; with the no-SD-card popup shown, or in
        // portrait, it leaves as usual.
        if (mScreenOriention == 2 && !noSdcardDlgShow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The order matters. Rotation sensing is paused, and the system bars and watchdog are set
        // for the new orientation: landscape keeps controls for a full timeout and portrait
        // expires them. Then the control sets are swapped, the active TimePanel is set up and
        // given the current day's data, and the popup is rebuilt at the new size.
        super.onConfigurationChanged(configuration);
        lockOrientationTemporarily();
        if (mScreenOriention == 2) {
            hideSystemUi();
            idleWatchdog.touch();
        } else {
            restoreSystemUi();
            idleWatchdog.expire();
        }
        syncUiToOrientation();
        setupTimepanelLayout();
        setTimelineData(recordTimeStamps, eventTimes, recordManager.getCurTimeZone(), selectedRecordIndex);
        // 如果有无SDcard提示框 则须重新显示
        dismissNoSdcardPopup();
    }

    private void sortRecordsByTime() {
        // Sorts recordList in place by getmTimeName; a comparison that throws is logged and
        // treated as equal.
        Collections.sort(recordList, new Comparator<SDRecordInfo>() {
            @Override
            public int compare(SDRecordInfo o1, SDRecordInfo o2) {
                try {
                    return o1.getmTimeName().compareTo(o2.getmTimeName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    private void collectMonthRecords(List<SDRecordInfo> dateList) {
        // Keeps the records whose date string contains the year-month text that Util.getRealMonth
        // builds from the calendar's selection.
        dateList.clear();
        for (SDRecordInfo item : recordList) {
            if (item.getmDate().contains(Util.getRealMonth(calendarView.getmSelYear(), calendarView.getmSelMonth()))) {
                dateList.add(item);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches both TimePanels from mHandler first so drags stop posting 65619, then releases
        // the sound pool and dialog, the pending refresh, the auto-advance message and runnable,
        // the record manager and the watchdog. Setting recordManager to null makes the null checks
        // in later callers skip their work.
        if (timePanel != null) {
            timePanel.setHandler(null, 0);
            timePanel = null;
        }
        if (timePanelFullScreen != null) {
            timePanelFullScreen.setHandler(null, 0);
            timePanelFullScreen = null;
        }
        super.onDestroy();
        orientationListener.disable();
        soundPool.release();

        hideProgress();

        mHandler.removeMessages(65589);
        mHandler.removeMessages(5);
        mHandler.removeCallbacks(playNextVideoRunnable);
        recordManager.unInitRecordManager();
        recordManager = null;

        if (idleWatchdog != null && !idleWatchdog.isInterrupted()) {
            idleWatchdog.interrupt();
        }
        idleWatchdog = null;
    }

    /**
     * A network change ends any local recording as a non-user stop, so message 9 or 65593 shows
     * the bad-network toast.
     */
    @Override
    public void onNetworkChange(int type) {
        // 停止录像操作
        stopRecording(false);
    }

    @Override
    protected void onResume() {
        // Re-attaches the frame sink before resuming playback and starts watching the rotation
        // setting; onStop pauses playback and stops that observer.
        super.onResume();
        setupSurface();
        recordManager.playRecord();
        rotationObserver.startObserver();
    }

    @Override
    public void onSingleClick(View v) {
        // Dispatches clicks from both control sets; the portrait and landscape ids share cases.
        switch (v.getId()) {
            // Confirming the no-SD-card hint closes the popups and then runs onBackPressed.
            case R.id.txt_sure_ok:
                dismissPopups();
                onBackPressed();
                break;
            case R.id.iv_left:
                // Calendar month arrows move the month and then mark its days with records again.
                calendarView.onLeftClick();
                // update calendar
                updateCalendarDays();
                break;
            case R.id.iv_right:
                calendarView.onRightClick();
                // update calendar
                updateCalendarDays();
                break;
            case R.id.tv_today:
                calendarView.setTodayToView();
                break;
            case R.id.img_full_screen:
                // Forces landscape; onConfigurationChanged does the rest of the switch.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.img_title_back:
            case R.id.img_title_back_land:
                onBackPressed();
                break;
            case R.id.img_before_day:
            case R.id.img_before_day_land:
                // The day arrows jump to the nearest day with records and keep the controls
                // visible.
                changeDay(false);
                idleWatchdog.touch();
                break;
            case R.id.img_after_day:
            case R.id.img_after_day_land:
                changeDay(true);
                idleWatchdog.touch();
                break;
            case R.id.img_ctrl_record:
            case R.id.img_ctrl_record_land:
                // Recording needs storage permission and at least 300 free as measured by
                // Utils.getSDCardFreeSize; snapshots below need 100.
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showShort(SDRecordActivity.this, R.string.addcamera_to_open_storage_author_title);
                    break;
                }
                if (!Utils.isSDCardValid() || (Utils.getSDCardFreeSize() < 300)) {
                    ToastUtils.showShort(SDRecordActivity.this, R.string.list_media_toast_storage_space_less);
                    break;
                }
                startRecordAction();
                idleWatchdog.touch();
                break;
            case R.id.img_ctrl_snapshot:
            case R.id.img_ctrl_snapshot_land:
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showShort(SDRecordActivity.this, R.string.addcamera_to_open_storage_author_title);
                    break;
                }
                if (!Utils.isSDCardValid() || (Utils.getSDCardFreeSize() < 100)) {
                    ToastUtils.showShort(SDRecordActivity.this, R.string.list_media_toast_storage_space_less);
                    break;
                }
                takeSnapshot();
                idleWatchdog.touch();
                break;

            // 实况播放 和 暂停播放
            case R.id.img_ctrl_record_play:
                togglePlayPause();
                idleWatchdog.touch();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        // Stops any recording as a user stop, pauses playback and stops the rotation observer;
        // onResume resumes playback and observing.
        super.onStop();
        stopRecording(true);
        recordManager.pauseRecord();
        //设备的所有操作完成后停止方向改变的监听
        rotationObserver.stopObserver();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Runs tap detection, then forwards the event to the active surface; returning true
        // consumes every event on these views.
        switch (view.getId()) {
            case R.id.backgroundSurfaceView:
            case R.id.hardwareSurfaceMonitor:
            case R.id.monitor_record_video:
                // 双击等操作
                handleTouchGesture(event);
                if (useHWSurface) {
                    hardwareSurfaceMonitor.onTouchEvent(event);
                } else {
                    monitorView.onTouchEvent(event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Re-applies the system bar state for the current orientation on each focus change.
        if (mScreenOriention == 2) {
            hideSystemUi();
        } else {
            restoreSystemUi();
        }
    }

    private void startRecordAction() {
        // Uses the selected state of the current orientation's record button as the on/off state;
        // arr holds the two path parts from PathUtil.getRecordPath. Starting enters the preparing
        // state, and stopping counts as a user stop.
        String[] arr = PathUtil.getRecordPath(this, camera.getUID());
        if (mScreenOriention != 2) {
            if (!recordButton.isSelected()) {
                showPreparingState();
                if (recordManager != null) {
                    recordManager.startRecord(arr[0], arr[1]);
                }
            } else {
                stopRecording(true);
            }
        } else {
            if (!recordButtonFullScreen.isSelected()) {
                showPreparingState();
                if (recordManager != null) {
                    recordManager.startRecord(arr[0], arr[1]);
                }
            } else {
                stopRecording(true);
            }
        }
    }

    private void dismissPopups() {
        // The no-SD-card popup is dropped so the next show rebuilds it; datePopup is only
        // dismissed.
        if (noSdcardPopup != null && noSdcardPopup.isShowing()) {
            noSdcardPopup.dismiss();
            noSdcardPopup = null;
        }
        if (datePopup != null && datePopup.isShowing()) {
            datePopup.dismiss();
        }
    }

    private void filterRecordsForDay() {
        // Rebuilds the timeline for selectedDate: collects the clip start times, finds
        // selectedTimeStamp's index again, gathers that day's event times and gives both lists to
        // the active TimePanel. When initRecordListPositon is set, it also picks a clip and starts
        // it.
        recordTimeStamps.clear();
        for (SDRecordInfo item : dayRecordList) {
            if (item.getmDate().equals(selectedDate)) {
                recordTimeStamps.add(item.getmTimeStamp());
            }

        }
        // The last match wins; if the previous clip is not on this day, the index is left
        // unchanged.
        for (int j = 0; j < recordTimeStamps.size(); j++) {
            if (selectedTimeStamp == recordTimeStamps.get(j)) {
                selectedRecordIndex = j;
            }
        }

        MessageManager mm = new MessageManager(this);
        List<EventMsg> eventMsgs = mm.queryMessagesByUid(camera.getUID());
        eventTimes.clear();
        for (EventMsg eventMsg : eventMsgs) {

            // Event times are in seconds, so multiplying by 1000 gives milliseconds (1000 s
            // becomes 1,000,000 ms), and the day is judged in the camera's time zone.
            Long date = Long.valueOf(eventMsg.getmEventTime()) * 1000L;
            String formatDate = Util.getFormatDateWithTimezone(date, "yyyy-MM-dd", camera.getTimeZone());
            if (formatDate.equals(selectedDate)) {
                eventTimes.add(date);
            }

        }

        // 设置时间轴显示的时区
        if (recordManager != null) {
            Log.i(TAG, "filterEvent: " + recordManager.getCurTimeZone());
            if (mScreenOriention == 1) {
                timePanel.setTimeMillisList(recordTimeStamps, eventTimes, recordManager.getCurTimeZone());
            } else {
                timePanelFullScreen.setTimeMillisList(recordTimeStamps, eventTimes, recordManager.getCurTimeZone());
            }
        }

        // With the flag cleared, only the timeline data changes.
        if (!initRecordListPositon)
            return;
        if (!isShowLast && recordTimeStamps.size() > 0) {
            // The first load picks the second-to-last clip (5 clips give index 3), or the only
            // one; after changeDay, isShowLast picks index 0. With no clips the index becomes 0
            // and the timeline resets below.
            selectedRecordIndex = recordTimeStamps.size() == 1 ? recordTimeStamps.size() - 1 : recordTimeStamps.size() - 2;
        } else {
            selectedRecordIndex = 0;
        }
        if (recordTimeStamps.size() > 0) {
            selectedTimeStamp = recordTimeStamps.get(selectedRecordIndex);
            progressDialog.showProgress(10000, 65570);
            // The start request runs on a new thread; recordManager is read once into a local so a
            // null left by onDestroy is skipped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SDRecordManager manager = recordManager;
                    if (manager != null) {
                        manager.startRecord(recordTimeStamps.get(selectedRecordIndex));
                    }
                }
            }).start();
        } else {
            if (mScreenOriention == 1) {
                timePanel.toTargetPosition(0);
            } else {
                timePanelFullScreen.toTargetPosition(0);
            }
        }
    }

    /**
     * First list load with a 15 s dialog (id 65569, whose timeout shows the failure toast); it
     * sets initRecordListPositon so filterRecordsForDay starts a clip when the list is handled.
     */
    private void loadRecordListWithProgress() {
        long startTime = Util.getTimesOneDay(-14);
        long endTime = Util.getTimesOneDay(0);
        // 正在加载...
        progressDialog.showProgress(15 * 1000, 65569);
        recordManager.getRecordList(recordList, startTime, endTime, 18);
        initRecordListPositon = true;
    }

    /**
     * Hides the status and navigation bars in landscape; API 19 and later add immersive-sticky and
     * stable-layout flags, so bars swiped into view hide again and the layout keeps its size.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Hides the dialog only when it exists and is showing, so callers need no checks of their own.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hideProgress();
        }
    }

    /**
     * Auto-advance scheduled by message 5; it does nothing while Constants.netWorkAvailable is
     * false.
     */
    private Runnable playNextVideoRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.netWorkAvailable) {
                playNextRecord();
            }
        }
    };

    /**
     * Counterpart of showFullScreenControl that uses GONE; in portrait only the play button hides.
     */
    private void hideLandControls() {
        if (mScreenOriention == 2) {
            if (timePanelLayoutFullScreen == null) {
                return;
            }
            timePanelLayoutFullScreen.setVisibility(View.GONE);
            controlLayoutFullScreen.setVisibility(View.GONE);
            dynamicLayoutFullScreen.setVisibility(View.GONE);
            titleBarFullScreen.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only on the first load: collects the distinct dates in recordList order, selects the
     * last one, labels it "today" when it matches the device date, and turns on the before-day
     * buttons when an older date exists.
     */
    private void updateAvailableDates() {
        if (isFirstFlag) {
            for (SDRecordInfo info : dayRecordList) {
                if (!recordDates.contains(info.getmDate())) {
                    recordDates.add(info.getmDate());
                }
            }
            selectedDate = recordDates.get(recordDates.size() - 1);
            // set the current date to TextView
            if (Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd").equals(selectedDate)) {
                dateText.setText(R.string.list_today);
                dateTextFullScreen.setText(R.string.list_today);
            } else {
                dateText.setText(selectedDate);
                dateTextFullScreen.setText(selectedDate);
            }
            if (!recordDates.get(0).equals(selectedDate)) {
                beforeDayButton.setVisibility(View.VISIBLE);
                beforeDayButtonFullScreen.setVisibility(View.VISIBLE);
                hasEarlierDay = true;
            } else {
                beforeDayButton.setVisibility(View.GONE);
                beforeDayButtonFullScreen.setVisibility(View.GONE);
                hasEarlierDay = false;
            }
        }
    }

    private void createRecordManager() {
        // The manager gets mHandler for its callbacks and useHWSurface for its decoding path, and
        // the first list load starts at once.
        recordManager = new SDRecordManager(DeviceIndex, mHandler, SDRecordActivity.this, useHWSurface);
        loadRecordListWithProgress();
    }

    private void setupTimepanelLayout() {
        // Sets up the TimePanel of the current orientation: a bar width of four times the screen
        // density and a panel 1440 bar widths long (density 3 gives 12 px and 17280 px in all),
        // drag messages posted as 65619, plus colors, a label and a background. In landscape the
        // visible width may be widened on screens at least twice as wide as tall.
        int timeBarWidth = ScreenUtils.getScreenDensity(this) * 4;
        int timeBarTotalWidth = 1440 * timeBarWidth;
        int screenWidthTemp = mScreenRealWidth;
        if (mScreenOriention == 1) {
            timePanel.setHandler(mHandler, 65619);
            FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(timeBarTotalWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            timePanel.setLayoutParams(parm);
            timePanel.intentParameter(screenWidthTemp, timeBarTotalWidth, timeBarWidth, timePanelBg);
            TextView tv = (TextView) findViewById(R.id.time_label);
            timePanel.setTextLabel(tv);
            // getColor(int, Theme) exists from API 23 on; older versions use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePanel.setColor(getResources().getColor(R.color.text_white, null), getResources().getColor(R.color.time_line_scale_color, null), getResources().getColor(R.color.time_line_rect_color, null));
            } else {
                timePanel.setColor(getResources().getColor(R.color.text_white), getResources().getColor(R.color.time_line_scale_color), getResources().getColor(R.color.time_line_rect_color));
            }
        } else {
            int screenHeightTemp = mScreenRealHeight;
            int navigationbarHeight = getNavigationBarRealHeight(this);
            // 长宽比不小于2的屏幕使用可用宽度加导航栏高度
            if (screenWidthTemp / screenHeightTemp >= 2) {
                // The test above uses integer division: 2340/1080 is 2 and qualifies, while
                // 1920/1080 is 1 and does not.
                if (navigationbarHeight == 0) {
                    screenWidthTemp = mScreenAvailableWidth;
                } else {
                    screenWidthTemp = mScreenAvailableWidth + navigationbarHeight;
                }
            }
            timePanelFullScreen.setHandler(mHandler, 65619);
            FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(timeBarTotalWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            timePanelFullScreen.setLayoutParams(parm);
            timePanelFullScreen.intentParameter(screenWidthTemp, timeBarTotalWidth, timeBarWidth, timePanelBgFullScreen);
            TextView tv = (TextView) findViewById(R.id.time_label_land);
            timePanelFullScreen.setTextLabel(tv);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePanelFullScreen.setColor(getResources().getColor(R.color.text_white, null), getResources().getColor(R.color.time_line_scale_color, null), getResources().getColor(R.color.time_line_rect_color, null));
            } else {
                timePanelFullScreen.setColor(getResources().getColor(R.color.text_white), getResources().getColor(R.color.time_line_scale_color), getResources().getColor(R.color.time_line_rect_color));
            }
        }
    }

    /**
     * Stores who stopped, for the toasts in messages 9 and 65593; the manager is asked to stop
     * only while a recording is running or pending.
     */
    private void stopRecording(boolean userStopped) {
        isUserStop = userStopped;
        if (isRecord || isPreRecord) {
            recordManager.stopRecord();
        }
    }

    private String dateForOffset(int offset, String timezone) {
        // Gives the date offset days from the newest date in recordDates: the millisecond offset
        // is added, and the result is read as a calendar date in the given time zone. An offset of
        // -1 gives the day before the newest date.
        long timeStamp = Util.date2TimeMillis(recordDates.get(recordDates.size() - 1)) + 24 * 60 * 60 * 1000L * offset;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.setTimeInMillis(timeStamp);
        return Util.getRealDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Gives the clip and event times to the active TimePanel and centers it on the clip at index,
     * or on 0 when the list is empty; index has to be valid for a non-empty list.
     */
    private void setTimelineData(List<Long> recordTimestamps, List<Long> eventTimestamps, String timezone, int index) {
        if (mScreenOriention == 1) {
            timePanel.setTimeMillisList(recordTimestamps, eventTimestamps, timezone);
            Log.i(TAG, "size-->" + recordTimestamps.size());
            if (recordTimestamps.size() > 0) {
                timePanel.toTargetPosition(timePanel.timeMillis2Minutes(recordTimestamps.get(index)));
            } else {
                timePanel.toTargetPosition(0);
            }
        } else {
            timePanelFullScreen.setTimeMillisList(recordTimestamps, eventTimestamps, timezone);
            Log.i(TAG, "size-->" + recordTimestamps.size());
            if (recordTimestamps.size() > 0) {
                timePanelFullScreen.toTargetPosition(timePanelFullScreen.timeMillis2Minutes(recordTimestamps.get(index)));
            } else {
                timePanelFullScreen.toTargetPosition(0);
            }
        }
    }

    /**
     * true marks the active record button as selected and shows its clock; the clock of the other
     * orientation is always hidden.
     */
    private void updateRecordButtons(boolean playing) {
        if (mScreenOriention == 2) {
            recordButtonFullScreen.setSelected(playing);
            clockLayoutFullScreen.setVisibility(playing ? View.VISIBLE : View.GONE);
            clockLayout.setVisibility(View.GONE);
        } else {
            recordButton.setSelected(playing);
            clockLayout.setVisibility(playing ? View.VISIBLE : View.GONE);
            clockLayoutFullScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Detects a single tap: a second finger, or a one-finger move of more than 100 px in x or y,
     * cancels it. A tap hides shown controls by expiring the watchdog, or shows hidden ones.
     * Returns whether a tap is still in progress, which is false after ACTION_UP.
     */
    private boolean handleTouchGesture(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            isAction = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // 多点触屏
            isAction = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() == 1) {
                moveX = event.getX();
                moveY = event.getY();
                if ((Math.abs((int) (downX - moveX)) > 100) || (Math.abs((int) (downY - moveY)) > 100)) {
                    // 移动距离过大，不算单击
                    isAction = false;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // 单点触摸
            if (isAction) {
                // 简单的单击响应
                if (playButton.getVisibility() == View.VISIBLE) {
                    idleWatchdog.expire();
                } else {
                    showFullScreenControl();
                }
                isAction = false;
            }
        }
        return isAction;
    }

    private void changeDay(boolean forward) {
        // Moves dateChangeTag by one day and recurses until a date in recordDates is reached. If
        // recordDates holds only the newest date and a date three days earlier, stepping back
        // tries offsets -1 and -2 and stops at -3.
        if (forward) {
            dateChangeTag += 1;
        } else {
            dateChangeTag -= 1;
        }
        selectedDate = dateForOffset(dateChangeTag, recordManager.getCurTimeZone());
        // 判断是不是有录像，没有则继续切换
        if (!recordDates.contains(selectedDate)) {
            changeDay(forward);
            return;
        }
        dateText.setText(selectedDate);
        dateTextFullScreen.setText(selectedDate);
        if (forward) {
            // 判断当前加载的日期是否是获取录像列表的最后一天
            // 如果是，则不显示后一个按钮
            if (recordDates.size() > 0 && recordDates.get(recordDates.size() - 1).equals(selectedDate)) {
                if (selectedDate.equals(Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd"))) {
                    dateText.setText(getString(R.string.list_today));
                    dateTextFullScreen.setText(getString(R.string.list_today));
                }
                afterDayButton.setVisibility(View.GONE);
                afterDayButtonFullScreen.setVisibility(View.GONE);
            }
            beforeDayButton.setVisibility(View.VISIBLE);
            beforeDayButtonFullScreen.setVisibility(View.VISIBLE);
            hasEarlierDay = true;
        } else {
            // 判断当前加载的日期是否是获取录像列表的第一天
            // 如果是，则不显示前一个按钮
            if (recordDates.size() > 0 && recordDates.get(0).equals(selectedDate)) {
                beforeDayButton.setVisibility(View.GONE);
                beforeDayButtonFullScreen.setVisibility(View.GONE);
                hasEarlierDay = false;
            }
            afterDayButton.setVisibility(View.VISIBLE);
            afterDayButtonFullScreen.setVisibility(View.VISIBLE);
        }
        // Makes filterRecordsForDay pick and start a clip, with isShowLast choosing the new day's
        // first one.
        initRecordListPositon = true;
        isShowLast = true;
        filterRecordsForDay();
    }

    private void setPlayButtonsEnabled(boolean enabled) {
        // Enabled buttons are drawn fully opaque (255) and disabled ones at alpha 100.
        recordButton.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
        recordButton.setImageAlpha(enabled ? 255 : 100);
        snapshotButton.setImageAlpha(enabled ? 255 : 100);
    }
}
