package com.nordavik.Library.ble.model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BLEPacketTest {

    /** A Wi-Fi message split into link frames, each frame checked and the message joined again. */
    @Test
    public void wifiMessageSurvivesLinkFramingAndCorruptionIsRejected() {
        BLEAppBuffer app = new BLEAppBuffer();
        BLELinkedBuff link = new BLELinkedBuff();
        byte[] message = app.sendWifiInfoData("HomeNet".getBytes(), "secret123".getBytes(), (byte) 3);

        List<LinkPackage> frames = link.packLinkData(message);
        assertEquals((message.length + 9) / 10, frames.size());
        List<LinkPackage> received = new ArrayList<>();
        for (LinkPackage frame : frames) {
            LinkPackage unpacked = link.unPackLinkData(frame.getPackageData());
            assertEquals(frames.size(), unpacked.getPackageTotal());
            received.add(unpacked);
        }
        assertEquals(1, received.get(0).getPackageIndex());
        assertArrayEquals(message, app.packTotalPackage(received));

        byte[] bad = frames.get(0).getPackageData().clone();
        bad[9] ^= (byte) 0x80;
        assertNull(link.unPackLinkData(bad));
        received.get(1).getPackageData()[0] ^= (byte) 0x80;
        assertEquals(0, app.packTotalPackage(received).length);
    }

    @Test
    public void wifiListParsesRecordsAndStopsAtAnOverrun() {
        byte[] tlv = {1, 4, 'h', 'o', 'm', 'e', 1, 3, 'l', 'a', 'b', 1, 9, 'x'};
        List<BLEWifiInfo> list = new BLEAppBuffer().analysisDataToWifiList(tlv);
        assertEquals(2, list.size());
        assertEquals("home", list.get(0).getSsid());
        assertEquals("lab", list.get(1).getSsid());
        assertArrayEquals(Arrays.copyOfRange(tlv, 8, 11), list.get(1).getValue());
    }
}
