package com.tutk.TPNS;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.iid.InstanceID;
import com.peltanix.ui.activity.SetCamActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.utils.Constants;
import com.tutk.TPNS.GooglePush.TPNSManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen starts push when the network comes up: the SDK chosen by the cloud area, registration and mapping on the push server. */
@RunWith(RobolectricTestRunner.class)
public class PushStartTest {

    @After
    public void stop() {
        TestApp.stop();
    }

    /** Overseas area (CLOUD_EVN 0) on a phone with the Play Store: the GCM token is registered, then each camera mapped. */
    @Test
    public void gcmRegistersTheTokenAndMapsTheCameras() throws Exception {
        Context context = TestApp.context();
        TestApp.startWith(TestApp.PTZ, TestApp.FIX);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
        int mark = StandInServer.pushRequests().size();

        TestApp.wifiUp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildActivity(YsxMainActivity.class).setup();
        awaitRequest(mark, "cmd=mapping&os=android", "&uid=" + TestApp.FIX);

        String token = InstanceID.getInstance(context).getToken(Configuration.PUSH_GOOGLE_SENDERID, "GCM");
        List<String> clients = requests(mark, "cmd=client&os=android");
        assertEquals(1, clients.size());
        assertTrue(clients.get(0), clients.get(0).contains("&token=" + token + "&"));
        String udid = TPNSManager.getUDID(context);
        assertEquals("Cam1", StandInServer.pushMappings().get(udid + "/" + TestApp.PTZ));
        assertEquals("Cam2", StandInServer.pushMappings().get(udid + "/" + TestApp.FIX));
    }

    /**
     * China area (CLOUD_EVN 1): on a first start JPush has no registration id yet, so nothing is registered until the
     * SDK broadcasts it to MyReceiver; then the camera is mapped, and unbinding it in its settings unmaps it.
     */
    @Test
    public void jpushRegistersWhenTheIdArrivesAndUnbindingUnmaps() throws Exception {
        Context context = TestApp.context();
        context.getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.FIRST_START, false).putInt(Constants.CLOUD_EVN, 1).commit();
        TestApp.startWith(TestApp.PTZ);
        int mark = StandInServer.pushRequests().size();

        TestApp.wifiUp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        YsxMainActivity main = Robolectric.buildActivity(YsxMainActivity.class).setup().get();
        awaitRequest(mark, "cmd=mapping&os=jiguang", "&uid=" + TestApp.PTZ);

        String regId = JPushInterface.getRegistrationID(context);
        assertFalse(regId.isEmpty());
        List<String> clients = requests(mark, "cmd=client&os=jiguang");
        assertEquals(1, clients.size());
        assertTrue(clients.get(0), clients.get(0).contains("&token=" + regId + "&"));
        String key = TPNSManager.getUDID(context) + "/" + TestApp.PTZ;
        assertEquals("Cam1", StandInServer.pushMappings().get(key));

        ListView list = (ListView) main.findViewById(R.id.lv_device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.ly_cam_set).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        SetCamActivity screen = Robolectric.buildActivity(SetCamActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.ly_cam_unbind).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        popup.getContentView().findViewById(R.id.btn_sure_delete).performClick();
        awaitRequest(mark, "cmd=rm_mapping&os=jiguang", "&uid=" + TestApp.PTZ);
        assertFalse(StandInServer.pushMappings().containsKey(key));
    }

    /** The push-server queries since mark that contain every part. */
    private static List<String> requests(int mark, String... parts) {
        List<String> all = StandInServer.pushRequests();
        List<String> found = new ArrayList<String>();
        for (String request : all.subList(mark, all.size())) {
            boolean match = true;
            for (String part : parts) {
                match &= (request + "&").contains(part);
            }
            if (match) {
                found.add(request + "&");
            }
        }
        return found;
    }

    static void awaitRequest(final int mark, final String... parts) throws Exception {
        TestApp.until(parts[0], new TestApp.Check() {
            @Override
            public boolean ok() {
                return !requests(mark, parts).isEmpty();
            }
        });
    }
}
