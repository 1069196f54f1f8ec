// Stand-in for Google Play Services' GcmListenerService (play-services-gcm), which is an AAR no registry here serves: it receives nothing on its own.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** No GCM connection exists here; a host delivers a message by calling onMessageReceived. */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
