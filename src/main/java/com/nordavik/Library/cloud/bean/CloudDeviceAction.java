package com.nordavik.Library.cloud.bean;

import java.util.List;

/**
 * A device's cloud access: whether the service is allowed, and its push attributes (motion_event).
 */
public class CloudDeviceAction {
    public boolean allowed;
    public List<CloudDeviceAttribute> attributes;
}
