package com.peltanix.ui.activity.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudEventManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAttribute;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.bean.CloudEventBean;
import com.nordavik.Library.cloud.bean.CloudEventInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.adapter.cloud.CloudEventAdapter;
import com.peltanix.ui.bean.CloudEventDetailBean;
import com.peltanix.utils.PathUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud events of a camera, from the device list's cloud button: the days with events, one day's events,
 * and one event's playback (picture and video from the stand-in cloud, save, delete).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudEventScreensTest {

    private static final String CAMERA = TestApp.BATTERY;

    private final Context context = TestApp.context();
    private final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<CloudEventBean> lists = new LinkedBlockingQueue<>();
    private final CloudServiceResponseDelegate delegate = new CloudServiceResponseDelegate() {
        @Override
        public void onResponse(int type, int code) {
            replies.add(code);
        }

        @Override
        public void onResponse(int type, int code, String message) {
            replies.add(code);
        }

        @Override
        public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
            replies.add(code);
        }

        @Override
        public void cloudEventOnResponse(CloudEventBean eventBean, int type, int code) {
            lists.add(eventBean);
        }
    };
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The camera online and bound to this account, with the MAC the cloud issued its UID for. */
    @Before
    public void setUp() throws Exception {
        TestApp.startWith(CAMERA);
        CloudLoginRegister client = new CloudLoginRegister(context, delegate);
        client.register("events@example.com", "secret123");
        TestApp.take(replies, "registration");
        client.login("events@example.com", "secret123");
        assertEquals(200, (int) TestApp.take(replies, "login"));
        List<CloudDeviceAttribute> attrs = new ArrayList<>();
        attrs.add(new CloudDeviceAttribute("Porch", CloudDeviceInfo.DeviceType.main.getDeviceType(), "nordavik"));
        new CloudDeviceManager(context, delegate).addOrUpdateDevice(new CloudDeviceInfo(CloudDeviceInfo.DeviceType.main, CAMERA, attrs, null));
        assertEquals(200, (int) TestApp.take(replies, "the binding"));
        StandInServer.setMac(CAMERA, "AA:BB:CC:DD:EE:03");
    }

    /** Leaves the shared stand-in cloud as the test found it: the camera's events and binding go. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        lists.clear();
        replies.clear();
        CloudEventManager events = new CloudEventManager(context, delegate);
        events.getCloudDeviceEventList(CAMERA, 0, Integer.MAX_VALUE, 0);
        JSONArray ids = new JSONArray();
        for (CloudEventInfo event : TestApp.take(lists, "the camera's events").events) {
            ids.put(event.event_id);
        }
        events.deleteCloudDeviceEventsByEventIDs(CAMERA, ids);
        TestApp.take(replies, "the deletes");
        new CloudDeviceManager(context, delegate).removeCloudDevice(CAMERA);
        TestApp.take(replies, "the unbinding");
        TestApp.stop();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        pass(600);
        return controller.get();
    }

    /** Noon, days ago, in seconds. */
    private static long noon(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The device list's cloud button of the camera opens its days with events. */
    private CloudEventActivity eventDays() throws Exception {
        pass(1200);
        ActivityController<YsxMainActivity> controller = Robolectric.buildActivity(YsxMainActivity.class).setup();
        opened.add(controller);
        YsxMainActivity main = controller.get();
        final ListView devices = (ListView) main.findViewById(R.id.lv_device);
        TestApp.until("the camera's row", new TestApp.Check() {
            @Override
            public boolean ok() {
                return devices.getChildCount() > 0;
            }
        });
        pass(600);
        View cloudButton = devices.getChildAt(0).findViewById(R.id.ly_camera_cloud);
        assertEquals(View.VISIBLE, cloudButton.getVisibility());
        cloudButton.performClick();
        return open(CloudEventActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Waits for the day's row with its picture; returns the row's position. */
    private int dayRow(CloudEventActivity days, long daySec) throws Exception {
        ListView list = (ListView) days.findViewById(R.id.listView_cloud_event);
        final CloudEventAdapter adapter = (CloudEventAdapter) list.getAdapter();
        final String date = new SimpleDateFormat("yy-MM-dd").format(new java.util.Date(daySec * 1000));
        final int[] row = {-1};
        TestApp.until("the day " + date, new TestApp.Check() {
            @Override
            public boolean ok() {
                for (int i = 0; i < adapter.getCount(); i++) {
                    com.peltanix.ui.bean.CloudEventBean bean = adapter.getCloudEventBeanList().get(i);
                    if (date.equals(bean.strDate) && bean.getImagePath().exists()) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return row[0];
    }

    /** Taps the day's row, which shows its count of events; returns the day's screen. */
    private CloudEventInfoActivity openDay(CloudEventActivity days, final int row, int count) throws Exception {
        final ListView list = (ListView) days.findViewById(R.id.listView_cloud_event);
        TestApp.until("the day's row on screen", new TestApp.Check() {
            @Override
            public boolean ok() {
                return list.getChildCount() > row;
            }
        });
        View view = list.getChildAt(row);
        assertEquals(count + days.getString(R.string.setting_cloud_cell), ((TextView) view.findViewById(R.id.tv_count)).getText().toString());
        view.findViewById(R.id.rl_inner_content).performClick();
        return open(CloudEventInfoActivity.class, shadowOf(days).getNextStartedActivity());
    }

    @Test
    public void anEventIsPlayedSavedAndDeletedFromItsDay() throws Exception {
        long day = noon(3);
        String older = StandInServer.addEvent(CAMERA, day, 214, "Motion", bytes("picture-1"), bytes("video-1"));
        String newer = StandInServer.addEvent(CAMERA, day + 60, 214, "Motion", bytes("picture-2"), bytes("video-2"));

        CloudEventActivity days = eventDays();
        final CloudEventInfoActivity info = openDay(days, dayRow(days, day), 2);
        final GridView grid = (GridView) info.findViewById(R.id.gv_event);
        TestApp.until("the day's events and pictures", new TestApp.Check() {
            @Override
            public boolean ok() {
                List<CloudEventDetailBean> events = CloudEventInfoActivity.getCloudEventDetailBeanList();
                return grid.getChildCount() == 2 && events.get(0).getImagePath().exists()
                        && events.get(1).getImagePath().exists();
            }
        });
        CloudEventDetailBean first = CloudEventInfoActivity.getCloudEventDetailBeanList().get(0);
        assertEquals(newer, first.eventID);
        assertArrayEquals(bytes("picture-2"), Files.readAllBytes(first.getImagePath().toPath()));

        grid.getChildAt(0).findViewById(R.id.image_item).performClick();
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        final CloudEventPlaybackActivity playback = open(CloudEventPlaybackActivity.class, request.intent);
        final VideoView video = (VideoView) playback.findViewById(R.id.vv_video);
        TestApp.until("the video playing", new TestApp.Check() {
            @Override
            public boolean ok() {
                return shadowOf(video).getVideoPath() != null;
            }
        });
        assertArrayEquals(bytes("video-2"), Files.readAllBytes(new File(shadowOf(video).getVideoPath()).toPath()));

        // Saved among the phone's recordings.
        playback.findViewById(R.id.text_download).performClick();
        assertEquals(context.getString(R.string.setting_cloud_video_save_success_tips), ShadowToast.getTextOfLatestToast());
        String[] saved = PathUtil.getCloudRecordPath(context, CAMERA, (day + 60) * 1000);
        assertArrayEquals(bytes("video-2"), Files.readAllBytes(new File(saved[0]).toPath()));
        assertArrayEquals(bytes("picture-2"), Files.readAllBytes(new File(saved[1]).toPath()));

        pass(600);
        playback.findViewById(R.id.text_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        TestApp.until("the event deleted", new TestApp.Check() {
            @Override
            public boolean ok() {
                return playback.isFinishing();
            }
        });
        assertEquals(2, shadowOf(playback).getResultCode());
        shadowOf(info).receiveResult(request.intent, shadowOf(playback).getResultCode(), shadowOf(playback).getResultIntent());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(older, CloudEventInfoActivity.getCloudEventDetailBeanList().get(0).eventID);

        new CloudEventManager(context, delegate).getCloudDeviceEventList(CAMERA, day - 3600, day + 3600, 0);
        CloudEventBean left = TestApp.take(lists, "the day's events");
        assertEquals(1, left.events.size());
        assertEquals(older, left.events.get(0).event_id);
    }

    @Test
    public void loggedOutTheEventsAskForTheLoginOnTheCloudHub() throws Exception {
        CloudLoginRegister account = new CloudLoginRegister(context, delegate);
        account.exitLogin();
        CloudEventActivity days = eventDays();
        assertEquals(context.getString(R.string.setting_cloud_please_login_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_alert_message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        assertTrue(days.isFinishing());
        assertEquals(CloudMainActivity.class.getName(), shadowOf(days).getNextStartedActivity().getComponent().getClassName());
        // Logged in again for the clean-up.
        account.login("events@example.com", "secret123");
        assertEquals(200, (int) TestApp.take(replies, "login"));
    }

    @Test
    public void aDayWhoseEventsAreGoneShowsNothingWithoutAWait() throws Exception {
        long day = noon(5);
        String event = StandInServer.addEvent(CAMERA, day, 214, "Motion", bytes("picture-3"), bytes("video-3"));
        CloudEventActivity days = eventDays();
        int row = dayRow(days, day);
        // Deleted elsewhere while the list of days is on screen.
        new CloudEventManager(context, delegate).deleteCloudDeviceEvent(CAMERA, event);
        assertEquals(202, (int) TestApp.take(replies, "the delete"));

        CloudEventInfoActivity info = openDay(days, row, 1);
        final GridView grid = (GridView) info.findViewById(R.id.gv_event);
        TestApp.idle(300);
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pass(100 * 1000);
        assertNotEquals(context.getString(R.string.list_connection_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventsArrivingAfterTheDayIsLeftAreNotKept() throws Exception {
        long day = noon(4);
        StandInServer.addEvent(CAMERA, day, 214, "Motion", bytes("picture-4"), bytes("video-4"));
        CloudEventActivity days = eventDays();
        int row = dayRow(days, day);
        // The cloud answers the day's events only after its screen is closed.
        synchronized (StandInServer.class) {
            openDay(days, row, 1);
            opened.remove(opened.size() - 1).pause().stop().destroy();
        }
        TestApp.idle(600);
        assertEquals(0, CloudEventInfoActivity.getCloudEventDetailBeanList().size());
    }
}
