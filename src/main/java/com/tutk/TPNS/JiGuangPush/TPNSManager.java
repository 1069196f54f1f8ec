/*
 * Supplies the push server base URLs, a language code and a per-install device ID used in the
 * request URLs. The ID is cached in a static field and in shared preferences, so it is built once
 * and then reused across calls and app restarts.
 */
package com.tutk.TPNS.JiGuangPush;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TPNSManager {

    /**
     * Both constants read the same system property key, and each default applies only while that
     * property is unset.
     */
    public static final String PUSH_SERVER = System.getProperty("joylite.tpns.cn.url", "http://push.kalay.net.cn:7379");
    public static final String PUSH_SERVER_HTTPS = System.getProperty("joylite.tpns.cn.url", "https://push.kalay.net.cn:7380");

    public static final String PUSH_PRE_NAME = "push_setting";
    public static String PUSH_UDID = null;

    //language
    public static String getLanguage() {
        // Any language code containing ko maps to kor; for example, ko gives kor while en stays
        // en.
        String lan = Locale.getDefault().getLanguage();
        if (lan.contains("ko"))
            lan = "kor";
        else
            lan = Locale.getDefault().getLanguage();
        return lan;
    }

    //UDID
    public static String getUDID(Context context) {
        if (PUSH_UDID == null) {
            SharedPreferences prefs = context.getSharedPreferences(PUSH_PRE_NAME, Context.MODE_PRIVATE);
            PUSH_UDID = prefs.getString("device_imei", null);

            if (PUSH_UDID == null) {
                String serial = null;

                if (Build.VERSION.SDK_INT >= 9) {
                    serial = Build.SERIAL;
                }

                if (serial == null || serial.equals("")) {
                    // The first term is always 1 and the k-th lies between 1 and 10 to the power
                    // k-1, so the sum runs from 8 to 11111111. Lifting values below 10000000 keeps
                    // the result at eight digits, which the four-character split below needs.
                    int rand_num = (int) (Math.random() * 1 + 1)
                            + (int) (Math.random() * 10 + 1)
                            + (int) (Math.random() * 100 + 1)
                            + (int) (Math.random() * 1000 + 1)
                            + (int) (Math.random() * 10000 + 1)
                            + (int) (Math.random() * 100000 + 1)
                            + (int) (Math.random() * 1000000 + 1)
                            + (int) (Math.random() * 10000000 + 1);
                    if (rand_num < 10000000)
                        rand_num += 10000000;

                    serial = String.valueOf(rand_num);
                }

                WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String wifiMac = null;
                if (wifiMan != null) {
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    if (wifiInf != null)
                        wifiMac = wifiInf.getMacAddress();
                }

                if (wifiMac == null || wifiMac.equals("")) {
                    // Without a MAC address the current time is used; once its colons are removed,
                    // its fourteen digits leave room for the six-character split.
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy:MM:dd:HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    wifiMac = formatter.format(curDate);
                }

                String[] serial_split = {serial.substring(0, 4), serial.substring(4)};
                String tmp_mac = wifiMac.replace(":", "");
                String[] mac_split = {tmp_mac.substring(0, 6), tmp_mac.substring(6)};

                // Interleaves the halves: MAC aa:bb:cc:dd:ee:ff and serial 12345678 give
                // ANaabbcc5678ddeeff1234.
                PUSH_UDID = "AN" + mac_split[0] + serial_split[1] + mac_split[1] + serial_split[0];
                prefs.edit().putString("device_imei", PUSH_UDID).apply();
            }
        }

        return PUSH_UDID;
    }
}
