package com.peltanix.ui.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.model.DevBasicInfo;
import com.peltanix.ui.activity.cloud.CloudVideoActivity;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.fromDeviceList;
import static com.peltanix.ui.activity.Screens.mainScreen;
import static com.peltanix.ui.activity.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Storage settings: the SD card (information, formatting, recording resolution) and cloud recording. */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static void shown(final View view) throws Exception {
        TestApp.until("view shown", new TestApp.Check() {
            @Override
            public boolean ok() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    private static SetStorageInfoActivity storage() throws Exception {
        SetCamActivity hub = fromDeviceList(mainScreen(), 0, R.id.ly_cam_set, SetCamActivity.class);
        shown(hub.findViewById(R.id.ly_storage_set));
        click(hub.findViewById(R.id.ly_storage_set));
        return open(hub, SetStorageInfoActivity.class);
    }

    private static SDCardInfoActivity sdCard() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetStorageInfoActivity storage = storage();
        click(storage.findViewById(R.id.tv_sdcard_base_info));
        return open(storage, SDCardInfoActivity.class);
    }

    private static String text(SDCardInfoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void format(SDCardInfoActivity screen) throws Exception {
        click(screen.findViewById(R.id.clean_sd_layout));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_cleaning).getVisibility());
        TestApp.idle(500);
        assertEquals(View.GONE, screen.findViewById(R.id.text_cleaning).getVisibility());
    }

    @Test
    public void sdCardShowsItsSpaceAndFormattingEmptiesIt() throws Exception {
        SDCardInfoActivity screen = sdCard();
        // 30436 MB, of which the two default recordings (75 minutes) use 600 MB
        assertEquals("29.7G", text(screen, R.id.sd_total_space));
        assertEquals("29.1G", text(screen, R.id.sd_available_space));
        format(screen);
        assertEquals(screen.getString(R.string.list_clean_success), Screens.toast());
        assertEquals("29.7G", text(screen, R.id.sd_available_space));
        DevBasicInfo camera = Screens.ask(TestApp.PTZ, 20, 20);
        assertEquals(camera.m_sd_total, camera.m_sd_free);
    }

    @Test
    public void formattingACardThatWasTakenOutFails() throws Exception {
        SDCardInfoActivity screen = sdCard();
        SimulatedCamera.get(TestApp.PTZ).setSdCard(false);
        format(screen);
        assertEquals(screen.getString(R.string.list_clean_fail), Screens.toast());
    }

    private static SetSdcardResolutionActivity resolution() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        SetStorageInfoActivity storage = storage();
        shown(storage.findViewById(R.id.tv_sdcard_resolution_info));
        click(storage.findViewById(R.id.tv_sdcard_resolution_info));
        SetSdcardResolutionActivity screen = open(storage, SetSdcardResolutionActivity.class);
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_btn_res_low)).isChecked());
        return screen;
    }

    @Test
    public void recordingResolutionIsSetOnTheCamera() throws Exception {
        SetSdcardResolutionActivity screen = resolution();
        click(screen.findViewById(R.id.radio_btn_res_high));
        TestApp.idle(300);
        assertEquals(screen.getString(R.string.setting_set_success), Screens.toast());
        assertEquals(2, Screens.ask(TestApp.PTZ, 50, 50).sdRecordResolution);
    }

    @Test
    public void recordingResolutionTheCameraRefusesIsReported() throws Exception {
        SetSdcardResolutionActivity screen = resolution();
        SimulatedCamera.get(TestApp.PTZ).setRefusing(true);
        click(screen.findViewById(R.id.radio_btn_res_high));
        TestApp.idle(300);
        assertEquals(screen.getString(R.string.setting_set_fail), Screens.toast());
        SimulatedCamera.get(TestApp.PTZ).setRefusing(false);
        assertEquals(1, Screens.ask(TestApp.PTZ, 50, 50).sdRecordResolution);
    }

    /** The motion_event attribute of the camera's cloud access, read back from the cloud. */
    private static boolean cloudMotionPush(String uid) throws Exception {
        final BlockingQueue<CloudDeviceAction> replies = new LinkedBlockingQueue<CloudDeviceAction>();
        new CloudDeviceManager(TestApp.context(), new CloudServiceResponseDelegate() {
            @Override
            public void cloudServiceAccessOnResponse(CloudDeviceAction action, int type, int code) {
                replies.add(action);
            }
        }).getCloudDeviceAccess(uid);
        CloudDeviceAction action = TestApp.take(replies, "cloud access");
        for (int i = 0; i < action.attributes.size(); i++) {
            if (action.attributes.get(i).name.equals("motion_event")) {
                return Boolean.valueOf(action.attributes.get(i).value);
            }
        }
        throw new AssertionError("no motion_event");
    }

    @Test
    public void cloudRecordingTurnsMotionPushOnAndOffInTheCloud() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        Screens.cloudLogin();
        final BlockingQueue<Integer> granted = new LinkedBlockingQueue<Integer>();
        new CloudDeviceManager(TestApp.context(), new CloudServiceResponseDelegate() {
            @Override
            public void onResponse(int type, int code) {
                granted.add(code);
            }
        }).deviceGetCloudService(TestApp.PTZ);
        assertEquals(200, (int) TestApp.take(granted, "cloud service"));

        SetStorageInfoActivity storage = storage();
        assertEquals(View.VISIBLE, storage.findViewById(R.id.ly_cloud_card_info).getVisibility());
        click(storage.findViewById(R.id.ly_cloud_card_info));
        final CloudVideoActivity cloud = open(storage, CloudVideoActivity.class);
        TestApp.until("cloud access", new TestApp.Check() {
            @Override
            public boolean ok() {
                return cloud.findViewById(R.id.tv_get_cloud_info).getVisibility() == View.INVISIBLE;
            }
        });
        assertEquals(cloud.getString(R.string.setting_cloud_have_open_cloud_tips),
                ((TextView) cloud.findViewById(R.id.tv_cloud_state)).getText().toString());
        ToggleButton motion = (ToggleButton) cloud.findViewById(R.id.toggle_btn_leave_home_mode);
        boolean before = motion.isChecked();
        assertEquals(before, cloudMotionPush(TestApp.PTZ));
        click(motion);
        TestApp.idle(500);
        assertEquals(!before, cloudMotionPush(TestApp.PTZ));
        click(motion);
        TestApp.idle(500);
        assertEquals(before, cloudMotionPush(TestApp.PTZ));
    }
}
