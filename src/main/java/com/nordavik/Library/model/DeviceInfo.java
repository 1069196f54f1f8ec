package com.nordavik.Library.model;

/**
 * A stored camera as PushControl reads it from DeviceInfoDao; MyCamera implements it.
 */
public interface DeviceInfo {
    String getDeviceName();
}
