package com.peltanix.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAttribute;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.MessageManager;
import com.peltanix.ui.activity.cloud.CloudLoginActivity;
import com.tutk.IOTC.SimulatedCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cn.jpush.android.api.JPushInterface;
import io.zendavel.joylite.MainScreen;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event messages: pushes stored on the phone light the device list's message button; the button → the camera
 * list → MessageActivity lists the camera's messages (or its cloud events when the account holds the camera);
 * a message opens the SD recording at its time (MessageRecordActivity) or the cloud event
 * (MessageCloudRecordActivity); messages are selected and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;
    private static int accounts;

    private TimeZone phoneZone;
    private long yesterday;
    private String held;

    @Before
    public void setUp() throws Exception {
        phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        TestApp.startWith(TestApp.PTZ, TestApp.FIX);
        yesterday = System.currentTimeMillis() / DAY * DAY - DAY;
        SimulatedCamera camera = SimulatedCamera.get(TestApp.PTZ);
        camera.clearRecords();
        camera.addRecord((yesterday + 14 * HOUR) / 1000, 20);
    }

    @After
    public void tearDown() throws Exception {
        if (held != null) {
            // The stand-in cloud lives as long as the test process: the camera leaves the account again.
            final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
            new CloudDeviceManager(TestApp.context(), new CloudServiceResponseDelegate() {
                @Override
                public void onResponse(int type, int code, String message) {
                    codes.add(code);
                }
            }).removeCloudDevice(held);
            TestApp.take(codes, "camera out of the account");
        }
        new CloudLoginRegister(TestApp.context()).exitLogin();
        TestApp.stop();
        TimeZone.setDefault(phoneZone);
    }

    private static String date(long ms) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(ms));
    }

    /** A push as the push service hands it to the app. */
    private static void push(String uid, String alert, int type, long timeSec) throws Exception {
        JSONObject extras = new JSONObject().put("uid", uid).put("alert", alert).put("event_type", String.valueOf(type))
                .put("event_time", timeSec);
        TestApp.context().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(TestApp.context().getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extras.toString()));
        TestApp.idle(50);
    }

    /** The device list's message button, then the camera at position in the camera list. */
    private static Intent openMessagesOf(YsxMainActivity main, int position) throws Exception {
        Intent select = MainScreen.tapOpens(main, main.findViewById(R.id.ly_cam_message));
        SelectMessageCameraActivity cameras = Robolectric.buildActivity(SelectMessageCameraActivity.class, select).setup().get();
        ListView list = (ListView) cameras.findViewById(R.id.lv_cam_select);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        Intent next = shadowOf(cameras).getNextStartedActivity();
        assertTrue(next != null);
        return next;
    }

    private static ListView messages(Activity screen) {
        return (ListView) screen.findViewById(R.id.lv_event_message);
    }

    private static String rowTime(Activity screen, int position) {
        ListView list = messages(screen);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_message_time)).getText().toString();
    }

    private static void untilNoProgress() throws Exception {
        TestApp.until("no progress dialog", new TestApp.Check() {
            @Override
            public boolean ok() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog == null || !dialog.isShowing();
            }
        });
    }

    @Test
    public void aPushLightsTheMessageButtonAndIsListedForItsCamera() throws Exception {
        YsxMainActivity main = MainScreen.open();
        View button = main.findViewById(R.id.img_cam_message);
        assertFalse(button.isSelected());

        push(TestApp.PTZ, "Motion", 1, (yesterday + 14 * HOUR + 5 * 60000L + 30000L) / 1000);
        assertTrue(button.isSelected());

        Intent intent = openMessagesOf(main, 0);
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        assertEquals(1, messages(screen).getAdapter().getCount());
        assertEquals(date(yesterday) + " 14:05:30", rowTime(screen, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_message).getVisibility());

        // Another push for the camera while the list is open joins it, newest first.
        push(TestApp.PTZ, "Motion", 1, (yesterday + 14 * HOUR + 9 * 60000L) / 1000);
        assertEquals(2, messages(screen).getAdapter().getCount());
        assertEquals(date(yesterday) + " 14:09:00", rowTime(screen, 0));
    }

    @Test
    public void aMessageOpensTheCardRecordingAtItsTime() throws Exception {
        push(TestApp.PTZ, "Motion", 1, (yesterday + 14 * HOUR + 5 * 60000L + 30000L) / 1000);
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class, openMessagesOf(MainScreen.open(), 0)).setup().get();
        // The camera's card recordings around the messages are looked up first.
        untilNoProgress();

        ListView rows = messages(list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageRecordActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded minute that holds the event.
        assertEquals(yesterday + 14 * HOUR + 5 * 60000L, intent.getLongExtra("clickItemTimestamp", 0));

        final MessageRecordActivity player = Robolectric.buildActivity(MessageRecordActivity.class, intent).setup().get();
        TestApp.until("playing", new TestApp.Check() {
            @Override
            public boolean ok() {
                return player.findViewById(R.id.img_ctrl_record_play).isSelected()
                        && player.findViewById(R.id.pb_wait_video).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void aMessageWithoutRecordingOrCardSaysSo() throws Exception {
        push(TestApp.PTZ, "Low battery", 214, (yesterday + 14 * HOUR + 60000L) / 1000);
        push(TestApp.PTZ, "Motion", 1, (yesterday + 20 * HOUR) / 1000);
        SimulatedCamera.get(TestApp.PTZ).setSdCard(false);
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class, openMessagesOf(MainScreen.open(), 0)).setup().get();
        untilNoProgress();
        ListView rows = messages(list);

        // A low-battery message has no recording.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertEquals(list.getString(R.string.list_message_no_recodervoider), ShadowToast.getTextOfLatestToast());

        // Opening is allowed once a second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(list.getString(R.string.list_insert_sd_card), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void selectedMessagesAreDeletedAndDeletingTheLastEmptiesTheList() throws Exception {
        push(TestApp.PTZ, "Motion", 1, (yesterday + 14 * HOUR + 60000L) / 1000);
        push(TestApp.PTZ, "Motion", 1, (yesterday + 14 * HOUR + 2 * 60000L) / 1000);
        final MessageActivity list = Robolectric.buildActivity(MessageActivity.class, openMessagesOf(MainScreen.open(), 0)).setup().get();
        untilNoProgress();
        ListView rows = messages(list);

        MainScreen.tap(list.findViewById(R.id.edit_message));
        assertEquals(View.VISIBLE, list.findViewById(R.id.delete_layout).getVisibility());
        assertFalse(list.findViewById(R.id.img_delete_select).isEnabled());
        // The newest is chosen, then its delete is called off; the older one is deleted instead.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        MainScreen.tap(list.findViewById(R.id.img_delete_select));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_negative).performClick();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        deleteSelected(list);
        untilDeleted(list);
        assertEquals(1, messages(list).getAdapter().getCount());
        assertEquals(date(yesterday) + " 14:02:00", rowTime(list, 0));
        assertEquals(1, new MessageManager(list).queryMessagesByUid(TestApp.PTZ).size());

        // The last one, through select-all.
        MainScreen.tap(list.findViewById(R.id.edit_message));
        MainScreen.tap(list.findViewById(R.id.img_select_all));
        deleteSelected(list);
        untilDeleted(list);
        assertEquals(0, messages(list).getAdapter().getCount());
        assertEquals(0, new MessageManager(list).queryMessagesByUid(TestApp.PTZ).size());
        assertEquals(View.GONE, list.findViewById(R.id.edit_message).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.txt_list_hint).getVisibility());
        assertEquals(list.getString(R.string.list_has_no_message), ((TextView) list.findViewById(R.id.txt_list_hint)).getText().toString());
    }

    /** The delete ends by leaving select mode. */
    private static void untilDeleted(final Activity list) throws Exception {
        TestApp.until("deleted", new TestApp.Check() {
            @Override
            public boolean ok() {
                return list.findViewById(R.id.delete_layout).getVisibility() == View.GONE;
            }
        });
    }

    private static void deleteSelected(Activity list) {
        MainScreen.tap(list.findViewById(R.id.img_delete_select));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_alert_positive).performClick();
    }

    /**
     * Signs in to a new account on the stand-in cloud and, with a uid, puts that camera in it, as the cloud screens
     * do (the stand-in keeps a camera in the first account that takes it).
     */
    private void signInHolding(String uid) throws Exception {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        CloudServiceResponseDelegate replies = new CloudServiceResponseDelegate() {
            @Override
            public void onResponse(int type, int code) {
                codes.add(code);
            }

            @Override
            public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
                codes.add(code);
            }
        };
        String email = "messages" + (++accounts) + "@example.com";
        CloudLoginRegister account = new CloudLoginRegister(TestApp.context(), replies);
        account.register(email, "secret123");
        assertEquals(201, (int) TestApp.take(codes, "registered"));
        account.login(email, "secret123");
        assertEquals(200, (int) TestApp.take(codes, "signed in"));
        if (uid == null) {
            return;
        }
        List<CloudDeviceAttribute> attrs = new ArrayList<CloudDeviceAttribute>();
        attrs.add(new CloudDeviceAttribute("Cam1", CloudDeviceInfo.DeviceType.main.getDeviceType(), "nordavik"));
        new CloudDeviceManager(TestApp.context(), replies)
                .addOrUpdateDevice(new CloudDeviceInfo(CloudDeviceInfo.DeviceType.main, uid, attrs, null));
        assertEquals(200, (int) TestApp.take(codes, "camera in the account"));
        held = uid;
    }

    @Test
    public void inTheAccountTheCameraListsItsCloudEventsWhichOpenAndDelete() throws Exception {
        signInHolding(TestApp.FIX);
        long today = (yesterday + DAY) / 1000;
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        StandInServer.addEvent(TestApp.FIX, today + 8 * 3600, 1, "Motion", null, video);
        StandInServer.addEvent(TestApp.FIX, today + 9 * 3600, 1, "Motion", null, video);
        final String third = StandInServer.addEvent(TestApp.FIX, today + 10 * 3600, 1, "Motion", null, video);
        // Yesterday's event is not today's.
        StandInServer.addEvent(TestApp.FIX, today - 3600, 1, "Motion", null, video);

        final MessageActivity list = Robolectric.buildActivity(MessageActivity.class, openMessagesOf(MainScreen.open(), 1)).setup().get();
        TestApp.until("today's cloud events", new TestApp.Check() {
            @Override
            public boolean ok() {
                return messages(list).getAdapter() != null && messages(list).getAdapter().getCount() == 3;
            }
        });

        // One opens in the cloud event screen; deleted there, it leaves the list.
        ListView rows = messages(list);
        int position = -1;
        for (int i = 0; i < 3; i++) {
            if (rowTime(list, i).endsWith(" 10:00:00")) {
                position = i;
            }
        }
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(MessageCloudRecordActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(third, open.getStringExtra("EVENT_ID"));
        assertEquals(String.valueOf(today + 10 * 3600), open.getStringExtra("TIME"));
        final MessageCloudRecordActivity event = Robolectric.buildActivity(MessageCloudRecordActivity.class, open).setup().get();
        TestApp.idle(200);
        MainScreen.tap(event.findViewById(R.id.text_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        TestApp.until("deleted in the cloud", new TestApp.Check() {
            @Override
            public boolean ok() {
                return event.isFinishing();
            }
        });
        shadowOf(list).receiveResult(open, shadowOf(event).getResultCode(), shadowOf(event).getResultIntent());
        assertEquals(2, messages(list).getAdapter().getCount());

        // The others are selected and deleted in the cloud from the list.
        MainScreen.tap(list.findViewById(R.id.edit_message));
        MainScreen.tap(list.findViewById(R.id.img_select_all));
        deleteSelected(list);
        TestApp.until("deleted from the list", new TestApp.Check() {
            @Override
            public boolean ok() {
                return messages(list).getAdapter().getCount() == 0;
            }
        });
        MessageActivity again = Robolectric.buildActivity(MessageActivity.class, list.getIntent()).setup().get();
        TestApp.idle(1500);
        assertEquals(null, messages(again).getAdapter());
    }

    @Test
    public void signedInWithoutANetworkTheCameraListsItsPhoneMessages() throws Exception {
        signInHolding(null);
        push(TestApp.PTZ, "Motion", 1, (yesterday + 14 * HOUR + 5 * 60000L + 30000L) / 1000);
        Intent intent = openMessagesOf(MainScreen.open(), 0);
        ConnectivityManager network = (ConnectivityManager) TestApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        assertEquals(1, messages(list).getAdapter().getCount());
        assertEquals(date(yesterday) + " 14:05:30", rowTime(list, 0));
    }

    @Test
    public void anExpiredSignInLeadsToTheLoginScreen() throws Exception {
        signInHolding(null);
        StandInServer.expireTokens();
        final MessageActivity list = Robolectric.buildActivity(MessageActivity.class, openMessagesOf(MainScreen.open(), 0)).setup().get();
        TestApp.until("sent to log in", new TestApp.Check() {
            @Override
            public boolean ok() {
                return list.isFinishing();
            }
        });
        assertEquals(CloudLoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new CloudLoginRegister(TestApp.context()).checkBeforeLogin());
    }
}
