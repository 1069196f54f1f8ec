package io.zendavel.joylite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.model.MyCamera;
import com.peltanix.ui.activity.Screens;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.fragment.DeviceListFragment;
import com.peltanix.ui.fragment.ManageFragment;
import com.peltanix.ui.fragment.SetFragment;
import com.peltanix.utils.Constants;
import com.tutk.IOTC.SimulatedCamera;

import standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static io.zendavel.joylite.TestApp.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** First start: the cloud area is asked, stored as CLOUD_EVN, the log upload is sent and the main screen opens; the cloud is then reached on the chosen area's host. */
    @Test
    public void firstStartStoresTheCloudAreaAndOpensTheMainScreen() throws Exception {
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rb_cloud_china).performClick();
        dialog.findViewById(R.id.btn_alert_positive).performClick();
        TestApp.idle(100);

        SharedPreferences prefs = context().getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt(Constants.CLOUD_EVN, 0));
        assertFalse(prefs.getBoolean(Constants.FIRST_START, true));
        assertEquals("android.intent.log.upload", shadowOf((android.app.Application) context()).getBroadcastIntents().get(0).getAction());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(YsxMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Robolectric.buildActivity(YsxMainActivity.class, next).setup();
        int chinaRequests = StandInServer.chinaCloudRequestCount();
        Screens.cloudLogin();
        assertEquals(chinaRequests + 2, StandInServer.chinaCloudRequestCount());
    }

    /** A later start asks nothing and opens the main screen after the splash delay. */
    @Test
    public void laterStartOpensTheMainScreenAfterTheDelay() throws Exception {
        context().getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.FIRST_START, false).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestApp.idle(1300);
        assertEquals(YsxMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** A stored camera is listed with its name and comes online from the simulated camera. */
    @Test
    public void storedCameraIsListedAndComesOnline() throws Exception {
        SimulatedCamera.get(TestApp.PTZ).factoryReset();
        new DeviceInfoDao(context()).add(new MyCamera("Porch", TestApp.PTZ, true, "admin"));
        final YsxMainActivity main = openMain();
        final ListView list = (ListView) main.findViewById(R.id.lv_device);
        TestApp.until("row shows online", new TestApp.Check() {
            @Override
            public boolean ok() {
                View row = list.getChildAt(0);
                return row != null && context().getString(R.string.list_online)
                        .equals(((TextView) row.findViewById(R.id.txt_line_state)).getText().toString());
            }
        });
        assertEquals("Porch", ((TextView) list.getChildAt(0).findViewById(R.id.txt_cam_name)).getText().toString());
    }

    /** The three tabs show their fragments; Back twice leaves the main screen. */
    @Test
    public void tabsSwitchFragmentsAndBackTwiceExits() throws Exception {
        YsxMainActivity main = openMain();
        assertShown(main, DeviceListFragment.class);
        clickTab(main, R.id.txt_manage);
        assertShown(main, ManageFragment.class);
        clickTab(main, R.id.txt_set);
        assertShown(main, SetFragment.class);
        clickTab(main, R.id.txt_main);
        assertShown(main, DeviceListFragment.class);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    private static YsxMainActivity openMain() throws Exception {
        StandInServer.start();
        context().getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.FIRST_START, false).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.idle(1300);
        Intent next = shadowOf(splash).getNextStartedActivity();
        YsxMainActivity main = Robolectric.buildActivity(YsxMainActivity.class, next).setup().get();
        TestApp.idle(200);
        return main;
    }

    private static void clickTab(YsxMainActivity main, int id) throws Exception {
        TestApp.idle(600);
        main.findViewById(id).performClick();
        TestApp.idle(100);
    }

    private static void assertShown(YsxMainActivity main, Class<? extends Fragment> type) {
        int shown = 0;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown++;
                assertEquals(type, fragment.getClass());
            }
        }
        assertEquals(1, shown);
    }
}
