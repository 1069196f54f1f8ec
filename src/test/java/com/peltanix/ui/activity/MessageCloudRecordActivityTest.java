package com.peltanix.ui.activity;

import org.junit.After;
import io.zendavel.joylite.TestApp;
import com.nordavik.Library.manager.DeviceManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAttribute;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import io.zendavel.joylite.R;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud event screen opened from the message list (UID, EVENT_ID, TIME, INDEX), against the
 * stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCloudRecordActivityTest {
    /** The app restarts a screen opened before its main screen started the device layer; the main screen's part. */
    @Before
    public void startDeviceLayer() {
        DeviceManager.initService(TestApp.context());
    }

    @After
    public void releaseDeviceLayer() {
        TestApp.stop();
    }


    private static int accounts;

    private Context context;
    private final List<Integer> codes = new ArrayList<>();
    private final CloudServiceResponseDelegate replies = new CloudServiceResponseDelegate() {
        @Override
        public void onResponse(int type, int code) {
            codes.add(code);
        }

        @Override
        public void onResponse(List<CloudDeviceInfo> devices, int type, int code) {
            codes.add(code);
        }
    };

    @Before
    public void setUp() {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        String email = "record" + (++accounts) + "@example.com";
        CloudLoginRegister account = new CloudLoginRegister(context, replies);
        account.register(email, "secret123");
        assertEquals(201, next());
        account.login(email, "secret123");
        assertEquals(200, next());
    }

    private String bindWithEvent(String uid, byte[] jpeg, byte[] mp4) {
        List<CloudDeviceAttribute> attrs = new ArrayList<>();
        attrs.add(new CloudDeviceAttribute("Porch", CloudDeviceInfo.DeviceType.main.getDeviceType(), "nordavik"));
        new CloudDeviceManager(context, replies).addOrUpdateDevice(new CloudDeviceInfo(CloudDeviceInfo.DeviceType.main, uid, attrs, null));
        assertEquals(200, next());
        return StandInServer.addEvent(uid, 1700000000L, 214, "Motion", jpeg, mp4);
    }

    private ActivityController<MessageCloudRecordActivity> open(String uid, String eventId, int index) {
        Intent intent = new Intent(context, MessageCloudRecordActivity.class)
                .putExtra("UID", uid).putExtra("EVENT_ID", eventId).putExtra("TIME", "1700000000").putExtra("INDEX", index);
        return Robolectric.buildActivity(MessageCloudRecordActivity.class, intent).setup();
    }

    private int next() {
        int seen = codes.size();
        for (int i = 0; i < 250 && codes.size() == seen; i++) {
            idle();
        }
        if (codes.size() == seen) {
            fail("no reply from the cloud");
        }
        return codes.get(seen);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until check passes (a few seconds at most). */
    private static void until(Runnable check) {
        for (int i = 0; i < 250; i++) {
            idle();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                // not yet
            }
        }
        check.run();
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return out.toByteArray();
    }

    @Test
    public void opensTheEventShowingItsPictureAndPlayingItsVideo() throws Exception {
        String uid = "JLMSGCLOUD0000000001";
        final byte[] picture = jpeg();
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        String eventId = bindWithEvent(uid, picture, video);

        final MessageCloudRecordActivity activity = open(uid, eventId, 3).get();
        final ImageView pictureView = (ImageView) activity.findViewById(R.id.iv_event_picture);
        until(new Runnable() {
            @Override
            public void run() {
                assertEquals(View.VISIBLE, pictureView.getVisibility());
                assertTrue(pictureView.getDrawable() instanceof BitmapDrawable);
            }
        });
        assertEquals(8, ((BitmapDrawable) pictureView.getDrawable()).getBitmap().getWidth());

        final VideoView videoView = (VideoView) activity.findViewById(R.id.vv_video);
        until(new Runnable() {
            @Override
            public void run() {
                assertTrue(shadowOf(videoView).getVideoPath() != null);
            }
        });
        File played = new File(shadowOf(videoView).getVideoPath());
        assertArrayEquals(video, Files.readAllBytes(played.toPath()));
    }

    @Test
    public void deletingTheEventOrFindingItGoneReturnsItsIndex() throws Exception {
        String uid = "JLMSGCLOUD0000000002";
        String eventId = bindWithEvent(uid, jpeg(), new byte[]{1, 2, 3});

        final MessageCloudRecordActivity activity = open(uid, eventId, 5).get();
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(R.id.text_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_alert_positive).performClick();
        until(new Runnable() {
            @Override
            public void run() {
                assertTrue(activity.isFinishing());
            }
        });
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("INDEX", -1));

        // Opened again, the event is no longer in the cloud.
        final MessageCloudRecordActivity again = open(uid, eventId, 7).get();
        until(new Runnable() {
            @Override
            public void run() {
                assertTrue(again.isFinishing());
            }
        });
        assertEquals(2, shadowOf(again).getResultCode());
        assertEquals(7, shadowOf(again).getResultIntent().getIntExtra("INDEX", -1));
    }
}
