package com.peltanix.ui.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordavik.Library.model.CrossLineInfo;
import com.nordavik.Library.model.DevBasicInfo;
import com.pl.wheelview.WheelView;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.fromDeviceList;
import static com.peltanix.ui.activity.Screens.inWindows;
import static com.peltanix.ui.activity.Screens.mainScreen;
import static com.peltanix.ui.activity.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The leave-home alarm settings: arming, schedule, region, sensitivity, alert voice and the crossing line. */
@RunWith(RobolectricTestRunner.class)
public class LeaveHomeModeTest {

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

    private static SetCamLeaveHomeModeActivity leaveHome() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        shown(hub.findViewById(R.id.some_func_layout));
        click(hub.findViewById(R.id.ly_leave_home_mode));
        SetCamLeaveHomeModeActivity screen = open(hub, SetCamLeaveHomeModeActivity.class);
        shown(screen.findViewById(R.id.ly_set_time));
        shown(screen.findViewById(R.id.ly_set_region));
        shown(screen.findViewById(R.id.ly_push_sensitive));
        return screen;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void armingIsSetOnTheCamera() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        assertFalse(((ToggleButton) screen.findViewById(R.id.toggle_btn_leave_home_mode)).isChecked());
        click(screen.findViewById(R.id.toggle_btn_leave_home_mode));
        TestApp.idle(300);
        assertEquals(screen.getString(R.string.setting_set_success), Screens.toast());
        assertTrue(Screens.ask(TestApp.PTZ, 0, 0).devPush);
    }

    @Test
    public void armingTheCameraRefusesIsUndone() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        SimulatedCamera.get(TestApp.PTZ).setRefusing(true);
        ToggleButton arming = (ToggleButton) screen.findViewById(R.id.toggle_btn_leave_home_mode);
        click(arming);
        TestApp.idle(300);
        assertFalse(arming.isChecked());
        SimulatedCamera.get(TestApp.PTZ).setRefusing(false);
        assertFalse(Screens.ask(TestApp.PTZ, 0, 0).devPush);
    }

    @Test
    public void scheduleIsPickedOnTheWheelsAndSetOnTheCamera() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        assertEquals(screen.getString(R.string.setting_leave_all_day), text(screen.getWindow().getDecorView(), R.id.txt_set_time));
        click(screen.findViewById(R.id.ly_set_time));
        ((WheelView) inWindows(R.id.wv_start_time)).setDefault(8);
        ((WheelView) inWindows(R.id.wv_end_time)).setDefault(18);
        click(inWindows(R.id.btn_time_sure));
        TestApp.idle(300);
        assertEquals("08:00-18:00", text(screen.getWindow().getDecorView(), R.id.txt_set_time));
        int[] hours = Screens.ask(TestApp.PTZ, 40, 14).mDtime;
        assertEquals(8, hours[0]);
        assertEquals(18, hours[1]);
    }

    @Test
    public void regionIsPickedOnTheGridAndSetOnTheCamera() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        assertEquals(screen.getString(R.string.setting_no_area), text(screen.getWindow().getDecorView(), R.id.txt_set_region));
        click(screen.findViewById(R.id.ly_set_region));
        GridView grid = (GridView) inWindows(R.id.gv_set_region);
        assertEquals(12, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        click(inWindows(R.id.btn_region_sure));
        TestApp.idle(300);
        assertEquals("1、3", text(screen.getWindow().getDecorView(), R.id.txt_set_region));
        assertEquals(5, Screens.ask(TestApp.PTZ, 40, 13).mDRegionFlag);
    }

    @Test
    public void sensitivityIsSetOnTheCamera() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        Screens.drag((SeekBar) screen.findViewById(R.id.seekbar_push_sensitive), 95);
        TestApp.idle(300);
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.seekbar_push_sensitive)).getProgress());
        assertEquals(4, Screens.ask(TestApp.PTZ, 32, 32).sensitivity);
    }

    @Test
    public void alertVoiceIsSetOnTheCamera() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        shown(screen.findViewById(R.id.ly_alert_voice_prompt));
        ToggleButton voice = (ToggleButton) screen.findViewById(R.id.toggle_alert_voice_prompt);
        assertTrue(voice.isChecked());
        click(voice);
        TestApp.idle(300);
        assertEquals(0, Screens.ask(TestApp.PTZ, 40, 38).alertPromptEnable);
    }

    @Test
    public void alertVoiceTheCameraRefusesIsUndone() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        shown(screen.findViewById(R.id.ly_alert_voice_prompt));
        ToggleButton voice = (ToggleButton) screen.findViewById(R.id.toggle_alert_voice_prompt);
        click(voice);
        TestApp.idle(300);
        SimulatedCamera.get(TestApp.PTZ).setRefusing(true);
        click(voice);
        TestApp.idle(300);
        assertFalse(voice.isChecked());
        assertEquals(screen.getString(R.string.setting_set_fail), Screens.toast());
        SimulatedCamera.get(TestApp.PTZ).setRefusing(false);
        assertEquals(0, Screens.ask(TestApp.PTZ, 40, 38).alertPromptEnable);
    }

    @Test
    public void crossingLineIsDrawnAndSetOnTheCamera() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        shown(screen.findViewById(R.id.ly_cross_line));
        assertEquals(View.GONE, screen.findViewById(R.id.ly_cross_line_desc).getVisibility());
        click(screen.findViewById(R.id.toggle_cross_line));
        shown(screen.findViewById(R.id.ly_cross_line_desc));
        assertTrue(Screens.ask(TestApp.PTZ, 54, 54).crossLineEnable);

        click(screen.findViewById(R.id.text_cross_line_desc));
        GridView grid = (GridView) inWindows(R.id.grid_cross_line);
        assertEquals(9, grid.getAdapter().getCount());
        View sure = inWindows(R.id.btn_sure_cross_line);
        assertFalse(sure.isEnabled());
        // a vertical line through the middle: top centre to bottom centre
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 7, 7);
        assertTrue(sure.isEnabled());
        click(sure);
        TestApp.idle(300);
        DevBasicInfo camera = Screens.ask(TestApp.PTZ, 56, 56);
        assertEquals(1, camera.crossLineList.size());
        CrossLineInfo line = camera.crossLineList.get(0);
        assertEquals(319, line.getStartX());
        assertEquals(0, line.getStartY());
        assertEquals(319, line.getEndX());
        assertEquals(359, line.getEndY());
    }

    @Test
    public void aSecondTapOnTheDrawnLineKeepsItForTheConfirm() throws Exception {
        SetCamLeaveHomeModeActivity screen = leaveHome();
        shown(screen.findViewById(R.id.ly_cross_line));
        click(screen.findViewById(R.id.toggle_cross_line));
        shown(screen.findViewById(R.id.ly_cross_line_desc));
        click(screen.findViewById(R.id.text_cross_line_desc));
        GridView grid = (GridView) inWindows(R.id.grid_cross_line);
        // a horizontal line through the middle, then its start cell tapped again
        grid.performItemClick(null, 3, 3);
        grid.performItemClick(null, 5, 5);
        grid.performItemClick(null, 3, 3);
        View sure = inWindows(R.id.btn_sure_cross_line);
        assertTrue(sure.isEnabled());
        click(sure);
        TestApp.idle(300);
        CrossLineInfo line = Screens.ask(TestApp.PTZ, 56, 56).crossLineList.get(0);
        assertEquals(0, line.getStartX());
        assertEquals(179, line.getStartY());
        assertEquals(639, line.getEndX());
        assertEquals(179, line.getEndY());
    }
}
