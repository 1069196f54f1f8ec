package com.nordavik.Library.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class ShareApi {
    private ShareApi() {
    }

    private volatile static ShareApi instance = null;

    /**
     * Creates the instance lazily. The null check runs under the class lock, so concurrent first
     * calls build only one object.
     */
    public static ShareApi sharedInstance() {
        synchronized (ShareApi.class) {
            if (instance == null) {
                instance = new ShareApi();
            }
        }
        return instance;
    }


    public void ShareMediaByOther(Context context,String filePath,String text) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        String type = getMimeType( new File(filePath));

        Uri uri = toUri(context ,filePath);
        // If the file does not exist, no chooser is shown and the call returns without any
        // feedback.
        if(uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The same text is both the shared EXTRA_TEXT and the chooser title.
            context.startActivity(Intent.createChooser(intent, text));
        }
    }

    /**
     * Returns null when the file is missing or building the File throws.
     */
    private Uri toUri(Context context, String file) {
        Uri uri = null;
        try {
            File imageFile = new File(file);
            if (imageFile.exists()) {
                uri = Uri.fromFile(imageFile);
            }
        } catch (Exception e) {
        }
        return uri;
    }


    private static String getFileExtension(final File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }

        final String fileName = file.getName();
        // A name ending in a dot counts as having no extension, so null is returned rather than
        // "".
        if (fileName.equals("") || fileName.endsWith(".")) {
            return null;
        }

        final int index = fileName.lastIndexOf(".");

        if (index != -1) {
            // Only the part after the last dot is used, so "clip.v2.MP4" gives "mp4". Locale.US
            // keeps the lowercasing independent of the device language.
            return fileName.substring(index + 1).toLowerCase(Locale.US);
        } else {
            return null;
        }
    }

    public static String getMimeType(final File file) {
        String mime;

        final String extension = getFileExtension(file);
        if (extension == null) {
            mime = "file/*";
        } else {
            final MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            mime = mimeMap.getMimeTypeFromExtension(extension);

            if (mime == null || mime.isEmpty()) {
                mime = "file/*";
            }
        }

        return mime;
    }
}
