/*
 * Supplies shared values for push requests: the server base URLs, the phone's language code and a
 * stable phone id. It also turns a JSON push payload into a system notification. The phone id is
 * built once from the serial number, or a random fallback, and from the Wi-Fi MAC, or a timestamp.
 * It is then kept both in the static PUSH_UDID and in the push_setting preferences, so later calls
 * and later runs return the same value.
 */
package com.tutk.TPNS.GooglePush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.IOTC.R;
import com.peltanix.ui.activity.YsxMainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TPNSManager {

    private static final String LOG_TAG = TPNSManager.class.getSimpleName();
    public static final String PUSH_PRE_NAME = "push_setting";
    public static final String PUSH_SERVER = System.getProperty("joylite.tpns.url", "http://push.iotcplatform.com");
    /**
     * Both base URLs read the same system property, so when it is set they hold the same value and
     * only their defaults differ.
     */
    public static final String PUSH_SERVER_HTTPS = System.getProperty("joylite.tpns.url", "https://push.iotcplatform.com:7380");

    public static String PUSH_UDID = null;

    public static String getLanguage(){
        Locale locale = Locale.getDefault();
        // Returns only the language part, such as "en", with no country.
        return locale.getLanguage();
    }

    public static String getUDID(Context context){
        // Lookup order is the static cache, then the saved preference, then a freshly built id
        // saved with apply, which writes in the background.
        if(PUSH_UDID == null) {

            SharedPreferences setting = context.getSharedPreferences(PUSH_PRE_NAME, Context.MODE_PRIVATE);
            PUSH_UDID = setting.getString("device_imei", null);

            if (PUSH_UDID == null) {
                String androidId = null;
                if (Build.VERSION.SDK_INT >= 9) {
                    androidId = Build.SERIAL;
                }
                if (androidId == null || androidId.equals(""))
                    androidId = getUniqueID();

                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                String wifiMac = null;
                if (wifi != null) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (info != null) {
                        wifiMac = info.getMacAddress();
                    }
                }

                if (wifiMac == null || wifiMac.equals("")) {
                    // Once the colons are stripped below, this gives 14 digits (yyyyMMddHHmmss),
                    // long enough for the six-character split.
                    SimpleDateFormat dd = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    wifiMac = dd.format(date);
                }

                // Interleaves the two parts. For example, androidId "12345678" and MAC
                // "aa:bb:cc:dd:ee:ff" give Uuid {"1234","5678"}, oldStr "aabbccddeeff" and AndStr
                // {"aabbcc","ddeeff"}. The result is "ANaabbcc5678ddeeff1234". The splits need
                // androidId to have at least four characters and the colon-free text at least six.
                String[] Uuid = new String[]{androidId.substring(0, 4), androidId.substring(4)};
                String oldStr = wifiMac.replace(":", "");
                String[] AndStr = new String[]{oldStr.substring(0, 6), oldStr.substring(6)};
                PUSH_UDID = "AN" + AndStr[0] + Uuid[1] + AndStr[1] + Uuid[0];

                setting.edit().putString("device_imei", PUSH_UDID).apply();
            }
        }
        return PUSH_UDID;
    }

    public static void showNotification(Context context, String pushParams) {
        if (TextUtils.isEmpty(pushParams))
            return;
        try {
            JSONObject jsonObject = new JSONObject(pushParams);
            // A payload without uid, or with a null uid, shows nothing. A missing alert or
            // event_type throws JSONException, which is caught and logged, so no notification
            // appears.
            if (!jsonObject.isNull("uid")) {
                String uid = jsonObject.getString("uid");
                String mecontent = jsonObject.getString("alert");
                String event_type = jsonObject.getString("event_type");
                String devUID = uid.toUpperCase();
                // For example, uid "abc123" and alert "Motion" give "Warning:Motion(ABC123)".
                String Message = "Warning:" + mecontent + "(" + devUID + ")";
                Log.d(LOG_TAG, "showNotification: msg=\"" + Message + "\"");
                Intent intent = new Intent(context, YsxMainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", null);
                bundle.putString("dev_uid", devUID);
                bundle.putString("event_type", event_type);
                bundle.putString("action", "notification");
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so a tap opens the main activity with the latest event's UID and
                // type.
                PendingIntent mPendingIntent = PendingIntent.getActivity(
                        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder mBuilder = new Notification.Builder(context);
                mBuilder.setContentIntent(mPendingIntent)
                        .setSmallIcon(io.zendavel.joylite.R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                io.zendavel.joylite.R.drawable.ic_launcher))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setTicker(Message)
                        .setContentTitle(context.getText(R.string.app_name))
                        .setContentText(Message);

                Notification notification = null;
                if (Build.VERSION.SDK_INT < 16) {
                    notification = mBuilder.getNotification();
                } else {
                    notification = mBuilder.build();
                }

                NotificationManager myManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Fixed id 0 means each new push replaces the notification already shown instead
                // of stacking.
                myManager.notify(0, notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Fallback id of at least eight digits built from random parts
    private static String getUniqueID(){
        // first is always 1, and each later term lies between 1 and its multiplier, so sum runs
        // from 8 to 11111111. Adding 10000000 to anything below that keeps the result between
        // 10000000 and 19999999: always eight digits starting with 1.
        int first = (int)(Math.random() * 1 + 1);
        int second = (int)(Math.random() * 10 + 1);
        int third = (int)(Math.random() * 100 + 1);
        int four = (int)(Math.random() * 1000 + 1);
        int five = (int)(Math.random() * 10000 + 1);
        int six = (int)(Math.random() * 100000 + 1);
        int seven = (int)(Math.random() * 1000000 + 1);
        int eight = (int)(Math.random() * 10000000 + 1);
        int sum = first + second + third + four + five + six + seven + eight;

        if (sum < 10000000)
            sum += 10000000;

        return String.valueOf(sum);
    }
}
