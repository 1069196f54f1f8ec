/*
 * Builds push-server request URLs that register this phone and map or unmap camera UIDs to it, and
 * sends each one in the background through a TPNSTask. Every request takes the phone id from
 * TPNSManager.getUDID and the server base from TPNSManager.PUSH_SERVER_HTTPS. register also sends
 * the static TOKEN_GOOGLE, so that token must be set before it is called. A successful register
 * makes TPNSTask call syncMapping, which issues one mapping or unmapping request per camera.
 */
package com.tutk.TPNS.GooglePush;

import android.content.Context;
import android.util.Log;

import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GooglePush {

    private static final String LOG_TAG = GooglePush.class.getSimpleName();

    /**
     * Static values shared across the process; of these, only TOKEN_GOOGLE is read here, as the
     * token parameter of register.
     */
    public static String CHANNELID_GOOGLE = null;
    public static String TOKEN_GOOGLE = null;
    public static String USERID_GOOGLE = null;

    private static void executeRequest(String requestUrl){
        // Each request gets its own pool, sized at twice ThreadUtils.calculateBestThreadCount().
        // Calling shutdown right after submitting lets the one queued task finish and then frees
        // the threads, without blocking the caller.
        ExecutorService executor =
                Executors.newFixedThreadPool(2 * ThreadUtils.calculateBestThreadCount());

        new TPNSTask().executeOnExecutor(executor, new String[]{requestUrl});
        executor.shutdown();
    }

    public static void mapping(Context context, String uid, String alias) {
        // The device name may hold spaces or symbols, so it is URL-encoded before going into the
        // query; the uid is appended as given.
        try {
            alias = URLEncoder.encode(alias, "utf8");
        } catch (UnsupportedEncodingException e) {
            // keep the unencoded alias
        }

        StringBuilder sb = new StringBuilder(TPNSManager.PUSH_SERVER_HTTPS);
        sb.append("/tpns?cmd=mapping");
        sb.append("&os=android");
        sb.append("&appid=").append("YOUR_TPNS_APP_ID");
        sb.append("&udid=").append(TPNSManager.getUDID(context));
        sb.append("&uid=").append(uid);
        sb.append("&interval=3");
        sb.append("&alias=").append(alias);

        Log.i(LOG_TAG, "mapping: " + sb.toString());
        executeRequest(sb.toString());
    }

    public static void register(Context context) {

        StringBuilder sb = new StringBuilder(TPNSManager.PUSH_SERVER_HTTPS);
        sb.append("/tpns?cmd=client");
        sb.append("&os=android");
        sb.append("&appid=").append("YOUR_TPNS_APP_ID");
        sb.append("&udid=").append(TPNSManager.getUDID(context));
        sb.append("&lang=").append(TPNSManager.getLanguage());
        sb.append("&token=").append(TOKEN_GOOGLE);
        sb.append("&dev=").append(0);

        Log.i(LOG_TAG, "reg: " + sb.toString());
        executeRequest(sb.toString());
    }

    public static void syncMapping(Context context){
        if(DeviceManager.getDeviceManager() == null)
            return;

        for(MyCamera camera : DeviceManager.getDeviceManager().getDevices()) {
            // Only cameras viewed with the admin account, compared case-insensitively, keep a push
            // mapping under their device name. Every other camera is unmapped, so a sync also
            // removes mappings for non-admin entries.
            if (camera.getViewAccount().equalsIgnoreCase("admin")){
                mapping(context, camera.getUID(), camera.getDeviceName());
            } else {
                unmapping(context, camera.getUID());
            }

        }
    }

    public static void unmapping(Context context, String uid) {
        StringBuilder sb = new StringBuilder(TPNSManager.PUSH_SERVER_HTTPS);
        sb.append("/tpns?cmd=rm_mapping");
        sb.append("&os=android");
        sb.append("&appid=").append("YOUR_TPNS_APP_ID");
        sb.append("&udid=").append(TPNSManager.getUDID(context));
        sb.append("&uid=").append(uid);
        sb.append("&interval=3");

        Log.i(LOG_TAG, "unmapping: " + sb.toString());

        executeRequest(sb.toString());
    }


    public static void unmappingAll(Context context){
        // Returns quietly when no DeviceManager exists; otherwise sends one rm_mapping request per
        // known camera.
        if(DeviceManager.getDeviceManager() == null)
            return;

        for(MyCamera camera : DeviceManager.getDeviceManager().getDevices()) {
            unmapping(context, camera.getUID());
        }
    }



}
