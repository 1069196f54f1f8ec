package com.peltanix.utils.request;

public interface RequestListener {
    /** Called on the UI thread with the reply body as a JSONObject (or null) and the HTTP status (-1 when no reply came). */
    void onRequestResponse(Object data, int responseCode);
}
