package com.nordavik.Library.cloud.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.bean.CloudDeviceBindInfo;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.cloud.request.CloudRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's cloud devices: list, bind, unbind, bind info, cloud service and push access. Each
 * reply reaches the delegate on the main thread with its request type (see the methods).
 */
public class CloudDeviceManager {

    private static final int TYPE_ADD = 1;
    private static final int TYPE_LIST = 3;
    private static final int TYPE_REMOVE = 4;
    private static final int TYPE_BIND_INFO = 5;
    private static final int TYPE_SERVICE = 6;
    private static final int TYPE_PUSH = 7;
    private static final int TYPE_ACCESS = 8;
    private static final int TYPE_UID_BIND_INFO = 9;

    private final Gson gson = new Gson();
    private Context context;
    private CloudServiceResponseDelegate delegate;

    public CloudDeviceManager(Context context, CloudServiceResponseDelegate delegate) {
        this.context = context.getApplicationContext();
        this.delegate = delegate;
    }

    /** onResponse(devices, 3, code). */
    public void getCloudDeviceList() {
        request("GET", "/devices").send(deviceListListener(TYPE_LIST));
    }

    /** Binds the device to the account; onResponse(devices, 1, code) with the account's devices. */
    public void addOrUpdateDevice(CloudDeviceInfo device) {
        request("PUT", "/devices/" + device.uid).json(gson.toJson(device)).send(deviceListListener(TYPE_ADD));
    }

    /** onResponse(4, code, reply text). */
    public void removeCloudDevice(String uid) {
        request("DELETE", "/devices/" + uid).send(new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                delegate.onResponse(TYPE_REMOVE, code, text);
            }
        });
    }

    /** cloudBindInfoOnResponse(5, code, bindInfo); bindInfo.uid is the uid asked for. */
    public void selectDeviceAssociate(final String uid) {
        request("GET", "/devices/" + uid + "/bind").send(new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                CloudDeviceBindInfo info = body == null ? null : gson.fromJson(body, CloudDeviceBindInfo.class);
                if (info == null) {
                    info = new CloudDeviceBindInfo();
                }
                if (info.code == 0) {
                    info.code = code;
                }
                info.uid = uid;
                if (info.account_id == null) {
                    info.account_id = "";
                }
                delegate.cloudBindInfoOnResponse(TYPE_BIND_INFO, code, info);
            }
        });
    }

    /** Asks the cloud service for the device; onResponse(6, code). */
    public void deviceGetCloudService(String uids) {
        request("POST", "/devices/" + uids + "/service").send(new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                delegate.onResponse(TYPE_SERVICE, code);
            }
        });
    }

    /** Turns the motion-event push on or off; cloudServiceAccessOnResponse(action, 7, code). */
    public void cloudServicePushControl(boolean enable, String uid) {
        JsonObject body = new JsonObject();
        body.addProperty("motion_event", enable);
        request("PUT", "/devices/" + uid + "/access").json(body.toString()).send(accessListener(TYPE_PUSH));
    }

    /** cloudServiceAccessOnResponse(action, 8, code). */
    public void getCloudDeviceAccess(String uid) {
        request("GET", "/devices/" + uid + "/access").send(accessListener(TYPE_ACCESS));
    }

    /**
     * The MAC the uid was issued for: onResponse(9, code, uid, mac, body), the MAC as quoted JSON
     * text; on 404 the body's code tells 404004 (unknown uid) from 404001.
     */
    public void getUIDBindInfo(final String uid) {
        request("GET", "/uid/" + uid).send(new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                String mac = body != null && body.has("mac") ? String.valueOf(body.get("mac")) : "";
                delegate.onResponse(TYPE_UID_BIND_INFO, code, uid, mac, body);
            }
        });
    }

    private CloudRequest request(String method, String path) {
        return new CloudRequest(method, path).token(CloudLoginRegister.getAccountInfo(context, "TOKEN"));
    }

    private CloudRequest.Listener deviceListListener(final int type) {
        return new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                List<CloudDeviceInfo> devices = null;
                if (code == 200 && body != null && body.get("devices") instanceof JsonArray) {
                    devices = gson.fromJson(body.get("devices"), new TypeToken<List<CloudDeviceInfo>>() {
                    }.getType());
                }
                delegate.onResponse(devices == null ? new ArrayList<CloudDeviceInfo>() : devices, type, code);
            }
        };
    }

    private CloudRequest.Listener accessListener(final int type) {
        return new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                CloudDeviceAction action = code == 200 && body != null ? gson.fromJson(body, CloudDeviceAction.class) : null;
                delegate.cloudServiceAccessOnResponse(action == null ? new CloudDeviceAction() : action, type, code);
            }
        };
    }
}
