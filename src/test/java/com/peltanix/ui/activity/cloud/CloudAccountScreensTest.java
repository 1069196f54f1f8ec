package com.peltanix.ui.activity.cloud;

import org.junit.After;
import io.zendavel.joylite.TestApp;
import com.nordavik.Library.manager.DeviceManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import io.zendavel.joylite.R;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud account screens (login and registration, the cloud hub, my account) against the
 * stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountScreensTest {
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
    private CloudLoginRegister account;
    private String email;

    @Before
    public void setUp() {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        account = new CloudLoginRegister(context);
        email = "screen" + (++accounts) + "@example.com";
    }

    /** Runs the main looper until the condition holds, a few seconds at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Registers the account through the client and, when asked, logs it in. */
    private void createAccount(final boolean logIn) throws Exception {
        final int[] code = {0};
        final CloudLoginRegister client = new CloudLoginRegister(context, new CloudServiceResponseDelegate() {
            @Override
            public void onResponse(int type, int responseCode) {
                code[0] = type * 1000 + responseCode;
            }
        });
        client.register(email, "secret123");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return code[0] != 0;
            }
        });
        assertEquals(CloudLoginRegister.TYPE_REGISTER * 1000 + 201, code[0]);
        if (logIn) {
            client.login(email, "secret123");
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return account.checkBeforeLogin();
                }
            });
        }
    }

    /** Fills the form and taps the button, past BaseActivity's 500 ms click guard. */
    private static void submit(Activity screen, String mail, String pwd, int button) {
        ((EditText) screen.findViewById(R.id.login_username_input)).setText(mail);
        ((EditText) screen.findViewById(R.id.login_pwd_input)).setText(pwd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(button).performClick();
    }

    private void awaitToast(final int shownBefore) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shownBefore;
            }
        });
    }

    @Test
    public void loginRefusesAWrongPasswordAndStoresTheSessionForTheRightOne() throws Exception {
        createAccount(false);
        final CloudLoginActivity screen = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();

        int toasts = ShadowToast.shownToastCount();
        submit(screen, email, "wrong-password", R.id.login_btn);
        awaitToast(toasts);
        assertEquals(context.getString(R.string.setting_login_pwd_error), ShadowToast.getTextOfLatestToast());
        assertFalse(account.checkBeforeLogin());
        assertFalse(screen.isFinishing());

        submit(screen, email, "secret123", R.id.login_btn);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertTrue(account.checkBeforeLogin());
        assertEquals(email, account.getUsername());
    }

    @Test
    public void registrationLogsInAndAMalformedEmailSendsNothing() throws Exception {
        final CloudLoginActivity screen = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();

        submit(screen, "screen-at-example.com", "secret123", R.id.register_btn);
        assertEquals(context.getString(R.string.setting_login_input_vaild_email_tips), ShadowToast.getTextOfLatestToast());

        submit(screen, email, "secret123", R.id.register_btn);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(email, account.getUsername());
    }

    @Test
    public void cloudMainOffersTheLoginUntilThereIsASession() throws Exception {
        CloudMainActivity screen = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.ly_cloud_login).performClick();
        assertEquals(CloudLoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        createAccount(true);
        screen = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
        assertEquals(email, ((TextView) screen.findViewById(R.id.txt_cloud_account)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.ly_cloud_service).performClick();
        assertEquals(CloudServiceDisclaimerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myAccountShowsTheNicknameAndLogsOut() throws Exception {
        createAccount(true);
        CloudPersionalInfoActivity screen = Robolectric.buildActivity(CloudPersionalInfoActivity.class).setup().get();
        assertEquals("screen" + accounts, ((TextView) screen.findViewById(R.id.txt_nickname)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.btn_logout).performClick();
        assertFalse(account.checkBeforeLogin());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void myAccountWithoutASessionGoesToTheLogin() {
        CloudPersionalInfoActivity screen = Robolectric.buildActivity(CloudPersionalInfoActivity.class).setup().get();
        assertEquals(CloudLoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
