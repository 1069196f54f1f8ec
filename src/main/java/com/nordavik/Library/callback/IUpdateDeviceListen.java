package com.nordavik.Library.callback;

/**
 * Called when a camera's state or stored details change.
 */
public interface IUpdateDeviceListen {
    void updateDevice();
}
