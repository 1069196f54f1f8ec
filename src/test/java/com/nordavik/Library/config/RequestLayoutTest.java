package com.nordavik.Library.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nordavik.Library.util.SDateTime;
import com.tutk.IOTC.Packet;

import org.junit.Test;

import java.util.Arrays;

/** Byte layouts of the request builders of Constants at their documented offsets. */
public class RequestLayoutTest {

    private static long int64(byte[] b, int off) {
        return (Packet.byteArrayToInt_Little(b, off) & 0xFFFFFFFFL)
                | ((long) Packet.byteArrayToInt_Little(b, off + 4) << 32);
    }

    @Test
    public void recordRequests() {
        byte[] list = Constants.SMsgAVIoctrlGetSDRecordListReq.parseContent(2, 1700000000123L, 1700086400456L, (byte) 18, (byte) 3);
        assertEquals(24, list.length);
        assertEquals(2, Packet.byteArrayToInt_Little(list, 0));
        assertEquals(1700000000123L, int64(list, 4));
        assertEquals(1700086400456L, int64(list, 12));
        assertEquals(18, list[20]);
        assertEquals(3, list[21]);

        byte[] play = Constants.SMsgAVIoctrlSDRecordRep.parseContent(0, 16, 5, 1700000000123L, (byte) 2);
        assertEquals(24, play.length);
        assertEquals(16, Packet.byteArrayToInt_Little(play, 4));
        assertEquals(5, Packet.byteArrayToInt_Little(play, 8));
        assertEquals(1700000000123L, int64(play, 12));
        assertEquals(2, play[20]);

        SDateTime t = new SDateTime();
        t.year = 2024;
        t.month = 2;
        t.day = 29;
        t.wday = 4;
        t.hour = 13;
        t.minute = 45;
        t.second = 59;
        byte[] part = Constants.SMsgAVIoCtrlPartRecordListReq.parseContent(1, t, (byte) 7);
        assertEquals(16, part.length);
        assertEquals(1, Packet.byteArrayToInt_Little(part, 0));
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x07, 2, 29, 4, 13, 45, 59}, Arrays.copyOfRange(part, 4, 12));
        assertEquals(7, part[12]);
    }

    @Test
    public void settingRequests() {
        // Tx variants: the plain 8-byte head, then the channel byte at offset 8
        byte[] mdTime = Constants.SMsgAVIoctrlSetMDTimeReq.parseContent(8, 20);
        byte[] txMdTime = Constants.SMsgAVIoCtrlSetTxMDTimeReq.parseContent(8, 20, (byte) 3);
        assertEquals(8, mdTime.length);
        assertEquals(12, txMdTime.length);
        assertArrayEquals(mdTime, Arrays.copyOf(txMdTime, 8));
        assertEquals(3, txMdTime[8]);
        byte[] stream = Constants.SMsgAVIoCtrlSetTxStreamCtrlReq.parseContent(0, (byte) 2, (byte) 4);
        assertEquals(2, stream[4]);
        assertEquals(4, stream[8]);
        assertEquals(1, Constants.SMsgAVIoCtrlGetTxInfoReq.parseContent((byte) 1)[8]);

        assertEquals(1700000000L, int64(Constants.SMsgAVIoctrlTimeReq.parseContent(1700000000L), 0));

        byte[] lines = Constants.SMsgAVIoCtrlSetCrossLineAlertValueReq.parseContent(1, new short[]{0, 0, 639, 359});
        assertEquals(16, lines.length);
        assertEquals(1, Packet.byteArrayToInt_Little(lines, 0));
        assertArrayEquals(new short[]{0, 0, 639, 359}, Packet.byteArray2shortArray_Little(Arrays.copyOfRange(lines, 8, 16), 8));

        // set and get share io type 69905: the set carries command 1 at offset 0
        byte[] crySet = Constants.SMsgAVIoCtrlSetCryDetectionReq.parseContent(0);
        assertEquals(1, Packet.byteArrayToInt_Little(crySet, 0));
        assertEquals(0, Packet.byteArrayToInt_Little(crySet, 4));
        assertEquals(0, Packet.byteArrayToInt_Little(Constants.SMsgAVIoCtrlGetCryDetectionReq.parseContent(), 0));
    }
}
