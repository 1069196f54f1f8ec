package com.nordavik.Library.model;

import android.net.Uri;

import java.io.File;

/**
 * A picked feedback attachment. The no-arg form is the empty "add" tile: both fields null.
 */
public class MediaFileInfo {
    public Uri mediaUri;
    public File mediaFile;

    public MediaFileInfo() {
    }

    public MediaFileInfo(Uri mediaUri, File mediaFile) {
        this.mediaUri = mediaUri;
        this.mediaFile = mediaFile;
    }
}
