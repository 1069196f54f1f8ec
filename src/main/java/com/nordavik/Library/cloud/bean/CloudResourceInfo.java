package com.nordavik.Library.cloud.bean;

/**
 * The image and video resource ids of one event, picked from its resource list.
 */
public class CloudResourceInfo {
    public String eventID;
    public String imageResourceID;
    public String videoResourceID;
}
