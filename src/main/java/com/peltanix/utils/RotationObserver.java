package com.peltanix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the system auto-rotate setting and keeps the orientation listener enabled only while it
 * is on.
 */
public class RotationObserver extends ContentObserver {

    private final ContentResolver resolver;
    private final OrientionChangeListener listener;

    public RotationObserver(Context context, Handler handler, OrientionChangeListener listener) {
        super(handler);
        this.resolver = context.getContentResolver();
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (getRotationStatus() == 1) {
            listener.enable();
        } else {
            listener.disable();
        }
    }

    /** Registers and applies the current setting. */
    public void startObserver() {
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        onChange(false);
    }

    public void stopObserver() {
        resolver.unregisterContentObserver(this);
        listener.disable();
    }

    /** 1 while the system auto-rotate is on, 0 otherwise. */
    public int getRotationStatus() {
        return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
    }
}
