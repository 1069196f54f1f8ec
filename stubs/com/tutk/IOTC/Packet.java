// Stand-in for the byte helpers of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves.
package com.tutk.IOTC;

public class Packet {

    private Packet() {
    }

    /** 4 bytes little-endian at off, as a signed int. */
    public static int byteArrayToInt_Little(byte[] b, int off) {
        return (b[off] & 0xFF)
                | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    public static int byteArrayToInt_Little(byte[] b) {
        return byteArrayToInt_Little(b, 0);
    }

    /** Big-endian over the whole array (any length), bytes read unsigned. */
    public static int byteArrayToInt_Big(byte[] b) {
        int v = 0;
        for (int i = 0; i < b.length; i++) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }

    public static byte[] shortToByteArray_Big(short s) {
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    public static byte[] intToByteArray_Big(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    /** 4 bytes little-endian at off, read unsigned and widened to long. */
    public static long byteArrayToLong_Little2(byte[] b, int off) {
        return byteArrayToInt_Little(b, off) & 0xFFFFFFFFL;
    }

    /** len/2 little-endian shorts from the start of b; null when b is null or shorter than len. */
    public static short[] byteArray2shortArray_Little(byte[] b, int len) {
        if (b == null || len < 0 || len > b.length) {
            return null;
        }
        short[] s = new short[len / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[2 * i] & 0xFF) | ((b[2 * i + 1] & 0xFF) << 8));
        }
        return s;
    }
}
