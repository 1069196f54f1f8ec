package com.peltanix.ui.bean;

/**
 * A camera's name and UID for the camera choosers; the UID is "" for the "all cameras" entry.
 */
public class BindDeviceInfo {
    private String mName;
    private String mUID;

    public BindDeviceInfo(String name, String uid) {
        this.mName = name;
        this.mUID = uid;
    }

    public String getmName() {
        return mName;
    }

    public String getmUID() {
        return mUID;
    }
}
