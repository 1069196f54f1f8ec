package com.nordavik.Library.util;

import android.os.Environment;

public class SDLog {

    private SDLog() {
    }

    /**
     * The folder com.peltanix.utils.log.LogcatFileManager writes its logcache files to:
     * Context.getExternalFilesDir("") of the app, built here without a Context.
     */
    public static String getLogFolder() {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + io.zendavel.joylite.BuildConfig.APPLICATION_ID + "/files/";
    }
}
