package io.zendavel.joylite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.model.MyCamera;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.fragment.DeviceListFragment;
import com.peltanix.ui.fragment.ManageFragment;
import com.peltanix.ui.fragment.SetFragment;
import com.peltanix.utils.Constants;
import com.peltanix.utils.PathUtil;
import com.tutk.IOTC.SimulatedCamera;

import standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static io.zendavel.joylite.TestApp.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** First start: the cloud area is asked, stored as CLOUD_EVN, the log upload is sent and the main screen opens. */
    @Test
    public void firstStartStoresTheCloudAreaAndOpensTheMainScreen() throws Exception {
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
        assertEquals(YsxMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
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

    /** The local-media tab lists the snapshots and recordings named as PathUtil names them, and deletes one. */
    @Test
    public void localMediaTabListsFilesAndDeletesOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SimulatedCamera.get(TestApp.PTZ).factoryReset();
        new DeviceInfoDao(context()).add(new MyCamera("Porch", TestApp.PTZ, true, "admin"));
        File snapshot = write(PathUtil.getCapturePath(context(), TestApp.PTZ));
        String[] record = PathUtil.getRecordPath(context(), TestApp.PTZ);
        write(record[0]);
        write(record[1]);
        YsxMainActivity main = openMain();
        clickTab(main, R.id.txt_manage);
        final GridView grid = (GridView) main.findViewById(R.id.gv_event);
        TestApp.until("the two files listed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return grid.getAdapter().getCount() == 2;
            }
        });

        main.findViewById(R.id.txt_edit_event).performClick();
        TestApp.idle(600);
        int snapshotRow = snapshot.getPath().equals(((com.peltanix.ui.bean.EventInfo) grid.getAdapter().getItem(0)).getmPath()) ? 0 : 1;
        grid.performItemClick(null, snapshotRow, snapshotRow);
        TestApp.idle(600);
        main.findViewById(R.id.img_delete_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        TestApp.idle(100);
        assertFalse(snapshot.exists());
        assertTrue(new File(record[0]).exists());
        assertEquals(1, grid.getAdapter().getCount());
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

    private static File write(String path) throws Exception {
        File file = new File(path);
        assertNotNull(file.getParentFile());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        return file;
    }
}
