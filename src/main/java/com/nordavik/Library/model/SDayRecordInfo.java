package com.nordavik.Library.model;

import java.util.Locale;

/**
 * One day with SD-card events from reply 2067, 6 bytes: year u16 little-endian, month, day,
 * event count u16 little-endian.
 */
public class SDayRecordInfo {
    private int year;
    private int month;
    private int day;
    private int number;

    public SDayRecordInfo(byte[] b6) {
        if (b6 == null || b6.length < 6) {
            return;
        }
        year = (b6[0] & 0xff) | ((b6[1] & 0xff) << 8);
        month = b6[2] & 0xff;
        day = b6[3] & 0xff;
        number = (b6[4] & 0xff) | ((b6[5] & 0xff) << 8);
    }

    /** "yyyy-MM-dd", zero-padded so that string order is date order. */
    public String getDate() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    public int getNumber() {
        return number;
    }
}
