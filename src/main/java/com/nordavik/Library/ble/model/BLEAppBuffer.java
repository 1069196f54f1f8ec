/*
 * Builds the byte frames the app sends to a device over BLE and checks the data that comes back.
 * Each outgoing frame has a few header bytes and an optional body, followed by a two-byte CRC from
 * computeCrc16 over every byte before it, written with Packet.shortToByteArray_Big.
 * analysisDataToWifiList walks a type-length-value list into BLEWifiInfo objects. packTotalPackage
 * joins the packageData of LinkPackage fragments, such as those BLELinkedBuff.unPackLinkData
 * returns, and accepts the result only if its last two bytes match the CRC of the rest. The only
 * state is the fixed field widths, which no method here changes, so one instance can serve any
 * number of calls.
 */
package com.nordavik.Library.ble.model;

import com.tutk.IOTC.Packet;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * APP与设备连接数据对象
 */
public class BLEAppBuffer {
    /**
     * Widths in bytes of the frame fields; the four header widths plus crcLength give the six-byte
     * size of the fixed request and ack frames, and packTotalPackage uses crcLength to split off
     * the trailing checksum.
     */
    int typeSize = 1;
    int lengthSize = 1;
    int flagSize = 1;
    int valueSize = 1;
    int crcLength = 2;

    /**
     * 解析WiFi列表
     */
    public List<BLEWifiInfo> analysisDataToWifiList(byte[] b) {
        List<BLEWifiInfo> list = new ArrayList<>();
        int i = 0;
        // An entry needs at least its type and length bytes, so a single trailing byte is ignored.
        while (i + 1 < b.length) {
            // The length is a signed byte, so a value above 127 reads as negative and, like a
            // length that runs past the array, stops parsing with the entries found so far.
            // Example: {1, 3, a, b, c, 2, 2, x, y} gives two entries as i steps 0, 5, 9.
            int len = b[i + 1];
            if (len < 0 || len > b.length - i - 2) {
                break;
            }
            BLEWifiInfo subInfo = new BLEWifiInfo();
            subInfo.setType(b[i]);
            subInfo.setLength(b[i + 1]);
            byte[] valueB = new byte[len];
            System.arraycopy(b, i + 2, valueB, 0, len);
            subInfo.setValue(valueB);
            // The value is kept both as raw bytes and as the ssid string.
            subInfo.setSsid(Utils.byteToString(valueB));
            list.add(subInfo);
            i = i + len + 2;
        }
        return list;
    }

    /**
     * 当长度值超过127,其长度值占用的字节大小不为1
     */
    public int lOfTLV(int length) {
        // Example: 127 needs one byte, 128 needs two.
        if (length > 127) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * 打包获取WiFi列表数据
     */
    public byte[] getSSidListData() {
        // Six bytes: the header 00 03 05 00, then the CRC of those four bytes in bytes 4 and 5.
        byte disLen = (byte) (typeSize + lengthSize + flagSize + valueSize + crcLength);
        byte[] data = new byte[disLen];

        int dataLen = typeSize + lengthSize + flagSize + valueSize;
        byte tempData[] = new byte[dataLen];
        data[0] = 0x00;
        data[1] = 0x03;
        data[2] = 0x05;
        data[3] = 0x00;

        // Only the four header bytes are copied, so the CRC never covers its own slot.
        System.arraycopy(data, 0, tempData, 0, tempData.length);

        int crc = computeCrc16(tempData);
        byte[] crcTemp = Packet.shortToByteArray_Big((short) crc);
        System.arraycopy(crcTemp, 0, data, 4, 2);
        L.i("BLEAppBuffer", "getSSidListData1: " + computeCrc16(tempData));
        L.i("BLEAppBuffer", "getSSidListData2: " + Utils.byteToHex(Packet.shortToByteArray_Big((short) computeCrc16(tempData))));
        return data;
    }

    /**
     * 打包获取设备UID数据
     */
    public byte[] getDevUidData() {
        // Same six-byte layout as getSSidListData, with header bytes 00 01 04 00.
        byte disLen = (byte) (typeSize + lengthSize + flagSize + valueSize + crcLength);
        byte[] data = new byte[disLen];

        int dataLen = typeSize + lengthSize + flagSize + valueSize;
        byte tempData[] = new byte[dataLen];
        data[0] = 0x00;
        data[1] = 0x01;
        data[2] = 0x04;
        data[3] = 0x00;

        System.arraycopy(data, 0, tempData, 0, tempData.length);

        int crc = computeCrc16(tempData);
        byte[] crcTemp = Packet.shortToByteArray_Big((short) crc);
        System.arraycopy(crcTemp, 0, data, 4, 2);

        return data;
    }

    /**
     * 打包发往设备的应答报文
     */
    public byte[] packAckInfoToDevice() {
        // Six bytes: 0xAA, the short 1 in bytes 1 and 2, a 1 in byte 3, then the CRC of bytes 0 to
        // 3.
        int disLen = typeSize + lengthSize + flagSize + valueSize + crcLength;
        byte[] data = new byte[disLen];

        data[0] = (byte) 0xAA;
        byte[] tt = Packet.shortToByteArray_Big((short) 1);
        System.arraycopy(tt, 0, data, 1, tt.length);
        data[3] = (byte) 1;
        byte tempData[] = new byte[4];
        System.arraycopy(data, 0, tempData, 0, tempData.length);

        int crc = computeCrc16(tempData);
        byte[] crcTemp = Packet.shortToByteArray_Big((short) crc);
        System.arraycopy(crcTemp, 0, data, 4, 2);
        return data;
    }

    /**
     * 提交WiFi信息 到设备
     */
    public byte[] sendWifiInfoData(byte[] ssid, byte[] password, byte encrypt) {
        // The size is ssid + password + 15: nine header bytes, the SSID and a zero terminator, a
        // 0x02 tag, a length byte, the password and its zero terminator, then two CRC bytes.
        // Example: a 4-byte SSID and an 8-byte password give 27 bytes, with the CRC in bytes 25
        // and 26.
        byte[] data = new byte[ssid.length + 9 + 1 + 1 + 1 + password.length + 1 + 2];
        int dataLen = data.length - 2;
        byte[] rawData = new byte[dataLen];
        data[0] = 0x00;
        data[1] = 0x03;
        data[2] = 0x03;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x01;
        data[6] = encrypt;
        data[7] = 0x01;
        // Length bytes count the terminator, so a 4-byte SSID writes 5.
        data[8] = (byte) (ssid.length + 1);
        System.arraycopy(ssid, 0, data, 9, ssid.length);
        data[ssid.length + 9] = 0x00;
        data[ssid.length + 9 + 1] = 0x02;
        data[ssid.length + 9 + 1 + 1] = (byte) (password.length + 1);
        System.arraycopy(password, 0, data, ssid.length + 9 + 1 + 1 + 1, password.length);
        data[ssid.length + 9 + 1 + 2 + password.length] = 0x00;

        // The CRC covers every byte before the last two, terminators included.
        System.arraycopy(data, 0, rawData, 0, rawData.length);
        int crc = computeCrc16(rawData);
        byte[] crcTemp = Packet.shortToByteArray_Big((short) crc);
        System.arraycopy(crcTemp, 0, data, ssid.length + 9 + 1 + 1 + 1 + 1 + password.length, 2);
        return data;
    }

    /**
     * 打包挑战数据,末尾附加CRC
     */
    public byte[] packChallengeData(byte[] challenge) {
        // The frame is challenge length + 7 bytes: 00 03 05, a length byte, the challenge, a zero
        // byte and the CRC. Example: a 16-byte challenge gives 23 bytes, with the CRC in bytes 21
        // and 22.
        int disLen = typeSize + lengthSize + flagSize + valueSize + challenge.length + 1 + crcLength;
        byte[] data = new byte[disLen];

        int dataLen = typeSize + lengthSize + flagSize + valueSize + challenge.length + 1;
        byte tempData[] = new byte[dataLen];
        data[0] = 0x00;
        data[1] = 0x03;
        data[2] = 0x05;
        data[3] = (byte) challenge.length;

        System.arraycopy(challenge, 0, data, 4, challenge.length);
        data[challenge.length + 4] = 0x00;

        System.arraycopy(data, 0, tempData, 0, tempData.length);

        int crc = computeCrc16(tempData);
        byte[] crcTemp = Packet.shortToByteArray_Big((short) crc);
        System.arraycopy(crcTemp, 0, data, challenge.length + 5, 2);
        return data;
    }

    /**
     * Returns the same array object; nothing is parsed, copied or checked.
     */
    public byte[] unpackChallengeData(byte[] challengeData) {
        return challengeData;
    }

    /**
     * 计算CRC16校验码
     *
     * @param bytes 字节数组
     * @return {@link Integer}
     */
    private int computeCrc16(byte[] bytes) {
        // Starts at 0xFFFF with polynomial 0x1021; an empty array yields 0xFFFF, and each step is
        // masked with 0xffff, so the result stays within 16 bits.
        int crc = 0xffff;
        int polynomial = 0x1021;
        for (int index = 0; index < bytes.length; index++) {
            int b = bytes[index];
            if (b < 0) {
                b += 256;
            }
            // 每个字节只检查一次最高位
            int top = ((b & 0xff) << 8 & 0xffff ^ crc) & 0xffff;
            // top is the byte XORed into the high half of crc before the shift, so its bit 15
            // decides whether the polynomial is applied after the shift.
            crc = crc << 1 & 0xffff;
            if ((top & 0x8000) != 0) {
                crc = (crc ^ polynomial) & 0xffff;
            }
        }
        crc &= 0xffff;
        L.i("CRC", "evalCrc16: " + crc);
        return crc;
    }

    /**
     * 拼接所有分包数据并校验CRC,校验失败返回空数组
     */
    public byte[] packTotalPackage(List<LinkPackage> linkedList) {
        // Fragments are joined in list order, so the list must already be in sequence for the CRC
        // to match.
        int totalSize = 0;
        for (LinkPackage linkPackage : linkedList) {
            totalSize = totalSize + linkPackage.getPackageData().length;
        }
        byte[] tempData = new byte[totalSize];
        int offset = 0;
        int validSize = 0;
        for (LinkPackage linkPackage : linkedList) {
            System.arraycopy(linkPackage.getPackageData(), 0, tempData, offset, linkPackage.getPackageData().length);
            offset = offset + linkPackage.getPackageData().length;
            validSize = offset;
        }
        // Fewer than two bytes in total, including an empty list, cannot hold a CRC and yield an
        // empty array.
        if (validSize < crcLength) {
            return new byte[0];
        }
        byte[] validData = new byte[validSize];
        System.arraycopy(tempData, 0, validData, 0, validSize);
        // The last two bytes are the expected CRC, read with Packet.byteArrayToInt_Big; the
        // checksum is computed over everything before them.
        int dataLen = validSize - crcLength;
        byte[] temp = new byte[dataLen];
        System.arraycopy(validData, 0, temp, 0, dataLen);
        byte[] tempCrc = new byte[crcLength];
        System.arraycopy(validData, dataLen, tempCrc, 0, crcLength);
        int crc1 = computeCrc16(temp);
        int crc2 = Packet.byteArrayToInt_Big(tempCrc);
        L.i("BLEAppBuffer", "crc1: " + crc1 + ", crc2: " + crc2);
        // Both failures return a zero-length array; on success the returned data still ends with
        // its two CRC bytes.
        if (crc1 != crc2) {
            return new byte[0];
        } else {
            return validData;
        }
    }
}
