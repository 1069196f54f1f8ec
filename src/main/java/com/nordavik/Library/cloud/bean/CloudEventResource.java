package com.nordavik.Library.cloud.bean;

/**
 * One stored file of an event; the id contains "image" or "video".
 */
public class CloudEventResource {
    public String resource_id;
}
