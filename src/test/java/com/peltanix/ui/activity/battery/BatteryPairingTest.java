package com.peltanix.ui.activity.battery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanix.ui.activity.AddCameraSteps;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.AddCameraSteps.click;
import static com.peltanix.ui.activity.AddCameraSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Battery base station pairing on the simulated base station JLSIMBAT000000000003, which has a
 * battery camera on channel 1: the list's add button, the pairing screen (command 29), the result screen where the
 * user names the new camera, and the list again.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryPairingTest {

    private final AddCameraSteps steps = new AddCameraSteps();

    @Before
    public void setUp() throws Exception {
        TestApp.startWith(TestApp.BATTERY);
    }

    @After
    public void tearDown() {
        steps.closeAll();
        SimulatedCamera.get(TestApp.BATTERY).factoryReset();
        TestApp.stop();
    }

    @Test
    public void pairingFromTheListAddsANamedCamera() throws Exception {
        Activity list = openBatteryList();
        click(list.findViewById(R.id.img_add_dev));
        Intent pairIntent = next(list);
        assertEquals(TestApp.BATTERY, pairIntent.getStringExtra("cam_uid"));

        Activity pair = steps.open(pairIntent);
        assertEquals(AddCamBatteryPairActivity.class, pair.getClass());
        click(pair.findViewById(R.id.btn_pair_next));
        Intent stateIntent = next(pair);
        assertTrue(stateIntent.getBooleanExtra("pair_result", false));
        assertEquals(2, stateIntent.getIntExtra("pair_channel", 0));

        Activity state = steps.open(stateIntent);
        assertEquals(state.getString(R.string.addcamera_take_name), text(state, R.id.text_add_result));
        click(state.findViewById(R.id.text_add_result));
        TestApp.idle(50);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.edit_content)).setText("Porch");
        click(nameDialog.findViewById(R.id.btn_positive));
        Activity listAgain = steps.open(next(state));
        assertEquals(BatteryListActivity.class, listAgain.getClass());
        final ListView rows = (ListView) listAgain.findViewById(R.id.list_battery_dev);
        TestApp.until("two cameras listed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return rows.getAdapter().getCount() - rows.getFooterViewsCount() == 2;
            }
        });
        TextView name = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.txt_cam_name);
        assertEquals("Porch", name.getText().toString());
    }

    @Test
    public void pairingFailsWhenTheBaseStationHasNoFreeChannel() throws Exception {
        Activity list = openBatteryList();
        SimulatedCamera station = SimulatedCamera.get(TestApp.BATTERY);
        for (int channel = 2; channel <= 4; channel++) {
            station.setPaired(channel, true);
        }
        click(list.findViewById(R.id.img_add_dev));
        Activity pair = steps.open(next(list));
        click(pair.findViewById(R.id.btn_pair_next));
        TestApp.idle(300);
        assertEquals(null, shadowOf(pair).getNextStartedActivity());
        // The base station refused; the screen gives up after its 20 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Intent stateIntent = next(pair);
        assertFalse(stateIntent.getBooleanExtra("pair_result", true));

        Activity state = steps.open(stateIntent);
        assertEquals(state.getString(R.string.addcamera_failwarning), text(state, R.id.text_add_result));
        assertEquals(View.VISIBLE, state.findViewById(R.id.btn_add_again).getVisibility());
        click(state.findViewById(R.id.text_add_result));
        PerfectPopupWindow guide = (PerfectPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(state.getString(R.string.addcamera_faileddesc_tx),
                ((TextView) guide.getContentView().findViewById(R.id.txt_description)).getText().toString());
        click(state.findViewById(R.id.btn_sure));
        assertEquals(YsxMainActivity.class.getName(), next(state).getComponent().getClassName());
    }

    @Test
    public void theLedScreenPairsAsSoonAsItOpens() throws Exception {
        Intent led = new Intent(TestApp.context(), AddCamBatteryPairLedActivity.class).putExtra("cam_uid", TestApp.BATTERY);
        Activity screen = steps.open(led);
        Intent stateIntent = next(screen);
        assertEquals(AddCamBatteryConnectStateActivity.class.getName(), stateIntent.getComponent().getClassName());
        assertTrue(stateIntent.getBooleanExtra("pair_result", false));
        assertEquals(2, stateIntent.getIntExtra("pair_channel", 0));
    }

    /** The main screen's device list opens the battery list from the live picture of the base station. */
    private Activity openBatteryList() throws Exception {
        Activity main = steps.open(new Intent(TestApp.context(), YsxMainActivity.class));
        final ListView devices = (ListView) main.findViewById(R.id.lv_device);
        TestApp.until("the device list", new TestApp.Check() {
            @Override
            public boolean ok() {
                return devices.getChildCount() > 0;
            }
        });
        click(devices.getChildAt(0).findViewById(R.id.img_live_video));
        Intent intent = next(main);
        assertEquals(BatteryListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = steps.open(intent);
        final View add = list.findViewById(R.id.img_add_dev);
        TestApp.until("the base station's list", new TestApp.Check() {
            @Override
            public boolean ok() {
                return add.getVisibility() == View.VISIBLE;
            }
        });
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
