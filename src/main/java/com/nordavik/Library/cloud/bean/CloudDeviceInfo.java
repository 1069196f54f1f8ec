package com.nordavik.Library.cloud.bean;

import java.util.List;

/**
 * A device bound to the cloud account: {"uid":"…","type":"main","attributes":[…]}.
 */
public class CloudDeviceInfo {

    public enum DeviceType {
        main;

        public String getDeviceType() {
            return name();
        }
    }

    public DeviceType type;
    public String uid;
    public List<CloudDeviceAttribute> attributes;
    public List<CloudDeviceInfo> sub_devices;

    public CloudDeviceInfo(DeviceType type, String uid, List<CloudDeviceAttribute> attributes, List<CloudDeviceInfo> subDevices) {
        this.type = type;
        this.uid = uid;
        this.attributes = attributes;
        this.sub_devices = subDevices;
    }
}
