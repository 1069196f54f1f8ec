package com.peltanix.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.peltanix.utils.ScreenManager;

/**
 * The one-pixel window ScreenManager starts while the screen is off, so the app counts as being
 * in the foreground; ScreenManager finishes it when the screen comes on.
 */
public class OnePixelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        ScreenManager.getInstance(this).setActivity(this);
    }
}
