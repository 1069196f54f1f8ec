package com.peltanix.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nordavik.Library.callback.IShareDeviceListen;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.peltanix.ui.activity.battery.AddCamBatteryPairActivity;
import com.peltanix.utils.Constants;
import com.peltanix.utils.Util;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a camera, from the device list's add button through the add screens to the main screen with the new camera
 * in the list and online, on simulated cameras that are not stored yet.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {

    private static final String HOME_SSID = "JoyHome";
    private static final String HOME_PWD = "homepass1";

    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private ActivityController<YsxMainActivity> main;

    @Before
    public void setUp() {
        for (String uid : new String[]{TestApp.PTZ, TestApp.FIX, TestApp.BATTERY, TestApp.M301}) {
            SimulatedCamera.get(uid).factoryReset();
        }
        Application app = (Application) TestApp.context();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        homeWifi();
    }

    @After
    public void tearDown() {
        if (main != null) {
            opened.add(main);
        }
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        TestApp.stop();
    }

    // ---- the jobs ----

    @Test
    public void scannedUidAddsAPanTiltCameraOverTheSoundWave() throws Exception {
        AddCamScanQrActivity scan = openAddButton();
        assertTrue(((ZXingView) scan.findViewById(R.id.zx_view)).onPreviewFrame(qr(TestApp.PTZ)));

        AddCamSelectCamTypeActivity2 type = next(scan, AddCamSelectCamTypeActivity2.class);
        click(type, R.id.ly_pan_tilt_ip_cam);
        AddCamConfigResetActivity reset = next(type, AddCamConfigResetActivity.class);
        click(reset, R.id.btn_sure_listen_tone);
        AddCamConfigLedActivity led = next(reset, AddCamConfigLedActivity.class);
        click(led, R.id.btn_sure_yellow_led);
        AddCamSetWifiActivity wifi = next(led, AddCamSetWifiActivity.class);
        assertEquals(HOME_SSID, text(wifi, R.id.txt_wifi_name));
        ((EditText) wifi.findViewById(R.id.edit_password_input)).setText(HOME_PWD);
        click(wifi, R.id.btn_wifi_sure);

        AddCamSoundOrQRActivity sound = next(wifi, AddCamSoundOrQRActivity.class);
        sendSoundWave(sound);
        click(sound, R.id.btn_cam_connect_ok);

        AddCamWaitConnectActivity wait = next(sound, AddCamWaitConnectActivity.class);
        AddCamConnectStateActivity state = nextWhenStarted(wait, AddCamConnectStateActivity.class);
        assertEquals(state.getString(R.string.addcamera_binding_successful), text(state, R.id.txt_bind_hint));

        // The user names the camera on the result screen, which takes them back to the main screen.
        click(state, R.id.text_add_result);
        Dialog rename = ((DialogFragment) state.getFragmentManager().findFragmentByTag("DialogFragment")).getDialog();
        EditText name = (EditText) rename.findViewById(R.id.edit_content);
        assertEquals(state.getString(R.string.addcamera_cameratype2), name.getText().toString());
        name.setText("Porch");
        rename.findViewById(R.id.btn_positive).performClick();
        backToMain(state, TestApp.PTZ);
        assertListed(TestApp.PTZ, "Porch");
        assertEquals("admin", prefs("DEVICE_BIND_UID").getString(TestApp.PTZ, null));
        assertNotNull(prefs("DEV_UID_MAC").getString(TestApp.PTZ, null));
    }

    @Test
    public void highPixelCameraByHandIsFoundOnTheLanAfterTheSoundWave() throws Exception {
        prefs(Constants.FIRST_START_APP).edit().putInt(Constants.CLOUD_EVN, 1).commit();
        AddCamScanQrActivity scan = openAddButton();
        click(scan, R.id.text_hand_type);
        AddCamSelectCamTypeActivity2 type = next(scan, AddCamSelectCamTypeActivity2.class);
        click(type, R.id.ly_bullet_ip_cam_500w);

        DanAddCamSelectBindingTypeActivity2 binding = next(type, DanAddCamSelectBindingTypeActivity2.class);
        assertEquals(View.VISIBLE, binding.findViewById(R.id.ly_ap_direct_binding).getVisibility());
        click(binding, R.id.ly_wireless_binding);
        AddCamConfigResetActivity reset = next(binding, AddCamConfigResetActivity.class);
        click(reset, R.id.btn_sure_listen_tone);

        // The network is picked from the phone's scan list.
        AddCamSetWifiActivity wifi = next(reset, AddCamSetWifiActivity.class);
        click(wifi, R.id.ly_show_wifi_list);
        ListView networks = (ListView) shadowOf((Application) TestApp.context()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pop_wifi_list);
        assertEquals(2, networks.getAdapter().getCount());
        View neighbour = networks.getAdapter().getView(1, null, networks);
        assertEquals("Neighbour", ((TextView) neighbour.findViewById(R.id.text_network_ssid)).getText().toString());
        networks.performItemClick(neighbour, 1, 1);
        assertEquals("Neighbour", text(wifi, R.id.txt_wifi_name));
        ((EditText) wifi.findViewById(R.id.edit_password_input)).setText("neighbourpw");
        click(wifi, R.id.btn_wifi_sure);

        AddCamSoundOrQRActivity sound = next(wifi, AddCamSoundOrQRActivity.class);
        sendSoundWave(sound);
        click(sound, R.id.btn_cam_connect_ok);

        final AddCamLanSearchActivity lan = next(sound, AddCamLanSearchActivity.class);
        final ListView found = (ListView) lan.findViewById(R.id.lv);
        TestApp.until("the LAN search", new TestApp.Check() {
            @Override
            public boolean ok() {
                return found.getVisibility() == View.VISIBLE;
            }
        });
        int row = -1;
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            View view = found.getAdapter().getView(i, null, found);
            if (TestApp.M301.equals(((TextView) view.findViewById(R.id.uid)).getText().toString())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        found.performItemClick(found.getAdapter().getView(row, null, found), row, row);

        // Type 6 goes from the wait screen straight back to the main screen, after the post-bind commands.
        AddCamWaitConnectActivity wait = next(lan, AddCamWaitConnectActivity.class);
        waitForStart(wait);
        backToMain(wait, TestApp.M301);
        assertListed(TestApp.M301, wait.getString(R.string.addcamera_cameratype5));
        assertNotNull(prefs("DEV_UID_MAC").getString(TestApp.M301, null));
        // The cloud area reaches the camera once it is connected again after binding.
        TestApp.until("the cloud area on the camera", new TestApp.Check() {
            @Override
            public boolean ok() {
                return SimulatedCamera.get(TestApp.M301).cloudEnvironment() == 1;
            }
        });
    }

    @Test
    public void scannedBatteryCameraReadsTheWiFiFromAnOnScreenQrCode() throws Exception {
        AddCamScanQrActivity scan = openAddButton();
        assertTrue(((ZXingView) scan.findViewById(R.id.zx_view)).onPreviewFrame(qr(TestApp.BATTERY)));
        AddCamSelectCamTypeActivity2 type = next(scan, AddCamSelectCamTypeActivity2.class);
        click(type, R.id.ly_battery_ip_cam);

        AddCamConfigResetActivity reset = next(type, AddCamConfigResetActivity.class);
        assertEquals(View.GONE, reset.findViewById(R.id.btn_sure_listen_tone).getVisibility());
        click(reset, R.id.ly_wireless_binding);
        AddCamSelectBindingTypeActivity binding = next(reset, AddCamSelectBindingTypeActivity.class);
        assertEquals(View.GONE, binding.findViewById(R.id.ly_wired_binding).getVisibility());
        click(binding, R.id.ly_wireless_binding);

        AddCamSetWifiActivity wifi = next(binding, AddCamSetWifiActivity.class);
        ((EditText) wifi.findViewById(R.id.edit_password_input)).setText(HOME_PWD);
        click(wifi, R.id.btn_wifi_sure);

        // The phone shows the Wi-Fi as a QR code for the camera to read.
        final AddCamSoundOrQRActivity sound = next(wifi, AddCamSoundOrQRActivity.class);
        click(sound, R.id.txt_switch_qr_or_sound);
        TestApp.until("the Wi-Fi QR code", new TestApp.Check() {
            @Override
            public boolean ok() {
                return ((ImageView) sound.findViewById(R.id.img_qr_code)).getDrawable() instanceof BitmapDrawable;
            }
        });
        String shown = read(((BitmapDrawable) ((ImageView) sound.findViewById(R.id.img_qr_code)).getDrawable()).getBitmap());
        assertTrue(shown, shown.startsWith("00"));
        assertEquals("07" + HOME_SSID + "09" + HOME_PWD, new String(Base64.decode(shown.substring(2), Base64.DEFAULT)));
        click(sound, R.id.btn_cam_connect_ok);

        // A battery base station goes on to pairing its cameras; it is stored and online by then.
        AddCamWaitConnectActivity wait = next(sound, AddCamWaitConnectActivity.class);
        waitForStart(wait);
        Intent pairing = shadowOf(wait).getNextStartedActivity();
        assertEquals(AddCamBatteryPairActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals(TestApp.BATTERY, pairing.getStringExtra("cam_uid"));
        awaitOnline(TestApp.BATTERY);
    }

    @Test
    public void sharedCameraIsAddedFromTheScannedShareCode() throws Exception {
        String shareCode = shareFromOwnerPhone(TestApp.PTZ);
        AddCamScanQrActivity scan = openAddButton();
        assertTrue(((ZXingView) scan.findViewById(R.id.zx_view)).onPreviewFrame(qr(shareCode)));

        assertTrue(scan.isFinishing());
        backToMain(scan, TestApp.PTZ);
        assertListed(TestApp.PTZ, scan.getString(R.string.addcamera_camera));
        assertEquals("guest", DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.PTZ).getViewAccount());
        assertEquals("share", prefs("DEVICE_BIND_UID").getString(TestApp.PTZ, null));
    }

    @Test
    public void sharedCameraIsAddedFromAShareCodePickedInTheGallery() throws Exception {
        String shareCode = shareFromOwnerPhone(TestApp.FIX);
        File picture = new File(TestApp.context().getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            qr(shareCode).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final AddCamScanQrActivity scan = openAddButton();
        click(scan, R.id.img_get_qr_code);
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        waitForStart(scan);
        backToMain(scan, TestApp.FIX);
        assertListed(TestApp.FIX, scan.getString(R.string.addcamera_camera));
        assertEquals("guest", DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.FIX).getViewAccount());
    }

    // ---- the branches they rest on ----

    @Test
    public void scannedCodesAreRoutedByModelTagOrUid() throws Exception {
        ActivityController<AddCamScanQrActivity> controller = Robolectric.buildActivity(AddCamScanQrActivity.class,
                openAddButtonIntent()).setup();
        opened.add(controller);
        AddCamScanQrActivity scan = controller.get();
        String uid = TestApp.FIX;
        // code, next screen, camera type, three resolutions, no speaker
        Object[][] routes = {
                {uid + "_M301", DanAddCamSelectBindingTypeActivity2.class, 6, true, false},
                {uid + "_G208", DanAddCamSelectBindingTypeActivity2.class, 6, false, true},
                {uid + "_M212", DanAddCamSelectBindingTypeActivity2.class, 6, false, false},
                {uid + "_M101", AddCamConfigResetActivity.class, 1, false, false},
                {uid + "_S212", AddCamConfigResetActivity.class, 1, false, false},
                {uid + "_M103", DanAddCamSelectBindingTypeActivity2.class, 0, false, false},
                {uid, AddCamSelectCamTypeActivity2.class, null, false, false},
        };
        for (Object[] route : routes) {
            String code = (String) route[0];
            scanAgain(controller, code);
            Intent intent = shadowOf(scan).getNextStartedActivity();
            assertEquals(code, ((Class<?>) route[1]).getName(), intent.getComponent().getClassName());
            assertEquals(code, uid + "_admin", intent.getStringExtra("QR_RESULT"));
            if (route[2] != null) {
                assertEquals(code, route[2], BaseActivity.mCurDevType);
            }
            assertEquals(code, route[3], BaseActivity.isThreeResolution);
            assertEquals(code, route[4], BaseActivity.noSpeaker);
            assertTrue(code, BaseActivity.isFromQR);
        }

        // A code with "admin" but no model tag asks for the type; "_ysx" goes straight to binding.
        scanAgain(controller, uid + "_admin");
        assertEquals(AddCamSelectCamTypeActivity2.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        scanAgain(controller, uid + "_ysx");
        Intent bind = shadowOf(scan).getNextStartedActivity();
        assertEquals(AddCamWaitConnectActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(uid + "_ysx", bind.getStringExtra("QR_RESULT"));

        // Anything else is refused.
        scanAgain(controller, "ABC123");
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertEquals(scan.getString(R.string.addcamera_into_the_qr_code_information_is_wrong),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordAtBindFailsAfterTheTimeoutAndOffersARetry() throws Exception {
        // The camera was bound by someone else, who changed its password.
        SimulatedCamera.get(TestApp.M301).setPassword("owner-secret");
        AddCamScanQrActivity scan = openAddButton();
        assertTrue(((ZXingView) scan.findViewById(R.id.zx_view)).onPreviewFrame(qr(TestApp.M301 + "_M301")));
        DanAddCamSelectBindingTypeActivity2 binding = next(scan, DanAddCamSelectBindingTypeActivity2.class);
        click(binding, R.id.ly_wired_binding);
        AddCamConfigResetActivity reset = next(binding, AddCamConfigResetActivity.class);
        click(reset, R.id.btn_sure_listen_tone);
        AddCamWaitConnectActivity wait = next(reset, AddCamWaitConnectActivity.class);

        TestApp.idle(1500);
        assertNull(shadowOf(wait).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AddCamConnectStateActivity state = next(wait, AddCamConnectStateActivity.class);
        assertEquals(state.getString(R.string.addcamera_binding_failed), text(state, R.id.txt_bind_hint));
        assertEquals(View.VISIBLE, state.findViewById(R.id.btn_add_again).getVisibility());
        assertEquals(TestApp.M301, Util.getStringFromSharedPreferences(state, Constants.APP_BIND_FAIL_UID));
        assertNull(DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.M301));

        click(state, R.id.btn_add_again);
        Intent retry = shadowOf(state).getNextStartedActivity();
        assertEquals(AddCamSelectCamTypeActivity2.class.getName(), retry.getComponent().getClassName());
    }

    @Test
    public void bindTimesOutAfterSixtySecondsAndALateCameraIsNotAdded() throws Exception {
        SimulatedCamera.get(TestApp.FIX).setOnline(false);
        AddCamScanQrActivity scan = openAddButton();
        assertTrue(((ZXingView) scan.findViewById(R.id.zx_view)).onPreviewFrame(qr(TestApp.FIX + "_ysx")));
        AddCamWaitConnectActivity wait = next(scan, AddCamWaitConnectActivity.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(wait).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AddCamConnectStateActivity state = next(wait, AddCamConnectStateActivity.class);
        assertEquals(state.getString(R.string.addcamera_binding_failed), text(state, R.id.txt_bind_hint));

        // The bind was given up: the camera coming online later is not added.
        SimulatedCamera.get(TestApp.FIX).setOnline(true);
        TestApp.idle(1500);
        assertNull(DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.FIX));
        assertFalse(DeviceManager.getDeviceManager().isExistDevice(TestApp.FIX));
    }

    @Test
    public void aCancelledPermissionPromptKeepsTheBindingTypeScreen() throws Exception {
        shadowOf((Application) TestApp.context()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AddCamScanQrActivity scan = openAddButton();
        assertTrue(((ZXingView) scan.findViewById(R.id.zx_view)).onPreviewFrame(qr(TestApp.M301 + "_M301")));
        DanAddCamSelectBindingTypeActivity2 binding = next(scan, DanAddCamSelectBindingTypeActivity2.class);
        click(binding, R.id.ly_wireless_binding);
        assertEquals(0, shadowOf(binding).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(binding).getNextStartedActivity().getAction());
        // The prompt is interrupted: the system answers with empty arrays.
        binding.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(binding.isFinishing());
        assertNull(shadowOf(binding).getNextStartedActivity());
    }

    @Test
    public void aUidTypedInTheInputDialogGoesOnAsTheScannedUid() throws Exception {
        ActivityController<AddCamScanQrActivity> controller = Robolectric.buildActivity(AddCamScanQrActivity.class,
                openAddButtonIntent()).setup();
        opened.add(controller);
        AddCamScanQrActivity scan = controller.get();
        // An earlier scan of a camera without a speaker, which the user left with Back.
        scanAgain(controller, TestApp.FIX + "_G208");
        assertNotNull(shadowOf(scan).getNextStartedActivity());
        controller.pause().resume();

        click(scan, R.id.text_switch_type);
        Dialog input = ((DialogFragment) scan.getFragmentManager().findFragmentByTag("DialogFragment")).getDialog();
        ((EditText) input.findViewById(R.id.edit_content)).setText(TestApp.FIX.toLowerCase());
        input.findViewById(R.id.btn_positive).performClick();
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(AddCamSelectCamTypeActivity2.class.getName(), intent.getComponent().getClassName());
        assertEquals(TestApp.FIX + "_admin", intent.getStringExtra("QR_RESULT"));
        assertFalse(BaseActivity.noSpeaker);
    }

    // ---- helpers ----

    /** Starts the device layer with no camera stored and opens the main screen. */
    private void openMain() throws Exception {
        if (DeviceManager.getDeviceManager() == null) {
            TestApp.startWith();
        }
        // The phone has been up for a while (the main screen's first tab click passes the double-tap guard).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main = Robolectric.buildActivity(YsxMainActivity.class).setup();
    }

    /** The device list's add button opens the scan screen. */
    private AddCamScanQrActivity openAddButton() throws Exception {
        ActivityController<AddCamScanQrActivity> controller =
                Robolectric.buildActivity(AddCamScanQrActivity.class, openAddButtonIntent()).setup();
        opened.add(controller);
        return controller.get();
    }

    private Intent openAddButtonIntent() throws Exception {
        openMain();
        click(main.get(), R.id.img_add_camera);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddCamScanQrActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The scan screen comes back to the front and reads another code. */
    private static void scanAgain(ActivityController<AddCamScanQrActivity> controller, String code) throws Exception {
        controller.pause().resume();
        assertTrue(code, ((ZXingView) controller.get().findViewById(R.id.zx_view)).onPreviewFrame(qr(code)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera's owner (another phone; here the same device layer, which then forgets the camera) shares it and
     * gets the share code for the QR.
     */
    private static String shareFromOwnerPhone(String uid) throws Exception {
        DeviceManager owner = TestApp.startWith(uid);
        // The camera's first answers (model, then type) are in before the owner shares it.
        final MyCamera camera = owner.getDeviceByUidFromList(uid);
        TestApp.until(uid + " described", new TestApp.Check() {
            @Override
            public boolean ok() {
                return !camera.getDeviceModel().isEmpty() && !"0".equals(camera.getDeviceVendor());
            }
        });
        final BlockingQueue<String> codes = new LinkedBlockingQueue<String>();
        owner.setShareDeviceListen(new IShareDeviceListen() {
            @Override
            public void shareSuccess(String shareToken) {
                codes.add(shareToken);
            }

            @Override
            public void revokeShare(boolean success) {
            }
        });
        assertTrue(owner.shareDev(0));
        String code = TestApp.take(codes, "share code");
        owner.setShareDeviceListen(null);
        owner.deleteDevice(uid);
        return code;
    }

    private void sendSoundWave(final AddCamSoundOrQRActivity sound) throws Exception {
        click(sound, R.id.img_send_sound);
        TestApp.until("the sound wave sent", new TestApp.Check() {
            @Override
            public boolean ok() {
                View connect = sound.findViewById(R.id.btn_cam_connect_ok);
                return connect.getVisibility() == View.VISIBLE && connect.isEnabled();
            }
        });
    }

    /** Opens the screen the given one started last, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private <T extends Activity> T nextWhenStarted(Activity from, Class<T> type) throws Exception {
        waitForStart(from);
        return next(from, type);
    }

    private static void waitForStart(final Activity from) throws Exception {
        TestApp.until("a screen started from " + from.getClass().getSimpleName(), new TestApp.Check() {
            @Override
            public boolean ok() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
    }

    /** Delivers the intent that brings the main screen back (singleTask) to the running main screen. */
    private void backToMain(Activity from, String uid) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(YsxMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, from.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode);
        assertTrue(intent.getBooleanExtra("add_cam_flag", false));
        assertEquals(uid, intent.getStringExtra("cam_uid"));
        main.newIntent(intent);
    }

    /** Waits until the main screen's list shows the camera (alone) under this name and online. */
    private void assertListed(final String uid, final String name) throws Exception {
        final ListView list = (ListView) main.get().findViewById(R.id.lv_device);
        TestApp.until(uid + " listed and online", new TestApp.Check() {
            @Override
            public boolean ok() {
                if (list.getAdapter() == null || list.getAdapter().getCount() != 1) {
                    return false;
                }
                View row = list.getAdapter().getView(0, null, list);
                return name.equals(((TextView) row.findViewById(R.id.txt_cam_name)).getText().toString())
                        && main.get().getString(R.string.list_online).equals(
                        ((TextView) row.findViewById(R.id.txt_line_state)).getText().toString());
            }
        });
        assertEquals(uid, DeviceManager.getDeviceManager().getDevices().get(0).getUID());
    }

    private static void awaitOnline(final String uid) throws Exception {
        TestApp.until(uid + " online", new TestApp.Check() {
            @Override
            public boolean ok() {
                MyCamera camera = DeviceManager.getDeviceManager().getDeviceByUidFromList(uid);
                return camera != null && camera.getCameraStatus() == MyCamera.CAMERA_STATUS_ONLINE;
            }
        });
        assertTrue(DeviceManager.getDeviceManager().isExistDevice(uid));
    }

    private static SharedPreferences prefs(String name) {
        return TestApp.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Taps a view past BaseActivity's 500 ms double-tap guard. */
    private static void click(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View view = screen.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A camera frame (or picture) showing a QR code with this text. */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                pixels[y * 240 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 240, 0, 0, 240, 240);
        return bitmap;
    }

    /** The text of the QR code shown in this picture, as the camera reads it. */
    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** The phone is on the home Wi-Fi (WPA2), with a second network in range. */
    private static void homeWifi() {
        Context context = TestApp.context();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME_SSID);
        shadowOf(info).setRssi(-50);
        shadowOf(wifiManager).setConnectionInfo(info);
        List<ScanResult> results = new ArrayList<ScanResult>();
        results.add(ShadowScanResult.newInstance(HOME_SSID, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        results.add(ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 2462));
        shadowOf(wifiManager).setScanResults(results);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
