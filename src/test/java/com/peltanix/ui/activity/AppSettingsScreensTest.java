package com.peltanix.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanix.ui.activity.cloud.CloudMainActivity;
import com.peltanix.utils.AppInfo;
import com.peltanix.utils.Constants;
import com.peltanix.utils.PathUtil;
import com.tutk.TPNS.PushControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tab's own screens: app settings (update check, notification switch, cache), about, help and
 * feedback, opened from the main screen's settings tab; the release notes screen, opened from an intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsScreensTest {

    private YsxMainActivity main;

    @After
    public void tearDown() {
        StandInServer.setReleaseVersion("2.2.0");
        TestApp.stop();
    }

    /** Lets this much time pass on the main looper (the screens drop taps less than 500 ms apart). */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The main screen as the splash leaves it, more than a second after the start. */
    private void startMain() throws Exception {
        pass(1200);
        main = Robolectric.buildActivity(YsxMainActivity.class).setup().get();
        pass(600);
    }

    /** The main screen on its settings tab; returns the tab's view. */
    private View settingsTab() throws Exception {
        if (main == null) {
            startMain();
        }
        main.findViewById(R.id.txt_set).performClick();
        pass(600);
        return main.getSupportFragmentManager().findFragmentByTag("SET").getView();
    }

    /** Taps a row of the settings tab and opens the screen it starts. */
    private <T extends Activity> T open(View tab, int row, Class<T> type) throws Exception {
        tab.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        pass(600);
        return screen;
    }

    /** The network comes up: the main screen checks the version server; waits for the answer. */
    private void networkUp() throws Exception {
        TestApp.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pass(50);
        TestApp.until("the version check", new TestApp.Check() {
            @Override
            public boolean ok() {
                return AppInfo.getAppInfo().HaveNew() != AppInfo.CHECH_STATE_NONE;
            }
        });
    }

    @Test
    public void aNewerReleaseIsAnnouncedAndTheUpdateOpensTheStorePage() throws Exception {
        TestApp.startWith();
        StandInServer.setReleaseVersion("2.2.0");
        startMain();
        networkUp();
        TestApp.until("the main screen's new-version flag", new TestApp.Check() {
            @Override
            public boolean ok() {
                return Constants.hasNewAppVersion;
            }
        });

        View tab = settingsTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txt_new).getVisibility());

        SetAppActivity app = open(tab, R.id.ly_app_set, SetAppActivity.class);
        assertEquals(View.VISIBLE, app.findViewById(R.id.txt_new).getVisibility());
        assertEquals("V.2.1.8", ((TextView) app.findViewById(R.id.txt_version_num)).getText().toString());
        app.findViewById(R.id.ly_update_app_version).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_alert_positive).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // No app market on this phone: the store's web page.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://app.qq.com/#id=detail&appid=YOUR_QQ_APP_ID", store.getDataString());
    }

    @Test
    public void anAppAsNewAsTheReleaseOffersNoUpdate() throws Exception {
        TestApp.startWith();
        StandInServer.setReleaseVersion("2.1.8");
        startMain();
        networkUp();
        assertEquals(AppInfo.CHECH_STATE_NO, AppInfo.getAppInfo().HaveNew());

        View tab = settingsTab();
        assertEquals(View.GONE, tab.findViewById(R.id.txt_new).getVisibility());
        SetAppActivity app = open(tab, R.id.ly_app_set, SetAppActivity.class);
        assertEquals(View.GONE, app.findViewById(R.id.txt_new).getVisibility());
        int dialogs = ShadowDialog.getShownDialogs().size();
        app.findViewById(R.id.ly_update_app_version).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theNotificationSwitchSilencesCameraAlerts() throws Exception {
        TestApp.startWith(TestApp.FIX);
        SetAppActivity app = open(settingsTab(), R.id.ly_app_set, SetAppActivity.class);
        Context context = TestApp.context();
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        app.findViewById(R.id.toggle_app_notification).performClick();
        assertEquals(context.getString(R.string.setting_set_success), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_notification", true));
        PushControl.showNotification(context, TestApp.FIX, "Motion", "1", "{}", true);
        assertEquals(0, shadowOf(notifications).size());

        pass(600);
        app.findViewById(R.id.toggle_app_notification).performClick();
        PushControl.showNotification(context, TestApp.FIX, "Motion", "1", "{}", true);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void clearingTheCacheEmptiesThePreviewsAndTheStoredWifi() throws Exception {
        TestApp.startWith();
        Context context = TestApp.context();
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File preview = new File(PathUtil.getSDFilePath(context) + "/Preview/", "JLSIMFIX000000000002.jpeg");
        preview.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(preview);
        out.write(new byte[2048]);
        out.close();
        context.getSharedPreferences("WIFI_INFO", Context.MODE_PRIVATE).edit().putString("Home", "secret").commit();

        SetAppActivity app = open(settingsTab(), R.id.ly_app_set, SetAppActivity.class);
        TextView size = (TextView) app.findViewById(R.id.txt_cache_num);
        assertEquals("2.0KB", size.getText().toString());

        app.findViewById(R.id.ly_clear_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        assertFalse(preview.exists());
        assertEquals("0KB", size.getText().toString());
        assertTrue(context.getSharedPreferences("WIFI_INFO", Context.MODE_PRIVATE).getAll().isEmpty());
        // A second tap says that there is nothing to clear.
        Screens.click(app.findViewById(R.id.ly_clear_cache));
        assertEquals(app.getString(R.string.setting_no_cache_to_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myCloudOpensTheCloudHub() throws Exception {
        TestApp.startWith();
        open(settingsTab(), R.id.ly_my_cloud, CloudMainActivity.class);
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        TestApp.startWith();
        SetAboutActivity about = open(settingsTab(), R.id.ly_about, SetAboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.txt_app_version)).getText().toString().endsWith("2.1.8"));
    }

    @Test
    public void releaseNotesShowTheirPageAndOpenTheStore() throws Exception {
        TestApp.startWith();
        String html = "<h3>v2.2.0</h3><p>Faster live view.</p>";
        Intent intent = new Intent(TestApp.context(), ReleaseNoteActivity.class).putExtra("HTML", html);
        ReleaseNoteActivity notes = Robolectric.buildActivity(ReleaseNoteActivity.class, intent).setup().get();
        assertEquals(html, shadowOf((WebView) notes.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
        pass(600);
        notes.findViewById(R.id.app_update).performClick();
        assertEquals("http://app.qq.com/#id=detail&appid=YOUR_QQ_APP_ID", shadowOf(notes).getNextStartedActivity().getDataString());

        intent.putExtra("usedGooglePlay", true);
        notes = Robolectric.buildActivity(ReleaseNoteActivity.class, intent).setup().get();
        pass(600);
        notes.findViewById(R.id.app_update).performClick();
        assertEquals("market://details?id=io.zendavel.joylite", shadowOf(notes).getNextStartedActivity().getDataString());
        pass(600);
        notes.findViewById(R.id.cancel_update).performClick();
        assertTrue(notes.isFinishing());
    }

    @Test
    public void helpListsTheQuestionsAndShowsTheAnswerOfTheOneTapped() throws Exception {
        TestApp.startWith();
        SetHelpActivity help = open(settingsTab(), R.id.ly_help, SetHelpActivity.class);
        final ListView list = (ListView) help.findViewById(R.id.lv_faq);
        TestApp.until("the eight questions on screen", new TestApp.Check() {
            @Override
            public boolean ok() {
                return list.getChildCount() == 8;
            }
        });
        pass(1000);
        list.performItemClick(null, 2, 2);

        Intent intent = shadowOf(help).getNextStartedActivity();
        SetShowFAQContentActivity answer = Robolectric.buildActivity(SetShowFAQContentActivity.class, intent).setup().get();
        assertEquals(help.getString(R.string.help_question3),
                ((TextView) answer.findViewById(R.id.txt_question_name)).getText().toString());
        assertEquals(help.getString(R.string.help_answer3),
                ((TextView) answer.findViewById(R.id.txt_question_content)).getText().toString());
    }

    /** The feedback screen with its problem type chosen on the type screen. */
    private FeedbackActivity feedbackWithType() throws Exception {
        FeedbackActivity feedback = open(settingsTab(), R.id.ll_feedback, FeedbackActivity.class);
        feedback.findViewById(R.id.ll_feedback).performClick();
        Intent typeIntent = shadowOf(feedback).getNextStartedActivityForResult().intent;
        FeedbackTypeActivity type = Robolectric.buildActivity(FeedbackTypeActivity.class, typeIntent).setup().get();
        pass(600);
        type.findViewById(R.id.ll_video).performClick();
        pass(600);
        type.findViewById(R.id.img_title_back).performClick();
        assertTrue(type.isFinishing());
        shadowOf(feedback).receiveResult(typeIntent, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
        assertEquals(((TextView) type.findViewById(R.id.tv_video)).getText().toString(),
                ((TextView) feedback.findViewById(R.id.et_question_type)).getText().toString());
        return feedback;
    }

    @Test
    public void feedbackWithAPictureReachesTheServer() throws Exception {
        TestApp.startWith();
        FeedbackActivity feedback = feedbackWithType();

        // The grid's add tile opens the picker; the picked picture joins the grid.
        File picture = new File(TestApp.context().getCacheDir(), "blurry.jpeg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        out.close();
        GridView grid = (GridView) feedback.findViewById(R.id.gv_element);
        grid.performItemClick(null, 0, 0);
        Intent picker = shadowOf(feedback).getNextStartedActivityForResult().intent;
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        final GridView tiles = grid;
        TestApp.until("the picture's tile before the add tile", new TestApp.Check() {
            @Override
            public boolean ok() {
                return tiles.getChildCount() == 2;
            }
        });

        int sent = StandInServer.feedbacks().size();
        ((EditText) feedback.findViewById(R.id.et_contact)).setText("viewer@example.com");
        ((EditText) feedback.findViewById(R.id.et_content)).setText("The night picture is blurry");
        feedback.findViewById(R.id.tv_commit).performClick();
        final FeedbackActivity screen = feedback;
        TestApp.until("the feedback sent", new TestApp.Check() {
            @Override
            public boolean ok() {
                return screen.isFinishing();
            }
        });
        List<Map<String, byte[]>> feedbacks = StandInServer.feedbacks();
        assertEquals(sent + 1, feedbacks.size());
        Map<String, byte[]> parts = feedbacks.get(sent);
        assertEquals("viewer@example.com", new String(parts.get("contact"), StandardCharsets.UTF_8));
        assertEquals("The night picture is blurry", new String(parts.get("content"), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9}, parts.get("blurry.jpeg"));
    }

    /** A picker's provider, as a documents provider, that offers a name but no file path. */
    public static class PathlessPictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"blurry.jpeg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aPictureFromAProviderWithoutAPathJoinsTheFeedback() throws Exception {
        TestApp.startWith();
        FeedbackActivity feedback = feedbackWithType();
        Robolectric.setupContentProvider(PathlessPictures.class, "io.zendavel.joylite.test.pictures");
        final GridView grid = (GridView) feedback.findViewById(R.id.gv_element);
        grid.performItemClick(null, 0, 0);
        Intent picker = shadowOf(feedback).getNextStartedActivityForResult().intent;
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://io.zendavel.joylite.test.pictures/document/image%3A12")));
        TestApp.until("the picture's tile before the add tile", new TestApp.Check() {
            @Override
            public boolean ok() {
                return grid.getChildCount() == 2;
            }
        });
    }

    @Test
    public void feedbackShorterThanEightCharactersIsNotSent() throws Exception {
        TestApp.startWith();
        final FeedbackActivity feedback = feedbackWithType();
        int sent = StandInServer.feedbacks().size();
        ((EditText) feedback.findViewById(R.id.et_contact)).setText("viewer@example.com");
        ((EditText) feedback.findViewById(R.id.et_content)).setText("Blurry!");
        assertEquals("7/500", ((TextView) feedback.findViewById(R.id.tv_count)).getText().toString());
        feedback.findViewById(R.id.tv_commit).performClick();
        assertFalse(feedback.isFinishing());

        pass(600);
        ((EditText) feedback.findViewById(R.id.et_content)).setText("Blurry!!");
        feedback.findViewById(R.id.tv_commit).performClick();
        TestApp.until("the feedback sent", new TestApp.Check() {
            @Override
            public boolean ok() {
                return feedback.isFinishing();
            }
        });
        // Only the second text went out.
        assertEquals(sent + 1, StandInServer.feedbacks().size());
        assertEquals("Blurry!!", new String(StandInServer.feedbacks().get(sent).get("content"), StandardCharsets.UTF_8));
    }
}
