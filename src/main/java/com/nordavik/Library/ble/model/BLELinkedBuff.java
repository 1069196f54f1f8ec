/*
 * Splits an outgoing byte array into BLE link frames, and parses and verifies a single incoming
 * frame. A frame holds an identifier byte (0xAA from packLinkData), a two-byte data length, a flag
 * byte, a two-byte package total, a two-byte package index, up to ten payload bytes and a two-byte
 * CRC over all the bytes before it. headerLength therefore counts ten bytes of overhead.
 * packLinkData and unPackLinkData share the private computeCrc16, so changing it alters both the
 * frames sent and which received frames are accepted.
 */
package com.nordavik.Library.ble.model;

import com.tutk.IOTC.Packet;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE 通信数据对象
 */
public class BLELinkedBuff {
    /**
     * Widths in bytes of the frame fields; headerLength sums them to 10, the size of a frame with
     * no payload.
     */
    int identificationLength = 1;
    int dataLenLength = 2;
    int flagLength = 1;
    int packageTotalLength = 2;
    int packageIndexLength = 2;
    int crcLength = 2;
    int headerLength = identificationLength + dataLenLength + flagLength + packageTotalLength + packageIndexLength + crcLength;

    /**
     * 解析BLE通信数据
     */
    public LinkPackage unPackLinkData(byte[] theData) {
        // Input shorter than the ten bytes of header and CRC is rejected with null.
        if (theData == null || theData.length < headerLength) {
            return null;
        }
        LinkPackage subInfo = new LinkPackage();
        int preCrcLength = theData.length - crcLength;
        byte[] preCrcData = new byte[preCrcLength];
        // The payload length comes from the array length, not from the data length field, so a
        // 15-byte frame yields 5 payload bytes.
        int dataLen = theData.length - headerLength;
        byte[] linkData = new byte[dataLen];
        subInfo.setIdentification(theData[0]);
        byte[] dataLenBytes = new byte[dataLenLength];
        System.arraycopy(theData, 1, dataLenBytes, 0, dataLenLength);

        // Header fields are read at fixed offsets: length at bytes 1 and 2, flag at 3, total at 4
        // and 5, index at 6 and 7.
        short dataLenValue = (short) Packet.byteArrayToInt_Big(dataLenBytes);
        L.i("BLELinkedBuff", "unPackLinkData: " + dataLenValue);
        subInfo.setDataLen(dataLenValue);
        subInfo.setFlag(theData[3]);
        byte[] packageTotalLengthBytes = new byte[packageTotalLength];
        System.arraycopy(theData, 4, packageTotalLengthBytes, 0, packageTotalLength);
        subInfo.setPackageTotal((short) Packet.byteArrayToInt_Big(packageTotalLengthBytes));
        byte[] packageIndexLengthByets = new byte[packageIndexLength];
        System.arraycopy(theData, 6, packageIndexLengthByets, 0, packageIndexLength);
        subInfo.setPackageIndex((short) Packet.byteArrayToInt_Big(packageIndexLengthByets));

        // The payload starts at offset 8 and the CRC fills the last two bytes.
        System.arraycopy(theData, 8, linkData, 0, dataLen);
        System.arraycopy(theData, 0, preCrcData, 0, preCrcLength);
        L.e("BLELinkedBuff", "unPackLinkData>>>preCrcData: " + Utils.byteToHex(preCrcData));
        byte[] tempCrc = new byte[crcLength];

        System.arraycopy(theData, 8 + dataLen, tempCrc, 0, crcLength);
        L.e("BLELinkedBuff", "unPackLinkData>>>tempCrc: " + Utils.byteToHex(tempCrc));
        // The CRC is computed over every byte but the last two and compared with those two; a
        // mismatch returns null, and on success packageData holds only the payload, without header
        // or CRC.
        int crc1 = computeCrc16(preCrcData);
        int crc2 = Packet.byteArrayToInt_Big(tempCrc);
        subInfo.setCrc(crc2);
        L.e("BLELinkedBuff", "unPackLinkData>>>crc1: " + crc1 + ", crc2: " + crc2);
        if (crc1 != crc2) {
            return null;
        } else {
            subInfo.setPackageData(linkData);
        }
        return subInfo;
    }

    /**
     * 打包BLE通信数据
     */
    public List<LinkPackage> packLinkData(byte[] b) {
        int linkCount;

        byte identification = (byte) 0xAA;

        byte[] subDataB;

        // Ten payload bytes per frame, rounded up: 25 bytes give 3 frames, 20 give 2, and an empty
        // array gives an empty list.
        if (b.length % 10 == 0) {
            linkCount = b.length / 10;
        } else {
            linkCount = (b.length / 10 + 1);
        }
        List<LinkPackage> packList = new ArrayList<>();
        for (int i = 0; i < linkCount; i++) {
            LinkPackage subInfo = new LinkPackage();
            byte linkedDataB[];
            // A full chunk makes a 20-byte frame; the last partial chunk makes a frame ten bytes
            // longer than its payload, so 25 bytes give frames of 20, 20 and 15 bytes.
            if (b.length - i * 10 >= 10) {
                subDataB = new byte[10];
                linkedDataB = new byte[10 * 2];
            } else {
                subDataB = new byte[b.length - i * 10];
                linkedDataB = new byte[b.length - i * 10 + 10];
            }

            linkedDataB[0] = identification;
            subInfo.setIdentification(linkedDataB[0]);
            int offset = 1;
            L.i("BLELinkedBuff", "validData.length = " + subDataB.length);
            // The length field counts the payload plus the identifier, total and index widths, so
            // a 10-byte chunk writes 15 and a 5-byte chunk writes 10.
            short dataLenValue = (short) (subDataB.length + identificationLength + packageTotalLength + packageIndexLength);
            L.i("BLELinkedBuff", "dataLen = " + dataLenValue);
            System.arraycopy(Packet.shortToByteArray_Big(dataLenValue), 0, linkedDataB, offset, dataLenLength);
            subInfo.setDataLen(dataLenValue);
            offset = offset + dataLenLength;

            linkedDataB[offset] = 0x00;
            subInfo.setFlag(linkedDataB[offset]);
            offset = offset + flagLength;

            // Every frame carries the same total, and indexes start at 1, not 0.
            short packageTotal = (short) (linkCount);
            System.arraycopy(Packet.shortToByteArray_Big(packageTotal), 0, linkedDataB, offset, packageTotalLength);
            subInfo.setPackageTotal(packageTotal);
            offset = offset + packageTotalLength;

            short packageIndex = (short) (i + 1);
            System.arraycopy(Packet.shortToByteArray_Big(packageIndex), 0, linkedDataB, offset, packageIndexLength);
            subInfo.setPackageIndex(packageIndex);
            offset = offset + packageIndexLength;

            // After the header the offset is 8, so the payload starts at byte 8 and the CRC goes
            // in the last two bytes.
            System.arraycopy(b, i * 10, linkedDataB, offset, subDataB.length);
            byte preCrcData[] = new byte[linkedDataB.length - crcLength];
            System.arraycopy(linkedDataB, 0, preCrcData, 0, preCrcData.length);
            int crc = computeCrc16(preCrcData);
            // The CRC int is converted with Packet.intToByteArray_Big, and the bytes at index 2
            // and 3 are copied into the last two bytes of the frame.
            byte[] tempCrc = Packet.intToByteArray_Big(crc);
            L.i("BLELinkedBuff", "packLinkData>>>tempCrc: " + Utils.byteToHex(tempCrc));
            System.arraycopy(tempCrc, 2, linkedDataB, subDataB.length + offset, crcLength);
            L.i("BLELinkedBuff", "packLinkData>>>packageData: " + Utils.byteToHex(linkedDataB));
            subInfo.setCrc(crc);
            L.i("BLELinkedBuff", "packLinkData>>>crc: " + crc);
            // Unlike in unPackLinkData, packageData here is the whole frame, header and CRC
            // included.
            subInfo.setPackageData(linkedDataB);
            L.d("BLELinkedBuff", "subInfo.dataLen = " + subInfo.getDataLen());
            packList.add(subInfo);
        }
        return packList;
    }

    /**
     * 计算CRC16校验码
     *
     * @param bytes 字节数组
     * @return {@link Integer}
     */
    private int computeCrc16(byte[] bytes) {
        // Same routine as in BLEAppBuffer without the logging: it starts at 0xFFFF, uses
        // polynomial 0x1021 and makes one conditional XOR per byte; an empty array yields 0xFFFF.
        int crc = 0xffff;
        int polynomial = 0x1021;
        for (int index = 0; index < bytes.length; index++) {
            int b = bytes[index];
            if (b < 0) {
                b += 256;
            }
            // 每个字节只检查一次最高位
            int top = ((b & 0xff) << 8 & 0xffff ^ crc) & 0xffff;
            crc = crc << 1 & 0xffff;
            if ((top & 0x8000) != 0) {
                crc = (crc ^ polynomial) & 0xffff;
            }
        }
        crc &= 0xffff;
        return crc;
    }
}
