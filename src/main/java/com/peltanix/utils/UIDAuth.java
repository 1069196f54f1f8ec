package com.peltanix.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.peltanix.utils.request.HttpBaseRequest;
import com.peltanix.utils.request.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the UID server whether a camera UID is legal. The server is read through the setting
 * joylite.uidauth.url; it answers {"result":"200"} for a legal UID and {"result":"401"} otherwise.
 */
public class UIDAuth {

    private Context context;
    private UIDAuthListener listener;

    public UIDAuth(Context context, UIDAuthListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void initWithUID(final String uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpBaseRequest(new RequestListener() {
            @Override
            public void onRequestResponse(Object data, int responseCode) {
                String result = data == null ? "" : ((JSONObject) data).optString("result");
                listener.onResponse(result, responseCode, uid);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, System.getProperty("joylite.uidauth.url", ""), "POST", json.toString());
    }
}
