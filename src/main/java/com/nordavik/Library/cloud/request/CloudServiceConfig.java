package com.nordavik.Library.cloud.request;

/**
 * The cloud's settings. The server is read on every request by the cloud environment the main screen sets:
 * the overseas host (0) through the setting joylite.cloud.url, the China host through joylite.cloud.cn.url.
 */
public class CloudServiceConfig {

    private static int cloudEnvironment;
    private static int accessEnvironment;

    public static void setCloudEnvironment(int env) {
        cloudEnvironment = env;
    }

    public static void setAccessEnvironment(int env) {
        accessEnvironment = env;
    }

    static String getBaseUrl() {
        return System.getProperty(cloudEnvironment == 0 ? "joylite.cloud.url" : "joylite.cloud.cn.url",
                "http://127.0.0.1:18080/v1");
    }
}
