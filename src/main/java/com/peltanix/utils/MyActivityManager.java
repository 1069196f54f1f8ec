package com.peltanix.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the live activities through Application.ActivityLifecycleCallbacks once register has
 * been called from the Application.
 */
public class MyActivityManager {

    private static final MyActivityManager instance = new MyActivityManager();

    private final List<Activity> activities = new ArrayList<Activity>();
    private boolean registered = false;

    private MyActivityManager() {
    }

    public static MyActivityManager getMyActivityManager() {
        return instance;
    }

    public synchronized void register(Application application) {
        if (registered) {
            return;
        }
        registered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /** Finishes every live activity except those of class keep. */
    public void finishOtherActivity(Class<?> keep) {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (activity.getClass() != keep && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
