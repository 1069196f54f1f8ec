/*
 * Full-screen ring page that can appear over the lock screen and shows the "alert" extra while
 * waiting for answer or refuse. A 65648 message posted 10 s ahead closes the page if nobody
 * responds, and each new intent restarts that countdown and replaces the text. Refusing or timing
 * out sets Constants.enableCall to true. Answering sets it to false and opens MediaActivity with
 * the same extras. If the keyguard is locked, answering first listens for the user unlocking and
 * moves the task to the back, and MediaActivity opens from onUserPresent.
 */
package com.peltanix.ui.activity.battery;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.MediaActivity;
import com.peltanix.utils.Constants;
import com.peltanix.utils.ScreenReceiverUtil;

import io.zendavel.joylite.R;

/**
 * 门铃界面
 */
public class DoorBellActivity extends BaseActivity
{
    private ScreenReceiverUtil screenReceiver;
    /**
     * Only onUserPresent acts. It opens live view once the user unlocks after pressing answer.
     */
    private ScreenReceiverUtil.ScreenStateListener screenStateListener = new ScreenReceiverUtil.ScreenStateListener()
    {
        @Override
        public void onScreenOn()
        {

        }

        @Override
        public void onScreenOff()
        {

        }

        @Override
        public void onUserPresent()
        {
            openMediaAndFinish();
        }
    };

    /**
     * 提示消息文本
     */
    private TextView alertText;

    /**
     * 展示提示消息文本
     */
    private void showAlertText()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
        {
            return;
        }
        // A missing "alert" extra shows an empty string.
        String alertText = bundle.getString("alert", "");
        this.alertText.setText(alertText);
    }

    @Override
    protected void getParams(Bundle bundle)
    {
        // These window flags let the page show over the keyguard, dismiss it, turn the screen on
        // and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void initAction()
    {
        mHandler.sendEmptyMessageDelayed(65648, 10000);
        showAlertText();
    }

    @Override
    protected void findViewById()
    {
        findViewById(R.id.door_bell_refuse).setOnClickListener(this);
        findViewById(R.id.door_bell_answer).setOnClickListener(this);
        alertText = (TextView) findViewById(R.id.text_door_bell);
    }

    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            //超时未应答
            case 65648:
                Constants.enableCall = true;
                finish();
                break;
        }
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_door_bell;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (screenReceiver != null)
        {
            // A receiver exists only if answer was pressed while the keyguard was locked.
            screenReceiver.stopScreenReceiverListener();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes showAlertText and openMediaAndFinish read the newest extras.
        setIntent(intent);
        mHandler.removeMessages(65648);
        mHandler.sendEmptyMessageDelayed(65648, 10000);
        showAlertText();
    }

    @Override
    public void onSingleClick(View view)
    {
        switch (view.getId())
        {
            //拒绝按键
            case R.id.door_bell_refuse:
                // Removing the pending timeout keeps the 65648 handler from acting on a page that
                // the user has already handled.
                mHandler.removeMessages(65648);
                Constants.enableCall = true;
                finish();
                break;
            //应答按键
            case R.id.door_bell_answer:
                mHandler.removeMessages(65648);
                Constants.enableCall = false;
                KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // While the keyguard blocks input, MediaActivity is opened only after the user
                // unlocks.
                if (mKeyguardManager.inKeyguardRestrictedInputMode())
                {
                    screenReceiver = new ScreenReceiverUtil(this);
                    screenReceiver.setScreenReceiverListener(screenStateListener);
                    moveTaskToBack(true);
                }
                else
                {
                    openMediaAndFinish();
                }
                break;
        }
    }

    private void openMediaAndFinish()
    {
        // All extras of the ring intent are forwarded unchanged.
        startActivity(MediaActivity.class, getIntent().getExtras());
        finish();
    }


}
