package com.nordavik.Library.util;

/**
 * Device date and time in the 8-byte TUTK STimeDay layout: year u16 little-endian at 0, then one
 * byte each for month, day, wday, hour, minute and second at 2 to 7.
 */
public class SDateTime {
    public short year;
    public byte month;
    public byte day;
    public byte wday;
    public byte hour;
    public byte minute;
    public byte second;

    public SDateTime() {
    }

    public SDateTime(byte[] b8) {
        if (b8 == null || b8.length < 8) {
            return;
        }
        year = (short) ((b8[0] & 0xff) | ((b8[1] & 0xff) << 8));
        month = b8[2];
        day = b8[3];
        wday = b8[4];
        hour = b8[5];
        minute = b8[6];
        second = b8[7];
    }
}
