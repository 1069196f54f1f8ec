package com.nordavik.Library.cloud.callback;

import com.google.gson.JsonObject;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.bean.CloudDeviceBindInfo;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.bean.CloudEventBean;
import com.nordavik.Library.cloud.bean.CloudGroupEvent;
import com.nordavik.Library.cloud.bean.CloudResourceInfo;

import java.io.File;
import java.util.List;

/**
 * Receives the cloud replies on the main thread; a screen overrides the ones it asked for. type is
 * the request type, code the HTTP status, 401002 when the login has expired and 999999 when no
 * reply came. The beans handed over are never null, except a group event that did not come.
 */
public abstract class CloudServiceResponseDelegate {

    public void onResponse(int type, int code) {
    }

    public void onResponse(int type, int code, String message) {
    }

    public void onResponse(int apiFlag, int code, String uid, String msg, JsonObject data) {
    }

    public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
    }

    public void cloudBindInfoOnResponse(int type, int code, CloudDeviceBindInfo bindInfo) {
    }

    public void cloudServiceAccessOnResponse(CloudDeviceAction action, int type, int code) {
    }

    public void cloudEventOnResponse(CloudEventBean eventBean, int type, int code) {
    }

    public void cloudEventOnResponse(CloudGroupEvent groupEvent, int type, int code) {
    }

    public void cloudEventResourceOnResponse(CloudResourceInfo resourceInfo, int type, int code) {
    }

    public void cloudResourceOnResponse(File resource, int type, int code) {
    }
}
