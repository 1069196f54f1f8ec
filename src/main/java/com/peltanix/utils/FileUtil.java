package com.peltanix.utils;

import android.content.Context;

import java.io.File;

/**
 * Deletes the app's files: a single file or tree, or everything kept for one camera.
 */
public class FileUtil {

    private FileUtil() {
    }

    /** Deletes file, or the folder and everything under it. */
    public static void delete(Context context, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    delete(context, child);
                }
            }
        }
        file.delete();
    }

    /**
     * Deletes the camera's snapshots, recordings, thumbnails, preset pictures and preview pictures.
     * The first argument is null at every call site and is not used.
     */
    public static void deleteDeviceFiles(Object unused, Context context, String uid) {
        if (uid == null || uid.length() == 0) {
            return;
        }
        String root = PathUtil.getSDFilePath(context);
        delete(context, new File(root + "/Snapshot/" + uid));
        delete(context, new File(root + "/Record/" + uid));
        delete(context, new File(root + "/RecThumb/" + uid));
        delete(context, new File(root + "/Location/" + uid));
        File[] previews = new File(root + "/Preview").listFiles();
        if (previews != null) {
            for (File preview : previews) {
                String name = preview.getName();
                if (name.startsWith(uid + ".") || name.startsWith(uid + "_")) {
                    delete(context, preview);
                }
            }
        }
    }
}
