package com.nordavik.Library.manager;

import android.os.Handler;

import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.L;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;

/**
 * Gives a camera whose access point the phone has joined the home Wi-Fi it should use. The camera
 * is reached with its factory login (admin / "admin"). One instance at a time, shared between the
 * AP-mode screens until releaseManager.
 */
public class ApModePreManager {

    /** controlFunction command: send the Wi-Fi name and password (834). */
    private static final int FLAG_SET_WIFI = 2;
    /** ISetDeviceListener flags: channel 0 is up; the camera answered the Wi-Fi request. */
    private static final int FLAG_DEVICE_CONNECTED = 1;
    private static final int FLAG_WIFI_SET = 2;

    private static ApModePreManager apModePreManager;

    private final String tag = ApModePreManager.class.getSimpleName();
    private MyCamera camera;
    private ApDelegate delegate;
    private volatile ISetDeviceListener setDeviceListener;
    /** Channel 0 came up; guarded by this, like setDeviceListener. */
    private boolean deviceConnected;

    /** handler: the screen's own handler; the results come through ISetDeviceListener instead. */
    public ApModePreManager(String uid, Handler handler) {
        camera = new MyCamera("", uid, true, "admin");
        delegate = new ApDelegate();
        camera.registerIOTCListener(delegate);
        apModePreManager = this;
        camera.connectDev();
    }

    /** The current manager, or null. */
    public static ApModePreManager getApModePreManager() {
        return apModePreManager;
    }

    /** A listener set after channel 0 came up hears FLAG_DEVICE_CONNECTED at once. */
    public void setSetDeviceListener(ISetDeviceListener listener) {
        boolean connected;
        synchronized (this) {
            setDeviceListener = listener;
            connected = deviceConnected;
        }
        if (connected && listener != null) {
            listener.setDevice(FLAG_DEVICE_CONNECTED, true);
        }
    }

    /** Returns false when channel 0 is not connected; the camera's answer comes as FLAG_WIFI_SET. */
    public boolean controlFunction(int command, byte[] ssid, byte[] password, byte mode, byte enctype) {
        if (!camera.isChannelConnected(0)) {
            return false;
        }
        switch (command) {
            case FLAG_SET_WIFI:
                camera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid, password, mode, enctype));
                break;
            default:
                break;
        }
        return true;
    }

    /** Closes the camera link and forgets this manager. */
    public void releaseManager() {
        camera.unregisterIOTCListener(delegate);
        camera.stop(0);
        camera.disconnect();
        synchronized (this) {
            setDeviceListener = null;
            deviceConnected = false;
        }
        if (apModePreManager == this) {
            apModePreManager = null;
        }
    }

    public interface ISetDeviceListener {
        void setDevice(int flag, boolean state);
    }

    private class ApDelegate extends IOTCDelegate {

        @Override
        public void receiveSessionInfo(Camera cam, int resultCode) {
            L.i(tag, "receiveSessionInfo " + resultCode);
            if (resultCode == 2) {
                camera.start(0, camera.getViewAccount(), camera.getViewPassword());
            }
        }

        @Override
        public void receiveChannelInfo(Camera cam, int avChannel, int resultCode) {
            L.i(tag, "receiveChannelInfo " + resultCode);
            if (resultCode != 2) {
                return;
            }
            ISetDeviceListener listener;
            synchronized (ApModePreManager.this) {
                deviceConnected = true;
                listener = setDeviceListener;
            }
            if (listener != null) {
                listener.setDevice(FLAG_DEVICE_CONNECTED, true);
            }
        }

        @Override
        public void receiveIOCtrlData(Camera cam, int avChannel, int ioType, byte[] data) {
            if (ioType == 835) {
                // int@0 is the result, 0 = the camera took the Wi-Fi settings.
                boolean ok = data != null && data.length >= 4 && Packet.byteArrayToInt_Little(data, 0) == 0;
                ISetDeviceListener listener = setDeviceListener;
                if (listener != null) {
                    listener.setDevice(FLAG_WIFI_SET, ok);
                }
            }
        }
    }
}
