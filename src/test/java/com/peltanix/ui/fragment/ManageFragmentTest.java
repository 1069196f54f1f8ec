package com.peltanix.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltanix.ui.activity.EventShowRecordActivity;
import com.peltanix.ui.activity.EventShowSnapshotActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.bean.EventInfo;
import com.peltanix.ui.dataPicker.MonthDateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.zendavel.joylite.MainScreen;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local-media tab (ManageFragment): the snapshots and recordings kept on the phone, filtered by camera, type
 * and date (MonthDateView), deleted, and opened in EventShowSnapshotActivity and EventShowRecordActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageFragmentTest {

    private static final long DAY = 86400000L;

    private TimeZone phoneZone;
    private String today;
    private String yesterday;
    private YsxMainActivity main;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApp.startWith(TestApp.PTZ, TestApp.FIX);
        long now = System.currentTimeMillis();
        today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now));
        yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now - DAY));
        // As the camera screens name them: <SD>/JoyLite/{Snapshot,Record}/<uid>/<uid>_yyyyMMddHHmmss.{jpeg,mp4}.
        keep("Snapshot", TestApp.PTZ, today + "080000", ".jpeg");
        keep("Snapshot", TestApp.PTZ, today + "090000", ".jpeg");
        keep("Record", TestApp.PTZ, today + "100000", ".mp4");
        keep("Snapshot", TestApp.FIX, today + "110000", ".jpeg");
        keep("Snapshot", TestApp.PTZ, yesterday + "120000", ".jpeg");

        main = MainScreen.open();
        MainScreen.tap(main.findViewById(R.id.txt_manage));
        TestApp.idle(100);
        grid = (GridView) main.findViewById(R.id.gv_event);
        untilShown(4);
    }

    @After
    public void tearDown() {
        TestApp.stop();
        TimeZone.setDefault(phoneZone);
    }

    private static File keep(String kind, String uid, String stamp, String ext) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "JoyLite/" + kind + "/" + uid);
        dir.mkdirs();
        File file = new File(dir, uid + "_" + stamp + ext);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        return file;
    }

    private void untilShown(final int count) throws Exception {
        TestApp.until(count + " shown", new TestApp.Check() {
            @Override
            public boolean ok() {
                return grid.getAdapter().getCount() == count;
            }
        });
    }

    private String cellTime(int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.txt_event_time)).getText().toString();
    }

    private Intent tapCell(int position) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Picks a row of the filter popup that the tapped filter opened. */
    private void pick(int filterId, int row) {
        MainScreen.tap(main.findViewById(filterId));
        ListView list = (ListView) MainScreen.inWindows(R.id.lv_select_event);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void aSnapshotOpensInTheViewerThatPagesThroughTheShownSnapshots() throws Exception {
        // Today's files of every camera, newest first.
        assertEquals("11:00:00", cellTime(0));
        assertEquals("10:00:00", cellTime(1));
        assertEquals("09:00:00", cellTime(2));

        Intent intent = tapCell(2);
        assertEquals(EventShowSnapshotActivity.class.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<EventInfo> pages = (ArrayList<EventInfo>) intent.getSerializableExtra("SearchEventInfoList");
        assertEquals(3, pages.size());

        EventShowSnapshotActivity viewer = Robolectric.buildActivity(EventShowSnapshotActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_snapshot);
        TextView title = (TextView) viewer.findViewById(R.id.text_title);
        String day = today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(day + " 09:00:00", title.getText().toString());
        pager.setCurrentItem(2);
        assertEquals(day + " 08:00:00", title.getText().toString());
    }

    @Test
    public void aRecordingPlaysInThePlayer() throws Exception {
        Intent intent = tapCell(1);
        assertEquals(EventShowRecordActivity.class.getName(), intent.getComponent().getClassName());
        EventShowRecordActivity player = Robolectric.buildActivity(EventShowRecordActivity.class, intent).setup().get();
        assertEquals("10:00:00", ((TextView) player.findViewById(R.id.text_title)).getText().toString());
        VideoView video = (VideoView) player.findViewById(R.id.vv_record);
        assertTrue(shadowOf(video).getVideoPath().endsWith("/Record/" + TestApp.PTZ + "/" + TestApp.PTZ + "_" + today + "100000.mp4"));
        assertTrue(video.isPlaying());
    }

    @Test
    public void theFiltersNarrowByCameraTypeAndDay() throws Exception {
        // Snapshots only.
        pick(R.id.ly_select_event, 1);
        untilShown(3);
        // Of the second camera only.
        pick(R.id.ly_select_cam, 2);
        untilShown(1);
        assertEquals("11:00:00", cellTime(0));
        // Every camera, yesterday: tapped on the month's calendar.
        pick(R.id.ly_select_cam, 0);
        untilShown(3);
        MainScreen.tap(main.findViewById(R.id.ly_select_date));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        if (day.get(Calendar.DAY_OF_MONTH) > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            MainScreen.tap(MainScreen.inWindows(R.id.iv_left));
        }
        tapDay((MonthDateView) MainScreen.inWindows(R.id.monthDateView), day);
        untilShown(1);
        assertEquals("12:00:00", cellTime(0));
        String date = yesterday.substring(0, 4) + "-" + yesterday.substring(4, 6) + "-" + yesterday.substring(6);
        assertEquals(date, ((TextView) main.findViewById(R.id.txt_select_date)).getText().toString());
    }

    @Test
    public void aTapInTheCalendarsRightEdgeTakesTheLastColumn() throws Exception {
        MainScreen.tap(main.findViewById(R.id.ly_select_date));
        MonthDateView month = (MonthDateView) MainScreen.inWindows(R.id.monthDateView);
        // 703 px wide: cells of 100 px and 3 px at the right that no cell covers.
        tapAt(month, 703, 701, 50);

        // The first row's Saturday, taken unless it is still to come.
        Calendar saturday = Calendar.getInstance();
        int now = saturday.get(Calendar.DAY_OF_MONTH);
        saturday.set(Calendar.DAY_OF_MONTH, 1);
        saturday.set(Calendar.DAY_OF_MONTH, 8 - saturday.get(Calendar.DAY_OF_WEEK));
        String shown = today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6);
        if (saturday.get(Calendar.DAY_OF_MONTH) <= now) {
            shown = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(saturday.getTime());
        }
        assertEquals(shown, ((TextView) main.findViewById(R.id.txt_select_date)).getText().toString());
    }

    /** A finger on the day's cell of the calendar as it is drawn: 7 columns, 6 rows, day 1 under its weekday. */
    private static void tapDay(MonthDateView month, Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
        tapAt(month, 700, (cell % 7) * 100 + 50, (cell / 7) * 100 + 50);
    }

    /** Lays the calendar out this wide and 600 px high, draws it, and puts a finger down and up at x, y. */
    private static void tapAt(MonthDateView month, int width, float x, float y) {
        month.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        month.layout(0, 0, width, 600);
        month.draw(new Canvas(Bitmap.createBitmap(width, 600, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void selectedFilesAreDeletedFromThePhone() throws Exception {
        File oldest = new File(Environment.getExternalStorageDirectory(),
                "JoyLite/Snapshot/" + TestApp.PTZ + "/" + TestApp.PTZ + "_" + today + "080000.jpeg");
        assertTrue(oldest.exists());
        MainScreen.tap(main.findViewById(R.id.txt_edit_event));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_delete).getVisibility());
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        MainScreen.tap(main.findViewById(R.id.img_delete_select));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();

        assertFalse(oldest.exists());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.rl_delete).getVisibility());
    }
}
