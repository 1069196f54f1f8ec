package com.nordavik.Library.model;

/**
 * The device's network settings from reply 837: ssid[32], password[32], mode, enctype, signal,
 * status, ip[16] and mac[18] (NUL-padded text).
 */
public class DevWiFiInfo {
    private byte[] devSsid;
    private byte[] devPassword;
    private byte devMode;
    private byte devEnctype;
    private byte devSignal;
    private byte devStatus;
    private byte[] devIp;
    private byte[] devMac;

    public DevWiFiInfo(byte[] ssid, byte[] password, byte mode, byte enctype, byte signal, byte status,
                       byte[] ip, byte[] mac) {
        this.devSsid = ssid;
        this.devPassword = password;
        this.devMode = mode;
        this.devEnctype = enctype;
        this.devSignal = signal;
        this.devStatus = status;
        this.devIp = ip;
        this.devMac = mac;
    }

    public byte[] getDevSsid() {
        return devSsid;
    }

    public byte getDevEnctype() {
        return devEnctype;
    }

    public byte[] getDevIp() {
        return devIp;
    }

    public byte[] getDevMac() {
        return devMac;
    }
}
