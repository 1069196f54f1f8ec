// Stand-in for the listener interface of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves.
package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * What Camera calls on every registered listener, always on one of its worker threads:
 * session and channel results, IO-control replies, frames and the frame statistics.
 */
public interface IRegisterIOTCListener {

    /** A decoded frame of the channel; bmp is never null. */
    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame);

    /**
     * A raw frame of the channel: buf is an Annex-B H.264 access unit (buf.length == length == frmSize),
     * frmInfoBuf the 16-byte frame header, codecId 78 (H.264).
     */
    void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frmSize,
                                       byte[] frmInfoBuf, boolean isIFrame, int codecId);

    /** About once a second while the channel shows: bitRate in kbit/s, frameCount cumulative. */
    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNums,
                          int frameCount, int incompleteFrameCount);

    /** Session progress: one of Camera.CONNECTION_STATE_*. */
    void receiveSessionInfo(Camera camera, int resultCode);

    /** Channel result of start(): 2 connected, 5 wrong password, 8 failed. */
    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    /** The camera's reply to sendIOCtrl (never null). */
    void receiveIOCtrlData(Camera camera, int avChannel, int ioType, byte[] data);
}
