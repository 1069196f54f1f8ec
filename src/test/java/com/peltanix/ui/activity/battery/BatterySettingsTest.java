package com.peltanix.ui.activity.battery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordavik.Library.model.DevBasicInfo;
import com.peltanix.ui.activity.Screens;
import com.peltanix.ui.activity.SetCamInfraredActivity;
import com.peltanix.ui.activity.SetCamLeaveHomeModeActivity;
import com.peltanix.ui.activity.SetScreenActivity;
import com.peltanix.utils.BatteryUtil;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.fromDeviceList;
import static com.peltanix.ui.activity.Screens.inWindows;
import static com.peltanix.ui.activity.Screens.mainScreen;
import static com.peltanix.ui.activity.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings of one battery camera (a slot of the base station): its name, PIR sensitivity, the shared setting
 * screens for that slot, and deleting the slot.
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySettingsTest {

    private static final int SLOT = 1;

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static void shown(final View view) throws Exception {
        TestApp.until("view shown", new TestApp.Check() {
            @Override
            public boolean ok() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Device list, live button of the base station, its battery camera list, and the settings of its first camera. */
    private static SetCamTxActivity txSettings() throws Exception {
        TestApp.startWith(TestApp.BATTERY);
        final BatteryListActivity list = fromDeviceList(mainScreen(), 0, R.id.img_live_video, BatteryListActivity.class);
        final ListView cameras = (ListView) list.findViewById(R.id.list_battery_dev);
        TestApp.until("battery camera listed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return cameras.getChildCount() > 1;
            }
        });
        click(cameras.getChildAt(0).findViewById(R.id.ly_cam_set));
        SetCamTxActivity tx = open(list, SetCamTxActivity.class);
        shown(tx.findViewById(R.id.ly_screen_set));
        return tx;
    }

    @Test
    public void settingsShowTheModulesOfTheBatteryCamera() throws Exception {
        SetCamTxActivity tx = txSettings();
        assertEquals(View.VISIBLE, tx.findViewById(R.id.ly_infrared_mode_set).getVisibility());
        assertEquals(View.VISIBLE, tx.findViewById(R.id.ly_leave_home_mode).getVisibility());
        assertEquals(View.VISIBLE, tx.findViewById(R.id.ly_cam_unbind).getVisibility());
        shown(tx.findViewById(R.id.ly_pir_mode));
        assertEquals(tx.getString(R.string.addcamera_battery_camera_tx) + SLOT,
                ((TextView) tx.findViewById(R.id.txt_cam_name)).getText().toString());
    }

    /** Deleting the camera goes back to the camera list already open (its launch mode brings that one back). */
    @Test
    public void deletingTheCameraReturnsToTheOpenList() throws Exception {
        final SetCamTxActivity tx = txSettings();
        int cameras = BatteryUtil.loadBatteryList(TestApp.context(), TestApp.BATTERY).size();
        click(tx.findViewById(R.id.ly_cam_unbind));
        click(inWindows(R.id.btn_sure_delete));
        TestApp.until("the return to the list", new TestApp.Check() {
            @Override
            public boolean ok() {
                return shadowOf(tx).peekNextStartedActivity() != null;
            }
        });
        Intent back = shadowOf(tx).getNextStartedActivity();
        assertEquals(BatteryListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, tx.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        assertEquals(cameras - 1, BatteryUtil.loadBatteryList(TestApp.context(), TestApp.BATTERY).size());
    }

    @Test
    public void nameIsStoredForTheSlot() throws Exception {
        SetCamTxActivity tx = txSettings();
        click(tx.findViewById(R.id.ly_cam_name));
        SetTxNameActivity name = open(tx, SetTxNameActivity.class);
        ((EditText) name.findViewById(R.id.edit_name_input)).setText("Garden");
        click(name.findViewById(R.id.txt_save));
        assertTrue(name.isFinishing());
        assertEquals("Garden", BatteryUtil.loadBatteryList(TestApp.context(), TestApp.BATTERY).get(0).getDevName());
        SetCamTxActivity again = Robolectric.buildActivity(SetCamTxActivity.class, tx.getIntent()).setup().get();
        assertEquals("Garden", ((TextView) again.findViewById(R.id.txt_cam_name)).getText().toString());
    }

    private static SetPirActivity pirSettings() throws Exception {
        SetCamTxActivity tx = txSettings();
        shown(tx.findViewById(R.id.ly_pir_mode));
        click(tx.findViewById(R.id.ly_pir_mode));
        return open(tx, SetPirActivity.class);
    }

    @Test
    public void pirSensitivityIsSetOnTheSlot() throws Exception {
        SetPirActivity pir = pirSettings();
        Screens.drag((SeekBar) pir.findViewById(R.id.seekbar_pir_sensitive), 95);
        TestApp.idle(300);
        assertEquals(pir.getString(R.string.setting_set_success), Screens.toast());
        assertEquals(4, Screens.ask(TestApp.BATTERY, 0, SLOT, 32).sensitivity);
    }

    @Test
    public void pirSliderTouchedInPlaceSetsTheLevelItShows() throws Exception {
        SetPirActivity pir = pirSettings();
        SeekBar bar = (SeekBar) pir.findViewById(R.id.seekbar_pir_sensitive);
        Screens.drag(bar, bar.getProgress());
        TestApp.idle(300);
        assertEquals(1, Screens.ask(TestApp.BATTERY, 0, SLOT, 32).sensitivity);
    }

    @Test
    public void sharedScreensSetTheSlot() throws Exception {
        SetCamTxActivity tx = txSettings();
        click(tx.findViewById(R.id.ly_screen_set));
        SetScreenActivity screen = open(tx, SetScreenActivity.class);
        click(screen.findViewById(R.id.toggle_btn_rotate));
        TestApp.idle(300);
        screen.finish();

        click(tx.findViewById(R.id.ly_infrared_mode_set));
        SetCamInfraredActivity infrared = open(tx, SetCamInfraredActivity.class);
        assertEquals(View.GONE, infrared.findViewById(R.id.radio_btn_open_infrared).getVisibility());
        assertEquals(View.VISIBLE, infrared.findViewById(R.id.radio_btn_auto_infrared).getVisibility());
        infrared.finish();

        click(tx.findViewById(R.id.ly_leave_home_mode));
        SetCamLeaveHomeModeActivity leaveHome = open(tx, SetCamLeaveHomeModeActivity.class);
        click(leaveHome.findViewById(R.id.toggle_btn_leave_home_mode));
        TestApp.idle(300);

        DevBasicInfo camera = Screens.ask(TestApp.BATTERY, 0, SLOT, 0);
        assertEquals(SLOT, camera.batteryCamInfo.getiChannel());
        assertEquals(1, camera.batteryCamInfo.getCamRotate());
        assertEquals(1, camera.batteryCamInfo.getInOutDoor());
        // the station's own settings are untouched
        DevBasicInfo station = Screens.ask(TestApp.BATTERY, 0, 0, 0);
        assertEquals(0, station.batteryCamInfo.getCamRotate());
    }

    @Test
    public void deletingTheSlotUnpairsItAndReturnsToTheList() throws Exception {
        final SetCamTxActivity tx = txSettings();
        click(tx.findViewById(R.id.ly_cam_unbind));
        click(inWindows(R.id.btn_sure_delete));
        TestApp.until("battery list", new TestApp.Check() {
            @Override
            public boolean ok() {
                return org.robolectric.Shadows.shadowOf(tx).peekNextStartedActivity() != null;
            }
        });
        Intent next = org.robolectric.Shadows.shadowOf(tx).getNextStartedActivity();
        assertEquals(BatteryListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(BatteryUtil.loadBatteryList(TestApp.context(), TestApp.BATTERY).isEmpty());
        assertTrue(Screens.ask(TestApp.BATTERY, 30, 30).mBatteryList.isEmpty());
    }

    @Test
    public void aSlotTheStationRefusesToDeleteStays() throws Exception {
        SetCamTxActivity tx = txSettings();
        SimulatedCamera.get(TestApp.BATTERY).setRefusing(true);
        click(tx.findViewById(R.id.ly_cam_unbind));
        click(inWindows(R.id.btn_sure_delete));
        TestApp.idle(300);
        assertEquals(tx.getString(R.string.setting_unpair_the_tx_failed), Screens.toast());
        assertEquals(1, BatteryUtil.loadBatteryList(TestApp.context(), TestApp.BATTERY).size());
        SimulatedCamera.get(TestApp.BATTERY).setRefusing(false);
        assertEquals(1, Screens.ask(TestApp.BATTERY, 30, 30).mBatteryList.size());
    }

    @Test
    public void basicScreenOpenedByAnIntentShowsTheNameAndOpensTheNameScreen() throws Exception {
        TestApp.startWith(TestApp.BATTERY);
        BatteryUtil.getRealBatteryList(TestApp.context(), TestApp.BATTERY, java.util.Arrays.asList(SLOT), "Cam ");
        Intent intent = new Intent(TestApp.context(), SetTxBasicActivity.class)
                .putExtra("cam_uid", TestApp.BATTERY).putExtra("battery_cam_channel", SLOT);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        SetTxBasicActivity basic = Robolectric.buildActivity(SetTxBasicActivity.class, intent).setup().get();
        assertEquals("Cam " + SLOT, ((TextView) basic.findViewById(R.id.txt_cam_name)).getText().toString());
        assertEquals(View.GONE, basic.findViewById(R.id.ly_to_top).getVisibility());
        click(basic.findViewById(R.id.ly_cam_name));
        SetTxNameActivity name = open(basic, SetTxNameActivity.class);
        assertEquals("Cam " + SLOT, ((EditText) name.findViewById(R.id.edit_name_input)).getText().toString());
    }
}
