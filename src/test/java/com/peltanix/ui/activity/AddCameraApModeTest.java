package com.peltanix.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import com.nordavik.Library.manager.ApModePreManager;
import com.peltanix.ui.activity.apmode.AddCameraConnectApActivity;
import com.peltanix.ui.activity.apmode.AddCameraConnectM301ApActivity;
import com.peltanix.ui.activity.apmode.PreviewActivity;
import com.peltanix.ui.activity.apmode.SetWifiApModeActivity;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.peltanix.ui.activity.AddCameraSteps.click;
import static com.peltanix.ui.activity.AddCameraSteps.next;
import static com.peltanix.ui.activity.AddCameraSteps.phoneOnMobile;
import static com.peltanix.ui.activity.AddCameraSteps.phoneOnWifi;
import static org.robolectric.Shadows.shadowOf;

/**
 * AP mode: the Wi-Fi screen hands the home Wi-Fi on, the phone joins the camera's hotspot, the
 * camera is found by LAN search and takes the home Wi-Fi, and the phone goes back to the home Wi-Fi to bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraApModeTest {

    private static final String[] ALL = {TestApp.PTZ, TestApp.FIX, TestApp.BATTERY, TestApp.M301, TestApp.DUAL_LIGHT};

    private final AddCameraSteps steps = new AddCameraSteps();

    @Before
    public void setUp() throws Exception {
        TestApp.startWith();
        AddCameraSteps.hotspotOnThisMachine();
    }

    @After
    public void tearDown() {
        steps.closeAll();
        if (ApModePreManager.getApModePreManager() != null) {
            ApModePreManager.getApModePreManager().releaseManager();
        }
        for (String uid : ALL) {
            SimulatedCamera.get(uid).factoryReset();
        }
        AddCameraSteps.clearHotspot();
        TestApp.stop();
    }

    @Test
    public void batteryCameraTakesTheHomeWifiOnItsHotspotAndGoesToTheBind() throws Exception {
        SimulatedCamera camera = SimulatedCamera.get(TestApp.BATTERY);
        camera.startAp();
        phoneOnWifi("JoyOffice");
        // As the camera-type and binding-type screens leave them: a battery camera, AP binding.
        BaseActivity.mCurDevType = 4;
        BaseActivity.mBindType = 1;

        Activity connect = steps.open(enterHomeWifi("office2024"));
        assertEquals(AddCameraConnectApActivity.class, connect.getClass());
        phoneOnWifi("Ysx-888888A1B2");
        TestApp.until("the phone's connection to the camera's hotspot", new TestApp.Check() {
            @Override
            public boolean ok() {
                return camera.apConnections() == 1;
            }
        });

        click(connect.findViewById(R.id.btn_net_connect_next));
        Intent found = next(connect);
        assertEquals(SetWifiApModeActivity.class.getName(), found.getComponent().getClassName());
        assertEquals(TestApp.BATTERY, found.getStringExtra("cam_uid"));

        Activity setWifi = steps.open(found);
        TestApp.until("the camera taking the home Wi-Fi", new TestApp.Check() {
            @Override
            public boolean ok() {
                return "JoyOffice".equals(camera.wifiSsid());
            }
        });
        // The camera leaves its hotspot; the app then joins the home Wi-Fi again.
        WifiManager wifi = (WifiManager) TestApp.context().getSystemService(Context.WIFI_SERVICE);
        TestApp.until("the app rejoining the home Wi-Fi", new TestApp.Check() {
            @Override
            public boolean ok() {
                phoneOnMobile();
                for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                    if ("\"JoyOffice\"".equals(config.SSID) && "\"office2024\"".equals(config.preSharedKey)) {
                        return true;
                    }
                }
                return false;
            }
        });
        phoneOnWifi("JoyOffice");

        click(setWifi.findViewById(R.id.btn_next));
        Intent bind = next(setWifi);
        assertEquals(AddCamWaitConnectActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(TestApp.BATTERY + "_admin", bind.getStringExtra("QR_RESULT"));
    }

    @Test
    public void m301CameraGoesThroughThePreviewBeforeTakingTheWifi() throws Exception {
        SimulatedCamera camera = SimulatedCamera.get(TestApp.M301);
        camera.startAp();
        phoneOnWifi("JoyOffice");
        BaseActivity.mCurDevType = 6;
        BaseActivity.mBindType = 1;

        Activity connect = steps.open(enterHomeWifi("office2024"));
        assertEquals(AddCameraConnectM301ApActivity.class, connect.getClass());
        // Type 6 cameras name their hotspot YSX_IPC_; the other prefix is refused.
        phoneOnWifi("Ysx-888888A1B2");
        click(connect.findViewById(R.id.btn_net_connect_next));
        assertEquals(TestApp.context().getString(R.string.addcamera_ap_connect_ap_first), ShadowToast.getTextOfLatestToast());
        phoneOnWifi("YSX_IPC_5F00");

        click(connect.findViewById(R.id.btn_net_connect_next));
        Intent found = next(connect);
        assertEquals(PreviewActivity.class.getName(), found.getComponent().getClassName());
        assertEquals(TestApp.M301, found.getStringExtra("cam_uid"));

        Activity preview = steps.open(found);
        View previewNext = preview.findViewById(R.id.btn_next);
        TestApp.until("the camera link", new TestApp.Check() {
            @Override
            public boolean ok() {
                return previewNext.isEnabled();
            }
        });
        click(previewNext);
        Intent setWifiIntent = next(preview);
        assertEquals(SetWifiApModeActivity.class.getName(), setWifiIntent.getComponent().getClassName());

        steps.open(setWifiIntent);
        TestApp.until("the camera taking the home Wi-Fi", new TestApp.Check() {
            @Override
            public boolean ok() {
                return "JoyOffice".equals(camera.wifiSsid());
            }
        });
    }

    @Test
    public void noCameraAnsweringTheSearchKeepsTheScreen() throws Exception {
        for (String uid : ALL) {
            SimulatedCamera.get(uid).setOnline(false);
        }
        Activity connect = openConnectScreen();
        click(connect.findViewById(R.id.btn_net_connect_next));
        View wait = connect.findViewById(R.id.text_wait_search_device);
        assertEquals(View.VISIBLE, wait.getVisibility());
        TestApp.until("the search giving up", new TestApp.Check() {
            @Override
            public boolean ok() {
                wakeSearch();
                return wait.getVisibility() == View.GONE;
            }
        });
        assertEquals(TestApp.context().getString(R.string.addcamera_ap_search_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void twoCamerasAnsweringTheSearchKeepTheScreen() throws Exception {
        SimulatedCamera.get(TestApp.BATTERY).setOnline(false);
        SimulatedCamera.get(TestApp.M301).setOnline(false);
        Activity connect = openConnectScreen();
        click(connect.findViewById(R.id.btn_net_connect_next));
        View wait = connect.findViewById(R.id.text_wait_search_device);
        TestApp.until("the search", new TestApp.Check() {
            @Override
            public boolean ok() {
                return wait.getVisibility() == View.GONE;
            }
        });
        assertEquals(TestApp.context().getString(R.string.addcamera_ap_search_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    /** The AP connect screen for a battery camera, the phone already on a camera hotspot. */
    private Activity openConnectScreen() throws Exception {
        phoneOnWifi("JoyOffice");
        BaseActivity.mCurDevType = 4;
        BaseActivity.mBindType = 1;
        Activity connect = steps.open(enterHomeWifi("office2024"));
        phoneOnWifi("Ysx-888888A1B2");
        TestApp.idle(100);
        return connect;
    }

    /** The Wi-Fi screen shows the phone's Wi-Fi; the user types its password and goes on. */
    private Intent enterHomeWifi(String password) throws Exception {
        Activity setWifi = steps.open(new Intent(TestApp.context(), AddCamSetWifiActivity.class));
        ((EditText) setWifi.findViewById(R.id.edit_password_input)).setText(password);
        click(setWifi.findViewById(R.id.btn_wifi_sure));
        return next(setWifi);
    }

    /** The search sleeps 2 s between its five tries; waking it spares the test those 10 s. */
    private static void wakeSearch() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if ("searchLanCameraUid".equals(frame.getMethodName())) {
                    thread.interrupt();
                }
            }
        }
    }
}
