package com.nordavik.Library.cloud.bean;

/**
 * One named attribute of a cloud device, e.g. {"name":"motion_event","value":"true"}.
 */
public class CloudDeviceAttribute {
    public String name;
    public String value;
    public String type;

    public CloudDeviceAttribute(String value, String type, String name) {
        this.value = value;
        this.type = type;
        this.name = name;
    }
}
