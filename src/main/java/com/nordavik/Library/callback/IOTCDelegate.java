package com.nordavik.Library.callback;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * Base of every camera listener the project registers with Camera.registerIOTCListener. All six
 * callbacks do nothing here; subclasses override the ones they need.
 */
public abstract class IOTCDelegate implements IRegisterIOTCListener {

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length,
                                              int frmSize, byte[] frmInfoBuf, boolean isIFrame, int codecId) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNum, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int ioType, byte[] data) {
    }
}
