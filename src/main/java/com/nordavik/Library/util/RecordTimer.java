package com.nordavik.Library.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Record clock: while running, posts what = 8 with the elapsed seconds (Integer) in obj once a
 * second, starting at 1.
 */
public class RecordTimer {

    public static final int MSG_RECORD_TIME = 8;

    private final Handler handler;
    private Timer timer;
    private int seconds;

    public RecordTimer(Handler handler) {
        this.handler = handler;
    }

    public synchronized void startRecordTimer() {
        stopRecordTimer();
        seconds = 0;
        timer = new Timer("RecordTimer");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int elapsed;
                synchronized (RecordTimer.this) {
                    elapsed = ++seconds;
                }
                if (handler != null) {
                    handler.obtainMessage(MSG_RECORD_TIME, Integer.valueOf(elapsed)).sendToTarget();
                }
            }
        }, 1000, 1000);
    }

    public synchronized void stopRecordTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        seconds = 0;
    }
}
