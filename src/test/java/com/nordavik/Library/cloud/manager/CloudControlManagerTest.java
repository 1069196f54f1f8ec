package com.nordavik.Library.cloud.manager;

import android.content.Context;
import android.os.Looper;

import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudControlManagerTest {

    private static final String UID = "JLSIMFIX000000000002";

    @After
    public void tearDown() {
        DeviceManager.getDeviceManager().release();
    }

    /** The bind and live screens tell the camera its cloud area; a camera whose link is down gets it once it reconnects. */
    @Test
    public void cameraTakesTheCloudAreaAndRefreshOnceConnected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimulatedCamera.get(UID).factoryReset();
        MyCamera stored = new MyCamera("Hall", UID, true, "admin");
        new DeviceInfoDao(context).add(stored);
        DeviceManager dm = DeviceManager.initService(context);
        MyCamera camera = dm.getDeviceByUidFromList(UID);
        long deadline = System.currentTimeMillis() + 5000;
        while (camera.getCameraStatus() != MyCamera.CAMERA_STATUS_ONLINE) {
            if (System.currentTimeMillis() > deadline) fail("camera did not come online");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        CloudControlManager.IDeviceCloudConfig listener = new CloudControlManager.IDeviceCloudConfig() {
            @Override
            public void onSetCloudConfigListener(int event) {
                events.add(event);
            }
        };
        CloudControlManager manager = new CloudControlManager(UID, context, listener);
        manager.setCloudDeviceState(1);
        assertEquals(0, take(events));
        manager.letDeviceUpdateCloudInfo();
        assertEquals(0, take(events));

        assertEquals(1, SimulatedCamera.get(UID).cloudEnvironment());

        camera.disConnectDev();
        manager.setCloudDeviceState(0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        camera.connectDev();
        assertEquals(0, take(events));
        assertEquals(0, SimulatedCamera.get(UID).cloudEnvironment());
    }

    private static int take(LinkedBlockingQueue<Integer> queue) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        Integer value;
        while ((value = queue.poll(20, TimeUnit.MILLISECONDS)) == null) {
            if (System.currentTimeMillis() > deadline) fail("no answer from the camera");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }
}
