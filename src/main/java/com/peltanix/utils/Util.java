package com.peltanix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;

import com.nordavik.Library.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers: string preferences, dates (times are epoch ms), C strings and the names of the
 * files PathUtil builds, which are "UID_yyyyMMddHHmmss[_cN].ext" with no "_" in the UID.
 */
public class Util {

    private static final String PREFS_NAME = "YSX_APP_PREFS";
    static final String FILE_TIME_PATTERN = "yyyyMMddHHmmss";
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private Util() {
    }

    /** "" when the key was never written. */
    public static String getStringFromSharedPreferences(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putStringToSharedPreferences(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Stores the password of one Wi-Fi network in the preferences file fileName, keyed by ssid. */
    public static void writeDataToPreferences(Context context, String fileName, String ssid, String pwd) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(ssid, pwd).commit();
    }

    /**
     * Returns "wifiname" (the ssid, or "" when nothing is stored for it) and "wifipwd" (the stored
     * password, or "").
     */
    public static Map<String, String> readDataFromPreferences(Context context, String fileName, String ssid) {
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        Map<String, String> map = new HashMap<String, String>();
        if (ssid != null && prefs.contains(ssid)) {
            map.put("wifiname", ssid);
            map.put("wifipwd", prefs.getString(ssid, ""));
        } else {
            map.put("wifiname", "");
            map.put("wifipwd", "");
        }
        return map;
    }

    /** ms in the phone's time zone. */
    public static String getFormatDate(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    /** ms in the time zone timeZone ("GMT+08:00"); an empty or null zone means the phone's. */
    public static String getFormatDateWithTimezone(long ms, String pattern, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (timeZone != null && timeZone.length() > 0) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(ms));
    }

    /** The last millisecond of the day dayOffset days from today (0 is today), phone time. */
    public static long getTimesOneDay(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /** "yyyy-MM-dd"; month is 0-based, as Calendar.MONTH. */
    public static String getRealDate(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /** "yyyy-MM"; month is 0-based. */
    public static String getRealMonth(int year, int month) {
        return String.format(Locale.US, "%04d-%02d", year, month + 1);
    }

    /** The start of the day "yyyy-MM-dd" in the phone's time zone; 0 when it cannot be read. */
    public static long date2TimeMillis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A NUL-terminated C string. */
    public static String byteToString(byte[] bytes) {
        return Utils.getStringByBytes(bytes);
    }

    /** The bytes before the first NUL. */
    public static byte[] castByteArr(byte[] bytes) {
        if (bytes == null) {
            return new byte[0];
        }
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        return Arrays.copyOf(bytes, len);
    }

    /** Tells the media scanner that path was added or removed. */
    public static void scanFileAsync(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** Copies the tree under srcDir into dstDir. 0 on success, -1 when srcDir is missing or a copy fails. */
    public static int copyFilePath(String srcDir, String dstDir) {
        File src = new File(srcDir);
        if (!src.isDirectory()) {
            return -1;
        }
        return copyTree(src, new File(dstDir)) ? 0 : -1;
    }

    private static boolean copyTree(File src, File dst) {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                return false;
            }
            File[] files = src.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!copyTree(file, new File(dst, file.getName()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The UID: the part of the file name before the first "_". */
    public static String getEventUid(String fileName) {
        int i = fileName.indexOf("_");
        return i < 0 ? fileName : fileName.substring(0, i);
    }

    /** 65554 for a snapshot (".jpeg"), 65555 for a recording (".mp4"), 0 otherwise. */
    public static int getEventType(String ext) {
        if (".jpeg".equals(ext)) {
            return 65554;
        }
        if (".mp4".equals(ext)) {
            return 65555;
        }
        return 0;
    }

    /**
     * From "UID_yyyyMMddHHmmss[_cN].ext": part 1 the sortable stamp "yyyyMMddHHmmss", part 2 the
     * date "yyyy-MM-dd", part 3 the time "HH:mm:ss"; "" when the name has no such stamp.
     */
    public static String getEventTime(String fileName, int part) {
        int dot = fileName.lastIndexOf(".");
        String stem = dot < 0 ? fileName : fileName.substring(0, dot);
        String[] parts = stem.split("_");
        if (parts.length < 2 || parts[1].length() != FILE_TIME_PATTERN.length()) {
            return "";
        }
        String stamp = parts[1];
        switch (part) {
            case 1:
                return stamp;
            case 2:
                return stamp.substring(0, 4) + "-" + stamp.substring(4, 6) + "-" + stamp.substring(6, 8);
            case 3:
                return stamp.substring(8, 10) + ":" + stamp.substring(10, 12) + ":" + stamp.substring(12, 14);
            default:
                return "";
        }
    }
}
