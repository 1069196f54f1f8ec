package com.nordavik.Library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the listener when a stream volume changes (android.media.VOLUME_CHANGED_ACTION).
 */
public class VolumeChangeReceiver extends BroadcastReceiver {

    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public interface OnVolumeListen {
        void onVolumeChange();
    }

    private OnVolumeListen listener;

    public VolumeChangeReceiver(OnVolumeListen listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && VOLUME_CHANGED_ACTION.equals(intent.getAction()) && listener != null) {
            listener.onVolumeChange();
        }
    }

    public static void registerVolumeChangeReceiver(Context context, VolumeChangeReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public static void unRegisterVolumeChangeReceiver(Context context, VolumeChangeReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
