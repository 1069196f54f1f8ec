package com.nordavik.Library.cloud.request;

/**
 * The cloud's settings. The server is read through the setting joylite.cloud.url on every request;
 * the environments are kept as the main screen sets them.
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
        return System.getProperty("joylite.cloud.url", "http://127.0.0.1:18080/v1");
    }
}
