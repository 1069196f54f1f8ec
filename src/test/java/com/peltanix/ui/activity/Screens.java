package com.peltanix.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAttribute;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.model.MyCamera;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.zendavel.joylite.MainScreen;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the settings screens: the main screen's device list, the screens each screen starts, taps as a
 * user makes them (the app drops taps closer than 500 ms), popups, seek bar drags, and a camera's settings read back
 * through a new ControlManager.
 */
public final class Screens {

    private static int accounts;

    private Screens() {
    }

    /** The main screen with its device list, as the app shows it after the splash. */
    public static YsxMainActivity mainScreen() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        YsxMainActivity main = Robolectric.buildActivity(YsxMainActivity.class).setup().get();
        TestApp.idle(600);
        return main;
    }

    /** Taps a button of a device-list row and opens the screen it starts. */
    public static <T extends Activity> T fromDeviceList(YsxMainActivity main, int row, int buttonId, Class<T> type) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.lv_device);
        click(list.getChildAt(row).findViewById(buttonId));
        return open(main, type);
    }

    /** Opens the screen that from started last (it must be of this type). */
    public static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        TestApp.idle(300);
        return screen;
    }

    /** A user's tap: some time after the last one, then the click. */
    public static void click(View view) throws Exception {
        assertNotNull(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        TestApp.idle(50);
    }

    /** A drag of the seek bar's thumb to about this progress and a release. */
    public static void drag(SeekBar bar, int progress) throws Exception {
        int left = bar.getPaddingLeft();
        int span = bar.getWidth() - left - bar.getPaddingRight();
        float x = left + span * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle(50);
    }

    /** The view with this id in the popup (or other window) shown last. */
    public static View inWindows(int id) throws Exception {
        List<View> roots = MainScreen.windowRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        fail("no window shows view " + id);
        return null;
    }

    /** Registers a new cloud account and logs it in, as the cloud login screen leaves the app. */
    public static void cloudLogin() throws Exception {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        CloudLoginRegister account = new CloudLoginRegister(TestApp.context(), new CloudServiceResponseDelegate() {
            @Override
            public void onResponse(int type, int code) {
                codes.add(code);
            }
        });
        String email = "settings" + (++accounts) + "@example.com";
        account.register(email, "secret123");
        assertEquals(201, (int) TestApp.take(codes, "registration"));
        account.login(email, "secret123");
        assertEquals(200, (int) TestApp.take(codes, "login"));
    }

    /** Binds the camera to the logged-in cloud account, as adding it does. */
    public static void bindToCloud(String uid) throws Exception {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        List<CloudDeviceAttribute> attributes = new ArrayList<CloudDeviceAttribute>();
        attributes.add(new CloudDeviceAttribute("Cam", CloudDeviceInfo.DeviceType.main.getDeviceType(), "nordavik"));
        new CloudDeviceManager(TestApp.context(), new CloudServiceResponseDelegate() {
            @Override
            public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
                codes.add(code);
            }
        }).addOrUpdateDevice(new CloudDeviceInfo(CloudDeviceInfo.DeviceType.main, uid, attributes, null));
        assertEquals(200, (int) TestApp.take(codes, "cloud binding"));
    }

    /** The cameras bound to the logged-in cloud account. */
    public static List<String> cloudDevices() throws Exception {
        final BlockingQueue<List<CloudDeviceInfo>> replies = new LinkedBlockingQueue<List<CloudDeviceInfo>>();
        new CloudDeviceManager(TestApp.context(), new CloudServiceResponseDelegate() {
            @Override
            public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
                replies.add(devices);
            }
        }).getCloudDeviceList();
        List<String> uids = new ArrayList<String>();
        for (CloudDeviceInfo device : TestApp.take(replies, "cloud device list")) {
            uids.add(device.uid);
        }
        return uids;
    }

    /** Logs in to the camera as the share code's guest (as the receiving phone would); the MyCamera status it ends in. */
    public static int guestLogin(String uid, String code) throws Exception {
        final MyCamera guest = new MyCamera("Guest", uid, false, code);
        guest.startDevice(new MyCamera.ICamreaRespListen() {
            @Override
            public void receiveData(MyCamera camera, int msgId) {
            }
        });
        try {
            TestApp.until("guest login", new TestApp.Check() {
                @Override
                public boolean ok() {
                    return guest.getCameraStatus() == MyCamera.CAMERA_STATUS_ONLINE
                            || guest.getCameraStatus() == MyCamera.CAMERA_STATUS_PWD_ERR;
                }
            });
            return guest.getCameraStatus();
        } finally {
            guest.disConnectDev();
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Asks the camera through a new ControlManager, as a screen opening it would, and returns the settings once the
     * reply reported under replyFlag has arrived.
     */
    public static DevBasicInfo ask(String uid, int command, int replyFlag) throws Exception {
        return ask(uid, command, -1, replyFlag);
    }

    /** The same for one battery camera (slot) of a base station: command 0 with the slot asks its settings. */
    public static DevBasicInfo ask(String uid, int command, long slot, int replyFlag) throws Exception {
        final BlockingQueue<Integer> replies = new LinkedBlockingQueue<Integer>();
        ControlManager manager = new ControlManager(uid, TestApp.context());
        manager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int type, boolean result) {
                replies.add(type);
            }

            @Override
            public void setDevice(int type, boolean result, FuncFlagBean.FuncFlag flag) {
                replies.add(type);
            }
        });
        if (slot < 0) {
            manager.controlFunction(command);
        } else {
            manager.controlFunction(command, slot);
        }
        while (TestApp.take(replies, "reply " + replyFlag) != replyFlag) {
            continue;
        }
        DevBasicInfo info = manager.prepareDevice();
        manager.releaseManager();
        return info;
    }
}
