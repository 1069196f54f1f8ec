/*
 * Runs the launch screen. On first start it asks the user to pick a cloud area and stores that
 * choice along with a cleared first-start flag. On later starts it posts the base class's
 * mIRunnable after splashDelay. In both cases it broadcasts a log-upload action to AlarmReceiver.
 * getParams can skip straight to the main activity when launch extras are present. handleRunnable
 * is the common exit: it opens YsxMainActivity and closes this screen.
 */
package io.zendavel.joylite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.peltanix.receiver.AlarmReceiver;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.YsxMainActivity;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.utils.Constants;
import com.peltanix.utils.Util;

public class SplashActivity extends BaseActivity {

    /**
     * Delay in milliseconds, used only on starts after the first.
     */
    private static int splashDelay = 1200;
    private SharedPreferences firstStartPrefs;

    @Override
    protected int bindLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) return;

        // A true "formOther" extra opens the main screen at once. With "DeviceName", the device
        // name and alert are joined by a space, e.g. "Cam1 Motion", and stored under
        // USER_EVENT_MSG first.
        if (bundle.containsKey("formOther") && bundle.getBoolean("formOther")) {
            handleRunnable();
        } else if (bundle.containsKey("DeviceName")) {
            Util.putStringToSharedPreferences(SplashActivity.this, "USER_EVENT_MSG", bundle.getString("DeviceName") + " " + bundle.getString("alert"));
            handleRunnable();
        }

    }

    @Override
    protected void initAction() {

        firstStartPrefs = getSharedPreferences(Constants.FIRST_START_APP, Context.MODE_PRIVATE);
        // A missing preference defaults to true, so a fresh install is treated as a first start.
        boolean firstStart = firstStartPrefs.getBoolean(Constants.FIRST_START, true);
        if (firstStart) {
            showCloudAreaDialog();
        } else {
            mHandler.postDelayed(mIRunnable, splashDelay);
            Intent detectIntent = new Intent(SplashActivity.this, AlarmReceiver.class);
            detectIntent.setAction("android.intent.log.upload");
            sendBroadcast(detectIntent);
        }

    }

    private void showCloudAreaDialog() {
        CamAlertDialog.Builder camAlertBuilder = new CamAlertDialog.Builder(this, true);
        camAlertBuilder.setTitle(getString(R.string.setting_select_cloud_area_title));
        // With the back key disabled, the dialog can only close through the button, so FIRST_START
        // is never left set with no area chosen.
        camAlertBuilder.setDisableBackKey(true);
        camAlertBuilder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label is only logged; the raw index which is what gets stored as
                // CLOUD_EVN.
                String server = which > 0 ? "中国" : "外国";
                Log.i("CamAlertDialog", server);
                SharedPreferences.Editor editor = firstStartPrefs.edit();
                editor.putBoolean(Constants.FIRST_START, false);
                editor.putInt(Constants.CLOUD_EVN, which);
                // commit writes synchronously, so the flag and area are saved before the main
                // activity opens.
                editor.commit();
                Intent detectIntent = new Intent(SplashActivity.this, AlarmReceiver.class);
                detectIntent.setAction("android.intent.log.upload");
                sendBroadcast(detectIntent);
                handleRunnable();
                dialog.dismiss();
            }
        });
        camAlertBuilder.show();
    }

    @Override
    protected void handleRunnable() {
        startActivity(YsxMainActivity.class);
        // Finishing removes the splash from the back stack, so pressing back in the main activity
        // does not return here.
        SplashActivity.this.finish();
    }

    @Override
    public void onSingleClick(View v) {

    }
}
