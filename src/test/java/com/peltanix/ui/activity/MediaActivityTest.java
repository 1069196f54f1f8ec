package com.peltanix.ui.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.VolumeChangeReceiver;
import com.peltanix.ui.bean.EventInfo;
import com.peltanix.ui.view.SurfaceMonitor;
import com.peltanix.utils.PathUtil;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.zendavel.joylite.DrawnSurface;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live view (MediaActivity with MediaManager) opened from the device list's play button on the simulated
 * pan-tilt camera: its frames drawn on the SurfaceMonitor, snapshot and recording into the local-media tab,
 * resolution, listen, talk, PTZ, full screen, and the stream-stop and password branches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurface.class)
public class MediaActivityTest {

    private ActivityController<MediaActivity> controller;
    private MediaActivity live;
    private SurfaceMonitor surface;

    @Before
    public void setUp() throws Exception {
        // The phone's part: storage mounted with room, the permissions granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        TestApp.startWith(TestApp.PTZ);
    }

    @After
    public void tearDown() {
        if (surface != null) {
            DrawnSurface.destroy(surface);
        }
        if (controller != null && !live.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TestApp.stop();
    }

    private void openLive() throws Exception {
        Intent intent = TestApp.play(TestApp.PTZ);
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        live = controller.get();
        surface = (SurfaceMonitor) live.findViewById(R.id.surface_monitor);
        TestApp.until("frames", new TestApp.Check() {
            @Override
            public boolean ok() {
                return live.findViewById(R.id.pb_wait_video).getVisibility() == View.GONE;
            }
        });
        DrawnSurface.create(surface);
        // The double-tap guard of BaseActivity drops clicks within 500 ms of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void click(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        live.findViewById(id).performClick();
    }

    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        live.findViewById(id).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Mean x (0..1 of the surface's width) of the camera's yellow marker in the picture last drawn on the surface; -1 if none. */
    private float markerX() {
        DrawnSurface.Drawn drawn = DrawnSurface.posted(surface);
        if (drawn == null) {
            return -1;
        }
        Bitmap frame = drawn.bitmap;
        float sum = 0;
        int n = 0;
        for (int y = Math.max(0, drawn.src.top); y < Math.min(frame.getHeight(), drawn.src.bottom); y += 4) {
            for (int x = Math.max(0, drawn.src.left); x < Math.min(frame.getWidth(), drawn.src.right); x += 4) {
                int p = frame.getPixel(x, y);
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                if (r > 220 && g > 170 && g < 240 && b < 60) {
                    sum += drawn.dst.left + (x - drawn.src.left) * drawn.dst.width() / (float) drawn.src.width();
                    n++;
                }
            }
        }
        return n == 0 ? -1 : sum / n / DrawnSurface.width(surface);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void framesFromTheCameraAreDrawn() throws Exception {
        openLive();
        TestApp.until("the camera's picture on the surface", new TestApp.Check() {
            @Override
            public boolean ok() {
                return markerX() > 0;
            }
        });
        assertEquals(0.5f, markerX(), 0.05f);
        assertTrue(live.findViewById(R.id.img_ctrl_snapshot).isEnabled());
    }

    @Test
    public void ptzButtonsTurnTheCamera() throws Exception {
        openLive();
        TestApp.until("picture", new TestApp.Check() {
            @Override
            public boolean ok() {
                return markerX() > 0;
            }
        });
        final float before = markerX();
        TestApp.until("PTZ ready", new TestApp.Check() {
            @Override
            public boolean ok() {
                return live.findViewById(R.id.img_ctrl_right).isEnabled();
            }
        });
        touch(R.id.img_ctrl_right, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, live.findViewById(R.id.img_show_right).getVisibility());
        touch(R.id.img_ctrl_right, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, live.findViewById(R.id.img_show_right).getVisibility());
        TestApp.until("the picture turned right", new TestApp.Check() {
            @Override
            public boolean ok() {
                return markerX() > before + 0.02f;
            }
        });
    }

    @Test
    public void snapshotAndRecordingAreSavedAndShownInLocalMedia() throws Exception {
        openLive();
        click(R.id.img_ctrl_snapshot);
        TestApp.until("snapshot stored", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.list_the_snapshot_has_been_stored).equals(toast());
            }
        });
        File[] snapshots = new File(PathUtil.getSDFilePath(live) + "/Snapshot/" + TestApp.PTZ).listFiles();
        assertEquals(1, snapshots.length);
        Bitmap picture = BitmapFactory.decodeFile(snapshots[0].getPath());
        assertEquals(1280, picture.getWidth());
        assertEquals(720, picture.getHeight());

        click(R.id.img_ctrl_record);
        TestApp.until("recording", new TestApp.Check() {
            @Override
            public boolean ok() {
                return live.findViewById(R.id.img_ctrl_record).isSelected()
                        && !text(R.string.list_record_preparing).contentEquals(
                        ((android.widget.TextView) live.findViewById(R.id.txt_clock_num)).getText());
            }
        });
        TestApp.idle(1500);
        click(R.id.img_ctrl_record);
        TestApp.until("video stored", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.list_videos_stored).equals(toast());
            }
        });
        assertFalse(live.findViewById(R.id.img_ctrl_record).isSelected());
        File[] records = new File(PathUtil.getSDFilePath(live) + "/Record/" + TestApp.PTZ).listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].length() > 1000);

        live.onBackPressed();
        assertTrue(live.isFinishing());
        YsxMainActivity main = Robolectric.buildActivity(YsxMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.txt_manage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final GridView grid = (GridView) main.findViewById(R.id.gv_event);
        TestApp.until("local media listed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return grid.getAdapter().getCount() == 2;
            }
        });
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            shown.add(((EventInfo) grid.getAdapter().getItem(i)).getmPath());
        }
        assertTrue(shown.toString(), shown.contains(snapshots[0].getPath()));
        assertTrue(shown.toString(), shown.contains(records[0].getPath()));
    }

    @Test
    public void resolutionChangeGoesToTheCameraAndBack() throws Exception {
        openLive();
        TestApp.until("picture", new TestApp.Check() {
            @Override
            public boolean ok() {
                return markerX() > 0;
            }
        });
        click(R.id.img_ctrl_resolution);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        popup.getContentView().findViewById(R.id.popup_ctrl_resolution).performClick();
        assertFalse(popup.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestApp.until("the camera streams 640x360", new TestApp.Check() {
            @Override
            public boolean ok() {
                return resolutionIcon() == R.drawable.video_icon_resolution_360p;
            }
        });
        // The wait dialog closes when the camera's answer (its stream at the new size) is back.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private int resolutionIcon() {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) live.findViewById(R.id.img_ctrl_resolution)).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void voiceButtonMutesAndRestoresTheSound() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        openLive();
        assertFalse(live.findViewById(R.id.img_ctrl_voice).isSelected());
        click(R.id.img_ctrl_voice);
        assertTrue(live.findViewById(R.id.img_ctrl_voice).isSelected());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.img_ctrl_voice);
        assertFalse(live.findViewById(R.id.img_ctrl_voice).isSelected());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The phone's volume keys turn it all the way down: the button follows the system's broadcast.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        live.sendBroadcast(new Intent(VolumeChangeReceiver.VOLUME_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(live.findViewById(R.id.img_ctrl_voice).isSelected());
    }

    @Test
    public void holdingTalkShowsTheTalkLevel() throws Exception {
        openLive();
        touch(R.id.img_ctrl_talk, MotionEvent.ACTION_DOWN);
        assertTrue(live.findViewById(R.id.img_ctrl_talk).isSelected());
        assertEquals(View.VISIBLE, live.findViewById(R.id.img_show_talk_level).getVisibility());
        TestApp.until("a talk level shown", new TestApp.Check() {
            @Override
            public boolean ok() {
                android.graphics.drawable.Drawable level = ((android.widget.ImageView) live.findViewById(R.id.img_show_talk_level)).getDrawable();
                return level != null && shadowOf(level).getCreatedFromResId() != 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        touch(R.id.img_ctrl_talk, MotionEvent.ACTION_UP);
        assertFalse(live.findViewById(R.id.img_ctrl_talk).isSelected());
        assertEquals(View.GONE, live.findViewById(R.id.img_show_talk_level).getVisibility());
    }

    @Test
    public void streamStopsAfterSevenAndAHalfSecondsWithoutFrames() throws Exception {
        openLive();
        // Frames keep coming while the clock runs in small steps; then the camera drops off and the frames in flight
        // land without the clock moving, so the last frame came at most one step before now.
        TestApp.idle(500);
        SimulatedCamera.get(TestApp.PTZ).setOnline(false);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(View.GONE, live.findViewById(R.id.pb_wait_video).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, live.findViewById(R.id.pb_wait_video).getVisibility());
        assertFalse(live.findViewById(R.id.img_ctrl_snapshot).isEnabled());
        assertFalse(live.findViewById(R.id.img_ctrl_record).isEnabled());
    }

    @Test
    public void fullScreenTurnsToLandscapeAndBackReturnsToPortrait() throws Exception {
        openLive();
        click(R.id.img_full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        // The system's part: the screen turns; the manifest's configChanges keep the same screen and stream.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertFalse(live.isFinishing());
        assertEquals(View.VISIBLE, live.findViewById(R.id.land_xml).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.top_title_bar).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.ly_bottom_menu).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.top_title_bar_land).getVisibility());
        // A tap on the picture hides the landscape bars and a second one shows them.
        touch(R.id.surface_monitor, MotionEvent.ACTION_DOWN);
        touch(R.id.surface_monitor, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, live.findViewById(R.id.top_title_bar_land).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.ly_ctrl_bar_land).getVisibility());
        touch(R.id.surface_monitor, MotionEvent.ACTION_DOWN);
        touch(R.id.surface_monitor, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, live.findViewById(R.id.ly_ctrl_bar_land).getVisibility());

        live.onBackPressed();
        assertFalse(live.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
    }

    @Test
    public void turningThePhoneRotatesOnlyWhileAutoRotateIsOn() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        openLive();
        int before = live.getRequestedOrientation();
        // Gravity along the phone's x axis: the phone lies on its side.
        SensorEvent onItsSide = SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0f, 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(onItsSide);
        assertEquals(before, live.getRequestedOrientation());

        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sensors).sendSensorEventToListeners(onItsSide);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
    }

    @Test
    public void lightModeGoesToTheDualLightCamera() throws Exception {
        TestApp.stop();
        TestApp.startWith(TestApp.DUAL_LIGHT);
        Intent intent = TestApp.play(TestApp.DUAL_LIGHT);
        controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        live = controller.get();
        assertEquals(View.VISIBLE, live.findViewById(R.id.ly_ctrl_light).getVisibility());
        click(R.id.img_ctrl_light);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        popup.getContentView().findViewById(R.id.img_ctrl_light_color).performClick();
        assertFalse(popup.isShowing());
        TestApp.until("the camera's answer", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.setting_set_success).equals(toast());
            }
        });
        // The mode the camera took is the one the menu shows next time.
        click(R.id.img_ctrl_light);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(menu.findViewById(R.id.img_ctrl_light_color).isSelected());
        assertFalse(menu.findViewById(R.id.img_ctrl_light_auto).isSelected());
    }

    @Test
    public void aCameraWithAnotherPasswordIsNotPlayed() throws Exception {
        // Another phone changed the camera's password; the camera restarts and the app logs in again with the old one.
        SimulatedCamera camera = SimulatedCamera.get(TestApp.PTZ);
        final MyCamera stored = DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.PTZ);
        camera.setOnline(false);
        TestApp.until("offline", new TestApp.Check() {
            @Override
            public boolean ok() {
                return !stored.isOnLine();
            }
        });
        camera.setPassword("elsewhere1");
        camera.setOnline(true);
        // As the main screen does when the network comes back.
        DeviceManager.getDeviceManager().connectAllDevices();
        TestApp.until("password refused", new TestApp.Check() {
            @Override
            public boolean ok() {
                return stored.getCameraStatus() == MyCamera.CAMERA_STATUS_PWD_ERR;
            }
        });
        assertNull(TestApp.play(TestApp.PTZ));
        assertEquals(text(R.string.list_cant_live_for_offline), toast());
    }

    @Test
    public void anOfflineCameraIsNotPlayed() throws Exception {
        SimulatedCamera.get(TestApp.PTZ).setOnline(false);
        final MyCamera stored = DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.PTZ);
        TestApp.until("offline", new TestApp.Check() {
            @Override
            public boolean ok() {
                return !stored.isOnLine();
            }
        });
        assertNull(TestApp.play(TestApp.PTZ));
        assertEquals(text(R.string.list_cant_live_for_offline), toast());
    }
}
