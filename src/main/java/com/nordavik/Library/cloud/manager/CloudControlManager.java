package com.nordavik.Library.cloud.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.config.Constants;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells cameras about the cloud over the camera link: which cloud environment to use (2080), and to fetch their
 * cloud settings again after the service or push was changed (2082). uid may hold several UIDs joined by ','.
 * A camera whose link is down is sent the request once its channel 0 connects. The listener hears each camera's
 * result on the main thread: 0 when it took the setting, anything else when it did not.
 */
public class CloudControlManager {

    public interface IDeviceCloudConfig {
        void onSetCloudConfigListener(int event);
    }

    private final List<MyCamera> cameras = new ArrayList<>();
    private final IDeviceCloudConfig listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CloudControlManager(String uid, Context context) {
        this(uid, context, null);
    }

    public CloudControlManager(String uid, Context context, IDeviceCloudConfig listener) {
        this.listener = listener;
        DeviceManager deviceManager = DeviceManager.getDeviceManager();
        if (uid == null || deviceManager == null) {
            return;
        }
        for (String one : uid.split(",")) {
            MyCamera camera = deviceManager.getDeviceByUidFromList(one.trim());
            if (camera != null) {
                cameras.add(camera);
            }
        }
    }

    public void setCloudDeviceState(int cloudEnv) {
        send(2080, Constants.SMsgAVIoctrlSetCloudEnvironmentReq.parseContent(cloudEnv));
    }

    public void letDeviceUpdateCloudInfo() {
        send(2082, Constants.SMsgAVIoctrlUpdateCloudInfoReq.parseContent());
    }

    private void send(int ioType, byte[] payload) {
        for (MyCamera camera : cameras) {
            // A camera whose link is down (as while it reconnects after binding) gets it once channel 0 is up.
            PendingSend pending = new PendingSend(ioType, payload);
            camera.registerIOTCListener(pending);
            if (camera.isChannelConnected(0)) {
                pending.deliver(camera);
            }
        }
    }

    private void report(final int event) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetCloudConfigListener(event);
            }
        });
    }

    private class PendingSend extends IOTCDelegate {
        private final int ioType;
        private final byte[] payload;
        private final AtomicBoolean sent = new AtomicBoolean();

        PendingSend(int ioType, byte[] payload) {
            this.ioType = ioType;
            this.payload = payload;
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            if (avChannel == 0 && resultCode == Camera.CONNECTION_STATE_CONNECTED) {
                deliver(camera);
            }
        }

        void deliver(Camera camera) {
            if (sent.getAndSet(true)) {
                return;
            }
            camera.unregisterIOTCListener(this);
            camera.registerIOTCListener(new ReplyDelegate(ioType + 1));
            camera.sendIOCtrl(0, ioType, payload);
        }
    }

    private class ReplyDelegate extends IOTCDelegate {
        private final int replyType;

        ReplyDelegate(int replyType) {
            this.replyType = replyType;
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int ioType, byte[] data) {
            if (ioType != replyType) {
                return;
            }
            camera.unregisterIOTCListener(this);
            report(data != null && data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : -1);
        }
    }
}
