package com.nordavik.Library.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordavik.Library.callback.IAddDeviceListen;
import com.nordavik.Library.callback.IShareDeviceListen;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.model.EventMsg;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.model.SDRecordInfo;
import com.nordavik.Library.util.QRUtils;
import com.nordavik.Library.util.Utils;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device layer as the screens drive it (DeviceManager, ControlManager, SDRecordManager,
 * MessageManager, ApModePreManager), against the simulated cameras of the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {

    private static final String PTZ = "JLSIMPTZ000000000001";
    private static final String FIX = "JLSIMFIX000000000002";
    private static final String PHONE_ZONE = "GMT+05:30";

    private Context context;
    private TimeZone savedZone;
    private final List<MyCamera> extraCameras = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(PHONE_ZONE));
        SimulatedCamera.get(PTZ).factoryReset();
        SimulatedCamera.get(FIX).factoryReset();
    }

    @After
    public void tearDown() {
        for (MyCamera camera : extraCameras) {
            camera.disConnectDev();
        }
        if (ControlManager.getControlManager() != null) {
            ControlManager.getControlManager().releaseManager();
        }
        if (DeviceManager.getDeviceManager() != null) {
            DeviceManager.getDeviceManager().release();
        }
        TimeZone.setDefault(savedZone);
    }

    // ---- binding and starting ----

    @Test
    public void bindByHostSetsUpTheCameraAndStoresIt() throws Exception {
        DeviceManager dm = DeviceManager.initService(context);
        final BlockingQueue<Boolean> added = new LinkedBlockingQueue<>();
        dm.setAddDeviceListen(new IAddDeviceListen() {
            @Override
            public void addDevice(boolean success) {
                added.add(success);
            }
        });
        assertTrue(dm.addDevByHost("Hall", FIX, "admin"));
        assertTrue(take(added, "bind result"));

        MyCamera stored = new DeviceInfoDao(context).queryForUid(FIX);
        assertEquals("Hall", stored.getDeviceName());
        assertEquals("admin", stored.getViewAccount());
        assertEquals("JL-F2", stored.getDeviceModel());
        assertEquals("2", stored.getDeviceVendor());
        // The factory password was replaced by a generated one (818), which is what is stored.
        String password = Utils.toDecrypt(stored.getViewPassword());
        assertEquals(8, password.length());
        assertNotEquals("admin", password);

        // The wait screen then starts the camera: it logs in with the new password, and its
        // settings carry the phone's time zone that the bind gave it (944).
        dm.initDevByUid(FIX);
        final MyCamera camera = dm.getDeviceByUidFromList(FIX);
        awaitOnline(camera);
        await("time zone from 1631", new Check() {
            @Override
            public boolean ok() {
                return PHONE_ZONE.equals(camera.getTimeZone());
            }
        });
    }

    @Test
    public void bindKeepsAPasswordTheUserAlreadySet() throws Exception {
        SimulatedCamera.get(FIX).setPassword(Utils.toEncrypt("s3cret!"));
        DeviceManager dm = DeviceManager.initService(context);
        final BlockingQueue<Boolean> added = new LinkedBlockingQueue<>();
        dm.setAddDeviceListen(new IAddDeviceListen() {
            @Override
            public void addDevice(boolean success) {
                added.add(success);
            }
        });
        dm.addDevByHost("Hall", FIX, "s3cret!");
        assertTrue(take(added, "bind result"));
        assertEquals(Utils.toEncrypt("s3cret!"), new DeviceInfoDao(context).queryForUid(FIX).getViewPassword());
    }

    @Test
    public void bindingAStoredCameraAgainRefreshesItsPassword() throws Exception {
        storeCamera("Hall", FIX, "old-password", 1);
        DeviceManager dm = DeviceManager.initService(context);
        final BlockingQueue<Boolean> added = new LinkedBlockingQueue<>();
        dm.setAddDeviceListen(new IAddDeviceListen() {
            @Override
            public void addDevice(boolean success) {
                added.add(success);
            }
        });
        // After a reset the camera has its factory password again, and the user binds it anew.
        dm.addDevByHost("Hall again", FIX, "admin");
        assertTrue(take(added, "bind result"));

        assertEquals(1, dm.getDevices().size());
        MyCamera listed = dm.getDeviceByUidFromList(FIX);
        List<MyCamera> stored = new DeviceInfoDao(context).queryAll();
        assertEquals(1, stored.size());
        assertEquals(listed.getViewPassword(), stored.get(0).getViewPassword());
        assertEquals(8, Utils.toDecrypt(listed.getViewPassword()).length());
        assertEquals("Hall", stored.get(0).getDeviceName());
    }

    @Test
    public void startConnectsTheStoredCamerasInTheirOrder() throws Exception {
        storeCamera("Porch", PTZ, "admin", 2);
        storeCamera("Yard", FIX, "admin", 1);
        DeviceManager dm = DeviceManager.initService(context);

        List<MyCamera> cameras = dm.getDevices();
        assertEquals(2, cameras.size());
        assertEquals(FIX, cameras.get(0).getUID());
        assertEquals(PTZ, cameras.get(1).getUID());
        awaitOnline(cameras.get(0));
        awaitOnline(cameras.get(1));
        assertTrue(cameras.get(1).isOnLine());
        // The device info reply (817) is written back to the database.
        await("firmware stored", new Check() {
            @Override
            public boolean ok() {
                return "11.3.1.18".equals(new DeviceInfoDao(context).queryForUid(PTZ).getDeviceVersion());
            }
        });
    }

    @Test
    public void aWrongPasswordOrAnOfflineCameraShowsItsState() throws Exception {
        storeCamera("Porch", PTZ, "not-the-password", 1);
        storeCamera("Yard", FIX, "admin", 2);
        SimulatedCamera.get(FIX).setOnline(false);
        DeviceManager dm = DeviceManager.initService(context);

        MyCamera porch = dm.getDeviceByUidFromList(PTZ);
        awaitStatus(porch, MyCamera.CAMERA_STATUS_PWD_ERR);
        assertFalse(porch.isOnLine());
        assertTrue(dm.camPwdError(PTZ));

        MyCamera yard = dm.getDeviceByUidFromList(FIX);
        awaitStatus(yard, MyCamera.CAMERA_STATUS_OFFLINE);
        assertFalse(yard.isOnLine());
        assertFalse(dm.camPwdError(FIX));
    }

    // ---- sharing ----

    @Test
    public void shareTokenLetsAGuestInUntilRevoked() throws Exception {
        storeCamera("Porch", PTZ, "admin", 1);
        DeviceManager dm = DeviceManager.initService(context);
        awaitOnline(dm.getDevices().get(0));
        final BlockingQueue<String> tokens = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> revoked = new LinkedBlockingQueue<>();
        dm.setShareDeviceListen(new IShareDeviceListen() {
            @Override
            public void shareSuccess(String shareToken) {
                tokens.add(shareToken);
            }

            @Override
            public void revokeShare(boolean success) {
                revoked.add(success);
            }
        });

        assertTrue(dm.shareDev(0));
        String plain = QRUtils.decodeBase64(take(tokens, "share token"));
        assertTrue(plain, plain.startsWith(PTZ + "_"));
        String hostShareId = plain.substring(PTZ.length() + 1);
        assertFalse(hostShareId.isEmpty());

        // A guest phone builds the camera as addDevByShare does and logs in with the share id.
        awaitOnline(startGuest(hostShareId));

        assertTrue(dm.revokeShare(0));
        assertTrue(take(revoked, "revoke result"));
        awaitStatus(startGuest(hostShareId), MyCamera.CAMERA_STATUS_PWD_ERR);
    }

    // ---- settings ----

    @Test
    public void volumeIsSetOnTheCameraAndReadBack() throws Exception {
        storeCamera("Porch", PTZ, "admin", 1);
        DeviceManager dm = DeviceManager.initService(context);
        awaitOnline(dm.getDevices().get(0));
        ControlManager control = new ControlManager(PTZ, context);
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        control.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int type, boolean result) {
                results.add(type + ":" + result);
            }

            @Override
            public void setDevice(int type, boolean result, FuncFlagBean.FuncFlag funcFlag) {
                results.add(type + ":" + result);
            }
        });

        assertTrue(control.controlFunction(ControlManager.FLAG_DEV_VOLUME, 35L));
        takeResult(results, ControlManager.FLAG_DEV_VOLUME);
        // The settings screen reads everything back from the camera (1630).
        control.controlFunction(ControlManager.FLAG_DEV_INFO);
        takeResult(results, ControlManager.FLAG_DEV_INFO);
        assertEquals(35, control.prepareDevice().voiceNum);
        assertTrue(control.prepareDevice().volumeEnable);
    }

    @Test
    public void renamingACameraIsStored() throws Exception {
        storeCamera("Porch", PTZ, "admin", 1);
        // Online first: the start-up replies (1631, 817) write the camera back to the table too.
        awaitOnline(DeviceManager.initService(context).getDevices().get(0));
        ControlManager control = new ControlManager(PTZ, context);
        assertTrue(control.controlFunction(ControlManager.FLAG_DEV_NAME_ALTER, "Garage"));
        assertEquals("Garage", new DeviceInfoDao(context).queryForUid(PTZ).getDeviceName());
        assertEquals("Garage", DeviceManager.getDeviceManager().getDeviceNameWithUID(PTZ));
    }

    // ---- SD card ----

    @Test
    public void sdRecordListOfADayIsOneEntryPerMinuteInCameraTime() throws Exception {
        long day = 1709596800000L; // 2024-03-05 00:00 GMT; the camera keeps GMT+00:00
        SimulatedCamera sim = SimulatedCamera.get(PTZ);
        sim.clearRecords();
        sim.addRecord((day - 3600000L) / 1000, 20);        // the day before, 23:00
        sim.addRecord((day + 8 * 3600000L) / 1000, 3);     // 08:00 .. 08:02
        sim.addRecord((day + 21 * 3600000L + 30 * 60000L) / 1000, 2); // 21:30 .. 21:31

        storeCamera("Porch", PTZ, "admin", 1);
        DeviceManager dm = DeviceManager.initService(context);
        awaitOnline(dm.getDevices().get(0));
        RecordingHandler handler = new RecordingHandler();
        SDRecordManager sd = new SDRecordManager(PTZ, handler, context, false);
        List<SDRecordInfo> records = new ArrayList<>();
        sd.getRecordList(records, day, day + 86400000L - 1, 18);
        handler.await(65561);

        assertEquals(5, records.size());
        assertEquals("2024-03-05 08:00:00", records.get(0).getmTimeName());
        assertEquals(day + 8 * 3600000L + 60000L, records.get(1).getmTimeStamp());
        assertEquals("2024-03-05 08:02:00", records.get(2).getmTimeName());
        assertEquals("2024-03-05 21:31:00", records.get(4).getmTimeName());
        assertEquals("2024-03-05", records.get(4).getmDate());
        sd.unInitRecordManager();
    }

    @Test
    public void sdRecordListReportsAMissingCardAndAnEmptyCard() throws Exception {
        storeCamera("Porch", PTZ, "admin", 1);
        DeviceManager dm = DeviceManager.initService(context);
        awaitOnline(dm.getDevices().get(0));
        RecordingHandler handler = new RecordingHandler();
        SDRecordManager sd = new SDRecordManager(PTZ, handler, context, false);
        long now = System.currentTimeMillis();

        SimulatedCamera.get(PTZ).setSdCard(false);
        sd.getRecordList(new ArrayList<SDRecordInfo>(), now - 86400000L, now, 18);
        handler.await(65568);

        SimulatedCamera.get(PTZ).setSdCard(true);
        SimulatedCamera.get(PTZ).clearRecords();
        sd.getRecordList(new ArrayList<SDRecordInfo>(), now - 86400000L, now, 18);
        handler.await(65560);
        sd.unInitRecordManager();
    }

    // ---- event messages ----

    @Test
    public void messagesOfACameraComeNewestFirstAndCanBeDeleted() {
        MessageManager messages = new MessageManager(context);
        messages.insertMessage(new EventMsg(PTZ, 214, "motion", "999999999"));
        messages.insertMessage(new EventMsg(PTZ, 214, "motion CH1", "1700000300"));
        messages.insertMessage(new EventMsg(PTZ, 1, "sound", "1700000200"));
        messages.insertMessage(new EventMsg(FIX, 214, "other", "1700000400"));

        List<EventMsg> list = messages.queryMessagesByUid(PTZ);
        assertEquals(3, list.size());
        assertEquals("1700000300", list.get(0).getmEventTime());
        assertEquals("1700000200", list.get(1).getmEventTime());
        assertEquals("999999999", list.get(2).getmEventTime());

        messages.deleteMessage(list.get(0));
        assertEquals(2, messages.queryMessagesByUid(PTZ).size());
        messages.deleteMessagesByUid(PTZ);
        assertTrue(messages.queryMessagesByUid(PTZ).isEmpty());
        assertEquals(1, messages.queryMessagesByUid(FIX).size());
    }

    // ---- AP mode ----

    @Test
    public void apModeHandsTheHomeWiFiToTheCamera() throws Exception {
        ApModePreManager ap = new ApModePreManager(FIX, new Handler(Looper.getMainLooper()));
        assertSame(ap, ApModePreManager.getApModePreManager());
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ap.setSetDeviceListener(new ApModePreManager.ISetDeviceListener() {
            @Override
            public void setDevice(int flag, boolean state) {
                events.add(flag + ":" + state);
            }
        });
        assertEquals("1:true", take(events, "camera connected"));
        assertTrue(ap.controlFunction(2, "JoyOffice".getBytes(), "office2024".getBytes(), (byte) 1, (byte) 9));
        assertEquals("2:true", take(events, "Wi-Fi accepted"));
        ap.releaseManager();
        assertNull(ApModePreManager.getApModePreManager());
    }

    // ---- helpers ----

    private void storeCamera(String name, String uid, String password, int index) {
        MyCamera camera = new MyCamera(name, uid, true, password);
        camera.setDeviceIndex(index);
        assertEquals(1, new DeviceInfoDao(context).add(camera));
    }

    private MyCamera startGuest(String hostShareId) {
        MyCamera guest = new MyCamera("Guest", PTZ, false, hostShareId);
        extraCameras.add(guest);
        guest.startDevice(new MyCamera.ICamreaRespListen() {
            @Override
            public void receiveData(MyCamera camera, int msgId) {
            }
        });
        return guest;
    }

    private interface Check {
        boolean ok();
    }

    /** Polls for up to 5 s, running the main looper in between. */
    private static void await(String what, Check check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void awaitStatus(final MyCamera camera, final int status) throws InterruptedException {
        await(camera.getUID() + " status " + status, new Check() {
            @Override
            public boolean ok() {
                return camera.getCameraStatus() == status;
            }
        });
    }

    /**
     * Online, and the start-up replies are in (1665 filled the device-type flag), so a listener
     * registered now (share, settings) no longer sees them.
     */
    private static void awaitOnline(final MyCamera camera) throws InterruptedException {
        awaitStatus(camera, MyCamera.CAMERA_STATUS_ONLINE);
        await(camera.getUID() + " device type", new Check() {
            @Override
            public boolean ok() {
                String vendor = camera.getDeviceVendor();
                return vendor != null && !vendor.isEmpty() && !vendor.equals("0");
            }
        });
    }

    private static <T> T take(BlockingQueue<T> queue, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        T value;
        while ((value = queue.poll(20, TimeUnit.MILLISECONDS)) == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }

    /** Skips the other replies until the one of this type, which must report success. */
    private static void takeResult(BlockingQueue<String> results, int type) throws InterruptedException {
        String result;
        do {
            result = take(results, "result of " + type);
        } while (!result.startsWith(type + ":"));
        assertEquals(type + ":true", result);
    }

    /** Collects the message codes a manager sends to its screen. */
    private static class RecordingHandler extends Handler {
        final List<Integer> whats = Collections.synchronizedList(new ArrayList<Integer>());

        RecordingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
        }

        void await(final int what) throws InterruptedException {
            DeviceLayerTest.await("message " + what, new Check() {
                @Override
                public boolean ok() {
                    return whats.contains(what);
                }
            });
        }
    }
}
