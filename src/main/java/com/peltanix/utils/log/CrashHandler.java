package com.peltanix.utils.log;

import android.content.Context;
import android.os.Build;

import com.nordavik.Library.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes uncaught exceptions to a crash log in /sdcard/Buglist/, the folder AlarmReceiver uploads,
 * then hands them to the previous handler. init also starts the logcat copy.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_DIR = "/sdcard/Buglist/";
    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private boolean logcatStarted = false;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        // The logcat thread can be started only once per process.
        if (!logcatStarted) {
            logcatStarted = true;
            LogcatFileManager.getInstance().startLogcatManager(this.context);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashLog(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        printer.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        printer.println("package=" + (context == null ? "" : context.getPackageName()));
        printer.println("model=" + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT);
        printer.println("thread=" + thread.getName());
        ex.printStackTrace(printer);
        printer.flush();
        File dir = new File(LOG_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            L.e("CrashHandler", "no crash log folder " + LOG_DIR);
            return;
        }
        String name = "crash_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".txt";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, name));
            out.write(writer.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            L.e("CrashHandler", "crash log not written: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
