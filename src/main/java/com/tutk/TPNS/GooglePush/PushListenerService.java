/*
 * Receives GCM push messages and hands their device UID, alert text, event type and event time to
 * PushControl.showNotification.
 */
package com.tutk.TPNS.GooglePush;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.tutk.TPNS.PushControl;

/**
 * This class is used to receive push message
 * implemented GcmListenerService.
 */
public class PushListenerService extends GcmListenerService {

    private static final String LOG_TAG = PushListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i(LOG_TAG, "onMessageReceived "+ data.toString());
        if(data!=null){
            String alert = "";
            String getDevUID = "";
            String eventType = "";
            String eventTime = "";

            getDevUID = data.getString("uid");
            alert = data.getString("alert");
            eventType = data.getString("event_type");
            // When the bundle's string form mentions battery_event_time, that key supplies the
            // time; otherwise event_time does. A missing key leaves its variable null, because
            // Bundle.getString returns null and overwrites the empty default.
            if (data.toString().contains("battery_event_time")) {
                eventTime = data.getString("battery_event_time");
            } else {
                eventTime = data.getString("event_time");
            }

            PushControl.showNotification(this,getDevUID,alert,eventType,eventTime,true);
        }
    }
}
