/*
 * Carries the fields of one link frame as public fields with matching accessors.
 * BLELinkedBuff.packLinkData stores the full frame, header and CRC included, in packageData, while
 * unPackLinkData stores only the payload. BLEAppBuffer.packTotalPackage concatenates packageData
 * as it finds it, so what it joins depends on which kind of object it receives.
 */
package com.nordavik.Library.ble.model;

/**
 * BLE 通信子数据
 */
public class LinkPackage {
    public byte identification;
    public short dataLen;
    public byte flag;
    public short packageTotal;
    public short packageIndex;
    public byte[] packageData;
    /**
     * The 16-bit CRC held in an int: the computed value in packLinkData, the value read from the
     * frame in unPackLinkData.
     */
    public int crc;

    public int getCrc() {
        return crc;
    }

    public short getDataLen() {
        return dataLen;
    }

    public byte getFlag() {
        return flag;
    }

    public byte getIdentification() {
        return identification;
    }

    public byte[] getPackageData() {
        return packageData;
    }

    public short getPackageIndex() {
        return packageIndex;
    }

    public short getPackageTotal() {
        return packageTotal;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public void setDataLen(short dataLen) {
        this.dataLen = dataLen;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public void setIdentification(byte identification) {
        this.identification = identification;
    }

    public void setPackageData(byte[] packageData) {
        this.packageData = packageData;
    }

    public void setPackageIndex(short packageIndex) {
        this.packageIndex = packageIndex;
    }

    public void setPackageTotal(short packageTotal) {
        this.packageTotal = packageTotal;
    }
}
