package com.nordavik.Library.cloud.bean;

/**
 * Which account a uid is bound to; account_id is empty when it is bound to none. code is the body
 * code (200, 404, 404001).
 */
public class CloudDeviceBindInfo {
    public int code;
    public String uid;
    public String account_id;
    public String email;
    public String username;
    public String type;
}
