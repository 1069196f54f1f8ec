/*
 * Bound Android service that scans for one BLE device by MAC address, connects over GATT, finds a
 * fixed vendor service with a write and a notify characteristic, and then exchanges framed
 * requests for the device UID, its Wi-Fi list and Wi-Fi credentials. Outgoing payloads are split
 * into link packages by BLELinkedBuff and written one at a time by a pooled worker that waits for
 * a six-byte ACK before moving on. Incoming packages are ACKed, collected in index order and, once
 * their count reaches the announced total, joined by BLEAppBuffer and dispatched by service and
 * sub type. Every outcome reaches clients as a broadcast Intent using one of the ACTION_
 * constants, with text or a serialized list under EXTRA_DATA. The needed order is bind,
 * initialize, reconnectBleDevice, then requests once ACTION_BLE_READY arrives; drops and timeouts
 * all funnel into reconnectGatt, which tears the link down and broadcasts an action so the client
 * can start over.
 */
package com.nordavik.Library.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.IOTC.Packet;
import com.nordavik.Library.ble.model.BLEAppBuffer;
import com.nordavik.Library.ble.model.BLELinkedBuff;
import com.nordavik.Library.ble.model.BLEWifiInfo;
import com.nordavik.Library.ble.model.LinkPackage;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Vendor GATT service and its write and notify characteristics; findService matches them
     * case-insensitively against the UUID strings of discovered services.
     */
    private final static UUID SERVICE_UUID = UUID.fromString("968da001-0101-c264-0001-9acc48381c52");
    private final static UUID WRITE_UUID = UUID.fromString("968db001-0101-c264-0001-9acc48381c52");
    private final static UUID NOTIFY_UUID = UUID.fromString("968db002-0101-c264-0001-9acc48381c52");
    private final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Intent actions sent to clients; only broadcastActionWithData and broadcastWifiList attach
     * anything, always under EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED = "com.bluetooth.le.ACTION_GATT_CONNECTED";//连接成功
    public final static String ACTION_GATT_DISCONNECTED = "com.bluetooth.le.ACTION_GATT_DISCONNECTED";//断开连接
    public final static String ACTION_GATT_RECONNECT = "com.bluetooth.le.ACTION_GATT_RECONNECT";//重新连接
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_CONNECT_ERROR = "com.bluetooth.le.ACTION_GATT_CONNECT_ERROR";//连接错误，不能连接
    public final static String ACTION_BLE_READY = "com.bluetooth.le.ACTION_BLE_READY";//准备就绪，可以通信
    public final static String ACTION_CHARACTERISTIC_CHANGE = "com.bluetooth.le.ACTION_CHARACTERISTIC_CHANGE";//接收蓝牙消息
    public final static String ACTION_CHARACTERISTIC_WRITE = "com.bluetooth.le.ACTION_CHARACTERISTIC_WRITE";
    public final static String ACTION_CHARACTERISTIC_WRITEING = "com.bluetooth.le.ACTION_CHARACTERISTIC_WRITEING";
    public final static String ACTION_DATA_ERROR = "com.bluetooth.le.ACTION_DATA_ERROR";//数据错误，不能使用
    public final static String ACTION_GET_UID_SUCCESS = "com.bluetooth.le.ACTION_GET_UID_SUCCESS";//获取设备UID成功
    public final static String ACTION_GET_WIFI_LIST_SUCCESS = "com.bluetooth.le.ACTION_GET_WIFI_LIST_SUCCESS";//获取wifi列表成功
    public final static String ACTION_SEND_WIFI_SUCCESS = "com.bluetooth.le.ACTION_SEND_WIFI_SUCCESS";//发送wifi信息成功
    public final static String ACTION_SET_CHALLENGE_SUCCESS = "com.bluetooth.le.ACTION_SET_CHALLENGE_SUCCESS";
    public final static String EXTRA_DATA = "com.bluetooth.le.EXTRA_DATA";

    /**
     * Protocol codes compared against bytes 1 and 2 of a reassembled frame in handleReceivedData;
     * they are instance fields, not constants.
     */
    int SERVICE_TYPE_UID = 0x01;
    int SERVICE_TYPE_ACK = 0x02;
    int SERVICE_TYPE_WIFI = 0x03;
    int SUB_TYPE_ERROR = 0x02;
    int SUB_TYPE_WIFI_LIST = 0x05;//获取wifi列表
    int SUB_TYPE_WIFI_SEND = 0x03;//发送wifi信息
    int SUB_TYPE_UID = 0x04;//获取设备UID
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothManager bluetoothManager;//蓝牙管理，是获得蓝牙适配器的手
    private BluetoothAdapter bluetoothAdapter;//蓝牙适配器
    private BluetoothGatt gatt;//此参数会在多线程里反复使用
    /**
     * Target MAC set by reconnectBleDevice; the scan callback connects only when a found device's
     * address equals it exactly, letter case included.
     */
    private String bleAddress = "";
    private boolean logEnabled = false;
    /**
     * Runs the send, ACK-wait, receive-wait and Wi-Fi watchdog loops; releaseService nulls it,
     * after which every method that checks it skips its work.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();//创建一个线程池
    /**
     * Devices already seen in the current scan, so each is checked once; reconnectBleDevice clears
     * it before a new scan.
     */
    private List<BluetoothDevice> scannedDevices = new ArrayList<>();//扫描到的设备列表

    /**
     * Besides logging, this flag gates the debug broadcasts ACTION_GATT_SERVICES_DISCOVERED,
     * ACTION_CHARACTERISTIC_WRITE, ACTION_CHARACTERISTIC_WRITEING and every
     * ACTION_CHARACTERISTIC_CHANGE.
     */
    public void allowShowLog(boolean bool) {
        logEnabled = bool;
    }

    /**
     * 查找通信服务，保存读写特征值并开启通知
     */
    public void findService(List<BluetoothGattService> list) {
        // An empty service list is treated as a failed discovery: the link is torn down and
        // ACTION_GATT_RECONNECT is broadcast.
        if (list.size() == 0) {
            Log.i(TAG, "findService: 超时主动断开");
            reconnectGatt(ACTION_GATT_RECONNECT);
            return;
        }
        for (BluetoothGattService service : list) {
            if (logEnabled) Log.i(TAG, "find uuid service: " + service.getUuid().toString());
            // Only the vendor service is inspected; if it is absent neither characteristic field
            // is assigned.
            if (service.getUuid().toString().equalsIgnoreCase(SERVICE_UUID.toString())) {
                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                if (logEnabled)
                    Log.i(TAG, "gattCharacteristics Count is:" + characteristicList.size());
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    if (logEnabled)
                        Log.i(TAG, "find Characteristic uuid: " + characteristic.getUuid().toString());
                    if (characteristic.getUuid().toString().equalsIgnoreCase(NOTIFY_UUID.toString())) {
                        notifyCharacteristic = characteristic;
                        if (logEnabled) broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
                        // Enabling the notify characteristic writes its descriptors; the resulting
                        // onDescriptorWrite is what signals ACTION_BLE_READY.
                        enableCharacteristicNotify(characteristic, true);
                    } else if (characteristic.getUuid().toString().equalsIgnoreCase(WRITE_UUID.toString())) {
                        writeCharacteristic = characteristic;
                    }
                }
            }
        }
    }

    /**
     * 获取设备uid
     */
    public void getUidFromDevice() {
        // Builds the UID request frame and hands it to the send worker; the reply arrives later as
        // ACTION_GET_UID_SUCCESS with the UID text in EXTRA_DATA, and no watchdog is started for
        // it.
        BLEAppBuffer buffer = new BLEAppBuffer();
        byte[] getUid = buffer.getDevUidData();
        Log.w(TAG, "getUidFromDevice: 正在获取设备UID...");
        sendLinkPackages(getUid);
    }

    /**
     * 获取WiFi列表
     */
    public void getWiFiListFromDevice() {
        BLEAppBuffer buffer = new BLEAppBuffer();
        byte[] getSSidList = buffer.getSSidListData();
        Log.w(TAG, "getWiFiListFromDevice: 正在获取Wi-Fi列表...");
        sendLinkPackages(getSSidList);
        // Starts a 12 s watchdog (400 polls of 30 ms); if no list reply arrives by then the link
        // is reset with ACTION_GATT_RECONNECT.
        startWifiListTimeout();
    }

    /**
     * 初始化服务
     */
    public boolean initialize() {
        // The manager is fetched once and reused, but the adapter is read again on every call, so
        // calling this after releaseService restores it.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            //无法为蓝牙初始化BluetoothManager
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        //无法获得蓝牙适配器
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the LocalBinder and with it the service object itself, so calls run in the
        // client's process.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (logEnabled) Log.i(TAG, "onUnbind: unbindService");
        // Unbinding stops scanning, closes the GATT and shuts the worker pool; the pool is not
        // recreated, so later sends and waits on this instance are skipped.
        releaseService();
        return super.onUnbind(intent);
    }

    /**
     * 重新扫描并连接指定地址的设备
     *
     * @param mac 要连接的设备地址
     */
    public void reconnectBleDevice(String mac) {
        // Clearing the seen list lets the target be matched again in the new scan; the scan does
        // nothing if initialize has not set the adapter.
        bleAddress = mac;
        scannedDevices.clear();
        startScanLeDevice();
    }

    /**
     * 重连接通知
     */
    public void reconnectGatt(String ACTION) {
        // Runs once per connection attempt: the flag is cleared only when
        // connectLeDevice(BluetoothDevice) opens a new GATT, so a disconnect callback and a
        // watchdog timeout firing together broadcast just one action.
        if (reconnecting) return;
        reconnecting = true;
        disconnectLeDevice();
        closeGatt();
        // Pauses 500 ms on the calling thread, a GATT callback or a watchdog worker, between
        // closing and broadcasting.
        sleep(500);
        broadcastAction(ACTION);
    }

    /**
     * 终止连接设备并终止服务线程
     */
    public void releaseService() {
        // Setting this ends any running Wi-Fi watchdog loop without it triggering a reconnect.
        wifiResponseReceived = true;
        stopScanLeDevice();
        disconnectLeDevice();
        closeGatt();
        bluetoothAdapter = null;
        if (executor != null) {
            executor.shutdownNow();
            // With the executor null, every later execute call in this class becomes a no-op.
            executor = null;
        }
    }

    /**
     * @param encryptCode 加密方式
     */
    public void sendWifiInfoToDevice(String ssid, String pwd, int encryptCode) {
        BLEAppBuffer buffer = new BLEAppBuffer();
        // ssid and pwd are encoded with the default charset; encryptCode is narrowed to one byte,
        // so only its low 8 bits are sent.
        byte[] sendData = buffer.sendWifiInfoData(ssid.getBytes(), pwd.getBytes(), (byte) encryptCode);
        Log.w(TAG, "sendWifiInfoToDevice: 正在发送Wi-Fi信息给设备...");
        sendLinkPackages(sendData);
        // Success is reported only when the device answers with code 100000; otherwise the 12 s
        // watchdog resets the link.
        startWifiSendTimeout();
    }

    /**
     * 绑定通知
     */
    public void setCharacteristicNotification() {
        // Uses the notify characteristic stored by findService, so that must have run first.
        enableCharacteristicNotify(notifyCharacteristic, true);
    }

    /**
     * Guards reconnectGatt; set there and cleared on each new GATT connection.
     */
    private boolean reconnecting = false;

    public void startScanLeDevice() {
        if (bluetoothAdapter == null) {
            return;
        }
        // Results arrive in leScanCallback until stopScanLeDevice is called, either there on a
        // match or on release.
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    public void stopScanLeDevice() {
        if (bluetoothAdapter == null) {
            return;
        }
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * 关闭Gatt
     */
    public void closeGatt() {
        // The field is nulled after close so later writes, disconnects and discovery skip the old
        // handle.
        if (gatt == null) return;
        Log.i(TAG, "closeGatt: ");
        gatt.close();
        gatt = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through device.
     */
    public boolean connectLeDevice(String address) {
        if (bluetoothAdapter == null || address == null) {
            //未初始化BluetoothAdapter或未指定的设备地址。
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // getRemoteDevice makes a device object from the address without scanning; the delegate's
        // result is discarded, so this returns true whenever adapter and address are set.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        connectLeDevice(device);
        return true;
    }

    /**
     * 断开蓝牙Gatt连接
     */
    public void disconnectLeDevice() {
        // Only requests a disconnect; the GATT stays open until closeGatt, and the outcome arrives
        // through onConnectionStateChange.
        if (bluetoothAdapter == null || gatt == null) {
            L.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no GATT.
        if (gatt == null) return null;
        return gatt.getServices();
    }

    /**
     * 连接设备并返回连接的状态
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int Status, int ConnectStates) {
            L.w(TAG, "GattStatus=" + Status + " ConnectStates=" + ConnectStates);
            // Status is only logged; the branch is chosen by the new state alone, so a connect
            // reporting an error status still proceeds as connected.
            if (ConnectStates == BluetoothProfile.STATE_CONNECTED) {
                broadcastAction(ACTION_GATT_CONNECTED);
                Log.i(TAG, "蓝牙已连接");
                // Waits 500 ms and then uses the service's current GATT field rather than the
                // callback argument, so discovery is skipped if the link was closed meanwhile.
                sleep(500);
                if (BluetoothLeService.this.gatt != null) {
                    BluetoothLeService.this.gatt.discoverServices();
                    Log.i(TAG, "正在发现服务...");
                }
            } else if (ConnectStates == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "蓝牙连接已断开，正在重新连接.");
                reconnectGatt(ACTION_GATT_DISCONNECTED);
            } else {
                Log.e(TAG, "蓝牙连接已断开，正在重新连接.");
                reconnectGatt(ACTION_GATT_RECONNECT);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            L.w(TAG, "onServicesDiscovered>>>status: " + status + ", Count: " + gatt.getServices().size());
            // Only a successful discovery proceeds to findService; a failure is at most logged and
            // nothing is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                findService(gatt.getServices());
            } else if (gatt.getDevice().getUuids() == null) {
                L.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            L.i(TAG, "onCharacteristicRead: " + Utils.byteToString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The characteristic's value here is the data just written, echoed back for debugging
            // only.
            byte[] data = characteristic.getValue();
            if (logEnabled)
                Log.i(TAG, "OnCharacteristicWrite: " + Utils.byteToHex(data) + ">>>" + characteristic.getUuid().toString() + ", " + status);
            if (logEnabled) broadcastActionWithData(ACTION_CHARACTERISTIC_WRITE, Utils.byteToHex(data));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            L.i(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "通知服务设置成功，可以开始通信啦");
            // Fires after each descriptor write from enableCharacteristicNotify; on success all
            // protocol state is reset so the new link starts without stale packets, then clients
            // are told they may send.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                clearReceiveData();
                broadcastAction(ACTION_BLE_READY);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            L.i(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            L.i(TAG, "onReadRemoteRssi");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification goes through handleReceivedData, whether or not logging is on.
            byte[] data = characteristic.getValue();
            if (logEnabled) {
                Log.i(TAG, "onCharacteristicChanged: " + Utils.byteToHex(data) + characteristic.getUuid().toString());
                broadcastActionWithData(ACTION_CHARACTERISTIC_CHANGE, Utils.byteToHex(data));
            }
            handleReceivedData(data);
        }

    };

    /* 数据处理 */

    LinkPackage receivedPackage;
    /**
     * Accepted incoming packages in strictly rising index order starting at 1; cleared when a full
     * message is handled or the link is reset.
     */
    List<LinkPackage> receivedPackages = new ArrayList<>();
    /**
     * Packages of the message being sent; replaced wholesale by each sendLinkPackages call.
     */
    List<LinkPackage> sendPackages = new ArrayList<>();
    /**
     * Counts six-byte ACKs since the last reset; waitAckRunnable resets it once it equals the
     * number of packages sent.
     */
    volatile int ackReceivedCount = 0;
    /**
     * Poll counter shared by waitAckRunnable and receivePackagesRunnable; each new ACK or accepted
     * package sets it back to 0, extending whichever wait is running.
     */
    int waitCount = 0;
    /**
     * With these defaults every limit of waitTimeout * 4 is 1200 ms, that is 40 polls of 30 ms.
     */
    int waitTimeout = 300;
    int waitInterval = 30;
    /**
     * Set by an incoming ACK and cleared by the send loop after each package, so one ACK releases
     * one package.
     */
    volatile boolean ackReceived = false;
    /*wifi部分*/
    private volatile boolean wifiResponseReceived = false;

    /**
     * Started on the first ACK of a message; polls until the ACK count matches the packages sent,
     * then resets the count for the next message. If 1200 ms pass without a new ACK it simply ends
     * and leaves the count as it is.
     */
    Runnable waitAckRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (ackReceivedCount == sendPackages.size()) {//发送的包已被接收
                    ackReceivedCount = 0;
                    return;
                }
                // waitCount * 30 >= 1200 means 40 polls in a row without an ACK.
                if (waitCount * waitInterval >= waitTimeout * 4) {//超时
                    break;
                }
                sleep(waitInterval);
                waitCount++;
            }
        }
    };

    /**
     * Sends packages strictly in order, rewriting each one every 300 ms until an ACK arrives or
     * 1200 ms pass. With waitInterval 30, repeat * 30 % 300 is 0 at repeat 0, 10, 20 and 30, so a
     * package is written at most four times before the loop moves on to the next.
     */
    Runnable sendPackagesRunnable = new Runnable() {
        @Override
        public void run() {
            for (int num = 0; num < sendPackages.size(); num++) {
                LinkPackage linkPackage = sendPackages.get(num);
                if (logEnabled) {
                    Log.i(TAG, "sendPackageToDevice>>>正在发送第【" + (num + 1) + "】个数据包，总计需要发送【" + sendPackages.size() + "】个数据包");
                    broadcastActionWithData(ACTION_CHARACTERISTIC_WRITEING, "正在发送第【" + (num + 1) + "】个数据包，总计【" + sendPackages.size() + "】个数据包");
                }
                int repeat = 0;
                while (!ackReceived) {
                    if (repeat * waitInterval >= waitTimeout * 4) break;
                    if (repeat * waitInterval % waitTimeout == 0) {
                        writeData(linkPackage.packageData);
                    }
                    sleep(waitInterval);
                    repeat++;
                }
                // Cleared even after a timeout, so each package waits for an ACK that arrives
                // after it.
                ackReceived = false;
            }
        }
    };

    /**
     * Started on the first accepted package; polls until the stored count equals the total
     * announced by the latest package, or until 40 polls (1200 ms) pass without a new one. It acts
     * on neither outcome; reassembly happens in handleReceivedData.
     */
    Runnable receivePackagesRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                LinkPackage current = receivedPackage; // a bad frame or a new connection sets it to null
                if (current != null && receivedPackages.size() == current.packageTotal) {
                    return;
                }
                if (waitCount * waitInterval >= waitTimeout * 4) {//超时
                    break;
                }
                sleep(waitInterval);
                waitCount++;
            }
        }
    };

    /**
     * The ACK content comes from BLEAppBuffer alone; the package index is used only in the log
     * text.
     */
    private void sendAckToDevice() {
        BLEAppBuffer buffer = new BLEAppBuffer();
        byte[] ackInfo = buffer.packAckInfoToDevice();
        if (logEnabled) {
            Log.i(TAG, "sendAckToDevice>>>正在回复第" + receivedPackage.packageIndex + "个ACK包");
            broadcastActionWithData(ACTION_CHARACTERISTIC_WRITEING, "正在回复第" + receivedPackage.packageIndex + "个ACK包");
        }
        writeData(ackInfo);
    }

    /**
     * Every write, package or ACK, waits 100 ms first and uses write-without-response, so delivery
     * is confirmed only by the device's protocol ACKs. Needs writeCharacteristic from findService;
     * without a GATT the value is set but nothing is sent.
     */
    private void writeData(byte[] data) {
        sleep(100);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(data);
        if (gatt != null) gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 收到数据
     */
    private void handleReceivedData(byte[] data) {
        // A notification of exactly six bytes is taken as an ACK; every other length is parsed as
        // a link package.
        if (data.length == 6) {//收到的消息是ACK确认接收数据包
            ackReceived = true;
            ackReceivedCount++;
            if (logEnabled) {
                Log.i(TAG, "receivedData>>>收到第【" + ackReceivedCount + "】个ACK包, 总计需要接收【" + sendPackages.size() + "】个ACK包");
                broadcastActionWithData(ACTION_CHARACTERISTIC_CHANGE, "接收到第【" + ackReceivedCount + "】个ACK包, 总计【" + sendPackages.size() + "】个ACK包");
            }
            // Resets the shared poll counter so the ACK wait restarts its 1200 ms window.
            waitCount = 0;
            // Only the first ACK of a message starts the waiter; later ones just raise the count.
            if (ackReceivedCount == 1)
                if (executor != null) executor.execute(waitAckRunnable);
        } else {//收到的信息是链路层数据包
            // A frame that fails to parse leaves receivedPackage null and is reported as
            // ACTION_DATA_ERROR without an ACK.
            receivedPackage = parseLinkPackage(data);
            if (receivedPackage == null) {
                Log.e(TAG, "receivedData>>>linkPackage: 数据错误");
                broadcastAction(ACTION_DATA_ERROR);
                return;
            }
            if (logEnabled) {
                Log.i(TAG, "receivedData>>>收到第【" + (int) receivedPackage.packageIndex + "】个链路层数据包, 总计需要接收【" + receivedPackage.packageTotal + "】个数据包");
                broadcastActionWithData(ACTION_CHARACTERISTIC_CHANGE, "接收到第【" + (int) receivedPackage.packageIndex + "】个链路层数据包, 总计【" + receivedPackage.packageTotal + "】个数据包");
            }
            /*回复一个ACK包*/
            sendAckToDevice();
            /*放入列表中，再次收到相同包数时不重新放入*/
            if (receivedPackages.size() > 0) {
                // The ACK has already gone out, so a resent duplicate is acknowledged but not
                // stored. A package is kept only if its index exceeds every stored index: with 1
                // and 2 stored, a repeat of 2 is dropped and 3 is added.
                for (LinkPackage lp : receivedPackages) {
                    if (lp.packageIndex >= receivedPackage.packageIndex) return;
                }
            } else {
                // An empty list accepts only index 1, so a message whose first package was missed
                // is ignored until a new index 1 arrives.
                if (receivedPackage.packageIndex != 1) return;
            }
            receivedPackages.add(receivedPackage);
            /*开启线程等待剩下的包，超时则停止等待*/
            waitCount = 0;
            // Only the first accepted package starts the receive waiter.
            if (receivedPackages.size() == 1)
                if (executor != null) executor.execute(receivePackagesRunnable);//只开启一次
            Log.i(TAG, "receivedData>>>receivedList: " + receivedPackages.size());
            // The total comes from the latest package; the message is assembled as soon as the
            // stored count reaches it.
            int packageTotal = receivedPackage.packageTotal;
            if (receivedPackages.size() == packageTotal) {
                BLEAppBuffer buffer = new BLEAppBuffer();
                byte[] appTotalData = buffer.packTotalPackage(receivedPackages);
                if (logEnabled) {
                    Log.i(TAG, "receivedData>>>链路层的完整数据包：" + Utils.byteToHex(appTotalData));
                    broadcastActionWithData(ACTION_CHARACTERISTIC_CHANGE, "链路层的完整数据包：" + Utils.byteToHex(appTotalData));
                }
                // The joined frame needs at least three bytes: byte 1 is the service type and byte
                // 2 the sub type.
                if (appTotalData.length < 3) {
                    Log.e(TAG, "receivedData>>>appTotalData: 数据错误");
                    broadcastAction(ACTION_DATA_ERROR);
                    return;
                }
                byte ServiceType = appTotalData[1];
                byte SubType = appTotalData[2];
                // ACK-type messages and UID error replies end here without clearing
                // receivedPackages.
                if (ServiceType == SERVICE_TYPE_ACK) return;
                if (ServiceType == SERVICE_TYPE_UID) {
                    if (SubType == SUB_TYPE_ERROR) return;
                    else if (SubType == SUB_TYPE_UID) {//获取UID
                        // In a UID reply byte 3 holds the payload length and the UID text starts
                        // at byte 4; for example a 12-byte frame with length 8 passes, since 3 + 1
                        // + 8 = 12.
                        if (!isFieldInBounds(appTotalData, 3)) {
                            Log.e(TAG, "receivedData>>>appTotalData: 数据错误");
                            broadcastAction(ACTION_DATA_ERROR);
                            return;
                        }
                        byte dataLen = appTotalData[3];
                        int pos = 4;
                        byte[] appAnalysisData = new byte[dataLen];
                        System.arraycopy(appTotalData, pos, appAnalysisData, 0, dataLen);
                        if (logEnabled) {
                            Log.i(TAG, "receivedData>>>应用层的完整数据包：" + Utils.byteToHex(appAnalysisData));
                            broadcastActionWithData(ACTION_CHARACTERISTIC_CHANGE, "应用层的完整数据包：" + Utils.byteToHex(appAnalysisData));
                        }
                        // The UID is decoded to text by Utils.byteToString and sent as EXTRA_DATA.
                        String content = Utils.byteToString(appAnalysisData);
                        L.i(TAG, "deviceUid: " + content + ", length: " + content.length());
                        receivedPackages.clear();
                        Log.w(TAG, "receivedData: 获取UID成功");
                        broadcastActionWithData(ACTION_GET_UID_SUCCESS, content);
                    }
                } else if (ServiceType == SERVICE_TYPE_WIFI) {
                    if (SubType == SUB_TYPE_WIFI_SEND) {//发送wifi信息
                        // A Wi-Fi send reply keeps its length at byte 5 and a result code from
                        // byte 6, read big-endian by Packet.byteArrayToInt_Big.
                        if (!isFieldInBounds(appTotalData, 5)) {
                            Log.e(TAG, "receivedData>>>appTotalData: 数据错误");
                            broadcastAction(ACTION_DATA_ERROR);
                            return;
                        }
                        byte dataLen = appTotalData[5];
                        int pos = 6;
                        byte[] appAnalysisData = new byte[dataLen];
                        System.arraycopy(appTotalData, pos, appAnalysisData, 0, dataLen);
                        if (logEnabled) {
                            Log.i(TAG, "receivedData>>>应用层的完整数据包：" + Utils.byteToHex(appAnalysisData));
                            broadcastActionWithData(ACTION_CHARACTERISTIC_CHANGE, "应用层的完整数据包：" + Utils.byteToHex(appAnalysisData));
                        }
                        int code = Packet.byteArrayToInt_Big(appAnalysisData);
                        Log.w(TAG, "errorCode: " + code);
                        // Only code 100000 counts as success; any other code is only logged, which
                        // leaves the watchdog running until it times out.
                        if (code == 100000) {
                            receivedPackages.clear();
                            Log.w(TAG, "receivedData: 发送wifi信息成功");
                            wifiResponseReceived = true;
                            broadcastAction(ACTION_SEND_WIFI_SUCCESS);
                        }
                    } else if (SubType == SUB_TYPE_WIFI_LIST) {//获取wifi列表
                        // The list payload skips four header bytes and the last two: a 20-byte
                        // frame yields 14 bytes, indexes 4 to 17. A frame of six bytes or fewer
                        // gives an empty list that is still broadcast as success.
                        int dataLen = appTotalData.length - 6;
                        List<BLEWifiInfo> wifiInfoList = new ArrayList<>();
                        if (dataLen > 0) {
                            int pos = 4;
                            byte[] appAnalysisData = new byte[dataLen];
                            System.arraycopy(appTotalData, pos, appAnalysisData, 0, dataLen);
                            if (logEnabled) {
                                Log.i(TAG, "receivedData>>>应用层的完整数据包：" + Utils.byteToHex(appAnalysisData));
                                broadcastActionWithData(ACTION_CHARACTERISTIC_CHANGE, "应用层的完整数据包：" + Utils.byteToHex(appAnalysisData));
                            }
                            // BLEAppBuffer turns the payload into BLEWifiInfo entries.
                            wifiInfoList = buffer.analysisDataToWifiList(appAnalysisData);
                        }
                        Log.w(TAG, "receivedData: 获取wifi列表成功");
                        receivedPackages.clear();
                        wifiResponseReceived = true;
                        broadcastWifiList(ACTION_GET_WIFI_LIST_SUCCESS, wifiInfoList);
                    }
                } else {
                    // An unknown service type is only logged; the stored packages are kept.
                    Log.e(TAG, "receivedData>>>: ServiceType不正确");
                }
            }
        }
    }

    /**
     * 检查长度字节及其后的数据是否在数据包范围内
     */
    private boolean isFieldInBounds(byte[] data, int lenIndex) {
        // Byte values 128 to 255 read as negative and fail. A 10-byte frame with length 5 at index
        // 3 passes because 3 + 1 + 5 = 9 fits, while a length of 7 would need 11 bytes.
        if (data.length <= lenIndex) return false;
        int len = data[lenIndex];
        return len >= 0 && lenIndex + 1 + len <= data.length;
    }

    private void startWifiSendTimeout() {
        // Both watchdog starters do nothing once releaseService has nulled the executor.
        if (executor != null) executor.execute(waitWifiSendRunnable);
    }

    private void startWifiListTimeout() {
        if (executor != null) executor.execute(waitWifiListRunnable);
    }

    /**
     * Clears the flag, then polls every 30 ms; after waitTimeout * 40 = 12000 ms (400 polls)
     * without a reply it resets the link with ACTION_GATT_RECONNECT.
     */
    Runnable waitWifiSendRunnable = new Runnable() {
        @Override
        public void run() {
            wifiResponseReceived = false;
            int waited = 0;
            while (!wifiResponseReceived) {
                if (waited * waitInterval >= waitTimeout * 40) {
                    Log.i(TAG, "sendWifiListener: 超时主动断开");
                    reconnectGatt(ACTION_GATT_RECONNECT);
                    break;
                }
                sleep(waitInterval);
                waited++;
            }
        }
    };

    /**
     * Same 12 s watchdog for the list request; both loops share one flag, so a reply to either
     * request ends both.
     */
    Runnable waitWifiListRunnable = new Runnable() {
        @Override
        public void run() {
            wifiResponseReceived = false;
            int waited = 0;
            while (!wifiResponseReceived) {
                if (waited * waitInterval >= waitTimeout * 40) {
                    Log.i(TAG, "getWifiListListener: 超时主动断开");
                    reconnectGatt(ACTION_GATT_RECONNECT);
                    break;
                }
                sleep(waitInterval);
                waited++;
            }
        }
    };

    /**
     * BLELinkedBuff splits the payload into link packages; the send worker and the ACK waiter both
     * read this list and its size.
     */
    private void sendLinkPackages(byte[] buff) {//缓冲区封包
        BLELinkedBuff linkedBuff = new BLELinkedBuff();
        sendPackages = linkedBuff.packLinkData(buff);
        ///发送数据包
        if (executor != null) executor.execute(sendPackagesRunnable);
    }

    /**
     * 清空接收的数据包
     */
    public void clearReceiveData() {
        // Resets all send and receive protocol state; called when notifications become ready so
        // each new link starts from zero.
        ackReceivedCount = 0;
        ackReceived = false;
        receivedPackages.clear();
        sendPackages.clear();
        receivedPackage = null;
        waitCount = 0;
    }

    //--------------------------------------

    /**
     * 发送通知
     */
    private void broadcastAction(final String action) {
        // Plain broadcast carrying only the action, no extras.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastActionWithData(final String action, String data) {
        final Intent intent = new Intent(action);
        // Null or empty data means no broadcast at all, not a broadcast without an extra.
        if (TextUtils.isEmpty(data)) return;
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    private void broadcastWifiList(final String action, List<BLEWifiInfo> wifiInfoList) {
        final Intent intent = new Intent(action);
        // A null list sends nothing while an empty one is still broadcast; the list travels as
        // Serializable, so receivers read it with getSerializableExtra.
        if (wifiInfoList == null) return;
        intent.putExtra(EXTRA_DATA, (Serializable) wifiInfoList);
        sendBroadcast(intent);
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Each device is handled once per scan; contains relies on BluetoothDevice equality,
            // which compares addresses.
            if (scannedDevices == null || scannedDevices.contains(device)) return;
            scannedDevices.add(device);
            if (logEnabled)
                Log.i(TAG, "onLeScan>>>bleMac: " + bleAddress + ", getAddress: " + device.getAddress());
            // On a match the scan is stopped and a connection started by address.
            if (bleAddress.equals(device.getAddress())) {
                stopScanLeDevice();
                connectLeDevice(bleAddress);
            }
        }
    };

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device The destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through device.
     */
    public boolean connectLeDevice(BluetoothDevice device) {
        if (device == null) {
            //Device not found.  Unable to connect.找不到设备。无法建立连接
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Any earlier GATT is closed first, so the service holds one client at a time.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.自动设备连接为否
        if (Build.VERSION.SDK_INT >= 23) {
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, gattCallback);
        }
        // Re-arms reconnectGatt for this new connection.
        reconnecting = false;
        //尝试创建新的连接
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    private void enableCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || gatt == null) {
            //BluetoothAdapter not initialized未初始化的蓝牙适配器
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Turns on local delivery of notifications, then writes ENABLE_NOTIFICATION_VALUE to every
        // descriptor of the characteristic; the enabled flag only affects the first step.
        gatt.setCharacteristicNotification(characteristic, enabled);
        L.i(TAG, "setCharacteristicNotification");
        for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
            dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(dp);
        }
    }

    /**
     * Lets in-process clients reach this service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * handleReceivedData treats a null result from this as a data error.
     */
    private LinkPackage parseLinkPackage(byte[] oriData) {
        BLELinkedBuff linkedBuff = new BLELinkedBuff();
        return linkedBuff.unPackLinkData(oriData);
    }

    /**
     * An interrupt ends only the current pause; it is caught and printed, and the caller carries
     * on.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
