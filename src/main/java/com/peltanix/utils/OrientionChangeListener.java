package com.peltanix.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

/**
 * Turns the activity to portrait or either landscape as the phone is turned. The host handles
 * the change in onConfigurationChanged; RotationObserver enables this only while the system's
 * auto-rotate is on.
 */
public class OrientionChangeListener extends OrientationEventListener {

    private final WeakReference<Activity> activityRef;

    public OrientionChangeListener(Activity activity) {
        super(activity);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        Activity activity = activityRef.get();
        if (activity == null || orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        int requested;
        if (orientation > 350 || orientation < 10) {
            requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation > 80 && orientation < 100) {
            requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (orientation > 260 && orientation < 280) {
            requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return;
        }
        if (activity.getRequestedOrientation() != requested) {
            activity.setRequestedOrientation(requested);
        }
    }
}
