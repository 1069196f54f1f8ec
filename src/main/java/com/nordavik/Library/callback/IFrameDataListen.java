package com.nordavik.Library.callback;

import android.graphics.Bitmap;

/**
 * Receiver of a camera's video: raw encoded frames, decoded bitmaps and the periodic stream figures.
 */
public interface IFrameDataListen {
    /** A raw frame; codecId 80 is H.265, anything else H.264. */
    void receiveData(byte[] frame, int length, int frameSize, byte[] frameInfo, boolean isIFrame, int codecId);

    void receiveBitmap(Bitmap bitmap);

    /** bitRate in kbit/s, frameCount cumulative. */
    void receiveImageInfo(long bitRate, int frameRate, int onlineNum, int frameCount);
}
