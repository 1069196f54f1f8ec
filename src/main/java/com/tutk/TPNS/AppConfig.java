/*
 * Holds one mutable app-wide custom version number, starting at zero.
 */
package com.tutk.TPNS;

public class AppConfig {
    public static int APP_CUSTOM_VERSION = 0;
}
