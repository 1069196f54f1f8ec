package com.tutk.TPNS;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.model.EventMsg;
import com.peltanix.ui.activity.MediaActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.activity.battery.DoorBellActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.utils.BatteryUtil;
import com.peltanix.utils.Constants;
import com.tutk.TPNS.GooglePush.PushListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import io.zendavel.joylite.R;
import io.zendavel.joylite.SplashActivity;
import io.zendavel.joylite.TestApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as each SDK delivers them: GCM calls PushListenerService, JPush broadcasts to MyReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        TestApp.stop();
    }

    /** A motion event by GCM: stored, announced on the main screen's message icon, notified; the tap opens the splash. */
    @Test
    public void gcmMotionPushIsStoredAnnouncedAndNotified() throws Exception {
        app.getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE).edit().putBoolean(Constants.FIRST_START, false).commit();
        TestApp.startWith(TestApp.FIX);
        Constants.hasNewMessage = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        YsxMainActivity main = Robolectric.buildActivity(YsxMainActivity.class).setup().get();
        TestApp.idle(100);
        assertFalse(main.findViewById(R.id.img_cam_message).isSelected());

        Bundle data = new Bundle();
        data.putString("uid", TestApp.FIX);
        data.putString("alert", "Motion detected");
        data.putString("event_type", "1");
        data.putString("event_time", "1700000000");
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("sender", data);
        TestApp.idle(100);

        List<EventMsg> stored = new MessageManager(app).queryMessagesByUid(TestApp.FIX);
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).getmEventType());
        assertEquals("1700000000", stored.get(0).getmEventTime());
        assertTrue(main.findViewById(R.id.img_cam_message).isSelected());
        Notification notification = onlyNotification();
        assertEquals("Cam1 " + app.getString(R.string.list_motion_detection) + " ", text(notification));

        shadowOf(app).clearNextStartedActivities();
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, tapped).setup();
        TestApp.idle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(YsxMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A visitor (213) on battery channel 1 by JPush: the door-bell screen rings with the alert; the notification opens that channel's live view. */
    @Test
    public void jpushVisitorPushRingsTheDoorBellAndTheTapOpensTheLiveView() throws Exception {
        TestApp.startWith(TestApp.BATTERY);
        BatteryLocalInfo frontDoor = new BatteryLocalInfo();
        frontDoor.setChannel(1);
        frontDoor.setDevName("Front door");
        BatteryUtil.storeBatteryList(app, TestApp.BATTERY, Collections.singletonList(frontDoor));
        Constants.enableCall = true;
        shadowOf(app).clearNextStartedActivities();

        jpush("{\"uid\":\"" + TestApp.BATTERY + "\",\"alert\":\"CH1 visitor\",\"event_type\":\"213\",\"battery_event_time\":1700000100}");

        String alert = "Cam1 " + app.getString(R.string.list_has_visitor) + " Front door";
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(DoorBellActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(TestApp.BATTERY, ring.getStringExtra("cam_uid"));
        assertEquals(1, ring.getIntExtra("battery_cam_channel", 0));
        DoorBellActivity bell = Robolectric.buildActivity(DoorBellActivity.class, ring).setup().get();
        assertEquals(alert, ((TextView) bell.findViewById(R.id.text_door_bell)).getText().toString());
        EventMsg stored = new MessageManager(app).queryMessagesByUid(TestApp.BATTERY).get(0);
        assertEquals(213, stored.getmEventType());
        assertEquals("1700000100", stored.getmEventTime());

        Notification notification = onlyNotification();
        assertEquals(alert, text(notification));
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(TestApp.BATTERY, tapped.getStringExtra("cam_uid"));
        assertEquals(1, tapped.getIntExtra("battery_cam_channel", 0));
    }

    /** A low-battery event (214) says so; a push for a camera not in the list is dropped and unmapped on the push server. */
    @Test
    public void lowBatteryIsNotifiedAndAPushForAnUnknownCameraUnmapsIt() throws Exception {
        TestApp.startWith(TestApp.BATTERY);
        jpush("{\"uid\":\"" + TestApp.BATTERY + "\",\"alert\":\"battery low\",\"event_type\":\"214\",\"battery_event_time\":1700000200}");
        assertEquals("Cam1 " + app.getString(R.string.list_low_battery) + " ", text(onlyNotification()));
        assertEquals(214, new MessageManager(app).queryMessagesByUid(TestApp.BATTERY).get(0).getmEventType());

        String gone = "JLGONE00000000000009";
        int mark = StandInServer.pushRequests().size();
        jpush("{\"uid\":\"" + gone + "\",\"alert\":\"Motion\",\"event_type\":\"1\",\"event_time\":1700000300}");
        PushStartTest.awaitRequest(mark, "cmd=rm_mapping", "&uid=" + gone);
        assertTrue(new MessageManager(app).queryMessagesByUid(gone).isEmpty());
        assertEquals(1, shadowOf(notificationManager()).size());
    }

    /** A low-battery event (214) on battery channel 2: the tap opens the splash, as for a camera without channels. */
    @Test
    public void lowBatteryOnABatteryChannelOpensTheSplash() throws Exception {
        TestApp.startWith(TestApp.BATTERY);
        jpush("{\"uid\":\"" + TestApp.BATTERY + "\",\"alert\":\"CH2 battery low\",\"event_type\":\"214\",\"battery_event_time\":1700000400}");
        shadowOf(app).clearNextStartedActivities();
        onlyNotification().contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(TestApp.BATTERY, tapped.getStringExtra("uid"));
    }

    /** As JPush delivers a custom message: a broadcast to the app's package. */
    private void jpush(String extras) throws Exception {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        app.sendBroadcast(intent);
        TestApp.idle(100);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
