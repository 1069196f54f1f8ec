package com.peltanix.ui.view;

import org.junit.After;
import org.junit.Before;
import io.zendavel.joylite.TestApp;
import com.nordavik.Library.manager.DeviceManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.zendavel.joylite.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CamDialogTest {
    /** The app restarts a screen opened before its main screen started the device layer; the main screen's part. */
    @Before
    public void startDeviceLayer() {
        DeviceManager.initService(TestApp.context());
    }

    @After
    public void releaseDeviceLayer() {
        TestApp.stop();
    }


    @Test
    public void areaChooserPassesTheChosenIndexAsWhich() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> chosen = new ArrayList<Integer>();
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(activity, true);
        builder.setTitle("Area");
        builder.setDisableBackKey(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosen.add(which);
                dialog.dismiss();
            }
        });
        builder.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_alert_positive).performClick();
        builder.show();
        dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rb_cloud_china)).setChecked(true);
        dialog.findViewById(R.id.btn_alert_positive).performClick();
        assertEquals(0, (int) chosen.get(0));
        assertEquals(1, (int) chosen.get(1));
        assertFalse(builder.isShowing());
    }

    @Test
    public void progressTimeoutHidesAndReportsTheTag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> tags = new ArrayList<Integer>();
        CamProgressDialog progress = CamProgressDialog.createProgressDialog(activity, 0, "wait",
                new CamProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CamProgressDialog dialog, int tag) {
                        tags.add(tag);
                    }
                });
        progress.showProgress(1000, 65569);
        assertTrue(progress.isShowing());
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertTrue(tags.isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(65569, (int) tags.get(0));
        assertFalse(progress.isShowing());
        // Hidden before the timeout: no report.
        progress.showProgress(1000, 65570);
        progress.hideProgress();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, tags.size());
    }
}
