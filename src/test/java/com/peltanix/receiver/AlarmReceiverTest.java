package com.peltanix.receiver;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.peltanix.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import io.zendavel.joylite.SplashActivity;
import io.zendavel.joylite.TestApp;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The splash's log-upload broadcast: AlarmReceiver posts /sdcard/Buglist/ to the log server and moves the files to
 * /sdcard/Upload/ when it answers 200. /sdcard is the external storage on a phone; here it links to Robolectric's,
 * unless the host has a real /sdcard folder (CrashHandler makes one when a test thread dies), which then serves as it
 * is. The tests look only at their own files.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private static final Path SDCARD = Paths.get("/sdcard");

    private final Application app = RuntimeEnvironment.getApplication();
    private final File buglist = new File("/sdcard/Buglist");
    private final File upload = new File("/sdcard/Upload");
    private final String[] names = {"crash_a.txt", "crash_old.txt", "crash_b.txt"};
    private boolean linked;

    @Before
    public void phoneOnWifiWithLogs() throws Exception {
        StandInServer.start();
        if (!Files.isDirectory(SDCARD, LinkOption.NOFOLLOW_LINKS)) {
            File storage = Environment.getExternalStorageDirectory();
            storage.mkdirs();
            Files.deleteIfExists(SDCARD);
            Files.createSymbolicLink(SDCARD, storage.toPath());
            linked = true;
        }
        buglist.mkdirs();
        TestApp.wifiUp();
        app.getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE).edit().putBoolean(Constants.FIRST_START, false).commit();
    }

    @After
    public void unlink() throws Exception {
        StandInServer.setLogUploadStatus(200);
        for (String name : names) {
            new File(buglist, name).delete();
            new File(upload, name).delete();
        }
        if (linked) {
            Files.delete(SDCARD);
        }
    }

    /** Recent, non-empty logs up to 1 MiB are sent; on 200 every file in the folder moves, sent or not. */
    @Test
    public void splashUploadsRecentLogsAndMovesThemOn200() throws Exception {
        byte[] crash = "java.lang.IllegalStateException: at SetCamActivity".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(buglist, "crash_a.txt").toPath(), crash);
        File old = new File(buglist, "crash_old.txt");
        Files.write(old.toPath(), crash);
        old.setLastModified(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestApp.until("logs moved", new TestApp.Check() {
            @Override
            public boolean ok() {
                return new File(upload, "crash_old.txt").exists() && !new File(buglist, "crash_a.txt").exists()
                        && !new File(buglist, "crash_old.txt").exists();
            }
        });
        Map<String, byte[]> uploaded = StandInServer.uploadedLogs();
        assertArrayEquals(crash, uploaded.get("crash_a.txt"));
        assertFalse(uploaded.containsKey("crash_old.txt"));
        assertArrayEquals(crash, Files.readAllBytes(new File(upload, "crash_a.txt").toPath()));
    }

    @Test
    public void failedUploadKeepsTheLogs() throws Exception {
        Files.write(new File(buglist, "crash_b.txt").toPath(), "boom".getBytes(StandardCharsets.UTF_8));
        StandInServer.setLogUploadStatus(500);
        final int before = StandInServer.logUploadCount();

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestApp.until("upload refused", new TestApp.Check() {
            @Override
            public boolean ok() {
                return StandInServer.logUploadCount() > before;
            }
        });
        TestApp.idle(200);
        assertTrue(new File(buglist, "crash_b.txt").exists());
        assertFalse(new File(upload, "crash_b.txt").exists());
    }
}
