package com.peltanix.ui.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltanix.ui.view.YUVSurfaceView2;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.TimeZone;

import io.zendavel.joylite.MainScreen;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * SD-card playback of an M301-class camera (SDRecordM301Activity): the same record list and ruler, its frames
 * decoded into YUVSurfaceView2.
 */
@RunWith(RobolectricTestRunner.class)
public class SDRecordM301ActivityTest {

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    private TimeZone phoneZone;

    @Before
    public void setUp() throws Exception {
        phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        TestApp.startWith(TestApp.M301);
    }

    @After
    public void tearDown() {
        TestApp.stop();
        TimeZone.setDefault(phoneZone);
    }

    private static YUVSurfaceView2 surface(SDRecordM301Activity screen) {
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.new_surface_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof YUVSurfaceView2) {
                return (YUVSurfaceView2) container.getChildAt(i);
            }
        }
        return null;
    }

    /** Two days back at 08:00 (5 minutes) and yesterday at 21:00 (2 minutes); returns today's start. */
    private static long recordTwoDays() {
        SimulatedCamera camera = SimulatedCamera.get(TestApp.M301);
        camera.clearRecords();
        long today = System.currentTimeMillis() / DAY * DAY;
        camera.addRecord((today - 2 * DAY + 8 * HOUR) / 1000, 5);
        camera.addRecord((today - DAY + 21 * HOUR) / 1000, 2);
        return today;
    }

    @Test
    public void playsTheNewestRecordedDayOnTheDecoderSurfaceAndPauses() throws Exception {
        long today = recordTwoDays();

        Intent intent = MainScreen.tapInRow(MainScreen.open(), 0, R.id.ly_sd_playback);
        assertEquals(SDRecordM301Activity.class.getName(), intent.getComponent().getClassName());
        final SDRecordM301Activity screen = Robolectric.buildActivity(SDRecordM301Activity.class, intent).setup().get();

        TestApp.until("21:00 decoded on the surface", new TestApp.Check() {
            @Override
            public boolean ok() {
                YUVSurfaceView2 surface = surface(screen);
                return "21:00".equals(((TextView) screen.findViewById(R.id.hhmm_label)).getText().toString())
                        && screen.findViewById(R.id.img_ctrl_record_play).isSelected()
                        && screen.findViewById(R.id.img_ctrl_record).isEnabled()
                        && surface != null && surface.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(today - DAY)),
                ((TextView) screen.findViewById(R.id.txt_select_date)).getText().toString());

        final View play = screen.findViewById(R.id.img_ctrl_record_play);
        if (play.getVisibility() != View.VISIBLE) {
            MainScreen.touch(screen.findViewById(R.id.new_surface_layout));
        }
        MainScreen.tap(play);
        TestApp.until("paused", new TestApp.Check() {
            @Override
            public boolean ok() {
                return !play.isSelected();
            }
        });
        if (play.getVisibility() != View.VISIBLE) {
            MainScreen.touch(screen.findViewById(R.id.new_surface_layout));
        }
        MainScreen.tap(play);
        TestApp.until("playing again", new TestApp.Check() {
            @Override
            public boolean ok() {
                return play.isSelected();
            }
        });
    }

    @Test
    public void anEarlierDayWhoseRecordsLeftTheCardIsShownEmpty() throws Exception {
        long today = recordTwoDays();

        Intent intent = MainScreen.tapInRow(MainScreen.open(), 0, R.id.ly_sd_playback);
        final SDRecordM301Activity screen = Robolectric.buildActivity(SDRecordM301Activity.class, intent).setup().get();
        TestApp.until("21:00 playing", new TestApp.Check() {
            @Override
            public boolean ok() {
                return "21:00".equals(((TextView) screen.findViewById(R.id.hhmm_label)).getText().toString())
                        && screen.findViewById(R.id.img_ctrl_record_play).isSelected();
            }
        });

        // The card overwrites the older day; the list asked for again 30 s later no longer has it.
        SimulatedCamera camera = SimulatedCamera.get(TestApp.M301);
        camera.clearRecords();
        camera.addRecord((today - DAY + 21 * HOUR) / 1000, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestApp.idle(1000);

        // The earlier-day button still offers that day, which now has nothing to play.
        MainScreen.tap(screen.findViewById(R.id.img_before_day));
        TestApp.idle(300);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(today - 2 * DAY)),
                ((TextView) screen.findViewById(R.id.txt_select_date)).getText().toString());
    }
}
