package io.zendavel.joylite;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.peltanix.ui.activity.YsxMainActivity;
import com.tutk.IOTC.SimulatedCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app as its main screen leaves it (stand-in server up, cameras stored and online through the
 * simulated cameras), and bounded waits that keep the main looper running while worker threads answer.
 */
public final class TestApp {

    public static final String PTZ = "JLSIMPTZ000000000001";
    public static final String FIX = "JLSIMFIX000000000002";
    public static final String BATTERY = "JLSIMBAT000000000003";
    public static final String M301 = "JLSIMM30100000000004";
    public static final String DUAL_LIGHT = "JLSIMDUL000000000005";

    public interface Check {
        boolean ok() throws Exception;
    }

    private TestApp() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the cameras (factory state, password "admin") and starts the device layer as the main screen does; waits until they are online. */
    public static DeviceManager startWith(String... uids) throws Exception {
        StandInServer.start();
        DeviceInfoDao dao = new DeviceInfoDao(context());
        int index = 0;
        for (String uid : uids) {
            SimulatedCamera.get(uid).factoryReset();
            MyCamera camera = new MyCamera("Cam" + (++index), uid, true, "admin");
            camera.setDeviceIndex(index);
            dao.add(camera);
        }
        final DeviceManager deviceManager = DeviceManager.initService(context());
        for (final String uid : uids) {
            until(uid + " online", new Check() {
                @Override
                public boolean ok() {
                    MyCamera camera = deviceManager.getDeviceByUidFromList(uid);
                    return camera != null && camera.getCameraStatus() == MyCamera.CAMERA_STATUS_ONLINE
                            && camera.getDeviceVendor() != null && !camera.getDeviceVendor().isEmpty()
                            && !camera.getDeviceVendor().equals("0");
                }
            });
        }
        return deviceManager;
    }

    /**
     * Taps the play button of the camera's row in the main screen's device list, as a user does once the device list
     * shows; returns the intent of the screen it opens (null when it opens none).
     */
    public static Intent play(String uid) throws Exception {
        // The main screen's tab click is dropped within 500 ms of boot time (BaseActivity's double-tap guard).
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        YsxMainActivity main = Robolectric.buildActivity(YsxMainActivity.class).setup().get();
        idle(200);
        ListView list = (ListView) main.findViewById(R.id.lv_device);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (uid.equals(((MyCamera) list.getAdapter().getItem(row)).getUID())) {
                list.getAdapter().getView(row, null, list).findViewById(R.id.img_live_video).performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        fail(uid + " is not in the device list");
        return null;
    }

    /** The phone on Wi-Fi, with the connectivity broadcast the system keeps sticky, which screens get on registering. */
    public static void wifiUp() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Releases what startWith and the screens started; call from @After. */
    public static void stop() {
        if (ControlManager.getControlManager() != null) {
            ControlManager.getControlManager().releaseManager();
        }
        if (DeviceManager.getDeviceManager() != null) {
            DeviceManager.getDeviceManager().release();
        }
    }

    /** Polls for up to 10 s, running the main looper in between. */
    public static void until(String what, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** Runs the main looper (and its delayed messages) for about this long. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    public static <T> T take(BlockingQueue<T> queue, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        T value;
        while ((value = queue.poll(10, TimeUnit.MILLISECONDS)) == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }
}
