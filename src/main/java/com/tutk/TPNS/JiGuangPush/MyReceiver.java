/*
 * Receives push SDK broadcasts and dispatches on the intent action. A new registration ID is
 * stored in JiGuangPush.JPUSH_REG_ID and reported to the server through register, and a custom
 * message becomes a local notification through showPushNotification. The other actions are only
 * logged. Every broadcast first has its extras logged through bundleToString, and onReceive
 * catches any exception, so a malformed broadcast is logged instead of propagating.
 */
package com.tutk.TPNS.JiGuangPush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.tutk.TPNS.PushControl;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {


    /**
     * Flattens the extras into one log line per key, reading the notification ID as an int and the
     * connection flag as a boolean. The JSON extra is expanded to one line per JSON key, so extras
     * {"uid":"A1","alert":"hi"} give two lines ending in [uid - A1] and [alert - hi].
     */
    private static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty or absent JSON extra adds no line at all.
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    continue;
                }
                // Text that does not parse as a JSON object adds no line for this key.
                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            Log.i("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                Log.i("JPush", "[MyReceiver] 接收Registration Id : " + regId);
                //send rid to server
                JiGuangPush.JPUSH_REG_ID = regId;
                // The ID is stored first because register reads it from the static field rather
                // than taking it as an argument.
                JiGuangPush.register(context);
            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                Log.i("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
                showPushNotification(context, bundle);
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                Log.i("JPush", "[MyReceiver] 接收到推送下来的通知");
                int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                Log.i("JPush", "[MyReceiver] 用户点击打开了通知");
            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                Log.i("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                Log.i("JPush", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.i("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            Log.e("JPush", "[MyReceiver] onReceive failed", e);
        }
    }

    /**
     * Reads uid, alert and event_type as required strings from the JSON extra and passes them,
     * with a time string, to PushControl.showNotification. Any missing key or non-JSON text raises
     * JSONException, which is logged, and no notification is shown.
     */
    private void showPushNotification(Context context, Bundle bundle) {
        String jmessageExtras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (!jmessageExtras.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jmessageExtras);
                String uid = json.getString("uid");
                String alert = json.getString("alert");
                String eventType = json.getString("event_type");
                String message = jmessageExtras;
                String dataTime;
                // The battery key is searched for in the raw JSON text rather than tested with
                // has(), so it matches the name anywhere in the message; otherwise event_time is
                // used. For {"uid":"A1","alert":"Motion","event_type":"1","event_time":12345},
                // dataTime becomes "12345".
                if (message.contains("battery_event_time")) {
                    long battery_event_time = json.getLong("battery_event_time");
                    dataTime = String.valueOf(battery_event_time);
                } else {
                    long eventTime = json.getLong("event_time");
                    dataTime = String.valueOf(eventTime);
                }
                PushControl.showNotification(context, uid, alert, eventType, dataTime, true);
            } catch (JSONException e) {
                Log.e("JPush", "[MyReceiver] failed to parse push extras: " + jmessageExtras, e);
            }
        }
    }
}
