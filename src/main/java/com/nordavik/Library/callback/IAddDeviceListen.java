package com.nordavik.Library.callback;

/**
 * Result of DeviceManager.addDevByHost: true once the camera is stored.
 */
public interface IAddDeviceListen {
    void addDevice(boolean success);
}
