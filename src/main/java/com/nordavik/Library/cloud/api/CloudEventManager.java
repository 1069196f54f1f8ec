package com.nordavik.Library.cloud.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nordavik.Library.cloud.bean.CloudEventBean;
import com.nordavik.Library.cloud.bean.CloudGroupEvent;
import com.nordavik.Library.cloud.bean.CloudResourceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.cloud.request.CloudRequest;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;

/**
 * A cloud device's events: the list, the per-day groups, the resources (event image and video) and
 * the deletes. Each reply reaches the delegate on the main thread with its request type.
 */
public class CloudEventManager {

    private static final int TYPE_EVENTS = 1;
    private static final int TYPE_RESOURCES = 2;
    private static final int TYPE_DOWNLOAD = 3;
    private static final int TYPE_DELETE = 5;
    private static final int TYPE_DELETE_IDS = 6;
    private static final int TYPE_GROUPS = 8;

    private final Gson gson = new Gson();
    private Context context;
    private CloudServiceResponseDelegate delegate;

    public CloudEventManager(Context context, CloudServiceResponseDelegate delegate) {
        this.context = context.getApplicationContext();
        this.delegate = delegate;
    }

    /**
     * Events from beginSec to endSec (epoch seconds, both included), newest first, at most pageSize
     * of them (0: all); cloudEventOnResponse(eventBean, 1, code).
     */
    public void getCloudDeviceEventList(String uid, long beginSec, long endSec, int pageSize) {
        request("GET", "/devices/" + uid + "/events?begin=" + beginSec + "&end=" + endSec + "&limit=" + pageSize)
                .send(new CloudRequest.Listener() {
                    @Override
                    public void onReply(int code, JsonObject body, String text) {
                        CloudEventBean bean = code == 200 && body != null ? gson.fromJson(body, CloudEventBean.class) : null;
                        if (bean == null) {
                            bean = new CloudEventBean();
                        }
                        if (bean.events == null) {
                            bean.events = new ArrayList<>();
                        }
                        delegate.cloudEventOnResponse(bean, TYPE_EVENTS, code);
                    }
                });
    }

    /**
     * The events counted per day in the phone's zone (tzHours signed, tzMinutes unsigned);
     * cloudEventOnResponse(groupEvent, 8, code), groupEvent null unless the code is 200.
     */
    public void getCloudGroupEvents(String uid, int tzHours, int tzMinutes) {
        request("GET", "/devices/" + uid + "/events/groups?tz_h=" + tzHours + "&tz_m=" + tzMinutes)
                .send(new CloudRequest.Listener() {
                    @Override
                    public void onReply(int code, JsonObject body, String text) {
                        CloudGroupEvent groups = code == 200 && body != null ? gson.fromJson(body, CloudGroupEvent.class) : null;
                        delegate.cloudEventOnResponse(groups, TYPE_GROUPS, code);
                    }
                });
    }

    /** Downloads one resource into dest; on 200, cloudResourceOnResponse(dest, 3, 200). */
    public void getCloudDeviceEventResource(String uid, String eventId, String resourceId, final File dest) {
        request("GET", "/devices/" + uid + "/events/" + eventId + "/resources/" + resourceId).saveTo(dest)
                .send(new CloudRequest.Listener() {
                    @Override
                    public void onReply(int code, JsonObject body, String text) {
                        if (code == 200) {
                            delegate.cloudResourceOnResponse(dest, TYPE_DOWNLOAD, code);
                        }
                    }
                });
    }

    /** cloudEventResourceOnResponse(info, 2, code); eventID stays null unless the code is 200. */
    public void getCloudDeviceEventResourceList(final String uid, final String eventId) {
        request("GET", "/devices/" + uid + "/events/" + eventId + "/resources").send(new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                CloudResourceInfo info = new CloudResourceInfo();
                if (code == 200 && body != null && body.get("resources") instanceof JsonArray) {
                    info.eventID = eventId;
                    for (JsonElement resource : body.getAsJsonArray("resources")) {
                        String id = resource.getAsJsonObject().get("resource_id").getAsString();
                        if (id.contains("image")) {
                            info.imageResourceID = id;
                        } else if (id.contains("video")) {
                            info.videoResourceID = id;
                        }
                    }
                }
                delegate.cloudEventResourceOnResponse(info, TYPE_RESOURCES, code);
            }
        });
    }

    /** onResponse(5, code); 202 when deleted. */
    public void deleteCloudDeviceEvent(String uid, String eventId) {
        request("DELETE", "/devices/" + uid + "/events/" + eventId).send(codeListener(TYPE_DELETE));
    }

    /** onResponse(6, code); 202 when deleted. */
    public void deleteCloudDeviceEventsByEventIDs(String uid, JSONArray eventIds) {
        request("POST", "/devices/" + uid + "/events/delete").json(eventIds.toString()).send(codeListener(TYPE_DELETE_IDS));
    }

    private CloudRequest request(String method, String path) {
        return new CloudRequest(method, path).token(CloudLoginRegister.getAccountInfo(context, "TOKEN"));
    }

    private CloudRequest.Listener codeListener(final int type) {
        return new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                delegate.onResponse(type, code);
            }
        };
    }
}
