package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void littleEndianInts() {
        byte[] b = bytes(9, 0x78, 0x56, 0x34, 0x12, 0xFE, 0xFF, 0xFF, 0xFF);
        assertEquals(0x12345678, Packet.byteArrayToInt_Little(b, 1));
        assertEquals(-2, Packet.byteArrayToInt_Little(b, 5));
        assertEquals(0x34567809, Packet.byteArrayToInt_Little(b));
    }

    @Test
    public void bigEndianOverWholeArray() {
        // 2-byte CRC with the high bit set stays unsigned (0..65535)
        assertEquals(0xFFFE, Packet.byteArrayToInt_Big(bytes(0xFF, 0xFE)));
        assertEquals(0x80, Packet.byteArrayToInt_Big(bytes(0x00, 0x80)));
        // 4-byte BLE result code
        assertEquals(100000, Packet.byteArrayToInt_Big(bytes(0x00, 0x01, 0x86, 0xA0)));
        assertEquals(0x80FF0001, Packet.byteArrayToInt_Big(bytes(0x80, 0xFF, 0x00, 0x01)));
        // writers round-trip through the reader
        assertArrayEquals(bytes(0xAB, 0xCD), Packet.shortToByteArray_Big((short) 0xABCD));
        assertEquals(0xABCD, Packet.byteArrayToInt_Big(Packet.shortToByteArray_Big((short) 0xABCD)));
        assertArrayEquals(bytes(0x12, 0x34, 0xFF, 0xEE), Packet.intToByteArray_Big(0x1234FFEE));
        assertEquals(0x1234FFEE, Packet.byteArrayToInt_Big(Packet.intToByteArray_Big(0x1234FFEE)));
    }

    @Test
    public void unsignedLongAndShortArrays() {
        byte[] rec = bytes(0, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 5, 0, 0, 0);
        assertEquals(4294967295L, Packet.byteArrayToLong_Little2(rec, 4));
        assertEquals(1700000000L, Packet.byteArrayToLong_Little2(bytes(0x00, 0xF1, 0x53, 0x65), 0));

        short[] s = Packet.byteArray2shortArray_Little(bytes(0x3F, 0x01, 0xFF, 0xFF, 7), 5);
        assertArrayEquals(new short[]{319, -1}, s);
        assertNull(Packet.byteArray2shortArray_Little(null, 4));
    }
}
