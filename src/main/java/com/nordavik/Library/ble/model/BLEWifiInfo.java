/*
 * Holds one entry parsed by BLEAppBuffer.analysisDataToWifiList, which fills type, length, value
 * and ssid; encrypt and rssi are set only through their setters and stay 0 otherwise.
 */
package com.nordavik.Library.ble.model;

import java.io.Serializable;

/**
 * WiFi信息对象
 */
public class BLEWifiInfo implements Serializable {
    byte type;
    /**
     * The raw signed length byte; for every entry the parser accepts, it equals value.length.
     */
    byte length;
    byte[] value;
    String ssid;

    byte encrypt;
    byte rssi;

    public byte getEncrypt() {
        return encrypt;
    }

    public byte getLength() {
        return length;
    }

    public byte getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public byte getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public void setEncrypt(byte encrypt) {
        this.encrypt = encrypt;
    }

    public void setLength(byte length) {
        this.length = length;
    }

    public void setRssi(byte rssi) {
        this.rssi = rssi;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
