package com.peltanix.ui.activity.battery;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.model.EventMsg;
import com.peltanix.ui.activity.MessageRecordActivity;
import com.peltanix.ui.activity.SelectMessageCameraActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.utils.BatteryUtil;
import com.tutk.IOTC.SimulatedCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import cn.jpush.android.api.JPushInterface;
import io.zendavel.joylite.MainScreen;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages of one battery camera of a base station: the camera list asks which battery camera, then
 * MessageForTxActivity lists the messages of that channel, and one opens the card recording at its time.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageForTxActivityTest {

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    private TimeZone phoneZone;

    @Before
    public void setUp() throws Exception {
        phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        TestApp.startWith(TestApp.BATTERY);
        List<BatteryLocalInfo> list = new ArrayList<BatteryLocalInfo>();
        for (int channel = 1; channel <= 2; channel++) {
            BatteryLocalInfo tx = new BatteryLocalInfo();
            tx.setUid(TestApp.BATTERY);
            tx.setChannel(channel);
            tx.setDevName("TX" + channel);
            list.add(tx);
        }
        BatteryUtil.storeBatteryList(TestApp.context(), TestApp.BATTERY, list);
    }

    @After
    public void tearDown() {
        TestApp.stop();
        TimeZone.setDefault(phoneZone);
    }

    private static void push(String alert, long timeMs) throws Exception {
        JSONObject extras = new JSONObject().put("uid", TestApp.BATTERY).put("alert", alert).put("event_type", "213")
                .put("battery_event_time", timeMs / 1000);
        TestApp.context().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(TestApp.context().getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extras.toString()));
        TestApp.idle(50);
    }

    @Test
    public void listsTheChosenBatteryCamerasMessagesAndPlaysOne() throws Exception {
        long yesterday = System.currentTimeMillis() / DAY * DAY - DAY;
        SimulatedCamera camera = SimulatedCamera.get(TestApp.BATTERY);
        camera.clearRecords();
        camera.addRecord((yesterday + 11 * HOUR) / 1000, 10);
        long ring = yesterday + 11 * HOUR + 3 * 60000L + 15000L;
        push("CH2 visitor", ring);
        push("CH1 visitor", ring + 60000L);

        YsxMainActivity main = MainScreen.open();
        Intent select = MainScreen.tapOpens(main, main.findViewById(R.id.ly_cam_message));
        SelectMessageCameraActivity cameras = Robolectric.buildActivity(SelectMessageCameraActivity.class, select).setup().get();
        ListView list = (ListView) cameras.findViewById(R.id.lv_cam_select);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The second battery camera, then confirm.
        ListView txs = (ListView) MainScreen.inWindows(R.id.list_select_tx);
        MainScreen.tap(txs.getAdapter().getView(1, null, txs).findViewById(R.id.ly_select_tx));
        Intent intent = MainScreen.tapOpens(cameras, MainScreen.inWindows(R.id.btn_select_sure));
        assertEquals(MessageForTxActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("battery_cam_channel", 0));

        MessageForTxActivity screen = Robolectric.buildActivity(MessageForTxActivity.class, intent).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.lv_event_message);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("TX2", ((TextView) row.findViewById(R.id.txt_device_name)).getText().toString());
        assertEquals(screen.getString(R.string.list_has_visitor), ((TextView) row.findViewById(R.id.txt_message_type)).getText().toString());

        rows.performItemClick(row, 0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessageRecordActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(ring / 1000 * 1000, play.getLongExtra("clickItemTimestamp", 0));
        final MessageRecordActivity player = Robolectric.buildActivity(MessageRecordActivity.class, play).setup().get();
        TestApp.until("playing", new TestApp.Check() {
            @Override
            public boolean ok() {
                return player.findViewById(R.id.img_ctrl_record_play).isSelected()
                        && player.findViewById(R.id.pb_wait_video).getVisibility() == View.GONE;
            }
        });

        // The channel's message is deleted; the other channel's stays on the phone.
        MainScreen.tap(screen.findViewById(R.id.edit_message));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        MainScreen.tap(screen.findViewById(R.id.img_delete_select));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        final MessageForTxActivity messages = screen;
        TestApp.until("deleted", new TestApp.Check() {
            @Override
            public boolean ok() {
                return messages.findViewById(R.id.delete_layout).getVisibility() == View.GONE;
            }
        });
        assertEquals(0, rows.getAdapter().getCount());
        List<EventMsg> left = new MessageManager(screen).queryMessagesByUid(TestApp.BATTERY);
        assertEquals(1, left.size());
        assertEquals("CH1 visitor", left.get(0).getmEventMessage());
    }
}
