package com.nordavik.Library.cloud.bean;

/**
 * One day of events: date "yyyyMMdd", total as text, and href, the path of the newest event's image
 * (".../events/{eventId}/resources/{resourceId}").
 */
public class CloudGroupEventDate {
    public String date;
    public String total;
    public String href;
}
