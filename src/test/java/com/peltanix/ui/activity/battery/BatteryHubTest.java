package com.peltanix.ui.activity.battery;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanix.ui.activity.MediaActivity;
import com.peltanix.ui.activity.sdcard.SDCardEventActivity;
import com.peltanix.utils.Constants;
import com.tutk.TPNS.PushControl;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battery hub (BatteryListActivity) the device list opens for the simulated base station, whose battery
 * camera is on channel 1: the slot's battery, link and supply, arming, waking the slot into its live view, its
 * settings and SD events, and the base station going offline.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryHubTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private BatteryListActivity hub;
    private ActivityController<BatteryListActivity> hubController;

    @Before
    public void setUp() throws Exception {
        TestApp.startWith(TestApp.BATTERY);
        // The phone is on Wi-Fi: the main screen starts the push client a second after, whose context the hub's
        // toasts use.
        TestApp.wifiUp();
        Intent intent = TestApp.play(TestApp.BATTERY);
        TestApp.until("push started", new TestApp.Check() {
            @Override
            public boolean ok() {
                return PushControl.mContext != null;
            }
        });
        assertEquals(BatteryListActivity.class.getName(), intent.getComponent().getClassName());
        hubController = Robolectric.buildActivity(BatteryListActivity.class, intent).setup();
        opened.add(hubController);
        hub = hubController.get();
        TestApp.until("the base station's slots", new TestApp.Check() {
            @Override
            public boolean ok() {
                return rows() == 1;
            }
        });
        // The poll's timer started with the slots kept on the phone, none on a first visit, so its first round
        // came up empty; coming back to the hub (as from the slot's live view) polls the slots now kept at once.
        hubController.pause().stop().restart().resume();
        TestApp.until("the slot's state", new TestApp.Check() {
            @Override
            public boolean ok() {
                return rows() == 1 && "85%".equals(rowText(R.id.txt_battery_level));
            }
        });
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        SimulatedCamera.get(TestApp.BATTERY).factoryReset();
        TestApp.stop();
    }

    private ListView list() {
        return (ListView) hub.findViewById(R.id.list_battery_dev);
    }

    private int rows() {
        return list().getAdapter().getCount() - list().getFooterViewsCount();
    }

    private View row() {
        return list().getAdapter().getView(0, null, list());
    }

    private String rowText(int id) {
        return ((TextView) row().findViewById(id)).getText().toString();
    }

    private void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theSlotShowsItsBatteryLinkAndSupply() {
        assertEquals(text(R.string.list_online), rowText(R.id.txt_line_state));
        ImageView supply = (ImageView) row().findViewById(R.id.img_supply_type);
        assertEquals(R.drawable.icon_supply_battery, shadowOf(supply.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.img_add_dev).getVisibility());
    }

    @Test
    public void armingGoesToTheSlotAndBack() throws Exception {
        click(row().findViewById(R.id.ly_func_ctrl));
        assertEquals(View.VISIBLE, row().findViewById(R.id.ly_list_func).getVisibility());
        assertFalse(row().findViewById(R.id.ly_onekey_arming).isSelected());
        click(row().findViewById(R.id.ly_onekey_arming));
        TestApp.until("armed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return row().findViewById(R.id.ly_onekey_arming).isSelected();
            }
        });
        click(row().findViewById(R.id.ly_onekey_arming));
        TestApp.until("disarmed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return !row().findViewById(R.id.ly_onekey_arming).isSelected();
            }
        });
    }

    @Test
    public void theSlotWakesIntoItsLiveView() throws Exception {
        click(row().findViewById(R.id.fl_device));
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("battery_cam_channel", 0));
        assertEquals(85, intent.getIntExtra("BATTERY_LEVEL", 0));
        assertFalse(Constants.enableCall);
        hubController.pause().stop();

        ActivityController<MediaActivity> liveController = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        opened.add(liveController);
        final MediaActivity live = liveController.get();
        TestApp.until("the slot's frames", new TestApp.Check() {
            @Override
            public boolean ok() {
                return live.findViewById(R.id.pb_wait_video).getVisibility() == View.GONE;
            }
        });
        assertEquals(rowText(R.id.txt_cam_name), ((TextView) live.findViewById(R.id.txt_cam_name)).getText().toString());
        live.onBackPressed();
        liveController.pause().stop().destroy();
        assertTrue(Constants.enableCall);
    }

    @Test
    public void settingsAndSdEventsOpenForTheSlot() throws Exception {
        click(row().findViewById(R.id.ly_func_ctrl));
        click(row().findViewById(R.id.ly_cam_set));
        Intent settings = shadowOf(hub).getNextStartedActivity();
        assertEquals(SetCamTxActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(TestApp.BATTERY, settings.getStringExtra("cam_uid"));
        assertEquals(1, settings.getIntExtra("battery_cam_channel", 0));
        click(row().findViewById(R.id.ly_sd_playback));
        Intent events = shadowOf(hub).getNextStartedActivity();
        assertEquals(SDCardEventActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(1, events.getIntExtra("battery_cam_channel", 0));
    }

    @Test
    public void aBaseStationGoneOfflineShowsItsSlotsOffline() throws Exception {
        hubController.pause().stop();
        SimulatedCamera.get(TestApp.BATTERY).setOnline(false);
        TestApp.until("offline", new TestApp.Check() {
            @Override
            public boolean ok() {
                return !com.nordavik.Library.manager.DeviceManager.getDeviceManager()
                        .getDeviceByUidFromList(TestApp.BATTERY).isOnLine();
            }
        });
        // Back on the hub, the poll starts again at once and finds the base station offline.
        hubController.restart().resume();
        TestApp.until("slot offline", new TestApp.Check() {
            @Override
            public boolean ok() {
                return text(R.string.list_offline).equals(rowText(R.id.txt_line_state));
            }
        });
        click(row().findViewById(R.id.fl_device));
        assertEquals(null, shadowOf(hub).getNextStartedActivity());
        assertEquals(text(R.string.list_cant_live_for_offline), ShadowToast.getTextOfLatestToast());
    }
}
