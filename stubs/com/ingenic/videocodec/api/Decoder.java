// Stand-in for Ingenic's native H.264/H.265 decoder (com.ingenic.videocodec), which no registry serves: it turns each Annex-B access unit into a plain YUV420P picture.
package com.ingenic.videocodec.api;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * The pictures are not decoded from the bitstream: each access unit that holds a picture slice
 * gives a flat picture of the size given to initDecoder, whose luma and chroma come from a CRC of
 * the frame bytes, so different frames give different pictures. putData and getFrame may run on
 * two threads at once.
 */
public class Decoder {

    private final ArrayDeque<Picture> pictures = new ArrayDeque<Picture>();
    private boolean ready;
    private int width;
    private int height;
    private DecoderPar.CodecFormat format;
    private int bufNum;
    private boolean autoRemove;

    private static class Picture {
        int pos;
        long timeStamp;
        long crc;
    }

    public Decoder() {
    }

    /** The width is capped at 0x7FFF so that (width << 16) | height stays positive. */
    public synchronized boolean initDecoder(DecoderPar p) {
        if (p == null || p.width_pix <= 0 || p.height_pix <= 0 || p.width_pix > 0x7FFF
                || p.height_pix > 0xFFFF || p.codecFormat == null) {
            return false;
        }
        width = p.width_pix;
        height = p.height_pix;
        format = p.codecFormat;
        bufNum = Math.max(1, p.bufNum);
        autoRemove = p.auto_remove_frame;
        pictures.clear();
        ready = true;
        return true;
    }

    /**
     * Takes one access unit. Returns false only when the decoder is not initialised or the
     * picture buffer is full (the caller retries); data without a picture slice is consumed
     * without giving a picture.
     */
    public boolean putData(VideoFrameInfo info, byte[] data, int len, int flag) {
        DecoderPar.CodecFormat f;
        synchronized (this) {
            if (!ready) {
                return false;
            }
            f = format;
        }
        if (data == null || len <= 0) {
            return true;
        }
        len = Math.min(len, data.length);
        if (!hasPictureSlice(data, len, f)) {
            return true;
        }
        CRC32 crc = new CRC32();
        crc.update(data, 0, len);
        Picture pic = new Picture();
        pic.crc = crc.getValue();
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
     * Fills the I420 planes with the oldest waiting picture and returns (width << 16) | height,
     * or -1 when no picture waits (or the planes are missing or too small, the picture then stays).
     */
    public int getFrame(VideoFrameInfo info, byte[] y, byte[] u, byte[] v) {
        Picture pic;
        int w;
        int h;
        synchronized (this) {
            w = width;
            h = height;
            int ySize = w * h;
            if (!ready || pictures.isEmpty() || y == null || u == null || v == null
                    || y.length < ySize || u.length < ySize / 4 || v.length < ySize / 4) {
                return -1;
            }
            pic = pictures.pollFirst();
        }
        int ySize = w * h;
        // Luma 16..235, chroma 16..240 (video range).
        Arrays.fill(y, 0, ySize, (byte) (16 + (int) (pic.crc & 0xFF) % 220));
        Arrays.fill(u, 0, ySize / 4, (byte) (16 + (int) ((pic.crc >> 8) & 0xFF) % 225));
        Arrays.fill(v, 0, ySize / 4, (byte) (16 + (int) ((pic.crc >> 16) & 0xFF) % 225));
        if (info != null) {
            info.setPos(pic.pos);
            info.setTimeStamp(pic.timeStamp);
        }
        return (w << 16) | h;
    }

    public synchronized void release() {
        ready = false;
        pictures.clear();
    }

    /** Walks the Annex-B start codes and looks for a NAL unit that carries a slice. */
    private static boolean hasPictureSlice(byte[] data, int len, DecoderPar.CodecFormat f) {
        int i = 0;
        while (i + 3 <= len) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                int nal = i + 3;
                if (nal < len) {
                    if (f == DecoderPar.CodecFormat.H265) {
                        int type = (data[nal] >> 1) & 0x3F;
                        if (type <= 31) {
                            return true;
                        }
                    } else {
                        int type = data[nal] & 0x1F;
                        if (type >= 1 && type <= 5) {
                            return true;
                        }
                    }
                }
                i = nal;
            } else {
                i++;
            }
        }
        return false;
    }
}
