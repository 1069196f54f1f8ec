package com.peltanix.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nordavik.Library.util.L;

import io.zendavel.joylite.IAidlInterface;

/**
 * The other half of the keep-alive pair with YsxRemoteService: it binds that service and starts
 * and rebinds it whenever the binding drops. The binder only reports this class's simple name.
 */
public class YsxDoorBellService extends Service {

    DoorBellBinder binder;
    RemoteConnection connection;
    private boolean bound = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DoorBellBinder();
        connection = new RemoteConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (bindService(new Intent(this, YsxRemoteService.class), connection, BIND_IMPORTANT)) {
            bound = true;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    class DoorBellBinder extends IAidlInterface.Stub {

        @Override
        public String getServiceName() {
            return YsxDoorBellService.class.getSimpleName();
        }
    }

    class RemoteConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.i("YsxDoorBellService", "onServiceDisconnected: restart " + name.getClassName());
            startService(new Intent(YsxDoorBellService.this, YsxRemoteService.class));
            if (bindService(new Intent(YsxDoorBellService.this, YsxRemoteService.class), connection, BIND_IMPORTANT)) {
                bound = true;
            }
        }
    }
}
