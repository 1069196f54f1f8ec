package com.peltanix.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.peltanix.ui.view.YUVSurfaceView2;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MediaM301Activity, the live view the device list opens for the M301-class camera: its raw frames decoded for the
 * GL surface, the resolution menu of three sizes, a snapshot, and the camera going offline.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaM301ActivityTest {

    private ActivityController<MediaM301Activity> controller;
    private MediaM301Activity live;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestApp.startWith(TestApp.M301);
        Intent intent = TestApp.play(TestApp.M301);
        assertEquals(MediaM301Activity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MediaM301Activity.class, intent).setup();
        live = controller.get();
    }

    @After
    public void tearDown() {
        if (!live.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TestApp.stop();
    }

    /** The decoding surface, which the screen adds to its touch layer once the stream's codec is known. */
    private YUVSurfaceView2 video() {
        ViewGroup layer = (ViewGroup) live.findViewById(R.id.new_surface_layout);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof YUVSurfaceView2) {
                return (YUVSurfaceView2) layer.getChildAt(i);
            }
        }
        return null;
    }

    private void untilDecoded(final int width, final int height) throws Exception {
        TestApp.until("decoded " + width + "x" + height, new TestApp.Check() {
            @Override
            public boolean ok() {
                YUVSurfaceView2 video = video();
                return video != null && video.getVisibility() == View.VISIBLE && video.width == width
                        && video.height == height;
            }
        });
    }

    private void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void framesAreDecodedForTheSurface() throws Exception {
        untilDecoded(1920, 1080);
        assertEquals(View.GONE, live.findViewById(R.id.pb_wait_video).getVisibility());
        assertTrue(live.findViewById(R.id.img_ctrl_snapshot).isEnabled());
        assertTrue(live.findViewById(R.id.img_ctrl_resolution).isEnabled());
    }

    @Test
    public void resolutionChangeGoesToTheCameraAndBack() throws Exception {
        untilDecoded(1920, 1080);
        click(live.findViewById(R.id.img_ctrl_resolution));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // From the top size the menu offers 360p and 720p.
        click(popup.getContentView().findViewById(R.id.popup_ctrl_resolution));
        untilDecoded(640, 360);
        click(live.findViewById(R.id.img_ctrl_resolution));
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // From 360p: 720p and the top size.
        click(popup.getContentView().findViewById(R.id.popup_ctrl_resolution2));
        untilDecoded(1920, 1080);
    }

    @Test
    public void snapshotIsSaved() throws Exception {
        untilDecoded(1920, 1080);
        click(live.findViewById(R.id.img_ctrl_snapshot));
        TestApp.until("snapshot stored", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.list_the_snapshot_has_been_stored).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] snapshots = new File(PathUtil.getSDFilePath(live) + "/Snapshot/" + TestApp.M301).listFiles();
        assertEquals(1, snapshots.length);
        assertTrue(snapshots[0].length() > 1000);
    }

    @Test
    public void aCameraGoingOfflineStopsTheStreamAndLeavesTheScreen() throws Exception {
        untilDecoded(1920, 1080);
        TestApp.idle(300);
        SimulatedCamera.get(TestApp.M301).setOnline(false);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(View.GONE, live.findViewById(R.id.pb_wait_video).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, live.findViewById(R.id.pb_wait_video).getVisibility());
        assertFalse(live.findViewById(R.id.img_ctrl_snapshot).isEnabled());
        assertFalse(live.isFinishing());
        // The watchdog restarts the stream every 5 s; after five tries without frames it gives up.
        // The camera's answers to each restart come on worker threads, so the looper's clock moves a second at a time.
        for (int second = 0; second < 35 && !live.isFinishing(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(live.isFinishing());
        assertEquals(text(R.string.media_video_frame_exception), ShadowToast.getTextOfLatestToast());
    }
}
