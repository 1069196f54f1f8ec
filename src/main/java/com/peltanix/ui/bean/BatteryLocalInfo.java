/*
 * Plain serializable holder for one device's battery reading: a uid, device name, channel, battery
 * level and integer codes for supply type, online status and indoor/outdoor placement, each with a
 * getter and setter that store values without checks.
 */
package com.peltanix.ui.bean;

import java.io.Serializable;

/**
 * Serializable without a declared serialVersionUID, so the JVM computes one from the class shape
 * and adding or removing fields changes it.
 */
public class BatteryLocalInfo implements Serializable{
    private String uid;
    private int batteryLevel;
    private int supplyType;
    private String devName;
    private int channel;
    private int onlineStatus;
    private int inOutDoor ;
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    
    public int getSupplyType() {
        return supplyType;
    }

    public void setSupplyType(int supplyType) {
        this.supplyType = supplyType;
    }
    
    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public int getInOutDoor() {
        return inOutDoor;
    }

    public void setInOutDoor(int type) {
        this.inOutDoor = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
