package com.nordavik.Library.cloud.bean;

import java.util.List;

/**
 * A page of a device's cloud events, newest first: {"events":[…]}.
 */
public class CloudEventBean {
    public List<CloudEventInfo> events;
}
