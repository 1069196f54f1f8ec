package com.peltanix.utils;

import android.content.Context;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static final String UID = "ABCD1234EFGH5678IJKL";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void fileNamesBuiltByPathUtilParseBackAsManageFragmentReadsThem() {
        Context context = RuntimeEnvironment.getApplication();
        // Shared storage mounted, as on a phone; its path has no "_".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 7, 9, 5, 30);
        long ms = calendar.getTimeInMillis();
        String[] record = PathUtil.getCloudRecordPath(context, UID, ms);
        assertTrue(record[0].startsWith(storage.getRoot().getPath() + "/JoyLite/Record/" + UID + "/"));
        String name = new File(record[0]).getName();
        assertEquals(UID, Util.getEventUid(name));
        assertEquals(65555, Util.getEventType(name.substring(name.lastIndexOf("."))));
        assertEquals("2024-03-07", Util.getEventTime(name, 2));
        assertEquals("09:05:30", Util.getEventTime(name, 3));
        // The stamp sorts as the time does.
        String later = new File(PathUtil.getCloudRecordPath(context, UID, ms + 1000)[0]).getName();
        assertTrue(Util.getEventTime(later, 1).compareTo(Util.getEventTime(name, 1)) > 0);
        // The thumbnail is found by the text between the first "_" of its whole path and ".thumb".
        String thumb = record[1];
        String key = thumb.substring(thumb.indexOf("_") + 1, thumb.indexOf(".thumb"));
        assertEquals(2, thumb.split("_").length);
        assertTrue(record[0].contains(key));
        // A channel file and a new snapshot parse the same way.
        assertEquals("2024-03-07", Util.getEventTime(UID + "_20240307090530_c2.jpeg", 2));
        String capture = new File(PathUtil.getCapturePath(context, UID)).getName();
        assertEquals(UID, Util.getEventUid(capture));
        assertEquals(65554, Util.getEventType(capture.substring(capture.lastIndexOf("."))));
        assertEquals(10, Util.getEventTime(capture, 2).length());
    }

    @Test
    public void datesMatchTheFormsTheScreensCompare() {
        // Month is 0-based, as Calendar.MONTH and MonthDateView give it.
        assertEquals("2024-01-05", Util.getRealDate(2024, Calendar.JANUARY, 5));
        assertEquals("2024-12", Util.getRealMonth(2024, Calendar.DECEMBER));
        long start = Util.date2TimeMillis("2024-01-05");
        assertEquals("2024-01-05 00:00:00", Util.getFormatDate(start, "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2024-01-04", Util.getFormatDate(start - 1, "yyyy-MM-dd"));
        assertEquals("1970-01-01 08:00", Util.getFormatDateWithTimezone(0, "yyyy-MM-dd HH:mm", "GMT+08:00"));
        // Today's end is never before now, so files written today fall inside the upload window.
        long now = System.currentTimeMillis();
        assertTrue(Util.getTimesOneDay(0) >= now);
        assertTrue(Util.getTimesOneDay(-3) < now);
        assertEquals(Util.getFormatDate(now, "yyyy-MM-dd"), Util.getFormatDate(Util.getTimesOneDay(0), "yyyy-MM-dd"));
    }
}
