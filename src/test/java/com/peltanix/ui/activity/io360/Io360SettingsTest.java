package com.peltanix.ui.activity.io360;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.nordavik.Library.model.DevBasicInfo;
import com.peltanix.ui.activity.Screens;
import com.peltanix.ui.activity.SetCamInfraredActivity;
import com.peltanix.ui.activity.SetCamLeaveHomeModeActivity;
import com.peltanix.ui.activity.SetCamPasswordActivity;
import com.pl.wheelview.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.inWindows;
import static com.peltanix.ui.activity.Screens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens nothing in the app opens (the 360-camera screens, the camera password screen): they work when
 * an intent opens them (camera index 0 of the device list).
 */
@RunWith(RobolectricTestRunner.class)
public class Io360SettingsTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static <T extends android.app.Activity> T byIntent(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = new Intent(TestApp.context(), type).putExtra("index", 0);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void shown(final View view) throws Exception {
        TestApp.until("view shown", new TestApp.Check() {
            @Override
            public boolean ok() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void hubShowsTheModulesTheCameraReportsAndOpensThem() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetCamActivity_IO360 hub = byIntent(SetCamActivity_IO360.class);
        shown(hub.findViewById(R.id.some_func_layout));
        shown(hub.findViewById(R.id.ly_network_set));
        shown(hub.findViewById(R.id.ly_storage_set));
        click(hub.findViewById(R.id.ly_leave_home_mode));
        open(hub, SetCamLeaveHomeModeActivity.class);
        click(hub.findViewById(R.id.ly_screen_set));
        open(hub, SetVideoAndVoiceActivity_IO360.class);
    }

    @Test
    public void videoAndVoiceSetsTheCamera() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetVideoAndVoiceActivity_IO360 screen = byIntent(SetVideoAndVoiceActivity_IO360.class);
        click(screen.findViewById(R.id.toggle_btn_rotate));
        click(screen.findViewById(R.id.toggle_btn_cam_voice_prompt));
        click(screen.findViewById(R.id.toggle_btn_cam_cue_light));
        click(screen.findViewById(R.id.toggle_btn_move_track));
        TestApp.idle(300);
        DevBasicInfo camera = Screens.ask(TestApp.PTZ, 0, 21);
        assertTrue(camera.rotate);
        assertEquals(false, camera.voicePrompt);
        assertEquals(false, camera.light);
        assertEquals(1, camera.moveTrack);
        click(screen.findViewById(R.id.ly_infrared_mode_set));
        open(screen, SetCamInfraredActivity.class);
    }

    @Test
    public void timerSwitchSetsDaysAndHoursOnTheCamera() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        // the screen shows the timer the camera reported before it opened
        Screens.ask(TestApp.PTZ, 33, 33);
        TimerSwitchActivity_IO360 timer = byIntent(TimerSwitchActivity_IO360.class);
        assertEquals(View.GONE, timer.findViewById(R.id.ly_show_hide_func).getVisibility());
        click(timer.findViewById(R.id.toggle_timer_switch));
        assertEquals(View.VISIBLE, timer.findViewById(R.id.ly_show_hide_func).getVisibility());

        GridView days = (GridView) timer.findViewById(R.id.grid_timer_switch);
        assertEquals(7, days.getAdapter().getCount());
        assertEquals(timer.getString(R.string.my_monday),
                ((Button) days.getAdapter().getView(0, null, days).findViewById(R.id.btn_week_day)).getText().toString());
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 4, 4);
        assertTrue(days.getAdapter().getView(4, null, days).findViewById(R.id.btn_week_day).isSelected());

        click(timer.findViewById(R.id.ly_time_close));
        ((WheelView) inWindows(R.id.wv_start_time)).setDefault(22);
        ((WheelView) inWindows(R.id.wv_end_time)).setDefault(6);
        click(inWindows(R.id.btn_time_sure));
        assertEquals("22:00-06:00", ((TextView) timer.findViewById(R.id.text_close_time)).getText().toString());

        click(timer.findViewById(R.id.txt_save));
        TestApp.idle(300);
        assertTrue(timer.isFinishing());
        // switch on, Monday and Friday: bits 0, 1 and 5
        assertArrayEquals(new int[]{35, 22 * 60, 6 * 60}, Screens.ask(TestApp.PTZ, 33, 33).times);
    }

    @Test
    public void timerSwitchWithoutADayIsNotSent() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        Screens.ask(TestApp.PTZ, 33, 33);
        TimerSwitchActivity_IO360 timer = byIntent(TimerSwitchActivity_IO360.class);
        click(timer.findViewById(R.id.toggle_timer_switch));
        click(timer.findViewById(R.id.ly_time_close));
        ((WheelView) inWindows(R.id.wv_start_time)).setDefault(8);
        click(inWindows(R.id.btn_time_sure));
        click(timer.findViewById(R.id.txt_save));
        TestApp.idle(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(new int[]{0, 0, 1440}, Screens.ask(TestApp.PTZ, 33, 33).times);
    }

    @Test
    public void passwordScreenOpensByAnIntentAndCloses() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetCamPasswordActivity password = byIntent(SetCamPasswordActivity.class);
        click(password.findViewById(R.id.img_title_back));
        assertTrue(password.isFinishing());
    }
}
