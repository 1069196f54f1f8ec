/*
 * Keeps a foreground service running that binds to YsxDoorBellService, and restarts and rebinds
 * that service whenever the binding drops. Its AIDL binder reports only this class's simple name.
 * onCreate posts the foreground notification under id 0x101010. onStartCommand binds through the
 * shared DoorBellConnection, and onDestroy cancels that notification and unbinds the same
 * connection.
 */
package com.peltanix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nordavik.Library.util.L;

import io.zendavel.joylite.IAidlInterface;
import io.zendavel.joylite.R;

public class YsxRemoteService extends Service {

    /**
     * Created once in onCreate and returned by every onBind call.
     */
    RemoteBinder binder;
    DoorBellConnection connection;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (binder == null)
            binder = new RemoteBinder();
        connection = new DoorBellConnection();
        L.i("YsxRemoteService", "---->onCreate,启动服务");
        // On API 18 and up the notification gets an icon and text, and YsxInnerService is also
        // started; below 18 an empty Notification is used instead.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            Notification.Builder nBuilder = new Notification.Builder(this);
            nBuilder.setSmallIcon(R.drawable.ic_launcher);
            nBuilder.setContentTitle("RemoteService");
            nBuilder.setContentText("Please keep the RemoteService is running...");
            startForeground(0x101010, nBuilder.build());
            startService(new Intent(this, YsxInnerService.class));
        } else {
            startForeground(0x101010, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Same id as the one passed to startForeground.
            notificationManager.cancel(0x101010);
        }
        unbindService(connection);
        L.i("YsxRemoteService", "---->onDestroy,停止服务");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Binds again on every start command. With START_STICKY the system recreates the service
        // after it is killed and calls this again, which restores the binding.
        bindService(new Intent(this, YsxDoorBellService.class), connection, BIND_IMPORTANT);
        return START_STICKY;
    }

    class RemoteBinder extends IAidlInterface.Stub {

        @Override
        public String getServiceName() {
            return YsxRemoteService.class.getSimpleName();
        }
    }

    class DoorBellConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.i("YsxRemoteService", "onServiceDisconnected: 启动YsxDoorBellService " + name.getClassName());
            // Starts the service explicitly before rebinding, through the same connection object
            // that onDestroy later unbinds.
            startService(new Intent(YsxRemoteService.this, YsxDoorBellService.class));
            bindService(new Intent(YsxRemoteService.this, YsxDoorBellService.class), connection, BIND_IMPORTANT);
        }
    }
}
