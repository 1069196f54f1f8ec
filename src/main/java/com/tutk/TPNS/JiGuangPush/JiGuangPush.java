/*
 * Builds GET request URLs for three push server commands (client registration, camera mapping and
 * mapping removal) and hands each one to a TPNSTask on a pool of its own. register reads
 * JPUSH_REG_ID, which MyReceiver sets before calling it. When the server answers Success to that
 * client request, TPNSTask starts syncMapping, which calls mapping once per host device.
 */
package com.tutk.TPNS.JiGuangPush;

import android.content.Context;
import android.util.Log;

import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JiGuangPush {
    private final static String LOG_TAG = "JiGuangPush";
    /**
     * Registration ID from the push SDK; it must be set before register runs, or the token
     * parameter is sent as the text null.
     */
    public static String JPUSH_REG_ID;

    /**
     * Creates a fixed pool of twice ThreadUtils.calculateBestThreadCount threads, runs one
     * TPNSTask on it and shuts it down. Shutdown still lets the queued task finish but refuses new
     * work, so each call builds a new pool.
     */
    private static void sendRequest(String url) {
        int threadNum = ThreadUtils.calculateBestThreadCount() * 2;
        ExecutorService executor = Executors.newFixedThreadPool(threadNum);
        new TPNSTask().executeOnExecutor(executor, url);
        executor.shutdown();
    }

    public static void mapping(Context context, String uid, String alias) {
        try {
            // syncMapping passes a device name here, which may hold spaces or other reserved
            // characters, so it is URL-encoded as UTF-8; uid and udid go in unencoded.
            alias = URLEncoder.encode(alias, "utf8");
        } catch (UnsupportedEncodingException e) {
        }
        String appid = "YOUR_APP_ID";
        int interval = 3;
        String url = TPNSManager.PUSH_SERVER_HTTPS
                + "/tpns?cmd=mapping"
                + "&os=jiguang"
                + "&appid=" + appid
                + "&udid=" + TPNSManager.getUDID(context)
                + "&uid=" + uid
                + "&interval=" + interval
                + "&alias=" + alias;
        Log.i(LOG_TAG, "mapping: " + url);
        sendRequest(url);
    }

    public static void register(Context context) {
        String appid = "YOUR_APP_ID";
        String UDID = TPNSManager.getUDID(context);
        String LANGUAGE = TPNSManager.getLanguage();
        String APP_TOKEN = JPUSH_REG_ID;
        int IS_TESTDEV = 0;
        String url = TPNSManager.PUSH_SERVER_HTTPS
                + "/tpns?cmd=client"
                + "&os=jiguang"
                + "&appid=" + appid
                + "&udid=" + UDID
                + "&lang=" + LANGUAGE
                + "&token=" + APP_TOKEN
                + "&dev=" + IS_TESTDEV;
        Log.i(LOG_TAG, "reg: " + url);
        sendRequest(url);
    }

    public static void syncMapping(Context context) {
        if(DeviceManager.getDeviceManager() == null) return;
        List<DevBasicInfo> camList = DeviceManager.getDeviceManager().getHostDeviceBasicInfo();
        //map camera
        for (DevBasicInfo myCamera : camList) {
            mapping(context, myCamera.uid, myCamera.devName);
            try {
                // Spaces the requests half a second apart, so three cameras block the caller for
                // about 1.5 s; an interrupt is only logged and the loop goes on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void unmapping(Context context, String uid) {
        String appid = "YOUR_APP_ID";
        String url = TPNSManager.PUSH_SERVER_HTTPS
                + "/tpns?cmd=rm_mapping"
                + "&os=jiguang"
                + "&appid=" + appid
                + "&udid=" + TPNSManager.getUDID(context)
                + "&uid=" + uid;
        Log.i(LOG_TAG, "unmapping: " + url);
        sendRequest(url);
    }

    public static void unmappingAll(Context context) {
        if(DeviceManager.getDeviceManager() == null) return;
        List<MyCamera> arrayList = DeviceManager.getDeviceManager().getDevices();
        for (MyCamera camera : arrayList) {
            unmapping(context, camera.getUID());
        }
    }
}
