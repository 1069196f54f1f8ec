package com.peltanix.ui.activity.sdcard;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.utils.BatteryUtil;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.zendavel.joylite.MainScreen;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SD events of a battery camera: the device list's playback button asks which battery camera, then
 * SDCardEventActivity lists the days with events, SDCardEventInfoActivity the events of a day, and
 * SDCardEventRecordActivity plays the card from an event's time. Phone and camera both keep GMT here.
 */
@RunWith(RobolectricTestRunner.class)
public class SDCardEventScreensTest {

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    private TimeZone phoneZone;
    private SimulatedCamera camera;
    private long today;

    @Before
    public void setUp() throws Exception {
        phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        TestApp.startWith(TestApp.BATTERY);
        camera = SimulatedCamera.get(TestApp.BATTERY);
        camera.clearRecords();
        today = System.currentTimeMillis() / DAY * DAY;
        // The battery camera on channel 1, as pairing stored it.
        BatteryLocalInfo tx = new BatteryLocalInfo();
        tx.setUid(TestApp.BATTERY);
        tx.setChannel(1);
        tx.setDevName("Garden");
        List<BatteryLocalInfo> list = new ArrayList<BatteryLocalInfo>();
        list.add(tx);
        BatteryUtil.storeBatteryList(TestApp.context(), TestApp.BATTERY, list);
    }

    @After
    public void tearDown() {
        TestApp.stop();
        TimeZone.setDefault(phoneZone);
    }

    private static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }

    /** The device list's playback button, then the confirm of the battery-camera popup. */
    private SDCardEventActivity openDays() throws Exception {
        YsxMainActivity main = MainScreen.open();
        MainScreen.tapInRow(main, 0, R.id.ly_sd_playback);
        Intent intent = MainScreen.tapOpens(main, MainScreen.inWindows(R.id.btn_select_sure));
        assertEquals(SDCardEventActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("battery_cam_channel", 0));
        return Robolectric.buildActivity(SDCardEventActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheDaysThenTheEventsOfADayThenPlaysFromAnEvent() throws Exception {
        camera.addRecord((today - 2 * DAY + 10 * HOUR) / 1000, 10);
        camera.addEvent(today - 2 * DAY + 10 * HOUR + 60000L);
        camera.addRecord((today - DAY + 9 * HOUR) / 1000, 30);
        camera.addEvent(today - DAY + 9 * HOUR + 5 * 60000L + 10000L);
        camera.addEvent(today - DAY + 9 * HOUR + 12 * 60000L + 20000L);

        final SDCardEventActivity days = openDays();
        final ListView dayList = (ListView) days.findViewById(R.id.listView_cloud_event);
        TestApp.until("two days listed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return dayList.getAdapter().getCount() == 2;
            }
        });
        // Newest day first, with its number of events.
        View yesterday = dayList.getAdapter().getView(0, null, dayList);
        assertEquals(date(today - DAY), ((TextView) yesterday.findViewById(R.id.tv_date)).getText().toString());
        assertTrue(((TextView) yesterday.findViewById(R.id.tv_count)).getText().toString().startsWith("2"));
        assertEquals(View.GONE, days.findViewById(R.id.empty_ll).getVisibility());

        Intent dayIntent = MainScreen.tapOpens(days, yesterday.findViewById(R.id.rl_inner_content));
        assertEquals(date(today - DAY), dayIntent.getStringExtra("SELECT_DATE"));
        final SDCardEventInfoActivity events = Robolectric.buildActivity(SDCardEventInfoActivity.class, dayIntent).setup().get();
        final GridView grid = (GridView) events.findViewById(R.id.gv_event);
        TestApp.until("the day's events", new TestApp.Check() {
            @Override
            public boolean ok() {
                return grid.getAdapter().getCount() == 2;
            }
        });
        View latest = grid.getAdapter().getView(0, null, grid);
        assertEquals("09:12:20", ((TextView) latest.findViewById(R.id.tv_time)).getText().toString());

        grid.performItemClick(latest, 0, 0);
        Intent playIntent = shadowOf(events).getNextStartedActivity();
        assertEquals(today - DAY + 9 * HOUR + 12 * 60000L + 20000L, playIntent.getLongExtra("clickItemTimestamp", 0));
        final SDCardEventRecordActivity player = Robolectric.buildActivity(SDCardEventRecordActivity.class, playIntent).setup().get();
        TestApp.until("playing from the event", new TestApp.Check() {
            @Override
            public boolean ok() {
                return player.findViewById(R.id.img_ctrl_record_play).isSelected()
                        && player.findViewById(R.id.pb_wait_video).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, player.findViewById(R.id.img_ctrl_record_play).getVisibility());
    }

    @Test
    public void aCardWithoutEventsShowsTheEmptyListAndNoCardThePopup() throws Exception {
        final SDCardEventActivity days = openDays();
        TestApp.until("no record", new TestApp.Check() {
            @Override
            public boolean ok() {
                return days.getString(R.string.list_finding_no_record).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.VISIBLE, days.findViewById(R.id.empty_ll).getVisibility());

        camera.setSdCard(false);
        final SDCardEventActivity again = openDays();
        TestApp.until("the no-card popup", new TestApp.Check() {
            @Override
            public boolean ok() {
                return MainScreen.inWindows(R.id.txt_sure_ok) != null;
            }
        });
        MainScreen.tap(MainScreen.inWindows(R.id.txt_sure_ok));
        assertTrue(again.isFinishing());
    }
}
