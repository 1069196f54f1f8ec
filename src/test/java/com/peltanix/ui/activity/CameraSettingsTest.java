package com.peltanix.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.tutk.TPNS.AppConfig;

import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.StandInServer;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.fromDeviceList;
import static com.peltanix.ui.activity.Screens.mainScreen;
import static com.peltanix.ui.activity.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera settings hub and its screens against the simulated cameras: each change goes to the camera and is read
 * back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static void visible(final View view) throws Exception {
        TestApp.until("view shown", new TestApp.Check() {
            @Override
            public boolean ok() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void hubShowsTheModulesTheCameraReports() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        visible(hub.findViewById(R.id.some_func_layout));
        visible(hub.findViewById(R.id.ly_light_set));
        visible(hub.findViewById(R.id.ly_smart_set));
        visible(hub.findViewById(R.id.ly_network_set));
        visible(hub.findViewById(R.id.ly_storage_set));
    }

    @Test
    public void basicTurnsTheCameraOff() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        click(hub.findViewById(R.id.ly_basic_set));
        SetBasicActivity basic = open(hub, SetBasicActivity.class);
        click(basic.findViewById(R.id.toggle_btn_cam));
        TestApp.idle(500);
        assertFalse(Screens.ask(TestApp.PTZ, 0, 0).devStatu);
    }

    @Test
    public void settingsTabOpensTheHubOfTheChosenCamera() throws Exception {
        TestApp.startWith(TestApp.PTZ, TestApp.BATTERY);
        YsxMainActivity main = mainScreen();
        click(main.findViewById(R.id.txt_set));
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("SET");
        click(settings.getView().findViewById(R.id.ly_cam_set));
        SetSelectCamActivity select = open(main, SetSelectCamActivity.class);
        ListView cameras = (ListView) select.findViewById(R.id.lv_cam_select);
        TestApp.idle(1100);
        cameras.performItemClick(cameras.getChildAt(1), 1, 1);
        SetCamActivity hub = open(select, SetCamActivity.class);
        visible(hub.findViewById(R.id.some_func_layout));
        // a battery base station: no light, smart, screen or leave-home modules
        TestApp.idle(300);
        assertEquals(View.GONE, hub.findViewById(R.id.ly_light_set).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.ly_screen_set).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.ly_leave_home_mode).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ly_voice_set).getVisibility());
    }

    private SetBasicActivity basic(String uid, int row) throws Exception {
        SetCamActivity hub = fromDeviceList(mainScreen(), row, R.id.ly_cam_set, SetCamActivity.class);
        visible(hub.findViewById(R.id.some_func_layout));
        click(hub.findViewById(R.id.ly_basic_set));
        return open(hub, SetBasicActivity.class);
    }

    @Test
    public void basicSetsTheCameraClockToThePhoneTime() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SimulatedCamera camera = SimulatedCamera.get(TestApp.PTZ);
        ControlManager other = new ControlManager(TestApp.PTZ, TestApp.context());
        other.controlFunction(10, System.currentTimeMillis() - 3 * 3600000L);
        TestApp.idle(200);
        other.releaseManager();
        assertTrue(Math.abs(camera.clock() - System.currentTimeMillis()) > 3600000L);
        SetBasicActivity basic = basic(TestApp.PTZ, 0);
        click(basic.findViewById(R.id.ly_cam_timezone));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        TestApp.idle(300);
        assertTrue(Math.abs(camera.clock() - System.currentTimeMillis()) < 2000L);
    }

    @Test
    public void basicPinsTheCameraToTheTopOfTheList() throws Exception {
        TestApp.startWith(TestApp.PTZ, TestApp.FIX);
        SetBasicActivity basic = basic(TestApp.FIX, 1);
        click(basic.findViewById(R.id.ly_to_top));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        TestApp.idle(100);
        assertEquals(YsxMainActivity.class.getName(), shadowOf(basic).getNextStartedActivity().getComponent().getClassName());
        DeviceInfoDao stored = new DeviceInfoDao(TestApp.context());
        assertEquals(1, stored.queryForUid(TestApp.FIX).getDeviceIndex());
        assertEquals(2, stored.queryForUid(TestApp.PTZ).getDeviceIndex());
    }

    @Test
    public void basicShowsAndCopiesTheDevicePassword() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        int flavour = AppConfig.APP_CUSTOM_VERSION;
        AppConfig.APP_CUSTOM_VERSION = 1;
        try {
            SetBasicActivity basic = basic(TestApp.PTZ, 0);
            TextView password = (TextView) basic.findViewById(R.id.text_device_password);
            assertEquals(View.VISIBLE, basic.findViewById(R.id.ly_device_password).getVisibility());
            assertTrue(password.getText().length() > 0);
            assertNotEquals(TestApp.PTZ, password.getText().toString());
            password.performLongClick();
            click(Screens.inWindows(R.id.text_copy));
            ClipboardManager clipboard = (ClipboardManager) basic.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(password.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            AppConfig.APP_CUSTOM_VERSION = flavour;
        }
    }

    @Test
    public void nameIsStoredAndTheCameraPushIsRenamed() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        // the phone is on a network: the main screen starts push when it hears so
        TestApp.context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SetBasicActivity basic = basic(TestApp.PTZ, 0);
        click(basic.findViewById(R.id.ly_cam_name));
        Intent asked = shadowOf(basic).getNextStartedActivity();
        SetCamNameActivity name = org.robolectric.Robolectric.buildActivity(SetCamNameActivity.class, asked).setup().get();
        ((EditText) name.findViewById(R.id.edit_name_input)).setText("  Porch  ");
        click(name.findViewById(R.id.txt_save));
        assertTrue(name.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        assertEquals("Porch", new DeviceInfoDao(TestApp.context()).queryForUid(TestApp.PTZ).getDeviceName());
        shadowOf(basic).receiveResult(asked, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        TestApp.until("push alias renamed", new TestApp.Check() {
            @Override
            public boolean ok() {
                for (Map.Entry<String, String> mapping : StandInServer.pushMappings().entrySet()) {
                    if (mapping.getKey().endsWith("/" + TestApp.PTZ) && mapping.getValue().equals("Porch")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void nameMustBeOneToTwentyCharacters() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetBasicActivity basic = basic(TestApp.PTZ, 0);
        click(basic.findViewById(R.id.ly_cam_name));
        SetCamNameActivity name = open(basic, SetCamNameActivity.class);
        EditText input = (EditText) name.findViewById(R.id.edit_name_input);
        input.setText("   ");
        click(name.findViewById(R.id.txt_save));
        input.setText("abcdefghijklmnopqrstu");
        click(name.findViewById(R.id.txt_save));
        assertFalse(name.isFinishing());
        assertEquals("Cam1", new DeviceInfoDao(TestApp.context()).queryForUid(TestApp.PTZ).getDeviceName());
    }

    private SetCamActivity hub() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        visible(hub.findViewById(R.id.ly_light_set));
        return hub;
    }

    @Test
    public void voiceSetsMicrophonePromptAndVolume() throws Exception {
        SetCamActivity hub = hub();
        click(hub.findViewById(R.id.ly_voice_set));
        SetVoiceActivity voice = open(hub, SetVoiceActivity.class);
        click(voice.findViewById(R.id.toggle_btn_cam_microphone));
        click(voice.findViewById(R.id.toggle_btn_cam_voice_prompt));
        Screens.drag((SeekBar) voice.findViewById(R.id.seekbar_cam_voice), 25);
        TestApp.idle(300);
        DevBasicInfo camera = Screens.ask(TestApp.PTZ, 0, 0);
        assertFalse(camera.micStatu);
        assertFalse(camera.voicePrompt);
        assertTrue(String.valueOf(camera.voiceNum), camera.voiceNum >= 20 && camera.voiceNum <= 30);
    }

    @Test
    public void lightSetsTheCueLightAndTheNightVisionMode() throws Exception {
        SetCamActivity hub = hub();
        click(hub.findViewById(R.id.ly_light_set));
        SetLightActivity light = open(hub, SetLightActivity.class);
        click(light.findViewById(R.id.toggle_btn_cam_cue_light));
        click(light.findViewById(R.id.ly_infrared_mode_set));
        SetCamInfraredActivity infrared = open(light, SetCamInfraredActivity.class);
        click(infrared.findViewById(R.id.radio_btn_open_infrared));
        TestApp.idle(300);
        DevBasicInfo camera = Screens.ask(TestApp.PTZ, 0, 0);
        assertFalse(camera.light);
        assertEquals(2, camera.infraredMode);
    }

    @Test
    public void nightVisionModeTheCameraRefusesIsNotKept() throws Exception {
        SetCamActivity hub = hub();
        SimulatedCamera.get(TestApp.PTZ).setRefusing(true);
        click(hub.findViewById(R.id.ly_light_set));
        SetLightActivity light = open(hub, SetLightActivity.class);
        click(light.findViewById(R.id.ly_infrared_mode_set));
        SetCamInfraredActivity infrared = open(light, SetCamInfraredActivity.class);
        RadioButton open = (RadioButton) infrared.findViewById(R.id.radio_btn_open_infrared);
        click(open);
        TestApp.idle(300);
        assertFalse(open.isChecked());
        assertTrue(((RadioButton) infrared.findViewById(R.id.radio_btn_auto_infrared)).isChecked());
        SimulatedCamera.get(TestApp.PTZ).setRefusing(false);
        assertEquals(0, Screens.ask(TestApp.PTZ, 0, 0).infraredMode);
    }

    @Test
    public void screenSetsFlipAndAutomaticBitrate() throws Exception {
        SetCamActivity hub = hub();
        click(hub.findViewById(R.id.ly_screen_set));
        SetScreenActivity screen = open(hub, SetScreenActivity.class);
        visible(screen.findViewById(R.id.ly_auto_resolution));
        click(screen.findViewById(R.id.toggle_btn_rotate));
        click(screen.findViewById(R.id.toggle_auto_bitrate));
        TestApp.idle(300);
        assertTrue(Screens.ask(TestApp.PTZ, 0, 0).rotate);
        assertEquals(0, Screens.ask(TestApp.PTZ, 53, 53).autoBitrate);
    }

    @Test
    public void smartSetsMotionTracking() throws Exception {
        SetCamActivity hub = hub();
        visible(hub.findViewById(R.id.ly_smart_set));
        click(hub.findViewById(R.id.ly_smart_set));
        SetSmartActivity smart = open(hub, SetSmartActivity.class);
        click(smart.findViewById(R.id.toggle_btn_move_track));
        TestApp.idle(300);
        assertEquals(1, Screens.ask(TestApp.PTZ, 0, 21).moveTrack);
    }

    @Test
    public void hubOfAnOfflineCameraHidesTheCameraModules() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SimulatedCamera.get(TestApp.PTZ).setOnline(false);
        TestApp.idle(300);
        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        TestApp.idle(500);
        assertEquals(View.GONE, hub.findViewById(R.id.some_func_layout).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ly_basic_set).getVisibility());
    }
}
