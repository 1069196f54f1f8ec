package com.nordavik.Library.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    /** getNetworkStatus result when there is no connected network. */
    public static final int NETWORK_NONE = -1;

    /** getAuth results. */
    public static final int AUTH_OPEN = 0;
    public static final int AUTH_WEP = 1;
    public static final int AUTH_WPA_PSK = 2;
    public static final int AUTH_WPA2_PSK = 3;
    public static final int AUTH_EAP = 4;

    private NetUtils() {
    }

    /**
     * The ConnectivityManager type of the active network (TYPE_WIFI = 1, TYPE_MOBILE = 0, ...), or
     * NETWORK_NONE when no network is connected.
     */
    public static int getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NETWORK_NONE;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType();
    }

    /**
     * Security of a ScanResult.capabilities string: 0 open, 1 WEP, 2 WPA-PSK, 3 WPA2-PSK (also
     * when WPA is offered beside it), 4 EAP (enterprise, not supported by the cameras).
     */
    public static int getAuth(String capabilities) {
        if (capabilities == null) {
            return AUTH_OPEN;
        }
        String caps = capabilities.toUpperCase();
        if (caps.contains("EAP")) {
            return AUTH_EAP;
        }
        if (caps.contains("WPA2") || caps.contains("RSN")) {
            return AUTH_WPA2_PSK;
        }
        if (caps.contains("WPA")) {
            return AUTH_WPA_PSK;
        }
        if (caps.contains("WEP")) {
            return AUTH_WEP;
        }
        return AUTH_OPEN;
    }

    public static void registerNetworkStatusReceiver(Context context, NetworkStatusReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unRegisterNetworkStatusReceiver(Context context, NetworkStatusReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
