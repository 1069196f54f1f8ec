package com.nordavik.Library.cloud;

import android.content.Context;
import android.os.Looper;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudEventManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAttribute;
import com.nordavik.Library.cloud.bean.CloudDeviceBindInfo;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.bean.CloudEventBean;
import com.nordavik.Library.cloud.bean.CloudEventInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud client as the screens call it (CloudLoginRegister, CloudDeviceManager,
 * CloudEventManager), against the stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    private static int accounts;

    private Context context;
    private Replies replies;
    private String email;

    /** Records each reply as "method type code" and keeps the beans. */
    private static class Replies extends CloudServiceResponseDelegate {
        final List<String> calls = new ArrayList<>();
        List<CloudDeviceInfo> devices;
        CloudDeviceBindInfo bindInfo;
        CloudEventBean events;
        File resource;

        @Override
        public void onResponse(int type, int code) {
            calls.add("onResponse " + type + " " + code);
        }

        @Override
        public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
            this.devices = devices;
            calls.add("devices " + type + " " + code);
        }

        @Override
        public void cloudBindInfoOnResponse(int type, int code, CloudDeviceBindInfo bindInfo) {
            this.bindInfo = bindInfo;
            calls.add("bindInfo " + type + " " + code);
        }

        @Override
        public void cloudEventOnResponse(CloudEventBean eventBean, int type, int code) {
            this.events = eventBean;
            calls.add("events " + type + " " + code);
        }

        @Override
        public void cloudResourceOnResponse(File resource, int type, int code) {
            this.resource = resource;
            calls.add("resource " + type + " " + code);
        }

        /** Runs the main looper until a reply comes (a few seconds at most) and returns it. */
        String next() {
            int seen = calls.size();
            for (int i = 0; i < 250 && calls.size() == seen; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (calls.size() == seen) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            if (calls.size() == seen) {
                fail("no reply from the cloud");
            }
            return calls.get(seen);
        }
    }

    @Before
    public void setUp() {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        replies = new Replies();
        email = "user" + (++accounts) + "@example.com";
    }

    private void logIn() {
        CloudLoginRegister account = new CloudLoginRegister(context, replies);
        account.register(email, "secret123");
        assertEquals("onResponse 16 201", replies.next());
        account.login(email, "secret123");
        assertEquals("onResponse 18 200", replies.next());
    }

    private void bind(CloudDeviceManager devices, String uid) {
        List<CloudDeviceAttribute> attrs = new ArrayList<>();
        attrs.add(new CloudDeviceAttribute("Front door", CloudDeviceInfo.DeviceType.main.getDeviceType(), "nordavik"));
        devices.addOrUpdateDevice(new CloudDeviceInfo(CloudDeviceInfo.DeviceType.main, uid, attrs, null));
        assertEquals("devices 1 200", replies.next());
    }

    @Test
    public void loginKeepsTheSessionAndAWrongPasswordDoesNot() {
        CloudLoginRegister account = new CloudLoginRegister(context, replies);
        account.register(email, "secret123");
        assertEquals("onResponse 16 201", replies.next());

        account.login(email, "wrong-password");
        assertEquals("onResponse 18 401001", replies.next());
        assertFalse(account.checkBeforeLogin());

        account.login(email, "secret123");
        assertEquals("onResponse 18 200", replies.next());
        assertTrue(account.checkBeforeLogin());
        assertEquals(email, account.getUsername());
        assertFalse(CloudLoginRegister.getAccountInfo(context, "ACCOUNT_ID").isEmpty());

        account.exitLogin();
        assertFalse(new CloudLoginRegister(context).checkBeforeLogin());
    }

    @Test
    public void boundDeviceIsListedAndBoundToTheAccount() {
        logIn();
        CloudDeviceManager devices = new CloudDeviceManager(context, replies);
        bind(devices, "JLCLOUDBIND000000001");
        assertEquals("JLCLOUDBIND000000001", replies.devices.get(0).uid);

        devices.getCloudDeviceList();
        assertEquals("devices 3 200", replies.next());
        assertEquals(1, replies.devices.size());
        assertEquals("JLCLOUDBIND000000001", replies.devices.get(0).uid);

        devices.selectDeviceAssociate("JLCLOUDBIND000000001");
        assertEquals("bindInfo 5 200", replies.next());
        assertEquals("JLCLOUDBIND000000001", replies.bindInfo.uid);
        assertEquals(CloudLoginRegister.getAccountInfo(context, "ACCOUNT_ID"), replies.bindInfo.account_id);
        assertEquals(email, replies.bindInfo.email);
    }

    @Test
    public void eventListAndResourceDownload() throws Exception {
        logIn();
        String uid = "JLCLOUDEVENT00000001";
        bind(new CloudDeviceManager(context, replies), uid);
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        StandInServer.addEvent(uid, 1700000000L, 214, "Motion CH1", new byte[]{(byte) 0xFF, (byte) 0xD8}, video);
        String newest = StandInServer.addEvent(uid, 1700000600L, 214, "Motion CH2", new byte[]{(byte) 0xFF, (byte) 0xD8}, video);
        StandInServer.addEvent(uid, 1700090000L, 214, "next day", new byte[]{(byte) 0xFF, (byte) 0xD8}, video);

        CloudEventManager events = new CloudEventManager(context, replies);
        events.getCloudDeviceEventList(uid, 1700000000L, 1700086399L, 0);
        assertEquals("events 1 200", replies.next());
        List<CloudEventInfo> list = replies.events.events;
        assertEquals(2, list.size());
        CloudEventInfo first = list.get(0);
        assertEquals(newest, first.event_id);
        assertEquals("1700000600", first.timestamp);
        assertEquals("Motion CH2", first.title);
        String videoId = first.resource.get(0).resource_id.contains("video")
                ? first.resource.get(0).resource_id : first.resource.get(1).resource_id;
        assertTrue(videoId.contains("video"));

        File dest = new File(context.getCacheDir(), "video/" + videoId + ".mp4");
        dest.getParentFile().mkdirs();
        events.getCloudDeviceEventResource(uid, first.event_id, videoId, dest);
        assertEquals("resource 3 200", replies.next());
        assertEquals(dest, replies.resource);
        assertArrayEquals(video, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void deletedEventsAnswer202AndLeaveTheList() {
        logIn();
        String uid = "JLCLOUDDELETE0000001";
        bind(new CloudDeviceManager(context, replies), uid);
        String one = StandInServer.addEvent(uid, 1700000000L, 214, "a", new byte[1], new byte[1]);
        String two = StandInServer.addEvent(uid, 1700000100L, 214, "b", new byte[1], new byte[1]);
        String three = StandInServer.addEvent(uid, 1700000200L, 214, "c", new byte[1], new byte[1]);

        CloudEventManager events = new CloudEventManager(context, replies);
        events.deleteCloudDeviceEvent(uid, one);
        assertEquals("onResponse 5 202", replies.next());
        events.deleteCloudDeviceEventsByEventIDs(uid, new JSONArray().put(two).put(three));
        assertEquals("onResponse 6 202", replies.next());

        events.getCloudDeviceEventList(uid, 0, 1800000000L, 0);
        assertEquals("events 1 200", replies.next());
        assertTrue(replies.events.events.isEmpty());
    }

    @Test
    public void expiredLoginReports401002() {
        logIn();
        StandInServer.expireTokens();

        new CloudDeviceManager(context, replies).getCloudDeviceList();
        assertEquals("devices 3 401002", replies.next());
        assertTrue(replies.devices.isEmpty());
    }
}
