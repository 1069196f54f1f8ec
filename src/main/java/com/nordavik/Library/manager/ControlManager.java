/*
 * Drives one camera through IO control messages. Callers pick a feature with a FLAG_DEV_* number
 * and one of the controlFunction overloads, most of which first check that channel 0 is connected,
 * and a private method then encodes a request and sends it with camera.sendIOCtrl. Replies arrive
 * later in the inner IOCtrlReceiver, which attachCamera registers on the camera. It decodes fixed
 * byte offsets per reply code, writes the values into the camera, the shared batteryCamInfo and a
 * few reused lists, rebuilds the DevBasicInfo snapshot with prepareDevice and tells the single
 * ISetDeviceListen. Many request methods first record in funcFlags whether they get, set, add or
 * delete a feature, and the matching reply hands that mark to the listener. The expected order is
 * construct, setSetDeviceListen, issue commands, then releaseManager to unregister the receiver
 * and clear the static mControlManager that construction fills.
 */
package com.nordavik.Library.manager;

import android.content.Context;
import android.util.Log;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.config.Constants;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.model.BatteryCamInfo;
import com.nordavik.Library.model.CrossLineInfo;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.DevWiFiInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.model.SDayEventInfo;
import com.nordavik.Library.model.SDayRecordInfo;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.SDateTime;
import com.nordavik.Library.util.Utils;

import java.util.ArrayList;
import java.util.List;

import static com.nordavik.Library.model.FuncFlagBean.FuncFlag.FUNC_ADD;
import static com.nordavik.Library.model.FuncFlagBean.FuncFlag.FUNC_DELETE;
import static com.nordavik.Library.model.FuncFlagBean.FuncFlag.FUNC_GET;
import static com.nordavik.Library.model.FuncFlagBean.FuncFlag.FUNC_SET;

public class ControlManager {

    /**
     * Feature numbers shared by the command side and the reply side: the same value picks a branch
     * in controlFunction and comes back as the type in ISetDeviceListen.setDevice. For example,
     * FLAG_DEV_HDR_MODE with a boolean sets HDR, with no extra argument requests it, and the
     * answer is reported as FLAG_DEV_HDR_MODE. These numbers are not what goes to the device; the
     * literal codes passed to sendIOCtrl are.
     */
    public static final int FLAG_DEV_INFO = 0;
    public static final int FLAG_DEV_SLEEP = 1;
    public static final int FLAG_DEV_PUSH = 2;
    public static final int FLAG_DEV_INFRARED = 3;
    public static final int FLAG_DEV_ROTATE = 4;
    public static final int FLAG_DEV_MICROPHONE = 5;
    public static final int FLAG_DEV_VOICE = 6;
    public static final int FLAG_DEV_LAMP = 7;
    public static final int FLAG_DEV_CRUISE = 8;
    public static final int FLAG_DEV_VOLUME = 9;
    public static final int FLAG_DEV_TIME = 10;
    public static final int FLAG_DEV_TIMEZONE = 11;
    public static final int FLAG_DEV_NAME_ALTER = 12;
    public static final int FlAG_DEV_MD_REGION = 13;    //移动侦测区域
    public static final int FlAG_DEV_MD_TIME = 14;    //布撤防时间
    public static final int FLAG_DEV_LOCATION = 15;
    public static final int FLAG_DEV_AUTO_TRACK = 16;
    public static final int FLAG_DEV_POINT_TRACK = 17;
    public static final int FLAG_DEV_SD_CARD = 18;//SD卡状态
    public static final int FLAG_DEV_SD_CARD_FORMAT = 19;//SD卡格式化
    public static final int FLAG_DEV_SD_CARD_INFO = 20;//SD卡剩余信息
    public static final int FLAG_DEV_MOVE_TRACK = 21;    //玩偶追踪
    public static final int FLAG_DEV_NETWORK_LIST = 22;    //获取网络列表
    public static final int FLAG_DEV_NETWORK_SWITCH = 23;    //切换网络
    public static final int FLAG_DEV_NETWORK_GET = 24;    //查询wifi信息
    public static final int FLAG_DEV_NETWORK_SWITCH_RESULT = 25;    //切换网络结果
    public static final int FLAG_DEV_PTZ_STATUS = 26;    //获得轨迹相关状态
    public static final int FLAG_DEV_WAKE_UP_BATTERY = 27;    //唤醒电池设备
    public static final int FLAG_DEV_BATTERY_LEVEL = 28;    //获取电池电量
    public static final int FLAG_DEV_BATTERY_PAIRE = 29;    //配对电池设备
    public static final int FLAG_DEV_BATTERY_GET_STATUS = 30;    //已配对设备状态
    public static final int FLAG_DEV_CURRENT_RESOLUTION = 31;    //获取当前清晰度
    public static final int FLAG_DEV_PUSH_SENSITIVE = 32;    //获取推送灵敏度状态
    public static final int FLAG_DEV_TIMER_ON_OFF = 33;    //获取定时开关状态
    public static final int FLAG_DEV_BATTERY_ONLINE_STATUS = 34;    //获取在线状态
    public static final int FLAG_DEV_BATTERY_SUPPLYTYPE = 35;    //获取电池供电类型
    public static final int FLAG_DEV_BATTERY_UNPAIR = 36;    //解除配对
    public static final int FLAG_DEV_BATTERY_RESOLUTION = 37;    //电池设备分辨率
    public static final int FLAG_DEV_GET_ALERT_VOICE_PROMPT = 38;    //报警语音提示
    public static final int FLAG_DEV_SET_ALERT_VOICE_PROMPT = 39;    //报警语音提示
    public static final int FLAG_DEV_GET_LEAVE_HOME_MODE = 40;    //离家模式
    public static final int FLAG_DEV_GET_BATTERY_INFO_ALL = 41;    //电池设备总信息
    public static final int FLAG_DEV_GET_PIR_SENSITIVE = 42;    //PIR灵敏度
    public static final int FLAG_DEV_GET_BASIC_ALL_INFO = 43;    //电池设备基本信息
    public static final int FLAG_DEV_GET_REGION = 44;    //移动侦测区域
    public static final int FLAG_DEV_SET_RESOLUTION = 45;    //设置分辨率
    public static final int FLAG_DEV_PREVIEW_TIMEOUT = 46;    //预览超时
    public static final int FLAG_DEV_GET_SD_DAY_LIST = 47;    //获取录像日志
    public static final int FLAG_DEV_GET_SD_EVENT_LIST = 48;    //获取录像事件
    public static final int FLAG_DEV_HDR_MODE = 49;    //HDR模式
    public static final int FLAG_DEV_STORAGE_RESOLUTION = 50;    //存储分辨率
    public static final int FLAG_DEV_AI_DRAW_BOX = 51;    //AI画框
    public static final int FLAG_DEV_SL_NIGHT_MODE = 52;    //星光夜视
    public static final int FLAG_DEV_AUTO_BITRATE_CONTROL = 53;    //码流控制
    public static final int FLAG_DEV_GET_CROSS_LINE_ALERT = 54;    //越界检测触发报警
    public static final int FLAG_DEV_SET_CROSS_LINE_ALERT = 55;    //越界检测触发报警
    public static final int FLAG_DEV_GET_CROSS_LINE_ALERT_VALUE = 56;    //越界检测线
    public static final int FLAG_DEV_SET_CROSS_LINE_ALERT_VALUE = 57;    //越界检测线
    public static final int FLAG_DEV_CRY_DETECTION = 58;    //啼哭检测
    public static final int FLAG_DEV_POWER_FREQUENCY = 59;    //电源频率
    /**
     * Selects requestDeviceSettings in controlFunction(int), a different batch from the one
     * FLAG_DEV_GET_LEAVE_HOME_MODE runs through requestAllPushSettings.
     */
    public static final int FLAG_DEV_GET_LEAVE_HOME_MODE_NEW = 60;    //离家模式两种
    /**
     * Accepted only by controlFunction(int, int[]) with exactly four values, and used again by the
     * handler for reply code 1873 when it reports back.
     */
    public static final int FLAG_DEV_MOTION_TIME_RANGE_NEW = 61;    //布撤防

    /**
     * 瑶控制器实例
     */
    public static ControlManager mControlManager;
    /**
     * Used only in the constructors to find the live camera object; nothing reads it after
     * construction.
     */
    private DeviceManager deviceManager;
    /**
     * Target of every request and the store that every reply handler writes to; several request
     * methods return early when it is null.
     */
    private MyCamera camera;

    /**
     * Kept so that releaseManager unregisters exactly the receiver that attachCamera registered.
     */
    private IOCtrlReceiver delegate;
    private final String logTag = ControlManager.class.getSimpleName();
    /**
     * Needed only to open DeviceInfoDao when a rename is saved in controlFunction(int, String).
     */
    private Context context;

    /**
     * Only one listener is held, and setting a new one replaces the old. While it is null, replies
     * still update the camera and the snapshot, but no one is told.
     */
    private ISetDeviceListen deviceListener;    //设备修改设置监听器

    /**
     * A single snapshot object that prepareDevice overwrites field by field and returns, so a
     * caller that kept an earlier return value sees later updates without calling again.
     */
    private DevBasicInfo devBasicInfo = new DevBasicInfo();
    /**
     * Holds, per feature, the kind of the last request sent (get, set, add or delete). Request
     * methods write it before sending and reply handlers read it for the three-argument setDevice.
     * Each feature has one slot, so a second request sent before the first reply arrives relabels
     * both replies.
     */
    private FuncFlagBean funcFlags = new FuncFlagBean();
    /**
     * Reused buffer for access points. The handler for reply code 833 clears and refills it only
     * when the reported count is valid; otherwise the previous contents are handed to the camera
     * again.
     */
    private List<AVIOCTRLDEFs.SWifiAp> wifiApList = new ArrayList<>();
    /**
     * Reused buffer for day records, cleared at the start of every reply code 2067, so it holds
     * the records of the last reply only.
     */
    private List<SDayRecordInfo> dayRecordList = new ArrayList<>();
    /**
     * Collects event entries across replies with code 2067's sibling, reply code 2065. Only
     * getRecordListForDay clears it, and only when the requested time is exactly 00:00:00.
     */
    private List<SDayEventInfo> dayEventList = new ArrayList<>();
    /**
     * Reused buffer for detection lines. Replies 2076 and 2078 clear and refill it on success,
     * then pass it to the camera. Unlike the other fields, it has package access.
     */
    List<CrossLineInfo> crossLineList = new ArrayList<CrossLineInfo>();
    /**
     * One instance, mutated by adjustParameter and by many reply handlers and handed to
     * camera.setBatteryCamInfo after each change. It starts empty for every new manager, so fields
     * that no reply has set yet keep their defaults.
     */
    private BatteryCamInfo batteryCamInfo = new BatteryCamInfo();

    /**
     * 瑶控制器构造器
     *
     * @param uid     设备UID
     * @param context 上下文对象
     */
    public ControlManager(String uid, Context context) {
        // Looks the camera up in the live device list first, so this manager works on the same
        // object as anything else holding that device.
        deviceManager = DeviceManager.getDeviceManager();
        //先从设备管理器中取出设备对象
        camera = deviceManager.getDeviceByUidFromList(uid);
        //若管理器的对象为null，则从DB取出一个临时设备对象
        if (camera == null) {
            // Fallback for a uid missing from the live list is a record read from the database.
            // attachCamera dereferences the result, so the uid must exist in one of the two
            // places.
            DeviceInfoDao deviceInfoDao = new DeviceInfoDao(context);
            camera = deviceInfoDao.queryForUid(uid);
        }
        //附加设备对象到瑶控制器
        attachCamera(camera, context);
    }

    /**
     * Picks the camera by passing id to DeviceManager.getDevices().get, with no database fallback.
     * The id must address an existing entry.
     */
    public ControlManager(int id, Context context) {
        deviceManager = DeviceManager.getDeviceManager();
        //先从设备管理器中取出设备对象
        camera = deviceManager.getDevices().get(id);
        //附加设备对象到瑶控制器
        attachCamera(camera, context);
    }

    /**
     * 单例模式
     *
     * @return 获得瑶控制器唯一实例
     */
    public static ControlManager getControlManager() {
        // Returns the manager attached most recently. It returns null before the first
        // construction and after releaseManager, and it never creates an instance.
        return mControlManager;
    }

    //附加设备对象到瑶控制器
    private void attachCamera(MyCamera camera, Context context) {
        // Each manager gets a fresh receiver, so two managers on the same camera would each decode
        // every reply until each is released.
        delegate = new IOCtrlReceiver();
        this.context = context;
        camera.registerIOTCListener(delegate);
        // Publishing here makes the newest manager the one getControlManager returns. An older
        // manager stays registered until its own releaseManager runs.
        mControlManager = this;
    }

    /**
     * 设置摄像机开关
     */
    private void setCameraEnable(boolean enabled) {
        // Both branches send code 1616 and differ only in the second argument: 1 when enabled, 0
        // when disabled. Nothing is returned; any outcome arrives later through IOCtrlReceiver.
        if (enabled) {
            camera.sendIOCtrl(0, 1616, AVIOCTRLDEFs.SMsgAVIoctrlSetCameraEnReq.parseContent(0, 1));
        } else {
            camera.sendIOCtrl(0, 1616, AVIOCTRLDEFs.SMsgAVIoctrlSetCameraEnReq.parseContent(0, 0));
        }
    }

    /**
     * 设置自动巡航功能
     */
    private void setAutoCruise(boolean enabled) {
        // The set mark is written before the request, so the handler that reads getAutoCruise,
        // reply code 1668, reports FUNC_SET.
        funcFlags.setAutoCruise(FUNC_SET);
        if (enabled) {
            camera.sendIOCtrl(0, 1666,
                    Constants.SMsgAVIoctrlSetAutoCruiseReq.parseContent(1));
        } else {
            camera.sendIOCtrl(0, 1666,
                    Constants.SMsgAVIoctrlSetAutoCruiseReq.parseContent(0));
        }
    }

    /**
     * 设置定时开关
     * @param onOff 开关值
     */
    private void setTimerOnOff(int[] onOff) {
        // Returns silently when there is no camera, before the mark is written, so funcFlags is
        // left unchanged. onOff is passed through whole; the only caller admits arrays of exactly
        // three values.
        if (camera == null) {
            return;
        }
        funcFlags.setTimerOnOff(FUNC_SET);
        camera.sendIOCtrl(0, 1654,
                Constants.SMsgAVIoctrlSetTimeSwitchReq.parseContent(onOff));
    }

    /**
     * 设置报警语音提示
     */
    private void setAlertPrompt(boolean enabled) {
        if (camera == null) {
            return;
        }
        // Encodes the switch as 1 or 0. No funcFlags mark is written because the alert prompt
        // replies use the two-argument setDevice.
        int alertPrompt = enabled ? 1 : 0;
        camera.sendIOCtrl(0, 1670,
                Constants.SMsgAVIoctrlSetAlertPromptReq.parseContent(alertPrompt));
    }

    /**
     * 设置离家模式
     */
    private void setLeaveHomeMode(boolean enabled) {
        // Follows the same pattern as setCameraEnable with code 1618. setTxInOut sends the same
        // code with an extra channel byte.
        if (enabled) {
            camera.sendIOCtrl(0, 1618,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraInOutReq.parseContent(0, 1));
        } else {
            camera.sendIOCtrl(0, 1618,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraInOutReq.parseContent(0, 0));
        }
    }

    /**
     * 设置麦克风
     */
    private void setMicrophone(boolean enabled) {
        // Code 1622 with 1 or 0. setTxMicrophone sends the same code with a channel byte.
        if (enabled) {
            camera.sendIOCtrl(0, 1622,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraMicReq.parseContent(0, 1));
        } else {
            camera.sendIOCtrl(0, 1622,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraMicReq.parseContent(0, 0));
        }
    }

    /**
     * 设置语音提示
     */
    private void setVoicePrompt(boolean enabled) {
        // Code 1624 with 1 or 0. setTxVoicePrompt is the channel-aware form.
        if (enabled) {
            camera.sendIOCtrl(0, 1624,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraVoiceReq.parseContent(0, 1));
        } else {
            camera.sendIOCtrl(0, 1624,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraVoiceReq.parseContent(0, 0));
        }
    }

    /**
     * 灯光
     */
    private void setLight(boolean enabled) {
        // Code 1626 with 1 or 0. There is no channel-aware form of this switch.
        if (enabled) {
            camera.sendIOCtrl(0, 1626,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraLightReq.parseContent(0, 1));
        } else {
            camera.sendIOCtrl(0, 1626,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetCameraLightReq.parseContent(0, 0));
        }
    }

    /**
     * 设置网络
     *
     * @param mSsid     WIFI名称
     * @param mPassword WIFI密码
     * @param mMode     模式参数
     * @param mWifii    加密参数
     */
    private void setWifi(byte[] mSsid, byte[] mPassword, byte mMode, byte mWifii) {
        // SSID and password travel as raw byte arrays and are encoded together with the mode and
        // encryption bytes. Reply code 835 reports the outcome under the same
        // FLAG_DEV_NETWORK_SWITCH.
        if (camera == null) {
            return;
        }
        camera.sendIOCtrl(0, 834,
                AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(mSsid, mPassword, mMode, mWifii));
    }

    /**
     * 设置分辨率
     *
     * @param type 分辨率值
     */
    public void setResolution(int type) {
        // Public and channel-less. The value is narrowed to a byte, so anything above 127 wraps to
        // a negative number; for example, 200 arrives as -56.
        if (camera != null) {
            camera.sendIOCtrl(0, 800,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) type));
        }
    }

    /**
     * 把新的时间发送给设备
     *
     * @param time 要同步的时间（毫秒）
     */
    private void setTime(long time) {
        // Callers pass milliseconds. Integer division keeps whole seconds and drops the rest, so
        // 5,250 becomes 5.
        time /= 1000;
        camera.sendIOCtrl(0, 1542,
                Constants.SMsgAVIoctrlTimeReq.parseContent(time));
    }

    /**
     * 把新的时区发送给设备
     *
     * @param timeZoneId 时区数值
     */
    private void setTimeZone(int timeZoneId) {
        // Sends the numeric zone id unchanged. The string form kept on the camera comes only from
        // Utils.getTimeZone in the handler for reply code 1631.
        camera.sendIOCtrl(0, 944,
                AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(timeZoneId));
    }

    /**
     * 设置音量
     *
     * @param volume 音量值
     */
    private void setCameraVolume(int volume) {
        // Channel-less volume. setVolume sends the same code 1628 with a channel byte.
        camera.sendIOCtrl(0, 1628,
                AVIOCTRLDEFs.SMsgAVIoctrlSetCameraVolReq.parseContent(0, volume));
    }

    /**
     * 请求WIFI信息
     */
    private void requestWifi() {
        // Asks for the current network parameters, which the handler for reply code 837 stores as
        // DevWiFiInfo.
        if (camera == null) {
            return;
        }
        camera.sendIOCtrl(0, 836,
                AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.parseContent());
    }

    /**
     * 请求摄像机信息
     */
    private void requestCameraInfo() {
        // Used by requestAllSettings, requestAllPushSettings and requestDeviceSettings. Like every
        // request method here, it only sends and never waits for an answer.
        if (camera == null) {
            return;
        }
        camera.sendIOCtrl(0, 1630,
                AVIOCTRLDEFs.SMsgAVIoctrlGetCameraInfoReq.parseContent());
    }

    /**
     * 设置移动侦测
     *
     * @param area 移动侦测区域
     */
    private void setPushRegion(int area) {
        // Carries no channel, unlike setTxPushRegion, but both use code 1643 and the same
        // pushRegion mark, so the mark cannot tell their replies apart.
        funcFlags.setPushRegion(FUNC_SET);
        camera.sendIOCtrl(0, 1643,
                Constants.SMsgAVIoctrlSetMDRegionReq.parseContent(area));
    }

    /**
     * 单独设置移动侦测区域
     *
     * @param region  报警区域
     * @param channel 通道号
     */
    private void setTxPushRegion(int region, int channel) {
        // The channel is narrowed to a byte, so only its low eight bits reach the device; 257
        // would arrive as 1.
        funcFlags.setPushRegion(FUNC_SET);
        camera.sendIOCtrl(0, 1643,
                Constants.SMsgAVIoCtrlSetTxMDRegionReq.parseContent(region, (byte) channel));
    }

    /**
     * 设置布撤防时间
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    private void setPushTime(int startTime, int endTime) {
        // Start and end are forwarded as given. controlFunction calls this only with a two-element
        // array, taking element 0 as the start and element 1 as the end.
        funcFlags.setPushTime(FUNC_SET);
        camera.sendIOCtrl(0, 1648,
                Constants.SMsgAVIoctrlSetMDTimeReq.parseContent(startTime, endTime));
    }

    /**
     * 设置布撤防时间
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param channel   通道号
     */
    private void setTxPushTime(int startTime, int endTime, int channel) {
        // Channel-aware twin of setPushTime that shares code 1648 and the pushTime mark.
        funcFlags.setPushTime(FUNC_SET);
        camera.sendIOCtrl(0, 1648,
                Constants.SMsgAVIoCtrlSetTxMDTimeReq.parseContent(startTime, endTime, (byte) channel));
    }

    /**
     * 设置位置信息
     *
     * @param index 位置索引值，0为添加，其它为删除
     * @param type  位置信息类型
     */
    private void setLocation(int index, int type) {
        // Index 0 is marked as an add and every other index as a delete; both go out under code
        // 1634 with type first and index second. controlFunction(int, long) always passes index 1,
        // so that path is always marked a delete.
        funcFlags.setLocationSave(index == 0 ? FUNC_ADD : FUNC_DELETE);
        camera.sendIOCtrl(0, 1634,
                Constants.SMsgAVIoctrlLocationFuncReq.parseContent(type, index));
    }

    /**
     * 设置自动追踪
     */
    private void setAutoTrack(boolean enabled) {
        // true becomes 1 and false becomes 0. The mark lets the auto track reply report FUNC_SET.
        funcFlags.setAutoTrack(FUNC_SET);
        camera.sendIOCtrl(0, 1637,
                Constants.SMsgAVIoctrlSetAutoTrackReq.parseContent(enabled ? 1 : 0));
    }

    /**
     * 设置追踪点
     *
     * @param trackPoints 追踪点数组
     */
    private void setPointTrack(int[] trackPoints) {
        // The array is sent whole; controlFunction calls this only with exactly four values.
        funcFlags.setPointTrack(FUNC_SET);
        camera.sendIOCtrl(0, 1640,
                Constants.SMsgAVIoctrlSetPointTrackReq.parseContent(trackPoints));
    }

    /**
     * 设置玩偶追踪
     */
    private void setMoveTrack(boolean enabled) {
        if (camera == null) {
            return;
        }
        // The null guard runs before the mark, so without a camera funcFlags keeps its previous
        // moveTrackRect value.
        funcFlags.setMoveTrackRect(FUNC_SET);
        camera.sendIOCtrl(0, 1651,
                Constants.SMsgAVIoctrlSetMoveTrackReq.parseContent(enabled ? 1 : 0));
    }

    /**
     * 格式化SD卡
     */
    private void formatSdCard() {
        if (camera == null) {
            return;
        }
        // Writes no mark. Reply code 897 later reports success when the byte it checks is 0.
        camera.sendIOCtrl(0, 896,
                Constants.SMsgAVIoctrlFormatSDCardReq.parseContent());
    }

    /**
     * 设置唤醒电池摄像机
     */
    private void wakeUpCamera(int channel) {
        if (camera == null) {
            return;
        }
        // The channel is passed as an int here, not narrowed to a byte as the Tx methods do.
        camera.sendIOCtrl(0, 1792,
                Constants.SMsgAVIoctrlWakeUpCameraReq.parseContent(channel));
    }

    /**
     * 主动请求电池电量信息
     */
    private void requestBatteryLevel() {
        if (camera == null) {
            return;
        }
        // Asks for all battery levels at once. The reply carries four level bytes followed by a
        // status byte.
        camera.sendIOCtrl(0, 1794,
                Constants.SMsgAVIoctrlBatteryLevelReq.parseContent());
    }

    /**
     * 设置视频翻转模式
     */
    private void setVideoMode(boolean enabled) {
        // Channel-less flip using code 880 with a byte of 1 or 0. setTxVideoMode adds a channel
        // byte.
        if (enabled) {
            camera.sendIOCtrl(0, 880,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(0, (byte) 1));
        } else {
            camera.sendIOCtrl(0, 880,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(0, (byte) 0));
        }
    }

    /**
     * 设置上下左右翻转
     *
     * @param onOff   开关值
     * @param channel 通道号
     */
    private void setTxVideoMode(boolean onOff, int channel) {
        if (camera == null) {
            return;
        }
        // The null guard comes first. The channel is narrowed to a byte before encoding, so values
        // outside -128..127 wrap.
        if (onOff) {
            camera.sendIOCtrl(0, 880,
                    Constants.SMsgAVIoCtrlSetTxVideoModeReq.parseContent(0, (byte) 1, (byte) channel));
        } else {
            camera.sendIOCtrl(0, 880,
                    Constants.SMsgAVIoCtrlSetTxVideoModeReq.parseContent(0, (byte) 0, (byte) channel));
        }
    }

    /**
     * 设置离家模式（带通道）
     */
    private void setTxInOut(boolean onOff, int channel) {
        // Channel-aware form of setLeaveHomeMode, using the same code 1618 with the channel as a
        // byte.
        if (onOff) {
            camera.sendIOCtrl(0, 1618,
                    Constants.SMsgAVIoCtrlSetTxInOutReq.parseContent(0, 1, (byte) channel));
        } else {
            camera.sendIOCtrl(0, 1618,
                    Constants.SMsgAVIoCtrlSetTxInOutReq.parseContent(0, 0, (byte) channel));
        }
    }

    /**
     * 设置夜间摄像机模式
     */
    private void setIrMode(int mode) {
        // The mode is forwarded unchecked. Later, prepareDevice treats stored modes -1 and 3 as
        // having no infrared control.
        camera.sendIOCtrl(0, 1620,
                AVIOCTRLDEFs.SMsgAVIoctrlSetCameraIrReq.parseContent(0, mode));
    }

    /**
     * Channel-aware form of setIrMode, reached through controlFunction(int, long, int) with
     * FLAG_DEV_INFRARED.
     */
    private void setIrModeTx(int mode, int channel) {
        camera.sendIOCtrl(0, 1620,
                Constants.SMsgAVIoCtrlSetTxIrReq.parseContent(0, mode, (byte) channel));
    }

    /**
     * 设置移动侦测灵敏度
     *
     * @param value 灵敏度值
     */
    private void setMotionSensitivity(int value) {
        if (camera == null) {
            return;
        }
        // Writes a set mark into the same pushSensitivity slot the get methods use, so reply code
        // 1659 reports whichever kind was written last.
        funcFlags.setPushSensitivity(FUNC_SET);
        camera.sendIOCtrl(0, 1657,
                Constants.SMsgAVIoctrlSetMDLevelReq.parseContent(value));
    }

    /**
     * Channel-aware form that shares code 1657 and the pushSensitivity mark with
     * setMotionSensitivity.
     */
    private void setMotionSensitivityTx(int level, int channel) {
        if (camera == null) {
            return;
        }
        funcFlags.setPushSensitivity(FUNC_SET);
        camera.sendIOCtrl(0, 1657,
                Constants.SMsgAVIoCtrlSetTxPirLevelReq.parseContent(level, (byte) channel));
    }

    /**
     * 配对电池设备
     */
    private void requestPairingStatus() {
        if (camera == null) {
            return;
        }
        // Starts pairing. Its reply returns the channel in byte 0 and a status in byte 1.
        camera.sendIOCtrl(0, 1796,
                Constants.SMsgAVIoctrlPairingDeviceReq.parseContent());
    }

    /**
     * 解除配对
     *
     * @param channel 通道号
     */
    private void unpair(int channel) {
        if (camera == null) {
            return;
        }
        // Removes the pairing for one channel; the int channel goes to the encoder unchanged.
        camera.sendIOCtrl(0, 1800,
                Constants.SMsgAVIoctrlunPairedReq.parseContent(channel));
    }

    /**
     * 请求配对列表
     */
    private void requestPairedStatus() {
        if (camera == null) {
            return;
        }
        // Asks which paired slots are in use. The handler for reply code 1799 turns the answer
        // into a list of slot numbers.
        camera.sendIOCtrl(0, 1798,
                Constants.SMsgAVIoctrlPairedStatusReq.parseContent());
    }

    /**
     * 切换WIFI结果
     */
    private void requestSwitchWifi() {
        if (camera == null) {
            return;
        }
        // Polls the result of an earlier network switch. The matching handler counts only a first
        // byte of 2 as success.
        camera.sendIOCtrl(0, 840,
                Constants.SMsgAVIoctrlGetSwitchWifiReq.parseContent());
    }

    /**
     * 请求所有WIFI
     */
    private void requestWifiList() {
        if (camera == null) {
            return;
        }
        // Asks for the list of visible access points, which the handler for reply code 833 filters
        // before storing.
        camera.sendIOCtrl(0, 832,
                AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
    }

    /**
     * 设置报警语音提示（带通道）
     *
     * @param isOpen  开关
     * @param channel 通道
     */
    private void setTxAlertPrompt(boolean isOpen, int channel) {
        if (camera == null) {
            return;
        }
        // Both values are narrowed to bytes: isOpen becomes 1 or 0, and the channel keeps its low
        // eight bits.
        camera.sendIOCtrl(0, 2054,
                Constants.SMsgAVIoctrlSetTxAlertPromptReq.parseContent((byte) (isOpen ? 1 : 0), (byte) channel));
    }

    /**
     * Reached only through requestDeviceStatus; the request body is just the channel byte.
     */
    private void requestTxAlertPrompt(int channel) {
        if (camera == null) {
            return;
        }
        camera.sendIOCtrl(0, 2056,
                Constants.SMsgAVIoctrlGetTxAlertPromptReq.parseContent((byte) channel));
    }

    /**
     * 麦克风
     *
     * @param isOpen  开关
     * @param channel 通道
     */
    private void setTxMicrophone(boolean isOpen, int channel) {
        // Channel-aware microphone switch on the same code 1622 as setMicrophone.
        if (isOpen) {
            camera.sendIOCtrl(0, 1622,
                    Constants.SMsgAVIoCtrlSetTxMicReq.parseContent(0, 1, (byte) channel));
        } else {
            camera.sendIOCtrl(0, 1622,
                    Constants.SMsgAVIoCtrlSetTxMicReq.parseContent(0, 0, (byte) channel));
        }
    }

    /**
     * 语音提示
     *
     * @param isOpen  开关
     * @param channel 通道
     */
    private void setTxVoicePrompt(boolean isOpen, int channel) {
        // Channel-aware voice prompt switch on the same code 1624 as setVoicePrompt.
        if (isOpen) {
            camera.sendIOCtrl(0, 1624,
                    Constants.SMsgAVIoCtrlSetTxVoiceReq.parseContent(0, 1, (byte) channel));
        } else {
            camera.sendIOCtrl(0, 1624,
                    Constants.SMsgAVIoCtrlSetTxVoiceReq.parseContent(0, 0, (byte) channel));
        }
    }

    /**
     * 请求分辨率（带通道）
     *
     * @param streamType 分辨率参数
     * @param channel    通道
     */
    private void setTxStreamCtrl(int streamType, int channel) {
        if (camera == null) {
            return;
        }
        // Sends code 802, built by the Get stream-control encoder from streamType and a channel
        // byte. requestStreamCtrl uses the same code without a stream type. This is reached
        // through FLAG_DEV_CURRENT_RESOLUTION in controlFunction(int, long, int).
        camera.sendIOCtrl(0, 802,
                Constants.SMsgAVIoCtrlGetTxStreamCtrlReq.parseContent(streamType, (byte) channel));
    }

    /**
     * 发出请求，获取分辨率
     */
    private void requestStreamCtrl(int channel) {
        if (camera == null) {
            return;
        }
        // The channel is passed as an int. Reply code 803 carries the level in byte 4 and, when
        // present, the channel in byte 5.
        camera.sendIOCtrl(0, 802,
                AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(channel));
    }

    /**
     * 音量
     *
     * @param volume  音量值
     * @param channel 通道
     */
    private void setVolume(int volume, int channel) {
        // Reached through controlFunction(int, long, int), which has already used the camera for
        // its connection check.
        camera.sendIOCtrl(0, 1628,
                Constants.SMsgAVIoCtrlSetTxVolReq.parseContent(0, volume, (byte) channel));
    }

    /**
     * 请求所有状态信息
     */
    private void requestDeviceStatus(int channel) {
        // Five requests go out back to back without waiting. Each reply is handled on its own when
        // it arrives and updates only its own part of the state.
        requestTxInfo(channel);
        requestTxPushRegion(channel);
        requestTxPushTime(channel);
        requestTxPushSensitivity(channel);
        requestTxAlertPrompt(channel);
    }

    /**
     * 设置一体门铃分辨率
     * @param resolution 分辨率
     * @param channel    通道号
     */
    public void setResolution(int resolution, int channel) {
        // Both resolution and channel are narrowed to bytes. Reached through controlFunction(int,
        // long, int) with FLAG_DEV_SET_RESOLUTION.
        if (camera != null) {
            camera.sendIOCtrl(0, 800,
                    Constants.SMsgAVIoCtrlSetTxStreamCtrlReq.parseContent(0, (byte) resolution, (byte) channel));
        }
    }

    /**
     * 设置电源频率
     * @param frequencyMode 频率模式
     */
    private void setPowerFrequency(int frequencyMode) {
        if (camera == null) {
            return;
        }
        // Set and get use different codes here, 1862 and 1863, but share the powerFrequency mark.
        funcFlags.setPowerFrequency(FUNC_SET);
        camera.sendIOCtrl(0, 1862, Constants.SMsgAVIoctrlSetMainsFrequencyReq.parseContent(frequencyMode));
    }

    /**
     * 请求电源频率
     */
    private void requestPowerFrequency() {
        if (camera == null) {
            return;
        }
        // The get mark makes reply code 1864 report FUNC_GET, unless a set is sent before that
        // reply arrives.
        funcFlags.setPowerFrequency(FUNC_GET);
        camera.sendIOCtrl(0, 1863, Constants.SMsgAVIoctrlGetMainsFrequencyReq.parseContent());

    }

    /**
     * 设置啼哭检测
     */
    private void setCryDetection(boolean enabled) {
        if (camera == null) {
            return;
        }
        funcFlags.setCryDetection(FUNC_SET);
        // Set and get both use code 69905 and differ only in the encoded body. The cryDetection
        // mark, written by both, is what the listener receives with reply code 69905.
        camera.sendIOCtrl(0, 69905, Constants.SMsgAVIoCtrlSetCryDetectionReq.parseContent(enabled ? 1 : 0));
    }

    /**
     * 请求啼哭检测状态
     */
    private void requestCryDetection() {
        if (camera == null) {
            return;
        }
        funcFlags.setCryDetection(FUNC_GET);
        camera.sendIOCtrl(0, 69905, Constants.SMsgAVIoCtrlGetCryDetectionReq.parseContent());
    }

    /**
     * 设置越界检测
     *
     * @param enabled 开关
     */
    private void setCrossLineAlert(boolean enabled) {
        if (camera == null) {
            return;
        }
        // Writes no mark. The get and set answers are reported under different flags,
        // FLAG_DEV_GET_CROSS_LINE_ALERT and FLAG_DEV_SET_CROSS_LINE_ALERT.
        camera.sendIOCtrl(0, 2073, Constants.SMsgAVIoCtrlSetCrossLineAlertReq.parseContent(enabled ? 1 : 0));
    }

    /**
     * 获取越界检测状态
     */
    private void requestCrossLineAlert() {
        if (camera == null) {
            return;
        }
        camera.sendIOCtrl(0, 2071, Constants.SMsgAVIoCtrlGetCrossLineAlertReq.parseContent());
    }

    /**
     * 设置越界检测线
     *
     * @param times         数量
     * @param crossLineList 检测线坐标
     */
    private void setCrossLineAlertValue(int times, short[] crossLineList) {
        if (camera == null) {
            return;
        }
        // The count and the coordinate array are passed to the encoder as given. When lines come
        // back, the reply handlers read four shorts per line.
        camera.sendIOCtrl(0, 2077, Constants.SMsgAVIoCtrlSetCrossLineAlertValueReq.parseContent(times, crossLineList));
    }

    /**
     * 获取越界检测线
     */
    private void requestCrossLineAlertValue() {
        if (camera == null) {
            return;
        }
        // Asks for the stored lines, which the handler for reply code 2076 rebuilds into
        // crossLineList.
        camera.sendIOCtrl(0, 2075, Constants.SMsgAVIoCtrlGetCrossLineAlertValueReq.parseContent());
    }

    /**
     * 设置SD录像的分辨率
     *
     * @param resolution 分辨率
     */
    private void setSdRecordResolution(int resolution) {
        if (camera == null) {
            return;
        }
        // Set and get use codes 2070 and 2068 and share the sdRecordResolution mark.
        funcFlags.setSdRecordResolution(FUNC_SET);
        camera.sendIOCtrl(0, 2070, Constants.SMsgAVIoctrlSetStorageResolutionReq.parseContent(0, resolution));
    }

    /**
     * 获取SD录像的分辨率
     */
    private void requestSdRecordResolution() {
        if (camera == null) {
            return;
        }
        funcFlags.setSdRecordResolution(FUNC_GET);
        // The get mark is written first, so reply code 2069 reports FUNC_GET unless a set follows
        // before it arrives.
        camera.sendIOCtrl(0, 2068, Constants.SMsgAVIoctrlGetStorageResolutionReq.parseContent(0));
    }

    /**
     * 设置HDR模式
     *
     * @param enabled 开关
     */
    private void setHdrMode(boolean enabled) {
        if (camera == null) {
            return;
        }
        funcFlags.setHdrMode(FUNC_SET);
        // enabled becomes 1 or 0 after a fixed leading 0. Set and get use 1827 and 1828 and share
        // the hdrMode mark.
        camera.sendIOCtrl(0, 1827, Constants.SMsgAVIoctrlSetCameraHdrModeReq.parseContent(0, enabled ? 1 : 0));
    }

    //获取HDR模式
    private void requestHdrMode() {
        if (camera == null) {
            return;
        }
        funcFlags.setHdrMode(FUNC_GET);
        // The answer stores the mode only when the result int at offset 0 is 0.
        camera.sendIOCtrl(0, 1828, Constants.SMsgAVIoctrlGetCameraHdrModeReq.parseContent(0));
    }

    /**
     * 设置SL星光夜视模式
     */
    private void setSlNightMode(int value1, int value2, int value3, int value4, int value5) {
        if (camera == null) {
            return;
        }
        funcFlags.setSlNightMode(FUNC_SET);
        // The five values are forwarded in order. controlFunction(int, int[]) calls this only with
        // exactly five elements, taken from indexes 0 to 4.
        camera.sendIOCtrl(0, 1856, Constants.SMsgAVIoctrlSetSLNightModeReq.parseContent(0, value1, value2, value3, value4, value5));
    }

    /**
     * 获取SL星光夜视模式
     */
    private void requestSlNightMode() {
        if (camera == null) {
            return;
        }
        funcFlags.setSlNightMode(FUNC_GET);
        // The answer carries five ints after the result, and they are stored as one five-element
        // array.
        camera.sendIOCtrl(0, 1857, Constants.SMsgAVIoctrlGetSLNightModeReq.parseContent(0));
    }

    /**
     * 设置AI人脸画框
     *
     * @param enabled 开关
     */
    private void setAiDrawBox(boolean enabled) {
        if (camera == null) {
            return;
        }
        funcFlags.setAiDrawBox(FUNC_SET);
        // Same on/off encoding as setHdrMode. Set and get use 1832 and 1833 and share the
        // aiDrawBox mark.
        camera.sendIOCtrl(0, 1832, Constants.SMsgAVIoctrlSetAIDrawBoxReq.parseContent(0, enabled ? 1 : 0));
    }

    /**
     * 获取AI人脸画框模式
     */
    private void requestAiDrawBox() {
        if (camera == null) {
            return;
        }
        funcFlags.setAiDrawBox(FUNC_GET);
        camera.sendIOCtrl(0, 1833, Constants.SMsgAVIoctrlGetAIDrawBoxReq.parseContent(0));
    }

    /**
     * 设置自动动码率
     */
    private void setAutoBitrate(boolean enabled) {
        if (camera == null) {
            return;
        }
        funcFlags.setAutoBitrate(FUNC_SET);
        // Same on/off encoding. Set and get use 1859 and 1860 and share the autoBitrate mark.
        camera.sendIOCtrl(0, 1859, Constants.SMsgAVIoctrlSetAutoBitrateReq.parseContent(0, enabled ? 1 : 0));
    }

    /**
     * 获取自动动码率
     */
    private void requestAutoBitrate() {
        if (camera == null) {
            return;
        }
        funcFlags.setAutoBitrate(FUNC_GET);
        camera.sendIOCtrl(0, 1860, Constants.SMsgAVIoctrlGetAutoBitrateReq.parseContent(0));
    }

    /**
     * 获取移动侦测灵敏度
     */
    private void requestMotionSensitivity() {
        if (camera == null) {
            return;
        }
        funcFlags.setPushSensitivity(FUNC_GET);
        // Channel-less get on code 1658. requestTxPushSensitivity sends the same code with a
        // channel byte.
        camera.sendIOCtrl(0, 1658, Constants.SMsgAVIoctrlGetMDLevelReq.parseContent());
    }

    /**
     * 设置移动侦测布撤防时间段
     *
     * @param timeRange 时间段参数
     */
    private void setMotionTimeRange(int[] timeRange) {
        if (camera == null) {
            return;
        }
        funcFlags.setMotionTimeRange(FUNC_SET);
        // Forwards the array unchanged. controlFunction(int, int[]) admits only four values, and
        // reply code 1873 stores four ints.
        camera.sendIOCtrl(0, 1865, Constants.SMsgAVIoCtrlSetMotionTimeRangeReq.parseContent(timeRange));
    }

    /**
     * 请求所有录像日志
     *
     * @param channel 通道号码
     */
    public void getAllRecordList(int channel) {
        // A public entry that does not go through controlFunction, so it skips the connection
        // check. The day records arrive with reply code 2067.
        if (camera != null) {
            camera.sendIOCtrl(0, 2066, Constants.SMsgAVIoCtrlAllRecordListReq.parseContent(channel));
        }
    }

    /**
     * 请求分支事件List
     *
     * @param channel   通道号码
     * @param eventType 事件类型
     * @param time      时间
     */
    public void getRecordListForDay(int channel, int eventType, SDateTime time) {
        if (camera != null) {
            // A start time of exactly 00:00:00 begins a new query, so the collected events are
            // dropped. For any other time, for example 08:30:00, the events from the next reply
            // are appended to the existing list.
            if (time.hour == 0 && time.minute == 0 && time.second == 0) {
                dayEventList.clear();
            }
            camera.sendIOCtrl(0, 2064,
                    Constants.SMsgAVIoCtrlPartRecordListReq.parseContent(channel, time, (byte) eventType));
        }
    }

    /**
     * 取消设备与瑶控制器的绑定
     */
    public void releaseManager() {
        // Unregisters only this manager's receiver, then clears the static reference; camera must
        // not be null here. After this call, replies no longer reach this manager.
        camera.unregisterIOTCListener(delegate);
        mControlManager = null;
    }

    /**
     * 设置设备推送消息监听器
     *
     * @param listener 监听器对象
     */
    public void setSetDeviceListen(ISetDeviceListen listener) {
        // Pass null to stop notifications; reply handling itself continues until releaseManager.
        deviceListener = listener;
    }

    /**
     * 设置设备TCP登录协议
     *
     * @param type 登录类型
     */
    public void setTcpLoginServer(int type) {
        if (camera == null) {
            return;
        }
        // The reply to this request is read but neither stored nor reported.
        camera.sendIOCtrl(0, 1687, Constants.SMsgAVIoctrlSetTcpLoginReq.parseContent(type));
    }

    /**
     * 更新本地保存的开关状态
     *
     * @param param 参数
     * @param state 状态
     */
    public void adjustParameter(int param, boolean state) {
        // Changes only the locally kept values and sends nothing to the device. Each boolean is
        // stored as 1 or 0. An unknown param changes nothing, but the snapshot is still rebuilt.
        if (camera == null) {
            return;
        }
        switch (param) {
            case FLAG_DEV_SLEEP:
                camera.setCamToggle(state ? 1 : 0);
                break;
            case FLAG_DEV_PUSH:
                // For push, rotate, microphone and voice, the value goes into both the shared
                // batteryCamInfo and the camera's own toggle. Sleep, lamp, cruise and auto track
                // touch only the camera.
                batteryCamInfo.setInOutDoor(state ? 1 : 0);
                camera.setBatteryCamInfo(batteryCamInfo);
                camera.setLeaveHomeModeToggle(state ? 1 : 0);
                break;
            case FLAG_DEV_ROTATE:
                batteryCamInfo.setCamRotate(state ? 1 : 0);
                camera.setBatteryCamInfo(batteryCamInfo);
                camera.setCamRotateToggle(state ? 1 : 0);
                break;
            case FLAG_DEV_MICROPHONE:
                batteryCamInfo.setMicrophone(state ? 1 : 0);
                camera.setBatteryCamInfo(batteryCamInfo);
                camera.setMicrophoneToggle(state ? 1 : 0);
                break;
            case FLAG_DEV_VOICE:
                batteryCamInfo.setVoicePrompt(state ? 1 : 0);
                camera.setBatteryCamInfo(batteryCamInfo);
                camera.setVoicePromptToggle(state ? 1 : 0);
                break;
            case FLAG_DEV_LAMP:
                camera.setCueLightToggle(state ? 1 : 0);
                break;
            case FLAG_DEV_CRUISE:
                camera.setAutoCruiseToggle(state ? 1 : 0);
                break;
            case FLAG_DEV_AUTO_TRACK:
                camera.setAutoTrack(state ? 1 : 0);
                break;
        }
        // Rebuilds the shared snapshot so it matches the new value. The return value can be
        // ignored because it is the same object each time.
        prepareDevice();
    }

    /**
     * 更新本地保存的参数值
     *
     * @param param 参数
     * @param value 数值
     */
    public void adjustParameter(int param, int value) {
        // Integer counterpart of the boolean overload. Infrared mode, volume and resolution are
        // copied into both batteryCamInfo and the camera, then the snapshot is rebuilt.
        if (camera == null) {
            return;
        }
        switch (param) {
            case FLAG_DEV_INFRARED:
                batteryCamInfo.setInfraredMode(value);
                camera.setBatteryCamInfo(batteryCamInfo);
                camera.setInfraredMode(value);
                break;
            case FLAG_DEV_VOLUME:
                batteryCamInfo.setVoiceNum(value);
                camera.setBatteryCamInfo(batteryCamInfo);
                camera.setVoiceNum(value);
                break;
            case FLAG_DEV_SET_RESOLUTION:
                batteryCamInfo.setResolutionLevel(value);
                camera.setBatteryCamInfo(batteryCamInfo);
                camera.setResolutionLevel(value);
                break;
        }
        prepareDevice();
    }

    /**
     * 获取包含设备本身基本信息、功能信息
     *
     * @return 包含设备本身基本、功能信息的对象
     */
    public DevBasicInfo prepareDevice() {
        // Reads every value from the camera object, not from any reply, so it is only as fresh as
        // those fields. Most handlers call it after a successful reply, and it has no null guard
        // of its own.
        devBasicInfo.uid = camera.getUID();
        // deviceCode holds whatever Utils.toDecrypt returns for the stored view password.
        devBasicInfo.deviceCode = Utils.toDecrypt(camera.getViewPassword());
        // isHost is true when the view account equals admin in any letter case, so ADMIN also
        // counts.
        devBasicInfo.isHost = camera.getViewAccount().equalsIgnoreCase("admin");
        devBasicInfo.devName = camera.getDeviceName();
        devBasicInfo.isOnLine = camera.isOnLine();
        // Toggles stored as ints become booleans by comparison with zero, so any nonzero value,
        // negative ones included, reads as on.
        devBasicInfo.devStatu = camera.isCamToggle() != 0;
        devBasicInfo.devPush = camera.isLeaveHomeModeToggle() != 0;
        devBasicInfo.timeZone = camera.getTimeZone();
        devBasicInfo.infraredMode = camera.getInfraredMode();
        // haveInfraredMode is true for every mode except -1 and 3: mode 0 gives true, mode 3 gives
        // false. infraredMode itself keeps the raw number.
        devBasicInfo.haveInfraredMode = camera.getInfraredMode() != -1 && camera.getInfraredMode() != 3;
        devBasicInfo.rotate = camera.isCamRotateToggle() != 0;
        devBasicInfo.micStatu = camera.isMicrophoneToggle() != 0;
        devBasicInfo.voicePrompt = camera.isVoicePromptToggle() != 0;
        devBasicInfo.light = camera.isCueLightToggle() != 0;
        // haveLight looks at the sign, while light looks at zero. So -1 gives haveLight false and
        // light true, 0 gives true and false, and 1 gives true and true.
        devBasicInfo.haveLight = camera.isCueLightToggle() >= 0;
        devBasicInfo.autoCruise = camera.getAutoCruiseToggle();
        devBasicInfo.voiceNum = camera.getVoiceNum();
        // volumeEnable is true for any volume of zero or more, so a volume of 0 is still enabled.
        devBasicInfo.volumeEnable = camera.getVoiceNum() >= 0;
        devBasicInfo.devType = camera.getDevTypeFlag();
        devBasicInfo.platformFlag = camera.getPlatformFlag();
        devBasicInfo.isHD_VGA = camera.isHD_VGA();
        devBasicInfo.isFHD_VGA = camera.isFHD_VGA();
        devBasicInfo.isFHD_HD = camera.isFHD_HD();
        devBasicInfo.isUHD_VGA = camera.isUHD_VGA();
        devBasicInfo.fwVersion = camera.getDeviceVersion();
        devBasicInfo.mDRegionFlag = camera.getMDRegionFlag();
        devBasicInfo.mDtime = camera.getMDTime();
        devBasicInfo.location = camera.getLocation();
        devBasicInfo.autoTrack = camera.getAutoTrack();
        devBasicInfo.pointTrack = camera.getPointTrack();
        devBasicInfo.flagSDCard = camera.getFlagSDCard();
        devBasicInfo.m_sd_total = camera.getSd_total();
        devBasicInfo.m_sd_free = camera.getSd_free();
        devBasicInfo.moveTrack = camera.getMoveTrack();
        devBasicInfo.pTrackTimes = camera.getpTrackTimes();
        devBasicInfo.pTrackTimeRange = camera.getpTrackTimeRange();
        devBasicInfo.pTrackStatus = camera.getpTrackStatus();
        devBasicInfo.wifiList = camera.getWiFiList();
        devBasicInfo.devWiFiInfo = camera.getDevWiFiInfo();
        devBasicInfo.switchWiFiResult = camera.getSwitchWiFiResult();
        devBasicInfo.batteryLevel = camera.getBatteryLevel();
        devBasicInfo.onlineStatus = camera.getOnlineStatus();
        devBasicInfo.supplyType = camera.getSupplyType();
        devBasicInfo.mBatteryList = camera.getBatteryList();
        devBasicInfo.resolutionLevel = camera.getResolutionLevel();
        devBasicInfo.times = camera.getTimerOnOff();
        devBasicInfo.sensitivity = camera.getSensitivity();
        devBasicInfo.alertPromptEnable = camera.getAlertPrompt();
        devBasicInfo.wakeUpResult = camera.getWakeUpResult();
        devBasicInfo.batteryCamInfo = camera.getBatteryCamInfo();
        devBasicInfo.fileNum = camera.getFileNum();
        devBasicInfo.dayNum = camera.getDayNum();
        devBasicInfo.startEndTime = camera.getStartEndTime();
        devBasicInfo.sDayEventList = camera.getsDayEventList();
        devBasicInfo.sDayRecordList = camera.getsDayRecordList();
        devBasicInfo.hdrMode = camera.getHdrMode();
        devBasicInfo.sdRecordResolution = camera.getStorageResolution();
        devBasicInfo.aiFaceDrawBox = camera.getAiDrawBoxMode();
        devBasicInfo.slNightMode = camera.getSlMode();
        devBasicInfo.autoBitrate = camera.getAutoBitrate();
        // Any nonzero stored value counts as enabled.
        devBasicInfo.crossLineEnable = camera.getCrossLineEnable() == 0 ? false : true;
        devBasicInfo.crossLineList = camera.getCrossLineList();
        devBasicInfo.cryDetectionEnable = camera.getCryDetectionEnable();
        devBasicInfo.frequencyMode = camera.getFrequencyMode();
        // frequencyModeEnable is true only for a positive mode; 0 and negative modes give false.
        devBasicInfo.frequencyModeEnable = (camera.getFrequencyMode()) <= 0 ? false : true;
        devBasicInfo.devModel = camera.getDeviceModel();
        devBasicInfo.motionTimeRangeNew = camera.getMotionTimeRange();
        // Returns the shared field itself, the same object on every call.
        return devBasicInfo;
    }

    /**
     * 功能开关控制
     *
     * @param command 功能序号
     * @param state   开关
     */
    public boolean controlFunction(int command, boolean state) {
        // Returns false only when channel 0 is not connected. Every other outcome returns true,
        // including an unknown command, and success on the device is reported later through the
        // listener.
        if (!camera.isChannelConnected(0)) {
            return false;
        }
        switch (command) {
            case FLAG_DEV_SLEEP:
                setCameraEnable(state);
                break;
            case FLAG_DEV_PUSH:
                setLeaveHomeMode(state);
                break;
            case FLAG_DEV_ROTATE:
                setVideoMode(state);
                break;
            case FLAG_DEV_MICROPHONE:
                setMicrophone(state);
                break;
            case FLAG_DEV_VOICE:
                setVoicePrompt(state);
                break;
            case FLAG_DEV_LAMP:
                setLight(state);
                break;
            case FLAG_DEV_CRUISE:
                setAutoCruise(state);
                break;
            case FLAG_DEV_AUTO_TRACK:
                setAutoTrack(state);
                break;
            case FLAG_DEV_MOVE_TRACK:
                setMoveTrack(state);
                break;
            case FLAG_DEV_SET_ALERT_VOICE_PROMPT:
                setAlertPrompt(state);
                break;
            case FLAG_DEV_HDR_MODE:
                setHdrMode(state);
                break;
            case FLAG_DEV_AI_DRAW_BOX:
                setAiDrawBox(state);
                break;
            case FLAG_DEV_AUTO_BITRATE_CONTROL:
                setAutoBitrate(state);
                break;
            case FLAG_DEV_SET_CROSS_LINE_ALERT:
                setCrossLineAlert(state);
                break;
            case FLAG_DEV_CRY_DETECTION:
                setCryDetection(state);
                break;
        }
        return true;
    }

    /**
     * 功能开关控制
     *
     * @param command 功能序号
     * @param isOpen  开关
     * @param channel 通道
     */
    public void controlFunction(int command, boolean isOpen, int channel) {
        // Same connection check as the other overloads, but nothing is returned. Commands outside
        // the five channel-aware branches are ignored silently.
        if (!camera.isChannelConnected(0)) {
            return;
        }
        switch (command) {
            case FLAG_DEV_PUSH:
                setTxInOut(isOpen, channel);
                break;
            case FLAG_DEV_MICROPHONE:
                setTxMicrophone(isOpen, channel);
                break;
            case FLAG_DEV_VOICE:
                setTxVoicePrompt(isOpen, channel);
                break;
            case FLAG_DEV_SET_ALERT_VOICE_PROMPT:
                setTxAlertPrompt(isOpen, channel);
                break;
            case FLAG_DEV_ROTATE:
                setTxVideoMode(isOpen, channel);
                break;
        }
    }

    /**
     * 功能开关控制
     *
     * @param command 功能序号
     * @param name    设备名称
     */
    public boolean controlFunction(int command, String name) {
        // Renaming is the one command handled without checking the connection. The name is set on
        // the camera object and saved through DeviceInfoDao, and the result is true only when the
        // update changed at least one row.
        boolean mResult = false;
        switch (command) {
            case FLAG_DEV_NAME_ALTER:
                camera.setDeviceName(name);
                DeviceInfoDao deviceInfoDao = new DeviceInfoDao(context);
                if (deviceInfoDao.update(camera) > 0) {
                    mResult = true;
                }
                break;
            default:
                // Any other command reports whether channel 0 is connected, then runs the
                // one-argument overload, which checks the connection again itself.
                mResult = camera.isChannelConnected(0);
                controlFunction(command);
                break;
        }
        return mResult;
    }

    /**
     * 功能开关控制
     *
     * @param command  功能序号
     * @param mSsid    WIFI名称
     * @param mPasswod WIFI密码
     * @param mMode    模式参数
     * @param mWifi    加密参数
     */
    public boolean controlFunction(int command, byte[] mSsid, byte[] mPasswod, byte mMode, byte mWifi) {
        // Only FLAG_DEV_NETWORK_SWITCH acts; any other command still returns true when connected.
        if (!camera.isChannelConnected(0)) {
            return false;
        }
        switch (command) {
            case FLAG_DEV_NETWORK_SWITCH:
                setWifi(mSsid, mPasswod, mMode, mWifi);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 功能命令
     *
     * @param command 功能序号
     */
    public void controlFunction(int command) {
        // Mostly read requests, plus SD formatting. Each branch only sends, and values arrive
        // later through the listener. Batched branches such as FLAG_DEV_INFO send several requests
        // in a row.
        if (!camera.isChannelConnected(0)) {
            return;
        }
        switch (command) {
            case FLAG_DEV_INFO:
                requestAllSettings();
                break;
            case FLAG_DEV_LOCATION:
                requestLocation();
                break;
            case FLAG_DEV_AUTO_TRACK:
                requestAutoTrack();
                break;
            case FLAG_DEV_POINT_TRACK:
                requestPointTrack();
                break;
            case FLAG_DEV_SD_CARD_FORMAT:
                formatSdCard();
                break;
            case FLAG_DEV_SD_CARD_INFO:
                requestDeviceInfo();
                break;
            case FLAG_DEV_NETWORK_GET:
                requestWifi();
                break;
            case FLAG_DEV_NETWORK_LIST:
                requestWifiList();
                break;
            case FLAG_DEV_NETWORK_SWITCH_RESULT:
                requestSwitchWifi();
                break;
            case FLAG_DEV_PTZ_STATUS:
                requestTrackSettings();
                break;
            case FLAG_DEV_BATTERY_LEVEL:
                requestBatteryLevel();
                break;
            case FLAG_DEV_BATTERY_PAIRE:
                requestPairingStatus();
                break;
            case FLAG_DEV_BATTERY_GET_STATUS:
                requestPairedStatus();
                break;
            case FLAG_DEV_BATTERY_ONLINE_STATUS:
                requestOnlineStatus();
                break;
            case FLAG_DEV_BATTERY_SUPPLYTYPE:
                requestSupplyType();
                break;
            case FLAG_DEV_GET_LEAVE_HOME_MODE:
                requestAllPushSettings();
                break;
            case FLAG_DEV_PUSH_SENSITIVE:
                requestMotionSensitivity();
                break;
            case FLAG_DEV_TIMER_ON_OFF:
                requestTimerOnOff();
                break;
            case FLAG_DEV_GET_REGION:
                requestPushRegion();
                break;
            case FLAG_DEV_HDR_MODE:
                requestHdrMode();
                break;
            case FLAG_DEV_STORAGE_RESOLUTION:
                requestSdRecordResolution();
                break;
            case FLAG_DEV_SL_NIGHT_MODE:
                requestSlNightMode();
                break;
            case FLAG_DEV_AI_DRAW_BOX:
                requestAiDrawBox();
                break;
            case FLAG_DEV_AUTO_BITRATE_CONTROL:
                requestAutoBitrate();
                break;
            case FLAG_DEV_GET_CROSS_LINE_ALERT:
                requestCrossLineAlert();
                break;
            case FLAG_DEV_GET_CROSS_LINE_ALERT_VALUE:
                requestCrossLineAlertValue();
                break;
            case FLAG_DEV_CRY_DETECTION:
                requestCryDetection();
                break;
            case FLAG_DEV_POWER_FREQUENCY:
                requestPowerFrequency();
                break;
            case FLAG_DEV_GET_LEAVE_HOME_MODE_NEW:
                requestDeviceSettings();
                break;
        }
    }

    /**
     * 功能参数
     *
     * @param command 功能序号
     * @param param1  通道号
     * @param param2  事件类型
     * @param param3  时间
     */
    public void controlFunction(int command, int param1, int param2, SDateTime param3) {
        // Only FLAG_DEV_GET_SD_EVENT_LIST is handled. param1 is the channel, param2 the event type
        // (narrowed to a byte inside getRecordListForDay) and param3 the start time.
        if (!camera.isChannelConnected(0)) {
            return;
        }
        switch (command) {
            case FLAG_DEV_GET_SD_EVENT_LIST:
                getRecordListForDay(param1, param2, param3);
                break;
        }
    }

    /**
     * 功能参数
     *
     * @param command 功能序号
     * @param param1  参数1
     * @param param2  通道
     */
    public void controlFunction(int command, long param1, int param2) {
        // param1 is cast to int in every branch, so bits above the int range are lost. param2 is
        // the channel and is narrowed to a byte further down.
        if (!camera.isChannelConnected(0)) {
            return;
        }
        switch (command) {
            case FLAG_DEV_VOLUME:
                setVolume((int) param1, param2);
                break;
            case FlAG_DEV_MD_REGION:
                setTxPushRegion((int) param1, param2);
                break;
            case FLAG_DEV_INFRARED:
                setIrModeTx((int) param1, param2);
                break;
            case FLAG_DEV_SET_RESOLUTION:
                setResolution((int) param1, param2);
                break;
            case FLAG_DEV_CURRENT_RESOLUTION:
                setTxStreamCtrl((int) param1, param2);
                break;
            case FLAG_DEV_PUSH_SENSITIVE:
                setMotionSensitivityTx((int) param1, param2);
                break;
        }
    }

    /**
     * 功能参数
     *
     * @param command 功能序号
     * @param param   参数
     */
    public boolean controlFunction(int command, long param) {
        // The long means different things per command: a channel for the info, region, wake-up,
        // unpair, stream and day-list commands, milliseconds for FLAG_DEV_TIME, and a plain value
        // elsewhere. Every branch except FLAG_DEV_TIME casts it to int.
        if (!camera.isChannelConnected(0)) {
            return false;
        }
        switch (command) {
            case FLAG_DEV_INFO:
                requestDeviceStatus((int) param);
                break;
            case FlAG_DEV_MD_REGION:
                setPushRegion((int) param);
                break;
            case FLAG_DEV_LOCATION:
                // Always passes index 1, which setLocation marks as a delete of the given location
                // type.
                setLocation(1, (int) param);
                break;
            case FLAG_DEV_INFRARED:
                setIrMode((int) param);
                break;
            case FLAG_DEV_VOLUME:
                setCameraVolume((int) param);
                break;
            case FLAG_DEV_TIME:
                // The only branch that passes the long uncast, since a millisecond count can
                // exceed the int range; setTime then divides it by 1000.
                setTime(param);
                break;
            case FLAG_DEV_TIMEZONE:
                setTimeZone((int) param);
                break;
            case FLAG_DEV_WAKE_UP_BATTERY:    //唤醒电池
                wakeUpCamera((int) param);
                break;
            case FLAG_DEV_BATTERY_UNPAIR:    //解除配对
                unpair((int) param);
                break;
            case FLAG_DEV_CURRENT_RESOLUTION:
                requestStreamCtrl((int) param);
                break;
            case FLAG_DEV_PUSH_SENSITIVE:    //推送灵敏度
                setMotionSensitivity((int) param);
                break;
            case FLAG_DEV_GET_BASIC_ALL_INFO:
                requestTxInfo((int) param);
                break;
            case FLAG_DEV_GET_REGION:
                requestTxPushRegion((int) param);
                break;
            case FLAG_DEV_SET_RESOLUTION:
                setResolution((int) param);
                break;
            case FLAG_DEV_GET_SD_DAY_LIST:
                getAllRecordList((int) param);
                break;
            case FLAG_DEV_STORAGE_RESOLUTION:
                setSdRecordResolution((int) param);
                break;
            case FLAG_DEV_POWER_FREQUENCY:
                setPowerFrequency((int) param);
                break;
        }
        // Returns true whenever the device is connected, whether or not the command matched a
        // branch.
        return true;
    }

    /**
     * 功能参数
     *
     * @param command 功能序号
     * @param param   参数
     * @param channel 通道
     */
    public void controlFunction(int command, int[] param, int channel) {
        if (!camera.isChannelConnected(0)) {
            return;
        }
        switch (command) {
            case FlAG_DEV_MD_TIME:
                // Only exactly two values (start, end) are sent; any other length is dropped
                // without notice.
                if (param.length == 2) {
                    setTxPushTime(param[0], param[1], channel);
                }
                break;
        }
    }

    /**
     * 功能参数
     *
     * @param command 功能序号
     * @param param   参数
     */
    public boolean controlFunction(int command, int[] param) {
        // Each branch checks the exact array length it needs and sends nothing otherwise, and the
        // method returns true either way. For example, FLAG_DEV_POINT_TRACK with three values
        // sends nothing and returns true.
        if (!camera.isChannelConnected(0)) {
            return false;
        }
        switch (command) {
            case FlAG_DEV_MD_TIME:
                if (param.length == 2) {
                    setPushTime(param[0], param[1]);
                }
                break;
            case FLAG_DEV_LOCATION:
                if (param.length == 2) {
                    // Here the caller supplies the index: param[0] of 0 adds and any other value
                    // deletes, while param[1] is the location type.
                    setLocation(param[0], param[1]);
                }
                break;
            case FLAG_DEV_POINT_TRACK:
                if (param.length == 4) {
                    setPointTrack(param);
                }
                break;
            case FLAG_DEV_TIMER_ON_OFF:
                if (param.length == 3) {
                    setTimerOnOff(param);
                }
                break;
            case FLAG_DEV_SL_NIGHT_MODE:
                if (param.length == 5) {
                    setSlNightMode(param[0], param[1], param[2], param[3], param[4]);
                }
                break;
            case FLAG_DEV_MOTION_TIME_RANGE_NEW:
                if (param.length == 4) {
                    setMotionTimeRange(param);
                }
                break;
        }
        return true;
    }

    /**
     * 功能参数
     *
     * @param command       功能序号
     * @param param         参数
     * @param crossLineList 检测线坐标
     */
    public boolean controlFunction(int command, int param, short[] crossLineList) {
        // Only FLAG_DEV_SET_CROSS_LINE_ALERT_VALUE acts; param is the line count and crossLineList
        // the raw coordinates.
        if (!camera.isChannelConnected(0)) {
            return false;
        }
        switch (command) {
            case FLAG_DEV_SET_CROSS_LINE_ALERT_VALUE:
                setCrossLineAlertValue(param, crossLineList);
                break;
        }
        return true;
    }

    /**
     * 请求离家模式相关设置
     */
    private void requestAllPushSettings() {
        // Batch behind FLAG_DEV_GET_LEAVE_HOME_MODE: five requests sent back to back, each
        // answered separately.
        requestCameraInfo();
        requestPushRegion();
        requestPushTime();
        requestAlertPrompt();
        requestMotionSensitivity();
    }

    /**
     * 主动请求设备设置信息
     */
    private void requestDeviceSettings() {
        // Batch behind FLAG_DEV_GET_LEAVE_HOME_MODE_NEW. It asks for the four-value time range
        // instead of the start/end pair that requestAllPushSettings asks for.
        requestCameraInfo();
        requestAlertPrompt();
        requestMotionTimeRange();
        requestPushRegion();
        requestMotionSensitivity();
    }

    /**
     * 请求所有状态信息
     */
    private void requestAllSettings() {
        // Batch behind FLAG_DEV_INFO in the one-argument overload; the channel-aware batch for the
        // same flag is requestDeviceStatus.
        requestCameraInfo();
        requestPushRegion();
        requestPushTime();
        requestDeviceInfo();
        requestMoveTrack();
        requestWifi();
    }

    /**
     * 轨迹的主动请求操作
     */
    private void requestTrackSettings() {
        // Batch behind FLAG_DEV_PTZ_STATUS; each of the three requests writes its own get mark.
        requestLocation();
        requestAutoTrack();
        requestPointTrack();
    }

    /**
     * 单独请求远程分区
     *
     * @param channel 通道号
     */
    private void requestTxPushRegion(int channel) {
        if (camera == null) {
            return;
        }
        // Shares the pushRegion mark with the channel-less requests and the region sets.
        funcFlags.setPushRegion(FUNC_GET);
        camera.sendIOCtrl(0, 1644,
                Constants.SMsgAVIoCtrlGetTxMDRegionReq.parseContent((byte) channel));
    }

    /**
     * 单独请求远程布撤防
     *
     * @param channel 通道号
     */
    private void requestTxPushTime(int channel) {
        if (camera == null) {
            return;
        }
        // Channel-aware get that shares code 1649 and the pushTime mark with requestPushTime.
        funcFlags.setPushTime(FUNC_GET);
        camera.sendIOCtrl(0, 1649,
                Constants.SMsgAVIoCtrlGetTxMDTimeReq.parseContent((byte) channel));
    }

    /**
     * 单独请求远程移动侦测
     *
     * @param channel 通道号
     */
    private void requestTxPushSensitivity(int channel) {
        if (camera == null) {
            return;
        }
        // Sends code 1658 like requestMotionSensitivity, with a channel byte added.
        funcFlags.setPushSensitivity(FUNC_GET);
        camera.sendIOCtrl(0, 1658,
                Constants.SMsgAVIoCtrlGetTxPirLevelReq.parseContent((byte) channel));
    }

    /**
     * 远程消息的主动请求操作
     */
    private void requestTxInfo(int channel) {
        if (camera == null) {
            return;
        }
        // Uses code 1630 like requestCameraInfo, with the channel as a byte.
        camera.sendIOCtrl(0, 1630,
                Constants.SMsgAVIoCtrlGetTxInfoReq.parseContent((byte) channel));
    }

    /**
     * 设备信息请求操作
     */
    private void requestDeviceInfo() {
        if (camera == null) {
            return;
        }
        // Reached directly through FLAG_DEV_SD_CARD_INFO and as part of requestAllSettings. Reply
        // code 817 reads the total and free sizes from offsets 40 and 44.
        camera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
    }

    /**
     * 移动侦测信息的主动请求操作
     */
    private void requestPushRegion() {
        // Reached only from controlFunction paths that have already used the camera for the
        // connection check.
        funcFlags.setPushRegion(FUNC_GET);
        camera.sendIOCtrl(0, 1644,
                Constants.SMsgAVIoctrlGetMDRegionReq.parseContent());
    }

    /**
     * 移动侦测信息的主动请求操作
     */
    private void requestPushTime() {
        // Channel-less get. The reply stores start and end as a two-element array.
        funcFlags.setPushTime(FUNC_GET);
        camera.sendIOCtrl(0, 1649,
                Constants.SMsgAVIoctrlGetMDTimeReq.parseContent());
    }

    /**
     * 报警语音提示请求操作
     */
    private void requestAlertPrompt() {
        if (camera == null) {
            return;
        }
        // Writes no mark; reply code 1673 uses the two-argument setDevice.
        camera.sendIOCtrl(0, 1672,
                Constants.SMsgAVIoctrlGetAlertPromptReq.parseContent());
    }

    /**
     * 位置信息请求操作
     */
    private void requestLocation() {
        // Marks a get, so the reply reports FUNC_GET rather than the add or delete mark that
        // setLocation leaves.
        funcFlags.setLocationSave(FUNC_GET);
        camera.sendIOCtrl(0, 1635,
                Constants.SMsgAVIoctrlLocationsReq.parseContent());

    }

    /**
     * 移动布撤防请求
     */
    private void requestMotionTimeRange() {
        if (camera == null) {
            return;
        }
        // Asks for the four-value time range that reply code 1873 stores.
        funcFlags.setMotionTimeRange(FUNC_GET);
        camera.sendIOCtrl(0, 1872, Constants.SMsgAVIoCtrlGetMotionTimeRangeReq.parseContent());
    }

    /**
     * 玩偶追踪请求操作
     */
    private void requestMoveTrack() {
        if (camera == null) {
            return;
        }
        // Sent only from requestAllSettings; controlFunction has no direct get branch for this
        // feature.
        funcFlags.setMoveTrackRect(FUNC_GET);
        camera.sendIOCtrl(0, 1652,
                Constants.SMsgAVIoctrlGetMoveTrackStateReq.parseContent());
    }

    /**
     * 在线状态
     */
    private void requestOnlineStatus() {
        if (camera == null) {
            return;
        }
        // Asks for four online-status bytes, which are stored as one array when the status byte
        // after them is 0.
        camera.sendIOCtrl(0, 2051,
                Constants.SMsgAVIoctrlGetOnlineStatusReq.parseContent());
    }

    /**
     * 定时开关状态
     */
    private void requestTimerOnOff() {
        if (camera == null) {
            return;
        }
        // Get mark for the timer; the reply stores three switch values.
        funcFlags.setTimerOnOff(FUNC_GET);
        camera.sendIOCtrl(0, 1655,
                Constants.SMsgAVIoctrlGetTimeSwitchReq.parseContent());
    }

    /**
     * 报警点追踪请求操作
     */
    private void requestPointTrack() {
        // Reached from FLAG_DEV_POINT_TRACK in the one-argument overload and from
        // requestTrackSettings.
        funcFlags.setPointTrack(FUNC_GET);
        camera.sendIOCtrl(0, 1641,
                Constants.SMsgAVIoctrlGetPointTrackStateReq.parseContent());

    }

    /**
     * 自动追踪请求操作
     */
    private void requestAutoTrack() {
        // Reached from FLAG_DEV_AUTO_TRACK in the one-argument overload and from
        // requestTrackSettings; the boolean overload with the same flag sets the feature instead.
        funcFlags.setAutoTrack(FUNC_GET);
        camera.sendIOCtrl(0, 1638,
                Constants.SMsgAVIoctrlGetAutoTrackStateReq.parseContent());
    }

    /**
     * 供电类型
     */
    private void requestSupplyType() {
        if (camera == null) {
            return;
        }
        // Asks for four supply-type bytes followed by a status byte.
        camera.sendIOCtrl(0, 2049,
                Constants.SMsgAVIoctrlGetSupplyTypeReq.parseContent());
    }

    /**
     * IO控制回传监听器
     */
    private class IOCtrlReceiver extends IOTCDelegate {

        /**
         * Replies arrive here once attachCamera has registered this receiver. The avChannel
         * argument is the value the switch compares with the reply codes, and data is read at
         * fixed offsets that differ per code.
         */
        @Override
        public void receiveIOCtrlData(Camera obj, int sessionChannel, int avChannel, byte[] data) {
            // Starts false for every reply, and each branch sets it only when its own success test
            // passes. The tests differ: most compare a result field with 0, reply codes 1617 to
            // 1629 and 1668 count 1 as success, and 841 counts 2.
            boolean mResult = false;
            switch (avChannel) {
                //设置分辨率回传
                case 801: {
                    // Success needs a result int of 0 at offset 0. The optional channel byte at
                    // offset 4 is stored even when the change failed.
                    int result = Packet.byteArrayToInt_Little(data, 0);
                    int iChannel = 0;
                    if (data.length > 4) {
                        iChannel = data[4];
                    }
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (result == 0) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SET_RESOLUTION, mResult);
                    }
                    break;
                }

                // 分辨率
                case 803: {
                    Packet.byteArrayToInt_Little(data, 0);
                    // The level is the signed byte at offset 4, and the channel is the byte at
                    // offset 5 when present; the int at offset 0 is read and discarded. This
                    // branch always reports success.
                    int resolutionLevel = data[4];
                    Log.i(logTag, "resolutionLevel: " + resolutionLevel);
                    int iChannel = 0;
                    if (data.length > 5) {
                        iChannel = data[5];
                    }
                    batteryCamInfo.setResolutionLevel(resolutionLevel);
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    camera.setResolutionLevel(resolutionLevel);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_CURRENT_RESOLUTION, true);
                    }
                    break;
                }

                //获取SD卡信息回传
                case 817: {
                    // Total and free sizes are the ints at offsets 40 and 44, so these reads need
                    // at least 48 bytes. No result field is tested.
                    int totalSize = Packet.byteArrayToInt_Little(data, 40);
                    int sdFree = Packet.byteArrayToInt_Little(data, 44);
                    camera.setSd_total(totalSize);
                    camera.setSd_free(sdFree);
                    prepareDevice();
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SD_CARD_INFO, true);
                    }
                    break;
                }

                //提供wifi列表 (服务器返回给客户端)
                case 833: {
                    // The count is the int at offset 0; each entry is SWifiAp.getTotalSize() bytes
                    // long, and the entries start 4 bytes in.
                    int cnt = Packet.byteArrayToInt_Little(data, 0);
                    int SWifiAp_size = AVIOCTRLDEFs.SWifiAp.getTotalSize();
                    Log.i("dev_debug", "cnt: " + cnt + ", length: " + data.length);

                    // Only counts from 1 to 20 in replies of at least 40 bytes are parsed. Outside
                    // that range the old list is kept and handed to the camera again.
                    if (cnt > 0 && cnt <= 20 && data.length >= 8 + 32) {
                        wifiApList.clear();
                        for (int i = 0; i < cnt; i++) {
                            // With an entry size S, entry i starts at S × i + 4, so entry 0 is at
                            // offset 4 and entry 2 at 2S + 4.
                            int pos = i * SWifiAp_size + 4;
                            // Each entry reads 36 bytes: 32 of SSID plus four single bytes. An
                            // entry that would run past the end stops the loop, so a truncated
                            // reply yields only the complete entries before it.
                            if (pos + 36 > data.length) {
                                break;
                            }
                            byte ssid[] = new byte[32];
                            System.arraycopy(data, pos, ssid, 0, 32);
                            byte mode = data[pos + 32];
                            byte enctype = data[pos + 33];
                            byte signal = data[pos + 34];
                            byte status = data[pos + 35];

                            // Entries whose encryption byte is 0 are left out of the list.
                            if (enctype != 0) {
                                wifiApList.add(new AVIOCTRLDEFs.SWifiAp(ssid, mode, enctype, signal, status));
                            }
                        }
                    }
                    // Reports success unconditionally, even for an empty or fully filtered list.
                    camera.setWiFiList(wifiApList);
                    prepareDevice();
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_NETWORK_LIST, true);
                    }
                    break;
                }

                //提供wifi修改成功与失败
                case 835: {
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_NETWORK_SWITCH, mResult);
                    }
                    break;
                }

                //网络参数信息
                case 837: {
                    // Fixed layout: 32 SSID bytes at 0, 32 bytes at 32, single bytes at 64 to 67,
                    // 16 bytes at 68 and 18 at 84. The reply must hold at least 102 bytes, or
                    // System.arraycopy throws IndexOutOfBoundsException.
                    byte[] cSsid = new byte[32];
                    byte[] cDns1s = new byte[32];
                    byte[] cDns2s = new byte[16];
                    byte[] cMssid = new byte[18];
                    System.arraycopy(data, 0, cSsid, 0, 32);
                    System.arraycopy(data, 32, cDns1s, 0, 32);
                    byte cIp = data[64];
                    byte cGateway = data[65];
                    byte cMask = data[66];
                    byte cMode = data[67];
                    System.arraycopy(data, 68, cDns2s, 0, 16);
                    System.arraycopy(data, 84, cMssid, 0, 18);
                    camera.setDevWiFiInfo(new DevWiFiInfo(cSsid, cDns1s, cIp, cGateway, cMask, cMode, cDns2s, cMssid));
                    prepareDevice();
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_NETWORK_GET, true);
                    }
                    break;
                }

                //切换无线网络
                case 841: {
                    // The raw first byte is stored whatever its value; only 2 is reported as
                    // success.
                    byte switchWifiResult = data[0];
                    camera.setSwitchWiFiResult(switchWifiResult);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_NETWORK_SWITCH_RESULT, switchWifiResult == 2);
                    }
                    break;
                }

                //设置视频翻转回送
                case 881: {
                    // Here the outcome is the byte at offset 4, with 0 meaning success; the
                    // channel follows at offset 5 when present.
                    if (data[4] == 0) {
                        mResult = true;
                    }
                    int iChannel = 0;
                    if (data.length > 5) {
                        iChannel = data[5];
                    }
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_ROTATE, mResult);
                    }
                    break;
                }

                //格式化SD卡回传
                case 897: {
                    Packet.byteArrayToInt_Little(data, 0);
                    // The outcome is the signed byte at offset 4; the int at offset 0 is read and
                    // ignored, and 0 is reported as success.
                    int mValue = data[4];
                    L.i(logTag, "IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = " + mValue);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SD_CARD_FORMAT, mValue == 0);
                    }
                    break;
                }

                //时区回传
                case 945: {
                    // Nothing is decoded; receipt alone is reported as success.
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_TIMEZONE, true);
                    }
                    break;
                }

                //同步时间回传
                case 1543: {
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_TIME, mResult);
                    }
                    break;
                }

                //摄像机开关回送
                case 1617: {
                    // Success here means the int at offset 0 equals 1, not 0. Nothing is stored on
                    // the camera; only the listener is told.
                    if (Packet.byteArrayToInt_Little(data, 0) == 1) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SLEEP, mResult);
                    }
                    break;
                }

                //离家模式回送
                case 1619: {
                    // Same 1-means-success rule. The channel byte at offset 4 is stored whatever
                    // the outcome.
                    if (Packet.byteArrayToInt_Little(data, 0) == 1) {
                        mResult = true;
                    }
                    int iChannel = 0;
                    if (data.length > 4) {
                        iChannel = data[4];
                    }
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_PUSH, mResult);
                    }
                    break;
                }

                //红外灯设置
                case 1621: {
                    // Same rule and channel handling, reported as FLAG_DEV_INFRARED.
                    if (Packet.byteArrayToInt_Little(data, 0) == 1) {
                        mResult = true;
                    }
                    int iChannel = 0;
                    if (data.length > 4) {
                        iChannel = data[4];
                    }
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_INFRARED, mResult);
                    }
                    break;
                }

                //MIC回送
                case 1623: {
                    // Same rule and channel handling, reported as FLAG_DEV_MICROPHONE.
                    if (Packet.byteArrayToInt_Little(data, 0) == 1) {
                        mResult = true;
                    }
                    int iChannel = 0;
                    if (data.length > 4) {
                        iChannel = data[4];
                    }
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_MICROPHONE, mResult);
                    }
                    break;
                }

                //语音提示回送
                case 1625: {
                    // Same rule and channel handling, reported as FLAG_DEV_VOICE.
                    if (Packet.byteArrayToInt_Little(data, 0) == 1) {
                        mResult = true;
                    }
                    int iChannel = 0;
                    if (data.length > 4) {
                        iChannel = data[4];
                    }
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_VOICE, mResult);
                    }
                    break;
                }

                //灯光回送
                case 1627: {
                    // Same 1-means-success rule but with no channel byte and nothing stored.
                    if (Packet.byteArrayToInt_Little(data, 0) == 1) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_LAMP, mResult);
                    }
                    break;
                }

                //音量回送
                case 1629: {
                    // Same rule and channel handling, reported as FLAG_DEV_VOLUME; the volume
                    // itself is not read from this reply.
                    if (Packet.byteArrayToInt_Little(data, 0) == 1) {
                        mResult = true;
                    }
                    int iChannel = 0;
                    if (data.length > 4) {
                        iChannel = data[4];
                    }
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_VOLUME, mResult);
                    }
                    break;
                }

                //获取设备基本信息回传
                case 1631: {
                    // Nine ints at offsets 0 to 32, read into the variables below in this order
                    // and stored under the matching setters.
                    int mCamToggle = Packet.byteArrayToInt_Little(data, 0);
                    int mLeaveHomeMode = Packet.byteArrayToInt_Little(data, 4);
                    int mLightMode = Packet.byteArrayToInt_Little(data, 8);
                    int mCamRotate = Packet.byteArrayToInt_Little(data, 12);
                    int mMicrophoneToggle = Packet.byteArrayToInt_Little(data, 16);
                    int mVoiceToggle = Packet.byteArrayToInt_Little(data, 20);
                    int mCueLightToggle = Packet.byteArrayToInt_Little(data, 24);
                    int mVoiceVol = Packet.byteArrayToInt_Little(data, 28);
                    int timeZone = Packet.byteArrayToInt_Little(data, 32);
                    String mTimeZone = Utils.getTimeZone(timeZone);
                    // The cruise value is optional. Replies of 36 bytes or fewer leave it at -1,
                    // and that -1 is stored on the camera.
                    int mAutoCruiseToggle = -1;
                    if (data.length > 36) {
                        mAutoCruiseToggle = Packet.byteArrayToInt_Little(data, 36);
                    }

                    // The channel byte at offset 40 is also optional and defaults to 0.
                    int iChannel = 0;
                    if (data.length > 40) {
                        iChannel = data[40];
                    }

                    // Six of the values, plus the channel, also go into the shared batteryCamInfo;
                    // camera toggle, cue light, time zone and cruise are kept only on the camera.
                    batteryCamInfo.setInOutDoor(mLeaveHomeMode);
                    batteryCamInfo.setInfraredMode(mLightMode);
                    batteryCamInfo.setCamRotate(mCamRotate);
                    batteryCamInfo.setMicrophone(mMicrophoneToggle);
                    batteryCamInfo.setVoicePrompt(mVoiceToggle);
                    batteryCamInfo.setVoiceNum(mVoiceVol);
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);

                    camera.setCamToggle(mCamToggle);
                    camera.setLeaveHomeModeToggle(mLeaveHomeMode);
                    camera.setInfraredMode(mLightMode);
                    camera.setCamRotateToggle(mCamRotate);
                    camera.setMicrophoneToggle(mMicrophoneToggle);
                    camera.setVoicePromptToggle(mVoiceToggle);
                    camera.setCueLightToggle(mCueLightToggle);
                    camera.setVoiceNum(mVoiceVol);
                    // The time zone is stored as the string from Utils.getTimeZone, not as the raw
                    // int from the reply.
                    camera.setTimeZone(mTimeZone);
                    camera.setAutoCruiseToggle(mAutoCruiseToggle);
                    // This reply has no result field, so it is always reported as success.
                    prepareDevice();
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_INFO, true);
                    }
                    break;
                }

                //获取SD卡状态回传
                case 1633: {
                    // Stores -1 for null data or replies shorter than 4 bytes; otherwise the flag
                    // is the byte at offset 1.
                    if (data != null && data.length >= 4) {
                        byte flagSd = data[1];
                        camera.setFlagSDCard(flagSd);
                    } else {
                        camera.setFlagSDCard(-1);
                    }
                    prepareDevice();
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SD_CARD, true);
                    }
                    break;
                }

                //位置状态回送
                case 1636: {
                    // Value at offset 0, result at offset 4. The location is stored and the
                    // snapshot rebuilt only on success, but the listener is told either way,
                    // together with the location mark left by the request.
                    int location = Packet.byteArrayToInt_Little(data, 0);
                    if (Packet.byteArrayToInt_Little(data, 4) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setLocation(location);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_LOCATION, mResult, funcFlags.getLocationSave());
                    }
                    break;
                }

                //自动追踪状态回送
                case 1639: {
                    // Same layout as the location reply: value at 0, result at 4, and storage only
                    // on success.
                    int autoTrack = Packet.byteArrayToInt_Little(data, 0);
                    if (Packet.byteArrayToInt_Little(data, 4) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setAutoTrack(autoTrack);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_AUTO_TRACK, mResult, funcFlags.getAutoTrack());
                    }
                    break;
                }

                //打点追踪状态回送
                case 1642: {
                    // The three time fields need at least 20 bytes, and the status needs at least
                    // 24. Shorter replies fall back to 0 for the times and -1 for the status.
                    int pointTrack = Packet.byteArrayToInt_Little(data, 0);
                    int result = Packet.byteArrayToInt_Little(data, 4);
                    int pTrackTimes = 0;
                    int pTrackTimeBegin = 0;
                    int pTrackTimeEnd = 0;
                    if (data.length >= 20) {
                        pTrackTimes = Packet.byteArrayToInt_Little(data, 8);
                        pTrackTimeBegin = Packet.byteArrayToInt_Little(data, 12);
                        pTrackTimeEnd = Packet.byteArrayToInt_Little(data, 16);
                    }
                    int pTrackStatus = -1;
                    if (data.length >= 24) {
                        pTrackStatus = Packet.byteArrayToInt_Little(data, 20);
                    }
                    if (result == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        // Begin and end are stored together as one two-element array.
                        int[] pTrackTimeRange = {pTrackTimeBegin, pTrackTimeEnd};
                        camera.setPointTrack(pointTrack);
                        camera.setpTrackTimes(pTrackTimes);
                        camera.setpTrackTimeRange(pTrackTimeRange);
                        camera.setpTrackStatus(pTrackStatus);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_POINT_TRACK, mResult, funcFlags.getPointTrack());
                    }
                    break;
                }

                //移动侦测推送区域回送
                case 1645: {
                    // Region at 0, result at 4, optional channel at 8. Unlike the toggle replies,
                    // the channel is stored here only on success.
                    int region = Packet.byteArrayToInt_Little(data, 0);
                    int result = Packet.byteArrayToInt_Little(data, 4);
                    int iChannel = 0;
                    if (data.length > 8) {
                        iChannel = data[8];
                    }
                    L.i(logTag, "region = " + region + " , result = " + result);
                    if (result == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        batteryCamInfo.setRegion(region);
                        batteryCamInfo.setiChannel(iChannel);
                        camera.setBatteryCamInfo(batteryCamInfo);
                        camera.setMDRegionFlag(region);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FlAG_DEV_MD_REGION, mResult, funcFlags.getPushRegion());
                    }
                    break;
                }

                //移动布撤防回送
                case 1650: {
                    // Start at 0, end at 4, result at 8 and an optional channel at 12.
                    int startTime = Packet.byteArrayToInt_Little(data, 0);
                    int endTime = Packet.byteArrayToInt_Little(data, 4);
                    int result = Packet.byteArrayToInt_Little(data, 8);
                    int iChannel = 0;
                    if (data.length > 12) {
                        iChannel = data[12];
                    }
                    if (result == 0) {
                        mResult = true;
                    }
                    L.i(logTag, "data len = " + data.length + "startTime = " + startTime
                            + " , endTime = " + endTime + " , result = " + result);
                    if (mResult) {
                        // The same array object goes into both batteryCamInfo and the camera.
                        int[] mdTime = {startTime, endTime};
                        batteryCamInfo.setTimeRange(mdTime);
                        batteryCamInfo.setiChannel(iChannel);
                        camera.setBatteryCamInfo(batteryCamInfo);
                        camera.setMDTime(mdTime);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FlAG_DEV_MD_TIME, mResult, funcFlags.getPushTime());
                    }
                    break;
                }

                //玩偶轨迹状态回送
                case 1653: {
                    // Value at 0, result at 4; the state is stored and the snapshot rebuilt only
                    // on success.
                    int moveTrack = Packet.byteArrayToInt_Little(data, 0);
                    if (Packet.byteArrayToInt_Little(data, 4) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setMoveTrack(moveTrack);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_MOVE_TRACK, mResult, funcFlags.getMoveTrackRect());
                    }
                    break;
                }

                //定时开关状态
                case 1656: {
                    // Three timer values at 0, 4 and 8 with the result at 12. They are stored
                    // without rebuilding the snapshot.
                    int timer1Switch = Packet.byteArrayToInt_Little(data, 0);
                    int timer2Switch = Packet.byteArrayToInt_Little(data, 4);
                    int timer3Switch = Packet.byteArrayToInt_Little(data, 8);
                    if (Packet.byteArrayToInt_Little(data, 12) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        int[] times = {timer1Switch, timer2Switch, timer3Switch};
                        camera.setTimerOnOff(times);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_TIMER_ON_OFF, mResult, funcFlags.getTimerOnOff());
                    }
                    break;
                }

                //移动侦测灵敏度
                case 1659: {
                    // Level at 0, result at 4; the level is stored only on success.
                    int mSensitivity = Packet.byteArrayToInt_Little(data, 0);
                    if (Packet.byteArrayToInt_Little(data, 4) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setSensitivity(mSensitivity);
                        prepareDevice();
                    }

                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_PUSH_SENSITIVE, mResult, funcFlags.getPushSensitivity());
                    }
                    break;
                }

                //自动巡航
                case 1668: {
                    // The first byte is stored as the cruise state before any check, and mResult
                    // is true only when that byte is 1.
                    camera.setAutoCruiseToggle(data[0]);
                    prepareDevice();
                    if (data[0] == 1) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_CRUISE, mResult, funcFlags.getAutoCruise());
                    }
                    break;
                }

                //设置报警语音提示回送
                case 1671: {
                    // Success means byte 1 equals 0; nothing is stored.
                    if (data[1] == 0) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SET_ALERT_VOICE_PROMPT, mResult);
                    }
                    break;
                }

                //报警语音状态
                case 1673: {
                    // State in byte 0, result in byte 1; the state is stored only on success.
                    int mAlertPrompt = data[0];
                    if (data[1] == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setAlertPrompt(mAlertPrompt);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_GET_ALERT_VOICE_PROMPT, mResult);
                    }
                    break;
                }

                //TCP登录协议回送
                case 1688: {
                    // Both ints are read and discarded; no state changes and the listener is not
                    // called.
                    Packet.byteArrayToInt_Little(data, 0);
                    Packet.byteArrayToInt_Little(data, 4);
                    break;
                }

                //唤醒电池设备
                case 1793: {
                    Packet.byteArrayToInt_Little(data, 0);
                    // The int at offset 4 is the outcome. It is stored raw whatever its value, and
                    // 0 is reported as success.
                    int wakeUpResult = Packet.byteArrayToInt_Little(data, 4);
                    if (wakeUpResult == 0) {
                        mResult = true;
                    }
                    camera.setWakeUpResult(wakeUpResult);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_WAKE_UP_BATTERY, mResult);
                    }
                    break;
                }

                //获取设备电池电量
                case 1795: {
                    // Four level bytes at offsets 0 to 3 and a status byte at 4; the level bytes
                    // are stored as one array only when the status is 0.
                    byte[] mLevel = new byte[4];
                    System.arraycopy(data, 0, mLevel, 0, 4);
                    int mValue = data[4];
                    if (mValue == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setBatteryLevel(mLevel);
                        prepareDevice();
                    }

                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_BATTERY_LEVEL, mResult);
                    }
                    break;
                }

                //配对电池设备
                case 1797: {
                    // Channel in byte 0, status in byte 1; the channel is stored only on success.
                    int iChannel = data[0];
                    int status = data[1];
                    if (status == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        batteryCamInfo.setiChannel(iChannel);
                        camera.setBatteryCamInfo(batteryCamInfo);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_BATTERY_PAIRE, mResult);
                    }
                    break;
                }

                //电池设备列表
                case 1799: {
                    byte[] mLevel = new byte[4];
                    System.arraycopy(data, 0, mLevel, 0, 4);
                    int status = data[4];
                    if (status == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        List<Integer> mBatteryList = new ArrayList<>();
                        // Each of the four bytes equal to 1 adds its one-based slot number. For
                        // example, bytes 1, 0, 1, 0 produce the list [1, 3].
                        for (int i = 0; i < 4; i++) {
                            if (mLevel[i] == 1) {
                                mBatteryList.add(i + 1);
                            }
                            Log.i(logTag, "IOTYPE_USER_IPCAM_PAIREDSTATUS_RESP: " + mLevel[i]);
                        }
                        camera.setBatteryList(mBatteryList);
                        prepareDevice();
                    }

                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_BATTERY_GET_STATUS, mResult);
                    }
                    break;
                }

                //解除配对
                case 1801: {
                    // Same layout as the pairing reply; success stores the channel that was
                    // unpaired.
                    int iChannel = data[0];
                    int status = data[1];
                    if (status == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        batteryCamInfo.setiChannel(iChannel);
                        camera.setBatteryCamInfo(batteryCamInfo);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_BATTERY_UNPAIR, mResult);
                    }
                    break;
                }

                //HDR模式
                case 1829: {
                    // Result at 0 and mode at 4. The mode is read regardless but stored only on
                    // success.
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    int hdrMode = Packet.byteArrayToInt_Little(data, 4);
                    if (mResult) {
                        camera.setHdrMode(hdrMode);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_HDR_MODE, mResult, funcFlags.getHdrMode());
                    }
                    break;
                }

                //AI人脸画框
                case 1840: {
                    // Same layout as the HDR reply: result at 0, mode at 4.
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    int drawBoxMode = Packet.byteArrayToInt_Little(data, 4);
                    if (mResult) {
                        camera.setAiDrawBoxMode(drawBoxMode);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_AI_DRAW_BOX, mResult, funcFlags.getAiDrawBox());
                    }
                    break;
                }

                //星光夜视
                case 1858: {
                    // The five ints at offsets 4 to 20 are read only on success, so a successful
                    // reply needs at least 24 bytes.
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        int[] slMode = new int[5];
                        slMode[0] = Packet.byteArrayToInt_Little(data, 4);
                        slMode[1] = Packet.byteArrayToInt_Little(data, 8);
                        slMode[2] = Packet.byteArrayToInt_Little(data, 12);
                        slMode[3] = Packet.byteArrayToInt_Little(data, 16);
                        slMode[4] = Packet.byteArrayToInt_Little(data, 20);
                        camera.setSlMode(slMode);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SL_NIGHT_MODE, mResult, funcFlags.getSlNightMode());
                    }
                    break;
                }

                //自动码率
                case 1861: {
                    // Same layout again: result at 0, value at 4, stored only on success.
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    int autoBitrate = Packet.byteArrayToInt_Little(data, 4);
                    if (mResult) {
                        camera.setAutoBitrate(autoBitrate);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_AUTO_BITRATE_CONTROL, mResult, funcFlags.getAutoBitrate());
                    }
                    break;
                }

                //电源频率
                case 1864: {
                    // Replies shorter than 4 bytes end the branch without a listener call.
                    if (data.length < 4) {
                        break;
                    }
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        // A successful reply without the mode field at offset 4 also ends the
                        // branch silently. Only complete successes and failures reach the
                        // listener, and the snapshot is not rebuilt here.
                        if (data.length < 8) {
                            break;
                        }
                        int frequencyMode = Packet.byteArrayToInt_Little(data, 4);
                        camera.setFrequencyMode(frequencyMode);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_POWER_FREQUENCY, mResult, funcFlags.getPowerFrequency());
                    }
                    break;
                }

                //移动布撤防时间段
                case 1873: {
                    // Needs 20 bytes, the result plus four ints; shorter replies end the branch
                    // before the listener is told.
                    if (data.length < 20) {
                        break;
                    }
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        int[] timeRange = {Packet.byteArrayToInt_Little(data, 4), Packet.byteArrayToInt_Little(data, 8),
                                Packet.byteArrayToInt_Little(data, 12), Packet.byteArrayToInt_Little(data, 16)};
                        camera.setMotionTimeRange(timeRange);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_MOTION_TIME_RANGE_NEW, mResult, funcFlags.getMotionTimeRange());
                    }
                    break;
                }

                //供电类型
                case 2050: {
                    // Four supply-type bytes and then a status byte; the bytes are stored as one
                    // array on success.
                    byte[] supplyType = new byte[4];
                    System.arraycopy(data, 0, supplyType, 0, 4);
                    int status = data[4];
                    if (status == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setSupplyType(supplyType);
                        prepareDevice();
                    }

                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_BATTERY_SUPPLYTYPE, mResult);
                    }
                    break;
                }

                //在线状态
                case 2052: {
                    // Same layout as the supply-type reply: four status bytes and then a result
                    // byte.
                    byte[] onlineStatus = new byte[4];
                    System.arraycopy(data, 0, onlineStatus, 0, 4);
                    int status = data[4];
                    if (status == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setOnlineStatus(onlineStatus);
                        prepareDevice();
                    }

                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_BATTERY_ONLINE_STATUS, mResult);
                    }
                    break;
                }

                //预览超时
                case 2053: {
                    // The whole first int is taken as the channel. There is no result field, so
                    // success is always reported.
                    int iChannel = Packet.byteArrayToInt_Little(data, 0);
                    batteryCamInfo.setiChannel(iChannel);
                    camera.setBatteryCamInfo(batteryCamInfo);
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_PREVIEW_TIMEOUT, true);
                    }
                    break;
                }

                //设置报警语音提示（带通道）回送
                case 2055: {
                    // Channel-aware counterpart of reply code 1671, reported under the same flag.
                    if (data[1] == 0) {
                        mResult = true;
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SET_ALERT_VOICE_PROMPT, mResult);
                    }
                    break;
                }

                //报警语音提示（带通道）状态
                case 2057: {
                    // Channel-aware counterpart of reply code 1673; both store into the same alert
                    // prompt field on the camera.
                    int voicePrompt = data[0];
                    if (data[1] == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setAlertPrompt(voicePrompt);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_GET_ALERT_VOICE_PROMPT, mResult);
                    }
                    break;
                }

                //录像事件列表
                case 2065: {
                    // The 22-byte header holds an ignored int, the SD flag at 4, the file count at
                    // 5, and two 8-byte times at 6 and 14.
                    if (data.length < 22) {
                        break;
                    }
                    Packet.byteArrayToInt_Little(data, 0);
                    byte flagSd = data[4];
                    byte fileNum = data[5];
                    byte[] startBytes = new byte[8];
                    System.arraycopy(data, 6, startBytes, 0, 8);
                    byte[] endBytes = new byte[8];
                    System.arraycopy(data, 14, endBytes, 0, 8);
                    SDateTime startTime = new SDateTime(startBytes);
                    SDateTime endTime = new SDateTime(endBytes);
                    // Event i occupies bytes 22 + 8i to 29 + 8i and is read only when 8i + 30
                    // fits. A file count of 3 in a 46-byte reply reads all three; in a 40-byte
                    // reply only two. A count byte above 127 is negative, so nothing is read.
                    for (int i = 0; i < fileNum && i * 8 + 30 <= data.length; i++) {
                        byte[] eventBytes = new byte[8];
                        System.arraycopy(data, i * 8 + 22, eventBytes, 0, 8);
                        // Events are appended to the list kept across replies; only
                        // getRecordListForDay clears it.
                        dayEventList.add(new SDayEventInfo(eventBytes));
                    }
                    // The camera fields are set even when no event was parsed, and the listener
                    // always sees success.
                    if (camera != null) {
                        camera.setFlagSDCard(flagSd);
                        camera.setFileNum(fileNum);
                        camera.setStartEndTime(startTime, endTime);
                        camera.setsDayEventList(dayEventList);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_GET_SD_EVENT_LIST, true);
                    }
                    break;
                }

                //录像日志列表
                case 2067: {
                    // Header: an ignored int, then the day count at 4 and the SD flag at 5.
                    if (data.length < 6) {
                        break;
                    }
                    Packet.byteArrayToInt_Little(data, 0);
                    byte dayNum = data[4];
                    byte flagSd = data[5];
                    Log.i(logTag, "START-->" + dayNum);
                    // Cleared for every reply, unlike the event list, so records never build up
                    // across replies.
                    dayRecordList.clear();
                    // Record i occupies bytes 6 + 6i to 11 + 6i and is read only when 6i + 12
                    // fits. With a day count of 2, an 18-byte reply yields both records.
                    for (int i = 0; i < dayNum && i * 6 + 12 <= data.length; i++) {
                        byte[] recordBytes = new byte[6];
                        System.arraycopy(data, i * 6 + 6, recordBytes, 0, 6);
                        dayRecordList.add(new SDayRecordInfo(recordBytes));
                    }
                    if (camera != null) {
                        camera.setFlagSDCard(flagSd);
                        camera.setDayNum(dayNum);
                        camera.setsDayRecordList(dayRecordList);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_GET_SD_DAY_LIST, true);
                    }
                    break;
                }

                //SD录像分辨率
                case 2069: {
                    // This reply puts the result at offset 4 and the value at offset 0, the
                    // reverse of the HDR and bitrate replies.
                    if (Packet.byteArrayToInt_Little(data, 4) == 0) {
                        mResult = true;
                    }
                    int resolution = Packet.byteArrayToInt_Little(data, 0);
                    if (mResult) {
                        camera.setStorageResolution(resolution);
                        prepareDevice();
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_STORAGE_RESOLUTION, mResult, funcFlags.getSdRecordResolution());
                    }
                    break;
                }

                //获取越界检测状态
                case 2072: {
                    // Byte fields rather than ints: result in byte 0, enable in byte 1. The
                    // snapshot is not rebuilt.
                    byte result = data[0];
                    byte enable = data[1];
                    if (result == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setCrossLineEnable(enable);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_GET_CROSS_LINE_ALERT, mResult);
                    }
                    break;
                }

                //设置越界检测状态
                case 2074: {
                    // Same layout as the get reply, reported under the set flag.
                    byte result = data[0];
                    byte enable = data[1];
                    if (result == 0) {
                        mResult = true;
                    }
                    if (mResult) {
                        camera.setCrossLineEnable(enable);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SET_CROSS_LINE_ALERT, mResult);
                    }
                    break;
                }

                //获取越界检测线
                case 2076: {
                    int result = Packet.byteArrayToInt_Little(data, 0);
                    if (result == 0) {
                        mResult = true;
                    }
                    Log.i(logTag, "GET_CROSS_LINE_VALUE-->result: " + result);
                    // Lines are read only on success with at least 8 bytes: the count comes from
                    // offset 4, and every remaining byte is converted by
                    // Packet.byteArray2shortArray_Little.
                    if (mResult && data.length >= 8) {
                        int count = Packet.byteArrayToInt_Little(data, 4);
                        Log.i(logTag, "GET_CROSS_LINE_VALUE-->count: " + count);
                        int length = data.length - 8;
                        byte[] lineBytes = new byte[length];
                        System.arraycopy(data, 8, lineBytes, 0, length);
                        short[] points = Packet.byteArray2shortArray_Little(lineBytes, length);
                        crossLineList.clear();
                        // Each line takes four consecutive shorts, and the loop stops at the first
                        // line that does not fit. With a count of 3 and 8 converted shorts, two
                        // lines are added.
                        for (int i = 0; i < count; i++) {
                            int offset = i * 4;
                            if (points == null || offset + 4 > points.length) {
                                break;
                            }
                            crossLineList.add(new CrossLineInfo(points[offset], points[offset + 1],
                                    points[offset + 2], points[offset + 3]));
                        }
                        // The list passed on is the reused field, cleared at the start of each
                        // successful parse.
                        camera.setCrossLineList(crossLineList);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_GET_CROSS_LINE_ALERT_VALUE, mResult);
                    }
                    break;
                }

                //设置越界检测线
                case 2078: {
                    // Parsed exactly like the get reply; only the reported flag differs.
                    int result = Packet.byteArrayToInt_Little(data, 0);
                    if (result == 0) {
                        mResult = true;
                    }
                    Log.i(logTag, "SET_CROSS_LINE_VALUE-->result: " + result);
                    if (mResult && data.length >= 8) {
                        int count = Packet.byteArrayToInt_Little(data, 4);
                        Log.i(logTag, "GET_CROSS_LINE_VALUE-->count: " + count);
                        int length = data.length - 8;
                        byte[] lineBytes = new byte[length];
                        System.arraycopy(data, 8, lineBytes, 0, length);
                        short[] points = Packet.byteArray2shortArray_Little(lineBytes, length);
                        crossLineList.clear();
                        for (int i = 0; i < count; i++) {
                            int offset = i * 4;
                            if (points == null || offset + 4 > points.length) {
                                break;
                            }
                            crossLineList.add(new CrossLineInfo(points[offset], points[offset + 1],
                                    points[offset + 2], points[offset + 3]));
                        }
                        camera.setCrossLineList(crossLineList);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_SET_CROSS_LINE_ALERT_VALUE, mResult);
                    }
                    break;
                }

                //啼哭检测
                case 69905: {
                    // Result in byte 0 and enable in byte 1; the enable byte is stored only on
                    // success.
                    byte result = data[0];
                    byte enable = data[1];
                    if (result == 0) {
                        mResult = true;
                    }
                    Log.i(logTag, "IOTYPE_USER_IPCAM_CRY_DETECTION_RESP-->enable: " + enable);
                    if (mResult) {
                        camera.setCryDetectionEnable(enable);
                    }
                    if (deviceListener != null) {
                        deviceListener.setDevice(FLAG_DEV_CRY_DETECTION, mResult, funcFlags.getCryDetection());
                    }
                    break;
                }

                // Unknown codes are ignored, leaving both the state and the listener untouched.
                default:
                    break;
            }
        }
    }

    /**
     * 设置设备推送消息监听器
     */
    public interface ISetDeviceListen {

        /**
         * Called for replies that carry no request-kind mark; result is that handler's own success
         * test.
         */
        void setDevice(int type, boolean result);

        /**
         * Called for replies whose feature has a funcFlags slot. funcFlag is the kind of the last
         * request sent for that feature, which can differ from the request this reply answers if
         * requests overlap.
         */
        void setDevice(int type, boolean result, FuncFlagBean.FuncFlag funcFlag);
    }
}
