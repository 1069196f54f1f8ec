package com.nordavik.Library.cloud.bean;

import java.util.List;

/**
 * One cloud event; timestamp is epoch seconds as text, and each resource id names its kind
 * ("image" or "video").
 */
public class CloudEventInfo {
    public String event_id;
    public String timestamp;
    public int event_level;
    public String title;
    public List<CloudEventResource> resource;
}
