package com.peltanix.ui.activity.battery;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.peltanix.ui.activity.MediaActivity;
import com.peltanix.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;
import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The door-bell call screen rung by a visitor push for the simulated base station's battery camera on channel 1:
 * answer into the live view, refuse, no answer within 10 s, answer on a locked phone, and no ring while a live view
 * is open.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorBellActivityTest {

    private Application app;
    private ActivityController<DoorBellActivity> controller;
    private DoorBellActivity bell;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestApp.startWith(TestApp.BATTERY);
        Constants.enableCall = true;
    }

    @After
    public void tearDown() {
        if (controller != null && !bell.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Constants.enableCall = true;
        TestApp.stop();
    }

    /** A visitor push as JPush delivers it; returns the screen it starts, if any. */
    private Intent ring() throws Exception {
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        push.addCategory(app.getPackageName());
        push.setPackage(app.getPackageName());
        push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"uid\":\"" + TestApp.BATTERY
                + "\",\"alert\":\"CH1 visitor\",\"event_type\":\"213\",\"battery_event_time\":1700000100}");
        app.sendBroadcast(push);
        TestApp.idle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    private void openBell() throws Exception {
        Intent intent = ring();
        assertEquals(DoorBellActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(DoorBellActivity.class, intent).setup();
        bell = controller.get();
        assertTrue(((TextView) bell.findViewById(R.id.text_door_bell)).getText().toString()
                .contains(app.getString(R.string.list_has_visitor)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void answeringOpensTheLiveViewOfTheRingingCamera() throws Exception {
        openBell();
        bell.findViewById(R.id.door_bell_answer).performClick();
        assertTrue(bell.isFinishing());
        assertFalse(Constants.enableCall);
        Intent intent = shadowOf(bell).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("battery_cam_channel", 0));

        ActivityController<MediaActivity> liveController = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        final MediaActivity live = liveController.get();
        TestApp.until("the visitor on screen", new TestApp.Check() {
            @Override
            public boolean ok() {
                return live.findViewById(R.id.pb_wait_video).getVisibility() == View.GONE;
            }
        });
        // While the live view is open, another visitor does not ring.
        assertNull(ring());
        liveController.pause().stop().destroy();
        assertTrue(Constants.enableCall);
    }

    @Test
    public void refusingClosesTheCall() throws Exception {
        openBell();
        bell.findViewById(R.id.door_bell_refuse).performClick();
        assertTrue(bell.isFinishing());
        assertNull(shadowOf(bell).getNextStartedActivity());
        assertTrue(Constants.enableCall);
    }

    @Test
    public void anUnansweredCallEndsAfterTenSeconds() throws Exception {
        openBell();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(bell.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bell.isFinishing());
        assertNull(shadowOf(bell).getNextStartedActivity());
        assertTrue(Constants.enableCall);
    }

    @Test
    public void aSecondRingGetsItsOwnTenSeconds() throws Exception {
        openBell();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent again = ring();
        assertEquals(DoorBellActivity.class.getName(), again.getComponent().getClassName());
        controller.newIntent(again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(bell.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bell.isFinishing());
        assertTrue(Constants.enableCall);
    }

    @Test
    public void answeringOnALockedPhoneWaitsForTheUnlock() throws Exception {
        openBell();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        bell.findViewById(R.id.door_bell_answer).performClick();
        assertNull(shadowOf(bell).getNextStartedActivity());
        // The user unlocks the phone.
        shadowOf(keyguard).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(bell).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(bell.isFinishing());
    }
}
