// Stand-in for the camera class of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves, so the camera is simulated in this process.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A connection to a camera. The cameras are simulated in this process by {@link SimulatedCamera} (its class comment
 * says where the list of cameras comes from and how tests reach a camera's state); several Camera objects may connect
 * to one UID and then share that camera's state.
 * <ul>
 * <li>connect(uid): session results CONNECTING (1) then CONNECTED (2); UNKNOWN_DEVICE (4) for a UID that is not
 * simulated, TIMEOUT (6) for a camera that is offline. A camera that goes offline later drops the session with
 * DISCONNECTED (3).</li>
 * <li>start(ch, account, password): channel result 2, or 5 for a wrong password, or 8 for a channel the camera does
 * not serve (0 is live; 1..31 is a playback channel only while the 794 request that opened it stands). It may come
 * before the session is up: it then runs once the session connects. Repeated while starting or started, it does
 * nothing.</li>
 * <li>sendIOCtrl on a started channel: the camera answers on a worker thread (SimulatedCamera.handle; 794 is
 * answered here, it drives playback).</li>
 * <li>startShow: 10 frames a second on the channel, each both as a Bitmap and as a raw H.264 access unit (codec 78;
 * an I-frame every second), and receiveFrameInfo once a second. The third argument picks the main stream (true) or
 * the sub stream.</li>
 * <li>setSnapshot writes a JPEG of the channel's current picture, startRecording/stopRecording an MP4 of its
 * frames.</li>
 * </ul>
 * Every callback goes to every registered listener, over a snapshot of the list, on a worker thread of this object
 * (frames on one thread per shown channel). Calls into Camera from inside a callback are fine; none of them waits for
 * another thread.
 */
public class Camera {

    public static final int CONNECTION_STATE_NONE = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_TIMEOUT = 6;
    public static final int CONNECTION_STATE_UNSUPPORTED = 7;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    private static final String TAG = "IOTCamera";
    private static final int FRAME_MS = 100;
    private static final int GOP = 10;
    private static final int CODEC_H264 = 78;

    private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
    private final Object lock = new Object();
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 2, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "IOTC-" + connectedUid);
            t.setDaemon(true);
            return t;
        }
    });

    private volatile String connectedUid = "";
    private SimulatedCamera device;
    private int sessionState = CONNECTION_STATE_NONE;
    private int session;
    private final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
    private Playback playback;
    private int nextPlaybackChannel = 1;
    private SimRecorder recorder;
    private volatile CameraListener cameraListener;

    /** One AV channel as the app opened it. */
    private static final class Channel {
        final int index;
        String password;
        boolean loginQueued;
        boolean connected;
        boolean showing;
        boolean mainStream = true;
        boolean listening;
        boolean speaking;
        boolean forceIFrame;
        Thread pump;

        Channel(int index) {
            this.index = index;
        }
    }

    /** The SD playback that a 794 start opened: frames of channel `channel` run from position to end. */
    private static final class Playback {
        final int channel;
        long position;
        long end;
        boolean paused;
        boolean ended;

        Playback(int channel) {
            this.channel = channel;
        }
    }

    public Camera() {
    }

    /** Loads the list of simulated cameras; repeated calls do nothing more. */
    public static int init(Context context) {
        SimulatedCamera.all();
        return 0;
    }

    /**
     * The simulated cameras that are online, as a LAN search finds them; null when none answers. While a camera is in
     * AP mode the phone is on its hotspot, and only the cameras in AP mode answer.
     */
    public static st_LanSearchInfo[] SearchLAN() {
        List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
        boolean onHotspot = false;
        for (SimulatedCamera d : SimulatedCamera.all().values()) {
            onHotspot |= d.isApOn();
        }
        for (SimulatedCamera d : SimulatedCamera.all().values()) {
            if (d.isOnline() && (!onHotspot || d.isApOn())) {
                st_LanSearchInfo info = new st_LanSearchInfo();
                info.UID = d.uid.getBytes();
                info.IP = ("192.168.1." + (100 + d.index)).getBytes();
                info.port = 32761;
                found.add(info);
            }
        }
        return found.isEmpty() ? null : found.toArray(new st_LanSearchInfo[found.size()]);
    }

    // ---- session ----

    public void connect(String uid) {
        final String target = uid == null ? "" : uid.trim();
        final int gen;
        synchronized (lock) {
            if ((sessionState == CONNECTION_STATE_CONNECTING || sessionState == CONNECTION_STATE_CONNECTED)
                    && target.equals(connectedUid)) {
                return;
            }
            if (sessionState == CONNECTION_STATE_CONNECTING || sessionState == CONNECTION_STATE_CONNECTED) {
                closeSession(CONNECTION_STATE_NONE);
            } else {
                session++;
            }
            connectedUid = target;
            sessionState = CONNECTION_STATE_CONNECTING;
            gen = session;
        }
        post(new Runnable() {
            @Override
            public void run() {
                SimulatedCamera d = SimulatedCamera.get(target);
                if (d == null || !d.isOnline()) {
                    synchronized (lock) {
                        if (!current(gen)) {
                            return;
                        }
                        closeSession(CONNECTION_STATE_DISCONNECTED);
                    }
                    sessionInfo(d == null ? CONNECTION_STATE_UNKNOWN_DEVICE : CONNECTION_STATE_TIMEOUT);
                    return;
                }
                sessionInfo(CONNECTION_STATE_CONNECTING);
                synchronized (lock) {
                    if (!current(gen)) {
                        return;
                    }
                    device = d;
                    sessionState = CONNECTION_STATE_CONNECTED;
                    d.attach(Camera.this);
                    for (Channel c : channels.values()) {
                        queueLogin(c);
                    }
                }
                sessionInfo(CONNECTION_STATE_CONNECTED);
            }
        });
    }

    /** Closes the session and its channels (and finishes a recording). Harmless when not connected. */
    public void disconnect() {
        synchronized (lock) {
            closeSession(CONNECTION_STATE_NONE);
        }
    }

    public boolean isSessionConnected() {
        synchronized (lock) {
            return sessionState == CONNECTION_STATE_CONNECTED;
        }
    }

    public int getSessionMode() {
        return isSessionConnected() ? 2 : -1;
    }

    public int getLocalNatType() {
        return isSessionConnected() ? 3 : 0;
    }

    public int getRemoteNatType() {
        return isSessionConnected() ? 3 : 0;
    }

    /** Called by the simulated camera when it goes offline. */
    void dropSession() {
        synchronized (lock) {
            if (sessionState != CONNECTION_STATE_CONNECTED) {
                return;
            }
            closeSession(CONNECTION_STATE_DISCONNECTED);
        }
        post(new Runnable() {
            @Override
            public void run() {
                sessionInfo(CONNECTION_STATE_DISCONNECTED);
            }
        });
    }

    /** Under lock: ends the session generation, its channels, playback and recording. */
    private void closeSession(int state) {
        session++;
        sessionState = state;
        channels.clear();
        playback = null;
        if (device != null) {
            device.detach(this);
            device = null;
        }
        if (recorder != null) {
            recorder.finish();
            recorder = null;
        }
    }

    private boolean current(int gen) {
        return gen == session;
    }

    // ---- channels ----

    public void start(int avChannel, String account, String password) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (c == null) {
                c = new Channel(avChannel);
                channels.put(avChannel, c);
            } else if (c.connected || c.loginQueued) {
                return;
            }
            c.password = password;
            if (sessionState == CONNECTION_STATE_CONNECTED) {
                queueLogin(c);
            }
        }
    }

    /** Under lock, session connected: checks the login on the worker thread and reports the channel result. */
    private void queueLogin(final Channel c) {
        if (c.connected || c.loginQueued || c.password == null) {
            return;
        }
        c.loginQueued = true;
        final int gen = session;
        post(new Runnable() {
            @Override
            public void run() {
                int result;
                synchronized (lock) {
                    if (!current(gen) || channels.get(c.index) != c) {
                        return;
                    }
                    c.loginQueued = false;
                    if (c.index != 0 && (playback == null || playback.channel != c.index)) {
                        result = CONNECTION_STATE_CONNECT_FAILED;
                    } else if (!device.acceptsLogin(c.password)) {
                        result = CONNECTION_STATE_WRONG_PASSWORD;
                    } else {
                        result = CONNECTION_STATE_CONNECTED;
                    }
                    if (result == CONNECTION_STATE_CONNECTED) {
                        c.connected = true;
                        ensurePump(c);
                    } else {
                        channels.remove(c.index);
                    }
                }
                channelInfo(c.index, result);
            }
        });
    }

    public void stop(int avChannel) {
        synchronized (lock) {
            channels.remove(avChannel);
            if (recorder != null && recorder.channel == avChannel) {
                recorder.finish();
                recorder = null;
            }
        }
    }

    public boolean isChannelConnected(int avChannel) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            return sessionState == CONNECTION_STATE_CONNECTED && c != null && c.connected;
        }
    }

    // ---- IO control ----

    /** Sends a request on a started channel; the reply comes as receiveIOCtrlData. -1 when the channel is not started. */
    public int sendIOCtrl(final int avChannel, final int ioType, byte[] payload) {
        final int gen;
        final SimulatedCamera d;
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (sessionState != CONNECTION_STATE_CONNECTED || c == null || !c.connected) {
                return -1;
            }
            gen = session;
            d = device;
        }
        final byte[] req = payload == null ? new byte[0] : payload.clone();
        post(new Runnable() {
            @Override
            public void run() {
                Object[] reply = ioType == 794 ? playbackControl(req, d) : d.handle(ioType, req);
                synchronized (lock) {
                    if (reply == null || !current(gen)) {
                        return;
                    }
                }
                ioCtrl(avChannel, (Integer) reply[0], (byte[]) reply[1]);
            }
        });
        return 0;
    }

    /** 794: command @4 (16 start at timeMs @12, 0 pause/resume, 1 stop); reply 795 {int command, int result}. */
    private Object[] playbackControl(byte[] req, SimulatedCamera d) {
        ByteBuffer b = ByteBuffer.wrap(req.length >= 20 ? req : Arrays.copyOf(req, 20))
                .order(ByteOrder.LITTLE_ENDIAN);
        int command = b.getInt(4);
        int result = 0;
        if (command == 16) {
            long time = b.getLong(12);
            long end = d.recordEnd(time);
            synchronized (lock) {
                if (end < 0) {
                    result = -1;
                } else {
                    if (playback == null) {
                        playback = new Playback(nextPlaybackChannel);
                        nextPlaybackChannel = nextPlaybackChannel % 31 + 1;
                    }
                    playback.position = time;
                    playback.end = end;
                    playback.paused = false;
                    playback.ended = false;
                    Channel c = channels.get(playback.channel);
                    if (c != null) {
                        c.forceIFrame = true;
                        ensurePump(c);
                    }
                    result = playback.channel;
                }
            }
        } else if (command == 0) {
            synchronized (lock) {
                if (playback == null) {
                    result = -1;
                } else {
                    playback.paused = !playback.paused;
                }
            }
        } else if (command == 1) {
            synchronized (lock) {
                playback = null;
            }
        }
        return new Object[]{795, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(result)
                .array()};
    }

    // ---- listeners ----

    public void registerIOTCListener(IRegisterIOTCListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterIOTCListener(IRegisterIOTCListener listener) {
        listeners.remove(listener);
    }

    public void SetCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    private void post(Runnable r) {
        worker.execute(r);
    }

    private void sessionInfo(int code) {
        for (IRegisterIOTCListener l : listeners) {
            try {
                l.receiveSessionInfo(this, code);
            } catch (RuntimeException e) {
                Log.e(TAG, "receiveSessionInfo", e);
            }
        }
    }

    private void channelInfo(int avChannel, int code) {
        for (IRegisterIOTCListener l : listeners) {
            try {
                l.receiveChannelInfo(this, avChannel, code);
            } catch (RuntimeException e) {
                Log.e(TAG, "receiveChannelInfo", e);
            }
        }
    }

    private void ioCtrl(int avChannel, int type, byte[] data) {
        for (IRegisterIOTCListener l : listeners) {
            try {
                l.receiveIOCtrlData(this, avChannel, type, data.clone());
            } catch (RuntimeException e) {
                Log.e(TAG, "receiveIOCtrlData " + type, e);
            }
        }
    }

    // ---- video ----

    public void startShow(int avChannel, boolean callback, boolean mainStream, boolean a, boolean b, boolean c,
                          boolean d) {
        synchronized (lock) {
            Channel ch = channels.get(avChannel);
            if (ch == null) {
                return;
            }
            if (!ch.showing || ch.mainStream != mainStream) {
                ch.forceIFrame = true;
            }
            ch.showing = true;
            ch.mainStream = mainStream;
            ensurePump(ch);
        }
    }

    public void startShow(int avChannel, boolean callback, boolean mainStream, boolean a) {
        startShow(avChannel, callback, mainStream, a, false, false, false);
    }

    public void stopShow(int avChannel) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (c != null) {
                c.showing = false;
            }
        }
    }

    public void startListening(int avChannel, boolean b) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (c != null) {
                c.listening = true;
            }
        }
    }

    public void stopListening(int avChannel) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (c != null) {
                c.listening = false;
            }
        }
    }

    public void startSpeaking(int avChannel) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (c != null) {
                c.speaking = true;
            }
        }
    }

    public void stopSpeaking(int avChannel) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (c != null) {
                c.speaking = false;
            }
        }
    }

    /** Under lock: whether channel c still has frames to make (shown, or recorded). */
    private boolean pumping(Channel c, int gen) {
        return current(gen) && channels.get(c.index) == c && c.connected
                && (c.showing || (recorder != null && recorder.channel == c.index));
    }

    /** Under lock: starts the frame thread of c when it has frames to make and none runs. */
    private void ensurePump(final Channel c) {
        final int gen = session;
        if (c.pump != null || !pumping(c, gen)) {
            return;
        }
        c.pump = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pump(c, gen);
                } finally {
                    synchronized (lock) {
                        if (c.pump == Thread.currentThread()) {
                            c.pump = null;
                        }
                    }
                }
            }
        }, "IOTC-frames-" + connectedUid + "-" + c.index);
        c.pump.setDaemon(true);
        c.pump.start();
    }

    /** The frame loop of one channel: FRAME_MS apart, until the channel stops showing and recording. */
    private void pump(Channel c, int gen) {
        int colour = 0;
        int gopIndex = 0;
        int idrPicId = 0;
        int frameCount = 0;
        int framesThisSecond = 0;
        long bytesThisSecond = 0;
        int lastW = 0;
        int lastH = 0;
        long next = System.nanoTime();
        long infoAt = System.currentTimeMillis() + 1000;
        while (true) {
            SimulatedCamera d;
            boolean show;
            SimRecorder rec;
            boolean playbackFrame = false;
            boolean sendFrame = true;
            boolean endOfFile = false;
            long picTime;
            boolean forceI;
            boolean mainStream;
            synchronized (lock) {
                if (!pumping(c, gen)) {
                    c.pump = null;
                    return;
                }
                d = device;
                show = c.showing;
                rec = recorder != null && recorder.channel == c.index ? recorder : null;
                forceI = c.forceIFrame;
                c.forceIFrame = false;
                mainStream = c.mainStream;
                picTime = d.now();
                if (c.index != 0) {
                    Playback p = playback != null && playback.channel == c.index ? playback : null;
                    playbackFrame = true;
                    if (p == null || p.paused || p.ended) {
                        sendFrame = false;
                    } else {
                        picTime = p.position;
                        p.position += FRAME_MS;
                        if (p.position >= p.end) {
                            p.ended = true;
                            endOfFile = true;
                        }
                    }
                }
            }
            if (colour == 0) {
                colour = SimVideo.colourOf(d.uid);
            }
            if (sendFrame) {
                int[] size = d.streamSize(mainStream);
                int w = size[0];
                int h = size[1];
                SimulatedCamera.Slot slot = d.slot(0);
                int[] px = SimVideo.render(w, h, colour, picTime, playbackFrame, slot.camToggle == 0,
                        slot.rotate == 1, d.pan(), d.tilt());
                boolean iFrame = forceI || gopIndex >= GOP || w != lastW || h != lastH;
                byte[] raw;
                if (iFrame) {
                    raw = SimVideo.iFrame(px, w, h, idrPicId);
                    idrPicId ^= 1;
                    gopIndex = 1;
                } else {
                    raw = SimVideo.pFrame(w, h, gopIndex++);
                }
                lastW = w;
                lastH = h;
                if (rec != null) {
                    rec.write(raw, iFrame, w, h);
                }
                if (show) {
                    frameCount++;
                    framesThisSecond++;
                    bytesThisSecond += raw.length;
                    Bitmap bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
                    byte[] info = SimVideo.frameInfo(iFrame, d.onlineNums(), picTime);
                    for (IRegisterIOTCListener l : listeners) {
                        try {
                            l.receiveFrameData(this, c.index, bmp, iFrame);
                            l.receiveFrameDataForMediaCodec(this, c.index, raw, raw.length, raw.length, info, iFrame,
                                    CODEC_H264);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "frame", e);
                        }
                    }
                }
            }
            if (endOfFile) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (!current(gen)) {
                                return;
                            }
                        }
                        ioCtrl(0, 795, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(7).putInt(0)
                                .array());
                    }
                });
            }
            long now = System.currentTimeMillis();
            if (now >= infoAt) {
                if (show) {
                    for (IRegisterIOTCListener l : listeners) {
                        try {
                            l.receiveFrameInfo(this, c.index, bytesThisSecond * 8 / 1000, framesThisSecond,
                                    d.onlineNums(), frameCount, 0);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "receiveFrameInfo", e);
                        }
                    }
                }
                framesThisSecond = 0;
                bytesThisSecond = 0;
                infoAt = now + 1000;
            }
            next += FRAME_MS * 1000000L;
            long wait = (next - System.nanoTime()) / 1000000L;
            if (wait < -FRAME_MS) {
                next = System.nanoTime();
            } else if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // ---- snapshot and recording ----

    /** Writes the channel's current picture as a JPEG to jpgPath, then calls the snapshot listener (if any). */
    public void setSnapshot(Context context, final int avChannel, final String jpgPath) {
        final CameraListener listener = cameraListener;
        post(new Runnable() {
            @Override
            public void run() {
                SimulatedCamera d = null;
                boolean mainStream = true;
                long t = 0;
                synchronized (lock) {
                    Channel c = channels.get(avChannel);
                    if (sessionState == CONNECTION_STATE_CONNECTED && c != null && c.connected) {
                        d = device;
                        mainStream = c.mainStream;
                        t = avChannel != 0 && playback != null ? playback.position : device.now();
                    }
                }
                if (d != null && jpgPath != null) {
                    int[] size = d.streamSize(mainStream);
                    SimulatedCamera.Slot slot = d.slot(0);
                    int[] px = SimVideo.render(size[0], size[1], SimVideo.colourOf(d.uid), t, avChannel != 0,
                            slot.camToggle == 0, slot.rotate == 1, d.pan(), d.tilt());
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(jpgPath);
                        out.write(SimVideo.jpeg(px, size[0], size[1]));
                    } catch (IOException e) {
                        Log.e(TAG, "snapshot " + jpgPath, e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                if (listener != null) {
                    try {
                        listener.OnSnapshotComplete();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "OnSnapshotComplete", e);
                    }
                }
            }
        });
    }

    public boolean startRecording(String mp4Path, boolean b) {
        return startRecording(mp4Path, b, 0);
    }

    /** Starts an MP4 recording of the channel's frames (from its next I-frame); false when it cannot. */
    public boolean startRecording(String mp4Path, boolean b, int avChannel) {
        synchronized (lock) {
            Channel c = channels.get(avChannel);
            if (recorder != null || mp4Path == null || sessionState != CONNECTION_STATE_CONNECTED || c == null
                    || !c.connected) {
                return false;
            }
            int[] size = device.streamSize(c.mainStream);
            try {
                recorder = new SimRecorder(mp4Path, avChannel, size[0], size[1]);
            } catch (IOException e) {
                Log.e(TAG, "startRecording " + mp4Path, e);
                return false;
            }
            c.forceIFrame = true;
            ensurePump(c);
            return true;
        }
    }

    public void stopRecording() {
        SimRecorder r;
        synchronized (lock) {
            r = recorder;
            recorder = null;
        }
        if (r != null) {
            r.finish();
        }
    }
}
