// Stand-in for the vendor's native video decoder (TUTK libmediaconvert); it decodes the simulated camera's own H.264 I-frames.
package com.tutk.libmediaconvert;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Turns an H.264 I-frame into RGB_565 pixels (or its I420 planes). It reads the frames the simulated camera sends: Baseline, CAVLC,
 * one slice per picture, every macroblock I_PCM (see com.tutk.IOTC.SimVideo); any other frame gives false, which
 * callers treat as "no picture this time".
 * <p>
 * create() also fails where the host's Bitmap cannot take RGB_565 pixels from a buffer (Robolectric's legacy
 * graphics), so that callers keep to the Bitmap frames there.
 */
public class VideoDecoder {

    public enum VideoCodec {
        VIDEO_CODEC_H264,
        VIDEO_CODEC_HEVC
    }

    private static Boolean hostTakes565;
    private boolean created;
    private int[] sps;
    private int[] pps;

    public VideoDecoder() {
    }

    public boolean create(VideoCodec codec) {
        created = codec == VideoCodec.VIDEO_CODEC_H264 && hostTakes565();
        return created;
    }

    /** Decodes the I-frame in in[0..inLen) into out as RGB_565 (little-endian); wh gets width and height. */
    public boolean decode(byte[] in, int inLen, byte[] out, int[] wh, int flag) {
        if (!created || out == null) {
            return false;
        }
        byte[][] yuv = decodeI420(in, inLen, wh);
        if (yuv == null || out.length < wh[0] * wh[1] * 2) {
            return false;
        }
        int w = wh[0];
        int o = 0;
        for (int row = 0; row < wh[1]; row++) {
            for (int col = 0; col < w; col++) {
                int c = (yuv[0][row * w + col] & 0xFF) - 16;
                int d = (yuv[1][(row / 2) * (w / 2) + col / 2] & 0xFF) - 128;
                int e = (yuv[2][(row / 2) * (w / 2) + col / 2] & 0xFF) - 128;
                int red = clip((298 * c + 409 * e + 128) >> 8);
                int green = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
                int blue = clip((298 * c + 516 * d + 128) >> 8);
                int px = ((red >> 3) << 11) | ((green >> 2) << 5) | (blue >> 3);
                out[o++] = (byte) px;
                out[o++] = (byte) (px >> 8);
            }
        }
        return true;
    }

    /**
     * Decodes the I-frame in in[0..inLen) into its I420 planes {Y, U, V}, cropped; wh gets width and height. Null for
     * a frame without an I-frame read here. It needs no Bitmap, so the Ingenic decoder stand-in uses it as it is.
     */
    public byte[][] decodeI420(byte[] in, int inLen, int[] wh) {
        if (in == null || wh == null || wh.length < 2) {
            return null;
        }
        int end = Math.min(inLen, in.length);
        int i = 0;
        while (i + 3 <= end) {
            if (in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1) {
                int start = i + 3;
                int next = start;
                while (next + 3 <= end && !(in[next] == 0 && in[next + 1] == 0 && in[next + 2] == 1)) {
                    next++;
                }
                if (next + 3 > end) {
                    next = end;
                }
                int stop = next < end && in[next - 1] == 0 ? next - 1 : next;
                if (start < stop) {
                    int type = in[start] & 0x1F;
                    Reader r = new Reader(unescape(in, start + 1, stop));
                    if (type == 7) {
                        sps = readSps(r);
                    } else if (type == 8) {
                        pps = readPps(r);
                    } else if (type == 5) {
                        return readIdr(r, wh);
                    }
                }
                i = next;
            } else {
                i++;
            }
        }
        return null;
    }

    public void release() {
        created = false;
        sps = null;
        pps = null;
    }

    private static synchronized boolean hostTakes565() {
        if (hostTakes565 == null) {
            try {
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                b.copyPixelsFromBuffer(ByteBuffer.wrap(new byte[2]));
                b.recycle();
                hostTakes565 = true;
            } catch (RuntimeException e) {
                hostTakes565 = false;
            }
        }
        return hostTakes565;
    }

    /** {log2MaxFrameNum, pocType, log2MaxPocLsb, widthMbs, heightMbs, cropLeft, cropRight, cropTop, cropBottom}. */
    private static int[] readSps(Reader r) {
        int profile = r.u(8);
        r.u(16);
        r.ue();
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
                || profile == 86 || profile == 118 || profile == 128) {
            if (r.ue() != 1) {
                return null;
            }
            r.ue();
            r.ue();
            r.u(1);
            if (r.u(1) != 0) {
                return null;
            }
        }
        int log2MaxFrameNum = r.ue() + 4;
        int pocType = r.ue();
        int log2MaxPocLsb = 0;
        if (pocType == 0) {
            log2MaxPocLsb = r.ue() + 4;
        } else if (pocType == 1) {
            return null;
        }
        r.ue();
        r.u(1);
        int widthMbs = r.ue() + 1;
        int heightMbs = r.ue() + 1;
        if (r.u(1) != 1) {
            return null;
        }
        r.u(1);
        int[] crop = new int[4];
        if (r.u(1) == 1) {
            for (int k = 0; k < 4; k++) {
                crop[k] = r.ue() * 2;
            }
        }
        return new int[]{log2MaxFrameNum, pocType, log2MaxPocLsb, widthMbs, heightMbs, crop[0], crop[1], crop[2], crop[3]};
    }

    /** {bottomFieldPicOrder, deblockingControlPresent, redundantPicCntPresent}, or null for what is not read here. */
    private static int[] readPps(Reader r) {
        r.ue();
        r.ue();
        if (r.u(1) != 0) {
            return null;
        }
        int bottomField = r.u(1);
        if (r.ue() != 0) {
            return null;
        }
        r.ue();
        r.ue();
        r.u(1);
        r.u(2);
        r.se();
        r.se();
        r.se();
        int deblocking = r.u(1);
        r.u(1);
        int redundant = r.u(1);
        return new int[]{bottomField, deblocking, redundant};
    }

    private byte[][] readIdr(Reader r, int[] wh) {
        if (sps == null || pps == null || r.ue() != 0) {
            return null;
        }
        int sliceType = r.ue();
        if (sliceType != 2 && sliceType != 7) {
            return null;
        }
        r.ue();
        r.u(sps[0]);
        r.ue();
        if (sps[1] == 0) {
            r.u(sps[2]);
            if (pps[0] == 1) {
                r.se();
            }
        }
        if (pps[2] == 1) {
            r.ue();
        }
        r.u(2);
        r.se();
        if (pps[1] == 1 && r.ue() != 1) {
            r.se();
            r.se();
        }
        int mbW = sps[3];
        int mbH = sps[4];
        int fullW = mbW * 16;
        int w = fullW - sps[5] - sps[6];
        int h = mbH * 16 - sps[7] - sps[8];
        if (w <= 0 || h <= 0) {
            return null;
        }
        byte[] y = new byte[fullW * mbH * 16];
        byte[] u = new byte[y.length / 4];
        byte[] v = new byte[y.length / 4];
        for (int my = 0; my < mbH; my++) {
            for (int mx = 0; mx < mbW; mx++) {
                if (r.ue() != 25) {
                    return null;
                }
                r.align();
                for (int k = 0; k < 256; k++) {
                    y[(my * 16 + k / 16) * fullW + mx * 16 + k % 16] = (byte) r.u(8);
                }
                for (int k = 0; k < 64; k++) {
                    u[(my * 8 + k / 8) * (fullW / 2) + mx * 8 + k % 8] = (byte) r.u(8);
                }
                for (int k = 0; k < 64; k++) {
                    v[(my * 8 + k / 8) * (fullW / 2) + mx * 8 + k % 8] = (byte) r.u(8);
                }
                if (r.overrun()) {
                    return null;
                }
            }
        }
        byte[][] cropped = {new byte[w * h], new byte[w * h / 4], new byte[w * h / 4]};
        for (int row = 0; row < h; row++) {
            System.arraycopy(y, (sps[7] + row) * fullW + sps[5], cropped[0], row * w, w);
        }
        for (int row = 0; row < h / 2; row++) {
            int from = (sps[7] / 2 + row) * (fullW / 2) + sps[5] / 2;
            System.arraycopy(u, from, cropped[1], row * (w / 2), w / 2);
            System.arraycopy(v, from, cropped[2], row * (w / 2), w / 2);
        }
        wh[0] = w;
        wh[1] = h;
        return cropped;
    }

    private static int clip(int x) {
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }

    /** The RBSP of a NAL payload: emulation prevention bytes (00 00 03) removed. */
    private static byte[] unescape(byte[] s, int from, int to) {
        byte[] out = new byte[to - from];
        int n = 0;
        int zeros = 0;
        for (int i = from; i < to; i++) {
            if (zeros == 2 && s[i] == 3) {
                zeros = 0;
                continue;
            }
            out[n++] = s[i];
            zeros = s[i] == 0 ? zeros + 1 : 0;
        }
        byte[] rbsp = new byte[n];
        System.arraycopy(out, 0, rbsp, 0, n);
        return rbsp;
    }

    /** MSB-first bit reader; reads past the end give 0 bits. */
    private static final class Reader {
        private final byte[] b;
        private int pos;

        Reader(byte[] b) {
            this.b = b;
        }

        int u(int n) {
            if (n == 8 && (pos & 7) == 0 && (pos >> 3) < b.length) {
                int v = b[pos >> 3] & 0xFF;
                pos += 8;
                return v;
            }
            int v = 0;
            for (int i = 0; i < n; i++) {
                int byteIndex = pos >> 3;
                int bit = byteIndex < b.length ? (b[byteIndex] >> (7 - (pos & 7))) & 1 : 0;
                v = (v << 1) | bit;
                pos++;
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0 && zeros < 32) {
                zeros++;
            }
            return zeros == 0 ? 0 : (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }

        void align() {
            pos = (pos + 7) & ~7;
        }

        boolean overrun() {
            return pos > b.length * 8;
        }
    }
}
