package com.peltanix.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.zendavel.joylite.TestApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test steps of the add-camera screens: the user's taps, the screens they open, and the phone's network as the
 * user changes it.
 */
public final class AddCameraSteps {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens the screen an intent names, as the app starts it. */
    public Activity open(Intent intent) throws Exception {
        return controller(intent).get();
    }

    public ActivityController<? extends Activity> controller(Intent intent) throws Exception {
        // A screen's own first click (the main screen opens its first tab so) needs the clock past the 500 ms of
        // BaseActivity, as on a phone that has been up a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        TestApp.idle(50);
        return controller;
    }

    /** Closes every screen opened here; call from @After. */
    public void closeAll() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
    }

    /** Screens drop a click within 500 ms of the last one (BaseActivity), counted on the clock the looper runs. */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    /** The screen the activity starts next (waits for a start from a worker thread). */
    public static Intent next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        TestApp.until("the screen after " + from.getClass().getSimpleName(), new TestApp.Check() {
            @Override
            public boolean ok() {
                return (started[0] = shadowOf(from).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }

    /** Points the camera's hotspot address (joylite.camera.ap.host/port) at a free port of this machine. */
    public static void hotspotOnThisMachine() throws IOException {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("joylite.camera.ap.host", "127.0.0.1");
        System.setProperty("joylite.camera.ap.port", String.valueOf(probe.getLocalPort()));
        probe.close();
    }

    public static void clearHotspot() {
        System.clearProperty("joylite.camera.ap.host");
        System.clearProperty("joylite.camera.ap.port");
    }

    /** The phone joins a Wi-Fi (the screens hear it through the connectivity broadcast). */
    public static void phoneOnWifi(String ssid) {
        WifiManager wifi = (WifiManager) TestApp.context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** The phone has lost its Wi-Fi and is on mobile data. */
    public static void phoneOnMobile() {
        network(ConnectivityManager.TYPE_MOBILE);
    }

    private static void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) TestApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        TestApp.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
