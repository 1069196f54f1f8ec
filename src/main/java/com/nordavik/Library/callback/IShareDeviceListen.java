package com.nordavik.Library.callback;

/**
 * Results of DeviceManager.shareDev (the encrypted share token) and DeviceManager.revokeShare.
 */
public interface IShareDeviceListen {
    void shareSuccess(String shareToken);

    void revokeShare(boolean success);
}
