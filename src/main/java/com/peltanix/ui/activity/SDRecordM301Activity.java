/*
 * Plays back video recorded on a camera's SD card and lets the user record clips or take snapshots
 * from that playback. The record list for a window ending today is requested through
 * SDRecordManager. When it arrives, the records are sorted, grouped by date, and drawn on a
 * TimePanel timeline; there is one panel for portrait and one for landscape. Every manager and
 * timer result comes back as a message on mHandler, and handleMessage turns it into the shared
 * flags (isPlaying, isRecording, isRecordPreparing, isPlaybackPaused) and the matching button
 * states. A daemon ControlHideTimer thread posts an idle message that hides the overlay controls
 * after four seconds without interaction.
 */
package com.peltanix.ui.activity;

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

import com.ingenic.videocodec.api.DecoderPar;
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
import com.peltanix.ui.view.TouchFrameLayout;
import com.peltanix.ui.view.YUVSurfaceView2;
import com.peltanix.ui.view.hardware.bgSurface;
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
 * The activity serves as the touch listener of the video container, so scale, drag and tap
 * gestures on the container reach the surface view or toggle the controls.
 */
public class SDRecordM301Activity extends BaseActivity implements TouchFrameLayout.FloatingLayerTouchListener{
    private static final String TAG = SDRecordM301Activity.class.getSimpleName();
    /**
     * Decoder type chosen from the playback mime messages: 1 for HEVC, 4 otherwise, 0 until one
     * arrives. onResume reapplies it only when it is positive, and onDestroy resets it.
     */
    private int codecType = 0;
    private TouchFrameLayout surfaceContainer;
    private bgSurface backgroundSurface;
    private YUVSurfaceView2 videoSurfaceView;

    private LinearLayout clockLayout;
    private ImageView clockIcon;
    private TextView clockText;

    private ImageView fullScreenButton;
    private LinearLayout titleBar;
    private LinearLayout bottomLayout;
    private RelativeLayout videoContainer;

    //portrait
    private ImageView backButton;
    private TextView selectDateText;
    private ImageView beforeDayButton;
    private ImageView afterDayButton;
    private ImageView recordButton;
    private ImageView snapshotButton;
    private TimePanel timePanel;
    private ProgressBar videoProgressBar;

    private ImageView timePanelBg;

    private TextView timeLabel;
    private ImageView playButton;

    // landscape
    private RelativeLayout landTitleBar;
    private ImageView landBackButton;
    private LinearLayout landClockLayout;
    private ImageView landClockIcon;
    private TextView landClockText;
    private RelativeLayout landControlLayout;
    private ImageView landBeforeDayButton;
    private ImageView landAfterDayButton;

    private FrameLayout landTimePanelLayout;
    private ImageView landTimePanelBg;
    private TimePanel landTimePanel;
    private LinearLayout landDynamicLayout;
    private ImageView landRecordButton;
    private ImageView landSnapshotButton;

    private RelativeLayout landReplayLayout;

    /**
     * Plays the shutter sound for snapshots; it is released in onDestroy.
     */
    private SoundPool soundPool;
    private SoundPool.Builder soundPoolBuilder;
    private int cameraClickSoundId;

    private OrientionChangeListener orientationListener;
    private RotationObserver rotationObserver;
    private CamProgressDialog progressDialog;

    // data
    private String lastCapturePath = null;
    /**
     * This is the output list handed to getRecordList. The periodic background query keeps
     * refilling it, which is why the date logic reads the allRecords copy instead.
     */
    private List<SDRecordInfo> recordList = new ArrayList<>(); // store all records belong one camera
    /**
     * Rebuilt by refreshRecordsForDate whenever the date or the list changes. selectedRecordIndex
     * indexes into this list.
     */
    private List<Long> recordTimestamps = new ArrayList<>(); // record timestamps of the selected date
    private List<Long> eventTimestamps = new ArrayList<>(); // event timestamps of the selected date
    /**
     * Distinct dates in the order of the sorted records. The day buttons treat index 0 as the
     * earliest day and the last entry as the latest.
     */
    private List<String> recordDates = new ArrayList<>(); // dates that have records
    /**
     * Copy of recordList taken only when a list-loaded message arrives, so later refills of
     * recordList do not change the current day's data in between.
     */
    private List<SDRecordInfo> allRecords = new ArrayList<>(); // all records

    private MyCamera camera;
    private RecordTimer recordTimer = null;

    private boolean isPlaying = false;
    private ControlHideTimer hideTimer;
    /**
     * When false, refreshRecordsForDate only redraws the timeline and does not start playback. The
     * silent periodic query clears it; user navigation and the first query set it.
     */
    private boolean needsListRefresh = true;
    /**
     * Loop condition of ControlHideTimer. The thread also ends when it is interrupted during its
     * sleep.
     */
    private boolean isThreadStopped = false;

    public SDRecordM301Activity() {
        boolean h265HwDecode = YsxCamApplication.H265HWDecode;
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_sd_record_m301;
    }

    /**
     * Binds both the portrait and landscape view sets so either can be shown without re-inflating.
     * Both sets send clicks to onSingleClick, where matching ids share a case.
     */
    @Override
    public void findViewById() {
        // landscape
        landTitleBar = (RelativeLayout) findViewById(R.id.fl_title_bar_land);
        landBackButton = (ImageView) findViewById(R.id.img_title_back_land);
        landClockLayout = (LinearLayout) findViewById(R.id.ly_clock_land);
        landClockIcon = (ImageView) findViewById(R.id.img_clock_icon_land);
        landClockText = (TextView) findViewById(R.id.text_clock_num_land);
        landControlLayout = (RelativeLayout) findViewById(R.id.control_layout_land);
        landBeforeDayButton = (ImageView) findViewById(R.id.img_before_day_land);
        TextView landSelectDateText = (TextView) findViewById(R.id.txt_select_date_land);
        landAfterDayButton = (ImageView) findViewById(R.id.img_after_day_land);
        landTimePanelLayout = (FrameLayout) findViewById(R.id.fl_time_panel_land);
        landTimePanelBg = (ImageView) findViewById(R.id.img_time_panel_bg_land);
        landTimePanel = (TimePanel) findViewById(R.id.time_panel_view_land);
        landDynamicLayout = (LinearLayout) findViewById(R.id.dynamic_layout_land);
        landRecordButton = (ImageView) findViewById(R.id.img_ctrl_record_land);
        landSnapshotButton = (ImageView) findViewById(R.id.img_ctrl_snapshot_land);
        landReplayLayout = (RelativeLayout) findViewById(R.id.replay_land);
        landBackButton.setOnClickListener(this);
        landBeforeDayButton.setOnClickListener(this);
        landAfterDayButton.setOnClickListener(this);
        landRecordButton.setOnClickListener(this);
        landSnapshotButton.setOnClickListener(this);
        // The landscape overlay starts hidden. syncUiForOrientation swaps the two sets when the
        // orientation changes.
        landReplayLayout.setVisibility(View.GONE);

        // portrait
        titleBar = (LinearLayout) findViewById(R.id.fl_title_bar);
        backButton = (ImageView) findViewById(R.id.img_title_back);
        timePanelBg = (ImageView) findViewById(R.id.img_time_panel_bg);
        timePanel = (TimePanel) findViewById(R.id.time_panel_view);
        beforeDayButton = (ImageView) findViewById(R.id.img_before_day);
        selectDateText = (TextView) findViewById(R.id.txt_select_date);
        afterDayButton = (ImageView) findViewById(R.id.img_after_day);
        recordButton = (ImageView) findViewById(R.id.img_ctrl_record);
        snapshotButton = (ImageView) findViewById(R.id.img_ctrl_snapshot);
        clockLayout = (LinearLayout) findViewById(R.id.ly_clock);
        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.dynamic_layout);
        clockIcon = (ImageView) findViewById(R.id.img_clock_icon);
        clockText = (TextView) findViewById(R.id.txt_clock_num);
        videoContainer = (RelativeLayout) findViewById(R.id.rl_record_video);
        fullScreenButton = (ImageView) findViewById(R.id.img_full_screen);
        bottomLayout = (LinearLayout) findViewById(R.id.surface_bottom);
        backButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        beforeDayButton.setOnClickListener(this);
        selectDateText.setOnClickListener(this);
        afterDayButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);

        backgroundSurface = (bgSurface) findViewById(R.id.backgroundSurfaceView2);
        surfaceContainer = (TouchFrameLayout) findViewById(R.id.new_surface_layout);
        videoProgressBar = (ProgressBar) findViewById(R.id.pb_wait_video);
        timeLabel = (TextView) findViewById(R.id.hhmm_label);
        playButton = (ImageView) findViewById(R.id.img_ctrl_record_play);
        playButton.setOnClickListener(this);
        surfaceContainer.setTouchListener(this);

        timePanel.setOnActionListen(new TimePanel.OnActionListen() {
            @Override
            public void onMoving() {
                // Dragging the timeline keeps the controls alive only while they are showing. This
                // stops the idle timer from hiding them in the middle of a drag.
                if (playButton.getVisibility() == View.VISIBLE)
                    hideTimer.markActive();
            }
        });

        landTimePanel.setOnActionListen(new TimePanel.OnActionListen() {
            @Override
            public void onMoving() {
                if (playButton.getVisibility() == View.VISIBLE)
                    hideTimer.markActive();
            }
        });

        // At this point every flag is false, so refreshUi shows the spinner and disables the
        // record and snapshot buttons until playback reports in.
        refreshUi();
        // Creates the video surface once and adds it hidden to the touch container. Message 17
        // makes it visible later.
        playStream();
    }

    @Override
    public void initAction() {
        orientationListener = new OrientionChangeListener(this);
        rotationObserver = new RotationObserver(this, mHandler, orientationListener);

        // Controls hide after 4 seconds without interaction. The thread is a daemon, so it never
        // keeps the process alive.
        hideTimer = new ControlHideTimer(4);
        hideTimer.start();

        // Ticks from this timer arrive through mHandler and drive the recording clock text.
        recordTimer = new RecordTimer(mHandler);

        // Each showProgress call passes a timeout and a result code, and onTimeOut receives that
        // code. The list query uses 65569 with a 15 s timeout; playback starts use 65570 with 10
        // s.
        progressDialog = CamProgressDialog.createProgressDialog(this, 0,
                getString(R.string.list_is_responding_wait),
                new CamProgressDialog.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(CamProgressDialog dialog, int resultCode) {

                        switch (resultCode) {
                            // The list never arrived, so the timeline goes back to minute 0 and
                            // the previous-day buttons stay hidden, because no earlier dates are
                            // known.
                            case 65569: {
                                // loading the record list timed out
                                if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
                                    timePanel.toTargetPosition(0);
                                } else {
                                    landTimePanel.toTargetPosition(0);
                                }
                                Toast.makeText(SDRecordM301Activity.this, R.string.list_get_record_list_filed, Toast.LENGTH_SHORT).show();
                                hasEarlierDays = false;
                                break;
                            }
                            case 65570: {
                                Toast.makeText(SDRecordM301Activity.this, R.string.list_connection_timeout, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                });

        // API 21 and later build the pool with media audio attributes; older releases use the
        // legacy constructor on the music stream. Both allow 5 simultaneous streams.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            soundPoolBuilder = new SoundPool.Builder();
            soundPoolBuilder.setMaxStreams(5);
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
            AudioAttributes audioAttributes = attributesBuilder.build();
            soundPoolBuilder.setAudioAttributes(audioAttributes);
            soundPool = soundPoolBuilder.build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // Loading is asynchronous. takeSnapshot plays the returned sound id.
        cameraClickSoundId = soundPool.load(this, R.raw.camera_click, 1);

        // The panel setup depends on mScreenOriention and the screen size. initRecordManager then
        // sends the first list query and shows the progress dialog.
        setupTimePanels();
        initRecordManager();
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_ctrl_record_land:
            case R.id.img_ctrl_record:
                // Recording and snapshots write to external storage, so both require the write
                // permission first. Recording needs at least 300 free in Utils.getSDCardFreeSize
                // units, and a snapshot needs 100.
                if (!hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")){
                    ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
                    return;
                }
                if(!Utils.isSDCardValid() || Utils.getSDCardFreeSize() < 300){
                    ToastUtils.showShort(this, R.string.list_media_toast_storage_space_less);
                    return;
                }
                // startRecording toggles: depending on the selected state of the record button, it
                // either begins a recording or stops one.
                startRecording();
                hideTimer.markActive();
                break;
            case R.id.img_ctrl_snapshot_land:
            case R.id.img_ctrl_snapshot:
                if (!hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")){
                    ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
                    return;
                }
                if(!Utils.isSDCardValid() || Utils.getSDCardFreeSize() < 100){
                    ToastUtils.showShort(this, R.string.list_media_toast_storage_space_less);
                    return;
                }
                takeSnapshot();
                hideTimer.markActive();
                break;
            case R.id.img_after_day_land:
            case R.id.img_after_day:
                changeDay(true);
                hideTimer.markActive();
                break;
            case R.id.img_before_day_land:
            case R.id.img_before_day:
                changeDay(false);
                hideTimer.markActive();
                break;
            case R.id.img_title_back:
            case R.id.img_title_back_land:
                onBackPressed();
                break;
            case R.id.img_full_screen:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.img_ctrl_record_play:
                togglePlayback();
                hideTimer.markActive();
                break;
            // These ids belong to the month calendar view. After a month change, the days that
            // have records are marked again.
            case R.id.iv_right:
                monthDateView.onRightClick();
                updateDaysWithRecords();
                break;
            case R.id.iv_left:
                monthDateView.onLeftClick();
                updateDaysWithRecords();
                break;
            case R.id.tv_today:
                monthDateView.setTodayToView();
                break;
            // This is the confirm button of the no-SD-card popup. It closes the popups and then
            // goes back; noSdcardHintShowing is set at this point, so onBackPressed finishes the
            // activity instead of rotating.
            case R.id.txt_sure_ok:
                dismissPopups();
                onBackPressed();
                break;
        }
    }

    /**
     * Offset in days from the latest date in recordDates; 0 means the latest day. getDateByOffset
     * resolves it to a date string.
     */
    private int dayOffset = 0;
    /**
     * Steps the offset one day at a time, recursing until it lands on a date in recordDates. With
     * the latest day D and an earlier day D-2 listed, stepping back from 0 tries D-1 (not listed),
     * recurses, and stops at D-2 with dayOffset -2. The recursion needs a listed date in the
     * chosen direction, which the buttons provide by hiding themselves at the first and last
     * dates.
     */
    private void changeDay(boolean after) {
        if (after) dayOffset++;
        else dayOffset--;
        selectedDate = getDateByOffset(dayOffset, recordManager.getCurTimeZone());
        if (!recordDates.contains(selectedDate)) {
            changeDay(after);
            return;
        }
        selectDateText.setText(selectedDate);
        if (after) {
            // Landing on the last listed date hides the next-day buttons and, if that date is
            // today, shows the "today" label in place of the raw date.
            if (recordDates.size() > 0 && recordDates.get(recordDates.size() - 1).equals(selectedDate)) {
                if (selectedDate.equals(Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd"))) {
                    selectDateText.setText(getString(R.string.list_today));
                }
                afterDayButton.setVisibility(View.GONE);
                landAfterDayButton.setVisibility(View.GONE);
            }
            beforeDayButton.setVisibility(View.VISIBLE);
            landBeforeDayButton.setVisibility(View.VISIBLE);
            hasEarlierDays = true;
        } else {
            if (recordDates.size() > 0 && recordDates.get(0).equals(selectedDate)) {
                beforeDayButton.setVisibility(View.GONE);
                landBeforeDayButton.setVisibility(View.GONE);
                hasEarlierDays = false;
            }
            afterDayButton.setVisibility(View.VISIBLE);
            landAfterDayButton.setVisibility(View.VISIBLE);
        }
        // Marking this as user navigation makes refreshRecordsForDate start the first record of
        // the new day (index 0) rather than the default pick.
        needsListRefresh = true;
        userNavigated = true;
        refreshRecordsForDate();
    }

    /**
     * Parses the latest listed date, adds offset whole days in milliseconds, and formats the
     * result in the given timezone. For offset -2 that is 2 × 86,400,000 = 172,800,000 ms before
     * the latest date. The 1000L factor makes the product a long.
     */
    private String getDateByOffset(int offset, String timezoneId){
        long date = Util.date2TimeMillis(recordDates.get(recordDates.size() - 1));
        date += (offset * 24 * 60 * 60 * 1000L);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
        calendar.setTimeInMillis(date);
        return Util.getRealDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
    
    /**
     * An empty value means no date has been chosen yet. updateDateLabels then defaults it to
     * today.
     */
    private String selectedDate = "";
    /**
     * Cleared after the first list-loaded message, so the periodic re-queries never rebuild
     * recordDates or reset the chosen date.
     */
    private boolean needsDateInit = true;
    /**
     * Redraws the timeline for selectedDate and, when needsListRefresh is set, picks a record and
     * starts its playback. Periodic refreshes clear that flag, so they only redraw the records and
     * events and leave the current playback alone.
     */
    private void refreshRecordsForDate() {
        recordTimestamps.clear();
        for (SDRecordInfo info : allRecords) {
            if (info.getmDate().equals(selectedDate))
                recordTimestamps.add(info.getmTimeStamp());
        }

        // Finds the previously playing timestamp again so the index still points at the same
        // record after the list changes. If it has gone, the old index stays.
        for(int i = 0; i < recordTimestamps.size() ; i++){
            if( selectedRecordTime == recordTimestamps.get(i)){
                selectedRecordIndex = i;
            }
        }

        // Events come from the locally stored messages for this camera. Their times are seconds,
        // scaled to milliseconds, and assigned to a day in the camera's own timezone; a
        // non-numeric event time makes Long.valueOf throw NumberFormatException.
        List<EventMsg> msgList = new MessageManager(this).queryMessagesByUid(camera.getUID());
        eventTimestamps.clear();
        for (EventMsg msg : msgList) {
            long timestamp = Long.valueOf(msg.getmEventTime()) * 1000L;
            String date = Util.getFormatDateWithTimezone(timestamp, "yyyy-MM-dd", camera.getTimeZone());
            if (date.equals(selectedDate))
                eventTimestamps.add(timestamp);
        }

        if(recordManager != null){
            Log.i(TAG, "filterEvent: " + recordManager.getCurTimeZone());
            // Only the panel for the current orientation is fed. onConfigurationChanged pushes the
            // same lists to the other panel after a rotation.
            if ((mScreenOriention == Configuration.ORIENTATION_PORTRAIT)) {
                timePanel.setTimeMillisList(recordTimestamps, eventTimestamps, recordManager.getCurTimeZone());
            } else {
                landTimePanel.setTimeMillisList(recordTimestamps, eventTimestamps, recordManager.getCurTimeZone());
            }
        }


        if (!needsListRefresh) return;
        // The first load picks the second-to-last record of the day, or the only one: 5 records
        // give index 3 and 1 record gives index 0. After the user has changed day, the first
        // record (index 0) is played.
        if (!userNavigated && recordTimestamps.size() > 0) {
            selectedRecordIndex = recordTimestamps.size() == 1 ? recordTimestamps.size() - 1 : recordTimestamps.size() - 2;
        } else {
            selectedRecordIndex = 0;
        }
        if(recordTimestamps.size() > 0){
            selectedRecordTime = recordTimestamps.get(selectedRecordIndex);
            progressDialog.showProgress(10000L, 65570);
            // Playback is started off the main thread while the 10 s progress dialog waits for a
            // playback message to hide it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A local copy is read so the null check and the call use the same reference,
                    // even if onDestroy clears the field while this runs.
                    SDRecordManager manager = recordManager;
                    if(manager != null){
                        manager.startRecord(recordTimestamps.get(selectedRecordIndex));
                    }
                }
            }).start();
        }else {
            // The day has no records, so the timeline is reset to minute 0 and nothing is played.
            if ((mScreenOriention == Configuration.ORIENTATION_PORTRAIT)) {
                timePanel.toTargetPosition(0);
            }else{
                landTimePanel.toTargetPosition(0);
            }
        }
    }

    /**
     * Timestamp of the record being played. refreshRecordsForDate uses it to find the record's
     * index again.
     */
    private long selectedRecordTime = 0L;
    /**
     * Runs once, on the first loaded list. It collects the distinct dates, selects the last
     * (latest) one, and shows the previous-day buttons only if an earlier date exists. At least
     * one record is expected; with none, recordDates.get throws IndexOutOfBoundsException.
     */
    private void initDateList() {
        if (!needsDateInit) return;
        for (SDRecordInfo info : allRecords) {
            if (!recordDates.contains(info.getmDate()))
                recordDates.add(info.getmDate());
        }
        selectedDate = recordDates.get(recordDates.size() - 1);

        if (Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd").equals(selectedDate)) {
            selectDateText.setText(R.string.list_today);
        } else {
            selectDateText.setText(selectedDate);
        }
        if (!recordDates.get(0).equals(selectedDate)) {
            beforeDayButton.setVisibility(View.VISIBLE);
            landBeforeDayButton.setVisibility(View.VISIBLE);
            hasEarlierDays = true;
        } else {
            beforeDayButton.setVisibility(View.GONE);
            landBeforeDayButton.setVisibility(View.GONE);
            hasEarlierDays = false;
        }
    }

    private SDRecordManager recordManager;
    private int cameraIndex;

    @Override
    public void getParams(Bundle param) {
        if (param == null) return;

        // The camera is looked up by its index in the device manager's list, and the same index is
        // handed to SDRecordManager later.
        cameraIndex = param.getInt("index", -1);
        param.getInt("battery_cam_channel", 0);

        camera = DeviceManager.getDeviceManager().getDevices().get(cameraIndex);

        setKeepOn(true);
        setScreenRoate(true);

    }

    private void initRecordManager(){
        // The manager reports every result back through mHandler, which is why almost all state
        // changes happen in handleMessage.
        recordManager = new SDRecordManager(cameraIndex, mHandler, this, true);
        queryRecordListWithProgress();
    }

    /**
     * -1 means no record has been selected. togglePlayback and startNextRecord check for it before
     * acting.
     */
    private int selectedRecordIndex = -1;
    /**
     * isRecording becomes true on message 7. isRecordPreparing covers the time between the request
     * and that message; the buttons count either flag as recording.
     */
    private boolean isRecording = false;
    private boolean isRecordPreparing = false;
    /**
     * The selected state of the record button for the current orientation decides the action. A
     * selected button means recording or preparing, so the tap stops; otherwise a new recording is
     * prepared and requested with the two paths PathUtil gives for this camera.
     */
    private void startRecording() {

        final String[] strs = PathUtil.getRecordPath(this, camera.getUID());
        if (mScreenOriention != Configuration.ORIENTATION_LANDSCAPE) {
            if (!recordButton.isSelected()) {
                showPreparingState();
                if (recordManager != null) recordManager.startRecord(strs[0], strs[1]);
            } else {
                stopRecording(true);
            }
        }else {
            if (!landRecordButton.isSelected()) {
                showPreparingState();
                if (recordManager != null) recordManager.startRecord(strs[0], strs[1]);
            } else {
                stopRecording(true);
            }
        }
    }

    /**
     * The no-SD-card popup reference is dropped so the next show builds a new one. The secondary
     * popup is only dismissed.
     */
    private void dismissPopups() {
        if (noSdcardPopup != null && noSdcardPopup.isShowing()) {
            noSdcardPopup.dismiss();
            noSdcardPopup = null;
        }
        if (secondaryPopup != null && secondaryPopup.isShowing()) {
            secondaryPopup.dismiss();
        }
    }

    /**
     * Only the portrait snapshot button is disabled here. It is enabled again only through
     * setControlsEnabled, which runs on playback state messages and in refreshUi. The shutter
     * sound plays at half volume on both channels, priority 1, once, at normal rate.
     */
    private void takeSnapshot(){
        snapshotButton.setEnabled(false);
        lastCapturePath = PathUtil.getCapturePath(this, camera.getUID());
        recordManager.capture(lastCapturePath);
        soundPool.play(cameraClickSoundId, 0.5f, 0.5f, 1, 0, 1.0f);
    }

    /**
     * Landscape playback uses full screen. Releases before KitKat set a single raw flag; KitKat
     * and later use sticky immersive mode, which hides both the status and navigation bars while
     * keeping the layout stable.
     */
    private void setFullScreenUi() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void setNormalSystemUi() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public boolean onLayerClickDone() {

        if (playButton.getVisibility() == View.VISIBLE) {
            hideTimer.expireNow();
        } else {
            showControls();
        }
        return true;
    }

    @Override
    public boolean isScaleDisplayer(){
        // Before the surface exists, gestures are treated as unscaled and offsets and scaling do
        // nothing.
        if(videoSurfaceView != null){
            return videoSurfaceView.isScaleDisplay();
        }
        return false;
    }

    @Override
    public void onDisplayerOffset(int offsetX, int offsetY){
        if(videoSurfaceView != null)
            videoSurfaceView.displayerOffset(offsetX, offsetY);
    }

    @Override
    public void onScaleGesture(int operation, int center_x, float operationRate) {
        if(videoSurfaceView != null)
            videoSurfaceView.scaleView(operation, center_x, operationRate);
    }

    @Override
    public void onNetworkChange(int netInfo) {
        // This counts as a non-manual stop, so the result message shows the bad-network toast
        // instead of the stored toast.
        stopRecording(false);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Marks playback as stopped, ends any local recording and disables the controls.
            // Unless the user paused, it shows the spinner and, after 10 s, tries the next record.
            case 5:
                isPlaying = false;
                stopRecording(false);
                setControlsEnabled(isPlaying);
                if (!isPlaybackPaused) {
                    mHandler.postDelayed(getNextRecordRunnable, 10000);
                    videoProgressBar.setVisibility(View.VISIBLE);
                }
                break;
            // Playback is running, so the controls are enabled and the pending auto-advance from
            // message 5 is cancelled.
            case 4:
                isPlaying = true;
                videoProgressBar.setVisibility(View.INVISIBLE);
                setControlsEnabled(isPlaying);
                mHandler.removeCallbacks(getNextRecordRunnable);
                break;
            // Shows the selected record's start as HH:mm and scrolls the current panel to that
            // minute of the day.
            case 65576:
                playButton.setSelected(true);
                if (timeLabel != null) {
                    if(recordTimestamps.size() > 0){
                        String fprmat = Util.getFormatDate(recordTimestamps.get(selectedRecordIndex), "HH:mm");
                        timeLabel.setText(fprmat);
                    }else{
                        timeLabel.setText("00:00");
                    }
                }

                if(recordTimestamps.size() > 0 && selectedRecordIndex < recordTimestamps.size()){
                    if ((mScreenOriention == Configuration.ORIENTATION_PORTRAIT)) {
                        timePanel.toTargetPosition(timePanel.timeMillis2Minutes(recordTimestamps.get(selectedRecordIndex)));
                    } else {

                        landTimePanel.toTargetPosition(landTimePanel.timeMillis2Minutes(recordTimestamps.get(selectedRecordIndex)));
                    }
                }
                break;
            case 65575:
                ToastUtils.showShort(this, R.string.list_failed_to_get_video);
                break;
            case 65574:
                // current record finished, play the next one
                isPlaying = false;
                playButton.setSelected(false);
                startNextRecord();
                break;
            // Recording failed. The timer is stopped and replaced by a fresh one, and both recording
            // flags are cleared so the buttons return to idle.
            case 65593:
                // Only an active recording reports to the user. isStopRequested tells a stop from
                // stopRecording(true) apart from one triggered by the network or by playback, and
                // it picks the toast.
                if (isRecording) {
                    if (isStopRequested) {
                        ToastUtils.showShort(this, R.string.list_videos_stored_failed);
                        isStopRequested = false;
                    } else {
                        ToastUtils.showShort(this , R.string.list_videos_stored_by_bad_network);
                    }
                }
                recordTimer.stopRecordTimer();
                // A new timer object replaces the stopped one, so the next recording starts from a
                // fresh timer.
                recordTimer = new RecordTimer(mHandler);
                isRecording = false;
                isRecordPreparing = false;
                setRecordButtonsSelected(isRecording || isRecordPreparing);
                break;
            case 9:
                // A normal finish is handled like a failure, except that it shows the stored toast
                // and reuses the same timer object.
                if (isRecording) {
                    if (isStopRequested) {
                        ToastUtils.showShort(this , R.string.list_videos_stored);
                        isStopRequested = false;
                    } else {
                        ToastUtils.showShort(this , R.string.list_videos_stored_by_bad_network);
                    }
                }
                recordTimer.stopRecordTimer();
                isRecording = false;
                isRecordPreparing = false;
                setRecordButtonsSelected(isRecording || isRecordPreparing);
                break;
            case 65592: {
                ToastUtils.showShort(this, R.string.snapshot_has_been_stored_failed);
                break;
            }
            case 16: {
                ToastUtils.showShort(this, R.string.list_the_snapshot_has_been_stored);
                break;
            }
            // Recording has started: the clock resets to 00:00-style zero time and the preparing
            // state turns into recording.
            case 7:
                recordTimer.startRecordTimer();
                clockText.setText(Utils.intToDate(0));
                landClockText.setText(Utils.intToDate(0));
                isRecording = true;
                isRecordPreparing = false;
                break;
            case 8:
                // msg.obj carries the elapsed count as text. Each tick also toggles the clock
                // icons, so they blink once per update.
                clockText.setText(Utils.intToDate(Integer.parseInt(msg.obj.toString())).toString());
                landClockText.setText(Utils.intToDate(Integer.parseInt(msg.obj.toString())).toString());
                clockIcon.setVisibility(clockIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                landClockIcon.setVisibility(landClockIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;
            case 65561:
                // record list loaded
                hideProgress();
                // Sorting comes before the copy so that recordDates, built from allRecords, is in
                // sorted order. A silent re-query is then scheduled for 30 s later; its own
                // list-loaded message schedules the next one, so the list refreshes every 30 s.
                sortRecordsByTime();
                allRecords = new ArrayList<>(recordList);
                initDateList();
                refreshRecordsForDate();
                needsDateInit = false;
                mHandler.sendEmptyMessageDelayed(65589, 30*1000);
                break;
            case 65619:
                // a record was picked on the time panel, "...@...@timestamp"
                if (!isFinishing()) {
                    // The timestamp is the third "@" field; with fewer fields it stays 0 and
                    // matches no record. Only an exact timestamp match starts playback. In either
                    // case the panel snaps back to the selected record, so a pick between records
                    // returns to the current one.
                    String[] parts = ((String) msg.obj).split("@");
                    long timestamp = 0L;
                    if (parts.length > 2) {
                        timestamp = Long.parseLong(parts[2]);
                    }
                    for (int i = 0; i < recordTimestamps.size(); i++) {
                        if (recordTimestamps.get(i) == timestamp) {
                            progressDialog.showProgress(10000L, 65570);
                            recordManager.startRecord(timestamp);
                            selectedRecordIndex = i;
                            selectedRecordTime = timestamp;
                            break;
                        }
                    }
                    if ((mScreenOriention == Configuration.ORIENTATION_PORTRAIT)) {
                        if (recordTimestamps.size() > 0) {
                            timePanel.toTargetPosition(timePanel.timeMillis2Minutes(recordTimestamps.get(selectedRecordIndex)));
                        } else {
                            timePanel.toTargetPosition(0);
                        }
                    } else {
                        if (recordTimestamps.size() > 0) {
                            landTimePanel.toTargetPosition(landTimePanel.timeMillis2Minutes(recordTimestamps.get(selectedRecordIndex)));
                        } else {
                            landTimePanel.toTargetPosition(0);
                        }
                    }
                }
                break;
            case 65560:
                // No records were found, so the timeline resets and the previous-day buttons are
                // hidden.
                hideProgress();
                if ((mScreenOriention == Configuration.ORIENTATION_PORTRAIT)) {
                    timePanel.toTargetPosition(0);
                }else{
                    landTimePanel.toTargetPosition(0);
                }
                ToastUtils.showShort(this, R.string.list_finding_no_record);
                hasEarlierDays = false;
                break;
            case 65568:
                hideProgress();
                showNoSdcardPopup();
                hasEarlierDays = false;
                break;
            // A failed recording start clears both recording flags so the record buttons return to
            // idle.
            case 22:
                ToastUtils.showShort(this, R.string.addcamera_fail_recording_video);
                recordTimer.stopRecordTimer();
                isRecording = false;
                isRecordPreparing = false;
                setRecordButtonsSelected(isRecording || isRecordPreparing);
                break;
            case 65589:
                // Silent re-query. It clears needsListRefresh, so the resulting refresh does not
                // restart playback.
                queryRecordList();
                break;
            case 65571:
                hideProgress();
                break;
            case 65559:
                // controls idle timeout
                if (playButton.getVisibility() == View.VISIBLE) {
                    hideControls();
                }
                break;
            case 65657: {
                // Only the decoder type is stored here. onResume applies it to the surface through
                // setDecodePar.
                String mime = (String) msg.obj;
                Log.i(TAG, "playback mimetype =" + mime);
                if (videoSurfaceView != null) {
                    if ("video/hevc".equals(mime)){
                        codecType = 1;
                    }else{
                        codecType = 4;
                    }
                }
                break;
            }
            case 65656: {
                String mime = (String) msg.obj;
                Log.i(TAG, "sd mime change mime="+ mime);
                // The surface is reconfigured for the new codec with a fixed frame size (2560×1920
                // for HEVC, 1280×720 otherwise) and then restarted.
                if (videoSurfaceView != null) {
                    if ("video/hevc".equals(mime)) {
                        videoSurfaceView.FORMAT = DecoderPar.CodecFormat.H265;
                        videoSurfaceView.width = 2560;
                        videoSurfaceView.height = 1920;
                        codecType = 1;
                    } else {
                        videoSurfaceView.FORMAT = DecoderPar.CodecFormat.H264;
                        videoSurfaceView.width = 1280;
                        videoSurfaceView.height = 720;
                        codecType = 4;
                    }
                    videoSurfaceView.play();
                }
                break;
            }

            case 65573:
                // isPlaybackPaused stops message 5 from auto-advancing. In portrait the play
                // overlay stays visible while paused and hides again on resume.
                isPlaybackPaused = true;
                isPlaying = false;
                playButton.setSelected(isPlaying);
                if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
                    playButton.setVisibility(View.VISIBLE);
                }
                break;
            case 65572:
                isPlaybackPaused = false;
                playButton.setSelected(true);
                if (mScreenOriention == Configuration.ORIENTATION_PORTRAIT) {
                    playButton.setVisibility(View.INVISIBLE);
                }
                break;
            case 17:
                // The surface, kept hidden since playStream, is shown here and placed above the
                // other views.
                if(videoSurfaceView != null){
                    videoSurfaceView.setVisibility(View.VISIBLE);
                    videoSurfaceView.setZOrderOnTop(true);
                    videoSurfaceView.setZOrderMediaOverlay(true);
                }
                break;
        }
    }

    /**
     * Runs 10 s after playback stops. It advances only when the network flag is set and does not
     * retry otherwise.
     */
    private Runnable getNextRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if(Constants.netWorkAvailable)
                startNextRecord();
        }
    };

    /**
     * Moves to the next record of the selected day. With 3 records at index 2, the index becomes
     * 3, fails the bounds check and goes back to 2, and the user is told this is the latest
     * record. startRecord(long) plays the record at that timestamp; the two-string overload starts
     * a local recording.
     */
    private void startNextRecord(){
        Log.i("tonyyy", "record recordNext");
        if(selectedRecordIndex != -1){
            selectedRecordIndex++;
            if(selectedRecordIndex < recordTimestamps.size()){
                Log.i("tonyyy", "record recordNext11");

                if(recordManager != null){
                    recordManager.startRecord(recordTimestamps.get(selectedRecordIndex));
                }
            }else{
                selectedRecordIndex--;
                ToastUtils.showShort(this, R.string.list_the_latest_record_today);
                stopRecording(true);
            }
            if (selectedRecordIndex < recordTimestamps.size()) {
                selectedRecordTime = recordTimestamps.get(selectedRecordIndex);
            }
        }else {
            ToastUtils.showShort(this, R.string.list_select_a_record);
        }
    }

    private void togglePlayback() {
        // The pause and resume flags are updated from the 65573 and 65572 messages rather than
        // here. The 10 s progress dialog waits for a playback message to close it.
        if(selectedRecordIndex !=-1){
            progressDialog.showProgress(10000L, 65570);
            recordManager.playOrPauseRecord();
        }else {
            ToastUtils.showShort(this, R.string.list_select_a_record);
        }
    }

    /**
     * Turns off the sensor orientation listener for 500 ms after a configuration change, then
     * turns it back on only if getRotationStatus() returns 1.
     */
    private void disableOrientationTemporarily() {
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

    @Override
    protected void onResume() {
        super.onResume();
        // The surface is recreated if it is missing and hidden again; initPlaybackView then
        // connects it to the manager's frame data before playback resumes.
        playStream();
        initPlaybackView();
        recordManager.playRecord();
        rotationObserver.startObserver();
        // The decoder type learned from an earlier mime message is reapplied after the surface
        // resumes.
        if(videoSurfaceView != null && codecType > 0)
            videoSurfaceView.setDecodePar(codecType);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopStream();
        // Leaving the screen counts as a manual stop, so any recording ends with the stored toast
        // rather than the bad-network one.
        stopRecording(true);
        recordManager.pauseRecord();
        rotationObserver.stopObserver();
    }

    /**
     * Requests the same window of days as the first query, from 14 days back up to today, into
     * recordList without a progress dialog. Clearing needsListRefresh keeps the resulting refresh
     * from restarting playback.
     */
    private void queryRecordList(){
        long start = Util.getTimesOneDay(-14);
        long end = Util.getTimesOneDay(0);

        if(recordManager != null)
            recordManager.getRecordList(recordList, start, end, 18);
        needsListRefresh = false;
    }

    private void queryRecordListWithProgress() {
        long start = Util.getTimesOneDay(-14);
        long end = Util.getTimesOneDay(0);
        // The 15 s timeout reports code 65569, which resets the timeline and shows the failed-list
        // toast.
        progressDialog.showProgress(1000 * 15, 65569);
        recordManager.getRecordList(recordList, start, end, 18);
        needsListRefresh = true;
    }

    /**
     * Orders records by comparing their time names as strings. If the comparison throws, for
     * example on a null name, the pair counts as equal.
     */
    private void sortRecordsByTime(){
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

    public int getNavigationBarHeight(Context context) {
        int result = 0;
        // Reads the system's navigation bar height resource; the result is 0 when the resource
        // does not exist.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0){
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarRealHeight(Context activity) {
        // Gesture navigation takes up no bar height, so 0 is returned. Otherwise the height counts
        // only while the bar is actually shown.
        if (navigationGestureEnabled(activity)) return 0;
        return getCurrentNavigationBarHeight((Activity)activity);
    }

    public boolean navigationGestureEnabled( Context context ){
        // The Settings.Global key depends on the device brand. A missing key reads as 0, which
        // means gesture navigation is off.
        int val = Settings.Global.getInt( context.getContentResolver(), getDeviceInfo(), 0 );
        return val != 0;
    }

    public String getDeviceInfo() {
        String brand = android.os.Build.BRAND;
        // An empty or unrecognised brand uses the default key, the same one as the first named
        // brand.
        if (TextUtils.isEmpty(brand)) return "navigationbar_is_min";
        if (brand.equalsIgnoreCase("HUAWEI")) {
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

    public int getCurrentNavigationBarHeight(Activity activity) {
        if (isNavigationBarShown(activity)) {
            return getNavigationBarHeight(activity);
        } else {
            return 0;
        }
    }

    public boolean isNavigationBarShown(Activity activity) {
        // Looks for the system navigation bar background view in this window. If it is absent,
        // gone or invisible, the bar counts as not shown.
        View decorView = activity.findViewById(android.R.id.navigationBarBackground);
        if (decorView == null) return false;
        int vis = decorView.getVisibility();
        if (vis == View.GONE || vis == View.INVISIBLE) return false;
        else return true;
    }

    /**
     * Landscape brings back the whole overlay (timeline, controls, title and play button);
     * portrait only shows the play button. Either way the idle countdown restarts.
     */
    private void showControls() {
        Log.i("tonyyy", "showWidget...");
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            if (landTimePanelLayout == null) return;
            landTimePanelLayout.setVisibility(View.VISIBLE);
            landControlLayout.setVisibility(View.VISIBLE);
            landDynamicLayout.setVisibility(View.VISIBLE);
            landTitleBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
        hideTimer.markActive();
    }

    /**
     * Mirrors showControls but leaves the idle timer alone, because the timer itself triggers
     * this.
     */
    private void hideControls() {
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            if (landTimePanelLayout == null) return;
            landTimePanelLayout.setVisibility(View.GONE);
            landControlLayout.setVisibility(View.GONE);
            landDynamicLayout.setVisibility(View.GONE);
            landTitleBar.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps records whose date string contains the month string for the calendar's selected year
     * and month.
     */
    private void collectMonthRecords(List<SDRecordInfo> tempList) {
        tempList.clear();
        for (SDRecordInfo info : recordList) {
            if (info.getmDate().contains(
                    Util.getRealMonth(monthDateView.getmSelYear(), monthDateView.getmSelMonth())))  {
                tempList.add(info);
            }
        }
    }

    private void updateDaysWithRecords() {
        List<Integer> dayList = new ArrayList<>();
        dayList.clear();
        List<SDRecordInfo> recordListTemp = new ArrayList<>();
        collectMonthRecords(recordListTemp);
        int curDay = DateUtils.getMonthDays(monthDateView.getmSelYear(), monthDateView.getmSelMonth());

        for (int i = 0; i < recordListTemp.size(); i++) {
            // Takes the characters from index 8 of a yyyy-MM-dd date, which is the day, so "07"
            // becomes 7. Duplicate days and days past the month's length are skipped.
            Integer day = Integer.valueOf(recordListTemp.get(i).getmDate().substring(8));

            if (!dayList.contains(day) && day <= curDay) {
                dayList.add(day);
            }
        }
        monthDateView.setDaysHasThingList(dayList);
    }

    private boolean isPlaybackPaused = false;
    private void initPlaybackView() {

        // A per-camera placeholder image sits behind the video until frames arrive.
        backgroundSurface.setSurfaceBackground(camera.getUID(), R.drawable.my_camera_default);
        recordManager.setFrameDataListen(videoSurfaceView);

        updateVideoLayout();

    }

    private void updateVideoLayout(){
        if(mScreenOriention == Configuration.ORIENTATION_PORTRAIT){

            // Portrait height follows the width: 4:3 for device type flag 6, otherwise 16:9. A
            // width of 1080 gives 810 or 607 (integer division of 9720 by 16).
            if (camera != null && camera.getDevTypeFlag() == 6)
                videoContainer.setLayoutParams(new LinearLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 3 / 4));
            else
                videoContainer.setLayoutParams(new LinearLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 9 / 16));

        }else if(mScreenOriention == Configuration.ORIENTATION_LANDSCAPE){

            // -1 is MATCH_PARENT, so landscape video fills the screen. Any other orientation takes
            // the remaining weight.
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        }else{
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
        }
    }

    /**
     * Drives the previous-day buttons in updateDateLabels. Day navigation and the list results set
     * it.
     */
    private boolean hasEarlierDays = false;
    /**
     * Brings every control in line with the current flags. It can run before any record is
     * selected, in which case the time label is left unchanged.
     */
    private void refreshUi() {
        updateDateLabels();
        if (selectedRecordIndex != -1 && recordTimestamps.size() > 0 ) {
            if ((timeLabel != null)) {
                String fprmat = Util.getFormatDate(recordTimestamps.get(selectedRecordIndex), "HH:mm");
                timeLabel.setText(fprmat);
            } else {
                timeLabel.setText("00:00");
            }
        }

        videoProgressBar.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        playButton.setSelected(isPlaying);
        setControlsEnabled(isPlaying);
        setRecordButtonsSelected(isRecording || isRecordPreparing);
    }

    /**
     * An empty selected date falls back to today. The next-day buttons show unless the selected
     * date is the latest listed one.
     */
    private void updateDateLabels() {
        if (!selectedDate.equals("")) {
            if (selectedDate.equals(Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd"))) {
                selectDateText.setText(getString(R.string.list_today));
            } else {
                selectDateText.setText(selectedDate);
            }

            if(recordDates.size() > 0){
                if (!selectedDate.equals(recordDates.get(recordDates.size() - 1))) {
                    afterDayButton.setVisibility(View.VISIBLE);
                    landAfterDayButton.setVisibility(View.VISIBLE);
                } else {
                    afterDayButton.setVisibility(View.GONE);
                    landAfterDayButton.setVisibility(View.GONE);
                }
            }else {
                afterDayButton.setVisibility(View.GONE);
                landAfterDayButton.setVisibility(View.GONE);
            }

        } else {// default
            selectedDate = Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            selectDateText.setText(getString(R.string.list_today));
        }

        if (hasEarlierDays) {
            beforeDayButton.setVisibility(View.VISIBLE);
            landBeforeDayButton.setVisibility(View.VISIBLE);
        } else {
            beforeDayButton.setVisibility(View.GONE);
            landBeforeDayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Feeds one panel and scrolls it to the record at position. When record is non-empty, position
     * must be a valid index into it.
     */
    private void setTimelineData(List<Long> record, List<Long> event, String timezoneId, int position) {
        if ((mScreenOriention == Configuration.ORIENTATION_PORTRAIT)) {
            timePanel.setTimeMillisList(record, event, timezoneId);
            Log.i(TAG, "size-->" + record.size());
            if (record.size() > 0) {
                timePanel.toTargetPosition(timePanel.timeMillis2Minutes(record.get(position)));
            }else{
                timePanel.toTargetPosition(0);
            }
        } else {
            landTimePanel.setTimeMillisList(record, event, timezoneId);
            Log.i(TAG, "size-->" + record.size());
            if (record.size() > 0) {
                landTimePanel.toTargetPosition(landTimePanel.timeMillis2Minutes(record.get(position)));
            }else{
                landTimePanel.toTargetPosition(0);
            }
        }

    }

    /**
     * The selected state doubles as the start/stop toggle read by startRecording. The recording
     * clock is shown only in the current orientation's layout.
     */
    private void setRecordButtonsSelected(boolean selected) {
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            landRecordButton.setSelected(selected);
            if (selected) {
                landClockLayout.setVisibility(View.VISIBLE);
                clockLayout.setVisibility(View.GONE);
            } else {
                landClockLayout.setVisibility(View.GONE);
                clockLayout.setVisibility(View.GONE);
            }
        } else {
            recordButton.setSelected(selected);
            if (selected) {
                clockLayout.setVisibility(View.VISIBLE);
                landClockLayout.setVisibility(View.GONE);
            } else {
                clockLayout.setVisibility(View.GONE);
                landClockLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Only the portrait record and snapshot buttons are changed. Disabled buttons are dimmed to
     * alpha 100 of 255.
     */
    private void setControlsEnabled(boolean enabled) {
        recordButton.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
        recordButton.setImageAlpha(enabled ? 255 : 100);
        snapshotButton.setImageAlpha(enabled ? 255 : 100);
    }

    private PerfectPopupWindow noSdcardPopup;
    private View noSdcardView;
    private TextView sureButton;

    private boolean noSdcardHintShowing = false;
    /**
     * Setting noSdcardHintShowing makes back finish the activity instead of rotating. The window
     * is dimmed to 0.6 alpha while the popup shows and is restored to full alpha when it is
     * dismissed.
     */
    private void showNoSdcardPopup() {
        noSdcardHintShowing = true;
        if (noSdcardPopup == null) {
            noSdcardView = LayoutInflater.from(this).inflate(R.layout.popupwindow_no_sdcard_hint, null);
            sureButton = (TextView) noSdcardView.findViewById(R.id.txt_sure_ok);
            // The popup covers the full real screen size measured at creation time. That is why a
            // rotation rebuilds it.
            noSdcardPopup = new PerfectPopupWindow(noSdcardView, mScreenRealWidth, mScreenRealHeight);
        }
        sureButton.setOnClickListener(this);
        noSdcardPopup.setTouchOutsideDismiss(false);
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_sd_record, null);
        noSdcardPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        noSdcardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Called on rotation. A popup that is showing is dropped and shown again so it matches the new
     * screen size; a hidden popup is left alone.
     */
    private void dismissNoSdcardPopup() {
        if (noSdcardPopup != null && noSdcardPopup.isShowing()) {
            noSdcardPopup.dismiss();
            noSdcardPopup = null;
            showNoSdcardPopup();
        }

    }

    private PerfectPopupWindow secondaryPopup;
    private MonthDateView monthDateView;

    /**
     * Sets up the panel for the current orientation so that picks on it arrive on mHandler as
     * message 65619.
     */
    private void setupTimePanels() {
        int screenDensity = ScreenUtils.getScreenDensity(this);
        int screenWidth = mScreenRealWidth;

        // width of one minute on the panel, a day has 1440 minutes
        int minuteWidth = screenDensity * 4;
        // The panel is one full day wide. If getScreenDensity returns 3, a minute is 12 px and the
        // panel is 17,280 px.
        int panelWidth = minuteWidth * 1440;
        if(mScreenOriention == Configuration.ORIENTATION_PORTRAIT){
            timePanel.setHandler(mHandler, 65619);
            timePanel.setLayoutParams(new FrameLayout.LayoutParams(panelWidth, -1));
            timePanel.intentParameter(screenWidth, panelWidth, minuteWidth, timePanelBg);
            TextView timeLabelTv = (TextView) findViewById(R.id.time_label);
            timePanel.setTextLabel(timeLabelTv);

            // API 23 and later resolve the colors through the theme-aware overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                timePanel.setColor(getResources().getColor(R.color.text_white, null),getResources().getColor(R.color.time_line_scale_color, null),getResources().getColor(R.color.time_line_rect_color, null));
            } else {
                timePanel.setColor(getResources().getColor(R.color.text_white),getResources().getColor(R.color.time_line_scale_color),getResources().getColor(R.color.time_line_rect_color));
            }
        }else{
            int screenHeight = mScreenRealHeight;
            int naviBarHeight = getNavigationBarRealHeight(this);

            // Integer division, so only ratios of 2 or more count: 2340/1080 gives 2, while
            // 1920/1080 gives 1. On those tall screens the visible width is the available width
            // plus any navigation bar height.
            if( (screenWidth/screenHeight) >= 2){
                if(naviBarHeight == 0)
                    screenWidth = mScreenAvailableWidth;
                else
                    screenWidth = mScreenAvailableWidth + naviBarHeight;
            }
            landTimePanel.setHandler(mHandler, 65619);
            landTimePanel.setLayoutParams(new FrameLayout.LayoutParams(panelWidth, -1));
            landTimePanel.intentParameter(screenWidth, panelWidth, minuteWidth, landTimePanelBg);
            TextView timeLabelTv = (TextView) findViewById(R.id.time_label_land);
            landTimePanel.setTextLabel(timeLabelTv);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                landTimePanel.setColor(getResources().getColor(R.color.text_white, null),getResources().getColor(R.color.time_line_scale_color, null),getResources().getColor(R.color.time_line_rect_color, null));
            } else {
                landTimePanel.setColor(getResources().getColor(R.color.text_white),getResources().getColor(R.color.time_line_scale_color),getResources().getColor(R.color.time_line_rect_color));
            }
        }
    }

    private boolean isStopRequested = false;
    /**
     * The manual flag is stored even when nothing is recording. The next recording result message
     * reads it to pick its toast.
     */
    private void stopRecording(boolean isManual) {
        isStopRequested = isManual;
        if (isRecording || isRecordPreparing) {
            recordManager.stopRecord();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mScreenOriention is read after the super call, as the new orientation. Landscape keeps
        // the controls up in full screen; portrait expires the timer so the landscape overlay is
        // hidden. The panel for the new orientation is then set up and given the current day's
        // data.
        disableOrientationTemporarily();
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreenUi();
            hideTimer.markActive();
        } else {
            setNormalSystemUi();
            hideTimer.expireNow();
        }
        syncUiForOrientation();
        setupTimePanels();
        setTimelineData(recordTimestamps, eventTimestamps, recordManager.getCurTimeZone(), selectedRecordIndex);
        dismissNoSdcardPopup();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes can clear the immersive flags, so the system UI mode is applied again.
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreenUi();
        } else {
            setNormalSystemUi();
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back first returns to portrait. Once the no-SD-card hint has been shown,
        // back leaves the activity.
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE && !noSdcardHintShowing) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows one layout set and hides the other, redraws the recording indicator for the new
     * orientation and resizes the video area.
     */
    private void syncUiForOrientation() {

        boolean isPortrait = (mScreenOriention == Configuration.ORIENTATION_PORTRAIT);
        L.i("t30x", "syncUIWhenOrientationChanged isPortrait:" + isPortrait);
        titleBar.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        landReplayLayout.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        fullScreenButton.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        setRecordButtonsSelected(isRecording || isRecordPreparing);

        updateVideoLayout();
    }

    public void playStream() {
        // Creates the surface only once. It is marked for SD replay and hidden on every call until
        // message 17 shows it again.
        synchronized (this) {
            if (videoSurfaceView == null) {
                videoSurfaceView = new YUVSurfaceView2(this, mHandler);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                surfaceContainer.addView(videoSurfaceView, params);
                videoSurfaceView.isSdReplay = true;
            }
            if (videoSurfaceView != null) {
                videoSurfaceView.setVisibility(View.GONE);
            }
        }
    }

    public void stopStream() {
        synchronized (this) {
            if (videoSurfaceView != null) {
                videoSurfaceView.stop();
            }
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hideProgress();
        }
    }

    /**
     * Covers the time until message 7 or a failure arrives. Both record buttons count as selected,
     * so a second tap stops the request.
     */
    private void showPreparingState() {
        isRecording = false;
        isRecordPreparing = true;
        clockText.setText(R.string.list_record_preparing);
        landClockText.setText(R.string.list_record_preparing);
        setRecordButtonsSelected(isRecording || isRecordPreparing);
    }

    /**
     * Polls every 200 ms and posts the idle message once the last activity is older than the
     * timeout, then resets the time so the message repeats every timeout while there is no
     * activity. With a 4 s timeout, markActive at time t fires at the first poll after t + 4000
     * ms.
     */
    private class ControlHideTimer extends Thread {
        private final long timeoutMillis;
        private long lastActiveTime;

        public ControlHideTimer(int timeoutSeconds) {
            this.timeoutMillis = timeoutSeconds * 1000;
            setDaemon(true);
        }

        public void markActive() {
            lastActiveTime = System.currentTimeMillis();
        }

        public void expireNow() {
            // Backdates the last activity by exactly the timeout. The strict comparison in run
            // fires at the first poll at least 1 ms later.
            lastActiveTime = System.currentTimeMillis() - timeoutMillis;
        }

        @Override
        public void run() {
            lastActiveTime = System.currentTimeMillis();
            while (!isThreadStopped) {
                if (lastActiveTime + timeoutMillis < System.currentTimeMillis()) {
                    mHandler.sendEmptyMessage(65559);
                    lastActiveTime = System.currentTimeMillis();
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
    protected void onDestroy() {
        // The panels are detached from the handler before the activity is torn down, so no pick
        // messages arrive afterwards.
        if(timePanel != null){
            timePanel.setHandler(null, 0);
            timePanel = null;
        }

        if(landTimePanel != null){
            landTimePanel.setHandler(null, 0);
            landTimePanel = null;
        }

        super.onDestroy();
        orientationListener.disable();
        soundPool.release();
        hideProgress();
        // Pending periodic queries, stop messages and the auto-advance runnable are removed so
        // none of them run against the released manager.
        mHandler.removeMessages(65589);
        mHandler.removeMessages(5);
        mHandler.removeCallbacks(getNextRecordRunnable);
        recordManager.unInitRecordManager();
        // Clearing the field lets the playback start thread in refreshRecordsForDate see null and
        // skip its call.
        recordManager = null;
        if (hideTimer != null && !hideTimer.isInterrupted()) hideTimer.interrupt();
        hideTimer = null;
        if(videoSurfaceView != null){
            videoSurfaceView.destory();
            videoSurfaceView = null;
        }
        codecType = 0;
    }

    /**
     * False until the user first changes day. refreshRecordsForDate uses it to choose between the
     * second-to-last record and the first record.
     */
    private boolean userNavigated = false;
}
