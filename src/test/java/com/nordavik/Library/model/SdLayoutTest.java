package com.nordavik.Library.model;

import com.nordavik.Library.util.SDateTime;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Byte layouts of the SD-card replies 2065 and 2067 as ControlManager slices them.
 */
public class SdLayoutTest {

    /** 8 bytes: year u16 LE, month, day, wday, hour, minute, second. */
    private static byte[] dateTime(int year, int month, int day, int wday, int hour, int minute, int second) {
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday,
                (byte) hour, (byte) minute, (byte) second};
    }

    @Test
    public void sDateTimeReadsStTimeDayLayout() {
        SDateTime t = new SDateTime(dateTime(2024, 12, 31, 2, 23, 59, 58));
        assertEquals(2024, t.year);
        assertEquals(12, t.month);
        assertEquals(31, t.day);
        assertEquals(2, t.wday);
        assertEquals(23, t.hour);
        assertEquals(59, t.minute);
        assertEquals(58, t.second);
    }

    @Test
    public void sDayEventInfoDecodesAndSortsByTime() {
        SDayEventInfo event = new SDayEventInfo(dateTime(2024, 3, 7, 4, 9, 5, 30));
        assertEquals("09:05:30", event.getTime());
        assertEquals("2024-03-07 09:05:30", event.getDateTime());
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 7, 9, 5, 30);
        assertEquals(c.getTimeInMillis(), event.getTimeInMillis());

        List<SDayEventInfo> list = new ArrayList<SDayEventInfo>();
        list.add(new SDayEventInfo(dateTime(2024, 3, 7, 4, 9, 5, 30)));
        list.add(new SDayEventInfo(dateTime(2024, 3, 7, 4, 10, 0, 0)));
        list.add(new SDayEventInfo(dateTime(2024, 3, 7, 4, 8, 59, 59)));
        // Same comparator as SDCardEventInfoActivity.sortByTime: newest first.
        Collections.sort(list, new Comparator<SDayEventInfo>() {
            @Override
            public int compare(SDayEventInfo lhs, SDayEventInfo rhs) {
                return rhs.getDateTime().compareTo(lhs.getDateTime());
            }
        });
        assertEquals("10:00:00", list.get(0).getTime());
        assertEquals("08:59:59", list.get(2).getTime());
    }

    @Test
    public void sDayRecordInfoDecodesDateAndCount() {
        // year 2024 LE, month 3, day 7, count 300 LE
        SDayRecordInfo day = new SDayRecordInfo(new byte[]{(byte) 0xE8, 0x07, 3, 7, 0x2C, 0x01});
        assertEquals("2024-03-07", day.getDate());
        assertEquals(300, day.getNumber());
        // SDCardEventInfoActivity parses the parts back with Short/Byte.
        String[] parts = day.getDate().split("-");
        assertEquals(2024, Short.parseShort(parts[0]));
        assertEquals(3, Byte.parseByte(parts[1]));
        assertEquals(7, Byte.parseByte(parts[2]));
    }
}
