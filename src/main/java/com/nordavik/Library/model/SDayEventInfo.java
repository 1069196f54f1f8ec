package com.nordavik.Library.model;

import com.nordavik.Library.util.SDateTime;

import java.util.Calendar;
import java.util.Locale;

/**
 * One SD-card event from reply 2065, 8 bytes in the SDateTime layout. The time is the device's
 * wall-clock time, read in the phone's time zone.
 */
public class SDayEventInfo {
    private SDateTime dateTime;

    public SDayEventInfo(byte[] b8) {
        this.dateTime = new SDateTime(b8);
    }

    public long getTimeInMillis() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(dateTime.year, dateTime.month - 1, dateTime.day, dateTime.hour, dateTime.minute, dateTime.second);
        return c.getTimeInMillis();
    }

    /** "HH:mm:ss". */
    public String getTime() {
        return String.format(Locale.US, "%02d:%02d:%02d", dateTime.hour, dateTime.minute, dateTime.second);
    }

    /** "yyyy-MM-dd HH:mm:ss", zero-padded so that string order is time order. */
    public String getDateTime() {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", dateTime.year & 0xffff,
                dateTime.month, dateTime.day, dateTime.hour, dateTime.minute, dateTime.second);
    }
}
