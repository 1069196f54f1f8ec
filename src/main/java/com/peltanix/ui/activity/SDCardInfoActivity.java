/*
 * Shows the camera's memory card free and total space and lets the user clean the card. Device
 * replies arrive on the listener as control codes: code 20 becomes message 65591, which rereads
 * the snapshot and fills the texts, and code 19 becomes 65590 carrying a success flag. initAction
 * posts 65591 once so the current snapshot is shown at once. A clean shows the cleaning text,
 * blocks Back and starts a 15-second timeout; whichever comes first, the reply or the timeout,
 * hides the text. After a timeout, cleanFinished suppresses the toast of a late reply.
 */
package com.peltanix.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.view.CamAlertDialog;

import io.zendavel.joylite.R;

import java.text.NumberFormat;

public class SDCardInfoActivity extends BaseActivity {

    private TextView availableSpaceText;
    private TextView totalSpaceText;
    private TextView cleaningText;

    private RelativeLayout cleanLayout;

    private int index;
    private ControlManager controlManager;
    private DevBasicInfo devInfo;
    /**
     * Set when cleanTimeout fires and reset at each new clean; while true, a 65590 reply shows no
     * toast.
     */
    private boolean cleanFinished = false;

    @Override
    protected int bindLayout() {
        return R.layout.activity_sdcard_info;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        availableSpaceText = (TextView) findViewById(R.id.sd_available_space);
        totalSpaceText = (TextView) findViewById(R.id.sd_total_space);
        cleaningText = (TextView) findViewById(R.id.text_cleaning);
        cleanLayout = (RelativeLayout) findViewById(R.id.clean_sd_layout);
        cleanLayout.setOnClickListener(this);
        cleaningText.setOnClickListener(this);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Defaults to 0 when the key is absent.
        index = bundle.getInt("index");
        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            controlManager = new ControlManager(index, this);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 65591:
                devInfo = controlManager.prepareDevice();
                int freeSpace = devInfo.m_sd_free;
                int totalSpace = devInfo.m_sd_total;
                Log.i("jdoe", "freeSpace: " + freeSpace);
                Log.i("jdoe", "totalSpace: " + totalSpace);
                // Shown as value / 1024 with a "G" suffix; for example 30720 gives "30G" and 1536
                // gives "1.5G".
                availableSpaceText.setText(formatSpaceGb(freeSpace) + "G");
                totalSpaceText.setText(formatSpaceGb(totalSpace) + "G");
                // Cleaning is allowed only when total is positive and not below free, so a zero
                // total or free above total disables it.
                cleanLayout.setEnabled(totalSpace > 0 && totalSpace >= freeSpace);
                break;
            case 65590:
                // The reply has arrived, so the pending timeout is removed before it can set
                // cleanFinished.
                mHandler.removeCallbacks(cleanTimeout);
                cleaningText.setVisibility(View.GONE);
                boolean isSuccess = (Boolean) msg.obj;
                if (isSuccess) {
                    // After a successful clean, code 20 is requested so its reply refreshes the
                    // space figures through 65591.
                    controlManager.controlFunction(20, "");
                    if (!cleanFinished)
                        ToastUtils.showShort(this, R.string.list_clean_success);
                } else {
                    if (!cleanFinished)
                        ToastUtils.showShort(this, R.string.list_clean_fail);
                }
                break;
        }
    }

    @Override
    protected void initAction() {
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int controlCode, boolean isSuccess) {
                Message msg = new Message();
                // Codes other than 20 and 19 leave what at 0, which handleMessage ignores, though
                // the message is still sent.
                switch (controlCode) {
                    case 20:
                        msg.what = 65591;
                        break;
                    case 19:
                        msg.what = 65590;
                        msg.obj = isSuccess;
                        break;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void setDevice(int i, boolean b, FuncFlagBean.FuncFlag flag) {}
        });

        // 获取SD卡信息
        findViewById(R.id.sd_info_bg_layout).setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenWidth(this) * 9 / 16));
        mHandler.sendEmptyMessage(65591);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the cleaning text is visible, that is, from the start of a clean
        // until its reply or the 15-second timeout.
        if (cleaningText.getVisibility() == View.VISIBLE)
            return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the timeout and the listener stops callbacks from touching this activity's
        // views after it is gone.
        mHandler.removeCallbacks(cleanTimeout);
        if (controlManager != null) {
            controlManager.setSetDeviceListen(null);
        }
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.clean_sd_layout:
                showCleanConfirm();
                break;
        }
    }

    private String formatSpaceGb(int space) {
        // Zero returns "0" directly; other values are divided by 1024 and shown with at most one
        // decimal digit in the default locale's format.
        if (space == 0) {
            return "0";
        }
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(1);
        return formatter.format(space / 1024.0);
    }

    private void showCleanConfirm() {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(R.string.list_sure_clean_space);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Sends clean code 19; its reply reaches handleMessage as 65590.
                        controlManager.controlFunction(19, "");
                        cleaningText.setVisibility(View.VISIBLE);
                        cleanFinished = false;
                        // If no reply comes within 15000 ms, cleanTimeout hides the text and marks
                        // the clean finished.
                        mHandler.postDelayed(cleanTimeout, 15000);
                    }
                });
        builder.setNegativeButton(R.string.my_cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        builder.show();
    }

    private Runnable cleanTimeout = new Runnable() {
        @Override
        public void run() {
            // The clean-success refresh still runs if the reply comes later; only its toast is
            // suppressed.
            cleaningText.setVisibility(View.GONE);
            cleanFinished = true;
        }
    };
}
