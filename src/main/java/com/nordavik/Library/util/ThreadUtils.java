package com.nordavik.Library.util;

public class ThreadUtils {

    private ThreadUtils() {
    }

    /** Number of CPU cores, at least 1. */
    public static int calculateBestThreadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
