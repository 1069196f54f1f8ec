// Stand-in for the camera's BLE provisioning side (the GATT server in its firmware): it answers the phone's link frames as the camera does.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera's GATT service 968da001-...: the phone writes link frames to b001, the camera notifies on b002. A link
 * frame is 0xAA, length (2), flag, total (2), index (2, from 1), up to 10 payload bytes and a CRC-16 (2) of all
 * before it; each frame is acknowledged with a 6-byte frame. The joined payloads are a message: 0x00, service,
 * sub-type, fields, CRC-16. The camera answers: get UID (1/4) with its UID, Wi-Fi list (3/5) with one record
 * (0x01, length, SSID) per network it sees, and send Wi-Fi (3/2/3) by keeping SSID, password and security and
 * answering code 100000. A host connects it to the phone's GATT client with attach.
 */
public final class BleCamera {

    public static final UUID SERVICE = UUID.fromString("968da001-0101-c264-0001-9acc48381c52");
    public static final UUID WRITE = UUID.fromString("968db001-0101-c264-0001-9acc48381c52");
    public static final UUID NOTIFY = UUID.fromString("968db002-0101-c264-0001-9acc48381c52");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SENT_OK = 100000;

    private final String uid;
    private final String[] ssids;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final BlockingQueue<byte[]> acks = new LinkedBlockingQueue<byte[]>();
    private final List<byte[]> request = new ArrayList<byte[]>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private volatile String joinedSsid;
    private volatile String joinedPassword;
    private volatile int joinedSecurity = -1;

    public BleCamera(String uid, String... ssids) {
        this.uid = uid;
        this.ssids = ssids;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    /** The service the camera offers, for the phone's service discovery. */
    public BluetoothGattService gattService() {
        return service;
    }

    /** The callback the phone's GATT client reports to: all goes on to the app's callback, and writes also reach the camera. */
    public BluetoothGattCallback attach(BluetoothGatt gatt, final BluetoothGattCallback app) {
        this.gatt = gatt;
        this.phone = app;
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (WRITE.equals(characteristic.getUuid())) {
                    received(characteristic.getValue().clone());
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        };
    }

    public String joinedSsid() {
        return joinedSsid;
    }

    public String joinedPassword() {
        return joinedPassword;
    }

    public int joinedSecurity() {
        return joinedSecurity;
    }

    public void close() {
        radio.shutdownNow();
    }

    private void received(final byte[] frame) {
        if (frame.length == 6) {
            acks.offer(frame);
            return;
        }
        radio.execute(new Runnable() {
            @Override
            public void run() {
                frameArrived(frame);
            }
        });
    }

    private void frameArrived(byte[] frame) {
        int n = frame.length;
        if (n < 11 || (frame[0] & 0xFF) != 0xAA || crc(frame, n - 2) != u16(frame, n - 2)) {
            return;
        }
        send(ack());
        int total = u16(frame, 4);
        int index = u16(frame, 6);
        if (index != request.size() + 1) {
            return;
        }
        request.add(Arrays.copyOfRange(frame, 8, n - 2));
        if (request.size() < total) {
            return;
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (byte[] payload : request) {
            message.write(payload, 0, payload.length);
        }
        request.clear();
        answer(message.toByteArray());
    }

    private void answer(byte[] m) {
        int n = m.length;
        if (n < 5 || crc(m, n - 2) != u16(m, n - 2)) {
            return;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (m[1] == 1 && m[2] == 4) {
            byte[] id = uid.getBytes(StandardCharsets.UTF_8);
            reply.write(new byte[]{0, 1, 4, (byte) id.length}, 0, 4);
            reply.write(id, 0, id.length);
        } else if (m[1] == 3 && m[2] == 5) {
            reply.write(new byte[]{0, 3, 5, 0}, 0, 4);
            for (String ssid : ssids) {
                byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
                reply.write(1);
                reply.write(name.length);
                reply.write(name, 0, name.length);
            }
        } else if (m[1] == 3 && m[2] == 3) {
            joinedSecurity = m[6];
            for (int i = 7; i + 1 < n - 2; i += 2 + m[i + 1]) {
                String value = new String(m, i + 2, Math.max(0, m[i + 1] - 1), StandardCharsets.UTF_8);
                if (m[i] == 1) {
                    joinedSsid = value;
                } else if (m[i] == 2) {
                    joinedPassword = value;
                }
            }
            reply.write(new byte[]{0, 3, 3, 0, 0, 4, 0, (byte) (SENT_OK >> 16), (byte) (SENT_OK >> 8), (byte) SENT_OK}, 0, 10);
        } else {
            return;
        }
        byte[] body = reply.toByteArray();
        int check = crc(body, body.length);
        reply.write(check >> 8);
        reply.write(check);
        byte[] all = reply.toByteArray();
        int total = (all.length + 9) / 10;
        for (int i = 0; i < total; i++) {
            byte[] frame = frame(Arrays.copyOfRange(all, i * 10, Math.min(all.length, i * 10 + 10)), total, i + 1);
            acks.clear();
            for (int tries = 0; tries < 3; tries++) {
                send(frame);
                try {
                    if (acks.poll(1, TimeUnit.SECONDS) != null) {
                        break;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void send(byte[] value) {
        notify.setValue(value);
        phone.onCharacteristicChanged(gatt, notify, value);
    }

    private static byte[] ack() {
        byte[] ack = {(byte) 0xAA, 0, 1, 1, 0, 0};
        int check = crc(ack, 4);
        ack[4] = (byte) (check >> 8);
        ack[5] = (byte) check;
        return ack;
    }

    private static byte[] frame(byte[] payload, int total, int index) {
        byte[] f = new byte[payload.length + 10];
        int length = payload.length + 5;
        f[0] = (byte) 0xAA;
        f[1] = (byte) (length >> 8);
        f[2] = (byte) length;
        f[4] = (byte) (total >> 8);
        f[5] = (byte) total;
        f[6] = (byte) (index >> 8);
        f[7] = (byte) index;
        System.arraycopy(payload, 0, f, 8, payload.length);
        int check = crc(f, f.length - 2);
        f[f.length - 2] = (byte) (check >> 8);
        f[f.length - 1] = (byte) check;
        return f;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    /** The firmware's CRC-16: start 0xFFFF, polynomial 0x1021, one shift and one top-bit test per byte. */
    private static int crc(byte[] b, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            int top = ((b[i] & 0xFF) << 8 ^ crc) & 0xFFFF;
            crc = crc << 1 & 0xFFFF;
            if ((top & 0x8000) != 0) {
                crc = (crc ^ 0x1021) & 0xFFFF;
            }
        }
        return crc;
    }
}
