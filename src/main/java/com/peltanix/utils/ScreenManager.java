package com.peltanix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Starts the one-pixel activity that keeps the app in the foreground while the screen is off,
 * and finishes it when the screen comes on. That activity registers itself with setActivity.
 */
public class ScreenManager {

    private static final String ONE_PIXEL_ACTIVITY = "com.peltanix.ui.activity.OnePixelActivity";
    private static ScreenManager instance;

    private final Context context;
    private WeakReference<Activity> activityRef;

    private ScreenManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenManager(context);
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public void startOnePixelActivity() {
        Intent intent = new Intent();
        intent.setClassName(context, ONE_PIXEL_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void finishActivity() {
        Activity activity = activityRef == null ? null : activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        activityRef = null;
    }
}
