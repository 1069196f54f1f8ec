package com.nordavik.Library.ble.service;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordavik.Library.ble.model.BLEWifiInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.zendavel.joylite.TestApp;
import standin.BleCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BLE provisioning as a host screen would drive the service (nothing in the app binds it): scan for the camera's
 * address, connect, discover its service and enable notifications, then get UID, Wi-Fi list and send Wi-Fi, each
 * answered by the stand-in camera's GATT side and reported in the service's global broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    private static final String MAC = "A4:C1:38:00:11:22";
    private static final String UID = "JLSIMBLE000000000005";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<Intent>();
    private BluetoothLeService service;
    private BleCamera camera;

    @After
    public void release() {
        if (service != null) {
            service.releaseService();
        }
        if (camera != null) {
            camera.close();
        }
    }

    @Test
    public void provisionsTheCameraOverGatt() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(BluetoothLeService.ACTION_GATT_CONNECTED, BluetoothLeService.ACTION_GATT_DISCONNECTED,
                BluetoothLeService.ACTION_BLE_READY, BluetoothLeService.ACTION_GET_UID_SUCCESS,
                BluetoothLeService.ACTION_GET_WIFI_LIST_SUCCESS, BluetoothLeService.ACTION_SEND_WIFI_SUCCESS,
                BluetoothLeService.ACTION_DATA_ERROR)) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeService created = Robolectric.buildService(BluetoothLeService.class).create().get();
        service = ((BluetoothLeService.LocalBinder) created.onBind(new Intent(app, BluetoothLeService.class))).getService();
        assertTrue(service.initialize());

        service.reconnectBleDevice(MAC);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(adapter.getRemoteDevice("A4:C1:38:00:99:99"), -70, new byte[0]);
            scan.onLeScan(device, -50, new byte[0]);
        }
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt radio = shadowOf(gatt);
        camera = new BleCamera(UID, "HomeNet", "Lab 5G");
        radio.addDiscoverableService(camera.gattService());
        radio.setGattCallback(camera.attach(gatt, radio.getGattCallback()));
        radio.notifyConnection(MAC);
        assertEquals(BluetoothLeService.ACTION_GATT_CONNECTED, next().getAction());
        assertEquals(BluetoothLeService.ACTION_BLE_READY, next().getAction());

        service.getUidFromDevice();
        Intent uid = next();
        assertEquals(BluetoothLeService.ACTION_GET_UID_SUCCESS, uid.getAction());
        assertEquals(UID, uid.getStringExtra(BluetoothLeService.EXTRA_DATA));

        service.getWiFiListFromDevice();
        Intent list = next();
        assertEquals(BluetoothLeService.ACTION_GET_WIFI_LIST_SUCCESS, list.getAction());
        List<String> ssids = new ArrayList<String>();
        for (Object info : (List<?>) list.getSerializableExtra(BluetoothLeService.EXTRA_DATA)) {
            ssids.add(((BLEWifiInfo) info).getSsid());
        }
        assertEquals(Arrays.asList("HomeNet", "Lab 5G"), ssids);

        service.sendWifiInfoToDevice("HomeNet", "secret123", 3);
        assertEquals(BluetoothLeService.ACTION_SEND_WIFI_SUCCESS, next().getAction());
        assertEquals("HomeNet", camera.joinedSsid());
        assertEquals("secret123", camera.joinedPassword());
        assertEquals(3, camera.joinedSecurity());

        radio.notifyDisconnection(MAC);
        assertEquals(BluetoothLeService.ACTION_GATT_DISCONNECTED, next().getAction());
        assertTrue(radio.isClosed());
    }

    private Intent next() throws Exception {
        return TestApp.take(broadcasts, "a BLE broadcast");
    }
}
