package com.nordavik.Library.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi: the current connection, and joining a network by name and password.
 */
public class MyWiFiManager {

    /** The createWifiInfo type of a WPA/WPA2 network with a password (1 is an open one). */
    private static final int TYPE_WPA = 3;

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    public MyWiFiManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /** Reads the current connection again and returns it (its SSID keeps the quotes). */
    public WifiInfo getWifiInfo() {
        wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo;
    }

    /** The SSID of the connection last read, without the quotes. */
    public String getSSID() {
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** A network entry: TYPE_WPA uses the password as its pre-shared key, any other type is open. */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.status = WifiConfiguration.Status.ENABLED;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /** Adds the network and switches to it; false when it could not be added or enabled. */
    public boolean addNetWork(WifiConfiguration config) {
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }
}
