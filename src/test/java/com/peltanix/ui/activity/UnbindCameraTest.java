package com.peltanix.ui.activity;

import android.widget.TextView;

import com.nordavik.Library.callback.IShareDeviceListen;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.fromDeviceList;
import static com.peltanix.ui.activity.Screens.inWindows;
import static com.peltanix.ui.activity.Screens.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unbinding a camera from its settings hub: the cloud binding and the shares go, and the main screen comes back without it. */
@RunWith(RobolectricTestRunner.class)
public class UnbindCameraTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** A share code the camera hands out, as the share screen asks for it. */
    private static String shareCode(DeviceManager devices) throws Exception {
        final BlockingQueue<String> tokens = new LinkedBlockingQueue<String>();
        devices.setShareDeviceListen(new IShareDeviceListen() {
            @Override
            public void shareSuccess(String token) {
                tokens.add(token);
            }

            @Override
            public void revokeShare(boolean isSuccess) {
            }
        });
        devices.shareDev(0);
        String plain = com.nordavik.Library.util.QRUtils.decodeBase64(TestApp.take(tokens, "share token"));
        return plain.substring(plain.indexOf('_') + 1);
    }

    private static void backToMainScreen(final SetCamActivity hub) throws Exception {
        TestApp.until("main screen", new TestApp.Check() {
            @Override
            public boolean ok() {
                return shadowOf(hub).peekNextStartedActivity() != null;
            }
        });
        assertEquals(YsxMainActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unbindingRemovesCloudBindingSharesAndTheCamera() throws Exception {
        DeviceManager devices = TestApp.startWith(TestApp.PTZ);
        Screens.cloudLogin();
        Screens.bindToCloud(TestApp.PTZ);
        String guestCode = shareCode(devices);
        assertEquals(MyCamera.CAMERA_STATUS_ONLINE, Screens.guestLogin(TestApp.PTZ, guestCode));

        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        TestApp.idle(500);
        click(hub.findViewById(R.id.ly_cam_unbind));
        click(inWindows(R.id.btn_sure_delete));
        backToMainScreen(hub);

        assertTrue(Screens.cloudDevices().isEmpty());
        assertEquals(MyCamera.CAMERA_STATUS_PWD_ERR, Screens.guestLogin(TestApp.PTZ, guestCode));
        assertNull(devices.getDeviceByUidFromList(TestApp.PTZ));
        assertFalse(new DeviceInfoDao(TestApp.context()).queryIsExistForUid(TestApp.PTZ));
    }

    @Test
    public void anOfflineCameraIsUnboundOnTheSecondTap() throws Exception {
        DeviceManager devices = TestApp.startWith(TestApp.PTZ);
        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        TestApp.idle(500);
        SimulatedCamera.get(TestApp.PTZ).setOnline(false);
        TestApp.idle(300);
        click(hub.findViewById(R.id.ly_cam_unbind));
        click(inWindows(R.id.btn_sure_delete));
        assertEquals(hub.getString(R.string.setting_delete_offLine_notice),
                ((TextView) inWindows(R.id.text_dialog_content)).getText().toString());
        assertTrue(devices.getDeviceByUidFromList(TestApp.PTZ) != null);
        click(inWindows(R.id.btn_sure_delete));
        backToMainScreen(hub);
        assertNull(devices.getDeviceByUidFromList(TestApp.PTZ));
    }
}
