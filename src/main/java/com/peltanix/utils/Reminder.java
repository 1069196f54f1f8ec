package com.peltanix.utils;

import android.os.Handler;
import android.os.Message;

/**
 * A countdown on the caller's Handler: scheduleTimer(n) sends what 111 with arg1 n, n-1, ... 0,
 * one second apart, the first after delayMs.
 */
public class Reminder {

    private static final int MSG_COUNT_DOWN = 111;

    private final int delayMs;
    private final Handler handler;
    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Message msg = handler.obtainMessage(MSG_COUNT_DOWN, remaining, 0);
            handler.sendMessage(msg);
            if (remaining > 0) {
                remaining--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    public Reminder(int delayMs, Handler handler) {
        this.delayMs = delayMs;
        this.handler = handler;
    }

    /** Restarts the countdown from seconds. */
    public void scheduleTimer(int seconds) {
        recycleTimer();
        remaining = seconds;
        handler.postDelayed(tick, delayMs);
    }

    public void recycleTimer() {
        handler.removeCallbacks(tick);
    }
}
