package com.peltanix.utils;

/**
 * App-wide preference names and process-wide flags. FIRST_START and CLOUD_EVN are keys in the
 * FIRST_START_APP preferences; APP_BIND_FAIL_UID is a key for Util's string preferences.
 */
public class Constants {
    public static final String FIRST_START_APP = "FIRST_START_APP";
    /** Boolean, true until the cloud area has been chosen. */
    public static final String FIRST_START = "FIRST_START";
    /** Int, the chosen cloud area: 0 overseas, above 0 China. */
    public static final String CLOUD_EVN = "CLOUD_EVN";
    /** UID of a camera whose binding did not finish, or "". */
    public static final String APP_BIND_FAIL_UID = "APP_BIND_FAIL_UID";

    public static boolean hasNewMessage = false;
    public static boolean netWorkAvailable = true;
    /** Doorbell calls may open the call screen; false while a live view is open. */
    public static boolean enableCall = true;
    public static boolean hasNewAppVersion = false;
}
