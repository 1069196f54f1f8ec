package com.peltanix.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Paths of the app's files on shared storage; every builder creates the folder it returns or
 * writes into. Event files are named "UID_yyyyMMddHHmmss.ext" (see Util.getEventTime), with the
 * recording's thumbnail under RecThumb with the same stem and ".thumb". No folder holds a "_",
 * because names are parsed from the first "_" of the whole path.
 */
public class PathUtil {

    private PathUtil() {
    }

    /** "JoyLite" at the root of shared storage, or in the app's files folder while none is mounted. */
    public static String getSDFilePath(Context context) {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        return mkdirs(new File(root, "JoyLite"));
    }

    /** The camera's last preview picture, under Preview. */
    public static String getSnapshotPath(Context context, String uid) {
        return folder(context, "Preview") + "/" + uid + ".jpeg";
    }

    /** The last preview picture of a battery camera's channel. */
    public static String getSnapshotPath(Context context, String uid, int channel) {
        return folder(context, "Preview") + "/" + uid + "_c" + channel + ".jpeg";
    }

    /** A new snapshot file, Snapshot/UID/UID_time.jpeg. */
    public static String getCapturePath(Context context, String uid) {
        return folder(context, "Snapshot/" + uid) + "/" + fileStem(uid, System.currentTimeMillis()) + ".jpeg";
    }

    /** [0] a new recording Record/UID/UID_time.mp4, [1] its thumbnail RecThumb/UID/UID_time.thumb. */
    public static String[] getRecordPath(Context context, String uid) {
        return getCloudRecordPath(context, uid, System.currentTimeMillis());
    }

    /** As getRecordPath, named from the cloud event's time ms, so the media list shows it. */
    public static String[] getCloudRecordPath(Context context, String uid, long ms) {
        String stem = fileStem(uid, ms);
        return new String[]{folder(context, "Record/" + uid) + "/" + stem + ".mp4",
                folder(context, "RecThumb/" + uid) + "/" + stem + ".thumb"};
    }

    /** The folder of the camera's preset-position pictures, ending in "/". */
    public static String getLocationPicPath(Context context, String uid) {
        return folder(context, "Location/" + uid) + "/";
    }

    /** The picture of preset position id, "{LocationCol[id]}_name.jpeg" in getLocationPicPath. */
    public static String addLocationPicPath(Context context, String uid, String name, int id) {
        return getLocationPicPath(context, uid) + "{LocationCol[" + id + "]}_" + name + ".jpeg";
    }

    private static String folder(Context context, String sub) {
        return mkdirs(new File(getSDFilePath(context), sub));
    }

    private static String fileStem(String uid, long ms) {
        return uid + "_" + new SimpleDateFormat(Util.FILE_TIME_PATTERN, Locale.US).format(new Date(ms));
    }

    private static String mkdirs(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
