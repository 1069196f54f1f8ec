// Part of the stand-in for the vendor camera SDK (TUTK IOTC): the simulated camera device behind a UID.
package com.tutk.IOTC;

import com.nordavik.Library.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * One simulated camera: the state a real camera keeps (password, settings, Wi-Fi, SD card, events, battery slots,
 * share tokens, time zone and clock) and its answers to IO-control requests, built from that state in the byte layouts
 * the app parses. Every Camera object that connects to the UID in this process talks to the same SimulatedCamera.
 * <p>
 * The cameras come from the system property {@code joylite.cameras}, read once: entries separated by ';', each
 * {@code UID,model,devType,firmware,password} (firmware "a.b.c.d" as DeviceVersionManager reads it, password in
 * plain text). Without the property, {@link #DEFAULT_CAMERAS} is used.
 * <p>
 * <b>Test access</b>: {@code SimulatedCamera.get(uid)} returns the camera, or null for a UID that is not simulated.
 * Its public methods set up what a real camera would have or do: {@link #setOnline}, {@link #setPassword},
 * {@link #setSdCard}, {@link #clearRecords}, {@link #addRecord}, {@link #addEvent}, {@link #setPaired},
 * {@link #startAp} / {@link #stopAp}, {@link #setRefusing} and {@link #factoryReset}; {@link #clock} reads the camera's
 * clock; {@link #apConnections} and {@link #wifiSsid} read back
 * what the app did.
 * <p>
 * <b>AP mode</b> (a camera not yet on a Wi-Fi, with its own hotspot): {@link #startAp} listens on the camera's hotspot
 * address, the settings {@code joylite.camera.ap.host} / {@code joylite.camera.ap.port} (when the host is not set,
 * 127.0.0.1 on a free port, and both settings are pointed there). It takes TCP connections and holds them until the
 * phone closes them (the app sends nothing over them). While a camera is in AP mode the phone is on its hotspot, so
 * a LAN search finds only the cameras in AP mode. The first Wi-Fi it is sent (834) it takes and keeps (a network it
 * did not know joins its list), and it leaves AP mode.
 */
public class SimulatedCamera {

    /**
     * UID, model, device-type flag (1 PTZ, 2 fixed, 4 battery base station, 5 dual-light, 6 M301-class), firmware,
     * password.
     */
    public static final String DEFAULT_CAMERAS = "JLSIMPTZ000000000001,JL-P1,1,11.3.1.18,admin;"
            + "JLSIMFIX000000000002,JL-F2,2,20.3.2.9,admin;"
            + "JLSIMBAT000000000003,JL-B4,4,30.3.3.5,admin;"
            + "JLSIMM30100000000004,M301,6,40.3.4.2,admin;"
            + "JLSIMDUL000000000005,JL-D5,5,50.3.1.3,admin";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int MB_PER_RECORD_MINUTE = 8;
    private static Map<String, SimulatedCamera> cameras;

    final String uid;
    final String model;
    final int devType;
    final int firmware;
    final String factoryPassword;
    final int index;

    private final Set<Camera> sessions = new HashSet<Camera>();
    private boolean online;
    private boolean refusing;
    private String password;
    private final List<String> shareTokens = new ArrayList<String>();
    private int tzMinutes;
    private long clockOffsetMs;
    private final Slot[] slots = new Slot[5];
    private int locations;
    private int autoTrack;
    private int moveTrack;
    private int[] pointTrack;
    private int[] timerSwitch;
    private int hdr;
    private int aiDrawBox;
    private int[] nightMode;
    private int autoBitrate;
    private int mainsFrequency;
    private int[] motionRanges;
    private int storageResolution;
    private int crossLineEnable;
    private int crossLineCount;
    private short[] crossLines;
    private int cryDetection;
    private int tcpLogin;
    private int cloudEnv;
    private int cloudInfoUpdates;
    private final List<Network> networks = new ArrayList<Network>();
    private Network wifi;
    private int switchResult;
    private boolean sdCard;
    private int sdTotalMb;
    private final List<long[]> records = new ArrayList<long[]>();
    private final List<Long> events = new ArrayList<Long>();
    private final boolean[] paired = new boolean[4];
    private final byte[] batteryLevel = new byte[4];
    private int pan;
    private int tilt;
    private ServerSocket apServer;
    private final List<Socket> apClients = new ArrayList<Socket>();
    private int apConnections;

    /** Settings kept per camera: slot 0 is the camera itself, 1..4 the battery cameras of a base station. */
    static final class Slot {
        int camToggle = 1;
        int leaveHome;
        int irMode;
        int rotate;
        int mic = 1;
        int voicePrompt = 1;
        int cueLight = 1;
        int volume = 60;
        int autoCruise;
        int quality = 1;
        int mdRegion;
        int mdStart;
        int mdEnd = 24;
        int mdLevel = 2;
        int alertPrompt = 1;
    }

    private static final class Network {
        final String ssid;
        final String password;
        final int enctype;
        final int signal;

        Network(String ssid, String password, int enctype, int signal) {
            this.ssid = ssid;
            this.password = password;
            this.enctype = enctype;
            this.signal = signal;
        }
    }

    private SimulatedCamera(String uid, String model, int devType, int firmware, String factoryPassword, int index) {
        this.uid = uid;
        this.model = model;
        this.devType = devType;
        this.firmware = firmware;
        this.factoryPassword = factoryPassword;
        this.index = index;
        factoryReset();
    }

    /** The simulated camera with this UID, or null. */
    public static SimulatedCamera get(String uid) {
        return uid == null ? null : all().get(uid.trim());
    }

    static synchronized Map<String, SimulatedCamera> all() {
        if (cameras == null) {
            Map<String, SimulatedCamera> map = new LinkedHashMap<String, SimulatedCamera>();
            for (String entry : System.getProperty("joylite.cameras", DEFAULT_CAMERAS).split(";")) {
                String[] f = entry.trim().split(",");
                if (f.length < 5) {
                    continue;
                }
                map.put(f[0].trim(), new SimulatedCamera(f[0].trim(), f[1].trim(), Integer.parseInt(f[2].trim()),
                        parseFirmware(f[3].trim()), f[4].trim(), map.size()));
            }
            cameras = Collections.unmodifiableMap(map);
        }
        return cameras;
    }

    private static int parseFirmware(String version) {
        String[] p = version.split("\\.");
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | ((i < p.length ? Integer.parseInt(p[i]) : 0) & 0xFF);
        }
        return v;
    }

    // ---- test access ----

    /** Takes the camera off the network (every open session drops with CONNECTION_STATE_DISCONNECTED) or back on. */
    public void setOnline(boolean online) {
        List<Camera> dropped;
        synchronized (this) {
            this.online = online;
            dropped = online ? new ArrayList<Camera>() : new ArrayList<Camera>(sessions);
        }
        for (Camera camera : dropped) {
            camera.dropSession();
        }
    }

    /** The login password from now on, exactly as start() must pass it (as after a 818 request). */
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /** Puts an SD card in (empty records stay as they are) or takes it out. */
    public synchronized void setSdCard(boolean present) {
        sdCard = present;
    }

    /** From now on every settings change is answered with its failure result and leaves the settings as they are. */
    public synchronized void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** Removes every SD recording and event. */
    public synchronized void clearRecords() {
        records.clear();
        events.clear();
    }

    /** Adds an SD recording of whole minutes starting at startSeconds (epoch seconds). */
    public synchronized void addRecord(long startSeconds, int minutes) {
        addRecord(startSeconds, minutes, minutes * 60000L);
    }

    /**
     * Adds an SD recording listed as whole minutes whose file ends lengthMs after its start (a recording cut short,
     * as by a power loss): playback of it reaches the end of file after lengthMs.
     */
    public synchronized void addRecord(long startSeconds, int minutes, long lengthMs) {
        records.add(new long[]{startSeconds, minutes, lengthMs});
        Collections.sort(records, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return a[0] < b[0] ? -1 : (a[0] == b[0] ? 0 : 1);
            }
        });
    }

    /** Adds an SD event (alarm) at timeMs (epoch milliseconds). */
    public synchronized void addEvent(long timeMs) {
        events.add(timeMs);
        Collections.sort(events);
    }

    /** Pairs a battery camera on channel 1..4 (level 100) or unpairs it, as the base station's own button does. */
    public synchronized void setPaired(int channel, boolean paired) {
        this.paired[channel - 1] = paired;
        batteryLevel[channel - 1] = (byte) (paired ? 100 : 0);
    }

    /** Starts AP mode (see the class comment); harmless when it is on. */
    public void startAp() throws IOException {
        synchronized (this) {
            if (apServer != null) {
                return;
            }
            if (System.getProperty("joylite.camera.ap.host") == null) {
                System.setProperty("joylite.camera.ap.host", "127.0.0.1");
                System.setProperty("joylite.camera.ap.port", "0");
            }
            String host = System.getProperty("joylite.camera.ap.host");
            int port = Integer.getInteger("joylite.camera.ap.port", 24385);
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
            System.setProperty("joylite.camera.ap.port", String.valueOf(server.getLocalPort()));
            apServer = server;
            apConnections = 0;
        }
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptApClients();
            }
        }, "SimulatedCamera-AP-" + uid);
        accept.setDaemon(true);
        accept.start();
    }

    /** Leaves AP mode: the hotspot listener and its connections close. */
    public void stopAp() {
        List<Socket> open;
        ServerSocket server;
        synchronized (this) {
            server = apServer;
            apServer = null;
            open = new ArrayList<Socket>(apClients);
            apClients.clear();
        }
        closeQuietly(server);
        for (Socket socket : open) {
            closeQuietly(socket);
        }
    }

    /** The TCP connections the hotspot listener took since AP mode last started. */
    public synchronized int apConnections() {
        return apConnections;
    }

    /** The SSID of the Wi-Fi the camera is on. */
    public synchronized String wifiSsid() {
        return wifi.ssid;
    }

    /** The cloud area the app last told the camera (0 overseas, as after a reset). */
    public synchronized int cloudEnvironment() {
        return cloudEnv;
    }

    synchronized boolean isApOn() {
        return apServer != null;
    }

    private void acceptApClients() {
        while (true) {
            ServerSocket server;
            synchronized (this) {
                server = apServer;
            }
            if (server == null) {
                return;
            }
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (apServer != server) {
                    closeQuietly(client);
                    return;
                }
                apClients.add(client);
                apConnections++;
            }
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = client.getInputStream();
                        byte[] buf = new byte[256];
                        while (in.read(buf) >= 0) {
                            // the app sends nothing; read until the phone closes
                        }
                    } catch (IOException e) {
                        // closed
                    }
                    synchronized (SimulatedCamera.this) {
                        apClients.remove(client);
                    }
                    closeQuietly(client);
                }
            }, "SimulatedCamera-AP-client-" + uid);
            reader.setDaemon(true);
            reader.start();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Back to the factory state: online, factory password, default settings, Wi-Fi and SD card content; AP mode off. */
    public void factoryReset() {
        stopAp();
        reset();
    }

    private synchronized void reset() {
        online = true;
        refusing = false;
        password = null;
        shareTokens.clear();
        tzMinutes = 0;
        clockOffsetMs = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }
        locations = 0;
        autoTrack = 0;
        moveTrack = 0;
        pointTrack = new int[4];
        timerSwitch = new int[]{0, 0, 1440};
        hdr = 0;
        aiDrawBox = 0;
        nightMode = new int[5];
        autoBitrate = 1;
        mainsFrequency = 1;
        motionRanges = new int[]{0, 1440, 0, 0};
        storageResolution = 1;
        crossLineEnable = 0;
        crossLineCount = 0;
        crossLines = new short[0];
        cryDetection = 0;
        tcpLogin = 0;
        cloudEnv = 0;
        cloudInfoUpdates = 0;
        networks.clear();
        networks.add(new Network("JoyHome", "joyhome123", 4, 90));
        networks.add(new Network("JoyOffice", "office2024", 4, 60));
        networks.add(new Network("JoyGuest", "", 1, 40));
        wifi = networks.get(0);
        switchResult = 0;
        sdCard = true;
        sdTotalMb = 30436;
        records.clear();
        events.clear();
        // Yesterday 20:00 for 45 minutes and the 30 minutes that ended 10 minutes ago; an event every 10 minutes.
        long now = System.currentTimeMillis() / 60000 * 60000;
        addDefaultRecord(startOfDay(now) - 4 * 3600000L, 45);
        addDefaultRecord(now - 40 * 60000L, 30);
        for (int i = 0; i < 4; i++) {
            paired[i] = devType == 4 && i == 0;
            batteryLevel[i] = (byte) (paired[i] ? 85 : 0);
        }
        pan = 0;
        tilt = 0;
    }

    private void addDefaultRecord(long startMs, int minutes) {
        addRecord(startMs / 1000, minutes);
        for (int m = 0; m < minutes; m += 10) {
            addEvent(startMs + m * 60000L + 15000L);
        }
    }

    // ---- used by Camera ----

    synchronized boolean isOnline() {
        return online;
    }

    synchronized void attach(Camera camera) {
        sessions.add(camera);
    }

    synchronized void detach(Camera camera) {
        sessions.remove(camera);
    }

    synchronized int onlineNums() {
        return sessions.size();
    }

    /** start(): the owner's password (factory, or the one set by 818) or, for guests, toEncrypt(share token). */
    synchronized boolean acceptsLogin(String pwd) {
        if (pwd == null) {
            return false;
        }
        if (ownerMatches(pwd)) {
            return true;
        }
        for (String token : shareTokens) {
            if (pwd.equals(Utils.toEncrypt(token)) || pwd.equals(token)) {
                return true;
            }
        }
        return false;
    }

    private boolean ownerMatches(String pwd) {
        if (password == null) {
            return pwd.equals(factoryPassword) || pwd.equals(Utils.toEncrypt(factoryPassword));
        }
        return pwd.equals(password) || (password.length() > 0 && pwd.equals(Utils.toDecrypt(password)));
    }

    synchronized Slot slot(int slot) {
        return slots[slot];
    }

    synchronized int pan() {
        return pan;
    }

    synchronized int tilt() {
        return tilt;
    }

    /** Camera clock (epoch ms), set by 1542. */
    public synchronized long clock() {
        return now();
    }

    synchronized long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    /** Stream size {width, height}: the main stream follows the quality of 800 and the firmware's resolution pair. */
    synchronized int[] streamSize(boolean mainStream) {
        if (!mainStream) {
            return new int[]{640, 360};
        }
        int quality = slots[0].quality;
        boolean high = quality < 3;
        switch ((firmware >> 8) & 0xFF) {
            case 2:
                return high ? new int[]{1920, 1080} : new int[]{1280, 720};
            case 3:
                return high ? new int[]{1920, 1080} : new int[]{640, 360};
            case 4:
                return quality <= 1 ? new int[]{1920, 1080} : (quality == 4 ? new int[]{1280, 720} : new int[]{640, 360});
            default:
                return high ? new int[]{1280, 720} : new int[]{640, 360};
        }
    }

    /**
     * End (epoch ms) of the recording that holds timeMs, running on through recordings that follow without a gap;
     * -1 when no recording holds it or there is no SD card.
     */
    synchronized long recordEnd(long timeMs) {
        if (!sdCard) {
            return -1;
        }
        long end = -1;
        for (long[] r : records) {
            long s = r[0] * 1000;
            long e = s + r[2];
            if (end < 0 && timeMs >= s && timeMs < e) {
                end = e;
            } else if (end >= 0 && s <= end && e > end) {
                end = e;
            }
        }
        return end;
    }

    /** The answer to one IO-control request: {reply type, payload}, or null for requests without a reply (4097). */
    synchronized Object[] handle(int type, byte[] req) {
        int slot = req.length >= 9 ? Math.max(0, Math.min(4, req[8])) : 0;
        Slot s = slots[slot];
        if (refusing) {
            Object[] refused = refusal(type, req, slot, s);
            if (refused != null) {
                return refused;
            }
        }
        switch (type) {
            case 800:
                s.quality = req.length > 4 ? req[4] : s.quality;
                return reply(801, ints(0), slotByte(slot));
            case 802:
                return reply(803, ints(0), new byte[]{(byte) s.quality, (byte) slot});
            case 808:
                return reply(809, ints(2, 0, 1));
            case 810:
                return reply(811, ints(0, 138, 8000, 1));
            case 816:
                return reply(817, deviceInfo());
            case 818: {
                String old = cString(req, 0, 32);
                boolean ok = ownerMatches(old);
                if (ok) {
                    password = cString(req, 32, 32);
                }
                return reply(819, ints(ok ? 0 : -1));
            }
            case 832:
                return reply(833, wifiList());
            case 834: {
                String ssid = cString(req, 0, 32);
                String pwd = cString(req, 32, 32);
                if (apServer != null) {
                    takeApWifi(ssid, pwd, req.length > 65 ? req[65] : 0);
                    return reply(835, ints(0));
                }
                switchResult = 1;
                for (Network n : networks) {
                    if (n.ssid.equals(ssid) && (n.enctype == 1 || n.password.equals(pwd))) {
                        wifi = n;
                        switchResult = 2;
                    }
                }
                return reply(835, ints(0));
            }
            case 836:
                return reply(837, wifiInfo());
            case 840:
                return reply(841, new byte[]{(byte) switchResult, 0, 0, 0});
            case 880:
                s.rotate = req.length > 4 ? req[4] : s.rotate;
                return reply(881, ints(in(req, 0)), new byte[]{0, (byte) slot});
            case 896:
                if (sdCard) {
                    records.clear();
                    events.clear();
                }
                return reply(897, ints(0), new byte[]{(byte) (sdCard ? 0 : 1), 0, 0, 0});
            case 928:
                return reply(929, timeZone());
            case 944:
                tzMinutes = in(req, 8);
                return reply(945, timeZone());
            case 1538: {
                String token = newToken();
                shareTokens.add(token);
                return reply(1539, token.getBytes(UTF_8));
            }
            case 1540:
                shareTokens.clear();
                return reply(1541, ints(1));
            case 1542:
                clockOffsetMs = ByteBuffer.wrap(pad(req, 8)).order(ByteOrder.LITTLE_ENDIAN).getLong(0) * 1000
                        - System.currentTimeMillis();
                return reply(1543, ints(0));
            case 1616:
                s.camToggle = in(req, 4);
                return reply(1617, ints(1));
            case 1618:
                // The answer's int is the result (1 done), as for the other switches; 1630 reports the mode.
                s.leaveHome = in(req, 4);
                return reply(1619, ints(1), slotByte(slot));
            case 1620:
                s.irMode = in(req, 4);
                return reply(1621, ints(1), slotByte(slot));
            case 1622:
                s.mic = in(req, 4);
                return reply(1623, ints(1), slotByte(slot));
            case 1624:
                s.voicePrompt = in(req, 4);
                return reply(1625, ints(1), slotByte(slot));
            case 1626:
                s.cueLight = in(req, 4);
                return reply(1627, ints(1));
            case 1628:
                s.volume = in(req, 4);
                return reply(1629, ints(1), slotByte(slot));
            case 1630:
                return reply(1631, ints(s.camToggle, s.leaveHome, s.irMode, s.rotate, s.mic, s.voicePrompt, s.cueLight,
                        s.volume, tzMinutes, s.autoCruise), new byte[]{(byte) slot, 0, 0, 0});
            case 1632:
                return reply(1633, recordList(ByteBuffer.wrap(pad(req, 24)).order(ByteOrder.LITTLE_ENDIAN)));
            case 1634:
                if (in(req, 4) == 0) {
                    int id = in(req, 0);
                    locations |= id >= 1 && id <= 32 ? 1 << (id - 1) : 0;
                } else {
                    locations &= ~in(req, 0);
                }
                return reply(1636, ints(locations, 0));
            case 1635:
                return reply(1636, ints(locations, 0));
            case 1637:
                autoTrack = in(req, 0);
                return reply(1639, ints(autoTrack, 0));
            case 1638:
                return reply(1639, ints(autoTrack, 0));
            case 1640:
                pointTrack = new int[]{in(req, 0), in(req, 4), in(req, 8), in(req, 12)};
                return reply(1642, pointTrackReply());
            case 1641:
                return reply(1642, pointTrackReply());
            case 1643:
                s.mdRegion = in(req, 0);
                return reply(1645, ints(s.mdRegion, 0), slotByte(slot));
            case 1644:
                return reply(1645, ints(s.mdRegion, 0), slotByte(slot));
            case 1648:
                s.mdStart = in(req, 0);
                s.mdEnd = in(req, 4);
                return reply(1650, ints(s.mdStart, s.mdEnd, 0), slotByte(slot));
            case 1649:
                return reply(1650, ints(s.mdStart, s.mdEnd, 0), slotByte(slot));
            case 1651:
                moveTrack = in(req, 0);
                return reply(1653, ints(moveTrack, 0));
            case 1652:
                return reply(1653, ints(moveTrack, 0));
            case 1654:
                timerSwitch = new int[]{in(req, 0), in(req, 4), in(req, 8)};
                return reply(1656, ints(timerSwitch[0], timerSwitch[1], timerSwitch[2], 0));
            case 1655:
                return reply(1656, ints(timerSwitch[0], timerSwitch[1], timerSwitch[2], 0));
            case 1657:
                s.mdLevel = in(req, 0);
                return reply(1659, ints(s.mdLevel, 0));
            case 1658:
                return reply(1659, ints(s.mdLevel, 0));
            case 1664:
                return reply(1665, ints(devType));
            case 1666:
                s.autoCruise = in(req, 0);
                return reply(1668, new byte[]{(byte) s.autoCruise, 0, 0, 0});
            case 1670:
                s.alertPrompt = in(req, 0);
                return reply(1671, new byte[]{(byte) s.alertPrompt, 0, 0, 0});
            case 1672:
                return reply(1673, new byte[]{(byte) s.alertPrompt, 0, 0, 0});
            case 1687:
                tcpLogin = in(req, 0);
                return reply(1688, ints(tcpLogin, 0));
            case 1792: {
                int ch = in(req, 0);
                return reply(1793, ints(ch, isPaired(ch) ? 0 : -1));
            }
            case 1794:
                return reply(1795, batteryLevel, new byte[]{0});
            case 1796: {
                int free = 0;
                for (int i = 4; i >= 1; i--) {
                    if (!paired[i - 1]) {
                        free = i;
                    }
                }
                if (free > 0) {
                    paired[free - 1] = true;
                    batteryLevel[free - 1] = 100;
                    slots[free] = new Slot();
                }
                return reply(1797, new byte[]{(byte) free, (byte) (free > 0 ? 0 : 1)});
            }
            case 1798:
                return reply(1799, slotFlags(), new byte[]{0});
            case 1800: {
                int ch = in(req, 0);
                boolean was = isPaired(ch);
                if (was) {
                    paired[ch - 1] = false;
                    batteryLevel[ch - 1] = 0;
                }
                return reply(1801, new byte[]{(byte) ch, (byte) (was ? 0 : 1)});
            }
            case 1827:
                hdr = in(req, 4);
                return reply(1829, ints(0, hdr));
            case 1828:
                return reply(1829, ints(0, hdr));
            case 1832:
                aiDrawBox = in(req, 4);
                return reply(1840, ints(0, aiDrawBox));
            case 1833:
                return reply(1840, ints(0, aiDrawBox));
            case 1856:
                nightMode = new int[]{in(req, 4), in(req, 8), in(req, 12), in(req, 16), in(req, 20)};
                return reply(1858, ints(0, nightMode[0], nightMode[1], nightMode[2], nightMode[3], nightMode[4]));
            case 1857:
                return reply(1858, ints(0, nightMode[0], nightMode[1], nightMode[2], nightMode[3], nightMode[4]));
            case 1859:
                autoBitrate = in(req, 4);
                return reply(1861, ints(0, autoBitrate));
            case 1860:
                return reply(1861, ints(0, autoBitrate));
            case 1862:
                mainsFrequency = in(req, 0);
                return reply(1864, ints(0, mainsFrequency));
            case 1863:
                return reply(1864, ints(0, mainsFrequency));
            case 1865:
                motionRanges = new int[]{in(req, 0), in(req, 4), in(req, 8), in(req, 12)};
                return reply(1873, ints(0, motionRanges[0], motionRanges[1], motionRanges[2], motionRanges[3]));
            case 1872:
                return reply(1873, ints(0, motionRanges[0], motionRanges[1], motionRanges[2], motionRanges[3]));
            case 2049: {
                byte[] supply = new byte[4];
                for (int i = 0; i < 4; i++) {
                    supply[i] = (byte) (paired[i] ? 1 : 0);
                }
                return reply(2050, supply, new byte[]{0});
            }
            case 2051:
                return reply(2052, slotFlags(), new byte[]{0});
            case 2054:
                s.alertPrompt = req.length > 0 ? req[0] : s.alertPrompt;
                return reply(2055, new byte[]{(byte) s.alertPrompt, 0, (byte) slot, 0});
            case 2056:
                return reply(2057, new byte[]{(byte) s.alertPrompt, 0, (byte) slot, 0});
            case 2064:
                return reply(2065, dayEvents(req));
            case 2066:
                return reply(2067, eventDays());
            case 2068:
                return reply(2069, ints(storageResolution, 0));
            case 2070:
                storageResolution = in(req, 4);
                return reply(2069, ints(storageResolution, 0));
            case 2071:
                return reply(2072, new byte[]{0, (byte) crossLineEnable, 0, 0});
            case 2073:
                crossLineEnable = in(req, 0);
                return reply(2074, new byte[]{0, (byte) crossLineEnable, 0, 0});
            case 2075:
                return reply(2076, crossLineReply());
            case 2077: {
                crossLineCount = in(req, 0);
                crossLines = new short[Math.max(0, (req.length - 8) / 2)];
                ByteBuffer b = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < crossLines.length; i++) {
                    crossLines[i] = b.getShort(8 + 2 * i);
                }
                return reply(2078, crossLineReply());
            }
            case 2080:
                cloudEnv = in(req, 0);
                return reply(2081, ints(0, cloudEnv));
            case 2082:
                cloudInfoUpdates++;
                return reply(2083, ints(0, cloudInfoUpdates));
            case 4097:
                ptz(req.length > 0 ? req[0] : 0);
                return null;
            case 69905:
                if (in(req, 0) == 1) {
                    cryDetection = in(req, 4);
                }
                return reply(69905, new byte[]{0, (byte) cryDetection, 0, 0});
            default:
                return null;
        }
    }

    /** The failure answer to a settings change (the result field the app reads set to failure), or null for other requests. */
    private Object[] refusal(int type, byte[] req, int slot, Slot s) {
        switch (type) {
            case 1542:
            case 834:
                return reply(type + 1, ints(-1));
            case 1616:
            case 1618:
            case 1620:
            case 1622:
            case 1624:
            case 1626:
            case 1628:
                return reply(type + 1, ints(0), slotByte(slot));
            case 880:
                return reply(881, ints(0), new byte[]{1, (byte) slot});
            case 896:
                return reply(897, ints(0), new byte[]{1, 0, 0, 0});
            case 1643:
                return reply(1645, ints(s.mdRegion, -1), slotByte(slot));
            case 1648:
                return reply(1650, ints(s.mdStart, s.mdEnd, -1), slotByte(slot));
            case 1651:
                return reply(1653, ints(moveTrack, -1));
            case 1654:
                return reply(1656, ints(timerSwitch[0], timerSwitch[1], timerSwitch[2], -1));
            case 1657:
                return reply(1659, ints(s.mdLevel, -1));
            case 1670:
                return reply(1671, new byte[]{(byte) s.alertPrompt, 1, 0, 0});
            case 1800:
                return reply(1801, new byte[]{(byte) in(req, 0), 1});
            case 1859:
                return reply(1861, ints(-1, autoBitrate));
            case 2054:
                return reply(2055, new byte[]{(byte) s.alertPrompt, 1, (byte) slot, 0});
            case 2070:
                return reply(2069, ints(storageResolution, -1));
            case 2073:
                return reply(2074, new byte[]{1, (byte) crossLineEnable, 0, 0});
            case 2077:
                return reply(2078, ints(-1, 0));
            default:
                return null;
        }
    }

    private byte[] deviceInfo() {
        ByteBuffer b = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fixed(model, 16)).put(fixed("JoyLite", 16));
        b.putInt(firmware).putInt(devType == 4 ? 4 : 1);
        int used = 0;
        for (long[] r : records) {
            used += r[1] * MB_PER_RECORD_MINUTE;
        }
        b.putInt(sdCard ? sdTotalMb : 0).putInt(sdCard ? Math.max(0, sdTotalMb - used) : 0);
        return b.array();
    }

    /** AP mode: keeps the Wi-Fi it is sent and leaves AP mode. */
    private void takeApWifi(String ssid, String pwd, int enctype) {
        Network taken = null;
        for (Network n : networks) {
            if (n.ssid.equals(ssid)) {
                taken = n;
            }
        }
        if (taken == null || !taken.password.equals(pwd)) {
            networks.remove(taken);
            taken = new Network(ssid, pwd, enctype, 80);
            networks.add(taken);
        }
        wifi = taken;
        switchResult = 2;
        stopAp();
    }

    private byte[] wifiList() {
        ByteBuffer b = ByteBuffer.allocate(4 + 36 * networks.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(networks.size());
        for (Network n : networks) {
            b.put(fixed(n.ssid, 32)).put((byte) 1).put((byte) n.enctype).put((byte) n.signal)
                    .put((byte) (n == wifi ? 1 : 0));
        }
        return b.array();
    }

    private byte[] wifiInfo() {
        ByteBuffer b = ByteBuffer.allocate(102);
        b.put(fixed(wifi.ssid, 32)).put(fixed(wifi.password, 32));
        b.put((byte) 1).put((byte) wifi.enctype).put((byte) wifi.signal).put((byte) 1);
        b.put(fixed("192.168.1." + (100 + index), 16));
        int h = uid.hashCode();
        b.put(fixed(String.format("02:4a:4c:%02x:%02x:%02x", (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF), 18));
        return b.array();
    }

    private byte[] timeZone() {
        ByteBuffer b = ByteBuffer.allocate(268).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(268).putInt(1).putInt(tzMinutes).put(fixed(Utils.getTimeZone(tzMinutes), 256));
        return b.array();
    }

    private byte[] pointTrackReply() {
        int status = pointTrack[0] != 0 && pointTrack[1] != 0 ? 1 : 0;
        return ints(pointTrack[0], 0, pointTrack[1], pointTrack[2], pointTrack[3], status);
    }

    private byte[] crossLineReply() {
        ByteBuffer b = ByteBuffer.allocate(8 + 2 * crossLines.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(crossLineCount);
        for (short p : crossLines) {
            b.putShort(p);
        }
        return b.array();
    }

    /** 1633: byte count, byte SD flag (1 = no card), 2 reserved, then {u32 start s, int minutes} per recording. */
    private byte[] recordList(ByteBuffer req) {
        long from = req.getLong(4);
        long to = req.getLong(12);
        List<long[]> found = new ArrayList<long[]>();
        for (long[] r : records) {
            long s = r[0] * 1000;
            long e = s + r[1] * 60000L;
            if (sdCard && e > from && s <= to && found.size() < 127) {
                found.add(r);
            }
        }
        ByteBuffer b = ByteBuffer.allocate(4 + 8 * found.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) found.size()).put((byte) (sdCard ? 0 : 1)).putShort((short) 0);
        for (long[] r : found) {
            b.putInt((int) r[0]).putInt((int) r[1]);
        }
        return b.array();
    }

    /**
     * 2065: the events of the requested day from the requested time on (after it, unless it is 00:00:00), at most
     * as many as the request's byte @12 (the app puts its page size there), 0 meaning no limit.
     */
    private byte[] dayEvents(byte[] req) {
        byte[] r = pad(req, 16);
        Calendar c = camCalendar();
        c.clear();
        c.set((r[4] & 0xFF) | ((r[5] & 0xFF) << 8), r[6] - 1, r[7], r[9], r[10], r[11]);
        long from = c.getTimeInMillis() - tzMinutes * 60000L;
        boolean midnight = r[9] == 0 && r[10] == 0 && r[11] == 0;
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long dayEnd = c.getTimeInMillis() - tzMinutes * 60000L + 24 * 3600000L;
        int limit = r[12] > 0 ? r[12] : 127;
        List<Long> found = new ArrayList<Long>();
        for (Long t : events) {
            if (sdCard && (midnight ? t >= from : t > from) && t < dayEnd && found.size() < limit) {
                found.add(t);
            }
        }
        ByteBuffer b = ByteBuffer.allocate(22 + 8 * found.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).put((byte) (sdCard ? 0 : 1)).put((byte) found.size());
        b.put(dateTime(found.isEmpty() ? from : found.get(0)));
        b.put(dateTime(found.isEmpty() ? from : found.get(found.size() - 1)));
        for (Long t : found) {
            b.put(dateTime(t));
        }
        return b.array();
    }

    /** 2067: int 0, byte day count, byte SD flag, then {u16 year, month, day, u16 events} per day with events. */
    private byte[] eventDays() {
        TreeMap<Long, Integer> days = new TreeMap<Long, Integer>();
        if (sdCard) {
            for (Long t : events) {
                long day = startOfDay(t);
                Integer n = days.get(day);
                days.put(day, n == null ? 1 : n + 1);
            }
        }
        while (days.size() > 127) {
            days.remove(days.firstKey());
        }
        ByteBuffer b = ByteBuffer.allocate(6 + 6 * days.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).put((byte) days.size()).put((byte) (sdCard ? 0 : 1));
        Calendar c = camCalendar();
        for (Map.Entry<Long, Integer> e : days.entrySet()) {
            c.setTimeInMillis(e.getKey() + tzMinutes * 60000L);
            b.putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                    .put((byte) c.get(Calendar.DAY_OF_MONTH)).putShort((short) Math.min(e.getValue(), 65535));
        }
        return b.array();
    }

    /** The 8-byte SDateTime of an instant, in camera time. */
    private byte[] dateTime(long ms) {
        Calendar c = camCalendar();
        c.setTimeInMillis(ms + tzMinutes * 60000L);
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1))
                .put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE))
                .put((byte) c.get(Calendar.SECOND));
        return b.array();
    }

    /** Epoch ms of the start of the camera-time day that holds ms. */
    private long startOfDay(long ms) {
        long offset = tzMinutes * 60000L;
        return Math.floorDiv(ms + offset, 24 * 3600000L) * 24 * 3600000L - offset;
    }

    /** A calendar that reads epoch ms shifted by the camera's offset as camera wall time. */
    private static Calendar camCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

    private boolean isPaired(int ch) {
        return ch >= 1 && ch <= 4 && paired[ch - 1];
    }

    private byte[] slotFlags() {
        byte[] f = new byte[4];
        for (int i = 0; i < 4; i++) {
            f[i] = (byte) (paired[i] ? 1 : 0);
        }
        return f;
    }

    /** PTZ control: 1 up, 2 down, 3 left, 6 right, 35 centre; 0 stops (the position stays). */
    private void ptz(int control) {
        if (control == 1) {
            tilt = Math.max(-5, tilt - 1);
        } else if (control == 2) {
            tilt = Math.min(5, tilt + 1);
        } else if (control == 3) {
            pan = Math.max(-10, pan - 1);
        } else if (control == 6) {
            pan = Math.min(10, pan + 1);
        } else if (control == 35) {
            pan = 0;
            tilt = 0;
        }
    }

    private static String newToken() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---- byte helpers ----

    private static Object[] reply(int type, byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return new Object[]{type, out};
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static byte[] slotByte(int slot) {
        return new byte[]{(byte) slot, 0, 0, 0};
    }

    /** The little-endian int at off, 0 where the request is shorter. */
    private static int in(byte[] req, int off) {
        return ByteBuffer.wrap(pad(req, off + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt(off);
    }

    private static byte[] pad(byte[] b, int len) {
        if (b.length >= len) {
            return b;
        }
        byte[] p = new byte[len];
        System.arraycopy(b, 0, p, 0, b.length);
        return p;
    }

    private static byte[] fixed(String s, int len) {
        byte[] out = new byte[len];
        byte[] in = s.getBytes(UTF_8);
        System.arraycopy(in, 0, out, 0, Math.min(in.length, len - 1));
        return out;
    }

    private static String cString(byte[] b, int off, int len) {
        byte[] p = pad(b, off + len);
        int n = 0;
        while (n < len && p[off + n] != 0) {
            n++;
        }
        return new String(p, off, n, UTF_8);
    }
}
