package com.nordavik.Library.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Fixed key and IV of the stored-password obfuscation (AES-128/CBC/PKCS5, Base64 NO_WRAP). */
    private static final byte[] PWD_KEY = "NdvkLibPwdKey#16".getBytes(UTF_8);
    private static final byte[] PWD_IV = "NdvkLibPwdIv#016".getBytes(UTF_8);

    private static final String PASSWORD_CHARS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final int PASSWORD_LENGTH = 8;

    private Utils() {
    }

    /**
     * Deterministic, reversible password obfuscation: the same input always gives the same output,
     * and toDecrypt(toEncrypt(s)) equals s. null counts as "".
     */
    public static String toEncrypt(String plain) {
        byte[] out = cryptPassword(Cipher.ENCRYPT_MODE, (plain == null ? "" : plain).getBytes(UTF_8));
        return out == null ? "" : Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Inverse of toEncrypt; text that was not made by toEncrypt gives "". */
    public static String toDecrypt(String encrypted) {
        if (encrypted == null || encrypted.length() == 0) {
            return "";
        }
        byte[] in;
        try {
            in = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return "";
        }
        byte[] out = cryptPassword(Cipher.DECRYPT_MODE, in);
        return out == null ? "" : new String(out, UTF_8);
    }

    private static byte[] cryptPassword(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(PWD_KEY, "AES"), new IvParameterSpec(PWD_IV));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** A random 8-character password of letters and digits. */
    public static String createPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    /*
     * Time zones. The device time zone code (sent in 944 and read from offset 32 of 1631) is the
     * offset from GMT in minutes, the same unit as the nGMTDiff of 929: 480 is "GMT+08:00", -330 is
     * "GMT-05:30". The strings are in the "GMT+hh:mm" form that TimeZone.getTimeZone parses.
     */

    /** The phone's current offset (daylight saving included) as "GMT+hh:mm". */
    public static String autoGetTimeZone() {
        int offsetMs = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return formatGmt(offsetMs / 60000);
    }

    /** "GMT+hh:mm" (or "GMT", "GMT+h", "+hh:mm") to the device code in minutes; unparsable gives 0. */
    public static int setTimeZone(String zone) {
        if (zone == null) {
            return 0;
        }
        String s = zone.trim();
        if (s.startsWith("GMT") || s.startsWith("UTC")) {
            s = s.substring(3);
        }
        if (s.length() == 0) {
            return 0;
        }
        int sign = 1;
        if (s.charAt(0) == '+' || s.charAt(0) == '-') {
            sign = s.charAt(0) == '-' ? -1 : 1;
            s = s.substring(1);
        }
        try {
            int hours;
            int minutes = 0;
            int colon = s.indexOf(':');
            if (colon >= 0) {
                hours = Integer.parseInt(s.substring(0, colon));
                minutes = Integer.parseInt(s.substring(colon + 1));
            } else {
                hours = Integer.parseInt(s);
            }
            return sign * (hours * 60 + minutes);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Device code (minutes from GMT) to "GMT+hh:mm". */
    public static String getTimeZone(int code) {
        return formatGmt(code);
    }

    /** The 929 nGMTDiff (minutes from GMT) to a TimeZone id "GMT+hh:mm". */
    public static String getZoneTime(int gmtDiffMinutes) {
        return formatGmt(gmtDiffMinutes);
    }

    private static String formatGmt(int minutes) {
        int abs = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+', abs / 60, abs % 60);
    }

    /** Firmware version int to its four bytes, high byte first: 0x33010203 gives "51.1.2.3". */
    public static String getVersion(int version) {
        return ((version >>> 24) & 0xff) + "." + ((version >>> 16) & 0xff) + "."
                + ((version >>> 8) & 0xff) + "." + (version & 0xff);
    }

    /** A NUL-terminated C string (or the whole array when there is no NUL); null gives "". */
    public static String getStringByBytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        return new String(bytes, 0, len, UTF_8);
    }

    /** Upper-case hex digits, two per byte, no separators; null gives "". */
    public static String byteToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** The bytes as UTF-8 text; null gives "". */
    public static String byteToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, UTF_8);
    }

    public static boolean isSDCardValid() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free space on external storage in MB. */
    public static long getSDCardFreeSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() / (1024L * 1024L);
    }

    /** A record clock: "mm:ss" under an hour, "HH:mm:ss" from an hour on. */
    public static String intToDate(int seconds) {
        int s = Math.max(0, seconds);
        int hours = s / 3600;
        int minutes = (s % 3600) / 60;
        int secs = s % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /** Writes bitmap as a JPEG of the given quality, creating the parent folder. */
    public static boolean savePreBitmap(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
