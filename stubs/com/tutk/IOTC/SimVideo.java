// Part of the stand-in for the vendor camera SDK (TUTK IOTC): the simulated camera's picture, its H.264 stream and JPEG snapshots.
package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The picture of a simulated camera and its encodings.
 * <ul>
 * <li>The picture: a gradient in the camera's own colour, a white bar crossing it every 4 s (cyan in playback), and
 * a yellow square placed by the PTZ position; black while the camera is switched off (1616), upside down when
 * flipped (880).</li>
 * <li>H.264 (Baseline, Annex-B, 4-byte start codes): an I-frame is SPS + PPS + an IDR slice whose macroblocks are all
 * I_PCM (raw 4:2:0 samples, BT.601 limited range), a P-frame is one P slice that skips every macroblock. Any H.264
 * decoder reads it; the VideoDecoder stand-in turns its I-frames back into pixels.</li>
 * <li>JPEG: baseline, 4:4:4, one quantisation table and one pair of Huffman tables with fixed-length codes.</li>
 * </ul>
 */
final class SimVideo {

    private SimVideo() {
    }

    // ---- picture ----

    static int[] render(int w, int h, int colour, long timeMs, boolean playback, boolean off, boolean flip,
                        int pan, int tilt) {
        int[] px = new int[w * h];
        if (off) {
            Arrays.fill(px, 0xFF101010);
            return px;
        }
        int r0 = (colour >> 16) & 0xFF;
        int g0 = (colour >> 8) & 0xFF;
        int b0 = colour & 0xFF;
        for (int y = 0; y < h; y++) {
            int f = 256 - 128 * y / h;
            Arrays.fill(px, y * w, (y + 1) * w, 0xFF000000 | ((r0 * f >> 8) << 16) | ((g0 * f >> 8) << 8) | (b0 * f >> 8));
        }
        int barW = Math.max(2, w / 16);
        int barX = (int) ((timeMs % 4000) * (w + barW) / 4000) - barW;
        int bar = playback ? 0xFF40E0FF : 0xFFFFFFFF;
        for (int y = 0; y < h; y++) {
            for (int x = Math.max(0, barX); x < Math.min(w, barX + barW); x++) {
                px[y * w + x] = bar;
            }
        }
        int size = Math.max(4, h / 8);
        int cx = w / 2 + pan * w / 25;
        int cy = h / 2 + tilt * h / 12;
        for (int y = Math.max(0, cy - size / 2); y < Math.min(h, cy + size / 2); y++) {
            for (int x = Math.max(0, cx - size / 2); x < Math.min(w, cx + size / 2); x++) {
                px[y * w + x] = 0xFFFFD000;
            }
        }
        if (flip) {
            for (int i = 0, j = px.length - 1; i < j; i++, j--) {
                int t = px[i];
                px[i] = px[j];
                px[j] = t;
            }
        }
        return px;
    }

    /** A colour of the camera's own, from its UID. */
    static int colourOf(String uid) {
        int h = uid.hashCode();
        return ((60 + (h & 0x7F)) << 16) | ((60 + ((h >> 8) & 0x7F)) << 8) | (60 + ((h >> 16) & 0x7F));
    }

    // ---- H.264 ----

    /** SPS + PPS + IDR slice of the picture. */
    static byte[] iFrame(int[] px, int w, int h, int idrPicId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h * 3 / 2 + 4096);
        byte[] sps = sps(w, h);
        byte[] pps = pps();
        out.write(sps, 0, sps.length);
        out.write(pps, 0, pps.length);
        byte[] idr = idr(px, w, h, idrPicId);
        out.write(idr, 0, idr.length);
        return out.toByteArray();
    }

    static byte[] sps(int w, int h) {
        int mbW = (w + 15) / 16;
        int mbH = (h + 15) / 16;
        Bits b = new Bits(32);
        b.u(8, 66).u(8, 0xC0).u(8, 40).ue(0);
        b.ue(0).ue(2).ue(1).u(1, 0);
        b.ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
        boolean crop = mbW * 16 != w || mbH * 16 != h;
        b.u(1, crop ? 1 : 0);
        if (crop) {
            b.ue(0).ue((mbW * 16 - w) / 2).ue(0).ue((mbH * 16 - h) / 2);
        }
        b.u(1, 0).trailing();
        return nal(0x67, b.bytes());
    }

    static byte[] pps() {
        Bits b = new Bits(16);
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0);
        b.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).trailing();
        return nal(0x68, b.bytes());
    }

    private static byte[] idr(int[] px, int w, int h, int idrPicId) {
        int mbW = (w + 15) / 16;
        int mbH = (h + 15) / 16;
        Bits b = new Bits(mbW * mbH * 390 + 64);
        b.ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId);
        b.u(1, 0).u(1, 0).se(0).ue(1);
        int[] y = new int[256];
        int[] u = new int[64];
        int[] v = new int[64];
        for (int my = 0; my < mbH; my++) {
            for (int mx = 0; mx < mbW; mx++) {
                for (int j = 0; j < 16; j++) {
                    for (int i = 0; i < 16; i++) {
                        int p = px[Math.min(h - 1, my * 16 + j) * w + Math.min(w - 1, mx * 16 + i)];
                        int r = (p >> 16) & 0xFF;
                        int g = (p >> 8) & 0xFF;
                        int bl = p & 0xFF;
                        y[j * 16 + i] = ((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16;
                        int c = (j / 2) * 8 + i / 2;
                        if ((j & 1) == 0 && (i & 1) == 0) {
                            u[c] = 0;
                            v[c] = 0;
                        }
                        u[c] += ((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128;
                        v[c] += ((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128;
                    }
                }
                b.ue(25).align();
                for (int k = 0; k < 256; k++) {
                    b.u(8, y[k]);
                }
                for (int k = 0; k < 64; k++) {
                    b.u(8, (u[k] + 2) >> 2);
                }
                for (int k = 0; k < 64; k++) {
                    b.u(8, (v[k] + 2) >> 2);
                }
            }
        }
        b.trailing();
        return nal(0x65, b.bytes());
    }

    /** A P slice that skips every macroblock: the picture of the last I-frame again. frameNum 1..15. */
    static byte[] pFrame(int w, int h, int frameNum) {
        int mbs = ((w + 15) / 16) * ((h + 15) / 16);
        Bits b = new Bits(32);
        b.ue(0).ue(5).ue(0).u(4, frameNum & 15);
        b.u(1, 0).u(1, 0).u(1, 0).se(0).ue(1);
        b.ue(mbs).trailing();
        return nal(0x41, b.bytes());
    }

    /** Start code, header byte and the RBSP with emulation prevention bytes. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + rbsp.length / 64 + 8);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte x : rbsp) {
            if (zeros == 2 && (x & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** The 16-byte frame header passed with raw frames: codec, flags (1 = I-frame), online count, timestamp. */
    static byte[] frameInfo(boolean iFrame, int onlineNums, long timeMs) {
        byte[] b = new byte[16];
        b[0] = 78;
        b[2] = (byte) (iFrame ? 1 : 0);
        b[4] = (byte) onlineNums;
        for (int i = 0; i < 4; i++) {
            b[12 + i] = (byte) (timeMs >> (8 * i));
        }
        return b;
    }

    /** MSB-first bit writer. */
    private static final class Bits {
        private byte[] buf;
        private int pos;
        private int bit;

        Bits(int capacity) {
            buf = new byte[Math.max(16, capacity)];
        }

        Bits u(int n, int value) {
            if (n == 8 && bit == 0) {
                if (pos == buf.length) {
                    buf = Arrays.copyOf(buf, buf.length * 2);
                }
                buf[pos++] = (byte) value;
                return this;
            }
            for (int i = n - 1; i >= 0; i--) {
                if (pos == buf.length) {
                    buf = Arrays.copyOf(buf, buf.length * 2);
                }
                if (((value >> i) & 1) != 0) {
                    buf[pos] |= (byte) (0x80 >> bit);
                }
                if (++bit == 8) {
                    bit = 0;
                    pos++;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int len = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(len - 1, 0);
            return u(len, value + 1);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        Bits align() {
            while (bit != 0) {
                u(1, 0);
            }
            return this;
        }

        Bits trailing() {
            u(1, 1);
            return align();
        }

        byte[] bytes() {
            return Arrays.copyOf(buf, pos + (bit > 0 ? 1 : 0));
        }
    }

    // ---- JPEG ----

    private static final int[] ZIGZAG = new int[64];
    private static final double[][] COS = new double[8][8];
    private static final int[] AC_CODE = new int[256];
    private static final byte[] AC_SYMBOLS = new byte[162];

    static {
        int k = 0;
        for (int s = 0; s < 15; s++) {
            int lo = Math.max(0, s - 7);
            int hi = Math.min(s, 7);
            for (int i = 0; i <= hi - lo; i++) {
                int row = (s & 1) == 1 ? lo + i : hi - i;
                ZIGZAG[k++] = row * 8 + (s - row);
            }
        }
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                COS[x][u] = Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
        AC_SYMBOLS[0] = 0x00;
        AC_SYMBOLS[1] = (byte) 0xF0;
        k = 2;
        for (int run = 0; run < 16; run++) {
            for (int size = 1; size <= 10; size++) {
                AC_SYMBOLS[k++] = (byte) ((run << 4) | size);
            }
        }
        for (int i = 0; i < AC_SYMBOLS.length; i++) {
            AC_CODE[AC_SYMBOLS[i] & 0xFF] = i;
        }
    }

    private static int quant(int pos) {
        return 4 + (pos / 8) + (pos % 8);
    }

    static byte[] jpeg(int[] px, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 2 + 1024);
        seg(out, 0xD8, null);
        seg(out, 0xE0, new byte[]{'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
        byte[] dqt = new byte[65];
        for (int i = 0; i < 64; i++) {
            dqt[1 + i] = (byte) quant(ZIGZAG[i]);
        }
        seg(out, 0xDB, dqt);
        seg(out, 0xC0, new byte[]{8, (byte) (h >> 8), (byte) h, (byte) (w >> 8), (byte) w, 3,
                1, 0x11, 0, 2, 0x11, 0, 3, 0x11, 0});
        byte[] dht = new byte[1 + 16 + 12 + 1 + 16 + 162];
        dht[0] = 0x00;
        dht[1 + 3] = 12;
        for (int i = 0; i < 12; i++) {
            dht[17 + i] = (byte) i;
        }
        dht[29] = 0x10;
        dht[30 + 7] = (byte) 162;
        System.arraycopy(AC_SYMBOLS, 0, dht, 46, 162);
        seg(out, 0xC4, dht);
        seg(out, 0xDA, new byte[]{3, 1, 0, 2, 0, 3, 0, 0, 63, 0});
        JpegBits bits = new JpegBits(out);
        int[] prev = new int[3];
        double[][] block = new double[3][64];
        for (int by = 0; by < h; by += 8) {
            for (int bx = 0; bx < w; bx += 8) {
                for (int j = 0; j < 8; j++) {
                    for (int i = 0; i < 8; i++) {
                        int p = px[Math.min(h - 1, by + j) * w + Math.min(w - 1, bx + i)];
                        int r = (p >> 16) & 0xFF;
                        int g = (p >> 8) & 0xFF;
                        int b = p & 0xFF;
                        block[0][j * 8 + i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                        block[1][j * 8 + i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                        block[2][j * 8 + i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                    }
                }
                for (int c = 0; c < 3; c++) {
                    prev[c] = block(bits, block[c], prev[c]);
                }
            }
        }
        bits.flush();
        seg(out, 0xD9, null);
        return out.toByteArray();
    }

    private static void seg(ByteArrayOutputStream out, int marker, byte[] body) {
        out.write(0xFF);
        out.write(marker);
        if (body != null) {
            out.write((body.length + 2) >> 8);
            out.write(body.length + 2);
            out.write(body, 0, body.length);
        }
    }

    /** Codes one 8x8 block; returns its DC for the next block's difference. */
    private static int block(JpegBits bits, double[] f, int prevDc) {
        double[] tmp = new double[64];
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double s = 0;
                for (int x = 0; x < 8; x++) {
                    s += f[y * 8 + x] * COS[x][u];
                }
                tmp[y * 8 + u] = s * (u == 0 ? Math.sqrt(0.5) : 1) / 2;
            }
        }
        int[] q = new int[64];
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                double s = 0;
                for (int y = 0; y < 8; y++) {
                    s += tmp[y * 8 + u] * COS[y][v];
                }
                s = s * (v == 0 ? Math.sqrt(0.5) : 1) / 2;
                int pos = v * 8 + u;
                q[pos] = Math.max(-1023, Math.min(1023, (int) Math.round(s / quant(pos))));
            }
        }
        int dc = q[0];
        int diff = dc - prevDc;
        int cat = category(diff);
        bits.put(cat, 4);
        bits.put(diff < 0 ? diff + (1 << cat) - 1 : diff, cat);
        int run = 0;
        for (int k = 1; k < 64; k++) {
            int a = q[ZIGZAG[k]];
            if (a == 0) {
                run++;
                continue;
            }
            while (run > 15) {
                bits.put(AC_CODE[0xF0], 8);
                run -= 16;
            }
            int size = category(a);
            bits.put(AC_CODE[(run << 4) | size], 8);
            bits.put(a < 0 ? a + (1 << size) - 1 : a, size);
            run = 0;
        }
        if (run > 0) {
            bits.put(AC_CODE[0x00], 8);
        }
        return dc;
    }

    private static int category(int v) {
        return 32 - Integer.numberOfLeadingZeros(Math.abs(v));
    }

    /** Entropy-coded segment writer: MSB first, 0xFF stuffed, padded with 1 bits. */
    private static final class JpegBits {
        private final ByteArrayOutputStream out;
        private int acc;
        private int n;

        JpegBits(ByteArrayOutputStream out) {
            this.out = out;
        }

        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                acc = (acc << 1) | ((value >> i) & 1);
                if (++n == 8) {
                    out.write(acc);
                    if (acc == 0xFF) {
                        out.write(0);
                    }
                    acc = 0;
                    n = 0;
                }
            }
        }

        void flush() {
            while (n != 0) {
                put(1, 1);
            }
        }
    }
}
