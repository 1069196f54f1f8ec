// Stand-in for Ingenic's native H.264/H.265 decoder (com.ingenic.videocodec), which no registry serves: it hands each Annex-B access unit to the VideoDecoder stand-in, which decodes the simulated camera's H.264.
package com.ingenic.videocodec.api;

import com.tutk.libmediaconvert.VideoDecoder;

import java.util.ArrayDeque;

/**
 * An H.264 I-frame is decoded by com.tutk.libmediaconvert.VideoDecoder into an I420 picture of its own size; a
 * P-frame gives the last picture again (the simulated camera's P-frames skip every macroblock). Frames that stand-in
 * cannot read, and H.265, give no picture. putData and getFrame may run on two threads at once.
 */
public class Decoder {

    private final ArrayDeque<Picture> pictures = new ArrayDeque<Picture>();
    private final VideoDecoder h264 = new VideoDecoder();
    private boolean ready;
    private DecoderPar.CodecFormat format;
    private int bufNum;
    private boolean autoRemove;
    private byte[][] last;
    private int lastWidth;
    private int lastHeight;

    private static class Picture {
        int pos;
        long timeStamp;
        byte[][] planes;
        int width;
        int height;
    }

    public Decoder() {
    }

    /** The width is capped at 0x7FFF so that (width << 16) | height stays positive. */
    public synchronized boolean initDecoder(DecoderPar p) {
        if (p == null || p.width_pix <= 0 || p.height_pix <= 0 || p.width_pix > 0x7FFF
                || p.height_pix > 0xFFFF || p.codecFormat == null) {
            return false;
        }
        format = p.codecFormat;
        bufNum = Math.max(1, p.bufNum);
        autoRemove = p.auto_remove_frame;
        pictures.clear();
        last = null;
        ready = true;
        return true;
    }

    /**
     * Takes one access unit. Returns false only when the decoder is not initialised or the
     * picture buffer is full (the caller retries); data that gives no picture is consumed.
     */
    public boolean putData(VideoFrameInfo info, byte[] data, int len, int flag) {
        DecoderPar.CodecFormat f;
        synchronized (this) {
            if (!ready) {
                return false;
            }
            f = format;
        }
        if (data == null || len <= 0 || f != DecoderPar.CodecFormat.H264) {
            return true;
        }
        len = Math.min(len, data.length);
        int[] wh = new int[2];
        byte[][] planes = h264.decodeI420(data, len, wh);
        if (planes != null) {
            last = planes;
            lastWidth = wh[0];
            lastHeight = wh[1];
        } else if (last == null || !hasPSlice(data, len)) {
            return true;
        }
        Picture pic = new Picture();
        pic.planes = last;
        pic.width = lastWidth;
        pic.height = lastHeight;
        if (info != null) {
            pic.pos = info.pos;
            pic.timeStamp = info.timeStamp;
        }
        synchronized (this) {
            if (!ready) {
                return false;
            }
            if (pictures.size() >= bufNum) {
                if (!autoRemove) {
                    return false;
                }
                pictures.pollFirst();
            }
            pictures.addLast(pic);
        }
        return true;
    }

    /**
     * Fills the I420 planes with the oldest waiting picture and returns (width << 16) | height of that picture,
     * or -1 when no picture waits (or the planes are missing or too small, the picture then stays).
     */
    public int getFrame(VideoFrameInfo info, byte[] y, byte[] u, byte[] v) {
        Picture pic;
        synchronized (this) {
            pic = pictures.peekFirst();
            if (!ready || pic == null || y == null || u == null || v == null || y.length < pic.planes[0].length
                    || u.length < pic.planes[1].length || v.length < pic.planes[2].length) {
                return -1;
            }
            pictures.pollFirst();
        }
        System.arraycopy(pic.planes[0], 0, y, 0, pic.planes[0].length);
        System.arraycopy(pic.planes[1], 0, u, 0, pic.planes[1].length);
        System.arraycopy(pic.planes[2], 0, v, 0, pic.planes[2].length);
        if (info != null) {
            info.setPos(pic.pos);
            info.setTimeStamp(pic.timeStamp);
        }
        return (pic.width << 16) | pic.height;
    }

    public synchronized void release() {
        ready = false;
        pictures.clear();
        h264.release();
    }

    /** Walks the Annex-B start codes and looks for a non-IDR slice (NAL type 1). */
    private static boolean hasPSlice(byte[] data, int len) {
        for (int i = 0; i + 3 < len; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && (data[i + 3] & 0x1F) == 1) {
                return true;
            }
        }
        return false;
    }
}
