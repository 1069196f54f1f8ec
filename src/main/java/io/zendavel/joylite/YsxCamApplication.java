/*
 * Sets up process-wide state when the app starts. It keeps a static reference to itself, opens the
 * default preferences, and creates cache, snapshot and log folders. The log folder is handed to
 * the two native video SDKs. Lifecycle callbacks share the splashLaunched flag: if an activity
 * appears before the splash has run and DeviceManager has no instance, the process restarts
 * through the launcher intent. It also installs the crash handler and probes HEVC hardware
 * decoding on a background thread. Above API level O it sets a framework flag by reflection so the
 * hidden-API warning counts as already shown.
 */
package io.zendavel.joylite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.util.L;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.frame.ISurfaceView;
import com.peltanix.utils.MyActivityManager;
import com.peltanix.utils.log.CrashHandler;
import com.peltanix.utils.log.LogcatFileManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class YsxCamApplication extends Application {
    /**
     * Assigned at the start of onCreate; null before the application is created.
     */
    public static Application ysxCamApplication;
    public final static boolean isDebugMode = false;

    public static final int ServerEnv = 2;
    public SharedPreferences mPrefs;

    private File snapshotDir;
    private File sdCacheDir;
    /**
     * Set to true when SplashActivity is created and reset when YsxMainActivity stops; the restart
     * checks read it.
     */
    private boolean splashLaunched = false;

    public static boolean enableCloudService = true;
    public static boolean enableOneKeySet = true;
    public static boolean enableFeedbackService = false;
    public static boolean enableHWDecode = false;
    public static boolean H264HWDecode = false;
    /**
     * Stays false until the probe thread started by detectHwDecode finishes.
     */
    public static boolean H265HWDecode = false;

    private void disableHiddenApiWarning() {
        try {
            Class<?> build = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> whiteListCtor = build.getDeclaredConstructor(String.class);
            whiteListCtor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first block's exceptions are only printed, so this step still runs if the first
        // lookup fails.
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver and returns
            // the process's ActivityThread instance.
            Object activityThread = declaredMethod.invoke(null);

            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public File getSDCacheDir() {
        return sdCacheDir;
    }

    public File getSnapshot() {
        return snapshotDir;
    }

    public void initCacheDir() {
        getFilesDir();
        // Built by string concatenation, e.g. the external cache path plus "/temp"; mkdirs also
        // creates any missing parent folders.
        sdCacheDir = new File(getExternalCacheDir() + "/temp");
        snapshotDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!sdCacheDir.exists()) {
            sdCacheDir.mkdirs();
        }
        if (!snapshotDir.exists()) {
            snapshotDir.mkdirs();
        }
    }

    public void initDebugDir() {

        // Relies on sdCacheDir, so initCacheDir must run first, as onCreate does.
        File file = new File(sdCacheDir + "/log");
        if (!file.exists()) {
            file.mkdirs();
        }
        AVAPIs.AV_Set_Log_Path(file.getPath() + "/AVAPI_LOG.txt", 0);
        IOTCAPIs.IOTC_Set_Log_Path(file.getPath() + "/IOTCAPI_LOG.txt", 0);
        Log.i("WL", "log path : " + file.getPath());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        ysxCamApplication = this;
        L.isDebug = isDebugMode;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        initCacheDir();

        // A failure while setting up logs is printed, and startup continues without them.
        try {
            initDebugDir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        YsxCamApplication.this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity.getLocalClassName().contains(SplashActivity.class.getSimpleName())) {
                    splashLaunched = true;

                }
                // An activity created while the flag is false and DeviceManager has no instance
                // (for example, one restored by the system after the process was killed) triggers
                // a full restart through the launcher.
                if (!splashLaunched && DeviceManager.getDeviceManager() == null) {
                    restartApp();
                }

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!splashLaunched && DeviceManager.getDeviceManager() == null) {
                    restartApp();
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clearing the flag here means a later create or resume without a DeviceManager
                // instance will restart the app again.
                if (activity.getLocalClassName().contains(YsxMainActivity.class.getSimpleName())) {
                    splashLaunched = false;
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        CrashHandler.getInstance().init(this);
        MyActivityManager.getMyActivityManager().register(this);

        detectHwDecode();

        // Only API levels strictly above O take this path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            disableHiddenApiWarning();
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogcatFileManager.getInstance().stopLogcatManager();
    }

    public void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launcher intent is started first; the process is then killed, with System.exit as a
        // second way to end it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }

    private void detectHwDecode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // MIME is set to HEVC before isSupport is called, and the result goes into
                // H265HWDecode off the main thread.
                ISurfaceView.MIME = MediaFormat.MIMETYPE_VIDEO_HEVC;
                H265HWDecode = ISurfaceView.isSupport();
            }
        }).start();
    }

}
