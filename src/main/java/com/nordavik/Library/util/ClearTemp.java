package com.nordavik.Library.util;

import java.io.File;

/**
 * Deletes the plain files directly inside a folder; sub-folders are left alone.
 */
public class ClearTemp {

    private String dirPath;

    public ClearTemp(String dirPath) {
        this.dirPath = dirPath;
    }

    /** Number of files deleted, or -1 when the folder does not exist. */
    public int clearTempFile() {
        return clearTempFileWithPath(dirPath);
    }

    /** Number of files deleted, or -1 when the folder does not exist. */
    public static int clearTempFileWithPath(String dir) {
        if (dir == null) {
            return -1;
        }
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            return -1;
        }
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.delete()) {
                    count++;
                }
            }
        }
        return count;
    }
}
