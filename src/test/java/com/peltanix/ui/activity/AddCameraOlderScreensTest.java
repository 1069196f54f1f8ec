package com.peltanix.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;

import com.nordavik.Library.manager.DeviceManager;
import com.peltanix.utils.Constants;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.AddCameraSteps.click;
import static com.peltanix.ui.activity.AddCameraSteps.next;
import static com.peltanix.ui.activity.AddCameraSteps.phoneOnWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older add screens that nothing opens (AddCamAddModeActivity and the chain behind it, AddCamPrepareActivity, the
 * two empty screens), and AP-direct reached through them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraOlderScreensTest {

    private final AddCameraSteps steps = new AddCameraSteps();

    @Before
    public void setUp() throws Exception {
        TestApp.startWith();
        AddCameraSteps.hotspotOnThisMachine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        steps.closeAll();
        for (String uid : new String[]{TestApp.PTZ, TestApp.FIX, TestApp.BATTERY, TestApp.M301}) {
            SimulatedCamera.get(uid).factoryReset();
        }
        AddCameraSteps.clearHotspot();
        TestApp.stop();
    }

    @Test
    public void apDirectFromTheAddModeScreenBindsTheCameraOnItsHotspot() throws Exception {
        final SimulatedCamera camera = SimulatedCamera.get(TestApp.M301);
        camera.startAp();
        phoneOnWifi("JoyHome");

        Activity addMode = steps.open(new Intent(TestApp.context(), AddCamAddModeActivity.class));
        click(addMode.findViewById(R.id.ly_add_new_cam));
        Activity camType = steps.open(next(addMode));
        assertEquals(AddCamSelectCamTypeActivity.class, camType.getClass());
        click(camType.findViewById(R.id.ly_bullet_ip_cam_500w));
        Activity bindType = steps.open(next(camType));
        assertEquals(DanAddCamSelectBindingTypeActivity2.class, bindType.getClass());
        View apDirect = bindType.findViewById(R.id.ly_ap_direct_binding);
        assertEquals(View.VISIBLE, apDirect.getVisibility());
        click(apDirect);
        Intent resetIntent = next(bindType);
        assertTrue(resetIntent.getBooleanExtra("start_danji_reset", false));

        @SuppressWarnings("unchecked")
        ActivityController<APConfigResetActivity> reset = (ActivityController<APConfigResetActivity>) steps.controller(resetIntent);
        click(reset.get().findViewById(R.id.btn_sure_ap_next));
        Dialog connectDialog = ShadowDialog.getLatestDialog();
        assertTrue(connectDialog.isShowing());
        click(connectDialog.findViewById(R.id.tv_dialog_confirm));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next(reset.get()).getAction());
        // In the Wi-Fi settings the user joins the camera's hotspot and comes back.
        reset.pause().stop();
        phoneOnWifi("YSX-888888C3D4");
        reset.restart().resume();

        final SharedPreferences apDirectWifi = TestApp.context().getSharedPreferences("AP_DIRECT_WIFI", Context.MODE_PRIVATE);
        TestApp.until("the camera bound", new TestApp.Check() {
            @Override
            public boolean ok() {
                return apDirectWifi.contains(TestApp.M301);
            }
        });
        assertEquals("YSX-888888C3D4", apDirectWifi.getString(TestApp.M301, null));
        assertNotNull(DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.M301));
        assertEquals(1, camera.apConnections());
        assertEquals("admin", TestApp.context().getSharedPreferences("DEVICE_BIND_UID", Context.MODE_PRIVATE)
                .getString(TestApp.M301, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent main = next(reset.get());
        assertEquals(YsxMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("add_cam_flag", false));
        assertEquals(TestApp.M301, main.getStringExtra("cam_uid"));
    }

    @Test
    public void apDirectFindingTwoCamerasBindsNone() throws Exception {
        // No camera in AP mode: the phone's network answers with every online camera.
        SimulatedCamera.get(TestApp.BATTERY).setOnline(false);
        SimulatedCamera.get(TestApp.M301).setOnline(false);
        phoneOnWifi("YSX-888888C3D4");
        Activity reset = openApDirect();
        TestApp.until("the search", new TestApp.Check() {
            @Override
            public boolean ok() {
                return TestApp.context().getString(R.string.addcamera_ap_search_device).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, DeviceManager.getDeviceManager().getDevices().size());
        assertNull(shadowOf(reset).getNextStartedActivity());
    }

    @Test
    public void apDirectBindFailingOffersTheResetGuide() throws Exception {
        SimulatedCamera camera = SimulatedCamera.get(TestApp.M301);
        camera.startAp();
        // A camera that was not reset keeps its owner's password; the factory login is refused.
        camera.setPassword("owner-pwd");
        phoneOnWifi("YSX-888888C3D4");
        Activity reset = openApDirect();
        // The bind waits 60 s for the camera, then the screen shows the failure 10 s later.
        TestApp.until("the failure", new TestApp.Check() {
            @Override
            public boolean ok() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        assertEquals(1, camera.apConnections());
        assertEquals(TestApp.M301, TestApp.context().getSharedPreferences("YSX_APP_PREFS", Context.MODE_PRIVATE)
                .getString(Constants.APP_BIND_FAIL_UID, null));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_more));
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        click(guide.getContentView().findViewById(R.id.img_guide_off));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm));
        assertEquals(YsxMainActivity.class.getName(), next(reset).getComponent().getClassName());
        assertNull(DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.M301));
    }

    /** AP-direct as the binding-type screen opens it, for an M301-class camera. */
    private Activity openApDirect() throws Exception {
        BaseActivity.mCurDevType = 6;
        BaseActivity.mBindType = 3;
        Intent intent = new Intent(TestApp.context(), APConfigResetActivity.class).putExtra("start_danji_reset", true);
        return steps.open(intent);
    }

    @Test
    public void addModeOpensTheShareScanAndPrepareGoesToTheReset() throws Exception {
        Activity addMode = steps.open(new Intent(TestApp.context(), AddCamAddModeActivity.class));
        click(addMode.findViewById(R.id.ly_add_friend_cam));
        assertEquals(AddCamScanQrActivity.class.getName(), next(addMode).getComponent().getClassName());
        assertTrue(BaseActivity.mIsShareDev);

        Activity prepare = steps.open(new Intent(TestApp.context(), AddCamPrepareActivity.class));
        click(prepare.findViewById(R.id.btn_prepare_next));
        assertEquals(AddCamConfigResetActivity.class.getName(), next(prepare).getComponent().getClassName());

        assertNotNull(steps.open(new Intent(TestApp.context(), AddCamDeviceSetPasswordActivity.class)));
        assertNotNull(steps.open(new Intent(TestApp.context(), AddCamGetDeviceUIDActivity.class)));
    }
}
