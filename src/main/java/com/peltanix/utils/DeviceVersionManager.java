package com.peltanix.utils;

/**
 * Reads product facts from a firmware version "a.b.c.d" (Utils.getVersion of the 817 reply).
 * Layout: a = platform * 10 + type, where type 1 is a PTZ camera and 0 a fixed one (so "51." and
 * "61." are platforms 5 and 6); b = customer code; c = resolution pair (1 HD/VGA, 2 FHD/HD,
 * 3 FHD/VGA, 4 UHD/VGA, anything else none of them); d = build number. A version that does not
 * parse gives platform and customer -1 and every flag false.
 */
public class DeviceVersionManager {

    public static final int RES_HD_VGA = 1;
    public static final int RES_FHD_HD = 2;
    public static final int RES_FHD_VGA = 3;
    public static final int RES_UHD_VGA = 4;

    private int platform = -1;
    private int customer = -1;
    private boolean ptz;
    private int resolution;

    public DeviceVersionManager(String fwVersion) {
        if (fwVersion == null) {
            return;
        }
        String[] parts = fwVersion.trim().split("\\.");
        if (parts.length < 4) {
            return;
        }
        try {
            int a = Integer.parseInt(parts[0]);
            int b = Integer.parseInt(parts[1]);
            int c = Integer.parseInt(parts[2]);
            Integer.parseInt(parts[3]);
            platform = a / 10;
            ptz = a % 10 == 1;
            customer = b;
            resolution = c;
        } catch (NumberFormatException e) {
            platform = -1;
            customer = -1;
            ptz = false;
            resolution = 0;
        }
    }

    public boolean isHD_VGA() {
        return resolution == RES_HD_VGA;
    }

    public boolean isFHD_HD() {
        return resolution == RES_FHD_HD;
    }

    public boolean isFHD_VGA() {
        return resolution == RES_FHD_VGA;
    }

    public boolean isUHD_VGA() {
        return resolution == RES_UHD_VGA;
    }

    public boolean isPTZ() {
        return ptz;
    }

    public int getPlatform() {
        return platform;
    }

    public int getCustomer() {
        return customer;
    }
}
