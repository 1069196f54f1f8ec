package com.peltanix.ui.activity;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavik.Library.model.DevBasicInfo;
import com.peltanix.utils.Util;
import com.tutk.IOTC.AVIOCTRLDEFs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.fromDeviceList;
import static com.peltanix.ui.activity.Screens.inWindows;
import static com.peltanix.ui.activity.Screens.mainScreen;
import static com.peltanix.ui.activity.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's network settings: its Wi-Fi information, and switching it to another network it can see. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static SetNetworkActivity network() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        final SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        TestApp.until("network module", new TestApp.Check() {
            @Override
            public boolean ok() {
                return hub.findViewById(R.id.ly_network_set).getVisibility() == View.VISIBLE;
            }
        });
        click(hub.findViewById(R.id.ly_network_set));
        return open(hub, SetNetworkActivity.class);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsTheCameraWifi() throws Exception {
        SetNetworkActivity network = network();
        click(network.findViewById(R.id.ly_network_info));
        NetworkInfoActivity info = open(network, NetworkInfoActivity.class);
        showsCameraNetwork(info);
        View screen = info.getWindow().getDecorView();
        assertEquals("192.168.1.100", text(screen, R.id.text_network_ip));
        assertTrue(text(screen, R.id.text_network_mac).matches("02:4a:4c:[0-9a-f:]{8}"));
    }

    @Test
    public void changeShowsTheNetworkTheCameraIsOn() throws Exception {
        SetNetworkActivity network = network();
        click(network.findViewById(R.id.ly_network_change));
        showsCameraNetwork(open(network, NetworkChangeActivity.class));
    }

    /** Waits until the screen's SSID row names the network the camera is on. */
    private static void showsCameraNetwork(final Activity screen) throws Exception {
        TestApp.until("the camera's network in the SSID row", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(screen.getWindow().getDecorView(), R.id.text_network_ssid).equals("JoyHome");
            }
        });
    }

    /** Opens the camera's Wi-Fi list and picks the network with this name. */
    private static void pick(NetworkChangeActivity change, String ssid) throws Exception {
        click(change.findViewById(R.id.text_network_ssid));
        TestApp.idle(300);
        ListView list = (ListView) inWindows(R.id.pop_wifi_list);
        ListAdapter networks = list.getAdapter();
        for (int i = 0; i < networks.getCount(); i++) {
            if (Util.byteToString(((AVIOCTRLDEFs.SWifiAp) networks.getItem(i)).ssid).equals(ssid)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(ssid + " not in the list");
    }

    @Test
    public void changeListsTheNetworksTheCameraSees() throws Exception {
        SetNetworkActivity network = network();
        click(network.findViewById(R.id.ly_network_change));
        NetworkChangeActivity change = open(network, NetworkChangeActivity.class);
        click(change.findViewById(R.id.text_network_ssid));
        TestApp.idle(300);
        ListView list = (ListView) inWindows(R.id.pop_wifi_list);
        // strongest first; the network it is on is not offered
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("JoyOffice", ((TextView) first.findViewById(R.id.text_network_ssid)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("JoyGuest", ((TextView) second.findViewById(R.id.text_network_ssid)).getText().toString());
    }

    private static void switchTo(final NetworkChangeActivity change, String ssid, String password) throws Exception {
        pick(change, ssid);
        assertEquals(View.VISIBLE, change.findViewById(R.id.ly_password).getVisibility());
        ((EditText) change.findViewById(R.id.edit_network_pwd)).setText(password);
        click(change.findViewById(R.id.btn_wifi_sure));
        assertEquals(View.VISIBLE, change.findViewById(R.id.ly_wait_network_connect).getVisibility());
        TestApp.idle(300);
        // the camera leaves its network; the app reconnects after 20 s and asks for the result every 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        TestApp.until("camera back", new TestApp.Check() {
            @Override
            public boolean ok() {
                return com.nordavik.Library.manager.DeviceManager.getDeviceManager()
                        .getDeviceByUidFromList(TestApp.PTZ).isOnLine();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestApp.until("switch result", new TestApp.Check() {
            @Override
            public boolean ok() {
                return change.isFinishing();
            }
        });
    }

    @Test
    public void changeSwitchesTheCameraToAnotherNetwork() throws Exception {
        SetNetworkActivity network = network();
        click(network.findViewById(R.id.ly_network_change));
        NetworkChangeActivity change = open(network, NetworkChangeActivity.class);
        switchTo(change, "JoyOffice", "office2024");
        assertEquals(change.getString(R.string.setting_network_change_success), Screens.toast());
        DevBasicInfo camera = Screens.ask(TestApp.PTZ, 24, 24);
        assertEquals("JoyOffice", Util.byteToString(camera.devWiFiInfo.getDevSsid()));
    }

    @Test
    public void aWrongPasswordLeavesTheCameraOnItsNetwork() throws Exception {
        SetNetworkActivity network = network();
        click(network.findViewById(R.id.ly_network_change));
        NetworkChangeActivity change = open(network, NetworkChangeActivity.class);
        switchTo(change, "JoyOffice", "not-the-password");
        assertEquals(change.getString(R.string.setting_network_change_failed), Screens.toast());
        DevBasicInfo camera = Screens.ask(TestApp.PTZ, 24, 24);
        assertEquals("JoyHome", Util.byteToString(camera.devWiFiInfo.getDevSsid()));
    }

    @Test
    public void passwordsShorterThanEightBytesAreNotSent() throws Exception {
        SetNetworkActivity network = network();
        click(network.findViewById(R.id.ly_network_change));
        NetworkChangeActivity change = open(network, NetworkChangeActivity.class);
        pick(change, "JoyOffice");
        ((EditText) change.findViewById(R.id.edit_network_pwd)).setText("short");
        click(change.findViewById(R.id.btn_wifi_sure));
        assertEquals(change.getString(R.string.setting_network_pwd_too_short), Screens.toast());
        assertEquals(View.GONE, change.findViewById(R.id.ly_wait_network_connect).getVisibility());
    }
}
