/*
 * Keeps one process-wide manager over the cameras loaded from the SQLite DAO, starting each one
 * and keeping the in-memory list, its order and the database in step. It passes device events on
 * to listeners set by the UI. Adding a device by host runs a chained handshake in the inner
 * delegate, where each reply triggers the next request until the device-info reply saves the
 * camera and reports to the add listener. Every 20 seconds a single-thread scheduler posts a
 * watchdog message and reconnects cameras that are down. The handler restarts that scheduler if no
 * new message comes within 21 seconds. initService must run before getDeviceManager returns
 * non-null.
 */
package com.nordavik.Library.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.nordavik.Library.callback.IAddDeviceListen;
import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.callback.IShareDeviceListen;
import com.nordavik.Library.callback.IUpdateDeviceListen;
import com.nordavik.Library.config.Constants;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.Utils;
import com.peltanix.utils.EncryptUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 摄像机管理类
 */
public class DeviceManager implements MyCamera.ICamreaRespListen {

    /**
     * 设备状态检测间隔时间 ms
     */
    public final static int DEVICE_STATE_UPDATE_TIME = 20000;
    /**
     * Set at the end of the constructor and cleared by release; startStateChecker does nothing
     * while it is null.
     */
    private static DeviceManager instance;
    /**
     * Static list shared by every path here; all index-based methods use positions in its current
     * sorted order.
     */
    private static List<MyCamera> cameras;
    private final String tag = DeviceManager.class.getName();
    /**
     * sqlite数据库实例化
     */
    private DeviceInfoDao mDBDAO;

    /**
     * Kept for cleanAuth calls on each camera and on a camera being bound.
     */
    private Context context;

    /**
     * 正在绑定的设备
     */
    private MyCamera bindingCamera;
    /**
     * TUTK相关回调监听实例化
     */
    private CameraDelegate delegate;
    /**
     * 设备状态检测
     */
    private ScheduledExecutorService scheduler;

    /**
     * Created with the no-argument Handler constructor, so it runs on the thread that builds the
     * manager, and that thread needs a Looper.
     */
    @SuppressLint("HandlerLeak")
    private StateHandler stateHandler = new StateHandler();

    /**
     * Set by type-8 responses in receiveData; release zeroes both times so the next type-8
     * response kicks the watchdog at once.
     */
    private long lastReceiveTime = 0;
    private long lastCheckTime = 0;

    /**
     * 添加设备接口
     */
    private IAddDeviceListen addListen;

    /**
     * 更新设备信息接口
     */
    private IUpdateDeviceListen updateListen;

    /**
     * 分享设备相关接口
     */
    private IShareDeviceListen shareListen;

    /**
     * 请注意，这个构造函数需要确保调用Camera.init(this);
     *
     * @param context
     */
    private DeviceManager(Context context) {
        mDBDAO = new DeviceInfoDao(context);
        delegate = new CameraDelegate();
        this.context = context;


        // 从数据库读取所有设备
        cameras = Collections.synchronizedList(mDBDAO.queryAll());
        // 对设备进行排序，主要针对置顶设备，
        Collections.sort(cameras);
        // 把每台设备关联本实例
        for (int i = 0; i < cameras.size(); i++) {
            // Passes this manager, whose receiveData implements the camera response interface, so
            // each camera's events reach it.
            cameras.get(i).startDevice(this);
        }
        // Must come before startStateChecker, which returns early while instance is null.
        instance = this;
        // 开始设备状态检测，默认检测间隔是20秒
        startStateChecker();
    }

    /**
     * 获取已初始化好的管理实例
     *
     * @return 单例
     */
    public static DeviceManager getDeviceManager() {
        // Returns null before initService and again after release.
        return instance;
    }

    /**
     * 初始化应用服务
     *
     * @param context 应用的 Context 对象
     * @return 单例
     */
    public static DeviceManager initService(Context context) {
        // Camera.init runs on every call, even when a manager already exists.
        Camera.init(context);
        // After release the instance is null, so a new manager is built and the list is reloaded
        // from the database.
        if (instance == null || cameras == null) {
            return new DeviceManager(context);
        }
        return getDeviceManager();
    }

    /**
     * 用添加的方式添加设备
     *
     * @param deviceName 设备名称
     * @param deviceUid  设备UID
     * @param devicePwd  设备密码
     * @return true/false
     */
    public boolean addDevByHost(String deviceName, String deviceUid, String devicePwd) {
        // 绑定位 true  注意要传递绑定参数
        bindingCamera = new MyCamera(deviceName, deviceUid, true, devicePwd);
        // The delegate's session, channel and IOCtrl callbacks drive the bind steps; the result
        // comes later through addListen, so returning true only means the attempt started.
        bindingCamera.registerIOTCListener(delegate);
        bindingCamera.connectDev();
        L.i(tag, "add step 1: name = " + deviceName + ", uid = " + deviceUid);
        return true;
    }

    /**
     * 用分享的方式添加设备
     *
     * @param deviceName   设备名称
     * @param deviceUid    设备UID
     * @param deviceHostId 分享的ID
     * @return true/false
     */
    public boolean addDevByShare(String deviceName, String deviceUid, String deviceHostId) {
        // 根据 uid 判断数据库是否存在，true为存在，false 为不存在
        boolean isExist = mDBDAO.queryIsExistForUid(deviceUid);
        // A UID already stored returns true without changing the list or database.
        if (isExist) {
            return true;
        }
        MyCamera camera = new MyCamera(deviceName, deviceUid, false, deviceHostId);
        // Appends after existing devices, e.g. with 3 cameras the new one gets index 4.
        camera.setDeviceIndex(cameras.size() + 1);
        camera.startDevice(this);
        cameras.add(camera);
        // 添加成功后返回添加的结果
        return mDBDAO.add(camera) > 0;
    }

    /**
     * @param strUid 设备Uid
     * @return 设备是否密码错误
     */
    public boolean camPwdError(String strUid) {
        L.i(tag, "camPwdError: " + cameras);
        // Stays false when no camera has the UID; the first matching camera decides the result.
        boolean state = false;
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera basicInfo = cameras.get(i);
            L.i(tag, "cam pwd uids: " + basicInfo.getUID() + ", uid: " + strUid);
            if (basicInfo.getUID().equals(strUid)) {
                state = basicInfo.isPwdError();
                break;
            }
        }
        return state;
    }

    /**
     * 清除设备的授权
     */
    public void cleanAuth() {
        // Clears the stored authorization of every camera in the list.
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera camera = cameras.get(i);
            camera.cleanAuth(context);
        }
    }

    /**
     * 清空设备的连接状态，断线后重置连接状态
     */
    public void clearDeviceStatus() {
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera camera = cameras.get(i);
            // Status is reset first so the check that follows sees each camera afresh and
            // reconnects those reported down.
            camera.resetStatus();
        }
        checkDeviceConnections();
    }

    /**
     * 连接全部设备
     */
    public void connectAllDevices() {
        for (MyCamera camera : cameras) {
            camera.connectDev();
        }
    }

    /**
     * 连接设备
     */
    public void connectDevice(int index) {
        // Indices at or past the list size are ignored.
        if (cameras.size() > index) {
            cameras.get(index).connectDev();
        }
    }

    /**
     * 删除设备
     */
    public void deleteDevice(int index) {
        if (cameras == null) {
            return;
        }

        // removeDevice also renumbers and re-saves the remaining cameras.
        if (cameras.size() > index) {
            MyCamera info = cameras.get(index);
            removeDevice(info);
        }
    }

    /**
     * 断开设备
     */
    public void disconnect(int index) {
        if (cameras.size() > index) {
            cameras.get(index).disConnectDev();
        }
    }

    /**
     * 断开所有设备
     */
    public void disconnectAllDevices() {
        for (MyCamera camera : cameras) {
            camera.disConnectDev();
        }
    }

    /**
     * 根据UID获取列表中的设备
     *
     * @param strUid 设备的UID
     * @return 列表中的设备
     */
    public MyCamera getDeviceByUidFromList(String strUid) {
        Log.i(tag, "Bind Step alDevices: " + cameras);
        // Linear search in list order; returns null when no camera has the UID.
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera basicInfo = cameras.get(i);
            Log.i(tag, "Bind Step uids: " + basicInfo.getUID() + ", uid: " + strUid);
            if (basicInfo.getUID().equals(strUid))
                return basicInfo;
        }
        return null;
    }

    /**
     * 根据UID获取设备的名称
     *
     * @param strUid 摄像机UID
     * @return 摄像机昵称
     */
    public String getDeviceNameWithUID(String strUid) {
        // Returns an empty string, not null, for an unknown UID.
        String deviceName = "";
        MyCamera tmp0 = getDeviceByUidFromList(strUid);
        if (tmp0 != null) {
            deviceName = tmp0.getDeviceName();
        }
        return deviceName;
    }

    /**
     * 获取摄像机列表
     *
     * @return 摄像机列表集合
     */
    public List<MyCamera> getDevices() {
        // Returns the live shared list itself, so callers' changes affect the manager.
        return cameras;
    }

    /**
     * 获取主账号添加的摄像机
     *
     * @return 摄像机列表
     */
    public List<DevBasicInfo> getHostDeviceBasicInfo() {
        List<DevBasicInfo> basicInfos = new ArrayList<>();
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera müCam = cameras.get(i);
            // Only cameras whose view account is exactly "admin" are included; devStatu is true
            // for any non-zero toggle value.
            if (müCam.getViewAccount().equals("admin")) {
                DevBasicInfo basicInfo = new DevBasicInfo();
                basicInfo.devName = müCam.getDeviceName();
                basicInfo.uid = müCam.getUID();
                basicInfo.isOnLine = müCam.isOnLine();
                basicInfo.devStatu = (müCam.isCamToggle() != 0);
                basicInfo.timeZone = müCam.getTimeZone();
                basicInfo.devType = müCam.getDevTypeFlag();
                basicInfo.mBatteryList = müCam.getBatteryList();
                basicInfos.add(basicInfo);
            }
        }
        return basicInfos;
    }

    /**
     * 根据对应UID初始化设备
     *
     * @param uid 摄像机 UID
     */
    public void initDevByUid(String uid) {
        MyCamera basicInfo = getDeviceByUidFromList(uid);
        Log.i(tag, "initDevByUid: " + basicInfo);
        // An unknown UID is loaded from the database and appended; a known one is disconnected and
        // reconnected.
        if (basicInfo == null) {
            basicInfo = mDBDAO.queryForUid(uid);
            cameras.add(basicInfo);
        } else {
            basicInfo.disConnectDev();
            basicInfo.connectDev();
        }

        // The forwarder reads updateListen at call time, so a listener set later still receives
        // updates.
        basicInfo.setIUpdateDeviceListen(new IUpdateDeviceListen() {
            @Override
            public void updateDevice() {
                if (updateListen != null) {
                    updateListen.updateDevice();
                }
            }
        });
        basicInfo.startDevice(this);
    }

    /**
     * 中断绑定设备
     */
    public void interruptBind() {
        // Stops channel 0, disconnects and unregisters before clearing, so the bind steps stop for
        // this camera.
        if (bindingCamera != null) {
            bindingCamera.stop(0);
            bindingCamera.disconnect();
            bindingCamera.unregisterIOTCListener(delegate);
            bindingCamera = null;
        }
    }

    /**
     * 是否存在该设备（用UID判断）
     *
     * @param strUid 摄像机UID
     * @return true/false
     */
    public boolean isExistDevice(String strUid) {
        // Checks the database, not the in-memory list.
        return mDBDAO.queryIsExistForUid(strUid);
    }

    /**
     * 重连设备，跟{@link #connectDevice(int)}的差别是，这里会先断开连接再连接
     *
     * @param index 摄像机列表的索引下标
     */
    public void reConnectDevice(int index) {
        if (cameras.size() > index) {
            cameras.get(index).disConnectDev();
            cameras.get(index).connectDev();
        }
    }

    @Override
    public void receiveData(MyCamera camera, int type) {
        // Types 2 and 5 only refresh the UI; type 8 also feeds the watchdog; types 817 and 1631
        // refresh and save the camera to the database.
        switch (type) {
            case 2:
            case 5:
                if (updateListen != null) {
                    updateListen.updateDevice();
                }
                break;

            case 8:
                lastReceiveTime = System.currentTimeMillis();
                if (updateListen != null) {
                    updateListen.updateDevice();
                }
                // && binds tighter than ||; e.g. a kick at 0 s, a response at 30 s is skipped, and
                // one at 61 s kicks again, so kicks happen at most once per 60 seconds.
                if (lastCheckTime == 0 || lastCheckTime > 0 && (lastReceiveTime - lastCheckTime) > 60000) {
                    L.i(tag, "need send msg to check connect");
                    // Message 24 makes the handler push back its scheduler restart by 21 seconds.
                    stateHandler.sendEmptyMessage(24);
                    lastCheckTime = lastReceiveTime;
                }
                break;

            case 817:
            case 1631:
                if (updateListen != null) {
                    updateListen.updateDevice();
                }
                mDBDAO.update(camera);
                break;
        }
    }

    /**
     * 重新开始设备连接
     */
    public void reconnectAllDevices() {
        for (MyCamera camera : cameras) {
            camera.disConnectDev();
            camera.connectDev();
        }
    }

    /**
     * 释放设备资源
     */
    public void release() {
        // Cameras stay in the list, but instance becomes null so the next initService rebuilds
        // everything.
        lastReceiveTime = 0;
        lastCheckTime = 0;
        for (MyCamera camera : cameras) {
            camera.disConnectDev();
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        instance = null;
    }

    /**
     * 解除分享的设备
     *
     * @param position 摄像机列表的索引下标
     * @return true/false
     */
    public boolean revokeShare(int position) {
        if (cameras != null && cameras.size() > position) {
            MyCamera camera = cameras.get(position);
            // The request is sent only while channel 0 is connected; the answer arrives as type
            // 1541 in the delegate, so true only means it was sent.
            if (camera.isChannelConnected(0)) {
                camera.registerIOTCListener(delegate);
                camera.sendIOCtrl(0, 1540, Constants.SMsgAVIoctrlDelShareReq.parseContent());
                return true;
            }
        }
        return false;
    }

    /**
     * 添加设备的监听，供上层Activity调用
     *
     * @param listener 添加设备回调接口
     */
    public void setAddDeviceListen(IAddDeviceListen listener) {
        addListen = listener;
    }

    /**
     * 分享设备的监听，供上层Activity调用
     *
     * @param listener 分享设备回调接口
     */
    public void setShareDeviceListen(IShareDeviceListen listener) {
        shareListen = listener;
    }

    /**
     * 设备信息状态更新时的回调监听，供上层Activity调用
     *
     * @param listener 设备信息更新回调接口
     */
    public void setUpdateDeviceListen(IUpdateDeviceListen listener) {
        updateListen = listener;
    }

    /**
     * 分享设备
     *
     * @param position 设备索引下标，方便从列表中获取
     * @return true/false
     */
    public boolean shareDev(int position) {
        MyCamera camera = cameras.get(position);
        // The delegate is registered before the connection check; the answer arrives as type 1539,
        // where a share token is built.
        camera.registerIOTCListener(delegate);
        if (camera.isChannelConnected(0)) {
            camera.sendIOCtrl(0, 1538, Constants.SMsgAVIoctrlAddShareReq.parseContent());
            return true;
        }
        return false;
    }

    /**
     * 置顶设置
     *
     * @param index 设备索引下标，方便从列表中获取
     */
    public void topDevice(int index) {
        // Index 0 is already first and is skipped. E.g. with 3 cameras and index 2, that camera
        // gets 1, camera 0 gets 2 and camera 1 gets 3.
        if (cameras != null && index > 0 && index < cameras.size()) {
            MyCamera device = cameras.get(index);
            int indexx = 1;
            device.setDeviceIndex(indexx);

            for (int i = 0; i < cameras.size(); i++) {
                if (i != index) {
                    MyCamera camera = cameras.get(i);
                    camera.setDeviceIndex(++indexx);
                }
            }
        }

        // Indices are saved before sorting, then the list is reordered with MyCamera's own
        // ordering.
        mDBDAO.updateAllDevices(cameras);
        Collections.sort(cameras);
    }

    /**
     * 检查设备的连接状态
     */
    private void checkDeviceConnections() {
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera camera = cameras.get(i);
            // A camera is treated as down when channel 0 is not connected or it reports offline;
            // only cameras marked legal are reconnected after the disconnect.
            if (!camera.isChannelConnected(0) || !camera.isOnLine()) {
                camera.disConnectDev();
                if (camera.isLegal) {
                    camera.connectDev();
                }
            }
        }
    }

    /**
     * 开始状态检测
     */
    private void startStateChecker() {
        if (instance == null) {
            return;
        }
        // An existing scheduler is reused rather than replaced.
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        // The first run is 20 s after start, then every 20 s; the connection check runs on the
        // scheduler thread, while message 24 goes to the handler's thread.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                stateHandler.sendEmptyMessage(24);
                checkDeviceConnections();
            }
        }, DEVICE_STATE_UPDATE_TIME, DEVICE_STATE_UPDATE_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * 设置时区信息
     *
     * @param camera 摄像机
     */
    private void setTimeZone(Camera camera) {
        // First bind request, sent when the channel result is 2; the delegate then waits for type
        // 945.
        camera.sendIOCtrl(0, 944,
                AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(Utils.setTimeZone(Utils.autoGetTimeZone())));
    }

    /**
     * 删除设备
     *
     * @param uid 设备的UID
     */
    public void deleteDevice(String uid) {
        // Looks the UID up only in the in-memory list before removing it.
        MyCamera info = getDeviceByUidFromList(uid);
        removeDevice(info);
    }

    /**
     * 获取设备信息
     *
     * @param camera 摄像机
     */
    private void requestDeviceInfo(Camera camera) {
        if (camera == null) {
            return;
        }
        // The reply comes back as type 817 and ends the bind handshake.
        camera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
    }

    /**
     * 设备移除
     *
     * @param info 设备信息
     */
    private void removeDevice(MyCamera info) {
        // Disconnects, deletes the row, then renumbers from 1 in current order; e.g. removing the
        // second of indices 1, 2, 3 leaves 1, 2.
        info.disconnect();
        mDBDAO.delete(info);
        cameras.remove(info);
        int index = 1;
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera basicInfo = cameras.get(i);
            basicInfo.setDeviceIndex(index++);
        }

        Collections.sort(cameras);
        mDBDAO.updateAllDevices(cameras);
    }

    /**
     * 向设备发送时间信息
     *
     * @param camera 摄像机
     */
    private void setDeviceTime(Camera camera) {
        // Sends the current time in whole seconds since the epoch.
        camera.sendIOCtrl(0, 1542,
                Constants.SMsgAVIoctrlTimeReq.parseContent(System.currentTimeMillis() / 1000));
    }

    /**
     * 请求设备类型
     *
     * @param camera 摄像机
     */
    private void requestDeviceType(Camera camera) {
        if (camera == null)
            return;
        // The reply comes back as type 1665 with the type flag in its first 4 bytes.
        camera.sendIOCtrl(0, 1664, Constants.SMsgAVIoctrlDevTypeReq.parseContent());
    }

    /**
     * Handles IOTC callbacks for binding, sharing and revoking. One instance serves all cameras,
     * so its encryptedPassword field carries the bind password from the 1543 step to the 817 step.
     */
    private class CameraDelegate extends IOTCDelegate {

        /**
         * 密码
         */
        private String encryptedPassword;

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int result) {
            L.i(tag, "receiveChannelInfo " + result);
            // Result 2 starts the bind chain with the time-zone request; results 5 and 8
            // disconnect, wait one second on the callback thread, then reconnect.
            switch (result) {
                case 2:
                    if (bindingCamera != null) {
                        L.i(tag, "add step 3:. Account = " + bindingCamera.getViewAccount());
                    } else {
                        L.i(tag, "add step 3:");
                    }
                    L.i(tag, "BindStep1 -- Set Timezone...");
                    setTimeZone(camera);
                    break;

                case 5:
                case 8:
                    L.i(tag, "BindStep ... wait device online.");
                    MyCamera musCam = (MyCamera) camera;
                    musCam.disconnect();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    musCam.connectDev();
                    break;
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int id, int type, byte[] data) {
            // Bind chain order: 945 sends the time, 1543 sets the password, 819 asks for the type,
            // 1665 asks for device info, and 817 saves the device.
            L.i(tag, "add step 4");
            MyCamera camera_ = (MyCamera) camera;
            boolean isSuccess = true;
            switch (type) {
                case 945:
                    L.i(tag, "BindStep1 -- Set Timezone OK");
                    L.i(tag, "BindStep2 -- Set time...");
                    setDeviceTime(camera);
                    break;

                case 1543:
                    L.i(tag, "BindStep2 -- Set time OK");
                    String pwd = Utils.toDecrypt(camera_.getViewPassword());
                    // A decrypted password of "admin", in any case, is replaced by a generated
                    // one; the set request carries the old plain value and the new encrypted
                    // value.
                    if (pwd.equalsIgnoreCase("admin")) {
                        String p = Utils.createPassword();
                        L.i(tag, "BindStep3 -- Set Password...");
                        encryptedPassword = Utils.toEncrypt(p);
                        camera_.sendIOCtrl(0, 818, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq
                                .parseContent(Utils.toDecrypt(camera_.getViewPassword()), encryptedPassword));
                    } else {
                        L.i(tag, "BindStep3 -- Set Password Not Need, Skip");
                        // The stored password is kept and the 819 step runs directly through a
                        // recursive call, skipping the set-password round trip.
                        encryptedPassword = camera_.getViewPassword();
                        // 直接进入下一步
                        receiveIOCtrlData(camera, id, 819, data);
                    }
                    break;

                case 819:
                    L.i(tag, "BindStep3 -- Set Password OK");
                    L.i(tag, "BindStep4 -- Get Device Type...");
                    requestDeviceType(camera);
                    break;

                case 1665:
                    L.i(tag, "BindStep4 -- Get Device Type OK");
                    // Fewer than 4 bytes fails the add; otherwise a little-endian int at offset 0
                    // becomes the vendor string.
                    if (data == null || data.length < 4) {
                        if (addListen != null) {
                            addListen.addDevice(false);
                        }
                        return;
                    }
                    int devTypeFlag = Packet.byteArrayToInt_Little(data, 0);
                    camera_.setDeviceVendor(String.valueOf(devTypeFlag));
                    Log.i(tag, "BindStep4 -- devTypeFlag: " + devTypeFlag);
                    L.i(tag, "BindStep5 -- Get Device Model...");
                    requestDeviceInfo(camera);
                    break;

                case 817:
                    L.i(tag, "BindStep5 -- Judge Device Version");
                    // At least 36 bytes are needed: the model is in bytes 0–15 and a version int
                    // is in bytes 32–35. Versions starting with "51." or "61." fail the add.
                    if (data == null || data.length < 36) {
                        if (addListen != null) {
                            addListen.addDevice(false);
                        }
                        return;
                    }

                    String version = Utils.getVersion(Packet.byteArrayToInt_Little(data, 32));
                    if (!TextUtils.isEmpty(version) && (version.startsWith("51.") || version.startsWith("61."))) {
                        // 不支持该版本的设备
                        if (addListen != null) {
                            addListen.addDevice(false);
                        }
                        return;
                    }

                    L.i(tag, "BindStep5 -- Get Device Model OK");

                    byte[] model = new byte[16];
                    System.arraycopy(data, 0, model, 0, 16);

                    String str = Utils.getStringByBytes(model);
                    Log.i(tag, "BindStep5 -- DeviceModel: " + str);
                    if (!TextUtils.isEmpty(str)) {
                        camera_.setDeviceModel(str);
                    }

                    // Only devices with type flag 4 stay connected after binding.
                    if (camera_.getDevTypeFlag() != 4) {
                        camera_.stop(0);
                        camera_.disconnect();
                    }
                    // The password stored is either the newly generated one or the one already
                    // held.
                    camera_.setViewPassword(encryptedPassword);
                    camera_.cleanAuth(context);
                    // If the UID is already in the database, the list entry gets the new account
                    // and password. If it has no list entry, the row is deleted and the add is
                    // reported as failed.
                    if (mDBDAO.queryIsExistForUid(camera_.getUID())) {
                        MyCamera c = getDeviceByUidFromList(camera_.getUID());
                        L.i(tag, "BindStep c: " + c + " ,myCamera: " + camera_);
                        if (c != null) {
                            c.setViewAccount(camera_.getViewAccount());
                            c.setViewPassword(camera_.getViewPassword());
                            mDBDAO.update(c);
                        } else {
                            mDBDAO.delete(camera_);
                            if (cameras.contains(camera_))
                                cameras.remove(camera_);
                            isSuccess = false;
                        }
                        L.i(tag, "BindStep6 -- Update database");
                    } else {
                        // A new device is appended at index size + 1 and added to the list only if
                        // it is not already there.
                        camera_.setDeviceIndex(cameras.size() + 1);
                        mDBDAO.add(camera_);
                        if (!cameras.contains(camera_)) {
                            cameras.add(camera_);
                        }
                        L.i(tag, "BindStep6 -- Add database");
                    }

                    if (addListen != null) {
                        addListen.addDevice(isSuccess);
                    }

                    // Unregistered only after the result has been reported to the add listener.
                    camera_.unregisterIOTCListener(delegate);
                    break;
                case 1539:
                    camera.unregisterIOTCListener(delegate);
                    if (shareListen != null) {
                        // The token is the reply text prefixed with the UID and "_", e.g. UID U
                        // and text T give "U_T". It is AES-encrypted and then Base64-encoded
                        // without line breaks.
                        String shareToken = new String(data);
                        shareToken = camera_.getUID() + "_" + shareToken;
                        shareToken = Base64.encodeToString(EncryptUtils.EncryptAES(shareToken.getBytes()), Base64.NO_WRAP);
                        shareListen.shareSuccess(shareToken);
                    }
                    break;

                case 1541:
                    camera.unregisterIOTCListener(delegate);
                    // Success needs at least 4 bytes whose little-endian int equals 1.
                    isSuccess = data != null && data.length >= 4 && Packet.byteArrayToInt_Little(data) == 1;
                    if (shareListen != null) {
                        shareListen.revokeShare(isSuccess);
                    }
                    break;
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            if (camera == null) {
                return;
            }
            MyCamera camera_ = (MyCamera) camera;
            L.i(tag, "receiveSessionInfo " + resultCode);
            switch (resultCode) {
                case 2:
                    // Session result 2 opens channel 0 with the stored account and password, which
                    // leads to receiveChannelInfo.
                    camera_.start(0, camera_.getViewAccount(), camera_.getViewPassword());
                    if (bindingCamera != null) {
                        L.i(tag, "add step 2:. Account = " + bindingCamera.getViewAccount());
                    } else {
                        L.i(tag, "add step 2: Account =" + camera_.getViewAccount());
                    }
                    break;
            }
        }
    }

    /**
     * Acts as a watchdog: message 24 delays message 23 by 21 seconds, and 23 rebuilds the
     * scheduler, so a restart happens only when no 24 arrives in time.
     */
    private class StateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 23:
                    if (scheduler != null) {
                        scheduler.shutdownNow();
                        scheduler = null;
                    }
                    Log.i(tag, "handleMessage: shutdown recheck");
                    startStateChecker();
                    break;
                case 24:
                    // Removing the pending 23 first keeps at most one restart queued.
                    stateHandler.removeMessages(23);
                    stateHandler.sendEmptyMessageDelayed(23, DEVICE_STATE_UPDATE_TIME + 1000);
                    break;
            }
        }
    }
}
