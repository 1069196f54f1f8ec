package com.peltanix.ui.activity.cloud;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAttribute;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.peltanix.ui.adapter.cloud.CloudSelectDeviceAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.zendavel.joylite.R;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The choice of the camera that joins the cloud service: CloudSelectDevicesActivity with its
 * adapter, over the admin cameras, against the stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSelectDevicesScreenTest {

    private static final String PTZ = "JLSIMPTZ000000000001";
    private static final String FIX = "JLSIMFIX000000000002";
    private static final String BAT = "JLSIMBAT000000000003";

    @After
    public void tearDown() {
        if (DeviceManager.getDeviceManager() != null) {
            DeviceManager.getDeviceManager().release();
        }
    }

    private static void idleUntil(int[] replies, int count) throws InterruptedException {
        for (int i = 0; i < 250 && replies[0] < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (replies[0] < count) {
            fail("no reply from the cloud");
        }
    }

    private static String stateOf(CloudSelectDeviceAdapter adapter, ListView list, int position) {
        View row = adapter.getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_cloud_state)).getText().toString();
    }

    @Test
    public void onlyAnUnboundAdminCameraCanBeChosen() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // PTZ already has the service on this account, FIX on none; BAT is a shared (guest) camera.
        final int[] replies = {0};
        CloudServiceResponseDelegate counter = new CloudServiceResponseDelegate() {
            @Override
            public void onResponse(int type, int code) {
                replies[0]++;
            }

            @Override
            public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
                replies[0]++;
            }
        };
        CloudLoginRegister account = new CloudLoginRegister(context, counter);
        account.register("chooser@example.com", "secret123");
        idleUntil(replies, 1);
        account.login("chooser@example.com", "secret123");
        idleUntil(replies, 2);
        List<CloudDeviceAttribute> attrs = new ArrayList<>();
        attrs.add(new CloudDeviceAttribute("Garage", CloudDeviceInfo.DeviceType.main.getDeviceType(), "nordavik"));
        new CloudDeviceManager(context, counter).addOrUpdateDevice(
                new CloudDeviceInfo(CloudDeviceInfo.DeviceType.main, PTZ, attrs, null));
        idleUntil(replies, 3);

        DeviceInfoDao dao = new DeviceInfoDao(context);
        dao.add(new MyCamera("Garage", PTZ, true, "admin"));
        dao.add(new MyCamera("Hall", FIX, true, "admin"));
        dao.add(new MyCamera("Shared", BAT, false, "admin"));
        DeviceManager.initService(context);

        CloudSelectDevicesActivity screen = Robolectric.buildActivity(CloudSelectDevicesActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_devices);
        CloudSelectDeviceAdapter adapter = (CloudSelectDeviceAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < 250 && !adapter.getUnkonwStateDevices().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, adapter.getUnkonwStateDevices().size());
        View first = adapter.getView(0, null, list);
        int garage = "Garage".equals(((TextView) first.findViewById(R.id.txt_device_name)).getText().toString()) ? 0 : 1;
        int hall = 1 - garage;
        assertEquals(context.getString(R.string.setting_cloud_state_opened), stateOf(adapter, list, garage));
        assertEquals(context.getString(R.string.setting_cloud_state_not_open), stateOf(adapter, list, hall));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.tv_switch).performClick();
        list.performItemClick(null, garage, garage);
        assertEquals("", adapter.getJoinCloudServiceDevices());
        list.performItemClick(null, hall, hall);
        assertEquals(FIX, adapter.getJoinCloudServiceDevices());
        assertEquals("Hall", adapter.getJoinCloudServiceDevicesName());
    }
}
