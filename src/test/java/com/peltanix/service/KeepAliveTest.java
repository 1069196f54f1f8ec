package com.peltanix.service;

import org.junit.After;
import org.junit.Before;
import io.zendavel.joylite.TestApp;
import com.nordavik.Library.manager.DeviceManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.WindowManager;

import com.peltanix.ui.activity.OnePixelActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.tutk.TPNS.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /** The app restarts a screen opened before its main screen started the device layer; the main screen's part. */
    @Before
    public void startDeviceLayer() {
        DeviceManager.initService(TestApp.context());
    }

    @After
    public void releaseDeviceLayer() {
        TestApp.stop();
    }


    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void remoteServiceRunsInTheForegroundWithoutItsNotification() {
        YsxRemoteService remote = Robolectric.buildService(YsxRemoteService.class).create().get();
        assertEquals(0x101010, shadowOf(remote).getLastForegroundNotificationId());
        Intent inner = shadowOf(app).getNextStartedService();
        assertEquals(YsxInnerService.class.getName(), inner.getComponent().getClassName());

        YsxInnerService service = Robolectric.buildService(YsxInnerService.class, inner).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertEquals(0x101010, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(0x101010));
    }

    @Test
    public void eachServiceRestartsAndRebindsTheOtherWhenItsBindingDrops() {
        ShadowApplication shadowApp = shadowOf(app);
        Robolectric.buildService(YsxRemoteService.class).create().startCommand(0, 1);
        Robolectric.buildService(YsxDoorBellService.class).create().startCommand(0, 1);
        startedSince(shadowApp);
        ServiceConnection toDoorBell = null;
        ServiceConnection toRemote = null;
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            if (connection instanceof YsxRemoteService.DoorBellConnection) {
                toDoorBell = connection;
            } else if (connection instanceof YsxDoorBellService.RemoteConnection) {
                toRemote = connection;
            }
        }
        assertNotNull(toDoorBell);
        assertNotNull(toRemote);

        toDoorBell.onServiceDisconnected(new ComponentName(app, YsxDoorBellService.class));
        assertEquals(Collections.singleton(YsxDoorBellService.class.getName()), startedSince(shadowApp));
        toRemote.onServiceDisconnected(new ComponentName(app, YsxRemoteService.class));
        assertEquals(Collections.singleton(YsxRemoteService.class.getName()), startedSince(shadowApp));
        assertEquals(4, shadowApp.getBoundServiceConnections().size());
    }

    /** Classes of the services started (or bound) since the last call. */
    private static Set<String> startedSince(ShadowApplication shadowApp) {
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> names = new HashSet<String>();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * The main screen starts the keep-alive pair and watches the screen only in custom versions 5 and 7 (as such a
     * build sets AppConfig): screen off opens the one-pixel activity, screen on finishes it.
     */
    @Test
    public void customVersionMainScreenStartsThePairAndAOnePixelActivityWhileTheScreenIsOff() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildActivity(YsxMainActivity.class).setup();
        assertEquals(Collections.emptySet(), startedSince(shadowApp));

        int given = AppConfig.APP_CUSTOM_VERSION;
        AppConfig.APP_CUSTOM_VERSION = 7;
        try {
            Robolectric.buildActivity(YsxMainActivity.class).setup();
        } finally {
            AppConfig.APP_CUSTOM_VERSION = given;
        }
        assertEquals(new HashSet<String>(Arrays.asList(YsxDoorBellService.class.getName(), YsxRemoteService.class.getName())),
                startedSince(shadowApp));

        shadowApp.clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(OnePixelActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<OnePixelActivity> controller = Robolectric.buildActivity(OnePixelActivity.class, started).setup();
        WindowManager.LayoutParams params = controller.get().getWindow().getAttributes();
        assertEquals(1, params.width);
        assertEquals(1, params.height);
        assertFalse(controller.get().isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
