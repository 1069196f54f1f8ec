/*
 * Shows and edits a camera's away-mode alarm settings: the push toggle, motion-detection hours, a
 * 12-cell detection region, sensitivity, alert voice prompt and a cross-line alarm. getParams must
 * run first to obtain the ControlManager and the device snapshot in devInfo. initAction then
 * installs one listener and sends the initial queries. Replies arrive through that listener, which
 * mostly forwards a message code to mHandler, and handleMessage then reloads devInfo and updates
 * the views. User edits go through onSingleClick, the seek bar callbacks and three popups; each
 * sends a controlFunction request and waits for the matching reply to confirm or roll back.
 */
package com.peltanix.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pl.wheelview.WheelView;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.BatteryCamInfo;
import com.nordavik.Library.model.CrossLineInfo;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ImageUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.adapter.CrossLineAdapter;
import com.peltanix.ui.adapter.RegionAdapter;
import com.peltanix.ui.view.CrossLineImageView;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.PathUtil;

import java.util.ArrayList;
import java.util.List;

import io.zendavel.joylite.R;

/**
 * 智能外出报警的界面
 */

public class SetCamLeaveHomeModeActivity extends BaseActivity implements
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Local message codes that the device listener in initAction posts so a reply is handled in
     * handleMessage; the other codes handled there are plain numbers.
     */
    public static final int MESSAGE_GET_MD_TIME = 0x0101;
    public static final int MESSAGE_SET_MD_TIME = 0x0102;
    public static final int MESSAGE_GET_MD_REGION = 0X0103;
    public static final int MESSAGE_GET_MD_SENSITIVITY = 0X0104;

    @Override
    protected int bindLayout() {
        return R.layout.acticity_set_cam_leave_home;
    }

    //声明联网管理类
    private ControlManager controlManager;
    /**
     * Snapshot of device state taken from prepareDevice; most replies replace it so the views read
     * fresh values.
     */
    private DevBasicInfo devInfo;

    private RegionAdapter regionAdapter;
    private CrossLineAdapter crossLineAdapter;

    private ImageView backButton;
    private ToggleButton leaveHomeToggle;
    private LinearLayout timeLayout;
    private LinearLayout regionLayout;
    private TextView timeText;
    private TextView regionText;

    private LinearLayout sensitiveLayout;
    private SeekBar sensitiveSeekBar;

    private TextView leaveModeDesc;

    private LinearLayout alertVoiceLayout;
    private ToggleButton alertVoiceToggle;

    private LinearLayout crossLineLayout;
    private ToggleButton crossLineToggle;
    private LinearLayout crossLineDescLayout;
    private TextView crossLineDescText;

    private PerfectPopupWindow timePopup;
    private View timePopupView;
    private WheelView startWheel;
    private WheelView endWheel;
    private Button timeSureButton;
    private Button timeCancelButton;
    /**
     * Motion-detection hours, normally 0..23, though the device may report 24; they are shown as
     * HH:00 and written back with status 14.
     */
    private int startHour = 0;
    private int endHour = 0;

    private PerfectPopupWindow regionPopup;
    private View regionPopupView;
    private GridView regionGrid;
    private Button regionSureButton;
    private Button regionCancelButton;
    /**
     * Twelve 0/1 entries decoded from the device bitmask; entry i stands for bit i and for region
     * number i + 1 in the row text.
     */
    private List<Integer> regionFlags = new ArrayList<Integer>();
    /**
     * Working copy edited inside the region popup; it is refilled from regionFlags each time the
     * popup opens, so a cancelled edit leaves regionFlags unchanged.
     */
    private List<Integer> selectedRegions = new ArrayList<Integer>();
    /**
     * Comes from the bundle; -1 means no index was given, and the manager is then built from the
     * uid.
     */
    private int cameraIndex = -1;
    private String camUid = "";
    /**
     * A value in 1..4 selects the per-channel battery-camera path throughout; 0 or any other value
     * uses the plain device fields.
     */
    private int batteryCamChannel = 0;
    private Drawable snapshotDrawable;

    /**
     * Seek bar position snapped to 0, 50 or 100, with the matching level 1, 2 or 4 that is sent
     * with status 32.
     */
    private int sensitivityProgress = 0;
    private int sensitivityLevel = 0;

    private PerfectPopupWindow crossLinePopup;
    private View crossLinePopupView;
    private GridView crossLineGrid;
    private Button crossLineSureButton;
    private Button crossLineCancelButton;
    private RelativeLayout crossLineContainer;
    /**
     * Nine cells of a 3x3 grid, row by row, where 1 marks a tapped cell; index 4 is the centre and
     * each cell i faces cell 8 - i.
     */
    private List<Integer> crossLinePoints = new ArrayList<Integer>() {{
        for (int i = 0; i < 9; i++)
            add(0);
    }};

    private CrossLineImageView crossLineImage;
    private List<CrossLineInfo> crossLineList = new ArrayList<CrossLineInfo>();

    /**
     * Grid indices of the line the device last reported, set by updateCrossLineSelection; they
     * stay -1 until a known line shape is seen.
     */
    private int crossLineStartIndex = -1;
    private int crossLineEndIndex = -1;

    /**
     * Indices and tap count of the line being picked in the popup; they are copied from the stored
     * pair each time the popup opens.
     */
    private int selectedStartIndex = -1;
    private int selectedEndIndex = -1;
    private int selectedPointCount = 0;

    /**
     * Number of lines to send, computed as selectedPointCount / 2, so it is 1 after a completed
     * pair and 0 while only one cell is picked.
     */
    int crossLinePointCount = 0;
    /**
     * Pixel size of crossLineImage, read again at the start of each animation.
     */
    int viewWidthPx;
    int viewHeightPx;

    /**
     * Animation state: the line runs from (startX, startY) to an end point that moves by (stepX,
     * stepY) per tick, and currentX/currentY hold the distance covered so far.
     */
    float startX;
    float startY;
    float endX;
    float endY;

    float stepX;
    float stepY;

    float currentX;
    float currentY;

    /**
     * Coordinate space of the lines sent to and matched from the device, independent of the
     * on-screen size; halves use integer division, so 639 / 2 gives 319.
     */
    int viewWidth = 639, viewHeight = 359;

    /**
     * Every listener set here is this activity, so it handles all clicks and the three seek bar
     * callbacks itself.
     */
    @Override
    protected void findViewById() {
        alertVoiceLayout = (LinearLayout) findViewById(R.id.ly_alert_voice_prompt);
        alertVoiceToggle = (ToggleButton) findViewById(R.id.toggle_alert_voice_prompt);

        backButton = (ImageView) findViewById(R.id.img_title_back);
        timeLayout = (LinearLayout) findViewById(R.id.ly_set_time);
        regionLayout = (LinearLayout) findViewById(R.id.ly_set_region);
        timeText = (TextView) findViewById(R.id.txt_set_time);
        regionText = (TextView) findViewById(R.id.txt_set_region);
        leaveHomeToggle = (ToggleButton) findViewById(R.id.toggle_btn_leave_home_mode);
        leaveModeDesc = (TextView) findViewById(R.id.text_leave_mode_desc);
        sensitiveLayout = (LinearLayout) findViewById(R.id.ly_push_sensitive);
        sensitiveSeekBar = (SeekBar) findViewById(R.id.seekbar_push_sensitive);
        backButton.setOnClickListener(this);
        leaveHomeToggle.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        regionLayout.setOnClickListener(this);
        sensitiveSeekBar.setOnSeekBarChangeListener(this);
        alertVoiceToggle.setOnClickListener(this);

        //时间、区域设置 两个item不显示
        if (this.getPackageName().equalsIgnoreCase("com.yx.asxcu2.smartsky")) {
            // Both branches hide the rows. They are made visible again only when handleMessage
            // receives MESSAGE_GET_MD_TIME or MESSAGE_GET_MD_REGION, so the rows appear only for
            // devices that answer those queries.
            timeLayout.setVisibility(View.GONE);
            regionLayout.setVisibility(View.GONE);
        } else {
            timeLayout.setVisibility(View.GONE);
            regionLayout.setVisibility(View.GONE);
        }


        crossLineLayout = (LinearLayout) findViewById(R.id.ly_cross_line);
        crossLineToggle = (ToggleButton) findViewById(R.id.toggle_cross_line);
        crossLineDescLayout = (LinearLayout) findViewById(R.id.ly_cross_line_desc);
        crossLineDescText = (TextView) findViewById(R.id.text_cross_line_desc);
        //越界高级报警不显示
        crossLineLayout.setVisibility(View.GONE);
        // The cross-line row becomes visible once message 65664 reports the device state, and its
        // description row only while that alarm is enabled.
        crossLineDescLayout.setVisibility(View.GONE);
        crossLineToggle.setOnClickListener(this);
        crossLineDescText.setOnClickListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        // With no bundle nothing is set, so controlManager and devInfo stay null for the later
        // steps.
        if (null == bundle) {
            return;
        }
        this.cameraIndex = bundle.getInt("index", -1);
        this.camUid = bundle.getString("cam_uid");
        this.batteryCamChannel = bundle.getInt("battery_cam_channel");
        //初始化联网管理类
        controlManager = com.nordavik.Library.manager.ControlManager.getControlManager();
        if (controlManager == null) {
            if (cameraIndex != -1) {
                controlManager = new com.nordavik.Library.manager.ControlManager(cameraIndex, this);
            } else {
                controlManager = new com.nordavik.Library.manager.ControlManager(camUid, this);
            }
        }
        //获取当前设备信息
        devInfo = controlManager.prepareDevice();
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Every device reply ends up here on the handler; most cases reload devInfo first because
        // the listener passes on only a status, not the new values.
        switch (msg.what) {
            case 65617:
                //推送状态
                devInfo = controlManager.prepareDevice();
                // For a battery camera the toggle mirrors its in/out-door flag, and only when the
                // reported channel is this one; a reply for another channel leaves the toggle
                // unchanged.
                if (this.batteryCamChannel > 0 && this.batteryCamChannel <= 4) {
                    BatteryCamInfo batteryCamInfo = devInfo.batteryCamInfo;
                    if (this.batteryCamChannel == batteryCamInfo.getiChannel()) {
                        leaveHomeToggle.setChecked(batteryCamInfo.getInOutDoor() == 1);
                    }
                } else {
                    leaveHomeToggle.setChecked(devInfo.devPush);
                }
                break;
            case 65620:
                //设置成功
                //获取设备信息
                devInfo = controlManager.prepareDevice();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
            case 65621:
                //设置失败
                ToastUtils.showShort(this, R.string.setting_set_fail);
                break;
            // Sent when a finger leaves a time wheel. The sure button stays disabled until neither
            // wheel is scrolling, polling every 500 ms, so getSelected is never read while a wheel
            // still moves.
            case 65632:
                //滚轮停止滚动后才恢复确定按钮
                if (!startWheel.isScrolling() && !endWheel.isScrolling()) {
                    timeSureButton.setEnabled(true);
                } else {
                    mHandler.sendEmptyMessageDelayed(65632, 500);
                }
                break;
            case MESSAGE_GET_MD_TIME:
                timeLayout.setVisibility(View.VISIBLE);
                // The description becomes visible only once both the time row and the region row
                // are visible, whichever reply arrives second.
                if (regionLayout.getVisibility() == View.VISIBLE) {
                    leaveModeDesc.setVisibility(View.VISIBLE);
                }
                // Equal hours, or a gap of 24 such as 0 and 24, mean all day; otherwise, for
                // example, 8 and 20 show as 08:00-20:00.
                if (Math.abs(endHour - startHour) == 0 || Math.abs(endHour - startHour) == 24) {
                    timeText.setText(R.string.setting_leave_all_day);
                } else {
                    timeText.setText(formatHour(startHour) + "-" + formatHour(endHour));
                }
                break;
            case MESSAGE_SET_MD_TIME:
                // Same all-day rule as the read case, but the row's visibility is not changed.
                if (Math.abs(endHour - startHour) == 0 || Math.abs(endHour - startHour) == 24) {
                    timeText.setText(R.string.setting_leave_all_day);
                } else {
                    timeText.setText(formatHour(startHour) + "-" + formatHour(endHour));
                }
                break;
            case MESSAGE_GET_MD_REGION:
                regionLayout.setVisibility(View.VISIBLE);
                if (timeLayout.getVisibility() == View.VISIBLE) {
                    leaveModeDesc.setVisibility(View.VISIBLE);
                }
                if (batteryCamChannel > 0 && this.batteryCamChannel <= 4) {
                    BatteryCamInfo batteryCamInfo = devInfo.batteryCamInfo;

                    if (batteryCamChannel == batteryCamInfo.getiChannel()) {
                        // Decodes the 12-bit mask; a battery reply for another channel keeps the
                        // previous regionFlags.
                        regionFlags = regionFlagsToList(batteryCamInfo.getRegion());
                    }
                } else {
                    regionFlags = regionFlagsToList(devInfo.mDRegionFlag);
                }
                String str = regionListToText(regionFlags);
                if (str == null || str.equals("")) {
                    regionText.setText(R.string.setting_no_area);
                } else {
                    // Twelve numbers means every cell is set, so the short all-area text is shown
                    // instead of the full list 1、2 … 12.
                    String[] textArr = str.split("、");
                    Log.i("jsmith", "textArr: " + textArr.length);
                    if (textArr.length == 12) {
                        regionText.setText(R.string.setting_all_area);
                    } else if (textArr.length == 0) {
                        regionText.setText(R.string.setting_no_area);
                    } else {
                        regionText.setText(str);
                    }
                }
                break;
            case MESSAGE_GET_MD_SENSITIVITY:
                sensitiveLayout.setVisibility(View.VISIBLE);
                devInfo = controlManager.prepareDevice();
                // Maps device levels to seek positions: 1 to 0, 2 and 3 to 50, 4 to 100, and any
                // other value to 0. onProgressChanged maps back to 1, 2 or 4, so a stored level 3
                // is written as 2 after the next drag.
                switch (devInfo.sensitivity) {
                    case 1:
                        sensitivityProgress = 0;
                        break;
                    case 2:
                    case 3:
                        sensitivityProgress = 50;
                        break;
                    case 4:
                        sensitivityProgress = 100;
                        break;
                    default:
                        sensitivityProgress = 0;
                        break;
                }
                sensitiveSeekBar.setProgress(sensitivityProgress);
                break;
            case 65664:
                crossLineLayout.setVisibility(View.VISIBLE);
                devInfo = controlManager.prepareDevice();
                crossLineToggle.setChecked(devInfo.crossLineEnable);
                // The description row opens the line editor, and it is shown only while the alarm
                // is enabled.
                crossLineDescLayout.setVisibility(devInfo.crossLineEnable ? View.VISIBLE : View.GONE);
                break;
            case 65666:
                devInfo = controlManager.prepareDevice();
                crossLineToggle.setChecked(devInfo.crossLineEnable);
                crossLineDescLayout.setVisibility(devInfo.crossLineEnable ? View.VISIBLE : View.GONE);
                break;
            case 65668:
            case 65670:
                devInfo = controlManager.prepareDevice();
                // Both the initial read and a confirmed write reload the stored line, so the popup
                // opens on it next time.
                updateCrossLineSelection();
                break;
            case 65667:
                // A refused switch restores the toggle from devInfo, which still holds the last
                // reported state because it is not reloaded in this case.
                crossLineToggle.setChecked(devInfo.crossLineEnable);
                ToastUtils.showShort(this, R.string.setting_set_fail);
                break;
            case 65671:
                ToastUtils.showShort(this, R.string.setting_set_fail);
                break;
            case 65638:
                // The set alert voice prompt was refused: undo the click.
                alertVoiceToggle.setChecked(!alertVoiceToggle.isChecked());
                break;
            case 65637:
                alertVoiceLayout.setVisibility(View.VISIBLE);
                // Any positive value counts as enabled.
                alertVoiceToggle.setChecked(devInfo.alertPromptEnable > 0);
                break;
            default:
        }
    }

    private String formatHour(int hour) {
        // Formats the hour with two digits and appends :00; for example, 7 gives 07:00.
        return String.format("%02d", hour) + ":00";
    }

    @Override
    protected void handleRunnable() {
        // One animation tick moves the end point one tenth of the full line further from the
        // start. For a 400 px diagonal starting at 0 the step is 40, so the ticks draw to 40, 80 …
        // 400, and the 11th tick reaches 440 and ends the loop.
        currentX += stepX;
        currentY += stepY;
        endX = currentX + startX;
        endY = currentY + startY;

        crossLineImage.setSelectedPoint(startX, startY, endX, endY);
        // The loop ends on the first tick whose end point lies outside the view; the image has
        // already been updated for that tick.
        if (endX < 0 || endX > viewWidthPx || endY < 0 || endY > viewHeightPx)
            return;
        // Zero steps, as for the centre cell or no selection, draw one zero-length line and
        // schedule nothing more.
        if (stepX != 0 || stepY != 0) {
            mHandler.postDelayed(mIRunnable, 100);
        }
    }


    @Override
    protected void initAction() {
        //设置选中状态
        if (this.batteryCamChannel > 0 && this.batteryCamChannel <= 4) {
            BatteryCamInfo batteryCamInfo = devInfo.batteryCamInfo;
            if (this.batteryCamChannel == batteryCamInfo.getiChannel()) {
                leaveHomeToggle.setChecked(batteryCamInfo.getInOutDoor() == 1);
                startHour = batteryCamInfo.getTimeRange()[0];
                endHour = batteryCamInfo.getTimeRange()[1];
            }
        } else {
            leaveHomeToggle.setChecked(devInfo.devPush);
            if (devInfo.mDtime != null) {
                startHour = devInfo.mDtime[0];
                endHour = devInfo.mDtime[1];
            }
        }
        Log.i("mbrown", "mStartHour: " + startHour + " mEndHour: " + endHour + "; RegionFlag" + devInfo.mDRegionFlag);
        timeText.setText(formatHour(startHour) + "-" + formatHour(endHour));
        // A single listener covers every reply for this screen; it mostly turns a status and
        // outcome into a message code so the view work happens in handleMessage.
        final ControlManager.ISetDeviceListen listen1 = new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int staus, boolean isSuccess, FuncFlagBean.FuncFlag flag) {
                switch (staus) {
                    case 13://移动侦测
                        // After a confirmed region write, request 44 is sent (per channel for
                        // battery cameras) before the success toast; a read reply refreshes the
                        // region row.
                        if (FuncFlagBean.FuncFlag.FUNC_SET == flag) {
                            if (isSuccess) {
                                if (batteryCamChannel > 0 && batteryCamChannel <= 4) {
                                    BatteryCamInfo batteryCamInfo = devInfo.batteryCamInfo;
                                    if (batteryCamChannel == batteryCamInfo.getiChannel()) {
                                        controlManager.controlFunction(44, batteryCamChannel);
                                    }
                                } else {
                                    controlManager.controlFunction(44);
                                }
                                mHandler.sendEmptyMessage(65620);
                            } else {
                                mHandler.sendEmptyMessage(65621);
                            }
                        } else if (FuncFlagBean.FuncFlag.FUNC_GET == flag) {
                            mHandler.sendEmptyMessage(MESSAGE_GET_MD_REGION);
                        }
                        break;
                    case 14://移动侦测的起始时间
                        if (FuncFlagBean.FuncFlag.FUNC_SET == flag) {
                            if (isSuccess) {
                                // On a confirmed time write the row text is rebuilt from startHour
                                // and endHour, which onSingleClick set before sending.
                                mHandler.sendEmptyMessage(MESSAGE_SET_MD_TIME);
                                mHandler.sendEmptyMessage(65620);
                            } else {
                                mHandler.sendEmptyMessage(65621);
                            }
                        } else if (FuncFlagBean.FuncFlag.FUNC_GET == flag) {
                            mHandler.sendEmptyMessage(MESSAGE_GET_MD_TIME);
                        }
                        break;
                    case 32://侦测灵敏度
                        if (FuncFlagBean.FuncFlag.FUNC_SET == flag) {
                            if (isSuccess) {
                                mHandler.sendEmptyMessage(65620);
                            } else {
                                mHandler.sendEmptyMessage(65621);
                            }
                        } else if (FuncFlagBean.FuncFlag.FUNC_GET == flag) {
                            mHandler.sendEmptyMessage(MESSAGE_GET_MD_SENSITIVITY);
                        }
                        break;
                }
            }

            @Override
            public void setDevice(int staus, boolean isSuccess) {
                switch (staus) {
                    case 2://消息推送
                        if (isSuccess) {
                            // On success the new toggle value is passed to adjustParameter; on
                            // failure the toggle is restored from devInfo, undoing the user's
                            // click.
                            controlManager.adjustParameter(2, leaveHomeToggle.isChecked());
                            mHandler.sendEmptyMessage(65620);
                        } else {
                            //恢复按钮
                            if (batteryCamChannel > 0 && batteryCamChannel <= 4) {
                                BatteryCamInfo batteryCamInfo = devInfo.batteryCamInfo;
                                if (batteryCamChannel == batteryCamInfo.getiChannel()) {
                                    leaveHomeToggle.setChecked(batteryCamInfo.getInOutDoor() == 1);
                                }
                            } else {
                                leaveHomeToggle.setChecked(devInfo.devPush);
                            }
                        }
                        break;
                    case 0://获取设备状态
                        mHandler.sendEmptyMessage(65617);
                        break;
                    case 39://设置报警语音提示
                        if (isSuccess) {
                            mHandler.sendEmptyMessage(65620);
                        } else {
                            mHandler.sendEmptyMessage(65621);
                            mHandler.sendEmptyMessage(65638);
                        }
                        break;
                    case 38://获取报警语音提示
                        if (isSuccess) {
                            mHandler.sendEmptyMessage(65637);
                        }
                        break;
                    case 55://设置越界报警开关
                        if (isSuccess) {
                            mHandler.sendEmptyMessage(65666);
                        } else {
                            mHandler.sendEmptyMessage(65667);
                        }
                        break;
                    case 54://获取越界报警开关
                        if (isSuccess) {
                            mHandler.sendEmptyMessage(65664);
                        } else {
                            mHandler.sendEmptyMessage(65665);
                        }
                        break;
                    case 57://设置越界报警线
                        if (isSuccess) {
                            mHandler.sendEmptyMessage(65670);
                        } else {
                            mHandler.sendEmptyMessage(65671);
                        }
                        break;
                    case 56://获取越界报警线
                        if (isSuccess) {
                            mHandler.sendEmptyMessage(65668);
                        } else {
                            mHandler.sendEmptyMessage(65669);
                        }
                        break;
                }
            }
        };

        // The listener must be installed before the queries below so that their replies reach it.
        controlManager.setSetDeviceListen(listen1);
        //获取当前设备的状态
        if (this.batteryCamChannel > 0 && this.batteryCamChannel <= 4) {
            // Initial state query, per channel for battery cameras; then the cross-line switch
            // (54) and the line itself (56) are read.
            controlManager.controlFunction(0, batteryCamChannel);
        } else {
            controlManager.controlFunction(40);
        }
        controlManager.controlFunction(54);
        controlManager.controlFunction(56);

        // Loaded once and reused as the background of both the region grid and the cross-line
        // image.
        snapshotDrawable = loadSnapshotDrawable();
    }

    @Override
    public void onBackPressed() {
        // Drops any pending wheel poll so it cannot touch the time popup after the screen is left.
        mHandler.removeMessages(65632);
        super.onBackPressed();
        snapshotDrawable.setCallback(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Snaps any progress to three stops: 0..25 gives level 1 at 0, 26..75 gives level 2 at 50,
        // and above 75 gives level 4 at 100. Only the fields change here; nothing is sent.
        if (progress <= 25) {
            sensitivityProgress = 0;
            sensitivityLevel = 1;
        } else if (progress > 25 && progress <= 75) {
            sensitivityProgress = 50;
            sensitivityLevel = 2;
        } else if (progress > 75) {
            sensitivityProgress = 100;
            sensitivityLevel = 4;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Recomputes from the final position, snaps the bar there and sends the level once per
        // drag; for example, releasing at 60 moves the bar to 50 and sends level 2.
        onProgressChanged(seekBar, seekBar.getProgress(), true);
        sensitiveSeekBar.setProgress(sensitivityProgress);
        controlManager.controlFunction(32, sensitivityLevel);
    }

    @Override
    public void onSingleClick(View v) {
        // Toggles are read after the click has flipped them, so their new state is sent; devType 4
        // adds the battery channel to each request.
        switch (v.getId()) {
            case R.id.img_title_back:
                this.onBackPressed();
                break;
            case R.id.toggle_btn_leave_home_mode:
                boolean isChecked = leaveHomeToggle.isChecked();
                if (devInfo.devType == 4) {
                    controlManager.controlFunction(2, isChecked, batteryCamChannel);
                } else {
                    controlManager.controlFunction(2, isChecked);
                }
                break;
            case R.id.toggle_alert_voice_prompt:
                boolean alertVoiceEnable = alertVoiceToggle.isChecked();
                if (devInfo.devType == 4) {
                    controlManager.controlFunction(39, alertVoiceEnable, batteryCamChannel);
                } else {
                    controlManager.controlFunction(39, alertVoiceEnable);
                }
                break;
            case R.id.toggle_cross_line:
                boolean crossLineEnable = crossLineToggle.isChecked();
                controlManager.controlFunction(55, crossLineEnable);
                break;
            case R.id.text_cross_line_desc:
                showCrossLinePopup();
                break;
            case R.id.ly_set_time:
                //时间
                showTimePopup();
                break;
            case R.id.ly_set_region:
                //区域
                showRegionPopup();
                break;
            case R.id.btn_time_sure:
                // A wheel selection outside 0..23 keeps the previous hour. The popup closes at
                // once, and the row text changes only after the write is confirmed.
                if (startWheel.getSelected() >= 0 && startWheel.getSelected() < 24) {
                    startHour = startWheel.getSelected();
                }
                if (endWheel.getSelected() >= 0 && endWheel.getSelected() < 24) {
                    endHour = endWheel.getSelected();
                }
                if (devInfo.devType == 4) {
                    controlManager.controlFunction(14, new int[]{startHour, endHour}, batteryCamChannel);
                } else {
                    controlManager.controlFunction(14, new int[]{startHour, endHour});
                }

                //隐藏弹窗
                timePopup.dismiss();
                break;
            case R.id.btn_time_cancel:
                //隐藏弹窗
                timePopup.dismiss();
                mHandler.removeMessages(65632);
                break;
            case R.id.btn_region_sure:
                // The edited copy is packed into a bitmask; for example, entries 0 and 2 set give
                // 1 + 4 = 5.
                if (devInfo.devType == 4) {
                    controlManager.controlFunction(13, regionListToFlags(selectedRegions), batteryCamChannel);
                } else {
                    controlManager.controlFunction(13, regionListToFlags(selectedRegions));
                }
                //隐藏弹窗
                regionPopup.dismiss();
                break;
            case R.id.btn_region_cancel:
                //隐藏弹窗
                regionPopup.dismiss();
                break;
            case R.id.btn_sure_cross_line:
                // The line is sent and the popup closed without waiting; the stored indices change
                // only after the device confirms with message 65670.
                sendCrossLinePoints();
                crossLinePopup.dismiss();
                break;
            case R.id.btn_cancel_cross_line:
                crossLinePopup.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing a wheel disables the sure button and cancels any pending poll; lifting starts
        // the poll that re-enables it once scrolling stops. Returning the view's own onTouchEvent
        // result lets the wheel keep handling its scrolling.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeMessages(65632);
                timeSureButton.setEnabled(false);
                break;
            case MotionEvent.ACTION_UP:
                mHandler.sendEmptyMessage(65632);
                break;
            default:
                break;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Expands bits 0..11 into a 12-entry 0/1 list and ignores higher bits; for example, 5 gives 1,
     * 0, 1 followed by nine zeros.
     */
    private List<Integer> regionFlagsToList(int regionFlag) {
        List<Integer> resultList = new ArrayList<Integer>();
        for (int i = 0; i < 12; i++) {
            if ((regionFlag & (1 << i)) != 0) {
                resultList.add(1);
            } else {
                resultList.add(0);
            }
        }
        return resultList;
    }

    private void showRegionPopup() {
        // The views and sizes are built once and then reused. The grid is 4/5 of the screen width
        // with a 16:9 height; for example, a 1080 px screen gives 864 x 486.
        if (regionPopup == null) {
            regionPopupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_set_region, null);
            regionGrid = (GridView) regionPopupView.findViewById(R.id.gv_set_region);
            regionSureButton = (Button) regionPopupView.findViewById(R.id.btn_region_sure);
            regionCancelButton = (Button) regionPopupView.findViewById(R.id.btn_region_cancel);
            int width = mScreenRealWidth * 4 / 5;
            int height = width * 9 / 16;
            regionGrid.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            regionPopup = new PerfectPopupWindow(regionPopupView, width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        regionGrid.setBackground(snapshotDrawable);
        // Each opening starts from the last reported flags, and taps toggle entries in this copy
        // only.
        selectedRegions.clear();
        selectedRegions.addAll(regionFlags);
        regionAdapter = new RegionAdapter(this, R.layout.adapter_region_grid, selectedRegions);
        regionGrid.setAdapter(regionAdapter);
        regionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectedRegions.get(i) == 0) {
                    selectedRegions.set(i, 1);
                } else {
                    selectedRegions.set(i, 0);
                }
                regionAdapter.notifyDataSetChanged();
            }
        });
        regionSureButton.setOnClickListener(this);
        regionCancelButton.setOnClickListener(this);
        regionPopup.setTouchOutsideDismiss(false);
        // A freshly inflated copy of the activity layout is passed as the parent argument for
        // centring the popup.
        View rootView = LayoutInflater.from(this).inflate(R.layout.acticity_set_cam_leave_home, null);
        regionPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // The activity window is dimmed to 0.6 while the popup is shown; the dismiss listener
        // restores full opacity however the popup is closed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        regionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1;
                getWindow().setAttributes(lp);
            }
        });
    }

    private void showTimePopup() {
        if (timePopup == null) {
            timePopupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_set_time, null);
            startWheel = (WheelView) timePopupView.findViewById(R.id.wv_start_time);
            endWheel = (WheelView) timePopupView.findViewById(R.id.wv_end_time);
            timeSureButton = (Button) timePopupView.findViewById(R.id.btn_time_sure);
            timeCancelButton = (Button) timePopupView.findViewById(R.id.btn_time_cancel);
            int width = mScreenRealWidth * 4 / 5;
            timePopup = new PerfectPopupWindow(timePopupView, width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        //初始值
        //开始时间
        startWheel.setData(buildHourList());
        // The wheels list only hours 0..23, so a stored 24 is shown as 0.
        startWheel.setDefault(startHour == 24 ? 0 : startHour);
        //结束时间
        endWheel.setData(buildHourList());
        endWheel.setDefault(endHour == 24 ? 0 : endHour);

        timeSureButton.setOnClickListener(this);
        timeCancelButton.setOnClickListener(this);
        // The sure button is re-enabled on each opening in case an earlier touch left it disabled.
        timeSureButton.setEnabled(true);
        startWheel.setOnTouchListener(this);
        endWheel.setOnTouchListener(this);

        timePopup.setTouchOutsideDismiss(false);
        View rootView = LayoutInflater.from(this).inflate(R.layout.acticity_set_cam_leave_home, null);
        timePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Two-digit labels 00..23, so a wheel's selected index equals the hour.
     */
    private ArrayList<String> buildHourList() {
        ArrayList<String> hourList = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
            hourList.add(String.format("%02d", i));
        }
        return hourList;
    }

    /**
     * Inverse of regionFlagsToList: each entry i equal to 1 adds bit i, and any other value adds
     * nothing.
     */
    private int regionListToFlags(List<Integer> regionFlags) {
        int resultFlag = 0;
        for (int i = 0; i < regionFlags.size(); i++) {
            if (regionFlags.get(i) == 1) {
                resultFlag += (1 << i);
            }
        }
        return resultFlag;
    }

    private Drawable loadSnapshotDrawable() {
        // Battery cameras read the snapshot stored for their channel, other devices the one stored
        // for the uid; if no bitmap can be read, the default camera drawable is used.
        if (this.batteryCamChannel > 0 && this.batteryCamChannel <= 4) {
            Bitmap bmap = ImageUtils.getBitmapFromPath(PathUtil.getSnapshotPath(this, devInfo.uid, batteryCamChannel));
            if (bmap == null) {
                return ContextCompat.getDrawable(this, R.drawable.my_camera_default);
            } else {
                return new BitmapDrawable(getResources(), bmap);
            }
        } else {
            Bitmap bmap = ImageUtils.getBitmapFromPath(PathUtil.getSnapshotPath(this, devInfo.uid));
            if (bmap == null) {
                return ContextCompat.getDrawable(this, R.drawable.my_camera_default);
            } else {
                return new BitmapDrawable(getResources(), bmap);
            }
        }

    }

    /**
     * Builds 1-based cell numbers joined by 、; for example, flags 1, 0, 1 give 1、3, and an empty
     * result means no cell is set.
     */
    private String regionListToText(List<Integer> regionFlags) {
        String result = "";
        for (int i = 0; i < regionFlags.size(); i++) {
            if (regionFlags.get(i) == 1) {
                // The separator goes before every number except the first, because result is still
                // the initial empty literal until a number is added.
                if (result != "") {
                    result += "、";
                }
                result += i + 1;
            }
        }
        Log.i("jsmith", "getRegionStr: " + result);
        return result;
    }

    private void showCrossLinePopup() {
        // The container and grid fill 4/5 of the screen width at 16:9, and the image is centred at
        // two thirds of that size; for example, 864 x 486 becomes 576 x 324.
        if (crossLinePopup == null) {
            crossLinePopupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_set_cross_line, null);
            crossLineContainer = (RelativeLayout) crossLinePopupView.findViewById(R.id.rl_cross_line);
            crossLineGrid = (GridView) crossLinePopupView.findViewById(R.id.grid_cross_line);
            crossLineSureButton = (Button) crossLinePopupView.findViewById(R.id.btn_sure_cross_line);
            crossLineCancelButton = (Button) crossLinePopupView.findViewById(R.id.btn_cancel_cross_line);
            crossLineImage = (CrossLineImageView) crossLinePopupView.findViewById(R.id.img_cross_line_bg);
            int width = mScreenRealWidth * 4 / 5;
            int height = width * 9 / 16;
            crossLineContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            //布局填充
            crossLineGrid.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = width - width / 3;
            params.height = height - height / 3;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            crossLineImage.setLayoutParams(params);
            crossLinePopup = new PerfectPopupWindow(crossLinePopupView, width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        // Editing starts from the device's stored line, and the sure button starts disabled until
        // a different line is picked.
        selectedStartIndex = crossLineStartIndex;
        selectedEndIndex = crossLineEndIndex;
        crossLineImage.setBackground(snapshotDrawable);
        crossLineGrid.setBackgroundColor(Color.TRANSPARENT);
        crossLineAdapter = new CrossLineAdapter(this, R.layout.adapter_cross_line, crossLinePoints);
        crossLineGrid.setAdapter(crossLineAdapter);
        crossLineSureButton.setEnabled(false);
        crossLineSureButton.setOnClickListener(this);
        crossLineCancelButton.setOnClickListener(this);
        crossLineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectCrossLineCell(i);
                // A second, matching tap completes a pair, so the line is animated from its start
                // cell; animateCrossLine also resets the tap count to 0.
                if (selectedPointCount == 2) {
                    animateCrossLine(selectedStartIndex);
                }
                //判断当前是否修改了报警线
                if (selectedPointCount != 0
                        || selectedStartIndex == crossLineStartIndex || selectedStartIndex == crossLineEndIndex
                        || selectedEndIndex == crossLineStartIndex || selectedEndIndex == crossLineEndIndex) {
                    // Sure is enabled only when a pair was just completed (count back to 0) and
                    // neither of its cells is an end of the stored line; for example, with 0/8
                    // stored, picking 2 then 6 enables it.
                    crossLineSureButton.setEnabled(false);
                } else {
                    Log.i("jsmith", "修改了报警线");
                    crossLineSureButton.setEnabled(true);
                }
            }
        });
        // The stored line is marked and drawn after 200 ms because animateCrossLine reads the
        // image size, which is zero until the popup shown below has been laid out.
        if (selectedStartIndex >= 0 && selectedEndIndex >= 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    crossLinePoints.set(selectedStartIndex, 1);
                    crossLinePoints.set(selectedEndIndex, 1);
                    crossLineAdapter.notifyDataSetChanged();
                    animateCrossLine(selectedStartIndex);
                }
            }, 200);
        } else {
            // With no stored line, animateCrossLine(-1) draws a zero-length line, leaving nothing
            // visible.
            this.animateCrossLine(-1);
        }
        crossLinePopup.setTouchOutsideDismiss(false);
        View rootView = LayoutInflater.from(this).inflate(R.layout.acticity_set_cam_leave_home, null);
        crossLinePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);

        crossLinePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1;
                getWindow().setAttributes(lp);
            }
        });
    }

    private void animateCrossLine(int selectedStart) {
        // Maps the start cell to a line across the image toward the opposite cell: the corners
        // give diagonals, cells 1 and 7 the vertical centre line, and cells 3 and 5 the horizontal
        // one. The centre cell and -1 give no line.
        viewWidthPx = crossLineImage.getWidth();
        viewHeightPx = crossLineImage.getHeight();
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        stepX = 0;
        stepY = 0;
        currentX = 0;
        currentY = 0;
        switch (selectedStart) {
            case 0:
                startX = 0;
                startY = 0;
                endX = viewWidthPx;
                endY = viewHeightPx;
                break;
            case 1:
                startX = viewWidthPx / 2;
                startY = 0;
                endX = viewWidthPx / 2;
                endY = viewHeightPx;
                break;
            case 2:
                startX = viewWidthPx;
                startY = 0;
                endX = 0;
                endY = viewHeightPx;
                break;
            case 3:
                startX = 0;
                startY = viewHeightPx / 2;
                endX = viewWidthPx;
                endY = viewHeightPx / 2;
                break;
            case 5:
                startX = viewWidthPx;
                startY = viewHeightPx / 2;
                endX = 0;
                endY = viewHeightPx / 2;
                break;
            case 6:
                startX = 0;
                startY = viewHeightPx;
                endX = viewWidthPx;
                endY = 0;
                break;
            case 7:
                startX = viewWidthPx / 2;
                startY = viewHeightPx;
                endX = viewWidthPx / 2;
                endY = 0;
                break;
            case 8:
                startX = viewWidthPx;
                startY = viewHeightPx;
                endX = 0;
                endY = 0;
                break;
            default:
                startX = 0;
                startY = 0;
                endX = 0;
                endY = 0;
        }
        // The line is split into ten steps; for example, a 576 x 324 image starting at cell 0
        // gives steps of 57.6 and 32.4 px.
        stepX = (endX - startX) / 10;
        stepY = (endY - startY) / 10;
        selectedPointCount = 0;
        // Any running animation is cancelled before the first tick so that two loops never advance
        // the same fields.
        mHandler.removeCallbacks(mIRunnable);
        handleRunnable();
    }

    private void selectCrossLineCell(int i) {
        // A first tap starts a pick unless it hits a cell of the current working line. A second
        // tap completes the pair only on the opposite cell 8 - i; any other cell becomes the new
        // start. For example, tapping 2 then 6 sets start 2, end 6 and count 2, while 2 then 5
        // moves the start to 5 and keeps the count at 1.
        if (selectedPointCount == 0) {
            if (i != selectedStartIndex && i != selectedEndIndex) {
                crossLineAdapter.initSelectState();
                selectedStartIndex = i;
                selectedPointCount++;
            }
        } else {
            if (i == 8 - selectedStartIndex) {
                selectedEndIndex = i;
                selectedPointCount++;
            } else {
                crossLineAdapter.initSelectState();
                selectedStartIndex = i;
            }
        }
        // The tapped cell is marked whether or not the tap changed the pick.
        if (crossLinePoints.get(i) == 0) {
            crossLinePoints.set(i, 1);
        }
        crossLineAdapter.notifyDataSetChanged();
        Log.i(TAG, "calculatePointsValues: " + selectedStartIndex + ", " + selectedEndIndex + ", count: " + selectedPointCount);
        // Two picked cells make one line, so 2 / 2 = 1. This runs before animateCrossLine resets
        // selectedPointCount to 0, which keeps the count at 1 until the next tap starts a new
        // pick. A tap on a cell of the current line changes nothing and keeps the count.
        if (selectedPointCount != 0) {
            crossLinePointCount = selectedPointCount / 2;
        }
    }

    private void updateCrossLineSelection() {
        // Matches each reported line against the four shapes that sendCrossLinePoints writes in
        // the 639 x 359 space and maps it to its start and end cells. The last matching line wins,
        // a line that matches no shape leaves the stored indices unchanged, and only the direction
        // that sendCrossLinePoints produces is recognised.
        crossLineList = devInfo.crossLineList;
        for (CrossLineInfo info : crossLineList) {
            if (info.getStartX() == 0 && info.getStartY() == 0 && info.getEndX() == viewWidth && info.getEndY() == viewHeight) {
                crossLineStartIndex = 0;
                crossLineEndIndex = 8;
            } else if (info.getStartX() == viewWidth / 2 && info.getStartY() == 0 && info.getEndX() == viewWidth / 2 && info.getEndY() == viewHeight) {
                crossLineStartIndex = 1;
                crossLineEndIndex = 7;
            } else if (info.getStartX() == viewWidth && info.getStartY() == 0 && info.getEndX() == 0 && info.getEndY() == viewHeight) {
                crossLineStartIndex = 2;
                crossLineEndIndex = 6;
            } else if (info.getStartX() == 0 && info.getStartY() == viewHeight / 2 && info.getEndX() == viewWidth && info.getEndY() == viewHeight / 2) {
                crossLineStartIndex = 3;
                crossLineEndIndex = 5;
            }
        }
    }

    private void sendCrossLinePoints() {
        Log.i(TAG, "setCrossLinePoint: " + crossLinePointCount);
        // Each line takes four shorts: start x, start y, end x and end y in the 639 x 359 space.
        // Either order of a pair gives the same direction; for example, picking 7 then 1 sends
        // 319, 0, 319, 359.
        short[] points = new short[crossLinePointCount * 4];
        if ((selectedStartIndex == 0 && selectedEndIndex == 8) || (selectedStartIndex == 8 && selectedEndIndex == 0)) {
            points[0] = 0;
            points[1] = 0;
            points[2] = (short) viewWidth;
            points[3] = (short) viewHeight;
        } else if ((selectedStartIndex == 1 && selectedEndIndex == 7) || (selectedStartIndex == 7 && selectedEndIndex == 1)) {
            points[0] = (short) (viewWidth / 2);
            points[1] = 0;
            points[2] = (short) (viewWidth / 2);
            points[3] = (short) viewHeight;
        } else if ((selectedStartIndex == 2 && selectedEndIndex == 6) || (selectedStartIndex == 6 && selectedEndIndex == 2)) {
            points[0] = (short) viewWidth;
            points[1] = 0;
            points[2] = 0;
            points[3] = (short) viewHeight;
        } else if ((selectedStartIndex == 3 && selectedEndIndex == 5) || (selectedStartIndex == 5 && selectedEndIndex == 3)) {
            points[0] = 0;
            points[1] = (short) (viewHeight / 2);
            points[2] = (short) viewWidth;
            points[3] = (short) (viewHeight / 2);
        }
        // The line count is sent together with the array; the stored indices are updated only when
        // the device confirms and updateCrossLineSelection reads the line back.
        controlManager.controlFunction(57, crossLinePointCount, points);
    }

}
