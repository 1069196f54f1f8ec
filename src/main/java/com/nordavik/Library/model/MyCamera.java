/*
 * MyCamera persists one camera's identity and settings as a row of the "device_info" table through
 * ORMLite annotations, and it also drives a live connection through the IOTC Camera base class.
 * startDevice tears down any old link, registers the inner IotcCallback and connects by UID. The
 * callback moves from a session result to starting channel 0, and once the channel reports online
 * it sends a batch of IO control requests. Their responses fill the model, version, SD capacity
 * and vendor flag, and are passed on to the ICamreaRespListen. initAuth checks the UID separately,
 * either against a verdict cached in SharedPreferences or through an online UIDAuth query. Most
 * other members are plain holders for settings that other code reads and writes.
 */
package com.nordavik.Library.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.callback.IUpdateDeviceListen;
import com.nordavik.Library.config.Constants;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.SDateTime;
import com.nordavik.Library.util.Utils;
import com.peltanix.utils.DeviceVersionManager;
import com.peltanix.utils.UIDAuth;
import com.peltanix.utils.UIDAuthListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@DatabaseTable(tableName = "device_info")
public class MyCamera extends Camera implements Constants, Comparable, DeviceInfo {
    /**
     * The fully qualified class name, used as the log tag for IO control traces.
     */
    private final String tag = MyCamera.class.getName();
    /**
     * Values for cameraStatus. It starts at CONNECTING, and only the callbacks in IotcCallback
     * move it to OFFLINE, ONLINE or PWD_ERR.
     */
    public static final int CAMERA_STATUS_CONNECTING = 0; // 正在连接
    public static final int CAMERA_STATUS_OFFLINE = 1; //离线状态
    public static final int CAMERA_STATUS_ONLINE = 2; // 在线状态
    public static final int CAMERA_STATUS_PWD_ERR = 3; // 密码错误

    /**
     * ORMLite generates this key when the row is inserted, so it stays 0 on an instance that has
     * never been saved.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long mDBID;

    @DatabaseField(columnName = "device_name")
    private String mDeviceName = "";
    // MyCamera ID
    @DatabaseField(columnName = "device_uid")
    private String mUID = "";
    // 设备登入用户名
    @DatabaseField(columnName = "view_acc")
    private String mViewAccount = "";
    // 设备密码
    @DatabaseField(columnName = "view_pwd")
    private String mViewPassword = "";

    /**
     * The sort key that compareTo uses.
     */
    @DatabaseField(columnName = "dev_index")
    private int deviceIndex;

    /**
     * Defaults to 1 and is overwritten from the first four bytes of a 1631 response.
     */
    @DatabaseField(columnName = "cam_toggle")
    private int camToggle = 1;

    /**
     * Read little-endian from bytes 4 to 7 of a 1631 response.
     */
    @DatabaseField(columnName = "leave_home_mode")
    private int leaveHomeMode;

    /**
     * The value -1 means not yet known. The short constructor sets it to 0.
     */
    @DatabaseField(columnName = "infrared_mode")
    private int infraredMode = -1;

    @DatabaseField(columnName = "cam_rotate")
    private int camRotate;

    @DatabaseField(columnName = "microphone")
    private int microphone;

    @DatabaseField(columnName = "voice_prompt")
    private int voicePrompt;

    @DatabaseField(columnName = "cue_light")
    private int cueLight;


    /**
     * The value -1 means not yet known. The short constructor sets it to 60.
     */
    @DatabaseField(columnName = "voice_num")
    private int voiceNum = -1;

    /**
     * Filled from the little-endian int at byte 32 of a 1631 response, converted by
     * Utils.getTimeZone.
     */
    @DatabaseField(columnName = "timezone")
    private String timeZone = "";

    // 设备型号
    @DatabaseField(columnName = "device_type")
    private String deviceModel = "";
    // 设备供应商 （机型标志）
    @DatabaseField(columnName = "device_vendor")
    private String deviceVendor = "";
    // 设备系统版本
    @DatabaseField(columnName = "device_version")
    private String deviceVersion = "";

    // 固件版本解析出的分辨率组合
    private boolean hdVga;

    /**
     * These four resolution flags and hdVga are set only by getFWInfo. They are not persisted, so
     * they read false until a firmware version has been parsed in this process.
     */
    private boolean fhdVga;

    private boolean fhdHd;

    private boolean uhdVga;

    //自动巡航开关
    private int autoCruiseToggle;

    //设备类型标志
    private int devTypeCode = -1;
    //平台标志
    private int platformFlag = -1;
    /**
     * Read from bytes 40 to 43 of an 817 response, and only when the payload is at least 48 bytes
     * long. It is forced to 0 when sdCardHidden is set.
     */
    private int sdTotal;
    private int sdFree;
    /**
     * sd卡的状态
     */
    private int flagSdCard = 0;
    /**
     * A plain holder. Nothing in this class reads it.
     */
    private int location;
    //哭声检测开启状态
    private int cryDetectionEnable;
    //分辨率等级
    private int resolutionLevel;
    //灵敏度
    private int sensitivity;

    //HDR模式
    private int hdrMode = 0;

    //存储主码流分辨率
    private int storageResolution = -1;
    /**
     * Tracking switches stored for other code. This class never fills them.
     */
    private int autoTrack, moveTrack, pointTrack;
    private int pTrackStatus;
    private int pTrackTimes;
    /**
     * Stays null until setpTrackTimeRange is called.
     */
    private int[] pTrackTimeRange;
    /**
     * The value -1 means not yet read from the device.
     */
    private int aiDrawBoxMode = -1;
    //SL模式
    private int[] slMode = {-1, 0, 0, 0, 0};
    //autoBitrateMode
    private int autoBitrate = -1;

    /**
     * Assigned by initAuth or cleanAuth. authListener writes through it, so initAuth must run
     * before any auth response arrives, which holds because the listener is only handed to UIDAuth
     * inside initAuth.
     */
    private SharedPreferences prefs;
    /**
     * Has the form "AUTH_" followed by the UID, and is rebuilt on every initAuth or cleanAuth
     * call.
     */
    private String authKey = "";
    /**
     * Holds the auth query that is in flight. It is dropped on a response code of 200 so that a
     * new query can be made.
     */
    private UIDAuth uidAuth = null;

    /**
     * Acts only when the response code is 200. A verdict is stored only when the uid matches mUID:
     * "200" makes the device legal and "401" illegal, and both are cached under authKey. Any other
     * result returns early, which also leaves uidAuth set.
     */
    private UIDAuthListener authListener = new UIDAuthListener() {
        @Override
        public void onResponse(Object result, int responseCode, String uid) {
            if (responseCode == 200) {
                if (mUID.equals(uid)) {
                    authKey = "AUTH_" + mUID;   //储存上次认证的结果
                    if (result.equals("200")) {
                        isLegal = true;
                    } else if (result.equals("401")) {
                        isLegal = false;
                    } else {
                        return;
                    }
                    // Caching the verdict lets the next initAuth skip the network query.
                    prefs.edit().putBoolean(authKey, isLegal).apply();
                }
                Log.i("WL Auth", "result " + result);
                Log.i("WL Auth", "ResponseCode " + responseCode);
                Log.i("WL Auth", "uid " + uid + " " + isLegal);
                // Runs for every 200 response, including ones whose uid does not match this
                // camera.
                uidAuth = null;
            }

        }
    };


    /**
     * Defaults to 1 until setWakeUpResult stores another value.
     */
    private int wakeUpResult = 1;

    /**
     * Removes the cached verdict, so the next initAuth call sends a fresh UIDAuth query.
     */
    public void cleanAuth(Context context) {
        authKey = "AUTH_" + mUID;
        prefs = context.getSharedPreferences("YSX_AUTH", Context.MODE_PRIVATE);
        if (prefs.contains(authKey)) {
            prefs.edit().remove(authKey).apply();
            Log.i("WL Auth", "clean auth key " + authKey);
        }
    }

    /**
     * There are two paths. With no cached verdict, it drops any earlier UIDAuth and starts a new
     * query whose answer reaches authListener. With a cached verdict, true marks the device legal
     * and false schedules a disconnect.
     */
    public void initAuth(Context context) {
        authKey = "AUTH_" + mUID;
        prefs = context.getSharedPreferences("YSX_AUTH", Context.MODE_PRIVATE);
        if (!prefs.contains(authKey)) {
            if (uidAuth != null) {
                uidAuth = null;
            }
            uidAuth = new UIDAuth(context, authListener);
            uidAuth.initWithUID(mUID);
        } else {
            // The default of true is never used, because contains() was checked first.
            boolean legal = prefs.getBoolean(authKey, true);
            Log.i("WL Auth", "Get Auth key " + authKey + " " + legal);
            if (!legal) {
                Log.i("WL Auth", mUID + " is illegal...  kill in 60 sec");
                //60秒后断开非法设备
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        killIllegalDevice();
                        Log.i("WL Auth", mUID + " is illegal...  kill it!");
                    }
                }, 60000L);
                // The cached false is cleared straight away. A later initAuth will then query
                // again instead of scheduling a second disconnect from the cache.
                cleanAuth(context);
            } else {
                isLegal = true;
            }
        }
    }

    //非法设备：断开连接并替换登录信息
    private void killIllegalDevice() {
        // Called from the Timer thread. It drops the session, clears the flags, and swaps the
        // stored account and password in memory, so a later start() on this object sends the
        // swapped values.
        disconnect();
        isLegal = false;
        isOnline = false;
        mViewAccount = "BadAcc";
        mViewPassword = "123456";
    }


    /**
     * Receives the asynchronous session, channel and IO control results for this camera once
     * startDevice has registered it.
     */
    class IotcCallback extends IOTCDelegate {
        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            // Nothing happens, not even a status update, while no listener is set. A result of 2
            // marks the camera online and 5 marks a password error. Any other result marks it
            // offline but is still reported to the listener as 2, so listeners must check
            // isOnLine().
            L.i("WuJun", "receiveChannelInfo[3] resultCode = " + resultCode + " >>> uid = " + getUID());
            if (mReceiveListener == null) {
                return;
            }
            switch (resultCode) {
                case 2:
                    isOnline = true;
                    isPwdErr = false;
                    // Requests go out before the listener hears about the online state, so the
                    // replies arrive later through receiveIOCtrlData.
                    requestCameraInfo();
                    mReceiveListener.receiveData(MyCamera.this, 2);
                    break;
                case 5:
                    isOnline = false;
                    isPwdErr = true;
                    mReceiveListener.receiveData(MyCamera.this, 5);
                    break;
                default:
                    isOnline = false;
                    mReceiveListener.receiveData(MyCamera.this, 2);
                    break;
            }
            // For example, a result of 5 leaves isOnline false, isPwdErr true and cameraStatus
            // PWD_ERR.
            if (resultCode == 2) {
                cameraStatus = MyCamera.CAMERA_STATUS_ONLINE;
            } else if (resultCode == 5) {
                cameraStatus = MyCamera.CAMERA_STATUS_PWD_ERR;
            } else {
                cameraStatus = MyCamera.CAMERA_STATUS_OFFLINE;
            }
        }

        @Override
        public void receiveSessionInfo(final Camera camera, int resultCode) {
            // Results 1 and 2 both fall through to start channel 0 with the stored account and
            // password. The channel result then arrives in receiveChannelInfo. Results 6 and 8
            // mark the camera offline, and any other result also disconnects the session.
            L.i("WuJun", "receiveSessionInfo[2] resultCode = " + resultCode + " >>> uid = " + getUID());
            switch (resultCode) {
                case 1:

                case 2:
                    Log.i("WL", getUID() + " try connect");
                    start(0, mViewAccount, mViewPassword);
                    break;
                case 6:
                    isOnline = false;
                    mReceiveListener.receiveData(MyCamera.this, 2);
                    break;
                case 8:
                    isOnline = false;
                    mReceiveListener.receiveData(MyCamera.this, 8);
                    break;
                default:
                    isOnline = false;
                    disconnect();
                    mReceiveListener.receiveData(MyCamera.this, 2);
                    break;
            }
            // A status of CONNECTING is kept while the channel starts. Any other status drops to
            // OFFLINE. For example, a camera that was ONLINE and gets session result 2 reads
            // OFFLINE until receiveChannelInfo reports 2 again.
            if (resultCode == 1 || resultCode == 2) {
                if (cameraStatus != MyCamera.CAMERA_STATUS_CONNECTING) {
                    cameraStatus = MyCamera.CAMERA_STATUS_OFFLINE;
                }
            } else {
                cameraStatus = MyCamera.CAMERA_STATUS_OFFLINE;
            }
        }

        /**
         * 获取接收到的设备信息
         */
        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // Formats the type as three-digit lowercase hex for logging. For example, 1631 becomes
            // "0x65f".
            String resultCode = String.format("0x%03x", avIOCtrlMsgType);
            L.i(tag, "receiveIOCtrlData[4] resultCode = " + resultCode + " >>> uid = " + getUID());
            L.i("WL", "receiveIOCtrlData : " + describeIOCtrl(avIOCtrlMsgType));
            if (mReceiveListener == null) {
                return;
            }
            switch (avIOCtrlMsgType) {
                // Needs at least 36 bytes and reads little-endian ints at offsets 0, 4 and 32.
                // Shorter payloads are dropped without notifying the listener.
                case 1631: // IOTYPE_USER_IPCAM_GET_CAMERA_ALL_RESP
                    if (data == null || data.length < 36) {
                        break;
                    }
                    camToggle = Packet.byteArrayToInt_Little(data, 0);
                    leaveHomeMode = Packet.byteArrayToInt_Little(data, 4);
                    timeZone = Utils.getTimeZone(Packet.byteArrayToInt_Little(data, 32));
                    L.i(tag, "CamToggle = " + camToggle + " , TimeZone = " + timeZone);
                    mReceiveListener.receiveData(MyCamera.this, 1631);
                    break;

                case 817: // IOTYPE_USER_IPCAM_DEVINFO_RESP
                    // Needs at least 40 bytes: the model string comes from bytes 0 to 15 and the
                    // version int from offset 32.
                    if (data == null || data.length < 40) {
                        break;
                    }
                    byte[] model = new byte[16];
                    byte[] vendor = new byte[16];
                    System.arraycopy(data, 0, model, 0, 16);
                    System.arraycopy(data, 16, vendor, 0, 16);

                    deviceModel = Utils.getStringByBytes(model);
                    deviceVersion = Utils.getVersion(Packet.byteArrayToInt_Little(data, 32));
                    // This must run before the SD sizes are read, because it may set sdCardHidden.
                    getFWInfo(deviceVersion);

                    if (!TextUtils.isEmpty(deviceModel)) {
                        setDeviceModel(deviceModel);
                    }
                    if (!TextUtils.isEmpty(deviceVersion)) {
                        setDeviceVersion(deviceVersion);
                    }

                    L.i(tag, "DeviceModel = " + deviceModel + " , DeviceVendor = " + deviceVendor + " , DeviceVersion = " + deviceVersion);

                    // The channel count is only logged.
                    int channel = Packet.byteArrayToInt_Little(data, 36);
                    if (sdCardHidden) {
                        sdTotal = 0;
                        sdFree = 0;
                    } else if (data.length >= 48) {
                        sdTotal = Packet.byteArrayToInt_Little(data, 40);
                        sdFree = Packet.byteArrayToInt_Little(data, 44);
                    }
                    L.i(tag, "channel = " + channel + " , sd_total = " + sdTotal + " , sd_free = " + sdFree);
                    // The type request is chained here, so the 1665 response always follows a
                    // device info response.
                    requestDevType();
                    mReceiveListener.receiveData(MyCamera.this, 817);
                    break;

                case 1665: // IOTYPE_USER_IPCAM_TYPE_RESP
                    if (data == null || data.length < 4) {
                        break;
                    }
                    // The flag is stored in deviceVendor as a decimal string, so 4 becomes "4",
                    // which getDevTypeFlag parses later. Only updateDeviceListener is told, not
                    // mReceiveListener.
                    int DevTypeFlag = Packet.byteArrayToInt_Little(data, 0);
                    setDeviceVendor(String.valueOf(DevTypeFlag));
                    L.i(tag, "DevTypeFlag = " + DevTypeFlag);
                    if (updateDeviceListener != null) {
                        updateDeviceListener.updateDevice();
                    }
                    break;
                case 1799: // 配对状态
                    if (data == null || data.length < 4) {
                        break;
                    }
                    // Each of the first four bytes stands for one slot. Slots whose byte equals 1
                    // are recorded by their 1-based position, so the bytes 1,0,1,0 give the list
                    // [1, 3].
                    byte[] tempData = new byte[4];
                    System.arraycopy(data, 0, tempData, 0, 4);
                    List<Integer> pairedStatusList = new ArrayList<>();
                    for (int i = 0; i < tempData.length; i++) {
                        if (tempData[i] == 1) {
                            pairedStatusList.add(i + 1);
                        }
                    }
                    setBatteryList(pairedStatusList);
                    break;
            }
        }

        /**
         * Turns a message type into a readable name for logs. Types without a name fall back to
         * the same hex form used above.
         */
        public String describeIOCtrl(int avIoType) {
            if (avIoType == 817) {
                return "IOTYPE_USER_IPCAM_DEVINFO_RESP";
            } else if (avIoType == 1665) {
                return "IOTYPE_USER_IPCAM_TYPE_RESP";
            } else if (avIoType == 929) {
                return "IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP";
            } else if (avIoType == 811) {
                return "IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP";
            } else if (avIoType == 795) {
                return "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP";
            } else if (avIoType == 1631) {
                return "IOTYPE_USER_IPCAM_GET_CAMERA_ALL_RESP";
            } else if (avIoType == 1633) {
                return "IOTYPE_USER_IPCAM_LISTEVENT_YSX_RESP";
            } else {
                return String.format("0x%03x", avIoType);
            }

        }
    }

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    public MyCamera() {
    }

    /**
     * Copies every value as given, including the password, which is not passed through
     * Utils.toEncrypt here.
     */
    public MyCamera(String deviceName, String uid, String viewAccount, String viewPassword,
                    int camToggle, int leaveHomeMode, int infraredMode, int camRotate,
                    int microphone, int voicePrompt, int cueLight, int voiceNum, String timeZone,
                    String deviceModel, String deviceVendor, String deviceVersion) {
        this.mDeviceName = deviceName;
        this.mUID = uid;
        this.mViewAccount = viewAccount;
        this.mViewPassword = viewPassword;
        this.camToggle = camToggle;
        this.leaveHomeMode = leaveHomeMode;
        this.infraredMode = infraredMode;
        this.camRotate = camRotate;
        this.microphone = microphone;
        this.voicePrompt = voicePrompt;
        this.cueLight = cueLight;
        this.voiceNum = voiceNum;
        this.timeZone = timeZone;
        this.deviceModel = deviceModel;
        this.deviceVendor = deviceVendor;
        this.deviceVersion = deviceVersion;
    }

    /**
     * Builds a new camera from user input. The account becomes "admin" or "guest", the password is
     * stored in its Utils.toEncrypt form, and the settings get defaults. Guests get an
     * automatically detected time zone and admins an empty one. camToggle keeps its field default
     * of 1.
     */
    public MyCamera(String deviceName, String uid, boolean isAdmin, String viewPassword) {
        this.mDeviceName = deviceName;
        this.mUID = uid;
        this.mViewAccount = isAdmin ? "admin" : "guest";
        this.mViewPassword = Utils.toEncrypt(viewPassword);
        this.leaveHomeMode = 1;
        this.infraredMode = 0;
        this.camRotate = 0;
        this.microphone = 1;
        this.voicePrompt = 1;
        this.cueLight = 1;
        this.voiceNum = 60;
        this.timeZone = isAdmin ? "" : Utils.autoGetTimeZone();
        this.deviceModel = "";
        this.deviceVendor = "";
        this.deviceVersion = "";
    }

    public long getDBID() {
        return mDBID;
    }

    public void setDBID(long dbid) {
        this.mDBID = dbid;
    }

    public String getUID() {
        return mUID;
    }

    public void setUID(String uid) {
        this.mUID = uid;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    /**
     * Reflects only the in-memory flag set by the callbacks. It is never persisted.
     */
    public boolean isOnLine() {
        return isOnline;
    }

    public boolean isPwdError() {
        return isPwdErr;
    }

    /**
     * Clears both flags but leaves cameraStatus unchanged.
     */
    public void resetStatus() {
        isOnline = false;
        isPwdErr = false;
    }

    public String getViewAccount() {
        return mViewAccount;
    }

    public void setViewAccount(String viewAcc) {
        this.mViewAccount = viewAcc;
    }

    public String getViewPassword() {
        return mViewPassword;
    }

    public void setViewPassword(String viewPassword) {
        this.mViewPassword = viewPassword;
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    public void setDeviceIndex(int index) {
        this.deviceIndex = index;
    }

    /**
     * Toggles are kept as ints rather than booleans, as the device sends them.
     */
    public int isCamToggle() {
        return camToggle;
    }

    public void setCamToggle(int camToggle) {
        this.camToggle = camToggle;
    }

    public int isLeaveHomeModeToggle() {
        return leaveHomeMode;
    }

    public void setLeaveHomeModeToggle(int leaveHomeMode) {
        this.leaveHomeMode = leaveHomeMode;
    }

    public int getInfraredMode() {
        return infraredMode;
    }

    public void setInfraredMode(int infraredMode) {
        this.infraredMode = infraredMode;
    }

    public int isCamRotateToggle() {
        return camRotate;
    }

    public void setCamRotateToggle(int camRotate) {
        this.camRotate = camRotate;
    }

    public int isMicrophoneToggle() {
        return microphone;
    }

    public void setMicrophoneToggle(int toggle) {
        this.microphone = toggle;
    }

    public int isVoicePromptToggle() {
        return voicePrompt;
    }

    public void setVoicePromptToggle(int toggle) {
        this.voicePrompt = toggle;
    }

    public int isCueLightToggle() {
        return cueLight;
    }

    public void setCueLightToggle(int toggle) {
        this.cueLight = toggle;
    }

    public int getVoiceNum() {
        return voiceNum;
    }

    public void setVoiceNum(int voiceNum) {
        this.voiceNum = voiceNum;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String zone) {
        this.timeZone = zone;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVer) {
        this.deviceVersion = deviceVer;
    }

    public boolean isHD_VGA() {
        return hdVga;
    }


    public boolean isFHD_VGA() {
        return fhdVga;
    }

    public boolean isFHD_HD() {
        return fhdHd;
    }

    public boolean isUHD_VGA() {
        return uhdVga;
    }

    /**
     * Any deviceVendor that is not a parseable integer, including null or empty, is rewritten to
     * "0". The firmware code and the parsed vendor are then tested against 1 to 7 in that order,
     * and the first match wins. For example, devTypeCode 1 with vendor "4" returns 1, devTypeCode
     * 0 with vendor "4" returns 4, and vendor "9" returns 0.
     */
    public int getDevTypeFlag() {
        try {
            Integer.valueOf(deviceVendor);
        } catch (Exception e) {
            deviceVendor = String.valueOf(0);
        }
        if (TextUtils.isEmpty(deviceVendor)) {
            deviceVendor = String.valueOf(0);
        }
        if (devTypeCode == 1 || Integer.valueOf(deviceVendor) == 1) {
            return 1;
        } else if (devTypeCode == 2 || Integer.valueOf(deviceVendor) == 2) {
            return 2;
        } else if (devTypeCode == 3 || Integer.valueOf(deviceVendor) == 3) {
            return 3;
        } else if (devTypeCode == 4 || Integer.valueOf(deviceVendor) == 4) {
            return 4;
        }
        if (devTypeCode == 5 || Integer.valueOf(deviceVendor) == 5) {
            return 5;
        }
        if (devTypeCode == 6 || Integer.valueOf(deviceVendor) == 6) {
            return 6;
        }
        if (devTypeCode == 7 || Integer.valueOf(deviceVendor) == 7) {
            return 7;
        }
        return 0;
    }

    public int getSd_total() {
        return sdTotal;
    }

    public void setSd_total(int total) {
        this.sdTotal = total;
    }

    public int getSd_free() {
        return sdFree;
    }

    public void setSd_free(int free) {
        this.sdFree = free;
    }

    public DevWiFiInfo getDevWiFiInfo() {
        return devWiFiInfo;
    }

    public void setDevWiFiInfo(DevWiFiInfo devWiFiInfo) {
        this.devWiFiInfo = devWiFiInfo;
    }

    /**
     * This listener is notified only when a 1665 type response has been stored.
     */
    public void setIUpdateDeviceListen(IUpdateDeviceListen updateDeviceListener) {
        this.updateDeviceListener = updateDeviceListener;
    }

    public int getAutoCruiseToggle() {
        return autoCruiseToggle;
    }

    public void setAutoCruiseToggle(int autoCruiseToggle) {
        this.autoCruiseToggle = autoCruiseToggle;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * Defaults to 0. Only external callers change it.
     */
    public int getFlagSDCard() {
        return flagSdCard;
    }

    public void setFlagSDCard(int flagSDCard) {
        this.flagSdCard = flagSDCard;
    }

    public int getCryDetectionEnable() {
        return cryDetectionEnable;
    }

    public void setCryDetectionEnable(int cryDetectionEnable) {
        this.cryDetectionEnable = cryDetectionEnable;
    }

    /**
     * Stays -1 until getFWInfo parses a version.
     */
    public int getPlatformFlag() {
        return platformFlag;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getHdrMode() {
        return hdrMode;
    }

    public void setHdrMode(int hdrMode) {
        this.hdrMode = hdrMode;
    }

    /**
     * Parses the firmware version string with DeviceVersionManager and sets the resolution flags,
     * devTypeCode (1 for PTZ, otherwise 0) and platformFlag. sdCardHidden is only ever set to
     * true, here, for platform 0 or 4 with customer 10, and nothing in this class clears it again.
     */
    public void getFWInfo(String fwVersion) {
        L.i("WuJun", "getFWInfo ver = " + fwVersion);
        DeviceVersionManager deviceVersionManager = new DeviceVersionManager(fwVersion);
        fhdHd = deviceVersionManager.isFHD_HD();
        hdVga = deviceVersionManager.isHD_VGA();
        fhdVga = deviceVersionManager.isFHD_VGA();
        uhdVga = deviceVersionManager.isUHD_VGA();
        devTypeCode = deviceVersionManager.isPTZ() ? 1 : 0;
        platformFlag = deviceVersionManager.getPlatform();
        if ((platformFlag == 0 || platformFlag == 4) && deviceVersionManager.getCustomer() == 10) {
            sdCardHidden = true;
        }
    }


    public int getStorageResolution() {
        return storageResolution;
    }

    public void setStorageResolution(int storageResolution) {
        this.storageResolution = storageResolution;
    }

    public int getAutoTrack() {
        return autoTrack;
    }

    public void setAutoTrack(int autoTrack) {
        this.autoTrack = autoTrack;
    }

    public int getMoveTrack() {
        return moveTrack;
    }

    public void setMoveTrack(int moveTrack) {
        this.moveTrack = moveTrack;
    }

    public int getPointTrack() {
        return pointTrack;
    }

    public void setPointTrack(int pointTrack) {
        this.pointTrack = pointTrack;
    }

    public int getpTrackStatus() {
        return pTrackStatus;
    }

    public void setpTrackStatus(int pTrackStatus) {
        this.pTrackStatus = pTrackStatus;
    }

    public int getAiDrawBoxMode() {
        return aiDrawBoxMode;
    }

    public void setAiDrawBoxMode(int aiDrawBoxMode) {
        this.aiDrawBoxMode = aiDrawBoxMode;
    }

    /**
     * Returns the field's own array, so changes made by the caller show up here. The default
     * {-1,0,0,0,0} begins with -1 as an unset marker.
     */
    public int[] getSlMode() {
        return slMode;
    }

    public void setSlMode(int[] slMode) {
        this.slMode = slMode;
    }

    public int getAutoBitrate() {
        return autoBitrate;
    }

    public void setAutoBitrate(int autoBitrate) {
        this.autoBitrate = autoBitrate;
    }

    public int getpTrackTimes() {
        return pTrackTimes;
    }

    public void setpTrackTimes(int pTrackTimes) {
        this.pTrackTimes = pTrackTimes;
    }

    public int[] getpTrackTimeRange() {
        return pTrackTimeRange;
    }

    public void setpTrackTimeRange(int[] pTrackTimeRange) {
        this.pTrackTimeRange = pTrackTimeRange;
    }

    /**
     * Once true, every later 817 response zeroes the SD sizes.
     */
    private boolean sdCardHidden = false;
    private int[] timerOnOff;
    /**
     * These four-byte arrays are stored and returned as they are.
     */
    private byte[] batteryLevel = new byte[4];
    private byte[] supplyType = new byte[4];

    public byte[] getSupplyType() {
        return supplyType;
    }

    public void setSupplyType(byte[] supplyType) {
        this.supplyType = supplyType;
    }

    public int[] getTimerOnOff() {
        return timerOnOff;
    }

    public void setTimerOnOff(int[] timerOnOff) {
        this.timerOnOff = timerOnOff;
    }

    public byte[] getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(byte[] batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    //外部传入的连接状态监听
    private ICamreaRespListen mReceiveListener;

    //在线状态与密码错误标志
    private boolean isOnline = false;
    /**
     * Set only for channel result 5, and cleared by a channel result of 2 or by resetStatus.
     */
    private boolean isPwdErr = false;

    /**
     * msgId carries either a connection result (2, 5 or 8) or an IO control type (1631 or 817), so
     * listeners must tell the two apart.
     */
    public interface ICamreaRespListen {
        void receiveData(MyCamera camera, int msgId);
    }

    //内部监听类（异步回调）
    private final IotcCallback iotcCallback = new IotcCallback();

    //启动设备监听
    public void startDevice(ICamreaRespListen listener) {
        // Any open channel and session are closed first, so a repeated call starts a clean
        // connection. The listener is replaced, and the same callback instance is registered each
        // time before connecting by UID.
        isOnline = false;
        if (isChannelConnected(0)) {
            stop(0);
        }
        if (isSessionConnected()) {
            disconnect();
        }
        mReceiveListener = listener;
        registerIOTCListener(iotcCallback);
        connect(getUID());
    }

    /**
     * Connects without registering the callback, so results reach a listener only if startDevice
     * ran earlier.
     */
    public MyCamera connectDev() {
        connect(getUID());
        return this;
    }

    public MyCamera disConnectDev() {
        // Recording is stopped before channel 0 and the session are closed.
        if (isRecordingStatus()) {
            stopRecording();
            recordingStatus = false;
        }
        stop(0);
        disconnect();
        isOnline = false;
        return this;
    }

    //获取设备信息
    private void requestDeviceInfo() {
        // Asks for device info on channel 0.
        sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
    }


    /**
     * 请求设备信息
     */
    private void requestCameraInfo() {
        //发送指令，请求获取当前设备的全部信息
        sendIOCtrl(0, 1630, AVIOCTRLDEFs.SMsgAVIoctrlGetCameraInfoReq.parseContent());
        //发送指令，请求获取当前设备的固件信息
        requestDeviceInfo();
        //发送指令，请求获取当前设备的各种类型流支持的分辨率
        sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
        //发送指令，获取当前设备的音频输出格式
        sendIOCtrl(0, 810,
                AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
        // This check runs when the channel comes online, before this session's 1665 reply has
        // arrived. It therefore depends on a vendor flag persisted earlier or a devTypeCode parsed
        // from firmware before.
        if (getDevTypeFlag() == 4) {  //配对状态
            sendIOCtrl(0, 1798, Constants.SMsgAVIoctrlPairedStatusReq.parseContent());
        }
    }

    /**
     * Sent only after a device info response arrives. The reply is handled by the 1665 branch.
     */
    private void requestDevType() {
        sendIOCtrl(0, 1664, Constants.SMsgAVIoctrlDevTypeReq.parseContent());

    }

    /**
     * Cleared by disConnectDev once recording has stopped.
     */
    private boolean recordingStatus = false;// 录像状态
    private List<AVIOCTRLDEFs.SWifiAp> wifiList = new ArrayList<>();
    private DevWiFiInfo devWiFiInfo;
    private int switchWiFiResult;
    private IUpdateDeviceListen updateDeviceListener;

    /**
     * Four slots, stored and returned as they are.
     */
    private byte[] onlineStatus = new byte[4];

    public byte[] getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(byte[] onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    /**
     * Replaced with a new list by each 1799 response.
     */
    private List<Integer> batteryList = new ArrayList<>();

    public List<Integer> getBatteryList() {
        return batteryList;
    }

    public void setBatteryList(List<Integer> batteryList) {
        this.batteryList = batteryList;
    }

    public boolean isRecordingStatus() {
        return recordingStatus;
    }

    public void setRecordingStatus(boolean recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public int getSwitchWiFiResult() {
        return switchWiFiResult;
    }

    public void setSwitchWiFiResult(int switchWiFiResult) {
        this.switchWiFiResult = switchWiFiResult;
    }

    public List<AVIOCTRLDEFs.SWifiAp> getWiFiList() {
        return wifiList;
    }

    public void setWiFiList(List<AVIOCTRLDEFs.SWifiAp> ssidList) {
        this.wifiList = ssidList;
    }

    private int alertPrompt = -1;

    public int getAlertPrompt() {
        return alertPrompt;
    }

    public void setAlertPrompt(int alertPrompt) {
        this.alertPrompt = alertPrompt;
    }

    public int getWakeUpResult() {
        return wakeUpResult;
    }

    public void setWakeUpResult(int wakeUpResult) {
        this.wakeUpResult = wakeUpResult;
    }

    //电池设备信息
    private BatteryCamInfo batteryCamInfo = new BatteryCamInfo();

    public BatteryCamInfo getBatteryCamInfo() {
        return batteryCamInfo;
    }

    public void setBatteryCamInfo(BatteryCamInfo batteryCamInfo) {
        this.batteryCamInfo = batteryCamInfo;
    }

    private List<CrossLineInfo> crossLineList = new ArrayList<>();
    private int crossLineEnable;

    public int getCrossLineEnable() {
        return crossLineEnable;
    }

    public void setCrossLineEnable(int crossLineEnable) {
        this.crossLineEnable = crossLineEnable;
    }

    public List<CrossLineInfo> getCrossLineList() {
        return crossLineList;
    }

    public void setCrossLineList(List<CrossLineInfo> crossLineList) {
        this.crossLineList = crossLineList;
    }

    //获取存在的录像文件列表
    private int fileNum = 0;
    private int dayNum = 0;
    /**
     * A fixed two-slot array: slot 0 holds the start and slot 1 the end.
     */
    private SDateTime[] startEndTime = new SDateTime[2];
    private List<SDayEventInfo> sDayEventList = new ArrayList<>();
    private List<SDayRecordInfo> sDayRecordList = new ArrayList<>();

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public int getDayNum() {
        return dayNum;
    }

    public void setDayNum(int dayNum) {
        this.dayNum = dayNum;
    }

    public void setStartEndTime(SDateTime start, SDateTime end) {
        startEndTime[0] = start;
        startEndTime[1] = end;
    }

    public SDateTime[] getStartEndTime() {
        return startEndTime;
    }

    public List<SDayEventInfo> getsDayEventList() {
        return sDayEventList;
    }

    public void setsDayEventList(List<SDayEventInfo> sDayEventList) {
        this.sDayEventList = sDayEventList;
    }

    public List<SDayRecordInfo> getsDayRecordList() {
        return sDayRecordList;
    }

    public void setsDayRecordList(List<SDayRecordInfo> sDayRecordList) {
        this.sDayRecordList = sDayRecordList;
    }

    private int frequencyMode = -1;

    public int getFrequencyMode() {
        return frequencyMode;
    }

    public void setFrequencyMode(int frequencyMode) {
        this.frequencyMode = frequencyMode;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Gives ascending deviceIndex by subtraction, so indexes 3 and 5 compare as -2. Passing
        // anything that is not a MyCamera throws ClassCastException.
        MyCamera camera = (MyCamera) another;
        return this.getDeviceIndex() - camera.getDeviceIndex();
    }

    public int[] getMDTime() {
        return mdTime;
    }

    public void setMDTime(int[] mdTime) {
        this.mdTime = mdTime;
    }

    /**
     * Two ints, stored and returned as they are.
     */
    private int[] mdTime = new int[2];

    public int getMDRegionFlag() {
        return mdRegionFlag;
    }

    public void setMDRegionFlag(int mdRegionFlag) {
        this.mdRegionFlag = mdRegionFlag;
    }

    private int mdRegionFlag;

    public int getCameraStatus() {
        return cameraStatus;
    }


    /**
     * Starts as CONNECTING for every new or loaded instance until a callback changes it.
     */
    private int cameraStatus = CAMERA_STATUS_CONNECTING;

    public int[] getMotionTimeRange() {
        return motionTimeRange;
    }

    public void setMotionTimeRange(int[] motionTimeRange) {
        this.motionTimeRange = motionTimeRange;
    }

    /**
     * Four ints, stored and returned as they are.
     */
    private int[] motionTimeRange = new int[4];
    /**
     * Defaults to true. It is changed by authListener, by initAuth reading the cache, and by
     * killIllegalDevice.
     */
    public boolean isLegal = true;    //设备是否合法

}
