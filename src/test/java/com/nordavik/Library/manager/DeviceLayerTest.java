package com.nordavik.Library.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordavik.Library.callback.IAddDeviceListen;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.model.SDRecordInfo;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device layer as the screens drive it (DeviceManager, ControlManager, SDRecordManager), against
 * the simulated cameras of the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {

    private static final String PTZ = "JLSIMPTZ000000000001";
    private static final String FIX = "JLSIMFIX000000000002";
    private static final String PHONE_ZONE = "GMT+05:30";

    private Context context;
    private TimeZone savedZone;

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
    public void sdRecordManagerOfACameraNotInTheListTakesNoSnapshot() throws Exception {
        storeCamera("Porch", PTZ, "admin", 1);
        DeviceManager.initService(context);
        SDRecordManager sd = new SDRecordManager(FIX, new RecordingHandler(), context, false);
        assertFalse(sd.capture(context.getCacheDir() + "/snapshot.jpg"));
    }

    // ---- helpers ----

    private void storeCamera(String name, String uid, String password, int index) {
        MyCamera camera = new MyCamera(name, uid, true, password);
        camera.setDeviceIndex(index);
        assertEquals(1, new DeviceInfoDao(context).add(camera));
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
