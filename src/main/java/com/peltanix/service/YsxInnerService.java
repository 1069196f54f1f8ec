package com.peltanix.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.zendavel.joylite.R;

/**
 * Started by YsxRemoteService right after it goes to the foreground. It takes the same
 * notification id (0x101010) into the foreground and leaves it again with the notification
 * removed, then stops; YsxRemoteService stays in the foreground without a visible notification.
 * It must run in YsxRemoteService's process.
 */
public class YsxInnerService extends Service {

    static final int NOTIFICATION_ID = 0x101010;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder nBuilder = new Notification.Builder(this);
        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setContentTitle("RemoteService");
        nBuilder.setContentText("Please keep the RemoteService is running...");
        startForeground(NOTIFICATION_ID, nBuilder.build());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
