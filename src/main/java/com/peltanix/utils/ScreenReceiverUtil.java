package com.peltanix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports screen on, screen off and unlock to one listener while registered.
 */
public class ScreenReceiverUtil {

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private final Context context;
    private ScreenStateListener listener;
    private BroadcastReceiver receiver;

    public ScreenReceiverUtil(Context context) {
        this.context = context;
    }

    public void setScreenReceiverListener(ScreenStateListener listener) {
        this.listener = listener;
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ScreenStateListener l = ScreenReceiverUtil.this.listener;
                if (l == null) {
                    return;
                }
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    l.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    l.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    l.onUserPresent();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    public void stopScreenReceiverListener() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        listener = null;
    }
}
