package com.peltanix.ui.activity.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceAction;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.DeviceManager;
import com.peltanix.ui.adapter.cloud.CloudSelectDeviceAdapter;
import com.peltanix.ui.view.CamAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud account's password reset and nickname, and the cloud service: the disclaimer, then the camera that joins the
 * service with its motion push; against the stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceScreensTest {

    private static int accounts;

    private final Context context = TestApp.context();
    private final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<CloudDeviceAction> access = new LinkedBlockingQueue<>();
    private List<CloudDeviceInfo> listed;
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
            listed = devices;
            replies.add(code);
        }

        @Override
        public void cloudServiceAccessOnResponse(CloudDeviceAction action, int type, int code) {
            access.add(action);
        }
    };

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** A new account, logged in when asked; returns its e-mail. */
    private String account(boolean logIn) throws Exception {
        String email = "service" + (++accounts) + "@example.com";
        CloudLoginRegister client = new CloudLoginRegister(context, delegate);
        client.register(email, "secret123");
        assertEquals(201, (int) TestApp.take(replies, "registration"));
        if (logIn) {
            client.login(email, "secret123");
            assertEquals(200, (int) TestApp.take(replies, "login"));
        }
        return email;
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        pass(600);
        return screen;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void awaitToast(final String text) throws Exception {
        TestApp.until("toast " + text, new TestApp.Check() {
            @Override
            public boolean ok() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCodeSentByEmail() throws Exception {
        TestApp.startWith();
        String email = account(false);
        CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        pass(600);
        login.findViewById(R.id.txt_forget_pwd).performClick();
        final CloudForgotPwdActivity forgot = open(CloudForgotPwdActivity.class, shadowOf(login).getNextStartedActivity());

        type(forgot, R.id.forget_username_input, email);
        forgot.findViewById(R.id.forget_verify_get).performClick();
        awaitToast(context.getString(R.string.setting_find_pwd_vercode_send_to_email));
        // The button counts down from 100 s before another code can be asked for.
        Button getCode = (Button) forgot.findViewById(R.id.forget_verify_get);
        assertFalse(getCode.isEnabled());
        String shown = getCode.getText().toString();
        int left = Integer.parseInt(shown.replaceAll("\\D+", ""));
        assertTrue(left >= 90 && left <= 100);
        assertEquals(String.format(context.getString(R.string.limit_sixty_sec), left), shown);

        type(forgot, R.id.forget_verify_input, "000000");
        type(forgot, R.id.forget_pwd_input, "newsecret1");
        type(forgot, R.id.forget_pwd_input_confirm, "newsecret1");
        pass(600);
        forgot.findViewById(R.id.forget_btn).performClick();
        awaitToast(context.getString(R.string.setting_register_verification_code_no_match_403));
        assertFalse(forgot.isFinishing());

        pass(600);
        type(forgot, R.id.forget_verify_input, StandInServer.verificationCode(email));
        forgot.findViewById(R.id.forget_btn).performClick();
        awaitToast(context.getString(R.string.setting_setpwdok_gotologin_tips));
        assertTrue(forgot.isFinishing());

        // Back on the login screen, the new password opens the account.
        pass(600);
        type(login, R.id.login_username_input, email);
        type(login, R.id.login_pwd_input, "newsecret1");
        final CloudLoginActivity screen = login;
        login.findViewById(R.id.login_btn).performClick();
        TestApp.until("the login", new TestApp.Check() {
            @Override
            public boolean ok() {
                return screen.isFinishing();
            }
        });
        assertEquals(email, new CloudLoginRegister(context).getUsername());
    }

    @Test
    public void myAccountsNicknameIsChangedOnItsOwnScreen() throws Exception {
        TestApp.startWith();
        String email = account(true);
        ActivityController<CloudPersionalInfoActivity> account = Robolectric.buildActivity(CloudPersionalInfoActivity.class).setup();
        CloudPersionalInfoActivity info = account.get();
        pass(600);
        info.findViewById(R.id.ly_nickname).performClick();
        CloudSetNicknameActivity nickname = open(CloudSetNicknameActivity.class, shadowOf(info).getNextStartedActivity());
        assertEquals(email.split("@")[0], ((EditText) nickname.findViewById(R.id.edit_name_input)).getText().toString());

        type(nickname, R.id.edit_name_input, "Porch watch");
        nickname.findViewById(R.id.txt_save).performClick();
        assertTrue(nickname.isFinishing());
        account.pause().resume();
        assertEquals("Porch watch", ((android.widget.TextView) info.findViewById(R.id.txt_nickname)).getText().toString());
    }

    /** The cloud service screen with its camera list known, after tapping uid in select mode. */
    private CloudSelectDevicesActivity chooseCamera(CloudSelectDevicesActivity select, String uid) throws Exception {
        ListView list = (ListView) select.findViewById(R.id.lv_devices);
        final CloudSelectDeviceAdapter adapter = (CloudSelectDeviceAdapter) list.getAdapter();
        TestApp.until("the cameras' cloud state", new TestApp.Check() {
            @Override
            public boolean ok() {
                return adapter.getUnkonwStateDevices().isEmpty();
            }
        });
        pass(600);
        select.findViewById(R.id.tv_switch).performClick();
        list.performItemClick(null, 0, 0);
        assertEquals(uid, adapter.getJoinCloudServiceDevices());
        pass(600);
        select.findViewById(R.id.tv_switch).performClick();
        return select;
    }

    @Test
    public void afterTheDisclaimerTheChosenCameraGetsTheServiceAndMotionPush() throws Exception {
        TestApp.startWith(TestApp.M301);
        account(true);
        CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
        pass(600);
        cloud.findViewById(R.id.ly_cloud_service).performClick();
        CloudServiceDisclaimerActivity disclaimer =
                open(CloudServiceDisclaimerActivity.class, shadowOf(cloud).getNextStartedActivity());

        Button enter = (Button) disclaimer.findViewById(R.id.btn_enter);
        assertFalse(enter.isEnabled());
        disclaimer.findViewById(R.id.cb_disclaimer).performClick();
        assertTrue(enter.isEnabled());
        enter.performClick();
        assertTrue(disclaimer.isFinishing());
        CloudSelectDevicesActivity select = chooseCamera(
                open(CloudSelectDevicesActivity.class, shadowOf(disclaimer).getNextStartedActivity()), TestApp.M301);

        ((CamAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_alert_positive).performClick();
        String name = DeviceManager.getDeviceManager().getDeviceByUidFromList(TestApp.M301).getDeviceName();
        awaitToast(String.format(context.getString(R.string.setting_open_cloud_success_tips), TestApp.M301, name));

        // The cloud has the camera on this account, with motion events pushed.
        CloudDeviceManager devices = new CloudDeviceManager(context, delegate);
        devices.getCloudDeviceAccess(TestApp.M301);
        CloudDeviceAction action = TestApp.take(access, "the camera's access");
        assertEquals("motion_event", action.attributes.get(0).name);
        assertEquals("true", action.attributes.get(0).value);
        assertTrue(action.allowed);
        devices.getCloudDeviceList();
        assertEquals(200, (int) TestApp.take(replies, "the account's devices"));
        assertEquals(TestApp.M301, listed.get(0).uid);

        // The camera leaves this account again, for the other tests of the shared stand-in cloud.
        devices.removeCloudDevice(TestApp.M301);
        assertEquals(200, (int) TestApp.take(replies, "the unbinding"));
    }

    @Test
    public void anExpiredLoginWhileOpeningTheServiceLogsOutAndOpensTheLogin() throws Exception {
        TestApp.startWith(TestApp.FIX);
        account(true);
        final CloudSelectDevicesActivity select = chooseCamera(
                Robolectric.buildActivity(CloudSelectDevicesActivity.class).setup().get(), TestApp.FIX);

        StandInServer.expireTokens();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        TestApp.until("the screen closed", new TestApp.Check() {
            @Override
            public boolean ok() {
                return select.isFinishing();
            }
        });
        assertEquals(context.getString(R.string.setting_cloud_refresh_login_info), ShadowToast.getTextOfLatestToast());
        assertEquals(CloudLoginActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new CloudLoginRegister(context).checkBeforeLogin());
    }
}
