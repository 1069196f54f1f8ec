package com.peltanix.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;

import io.zendavel.joylite.MainScreen;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SD-card playback (SDRecordActivity with SDRecordManager and TimePanel), opened from the device list's playback
 * button, against the simulated camera's card. Phone and camera both keep GMT here, so days read the same on both.
 */
@RunWith(RobolectricTestRunner.class)
public class SDRecordActivityTest {

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    private TimeZone phoneZone;
    private SimulatedCamera camera;
    private long today;

    @Before
    public void setUp() throws Exception {
        phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        TestApp.startWith(TestApp.PTZ);
        camera = SimulatedCamera.get(TestApp.PTZ);
        camera.clearRecords();
        today = System.currentTimeMillis() / DAY * DAY;
    }

    @After
    public void tearDown() {
        TestApp.stop();
        TimeZone.setDefault(phoneZone);
    }

    /** Three days back, nothing two days back, and yesterday at 09:00 (3 minutes) and 15:00 (2 minutes). */
    private void recordThreeDays() {
        camera.addRecord((today - 3 * DAY + 10 * HOUR) / 1000, 20);
        camera.addRecord((today - DAY + 9 * HOUR) / 1000, 3);
        camera.addRecord((today - DAY + 15 * HOUR) / 1000, 2);
    }

    private static String date(long ms) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        return format.format(new java.util.Date(ms));
    }

    private SDRecordActivity open() throws Exception {
        Intent intent = MainScreen.tapInRow(MainScreen.open(), 0, R.id.ly_sd_playback);
        assertEquals(SDRecordActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SDRecordActivity.class, intent).setup().get();
    }

    private static String text(SDRecordActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until the minute is playing: its time on the label, the play button on, and its frames coming. */
    private static void untilPlaying(final SDRecordActivity screen, final String minute) throws Exception {
        TestApp.until("playing " + minute, new TestApp.Check() {
            @Override
            public boolean ok() {
                return minute.equals(text(screen, R.id.hhmm_label))
                        && screen.findViewById(R.id.img_ctrl_record_play).isSelected()
                        && screen.findViewById(R.id.img_ctrl_record).isEnabled();
            }
        });
    }

    /** Shows the controls over the picture as a touch on it does, then taps play/pause. */
    private static void tapPlayPause(SDRecordActivity screen) {
        View play = screen.findViewById(R.id.img_ctrl_record_play);
        if (play.getVisibility() != View.VISIBLE) {
            MainScreen.touch(screen.findViewById(R.id.monitor_record_video));
        }
        MainScreen.tap(play);
    }

    @Test
    public void playsTheNewestRecordedDayFromTheDeviceList() throws Exception {
        recordThreeDays();
        SDRecordActivity screen = open();

        // The newest day with records, at its next-to-last minute.
        untilPlaying(screen, "15:00");
        assertEquals(date(today - DAY), text(screen, R.id.txt_select_date));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_before_day).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.img_after_day).getVisibility());
    }

    @Test
    public void earlierAndLaterDaysSkipDaysWithoutRecords() throws Exception {
        recordThreeDays();
        SDRecordActivity screen = open();
        untilPlaying(screen, "15:00");

        // Two days back has no records: the earlier-day button goes on to three days back, at its first minute.
        MainScreen.tap(screen.findViewById(R.id.img_before_day));
        untilPlaying(screen, "10:00");
        assertEquals(date(today - 3 * DAY), text(screen, R.id.txt_select_date));
        assertEquals(View.GONE, screen.findViewById(R.id.img_before_day).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_after_day).getVisibility());

        MainScreen.tap(screen.findViewById(R.id.img_after_day));
        untilPlaying(screen, "09:00");
        assertEquals(date(today - DAY), text(screen, R.id.txt_select_date));
        assertEquals(View.GONE, screen.findViewById(R.id.img_after_day).getVisibility());
    }

    @Test
    public void anEarlierDayWhoseRecordsLeftTheCardIsShownEmpty() throws Exception {
        recordThreeDays();
        SDRecordActivity screen = open();
        untilPlaying(screen, "15:00");

        // The card overwrites three days back; the list asked for again 30 s later no longer has it.
        camera.clearRecords();
        camera.addRecord((today - DAY + 9 * HOUR) / 1000, 3);
        camera.addRecord((today - DAY + 15 * HOUR) / 1000, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestApp.idle(1000);

        // The earlier-day button still offers that day, which now has nothing to play.
        MainScreen.tap(screen.findViewById(R.id.img_before_day));
        TestApp.idle(300);
        assertEquals(date(today - 3 * DAY), text(screen, R.id.txt_select_date));
    }

    @Test
    public void playsFromTheMinuteTheTimePanelIsDraggedTo() throws Exception {
        recordThreeDays();
        SDRecordActivity screen = open();
        untilPlaying(screen, "15:00");
        TestApp.idle(800);

        // One minute to the right: the ruler moves left under the finger by one minute's width.
        View ruler = screen.findViewById(R.id.img_time_panel_bg);
        int minuteWidth = screen.findViewById(R.id.time_panel_view).getLayoutParams().width / 1440;
        long t = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 - minuteWidth, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 - minuteWidth, 10, 0));
        assertEquals("15:01", text(screen, R.id.time_label));

        untilPlaying(screen, "15:01");
    }

    @Test
    public void pausesAndResumes() throws Exception {
        recordThreeDays();
        final SDRecordActivity screen = open();
        untilPlaying(screen, "15:00");

        tapPlayPause(screen);
        TestApp.until("paused", new TestApp.Check() {
            @Override
            public boolean ok() {
                return !screen.findViewById(R.id.img_ctrl_record_play).isSelected();
            }
        });
        // With no frames for 7.5 s the controls go off; a pause the user made shows no wait bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(screen.findViewById(R.id.img_ctrl_record).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pb_wait_video).getVisibility());

        tapPlayPause(screen);
        untilPlaying(screen, "15:00");
    }

    @Test
    public void theEndOfARecordPlaysTheNextUntilTheLatest() throws Exception {
        // Two one-minute records whose files end after 2 s.
        camera.addRecord((today - DAY + 9 * HOUR) / 1000, 1, 2000);
        camera.addRecord((today - DAY + 15 * HOUR) / 1000, 1, 2000);
        SDRecordActivity screen = open();
        untilPlaying(screen, "09:00");

        untilPlaying(screen, "15:00");
        TestApp.until("the latest record", new TestApp.Check() {
            @Override
            public boolean ok() {
                return RuntimeEnvironment.getApplication().getString(R.string.list_the_latest_record_today)
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("15:00", text(screen, R.id.hhmm_label));
    }

    @Test
    public void takesSnapshotsAndRecordsWhilePlaying() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 200000, 200000);
        recordThreeDays();
        final SDRecordActivity screen = open();
        untilPlaying(screen, "15:00");
        final File snapshots = new File(Environment.getExternalStorageDirectory(), "JoyLite/Snapshot/" + TestApp.PTZ);
        final File records = new File(Environment.getExternalStorageDirectory(), "JoyLite/Record/" + TestApp.PTZ);

        MainScreen.tap(screen.findViewById(R.id.img_ctrl_snapshot));
        TestApp.until("snapshot stored", new TestApp.Check() {
            @Override
            public boolean ok() {
                return screen.getString(R.string.list_the_snapshot_has_been_stored).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] pictures = snapshots.listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);

        MainScreen.tap(screen.findViewById(R.id.img_ctrl_record));
        TestApp.until("recording", new TestApp.Check() {
            @Override
            public boolean ok() {
                return "00:00".equals(text(screen, R.id.txt_clock_num));
            }
        });
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ly_clock).getVisibility());
        TestApp.idle(1000);
        MainScreen.tap(screen.findViewById(R.id.img_ctrl_record));
        TestApp.until("video stored", new TestApp.Check() {
            @Override
            public boolean ok() {
                return screen.getString(R.string.list_videos_stored).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.ly_clock).getVisibility());
        File[] videos = records.listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void withoutACardAPopupSaysSoAndItsConfirmLeaves() throws Exception {
        camera.setSdCard(false);
        final SDRecordActivity screen = open();
        TestApp.until("the no-card popup", new TestApp.Check() {
            @Override
            public boolean ok() {
                return MainScreen.inWindows(R.id.txt_sure_ok) != null;
            }
        });
        MainScreen.tap(MainScreen.inWindows(R.id.txt_sure_ok));
        assertTrue(screen.isFinishing());
        assertNull(MainScreen.inWindows(R.id.txt_sure_ok));
    }

    @Test
    public void anEmptyCardFindsNoRecord() throws Exception {
        final SDRecordActivity screen = open();
        TestApp.until("no record", new TestApp.Check() {
            @Override
            public boolean ok() {
                return screen.getString(R.string.list_finding_no_record).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(screen.findViewById(R.id.img_ctrl_record_play).isSelected());
        assertEquals(View.GONE, screen.findViewById(R.id.img_before_day).getVisibility());
    }

    @Test
    public void aCameraThatStopsAnsweringShowsTheWaitBarAndTimesOut() throws Exception {
        recordThreeDays();
        final SDRecordActivity screen = open();
        untilPlaying(screen, "15:00");

        camera.setOnline(false);
        // No frames for 7.5 s: the wait bar shows and the controls go off.
        TestApp.idle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_wait_video).getVisibility());
        assertFalse(screen.findViewById(R.id.img_ctrl_record).isEnabled());

        // Pausing gets no answer within 10 s.
        tapPlayPause(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(screen.getString(R.string.list_connection_timeout), ShadowToast.getTextOfLatestToast());
    }
}
