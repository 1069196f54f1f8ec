package com.peltanix.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pl.wheelview.WheelView;
import com.peltanix.utils.PathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preset positions with their pictures, motion tracking and point cruise, from the live view of the simulated
 * pan-tilt camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetsAndCruiseTest {

    private ActivityController<MediaActivity> controller;
    private MediaActivity live;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The phone's shared storage: mounted, with room, at a path without "_" as on a phone (the preset names are
        // read from the first "_" of the picture's whole path).
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestApp.startWith(TestApp.PTZ);
    }

    @After
    public void tearDown() {
        if (controller != null && !live.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TestApp.stop();
    }

    private void openLive() throws Exception {
        Intent intent = TestApp.play(TestApp.PTZ);
        controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        live = controller.get();
        // The preset list comes with the camera's track settings; the mode tabs show once it is in.
        TestApp.until("presets loaded", new TestApp.Check() {
            @Override
            public boolean ok() {
                return live.findViewById(R.id.radio_group).getVisibility() == View.VISIBLE
                        && live.findViewById(R.id.pb_wait_video).getVisibility() == View.GONE;
            }
        });
    }

    private void closeLive() throws Exception {
        live.onBackPressed();
        controller.pause().stop().destroy();
        TestApp.idle(100);
    }

    private void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    private GridView grid() {
        return (GridView) live.findViewById(R.id.gv_location);
    }

    private void tapTile(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        GridView grid = grid();
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private String tileName(int position) {
        GridView grid = grid();
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.txt_location_name))
                .getText().toString();
    }

    private void addPreset(String name) throws Exception {
        tapTile(grid().getAdapter().getCount() - 1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertFalse(content.findViewById(R.id.btn_save_location).isEnabled());
        ((EditText) content.findViewById(R.id.edit_location_name)).setText(name);
        click(content.findViewById(R.id.btn_save_location));
        assertFalse(popup.isShowing());
        TestApp.until("preset saved", new TestApp.Check() {
            @Override
            public boolean ok() {
                return live.getString(R.string.list_save_point_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void presetsAreSavedWithTheirPicturesAndComeBackNextTime() throws Exception {
        openLive();
        click(live.findViewById(R.id.radio_btn_location));
        assertEquals(View.VISIBLE, live.findViewById(R.id.ly_location).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.rl_ctrl).getVisibility());
        assertEquals(1, grid().getAdapter().getCount());

        addPreset("Door");
        addPreset("Gate");
        assertEquals(3, grid().getAdapter().getCount());
        assertEquals("Door", tileName(0));
        assertEquals("Gate", tileName(1));
        File folder = new File(PathUtil.getLocationPicPath(live, TestApp.PTZ));
        String[] pictures = folder.list();
        Arrays.sort(pictures);
        assertEquals("[{LocationCol[1]}_Door.jpeg, {LocationCol[2]}_Gate.jpeg]", Arrays.toString(pictures));
        assertTrue(new File(folder, pictures[0]).length() > 100);

        // Next time the camera's presets come back with the names and pictures kept on the phone.
        closeLive();
        openLive();
        assertEquals(3, grid().getAdapter().getCount());
        assertEquals("Door", tileName(0));
        assertEquals("Gate", tileName(1));
        assertEquals(View.VISIBLE, live.findViewById(R.id.txt_location_edit).getVisibility());
        click(live.findViewById(R.id.radio_btn_location));
        TestApp.until("the tile shows its picture", new TestApp.Check() {
            @Override
            public boolean ok() {
                GridView grid = grid();
                ImageView thumbnail = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_location);
                return thumbnail.getDrawable() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
            }
        });
    }

    @Test
    public void deletingPresetsRemovesThemFromTheCameraAndThePhone() throws Exception {
        openLive();
        click(live.findViewById(R.id.radio_btn_location));
        addPreset("Door");
        addPreset("Gate");
        click(live.findViewById(R.id.txt_location_edit));
        assertEquals(View.VISIBLE, live.findViewById(R.id.rl_delete).getVisibility());
        tapTile(0);
        click(live.findViewById(R.id.img_delete_select));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        TestApp.until("deleted", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.list_delete_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2, grid().getAdapter().getCount());
        assertEquals("Gate", tileName(0));
        assertEquals("[{LocationCol[2]}_Gate.jpeg]",
                Arrays.toString(new File(PathUtil.getLocationPicPath(live, TestApp.PTZ)).list()));

        closeLive();
        openLive();
        assertEquals(2, grid().getAdapter().getCount());
        assertEquals("Gate", tileName(0));
    }

    @Test
    public void motionTrackingIsSwitchedOnTheCamera() throws Exception {
        openLive();
        ToggleButton toggle = (ToggleButton) live.findViewById(R.id.toggle_btn_motion_track);
        assertFalse(toggle.isChecked());
        click(toggle);
        TestApp.until("the camera's answer", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.list_open_move_track).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(toggle.isChecked());
        assertEquals(View.VISIBLE, live.findViewById(R.id.text_point_tracking).getVisibility());
        assertEquals(text(R.string.list_move_track_is_going),
                ((TextView) live.findViewById(R.id.text_point_tracking)).getText().toString());

        closeLive();
        openLive();
        assertTrue(((ToggleButton) live.findViewById(R.id.toggle_btn_motion_track)).isChecked());
    }

    @Test
    public void pointCruiseNeedsTwoPresetsAndIsSetOnTheCamera() throws Exception {
        openLive();
        click(live.findViewById(R.id.ly_point_cruise));
        assertEquals(text(R.string.list_fixed_cruise_need_points),
                ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txt_alert_message)).getText().toString());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertTrue(shadowOf(live).getNextStartedActivity() == null);

        click(live.findViewById(R.id.radio_btn_location));
        addPreset("Door");
        addPreset("Gate");
        click(live.findViewById(R.id.radio_btn_ctrl));
        click(live.findViewById(R.id.ly_point_cruise));
        Intent next = shadowOf(live).getNextStartedActivity();
        assertEquals(PointTrackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("location", 0));

        ActivityController<PointTrackActivity> trackController = Robolectric.buildActivity(PointTrackActivity.class, next).setup();
        final PointTrackActivity track = trackController.get();
        TestApp.idle(300);
        assertEquals(text(R.string.list_cruise_close), ((TextView) track.findViewById(R.id.text_switch)).getText().toString());
        assertEquals(text(R.string.setting_leave_all_day), ((TextView) track.findViewById(R.id.text_set_time_range)).getText().toString());
        click(track.findViewById(R.id.ly_point_track_switch));
        Intent countIntent = shadowOf(track).getNextStartedActivity();
        ActivityController<PointTrackCountActivity> countController = Robolectric.buildActivity(PointTrackCountActivity.class, countIntent).setup();
        final PointTrackCountActivity count = countController.get();
        assertTrue(((RadioButton) count.findViewById(R.id.radio_close_cruise)).isChecked());

        click(count.findViewById(R.id.radio_always_cruise));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        WheelView start = (WheelView) content.findViewById(R.id.wv_start_time);
        WheelView end = (WheelView) content.findViewById(R.id.wv_end_time);
        View sure = content.findViewById(R.id.btn_time_sure);
        // The hours are turned to 08 and 20; the confirm button waits while a wheel still moves.
        drag(start, 8);
        assertFalse(sure.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sure.isEnabled());
        drag(end, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(8, start.getSelected());
        assertEquals(20, end.getSelected());
        click(sure);
        assertFalse(popup.isShowing());
        TestApp.until("the camera's answer", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.setting_set_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(((RadioButton) count.findViewById(R.id.radio_always_cruise)).isChecked());

        count.onBackPressed();
        countController.pause().stop().destroy();
        trackController.pause().resume();
        assertEquals(text(R.string.list_cruise_always), ((TextView) track.findViewById(R.id.text_switch)).getText().toString());
        assertEquals("08:00-20:00", ((TextView) track.findViewById(R.id.text_set_time_range)).getText().toString());
        trackController.pause().stop().destroy();
    }

    /** Drags the wheel slowly up by the given number of items and lets go. */
    private static void drag(WheelView wheel, int items) {
        float unit = 40 * wheel.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        float y = 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, y, 0));
        long t = down;
        for (int i = 0; i < items * 4; i++) {
            t += 100;
            y -= unit / 4;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        t += 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, 50, y, 0));
    }
}
