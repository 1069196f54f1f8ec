package com.nordavik.Library.util;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Talk-level indicator. startGetFalseDecibelLevel does not measure anything: it reports a
 * simulated level from 1 to 7 every 200 ms, on a timer thread, until stopGetDecibelLevel.
 */
public class AudioDecibelLevel {

    public interface DecibelLevelListener {
        void getDecibelLevel(int dB);
    }

    private static final int MIN_LEVEL = 1;
    private static final int MAX_LEVEL = 7;
    private static final long PERIOD_MS = 200;

    private static AudioDecibelLevel instance;

    private volatile DecibelLevelListener listener;
    private final Random random = new Random();
    private Timer timer;

    private AudioDecibelLevel() {
    }

    public static synchronized AudioDecibelLevel getInstance() {
        if (instance == null) {
            instance = new AudioDecibelLevel();
        }
        return instance;
    }

    public void setDecibelLevelListener(DecibelLevelListener listener) {
        this.listener = listener;
    }

    public synchronized void startGetFalseDecibelLevel() {
        stopGetDecibelLevel();
        timer = new Timer("AudioDecibelLevel");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                DecibelLevelListener l = listener;
                if (l != null) {
                    l.getDecibelLevel(MIN_LEVEL + random.nextInt(MAX_LEVEL - MIN_LEVEL + 1));
                }
            }
        }, 0, PERIOD_MS);
    }

    public synchronized void stopGetDecibelLevel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
